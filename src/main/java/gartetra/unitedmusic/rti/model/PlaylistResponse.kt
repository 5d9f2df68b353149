/*
 * Wraps the Items array of a playlist reply as PlaylistItem objects.
 */
package gartetra.unitedmusic.rti.model

import com.google.gson.annotations.SerializedName

data class PlaylistResponse(
    @SerializedName("Items") val items: ArrayList<PlaylistItem>
)
