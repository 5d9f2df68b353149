/*
 * Gson model of a Wikipedia query reply: pages with a title, a text extract and a thumbnail
 * source. Each level is null when its key is absent.
 */
package gartetra.unitedmusic.wikipedia.model

import com.google.gson.annotations.SerializedName

data class WikipediaResponse(
    @SerializedName("query") val query: Query?
) {
    data class Query(@SerializedName("pages") val pages: List<Page>?)

    data class Page(
        @SerializedName("title") val title: String?,
        @SerializedName("extract") val extract: String?,
        @SerializedName("thumbnail") val thumbnail: Thumbnail?
    )

    data class Thumbnail(@SerializedName("source") val source: String?)
}
