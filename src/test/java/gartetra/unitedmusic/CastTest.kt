/*
 * Tests the cast screen. castRoutes launches the app, publishes the "Salotto TV" route through a
 * CastDeviceRouteProvider, and plays a channel. It then opens PlayerActivity and its cast menu
 * item and returns CastActivity's route list. One test selects the TV route and then the device
 * route again; the other checks that a playlist channel is refused. The provider is removed after
 * every test.
 */
package gartetra.unitedmusic

import android.widget.LinearLayout
import android.widget.TextView
import androidx.mediarouter.media.MediaRouter
import androidx.recyclerview.widget.RecyclerView
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.ui.activity.CastActivity
import gartetra.unitedmusic.ui.activity.PlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import standin.cast.CastDeviceRouteProvider

@RunWith(RobolectricTestRunner::class)
class CastTest : AppTest() {

    /**
     * JUnit creates a new test instance for each test, so every test gets its own provider.
     */
    private val tv = CastDeviceRouteProvider(org.robolectric.RuntimeEnvironment.getApplication(), "Salotto TV")

    // The router outlives the app between tests, as the system's would.
    @org.junit.After
    fun removeTheDevice() = MediaRouter.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).removeProvider(tv)

    private val router get() = MediaRouter.getInstance(org.robolectric.RuntimeEnvironment.getApplication())

    /** Plays the channel, then opens the cast screen from the player's menu; returns its route list. */
    private fun castRoutes(channel: Int): RecyclerView {
        // The route must be visible in the router before the cast screen opens, so that its list
        // has both rows.
        val main = AppHost.launch()
        router.addProvider(tv)
        waitUntil(what = "the published route") { router.routes.any { it.name == "Salotto TV" } }
        val channels = main.findViewById<LinearLayout>(R.id.channelList)
        waitUntil(what = "the channels") { channels.childCount == 3 }
        channels.getChildAt(channel).performClick()
        // Waits up to 30 seconds, serving started services each time, until the radio service has
        // a current song for the player to show.
        waitUntil(30_000, "the song") { AppHost.serveStartedServices(); UnitedApp.instance.manager!!.radioManager.getService()?.getCurrentSong() != null }
        val player = Robolectric.buildActivity(PlayerActivity::class.java, PlayerActivity.getIntent(main)).setup().get()
        waitUntil(what = "the song on the player") { player.currentSong != null }
        player.onOptionsItemSelected(RoboMenuItem(R.id.btnCast))
        // CastActivity is built from the intent the player started, which proves that the btnCast
        // item launches it.
        val cast = Robolectric.buildActivity(CastActivity::class.java, shadowOf(player).nextStartedActivity).setup().get()
        return cast.findViewById<RecyclerView>(R.id.castDevicesList).also { list -> waitUntil(what = "the route rows") { list.childCount == 2 } }
    }

    @Test
    fun theCastScreenListsTheRoutesAndPickingOneSelectsIt() {
        val list = castRoutes(0)
        // Row 0 is the local device with its fixed label, and row 1 is the published TV route.
        assertEquals(listOf("Ascolta su questo dispositivo", "Salotto TV"), (0..1).map { list.getChildAt(it).findViewById<TextView>(R.id.txtDevice).text.toString() })
        list.getChildAt(1).performClick()
        waitUntil(what = "the selected route") { router.selectedRoute.name == "Salotto TV" }
        // The provider's events must record a select for its ROUTE_ID.
        assertTrue(tv.events.contains("select ${CastDeviceRouteProvider.ROUTE_ID}"))
        list.getChildAt(0).performClick()
        // Clicking row 0 returns to the router's default route.
        waitUntil(what = "the device again") { router.selectedRoute.isDefault }
    }

    @Test
    fun aPlaylistChannelCannotGoToACastRoute() {
        // The channel at index 2 is the playlist channel. Clicking the TV row must show
        // cast_service_unavailable and leave the default route selected.
        val list = castRoutes(2)
        list.getChildAt(1).performClick()
        assertEquals(list.context.getString(R.string.cast_service_unavailable), ShadowToast.getTextOfLatestToast())
        assertTrue(router.selectedRoute.isDefault)
    }
}
