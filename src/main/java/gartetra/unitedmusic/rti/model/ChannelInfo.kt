package gartetra.unitedmusic.rti.model

import com.google.gson.annotations.SerializedName
import gartetra.unitedmusic.model.CurrentSong

/**
 * What a channel with dynamic audio streams plays now: its stream and the episode on it.
 */
data class ChannelInfo(
    @SerializedName("stream_url") val streamUrl: String?,
    @SerializedName("artist") val artist: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("image") val image: String?
) {
    fun toCurrentSong() = CurrentSong(artist = artist, title = title, artwork = image)
}
