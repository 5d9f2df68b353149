/*
 * Holds the app-wide channels, genres, mood windows and artists, plus the current genre and
 * channel selection. fillConfiguration fills these lists through ConfigurationParser and loads
 * saved settings. It then, on the handler's thread, marks loading done, notifies onManagerLoaded
 * and may replay the last channel. setSelectedChannel ties selection, tracking, saved preferences
 * and playback together, and the two selection setters keep their position indices in step.
 */
package gartetra.unitedmusic.application

import android.content.Context
import android.os.Handler
import android.os.Vibrator
import gartetra.unitedmusic.application.manager.ConfigurationParser
import gartetra.unitedmusic.application.manager.RadioManager
import gartetra.unitedmusic.application.manager.SharedManager
import gartetra.unitedmusic.ext.genre as connectedGenre
import gartetra.unitedmusic.model.Artist
import gartetra.unitedmusic.model.Channel
import gartetra.unitedmusic.model.Genre
import gartetra.unitedmusic.model.mood.MoodWindow
import gartetra.unitedmusic.utils.WebtrekkUtils

class ApplicationManager(val context: Context) {
    var channels: List<Channel>? = null
    var genres: List<Genre>? = null

    var moodsWindows: List<MoodWindow>? = null
    var artists: List<Artist>? = null
    var selectedGenrePosition: Int = 0
    var selectedChannelPosition = -1

    var selectedChannel: Channel? = null
        set(selectedItem) {
            field = selectedItem
            // An already selected genre takes priority over the channel's own connected genre.
            val genre = selectedGenre ?: if (selectedItem != null) selectedItem.connectedGenre else null
            // A channel missing from the genre's list gives -1, not 0; 0 is used only when there
            // is no genre or channel list.
            selectedChannelPosition = genre?.channelsList?.indexOfFirst { it.lcnId == selectedItem?.lcnId } ?: 0
        }

    var selectedGenre: Genre? = null
        set(value) {
            field = value
            // The match is case-sensitive; an unmatched genre stores -1, while a null genres list
            // leaves the old position.
            genres?.indexOfFirst { it.name.equals(selectedGenre?.name, false) }?.let { selectedGenrePosition = it }
        }

    var radioManager: RadioManager = RadioManager(context)


    private val handler = Handler()

    val sharedManager: SharedManager = SharedManager()
    var vibrator: Vibrator? = null
    var isLoadCompleted = false
    var onManagerLoaded: OnManagerLoaded? = null

    fun fillConfiguration(app: UnitedApp) {
        ConfigurationParser.fillConfiguration(app) { genres, channels, moodsWindows, artists ->
            this.channels = channels
            this.genres = genres
            this.moodsWindows = moodsWindows
            this.artists = artists
            vibrator = app.applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
            val context = app.applicationContext
            sharedManager.loadSettings(context)
            genres?.let { selectedGenrePosition = 0 }
            // Posting runs the load flag, listener and autoplay on the thread that created this
            // manager.
            handler.post {
                isLoadCompleted = true
                onManagerLoaded?.onLoadCompleted()
                startAutoPlayChannel()
            }
        }
    }

    fun startAutoPlayChannel() {
        if (sharedManager.isAutoPlayActive && sharedManager.lastChannel != null) {
            handler.postDelayed({
                // Re-read after the 200 ms delay, because the saved channel may have changed or
                // been cleared meanwhile.
                val lastChannel = sharedManager.lastChannel
                if (lastChannel != null) {
                    UnitedApp.instance.lastReferrer = WebtrekkUtils.Referrer.autoplay
                    setSelectedChannel(lastChannel.connectedGenre, lastChannel)
                }
            }, 200)
        }
    }

    fun willShowMiniPlayer(): Boolean {
        return radioManager.getService()?.getCurrentSong() != null
    }

    fun customFeedBack() {
        if (sharedManager.isVibrationActive)
            Thread(Runnable {
                try {
                    vibrator?.vibrate(30)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }).start()

    }

    /**
     * Does nothing unless both genre and channel are non-null. The genre is set first so that the
     * channel setter computes its position within that genre.
     */
    fun setSelectedChannel(genre: Genre? = selectedGenre, channel: Channel? = selectedChannel) {
        if (genre != null && channel != null) {
            selectedGenre = genre
            genre.name?.let { channel.genre = it }
            selectedChannel = channel
            WebtrekkUtils.trackEvent(WebtrekkUtils.TrackingEvent.CHANNEL_SELECTED)
            sharedManager.lastChannel = selectedChannel
            sharedManager.saveChannelToPreference(context)
            val application = UnitedApp.instance
            radioManager.playChannel(genre, channel)

            sharedManager.setLastChannel(application.applicationContext, channel)
        }
    }


    fun getFavoritesChannel(): MutableList<Channel> {
        val favorites = arrayListOf<Channel>()
        for (favId in sharedManager.favorites) {
            // A favourite id matches either the channel number as text or lcnId; channels without
            // a connected genre are skipped.
            val channel = channels?.firstOrNull {
                (it.lcn.toString() == favId || it.lcnId == favId) && it.connectedGenre != null
            }
            if (channel != null) {
                // This flag is set on the shared instance held in channels, not on a copy.
                channel.fromFavorite = true
                favorites.add(channel)
            }
        }

        if (favorites.size > 1) favorites.sortBy { it.lcn }

        // distinct keeps first occurrences, so the sort order survives; ids "5" and "5" that
        // resolve to the same channel yield one entry.
        return favorites.distinct().toMutableList()
    }

    interface OnManagerLoaded {
        fun onLoadCompleted()
    }
}
