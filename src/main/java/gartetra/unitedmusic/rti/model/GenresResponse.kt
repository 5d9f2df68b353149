/*
 * Gson-mapped model of a genre list response. Each Genre carries its images, colour, flags and the
 * channels it contains, reusing ChannelsResponse.Result for those channels. Genre and Image
 * implement Serializable, so a whole genre, channels included, can be serialized in one piece.
 */
package gartetra.unitedmusic.rti.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class GenresResponse(
    @SerializedName("results") val results: List<Genre>
) {
    data class Genre(
        @SerializedName("carplay_image") val carplayImage: String?,
        @SerializedName("color") private val color: String?,
        @SerializedName("contents") val channels: List<ChannelsResponse.Result>?,
        @SerializedName("id") val id: Int,
        @SerializedName("image") val image: Image?,
        @SerializedName("image_app") val imageApp: String?,
        @SerializedName("image_app_dimmed") val imageAppDimmed: String?,
        @SerializedName("name") val name: String,
        @SerializedName("position") val position: Int,
        @SerializedName("single_artist") val singleArtist: Boolean?,
        @SerializedName("slug") val slug: String?,
        @SerializedName("userLanguage_Region") val userLanguageRegion: String?,
        @SerializedName("uses_dynamic_audio_streams") val usesDynamicAudioStreams: Boolean?,
        @SerializedName("wallpaper") val wallpaper: String?,
        @SerializedName("has_separate_selected_icon") val hasSeparatedSelectedIcon: Boolean = false,
    ) : Serializable {
        // Color with a leading '#', added when the server omits it
        fun getColor(): String? =
            color?.let {
                // For example "1A2B3C" becomes "#1A2B3C" and "#1A2B3C" is returned as is; a null
                // colour stays null, and an empty string becomes "#".
                if (!it.startsWith("#")) {
                    "#$it"
                } else it
            }

        /**
         * All three resolutions are non-null in Kotlin.
         */
        data class Image(
            @SerializedName("high") val high: String,
            @SerializedName("low") val low: String,
            @SerializedName("mid") val mid: String
        ) : Serializable
    }
}
