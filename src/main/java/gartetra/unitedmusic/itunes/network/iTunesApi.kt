/*
 * Retrofit lookup of one song on iTunes search. term is sent without further encoding, so callers
 * must encode it themselves.
 */
package gartetra.unitedmusic.itunes.network

import gartetra.unitedmusic.itunes.model.ResponseITunes
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface iTunesApi {
    /**
     * term joins its words with "+", e.g. "artist+title".
     */
    @GET("search?media=music&entity=song&limit=1")
    fun getSong(@Query(value = "term", encoded = true) term: String): Call<ResponseITunes>
}
