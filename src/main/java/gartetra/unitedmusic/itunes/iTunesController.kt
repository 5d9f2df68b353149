/*
 * Looks up cover art for a song through an iTunes search service built from a configured URL.
 * getSongFromITunes cleans the artist, title and album into one search term and queues the
 * request. When the response arrives, the callback gets the song back, with its artwork set to a
 * larger image URL if the search returned a result.
 */
package gartetra.unitedmusic.itunes

import android.content.Context
import android.util.Log

import java.util.Locale

import gartetra.unitedmusic.ConfigKey
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.ext.SimpleCall
import gartetra.unitedmusic.itunes.model.ResponseITunes
import gartetra.unitedmusic.itunes.network.iTunesApi
import gartetra.unitedmusic.rti.network.RtiApiClient
import gartetra.unitedmusic.model.CurrentSong

import retrofit2.Response

class iTunesController(val context: Context) {

    companion object {
        private const val TAG = "iTunesController"
    }

    private var iTunesApiService: iTunesApi? = null

    /**
     * If no URL is configured, the service stays null, so later lookups send nothing and never
     * call the callback.
     */
    init {
        (UnitedApp.instance.getConfigurationValue(ConfigKey.iTunesApiUrl) as String?)?.let {
            iTunesApiService = RtiApiClient(it).getService(context, iTunesApi::class.java)
        }
    }

    // Strips "feat", brackets, symbols and extra spaces so the text can be used as a search term
    private fun clearElementForSearch(element: String?): String {
        // Brackets are removed greedily, so "a (x) b (y)" loses everything from the first "(" to
        // the last ")". A null input gives an empty string.
        return element?.lowercase(Locale.ROOT)
            ?.replace(Regex("\\bf(ea)?t\\b\\.?"), "")
            ?.replace("&", "")
            ?.replace(Regex("\\[.*\\]"), "")
            ?.replace(Regex("\\(.*\\)"), "")
            ?.replace(Regex("[^A-Za-z0-9 àèìòùáéíóúýâêîôûãñõäëïöüÿåßçø]"), "")
            ?.replace("  ", " ")
            ?.trim()
            .orEmpty()
    }

    fun getSongFromITunes(song: CurrentSong, onSongChanged: (CurrentSong) -> Unit) {

        val cleanArtist = clearElementForSearch(song.artist?.replace(" e ", " "))
        val cleanTitle = clearElementForSearch(song.title)

        val cleanAlbum = clearElementForSearch(song.album?.replace(" - Single", ""))

        // Artist "a", title "b" and an empty album give "a b ", which is trimmed to "a b" and sent
        // as "a+b". An empty title gives "a++c".
        val searchSong = "$cleanArtist $cleanTitle $cleanAlbum".trim().replace(" ", "+").lowercase()
        val call = iTunesApiService?.getSong(term = searchSong)

        call?.enqueue(object : SimpleCall<ResponseITunes>({ _, response: Response<ResponseITunes>?, _ ->

            val iTunesResponse = response?.body()
            if ((iTunesResponse?.results?.size ?: 0) > 0) {
                iTunesResponse?.results?.first()?.let { itunesSong ->
                    itunesSong.artworkUrl100 = itunesSong.artworkUrl100.replace("100x100", "600x600")
                    song.artwork = itunesSong.artworkUrl100
                    onSongChanged(song)
                } ?: run {
                    onSongChanged(song)
                }
            } else {
                onSongChanged(song)
            }
            Log.d(TAG, "iTunesResponse $iTunesResponse")
        }) {})
    }
}
