/*
 * Stateless helpers for running as a car media app: detecting car UI mode, turning drawable
 * resources into tinted bitmaps, counting the app's tasks and turning a voice search into a
 * channel. The search normalises the query and every candidate name with
 * convertToSearchableArtistKey. It then tries channel names, then artists, then a genre named by
 * the first word. The channel and artist steps return as soon as they select a channel through
 * ApplicationManager.setSelectedChannel.
 */
package gartetra.unitedmusic.utils

import android.app.ActivityManager
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LightingColorFilter
import android.graphics.Paint
import android.os.Build
import android.text.TextUtils

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import gartetra.unitedmusic.application.ApplicationManager
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.ext.genre as connectedGenre
import gartetra.unitedmusic.model.Artist
import gartetra.unitedmusic.model.Channel

class AndroidAutoUtils {
    companion object {
        fun isCarUiMode(context: Context): Boolean {
            val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_CAR
        }

        /**
         * Draws a drawable resource at its intrinsic size into a new ARGB_8888 bitmap, and returns
         * null when the resource cannot be loaded.
         */
        fun getBitmapFromVectorDrawable(context: Context, drawableId: Int): Bitmap? {
            var drawable = ContextCompat.getDrawable(context, drawableId) ?: return null
            // Below Lollipop the drawable is wrapped by DrawableCompat and mutated, so changes to
            // it do not reach the shared cached instance.
            drawable = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) DrawableCompat.wrap(drawable).mutate() else drawable

            val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth,
                    drawable.intrinsicHeight,
                    Bitmap.Config.ARGB_8888)

            val canvas = Canvas(bitmap)
            // A freshly loaded drawable has empty bounds and would draw nothing, so it is
            // stretched to the whole canvas.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)

            return bitmap
        }

        /**
         * Returns a mutable copy tinted by color and leaves the source bitmap unchanged.
         */
        fun changeBitmapColor(sourceBitmap: Bitmap, color: Int): Bitmap {
            val resultBitmap = sourceBitmap.copy(sourceBitmap.config, true)
            val paint = Paint()
            // LightingColorFilter multiplies each RGB channel by the matching channel of color, so
            // white areas take on that color.
            val filter = LightingColorFilter(color, 1)
            paint.colorFilter = filter
            val canvas = Canvas(resultBitmap)
            canvas.drawBitmap(resultBitmap, 0f, 0f, paint)
            return resultBitmap
        }

        /**
         * Counts the tasks this app owns in ActivityManager.appTasks and returns true for zero or
         * one.
         */
        fun checkAppWasKilled(): Boolean {
            val activityManager = UnitedApp.instance.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            var count = 0
            for (task in activityManager.appTasks) {
                ++count
            }
            return count == 1 || count == 0
        }

        /**
         * Strips spaces, commas and apostrophes, turns é, è, ò and à into plain vowels, then
         * lowercases; null gives an empty string. For example, "Big Band's Café" becomes
         * "bigbandscafe".
         */
        fun convertToSearchableArtistKey(artistName: String?): String {
            return artistName?.replace(" ", "")
                ?.replace(",", "")
                ?.replace("'", "")
                ?.replace("é","e")
                ?.replace("è","e")
                ?.replace("ò","o")
                ?.replace("à","a")
                ?.toLowerCase() ?: ""
        }

        fun playFromSearchQuery(manager: ApplicationManager?, query: String?) {
            manager?.let {
                if (TextUtils.isEmpty(query)) {

                    // No query: resume the last played channel, or the first available one
                    var lastPlayedChannel = manager.sharedManager.lastChannel
                    // With no remembered channel, falls back to the first channel of the first
                    // genre.
                    if (lastPlayedChannel == null) {
                        lastPlayedChannel = manager.genres?.first()?.channelsList?.first()
                    }
                    // The genre is found by an exact, case-sensitive match with channel.genre;
                    // with no match, nothing is selected.
                    lastPlayedChannel?.let { channel ->
                        val genre = manager.genres?.find { it.name.equals(channel.genre, false) }
                        genre?.let {
                            // Only this empty-query branch marks the referrer as voice.
                            UnitedApp.instance.lastReferrer = WebtrekkUtils.Referrer.voice
                            manager.setSelectedChannel(genre, channel)
                        }
                    }
                } else {

                    // Match channel names first, then artists, then a genre named by the first word
                    val searchedKey = convertToSearchableArtistKey(query)
                    manager.channels?.let { channels ->

                        val foundChannels = ArrayList<Channel>()
                        channels.forEach { channel ->

                            val channelKey = channel.name?.let { convertToSearchableArtistKey(it) }
                            if (channelKey != null) {
                                // Matches when the query key contains the channel key and the raw
                                // name is longer than three characters. For example, "play Radio
                                // One" gives "playradioone", which contains "radioone"; a channel
                                // named "Pop" never matches here.
                                if (searchedKey.contains(channelKey) && channel.name!!.length > 3) {
                                    foundChannels.add(channel)
                                }
                            }
                        }
                        if (foundChannels.isNotEmpty()) {
                            // When several channels match, one is picked at random, so the same
                            // query can select different channels.
                            val resultChannel = foundChannels.random()
                            manager.setSelectedChannel(resultChannel.connectedGenre, resultChannel)
                            return
                        }
                    }
                    manager.artists?.let { artistsList ->

                        val artistsPair = ArrayList<Pair<String, Artist>>()
                        artistsList.forEach {
                            // In toMap, a later artist with the same normalised key replaces an
                            // earlier one.
                            artistsPair.add(Pair(convertToSearchableArtistKey(it.artist), it))
                        }
                        artistsPair.toMap().let { artists ->

                            val foundArtists = ArrayList<String>()
                            // Matches in both directions: the query key may contain the artist
                            // key, or an artist key longer than three characters may contain the
                            // query key. For example, the query "band" matches "bigbandscafe".
                            artists.keys.forEach { key ->

                                val contains = searchedKey.contains(key) || (key.contains(searchedKey) && key.length > 3)
                                if (contains) {
                                    foundArtists.add(key)
                                }
                            }
                            if (foundArtists.isNotEmpty()) {
                                // A random matching artist, then a random one of its channel ids,
                                // is looked up in manager.channels by lcn. Only a found channel
                                // ends the search; otherwise the genre step still runs.
                                artists[foundArtists.random()]?.let { artist ->
                                    artist.channels?.let { channelIds ->
                                        channelIds.random()?.let { channelId ->
                                            manager.channels?.let { channels ->
                                                channels.find { channel -> channel.lcn == channelId }?.let { channel ->
                                                    manager.setSelectedChannel(channel.connectedGenre, channel)
                                                    return
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Compares the first word of the query with genre names, ignoring case, and
                    // selects a random channel of that genre. For example, "jazz classics" picks a
                    // channel of a genre named "Jazz".
                    val externalQueries = query?.split(" ")
                    manager.genres?.find { it.name != null && it.name.equals(externalQueries?.first(), true) }?.let { genre ->
                        manager.setSelectedChannel(genre, genre.channelsList.random())
                    }
                }
            }
        }
    }
}
