package gartetra.unitedmusic

import android.view.View
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.ui.activity.MainActivity
import gartetra.unitedmusic.ui.fragment.RadioFragment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Before
    fun startServers() = StubServer.ensureRunning()

    @Test
    fun startShowsTheRadioScreenWithTheServedGenres() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil(what = "the radio screen") {
            activity.getCurrentFragment() is RadioFragment &&
                    activity.findViewById<RecyclerView>(R.id.genreCarousel)?.adapter?.itemCount == 4
        }
        val manager = UnitedApp.instance.manager!!
        assertEquals(listOf("Pop", "Rock", "Artisti", "News"), manager.genres!!.map { it.name })
        assertEquals(listOf(101, 102, 103), manager.genres!![0].channelsList.map { it.lcn })
        waitUntil(what = "the channels") {
            activity.findViewById<View>(R.id.channelListWidget)?.let { it.findViewById<android.widget.LinearLayout>(R.id.channelList).childCount } == 3
        }
        val title = (activity.findViewById<TextSwitcher>(R.id.txtGenreTitle).currentView as TextView).text
        assertEquals("Pop", title)
    }
}
