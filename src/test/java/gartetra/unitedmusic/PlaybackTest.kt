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

    private val manager get() = UnitedApp.instance.manager!!
    private val radio get() = manager.radioManager

    private fun play(activity: MainActivity, index: Int): String {
        val channels = activity.findViewById<LinearLayout>(R.id.channelList)
        waitUntil(what = "the channels") { channels.childCount == 3 }
        channels.getChildAt(index).performClick()
        var shown = ""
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
        assertEquals(101, manager.selectedChannel!!.lcn)
        assertTrue(shown, shown.contains("Anna Blu - Estate Infinita") || shown.contains("Marco Verde - Notte Chiara"))
        // With the mini player shown, the tab lies between the app bar and the mini player.
        idleFor(500)
        fun top(view: View) = IntArray(2).also { view.getLocationInWindow(it) }[1]
        val (container, appBar) = activity.findViewById<View>(R.id.fragmentContainer) to activity.findViewById<View>(R.id.appbarLayout)
        assertTrue(top(container) >= top(appBar) + appBar.height)
        assertTrue(top(container) + container.height <= top(activity.miniPlayer!!))
        waitUntil(what = "the iTunes artwork") { radio.getService()!!.getCurrentSong()?.artwork?.contains("600x600") == true }
        val notifications = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        waitUntil(what = "the song in the notification and the media session") {
            val song = radio.getService()!!.getCurrentSong()!!
            val metadata = AppHost.sessionMetadata(radio.getShoutCast()!!.mediaSession)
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
        waitUntil(what = "the pause") { !radio.getShoutCast()!!.player.playWhenReady }

        val controls = AppHost.sessionCallback(radio.getShoutCast()!!.mediaSession)
        controls.onSkipToPrevious()
        waitUntil(what = "the wrap to the last channel") { manager.selectedChannel?.lcn == 103 }
        controls.onSkipToNext()
        waitUntil(what = "the wrap to the first channel") { manager.selectedChannel?.lcn == 101 }
        controls.onSkipToNext()
        waitUntil(what = "the next channel") { AppHost.serveStartedServices(); manager.selectedChannel?.lcn == 102 && radio.isPlaying() }

        activity.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        idleFor(500)
        assertTrue(radio.isPlaying())
        activity.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0))
        waitUntil(what = "the unplug pause") { !radio.getShoutCast()!!.player.playWhenReady }
    }

    @Test
    fun aPlaylistChannelPlaysItsItemsWithTheirOwnTitles() {
        val activity = AppHost.launch()
        val shown = play(activity, 2)
        assertTrue(manager.selectedChannel!!.isPlaylist)
        assertTrue(shown, shown.contains("Lia Rossi - Onde") || shown.contains("Marco Verde - Stelle"))

        // A genre with fewer rows than the selected row's index shows its own channels.
        AppHost.showGenre(activity, 3)
        val channels = activity.findViewById<LinearLayout>(R.id.channelList)
        waitUntil(what = "the News channels") { channels.childCount == 1 && channels.getChildAt(0).findViewById<TextView>(R.id.txtChannel).text == "401" }
    }
}
