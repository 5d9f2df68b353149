/*
 * Looks up a Wikipedia extract for an artist name in two stages. The name is trimmed and quoted,
 * then a first search runs. A full-text search runs only when the first search yields no pages or
 * an empty first extract. The callback gets whichever response body results, which may be null.
 */
package gartetra.unitedmusic.wikipedia

import android.content.Context
import android.text.TextUtils
import gartetra.unitedmusic.ext.SimpleCall
import gartetra.unitedmusic.model.Artist
import gartetra.unitedmusic.wikipedia.model.WikipediaResponse
import gartetra.unitedmusic.wikipedia.network.WikipediaApi
import retrofit2.Call
import retrofit2.Response

class WikipediaController(val context: Context) {
    internal var wikipediaApiService: WikipediaApi?

    init {
        wikipediaApiService = WikipediaApi.create(context)
    }

    companion object {
        private const val TAG = "wikipediaController"
    }

    fun getWikiPageInfo(artist: Artist, onDataReceived: (WikipediaResponse?) -> Unit) {
        this.getWikiPageInfo(artist.artist, onDataReceived)
    }

    fun getWikiPageInfo(artist: String, onDataReceived: (WikipediaResponse?) -> Unit) {

        // Cuts at the first "ft.", "feat" or "&" without trimming, e.g. "Daft Punk ft. Pharrell"
        // becomes "\"Daft Punk \"".
        val searchString = "\"${artist.substringBefore("ft.").substringBefore("feat").substringBefore("&")}\""
        val onPrefixSearch: (Call<WikipediaResponse>, Response<WikipediaResponse>?, Throwable?) -> Unit = { call: Call<WikipediaResponse>,
                                response: Response<WikipediaResponse>?,
                                t: Throwable? ->
            /* If the first search returns no page or an empty extract,
            *  retry with the second search. */
            val data = response?.body()

            if (data?.query?.pages.isNullOrEmpty() || TextUtils.isEmpty(data?.query?.pages?.first()?.extract)){
                // The fallback's body is passed on unchecked, even when it is null or empty.
                wikipediaApiService?.searchForContentFullText(searchString, searchString)?.enqueue(
                    object : SimpleCall<WikipediaResponse>({_, response, t ->
                        val fullTextData = response?.body()
                        onDataReceived(fullTextData)
                    }) {}
                )
            } else {
                onDataReceived(data)
            }
        }


        // When the service is null, nothing is enqueued and onDataReceived never runs.
        wikipediaApiService?.searchForContent(searchString, searchString)?.enqueue(
            object : SimpleCall<WikipediaResponse>(onPrefixSearch) {}
        )

    }

}
