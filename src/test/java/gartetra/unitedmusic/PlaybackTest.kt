/*
 * Drives the launched app through its main screen to check playback end to end. A channel tap goes
 * to the player service, and the song must then reach the mini player, the notification, the media
 * session and the artwork lookup. The play helper waits for the channel row, taps a row and keeps
 * handing started-service intents to the player service until the radio plays and the mini player
 * has text. State is read through the application's manager. The last test checks only the channel
 * row widget against adapter range notifications.
 */
package gartetra.unitedmusic

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.ui.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackTest : AppTest() {

    /**
     * A getter, so each access reads the manager of the application running now; the !! fails if
     * that application has none yet.
     */
    private val manager get() = UnitedApp.instance.manager!!
    private val radio get() = manager.radioManager

    /**
     * Returns the mini player's song text. Exactly three rows must be present before the tap, so
     * this only fits a genre with three channels.
     */
    private fun play(activity: MainActivity, index: Int): String {
        val channels = activity.findViewById<LinearLayout>(R.id.channelList)
        waitUntil(what = "the channels") { channels.childCount == 3 }
        channels.getChildAt(index).performClick()
        var shown = ""
        // Started-service intents are delivered by hand on every pass; without that the player
        // service never gets the play command and the radio never starts.
        waitUntil(30_000, "a song in the mini player") {
            AppHost.serveStartedServices()
            shown = activity.findViewById<TextView>(R.id.txtSong).text.toString()
            radio.isPlaying() && shown.isNotBlank()
        }
        return shown
    }

    @Test
    fun aChannelPlaysItsStreamAndTheSongReachesEveryListener() {
        val activity = AppHost.launch()
        val shown = play(activity, 0)
        // Row 0 of the first genre is channel 101; the later checks expect its name "101 Pop
        // Hits".
        assertEquals(101, manager.selectedChannel!!.lcn)
        // Either song is accepted, and the shown text becomes the failure message.
        assertTrue(shown, shown.contains("Anna Blu - Estate Infinita") || shown.contains("Marco Verde - Notte Chiara"))
        // With the mini player shown, the tab lies between the app bar and the mini player.
        idleFor(500)
        // getLocationInWindow fills x then y, so index 1 is the view's top edge in window
        // coordinates.
        fun top(view: View) = IntArray(2).also { view.getLocationInWindow(it) }[1]
        val (container, appBar) = activity.findViewById<View>(R.id.fragmentContainer) to activity.findViewById<View>(R.id.appbarLayout)
        assertTrue(top(container) >= top(appBar) + appBar.height)
        assertTrue(top(container) + container.height <= top(activity.miniPlayer!!))
        // The current song's artwork counts as looked up once its URL holds the 600x600 size.
        waitUntil(what = "the iTunes artwork") { radio.getService()!!.getCurrentSong()?.artwork?.contains("600x600") == true }
        // Words holding "ft" or "feat" stay whole in the search term.
        var found: String? = null
        // The result comes through the callback, not as a return value, so the test waits for
        // found below.
        gartetra.unitedmusic.itunes.iTunesController(activity).getSongFromITunes(
            gartetra.unitedmusic.model.CurrentSong(artist = "The Stones Age", title = "Soft Defeat (feat. Anna Blu)")) { found = it.artwork }
        waitUntil(what = "the artwork of a soft title") { found?.contains("600x600") == true }
        val notifications = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        waitUntil(what = "the song in the notification and the media session") {
            val song = radio.getService()!!.getCurrentSong()!!
            val metadata = AppHost.sessionMetadata(radio.getShoutCast()!!.mediaSession)
            // The notification has the title as its title and the artist as its text. The
            // session's title is the upper-cased artist, " - ", then the title: artist "ab" and
            // title "Cd" give "AB - Cd". The session's artist is the channel name.
            shadowOf(notifications).allNotifications.any { shadowOf(it).contentTitle == song.title && shadowOf(it).contentText == song.artist } &&
                metadata?.getString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE) == "${song.artist!!.uppercase()} - ${song.title}" &&
                metadata.getString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ARTIST) == "101 Pop Hits"
        }
    }

    @Test
    fun controlsPauseSkipWithWrappingAndTheHeadsetUnplugPauses() {
        val activity = AppHost.launch()
        play(activity, 0)
        activity.miniPlayer!!.findViewById<ImageButton>(R.id.btnPlayPause).performClick()
        // playWhenReady false is taken as paused.
        waitUntil(what = "the pause") { !radio.getShoutCast()!!.player.playWhenReady }

        val controls = AppHost.sessionCallback(radio.getShoutCast()!!.mediaSession)
        // Going back from the first of the three channels wraps to the last, 103.
        controls.onSkipToPrevious()
        waitUntil(what = "the wrap to the last channel") { manager.selectedChannel?.lcn == 103 }
        controls.onSkipToNext()
        waitUntil(what = "the wrap to the first channel") { manager.selectedChannel?.lcn == 101 }
        controls.onSkipToNext()
        // Only after this skip must the radio play again, so started-service intents are handed
        // over while waiting.
        waitUntil(what = "the next channel") { AppHost.serveStartedServices(); manager.selectedChannel?.lcn == 102 && radio.isPlaying() }

        // A plug event with state 1 (plugged in) must not pause; state 0 below must.
        activity.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        idleFor(500)
        assertTrue(radio.isPlaying())
        activity.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0))
        waitUntil(what = "the unplug pause") { !radio.getShoutCast()!!.player.playWhenReady }
    }

    @Test
    fun aPlaylistChannelPlaysItsItemsWithTheirOwnTitles() {
        val activity = AppHost.launch()
        // Row 2 of the first genre is a playlist channel.
        val shown = play(activity, 2)
        assertTrue(manager.selectedChannel!!.isPlaylist)
        assertTrue(shown, shown.contains("Lia Rossi - Onde") || shown.contains("Marco Verde - Stelle"))
        // The items are shuffled, so either one may be first.
        assertTrue(com.adswizz.sdk.AdswizzSDK.events.any { Regex("play http://127\\.0\\.0\\.1:8765/playlists/popmix/[01]\\.mp3").matches(it) })

        // A genre with fewer rows than the selected row's index shows its own channels.
        AppHost.showGenre(activity, 3)
        val channels = activity.findViewById<LinearLayout>(R.id.channelList)
        // The News genre has a single row, labelled 401.
        waitUntil(what = "the News channels") { channels.childCount == 1 && channels.getChildAt(0).findViewById<TextView>(R.id.txtChannel).text == "401" }
    }

    @Test
    fun theChannelRowFollowsInsertsRemovalsAndChangesInsideIt() {
        val activity = AppHost.launch()
        // The first two genres together give five channels, 101 to 202, in order.
        val all = manager.genres!![0].channelsList + manager.genres!![1].channelsList
        // The click listener does nothing, since only the row contents are checked.
        val adapter = gartetra.unitedmusic.ui.adapter.ChannelAdapter { _, _, _, _ -> }
        val widget = gartetra.unitedmusic.ui.widget.ChannelListWidget(activity).also { it.adapter = adapter }
        val row = widget.findViewById<LinearLayout>(R.id.channelList)
        fun shown() = (0 until row.childCount).map { row.getChildAt(it).findViewById<TextView>(R.id.txtChannel).text.toString() }
        adapter.channels = all.take(3).toMutableList()
        // Filled in two inserts, 3 rows then 2, to check that a later range is added after the
        // earlier one.
        adapter.notifyItemRangeInserted(0, 3)
        adapter.channels!!.addAll(all.drop(3))
        adapter.notifyItemRangeInserted(3, 2)
        assertEquals(listOf("101", "102", "103", "201", "202"), shown())
        adapter.channels!!.removeAt(1)
        adapter.notifyItemRangeRemoved(1, 1)
        // The removal is checked only after half a second of looper time.
        idleFor(500)
        assertEquals(listOf("101", "103", "201", "202"), shown())
        // Positions 2 and 3 now hold 101 and 102, and the change notice must rebind both rows.
        adapter.channels!![2] = all[0]
        adapter.channels!![3] = all[1]
        adapter.notifyItemRangeChanged(2, 2)
        assertEquals(listOf("101", "103", "101", "102"), shown())
    }
}
