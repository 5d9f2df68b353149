package gartetra.unitedmusic.model

import com.google.gson.annotations.SerializedName

/**
 * An artist and the lcns of the channels that play them.
 */
data class Artist(
    @SerializedName("artist") val artist: String,
    @SerializedName("channels") val channels: List<Int>
)
