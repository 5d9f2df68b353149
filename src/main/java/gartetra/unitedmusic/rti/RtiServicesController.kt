/*
 * Wraps two Retrofit services for the RTI API: one for channel, genre, artist and playlist data,
 * and one for per-user playback preferences. The init block builds both from the configured RTI
 * URL. If that value is absent, both services stay null, so every method makes no request and
 * never invokes its callback. Otherwise each method enqueues its request asynchronously and hands
 * the response body, or null when there is no response, to the caller's callback.
 */
package gartetra.unitedmusic.rti

import android.content.Context

import com.google.gson.Gson

import gartetra.unitedmusic.ConfigKey
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.ext.SimpleCall
import gartetra.unitedmusic.itunes.network.ChannelsApi
import gartetra.unitedmusic.itunes.network.UserApi
import gartetra.unitedmusic.model.Artist
import gartetra.unitedmusic.model.Channel
import gartetra.unitedmusic.model.CurrentSong
import gartetra.unitedmusic.rti.model.ChannelInfo
import gartetra.unitedmusic.rti.model.ChannelsResponse
import gartetra.unitedmusic.rti.model.GenresResponse
import gartetra.unitedmusic.rti.model.PlaybackPreferenceResponse
import gartetra.unitedmusic.rti.model.PlaylistResponse
import gartetra.unitedmusic.rti.network.RtiApiClient

import retrofit2.Call

class RtiServicesController(val context: Context) {

    private var rtiApiService: ChannelsApi? = null
    private var rtiUserApiService: UserApi? = null

    /**
     * Each service gets its own RtiApiClient, both built from the same URL; the two services are
     * always set or left null together.
     */
    init {
        (UnitedApp.instance.getConfigurationValue(ConfigKey.RTIServicesApiUrl) as String?)?.let {
            rtiApiService = RtiApiClient(it).getService(context, ChannelsApi::class.java)
            rtiUserApiService = RtiApiClient(it).getService(context, UserApi::class.java)
        }
    }

    /**
     * Unlike the other fetchers, this returns the enqueued Call, or null when no service exists.
     */
    fun getChannelInfo(channel: Channel, callback: (r: ChannelInfo?) -> Unit): Call<ChannelInfo>? {
        var call: Call<ChannelInfo>? = rtiApiService?.getChannelInfo(channel.lcnId)
        call?.enqueue(object : SimpleCall<ChannelInfo>({ _, response, _ ->
            callback(response?.body())
        }) { })
        return call
    }

    fun getGenres(callback: (r: GenresResponse?) -> Unit) {
        var call: Call<GenresResponse>? = rtiApiService?.getGenres(true, false, true)
        call?.enqueue(object : SimpleCall<GenresResponse>({ _, response, _ ->
            callback(response?.body())
        }) { })
    }

    fun getArtists(url: String, callback: (r: List<Artist>?) -> Unit) {
        var call: Call<List<Artist>>? = rtiApiService?.getArtists(url)
        call?.enqueue(object : SimpleCall<List<Artist>>({ _, response, _ ->
            callback(response?.body())
        }) { })
    }

    /**
     * The url argument is passed straight to the service rather than built from a channel or
     * genre.
     */
    fun getPlaylist(url: String, callback: (r: PlaylistResponse?) -> Unit) {
        var call: Call<PlaylistResponse>? = rtiApiService?.getPlaylist(url)
        call?.enqueue(object : SimpleCall<PlaylistResponse>({ _, response, _ ->
            callback(response?.body())
        }) { })
    }

    fun getChannelsForGenre(genre: GenresResponse.Genre, callback: (r: ChannelsResponse?) -> Unit) {
        var call: Call<ChannelsResponse>? = rtiApiService?.getChannels(genre.id)
        call?.enqueue(object : SimpleCall<ChannelsResponse>({ _, response, _ ->
            callback(response?.body())
        }) { })
    }

    /**
     * playbackState, the favorites list and custom are each sent as Gson JSON strings, and any
     * null argument is sent as null. Favorites [5, 42, "005", 123] become "005", "042", "005",
     * "123", then collapse to ["005","042","123"]. Because padding runs before distinct, 5 and
     * "005" count as duplicates. Values of three or more characters pass through unchanged.
     */
    fun savePreferences(token: String, channel: Channel?, currentSong: CurrentSong?, playbackState: Any?, favorites: List<Any>?, custom: Any?, callback: (r: PlaybackPreferenceResponse?) -> Unit) {
        // Favorites are padded with leading zeros to three characters and deduplicated
        var call: Call<PlaybackPreferenceResponse>? = this.rtiUserApiService?.setPreferences(token, channel?.lcnId, currentSong?.artist, playbackState?.let { Gson().toJson(it) }, favorites?.map { feedItem -> feedItem.toString().let {
            if (it.length == 1)
                "00${it}"
            else if (it.length == 2)
                "0${it}"
            else
                it
        }}?.distinct()?.let { Gson().toJson(it) }, custom?.let { Gson().toJson(it) })
        call?.enqueue(object : SimpleCall<PlaybackPreferenceResponse>({ _, response, _ ->
            callback(response?.body())
        }) { })
    }

    /**
     * Reads preferences through the same user service that savePreferences writes to, keyed by the
     * same token.
     */
    fun getPreferences(token: String,callback: (r: PlaybackPreferenceResponse?) -> Unit) {
        var call: Call<PlaybackPreferenceResponse>? = this.rtiUserApiService?.getPreferences(token)
        call?.enqueue(object : SimpleCall<PlaybackPreferenceResponse>({ _, response, _ ->
            callback(response?.body())
        }) { })
    }
}
