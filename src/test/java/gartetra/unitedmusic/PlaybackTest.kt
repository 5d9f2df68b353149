package gartetra.unitedmusic

import android.widget.LinearLayout
import android.widget.TextView
import gartetra.unitedmusic.application.UnitedApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {

    @Test
    fun pickingAChannelPlaysItsStreamAndTheMiniPlayerShowsTheSong() {
        val activity = AppHost.launch()
        val channels = activity.findViewById<LinearLayout>(R.id.channelList)
        waitUntil(what = "the channels") { channels.childCount == 3 }
        channels.getChildAt(0).performClick()
        assertEquals(101, UnitedApp.instance.manager!!.selectedChannel!!.lcn)
        waitUntil(30_000, "the streamed song in the mini player") {
            AppHost.serveStartedServices()
            val text = activity.findViewById<TextView>(R.id.txtSong).text.toString()
            text.contains("Anna Blu") || text.contains("Marco Verde")
        }
    }
}
