/*
 * Builds the app's genre, channel, mood-window and artist lists by merging remote responses with
 * values read from the app configuration. fillConfiguration fetches genres, requestArtists fetches
 * artists when an artists URL is configured, and completeParsing then parses the configured lists
 * in a coroutine and hands everything to one callback. Parsed channels live in the shared channels
 * field, and mapGenre reads them while writing genre-tagged channel copies into mutableChannels,
 * so both fields must be set before any genre is mapped. Genres that end up with no channels are
 * dropped from the result.
 */
package gartetra.unitedmusic.application.manager

import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import gartetra.unitedmusic.ConfigKey
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.ext.getSharedManager
import gartetra.unitedmusic.model.Artist
import gartetra.unitedmusic.model.Channel
import gartetra.unitedmusic.model.Genre
import gartetra.unitedmusic.model.mood.MoodWindow
import gartetra.unitedmusic.rti.RtiServicesController
import gartetra.unitedmusic.rti.model.GenresResponse
import gartetra.unitedmusic.utils.Utils

object ConfigurationParser {
    const val TAG: String = "ConfigurationParser"

    /**
     * Channels as parsed from configuration; mapGenre looks channels up here by lcn, and each
     * completeParsing run replaces it.
     */
    internal var channels: List<Channel>? = null
    /**
     * Starts each run as a copy of channels; mapGenre appends every genre-tagged channel and
     * removes the configured entry it came from, so this becomes the channel list passed to the
     * callback.
     */
    internal var mutableChannels: MutableList<Channel>? = null

    fun fillConfiguration(
        app: UnitedApp,
        onCompletion: (genreRefs: List<Genre>, channelRefs: List<Channel>?, moodsWindows: List<MoodWindow>?, artists: List<Artist>?) -> Unit
    ) {
        val rtiServicesController = RtiServicesController(app)
        rtiServicesController.getGenres { response ->
            // if we didn't receive a response, but we have a previous one saved on the device, lets use it
            val isValidResponse =
                response != null && response.results != null && response.results!!.isNotEmpty()
            // Both branches chain requestArtists into completeParsing; only the genres passed on
            // differ.
            if (isValidResponse) {
                requestArtists(app) { artists ->
                    completeParsing(app, response, artists, onCompletion)
                }
            } else {
                // The save below keeps the stored dictionary when this response is null or empty,
                // so the fallback is the last good run's genres.
                val genresFromDict = getSharedManager()?.getLastGenresDict(UnitedApp.instance) ?: response
                // With no stored dictionary and no response, the configured genres are used alone.
                requestArtists(app) { artists ->
                    completeParsing(app, genresFromDict, artists, onCompletion)
                }
            }

            // store the response for later
            getSharedManager()?.saveLastGenresDict(UnitedApp.instance, response)
        }
    }

    /**
     * Without a configured ArtistsURL it completes at once with null, which makes completeParsing
     * fall back to artists.json read through Utils.parseJson.
     */
    private fun requestArtists(app: UnitedApp, onCompletion: (artists: List<Artist>?) -> Unit) {
        var foundValidRequest = false
        val artistsUrl = app.getConfigurationValue(ConfigKey.ArtistsURL) as String?
        if (artistsUrl != null) {
            foundValidRequest = true
            val rtiServicesController = RtiServicesController(app)
            rtiServicesController.getArtists(artistsUrl) { artists ->
                onCompletion(artists)
            }
        }
        // The flag keeps this null completion off the path where the remote request was started.
        if (!foundValidRequest) {
            onCompletion(null)
        }
    }

    private fun completeParsing(
        app: UnitedApp,
        genresResponse: GenresResponse?,
        remoteArtists: List<Artist>?,
        onCompletion: (genreRefs: List<Genre>, channelRefs: List<Channel>?, moodsWindows: List<MoodWindow>?, artists: List<Artist>?) -> Unit
    ) {
        // The whole parse, including the call to onCompletion, runs inside this async block on the
        // default dispatcher that GlobalScope uses, so the callback is not invoked on the main
        // thread.
        val parsingCoroutineResult = GlobalScope.async {
            // Parse Artists
            var artists: List<Artist>? = remoteArtists
            if (artists == null) {
                val listType: Type = object : TypeToken<List<Artist>>() {}.type!!
                artists =
                    Utils.parseJson<List<Artist>>(app, "artists.json", listType)
            }

            // Parse Channels
            val channelsType: Type = object : TypeToken<List<Channel>>() {}.type!!
            // channels must be assigned before the genre loop, because mapGenre resolves channel
            // lcns against it.
            channels = parse<Channel>(app, ConfigKey.Channels, channelsType)

            // Parse Genres
            val genresType: Type = object : TypeToken<List<Genre>>() {}.type!!
            val genres = parse<Genre>(app, ConfigKey.Genres, genresType)

            // Parse Mood Windows
            val windowsType: Type = object : TypeToken<List<MoodWindow>>() {}.type!!
            val windowsMoods = parse<MoodWindow>(app, ConfigKey.MoodsWindows, windowsType)

            // Create genres with channels
            val mappedGenres: MutableList<Genre> = ArrayList()
            // Taken after channels is parsed and before any mapGenre call, so each run starts from
            // the configured list; it is null when channel parsing failed, and then mapGenre's
            // additions are skipped.
            mutableChannels = channels?.toMutableList()

            genresResponse?.results?.let {
                for (genreResponse in it) {
                    // Matching is by exact, case-sensitive name equality, so a response genre
                    // "Rock" does not pick up a configured "rock".
                    var originalGenre: Genre? =
                        genres?.firstOrNull { it.name.equals(genreResponse.name) }
                    // A response genre with no configured counterpart of the same name is mapped
                    // onto its own copy of Genre.EMPTY_GENRE, which mapGenre writes into.
                    if (originalGenre == null) {
                        originalGenre = Genre.EMPTY_GENRE.copy()
                    }
                    // The genre added here always carries the response genre's id.
                    mappedGenres.add(mapGenre(app, originalGenre, genreResponse).copy().apply { id = genreResponse.id })
                }
            }

            // Configured genres are used on their own only when there are no response results at
            // all; a response with an empty results list maps nothing in either loop, so no genres
            // are returned.
            if (genresResponse?.results == null && genres != null) {
                for (genre in genres) {
                    mappedGenres.add(mapGenre(app, genre, null).copy())
                }
            }

            // Restores the last chosen channel by numeric lcn, so a stored "007" matches a channel
            // whose lcnId is "7"; ids that do not parse never match, and any exception here is
            // swallowed.
            UnitedApp.instance.lastPreferenceResponse?.channel?.let { lastLcn ->
                try {
                    var channel: Channel? = mutableChannels?.firstOrNull {
                        !it.lcnId.isNullOrEmpty() && !lastLcn.isNullOrEmpty() && try {
                            Integer.parseInt(it.lcnId) == Integer.parseInt(lastLcn)
                        } catch (_: Exception) {
                            false
                        }
                    }
                    channel?.let {
                        getSharedManager()?.lastChannel = it
                    }
                } catch (_: Exception) {

                }
            }

            // Keeps only genres that received at least one channel in mapGenre; for example, a
            // configured genre whose lcns all miss the channel list is dropped.
            val genresWithChannels = ArrayList<Genre>()
            for (genre in mappedGenres) {
                if (genre.channelsList.size > 0) {
                    genresWithChannels.add(genre)
                }
            }

            // mutableChannels is passed as it stands, so it also holds configured channels that no
            // genre referenced.
            onCompletion(genresWithChannels, mutableChannels, windowsMoods, artists)
        }

        // This coroutine only awaits the parse; await rethrows any exception from the async block
        // inside this main-dispatcher coroutine.
        GlobalScope.launch(Dispatchers.Main) {
            parsingCoroutineResult.await()
        }
    }

    /**
     * Returns null when the configuration value cannot be converted to the list type.
     */
    private fun <T> parse(app: UnitedApp, key: ConfigKey, genericType: Type): List<T>? {
        return parseList<T>(app, key, genericType)
    }

    /**
     * Overlays the response's non-null fields onto the given genre, changing that object in place,
     * and rebuilds its channelsList from the response's channels when present, otherwise from the
     * genre's configured channel numbers. Each channel it resolves is also added to
     * mutableChannels.
     */
    private fun mapGenre(app: UnitedApp, originalGenre: Genre?, genreResponse:GenresResponse.Genre?):Genre {
        var genre = originalGenre?:Genre.EMPTY_GENRE
        genreResponse?.imageApp?.let {
            genre.icon = it
        }
        // With separate selected icons, the selected icon is the dimmed image, falling back to
        // imageApp; otherwise both icons come from imageApp.
        if (genreResponse?.hasSeparatedSelectedIcon == true) {
            val selected:String? = genreResponse.imageAppDimmed?:genreResponse.imageApp
            selected?.let {
                genre.selectedIcon = it
            }
        } else {
            genreResponse?.imageApp?.let {
                genre.selectedIcon = it
            }
        }
        genreResponse?.let { genre.id = it.id }
        genreResponse?.wallpaper?.let { genre.wallpaper = it }
        genreResponse?.carplayImage?.let { genre.iconAuto = it }
        genreResponse?.getColor()?.let { genre.hexColor = it }
        genreResponse?.usesDynamicAudioStreams?.let { genre.usesDynamicAudioStreams = it }
        genreResponse?.singleArtist?.let { genre.isSingleArtist = it }
        genreResponse?.name?.let { genre.name = it }
        val mChannels = ArrayList<Channel>()
        genreResponse?.channels?.let {
            for (channelMp in it) {
                // The lcn text becomes an int, or -1 when it is not numeric, so "12a" gives -1;
                // genre.name!! requires the genre to have a name by this point.
                var channel = Channel(genre.name!!, channelMp.lcn.toIntOrNull() ?: -1, null, channelMp.title?:"", channelMp.description, channelMp.streamUrl, null, channelMp.relatedChannelsIds).also {
                    channelMp.carplayImage?.let { c->it.iconAuto = c }
                    channelMp.primaryGenre?.let { c->it.primaryGenre = c }
                }
                var listedChannel = channel.copy()
                // Looked up in the configured channels, not in mutableChannels, so a configured
                // channel listed under several genres is found each time.
                var foundMain: Channel? = channels?.firstOrNull {
                    it.lcn == channelMp.lcn.toIntOrNull()
                }
                // The configured channel is copied and overlaid with the response's non-null
                // fields, while lcn and relatedChannels are always replaced.
                foundMain?.let {
                    val copy = it.copy()
                    copy.genre = genre.name!!
                    channelMp.description?.let { c -> copy.description = c }
                    channelMp.streamUrl?.let { c -> copy.streamURL = c }
                    channelMp.title?.let { c -> copy.name = c }
                    channelMp.carplayImage?.let { c -> copy.iconAuto = c }
                    copy.lcn = channelMp.lcn.toIntOrNull() ?: -1
                    copy.relatedChannels = channelMp.relatedChannelsIds
                    channelMp.primaryGenre?.let { copy.primaryGenre = it }
                    channel = copy
                    listedChannel = copy.copy()
                }
                try {
                    // The genre-tagged copy takes the configured entry's place in the shared list;
                    // failures are ignored so one channel cannot stop the genre's mapping.
                    mutableChannels?.add(listedChannel)
                    if (foundMain != null && mutableChannels?.contains(foundMain)==true) {
                        mutableChannels?.remove(foundMain)
                    }
                } catch (_: Exception) {}
                mChannels.add(channel)
            }
        }
        // Without response channels, the genre's configured channel numbers are resolved against
        // the configured channels, and numbers with no match are skipped.
        if (genreResponse?.channels == null) {
            genre.channels?.let {it2->
                for (channel in it2) {
                    val lcn = channel.toInt()
                    val foundChannel = channels?.firstOrNull { it.lcn == lcn }
                    foundChannel?.let { c->
                        try {
                            val copy = c.copy()
                            copy.genre = genre.name?:""
                            val listedCopy = copy.copy()
                            mutableChannels?.add(listedCopy)
                            if (mutableChannels?.contains(c)==true) {
                                mutableChannels?.remove(c)
                            }
                            mChannels.add(copy)
                        } catch (e: Exception) {
                            Log.e("EXC", e.message?:"null")
                        }
                    }
                }
            }
        }
        // Replaces any previous channelsList, so the genre keeps only the channels mapped in this
        // call.
        genre.channelsList = mChannels
        // evaluate the derived genre properties
        genre.getColor()
        genre.getWallPaper(app)
        genre.getIconResource(app)
        genre.getIconResourceSel(app)

        genre.getChannelColorBackground()
        genre.getSelectedChannelColor()

        return genre
    }

    /**
     * Reads the raw configuration value for the key and converts it through parseJson.
     */
    private fun <T> parseList(app: UnitedApp, key: ConfigKey, listType: Type): List<T>? {
        return parseJson<T>(app.getConfigurationValue(key), listType)
    }

    private fun <T> parseJson(keyString: Any?, listType: Type): List<T>? {
        try {
            // The value is serialized back to JSON and read again as the requested list type,
            // turning whatever structure the configuration returned into typed objects; a null
            // value serializes to "null" and yields null.
            return Gson().fromJson(Gson().toJson(keyString), listType)
        } catch (iae: Exception) {
            Log.d(TAG, "failed to parse $keyString")
            iae.printStackTrace()
        }
        // Any conversion failure is logged with the raw value and reported as null.
        return null
    }
}
