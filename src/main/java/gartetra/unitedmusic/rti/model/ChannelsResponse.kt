/*
 * Gson model of a genre's channel list. Each channel is Serializable, so it can travel in a Bundle
 * or Intent extra.
 */
package gartetra.unitedmusic.rti.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * results is null when the reply has no results key.
 */
data class ChannelsResponse(
    @SerializedName("results") val results: List<Result>?
) {
    /**
     * A genre's channel as the RTI services list it; lcn is text, e.g. "007".
     */
    data class Result(
        @SerializedName("lcn") val lcn: String,
        @SerializedName("title") val title: String?,
        @SerializedName("description") val description: String?,
        @SerializedName("stream_url") val streamUrl: String?,
        @SerializedName("carplay_image") val carplayImage: String?,
        @SerializedName("primary_genre") val primaryGenre: Int?,
        @SerializedName("related_channels") val relatedChannelsIds: List<Int>?
    ) : Serializable
}
