/*
 * Starts the app against the local StubServer and checks what it builds from served and stored
 * data: the radio screen's four genres, their channels, and the channel chosen by a deep link or
 * by autoplay. Loading is asynchronous, so each test waits on UnitedApp's manager or the views
 * before asserting.
 */
package gartetra.unitedmusic

import android.content.Intent
import android.net.Uri
import android.view.View
import gartetra.unitedmusic.application.manager.SharedManager
import gartetra.unitedmusic.model.Channel
import org.robolectric.RuntimeEnvironment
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
class AppStartTest : AppTest() {

    /**
     * Runs before every test, so each launch can load its genres and channels from the local
     * server.
     */
    @Before
    fun startServers() = StubServer.ensureRunning()

    @Test
    fun startShowsTheRadioScreenWithTheServedGenres() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Both conditions are needed: the current fragment must be RadioFragment, and its carousel
        // adapter must hold all four genres.
        waitUntil(what = "the radio screen") {
            activity.getCurrentFragment() is RadioFragment &&
                    activity.findViewById<RecyclerView>(R.id.genreCarousel)?.adapter?.itemCount == 4
        }
        val manager = UnitedApp.instance.manager!!
        assertEquals(listOf("Pop", "Rock", "Artisti", "News"), manager.genres!!.map { it.name })
        val pop = manager.genres!![0]
        // Pop's channels keep their served order, LCNs 101, 102 and 103.
        assertEquals(listOf(101, 102, 103), pop.channelsList.map { it.lcn })
        // The served channel keeps what only the configuration has (its metadata format) and
        // takes the rest from the RTI services.
        val classics = pop.channelsList[1]
        assertEquals("[artistName]~[trackTitle]~[year]", classics.metadataFormat)
        assertEquals("http://127.0.0.1:8765/stream/102", classics.streamURL)
        assertEquals(listOf(101), classics.relatedChannels)
        // The colour is stored with a leading #, and only the fourth genre, News, is checked for
        // usesDynamicAudioStreams.
        assertEquals("#E53935", pop.hexColor)
        assertEquals(true, manager.genres!![3].usesDynamicAudioStreams)
        waitUntil(what = "the channels") {
            // Waits for three channel rows inside channelListWidget before the genre title is
            // read.
            activity.findViewById<View>(R.id.channelListWidget)?.let { it.findViewById<android.widget.LinearLayout>(R.id.channelList).childCount } == 3
        }
        val title = (activity.findViewById<TextSwitcher>(R.id.txtGenreTitle).currentView as TextView).text
        assertEquals("Pop", title)
    }

    @Test
    fun aDeepLinkSelectsItsChannel() {
        // The deep link's path channel/201 must end up selecting LCN 201, and with it the genre
        // Rock.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("unitedmusic://channel/201"))
        AppHost.launch(link)
        waitUntil(what = "the linked channel") { UnitedApp.instance.manager?.selectedChannel?.lcn == 201 }
        assertEquals("Rock", UnitedApp.instance.manager!!.selectedGenre!!.name)
    }

    @Test
    fun autoplayPicksTheStoredLastChannel() {
        // Rock Ballads, LCN 202, is saved as the last channel before launch, so autoplay can find
        // it in the stored settings.
        val stored = Channel("Rock", 202, null, "Rock Ballads", null, null, null, null)
        SharedManager().setLastChannel(RuntimeEnvironment.getApplication(), stored)
        AppHost.launch()
        waitUntil(what = "the autoplayed channel") { UnitedApp.instance.manager?.selectedChannel?.lcn == 202 }
        assertEquals("Rock", UnitedApp.instance.manager!!.selectedGenre!!.name)
    }
}
