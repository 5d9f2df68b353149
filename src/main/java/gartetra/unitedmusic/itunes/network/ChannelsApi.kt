/*
 * Retrofit declarations for the channel catalogue. Each method returns an unexecuted Call, and the
 * last two take their whole address from the caller.
 */
package gartetra.unitedmusic.itunes.network

import gartetra.unitedmusic.model.Artist
import gartetra.unitedmusic.rti.model.ChannelInfo
import gartetra.unitedmusic.rti.model.ChannelsResponse
import gartetra.unitedmusic.rti.model.GenresResponse
import gartetra.unitedmusic.rti.model.PlaylistResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The RTI services' catalogue: genres with their channels, channel info, artists and playlists.
 */
interface ChannelsApi {
    /**
     * The three flags are sent as true or false query values, for example
     * genres?with_contents=true&include_hidden=false&app=true.
     */
    @GET("genres")
    fun getGenres(
        @Query("with_contents") withContents: Boolean,
        @Query("include_hidden") includeHidden: Boolean,
        @Query("app") app: Boolean
    ): Call<GenresResponse>

    @GET("genres/{id}/contents")
    fun getChannels(@Path("id") genreId: Int): Call<ChannelsResponse>

    @GET("channels/{lcn}/info")
    fun getChannelInfo(@Path("lcn") lcnId: String): Call<ChannelInfo>

    /**
     * url replaces the path: an absolute URL overrides the base URL, and a relative one is
     * resolved against it.
     */
    @GET
    fun getArtists(@Url url: String): Call<List<Artist>>

    @GET
    fun getPlaylist(@Url url: String): Call<PlaylistResponse>
}
