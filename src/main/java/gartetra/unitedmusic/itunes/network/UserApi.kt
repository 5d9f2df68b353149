package gartetra.unitedmusic.itunes.network

import gartetra.unitedmusic.rti.model.PlaybackPreferenceResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * A user's stored preferences on the RTI services; playback state, favourites and custom are sent
 * as JSON text.
 */
interface UserApi {
    @GET("users/{token}/preferences")
    fun getPreferences(@Path("token") token: String): Call<PlaybackPreferenceResponse>

    @FormUrlEncoded
    @POST("users/{token}/preferences")
    fun setPreferences(
        @Path("token") token: String,
        @Field("channel") channel: String?,
        @Field("artist") artist: String?,
        @Field("playback_state") playbackState: String?,
        @Field("favorites") favorites: String?,
        @Field("custom") custom: String?
    ): Call<PlaybackPreferenceResponse>
}
