/*
 * SharedManager keeps in-memory copies of user settings (favorites, recent search terms, vibration
 * and autoplay flags, last channel and per-genre cookie timestamps) backed by the app's private
 * SharedPreferences file, which is named after the package name. loadSettings fills these fields
 * and must run before setLastCookieShown, because lastCookiesShown is lateinit and reading it
 * earlier throws UninitializedPropertyAccessException. Setters update the field and write through
 * to preferences, using Gson for object values. The last four public methods subscribe to the
 * RTILab SDK user stream and, once a profile uid arrives, use RtiServicesController to fetch and
 * push remote preferences built from favorites, a channel and the playback dictionary.
 */
package gartetra.unitedmusic.application.manager

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.google.gson.Gson
import it.mediaset.lab.sdk.RTILabSDK
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.ext.genericType
import gartetra.unitedmusic.model.Channel
import gartetra.unitedmusic.model.Genre
import gartetra.unitedmusic.rti.RtiServicesController
import gartetra.unitedmusic.rti.model.GenresResponse
import gartetra.unitedmusic.rti.model.PlaybackDictionary
import gartetra.unitedmusic.utils.FirebaseUtils
import gartetra.unitedmusic.utils.WebtrekkUtils
import gartetra.unitedmusic.utils.WebtrekkUtils.TrackingEvent

class SharedManager {

    companion object{
        const val TAG = "SharedManager"

        private const val SHARED_FAVORITES = "SHARED_FAVORITES"
        private const val SHARED_SEARCH_TERMS = "SHARED_SEARCH_TERMS"
        private const val SHARED_SETTINGS_VIBRATE = "SHARED_SETTINGS_VIBRATE"
        private const val SHARED_SETTINGS_AUTO_PLAY = "SHARED_SETTINGS_AUTO_PLAY"
        private const val SHARED_LAST_CHANNEL = "SHARED_LAST_CHANNEL"

        private const val LAST_COOKIE_SHOWN = "LAST_COOKIE_SHOWN"
        private const val FIRST_ACCESS = "FIRST_ACCESS"
        private const val GENRES_DICTIONARY = "dict1"
        private const val PLAYBACK_DICTIONARY = "key1"
    }


    /**
     * Entries are channel identifiers as strings; isFavorite parses each one with toInt and
     * compares it to an lcn.
     */
    var favorites: HashSet<String> = HashSet()
    var searchTerms: HashSet<String> = HashSet()
    var isVibrationActive: Boolean = false
    var isAutoPlayActive: Boolean = false

    var lastChannel: Channel? = null
    /**
     * Assigned only by getLastCookieShown, which falls back to an empty map, so after loadSettings
     * it is never left unset.
     */
    lateinit var lastCookiesShown: HashMap<String, TimeStamp>

    /**
     * getFavorites and getLastChannel skip loading when their field is already populated, so
     * calling this again keeps in-memory changes to those two; settings, search terms and cookie
     * timestamps are always reread.
     */
    fun loadSettings(context: Context){
        getFavorites(context)
        getSettings(context)
        getLastChannel(context)
        getSearchTerms(context)
        getLastCookieShown(context)
    }

    /**
     * A null context yields null, so every caller quietly does nothing instead of failing.
     */
    private fun getSP(context:Context?):SharedPreferences?{
        return if(context == null) null else context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    }
    private fun getSettings(context:Context?){
        getSP(context)?.let {
            // Both default to true when the keys were never written, so the features start enabled
            // until the user turns them off.
            isVibrationActive = it.getBoolean(SHARED_SETTINGS_VIBRATE, true)
            isAutoPlayActive = it.getBoolean(SHARED_SETTINGS_AUTO_PLAY, true)
        }
    }

    private fun getLastChannel(context:Context?){
        // Loads only once; after the first value is set, later calls leave it unchanged even if
        // preferences hold a newer channel.
        if(lastChannel == null) {
            getSP(context)?.let {
                it.getString(SHARED_LAST_CHANNEL, null)?.let {
                    lastChannel = Gson().fromJson(it, Channel::class.java)
                }
            }
        }
    }
    fun setLastChannel(context:Context?, channel: Channel){
        getSP(context)?.let {
            it.edit()?.let {
                it.putString(SHARED_LAST_CHANNEL, Gson().toJson(channel))?.let {
                    // commit writes synchronously, unlike the apply calls used by the other
                    // setters.
                    it.commit()
                }
            }
        }
    }
    private fun getLastCookieShown(context:Context?){
        lastCookiesShown = getSP(context)?.let {
            // The default is an empty string, which Gson parses to null; that null and a null
            // context both fall back to a new HashMap.
            it.getString(LAST_COOKIE_SHOWN, "")?.let {
                Gson().fromJson<HashMap<String, TimeStamp>>(it, genericType<HashMap<String, TimeStamp>>())
            }
        } ?: HashMap()
    }

    fun checkIsFirstAccess(context:Context?):Boolean{
        // True only when the flag was never written; false after setFirstAccess and also when
        // context is null.
        return getSP(context)?.let {
            it.getBoolean(FIRST_ACCESS, true)
        } ?: false
    }

    fun setFirstAccess(context:Context?){
        getSP(context)?.let {
            it.edit().putBoolean(FIRST_ACCESS, false).apply()
        }
    }

    fun setLastCookieShown(context:Context?, genre:Genre?){
        // A null genre or genre name throws at the !! operator; repeating a genre replaces its
        // timestamp, and the whole map is reserialized each time.
        lastCookiesShown[genre?.name!!] = TimeStamp.getInstance(Date())
        getSP(context)?.let {
            it.edit()?.let {
                it.putString(LAST_COOKIE_SHOWN, Gson().toJson(lastCookiesShown))?.apply()
            }
        }
    }

    fun setVibrationActive(context:Context?, active:Boolean = false){
        // The tracking event and the in-memory flag are updated even when context is null and
        // nothing is persisted.
        WebtrekkUtils.trackEvent(if(active) TrackingEvent.SETTINGS_ENABLE_HAPTICS else TrackingEvent.SETTINGS_DISABLE_HAPTICS)
        isVibrationActive = active
        getSP(context)?.let {
            it.edit()?.let {
                it.putBoolean(SHARED_SETTINGS_VIBRATE, active)?.apply()
            }
        }
    }

    fun setAutoPlayActive(context:Context?, active:Boolean = false){
        WebtrekkUtils.trackEvent(if(active) TrackingEvent.SETTINGS_ENABLE_AUTOPLAY else TrackingEvent.SETTINGS_DISABLE_AUTOPLAY)
        isAutoPlayActive = active
        getSP(context)?.let {
            it.edit()?.let {
                it.putBoolean(SHARED_SETTINGS_AUTO_PLAY, active)?.apply()
            }
        }
    }

    fun getLastGenresDict(context:Context?):GenresResponse?{
        // Returns null when no dictionary is stored or context is null.
        getSP(context)?.let { sp ->
            sp.getString(GENRES_DICTIONARY, null)?.let {
                return Gson().fromJson(it, GenresResponse::class.java)
            }
        }
        return null
    }

    fun saveLastGenresDict(context:Context?, dict:GenresResponse?){
        getSP(context)?.let {
            // Only non-empty results are stored, so an empty response keeps the previously saved
            // dictionary.
            if(dict?.results?.isNotEmpty() == true)
                it.edit().putString(GENRES_DICTIONARY, Gson().toJson(dict)).apply()
        }
    }

    private fun getFavorites(context:Context?){
        // Loads only when the in-memory set is empty, so unsaved additions are not overwritten.
        if(favorites.isEmpty()){
            getSP(context)?.let {
                favorites = it.getStringSet(SHARED_FAVORITES, HashSet())!! as HashSet<String>
            }
        }
    }

    private fun getSearchTerms(context:Context?){
            getSP(context)?.let {
                    searchTerms = it.getStringSet(SHARED_SEARCH_TERMS, HashSet())!! as HashSet<String>
                }
        }

    fun save(context:Context?){
        // Clears the key and then stores the current set, each in its own edit.
        getSP(context)?.let {
            it.edit().remove(SHARED_FAVORITES).apply()
            it.edit().putStringSet(SHARED_FAVORITES, favorites).apply()
        }
    }

    private fun saveTerms(context:Context?){
        getSP(context)?.let {
            it.edit().remove(SHARED_SEARCH_TERMS).apply()
            it.edit().putStringSet(SHARED_SEARCH_TERMS, searchTerms).apply()
        }
    }
    fun isFavorite(lcn:Int?):Boolean{
        // A null lcn never equals an Int, so find returns null and TextUtils.isEmpty(null) makes
        // the result false; for example, favorites {"7"} with lcn 7 gives true.
        return !TextUtils.isEmpty(favorites.find { it.toInt() == lcn })
    }
    fun addSearchTerm(context:Context?, searchTerm:String?):Boolean{
        // Returns true only when a non-null term that is not yet stored gets added; duplicates and
        // null return false.
        if(searchTerm != null){
            val list = searchTerms.toMutableList()
            if(!searchTerms.contains(searchTerm)){
                list.add(0, searchTerm)
                // The new term is inserted at index 0, so it always survives the cap of five. For
                // example, with five stored terms the sixth pushes one old term out, picked by the
                // set's iteration order, because the list was built from a HashSet.
                searchTerms =  if(list.size >5) list.subList(0, 5).toHashSet() else list.toHashSet()
                saveTerms(context)
                return true
            }
        }
        return false
    }

    fun savePlayBackDictionary(context:Context?, playbackDictionary: PlaybackDictionary){
        getSP(context)?.let {
            it.edit()?.let {
                it.putString(PLAYBACK_DICTIONARY, Gson().toJson(playbackDictionary))?.apply()
            }
        }
    }

    fun getPlayBackDictionary(context:Context?):PlaybackDictionary{
        getSP(context)?.let { sp ->
            sp.getString(PLAYBACK_DICTIONARY, "{}")?.let {
                return Gson().fromJson(it, PlaybackDictionary::class.java)
            }
        }
        return PlaybackDictionary()
    }

    /**
     * Returns false if the channel is null
     */
    fun toggleFavorite(context:Context?, channel: Channel?): Boolean {
        // Both the lcnId and plain lcn string forms are removed, because membership is checked by
        // lcn while additions store lcnId. Local preferences are not written here; that is left to
        // save.
        channel?.let { ch ->
            var added = false
            val currentFav = ch.lcnId
            if (isFavorite(ch.lcn)) {
                favorites.remove(currentFav)
                favorites.remove("${ch.lcn}")
                FirebaseUtils.sendRemoveFromFavorites(context, channel)
                WebtrekkUtils.trackEvent(TrackingEvent.FAVORITES_REMOVE)
            } else {
                FirebaseUtils.sendAddToFavorites(context, channel)
                WebtrekkUtils.trackEvent(TrackingEvent.FAVORITES_ADD)
                favorites.add(currentFav)
                added = true
            }

            // Pushes the updated favorites to the remote profile for the signed-in user.
            saveChannelToFavoritesToPreference(context, ch, added)
            return true
        }
        return false
    }

    fun savePreferences(context: Context?){

        // Each user event carrying a uid fetches the remote preferences, merges remote and local
        // favorites without duplicates, then saves them together with the selected channel and
        // playback dictionary. For example, remote ["1","2"] and local {"2","3"} give
        // {"1","2","3"}; a null response pushes local favorites unchanged.
        RTILabSDK.getRTILabContext().user().subscribe { event ->
            event.profile()?.let { it.uid()?.let { uid ->
                context?.let {
                    RtiServicesController(context).getPreferences(uid){
                        it?.let {
                            val mergedFavorites = it.favorites?.toMutableList() ?: mutableListOf<String>()
                            mergedFavorites.addAll(favorites)
                            favorites = mergedFavorites.distinct().toHashSet()
                        }

                        RtiServicesController(context).savePreferences(uid,
                            UnitedApp.instance.manager?.selectedChannel,
                                null,
                                UnitedApp.instance.playbackDictionary,
                                favorites.toList(),
                                null
                        ) {}
                    }
                }
            }}
        }
    }

    fun saveChannelToPreference(context: Context?){
        // Unlike savePreferences, this replaces local favorites with the remote list (empty if the
        // remote has none) before saving it back, so favorites that exist only locally are lost.
        RTILabSDK.getRTILabContext().user().subscribe { event ->
            event.profile()?.let { it.uid()?.let { uid ->
                context?.let {
                    RtiServicesController(context).getPreferences(uid){
                        it?.let {
                            favorites = it.favorites?.toHashSet() ?: HashSet()

                        }
                        RtiServicesController(context).savePreferences(uid,
                            UnitedApp.instance.manager?.selectedChannel,
                            null,
                            UnitedApp.instance.playbackDictionary,
                            favorites.distinct().toList(),
                            null
                        ) {}
                    }
                }
            }}
        }
    }

    fun updatePlaybackToPreference(context: Context?){
        // Skips the fetch and pushes current local state directly.
        RTILabSDK.getRTILabContext().user().subscribe { event ->
            event.profile()?.let { it.uid()?.let { uid ->
                context?.let {
                    RtiServicesController(context).savePreferences(uid,
                        UnitedApp.instance.manager?.selectedChannel,
                        null,
                        UnitedApp.instance.playbackDictionary,
                        favorites.distinct().toList(),
                        null
                    ) {}
                }
            }}
        }
    }

    fun saveChannelToFavoritesToPreference(context: Context?, channel: Channel, toAdd:Boolean){

        // The fetched preferences are not used; the callback only sequences the save, which sends
        // lastChannel rather than the manager's selectedChannel.
        RTILabSDK.getRTILabContext().user().subscribe { event ->
            event.profile()?.let { it.uid()?.let { uid ->
                context?.let {
                    RtiServicesController(context).getPreferences(uid){
                        RtiServicesController(context).savePreferences(uid,
                            lastChannel,
                            null,
                            UnitedApp.instance.playbackDictionary,
                            favorites.toList(),
                            null
                        ) {}
                    }
                }
            }}
        }
    }

    /**
     * Serializable wrapper for a formatted time string, so the cookie map round-trips through Gson
     * as plain strings.
     */
    class TimeStamp(val timestamp: String) : Serializable {
        fun getDate(): Date {
            // Parses the same pattern used by getInstance, so it returns the stored time truncated
            // to whole seconds.
            return dateFormat.parse(timestamp)
        }
        companion object {

            /**
             * Pattern is day, month, four-digit year, a dash, then 24-hour time down to seconds; a
             * single formatter is shared by all instances.
             */
            private val dateFormat = SimpleDateFormat("ddMMyyyy-HHmmss", Locale.getDefault())

            fun getInstance(date: Date): TimeStamp {
                return TimeStamp(dateFormat.format(date))
            }
        }
    }


}
