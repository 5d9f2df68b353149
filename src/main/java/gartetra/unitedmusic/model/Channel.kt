/*
 * Holds one channel parsed from JSON by Gson and passes it between Android components as a
 * Parcelable. The channel number is zero-padded into lcnId, which names the drawable looked up for
 * the auto icon, and the resolved id is cached on the instance.
 */
package gartetra.unitedmusic.model

import android.content.Context
import android.os.Parcelable
import android.text.TextUtils
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize
import gartetra.unitedmusic.utils.Utils

@Parcelize
data class
Channel(
        @SerializedName("genre") var genre: String?,
        @SerializedName("lcn") var lcn: Int,
        @SerializedName("keyboard") val keyboard: Int?,
        @SerializedName("name") var name: String?,
        @SerializedName("description") var description: String?,
        @SerializedName("streamURL") var streamURL: String?,
        @SerializedName("metadataFormat") var metadataFormat: String?,
        @SerializedName("relatedChannels") var relatedChannels: List<Int>?,
        var primaryGenre: Int? = null,
        var iconAuto: String? = null): Parcelable {
    // Declared in the body, so neither this nor the cached icon id is written to the Parcel by
    // Parcelize or counted in the data class equals and hashCode.
    var fromFavorite: Boolean = false
    private var resourceIconAuto: Int? = null

    // Pads to three digits: lcn 7 gives "007", 42 gives "042", and 123 stays "123".
    val lcnId: String
        get() =
            when {
                lcn.toString().length == 1 -> {
                    "00$lcn"
                }
                lcn.toString().length == 2 -> {
                    "0$lcn"
                }
                TextUtils.isEmpty(lcn.toString()) -> {
                    ""
                }
                else -> lcn.toString()
            }

    // Returns iconAuto as a String when it is set; otherwise it returns an Int drawable id looked
    // up as "icon_<lcnId>_auto", or null.
    fun getIconResourceAuto(context: Context): Any? {
        if (iconAuto == null) {
            if (resourceIconAuto == null) {
                resourceIconAuto = Utils.getDrawableRes(context, "icon_${lcnId}_auto")
                // A 0 id is treated as not found and cleared, so the lookup runs again on the next
                // call.
                if (resourceIconAuto != null && resourceIconAuto == 0) {
                    this.resourceIconAuto = null
                }
            }
            return resourceIconAuto
        } else {
            return iconAuto
        }
    }

    val isPlaylist: Boolean
        get() = streamURL?.endsWith("json") ?: false
}
