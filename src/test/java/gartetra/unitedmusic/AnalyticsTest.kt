/*
 * Checks the app's tracking through the analytics SDK classes, whose string lists the test reads
 * back. The first test launches the main screen, picks a channel and inspects the page hit, the
 * player event, the ad SDK's init and play, and the Nielsen init, metadata and foreground calls.
 * The second drives ConnectivityHandler with connectivity broadcasts and checks its callback and
 * snackbar. The third builds a video event and reads its hit map. Asynchronous work is awaited
 * with AppTest's waitUntil and idleFor before each assertion.
 */
package gartetra.unitedmusic

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.adswizz.sdk.AdswizzSDK
import com.gartetra.common.networking.ConnectivityHandler
import com.nielsen.app.sdk.AppSdk
import com.webtrekk.webtrekksdk.Webtrekk
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.utils.FirebaseUtils
import gartetra.unitedmusic.utils.WebtrekkUtils
import it.mediaset.lab.sdk.AnalyticsHitType
import it.mediaset.lab.sdk.AnalyticsVideoAdData
import it.mediaset.lab.sdk.AnalyticsVideoContentData
import it.mediaset.lab.sdk.AnalyticsVideoEvent
import it.mediaset.lab.sdk.AnalyticsVideoEventConstants
import it.mediaset.lab.sdk.AnalyticsVideoReferer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest : AppTest() {

    @Test
    fun openingTheRadioAndChoosingAChannelIsTrackedWithTheComputedValues() {
        // All three lists are cleared before the launch, so first, last and contains below only
        // match calls made during this test, not entries left from an earlier one.
        Webtrekk.getInstance().tracked.clear()
        AppSdk.calls.clear()
        AdswizzSDK.events.clear()
        val main = AppHost.launch()
        // The page hit is found by its "page home" prefix, and its category parameter must be
        // radio.
        waitUntil(what = "the home page") { Webtrekk.getInstance().tracked.any { it.startsWith("page home") } }
        assertTrue(Webtrekk.getInstance().tracked.first { it.startsWith("page home") }.contains("cat_sito=radio"))
        val channels = main.findViewById<LinearLayout>(R.id.channelList)
        // The list must have exactly three rows before getChildAt(1), the second channel, can be
        // clicked.
        waitUntil(what = "the channels") { channels.childCount == 3 }
        channels.getChildAt(1).performClick()
        // The hit itself is the assertion message, so a failure shows what was tracked: a player
        // event for channel/102 whose ACTION:7 parameter is home.
        assertTrue(Webtrekk.getInstance().tracked.last(), Webtrekk.getInstance().tracked.last()
            .let { it.startsWith("event player") && it.contains("ACTION_NAME=channel/102") && it.contains("ACTION:7=home") })
        // Waits up to 30 seconds and calls AppHost.serveStartedServices before each check, since
        // the ad SDK only reports the play once the player's service has run; the stream is the
        // local one for channel 102.
        waitUntil(30_000, "the ad SDK told of the play") { AppHost.serveStartedServices(); AdswizzSDK.events.contains("play http://127.0.0.1:8765/stream/102") }
        assertTrue(AdswizzSDK.events.contains("init united-installation united-player 127.0.0.1"))

        // The route-change event is sent directly, and its action name must end in /other.
        WebtrekkUtils.trackEvent(WebtrekkUtils.TrackingEvent.AUDIOROUTE_CHANGE)
        assertTrue(Webtrekk.getInstance().tracked.last().contains("ACTION_NAME=audioroute/change/other"))

        // The Nielsen init call is the first one starting with "init", and its JSON must carry the
        // app name and version 1.1.8.
        val nielsen = AppSdk.calls.first { it.startsWith("init") }
        assertTrue(nielsen, nielsen.contains("\"appname\":\"United Music\"") && nielsen.contains("\"appversion\":\"1.1.8\""))
        assertTrue(AppSdk.calls.contains("metadata {\"type\":\"static\",\"section\":\"radio\"}"))
        assertTrue(AppSdk.calls.contains("foreground"))

        // These two calls make no assertions; the test only fails if they throw.
        FirebaseUtils.sendSelectedChannel(main, UnitedApp.instance.manager!!.selectedChannel!!)
        UnitedApp.instance.startInterstitial()
    }

    @Test
    fun theConnectivityHandlerReportsChangesAndShowsItsSnackbar() {
        val context = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val container = FrameLayout(activity).also { activity.setContentView(it) }
        val changes = mutableListOf<Boolean>()
        // A handler with no snackbar container saves its state into a bundle and is destroyed. A
        // second handler restored from that bundle must then have a snackbar that is neither shown
        // nor queued.
        val unchecked = android.os.Bundle().also { ConnectivityHandler.Builder(context).build().apply { onSaveInstanceState(it); onDestroy() } }
        val restored = ConnectivityHandler.Builder(context).setSnackBarContainer(container).setInstanceState(unchecked).build()
        assertFalse(restored.snackbar!!.isShownOrQueued)
        restored.onDestroy()
        // This handler adds each reported state to changes and shows
        // R.string.error_no_internet_connection in the container.
        val handler = ConnectivityHandler.Builder(context)
            .setOnConnectionChanged(object : ConnectivityHandler.OnConnectionChanged {
                override fun connectionChanged(online: Boolean) { changes.add(online) }
            })
            .setSnackBarContainer(container, R.string.error_no_internet_connection)
            .build()
        // Robolectric's shadow ConnectivityManager sets the active network, and the
        // CONNECTIVITY_ACTION broadcast then makes the handler check it again.
        val connectivity = shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // The comparison needs exactly one false, so the handler must not report the same offline
        // state twice.
        waitUntil(what = "the offline report") { changes == listOf(false) }
        assertTrue(handler.snackbar!!.isShownOrQueued)
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // After reconnecting, the reports must be false then true, and the snackbar must be
        // dismissed.
        waitUntil(what = "the online report") { changes == listOf(false, true) }
        waitUntil(what = "the snackbar gone") { !handler.snackbar!!.isShownOrQueued }
        handler.onDestroy()
        // A check still running at destroy reports nothing.
        (ConnectivityHandler::class.java.getDeclaredField("checkConnection").apply { isAccessible = true }.get(handler) as Runnable).run()
        // The 100 ms idle lets anything the reflective checkConnection run posted come due;
        // changes must still hold only the two earlier reports.
        idleFor(100)
        assertEquals(listOf(false, true), changes)
    }

    @Test
    fun theVideoEventBuildersProduceTheirHit() {
        // Content, ad and referer are built separately, and analyticsData merges their fields into
        // one map keyed by AnalyticsVideoEventConstants.
        val event = AnalyticsVideoEvent.Builder()
            .type("play").playerName("united").playerVersion("1.1.8")
            .content(AnalyticsVideoContentData.Builder().guid("ep-1").title("Edizione del mattino").playhead(30).build())
            .ad(AnalyticsVideoAdData.Builder().slotId("pre").build())
            .referer(AnalyticsVideoReferer.Builder().playRequestReferer(AnalyticsVideoReferer.PlayRequest.Builder().programGuid("p-1").build()).build())
            .build()
        val hit = event.analyticsData()
        assertEquals(AnalyticsHitType.EVENT, event.analyticsHitType())
        assertEquals("ep-1", hit[AnalyticsVideoEventConstants.ID_CODE])
        assertEquals("Edizione del mattino", hit[AnalyticsVideoEventConstants.NAME])
        assertEquals(30, hit[AnalyticsVideoEventConstants.PLAYHEAD])
        assertEquals("pre", hit[AnalyticsVideoEventConstants.AD_SLOT_ID])
        assertEquals("p-1", hit[AnalyticsVideoEventConstants.REFERER_ID])
        // Fields that were never set are absent from the map as keys, not present with null
        // values.
        assertFalse(hit.containsKey(AnalyticsVideoEventConstants.ERROR_CODE))
        assertFalse(hit.containsKey(AnalyticsVideoEventConstants.RECOMMENDER_TRACKID))
        // An event without content builds without error, but analyticsData then throws
        // NullPointerException, so content has to be set before the hit is read.
        val withoutContent = AnalyticsVideoEvent.Builder().type("play").playerName("united").playerVersion("1.1.8").build()
        assertTrue(runCatching { withoutContent.analyticsData() }.exceptionOrNull() is NullPointerException)
    }
}
