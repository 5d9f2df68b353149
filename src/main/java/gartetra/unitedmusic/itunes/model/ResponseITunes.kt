/*
 * Gson model of an iTunes search reply: a result count and matched tracks with artist, track name
 * and artwork URL. results may be absent.
 */
package gartetra.unitedmusic.itunes.model

import com.google.gson.annotations.SerializedName

data class ResponseITunes(
    @SerializedName("resultCount") val resultCount: Int,
    @SerializedName("results") val results: List<Result>?
) {
    data class Result(
        @SerializedName("artistName") val artistName: String?,
        @SerializedName("trackName") val trackName: String?,
        @SerializedName("artworkUrl100") var artworkUrl100: String
    )
}
