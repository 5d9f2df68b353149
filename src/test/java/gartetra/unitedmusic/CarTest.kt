/*
 * Drives the car media browser service in the way a car host would. The tree is read through
 * onLoadChildren with ResultCollector, and playback, skipping and favourites go through the
 * service's session callback. Every result is checked against the shared manager. The app is
 * launched first, so UnitedApp's manager exists when the service needs it.
 */
package gartetra.unitedmusic

import android.support.v4.media.MediaBrowserCompat.MediaItem
import androidx.media.ResultCollector
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.auto.service.MediaBrowser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CarTest : AppTest() {

    /**
     * This is a getter, so every use reads the manager present at that moment instead of one
     * captured earlier.
     */
    private val manager get() = UnitedApp.instance.manager!!

    /**
     * onLoadChildren may send its result later, so the helper waits until ResultCollector has
     * received a list and returns the first one.
     */
    private fun children(browser: MediaBrowser, parent: String): List<MediaItem> {
        val received = mutableListOf<MutableList<MediaItem>>()
        browser.onLoadChildren(parent, ResultCollector.into(received))
        waitUntil(what = "the children of $parent") { received.isNotEmpty() }
        return received.first()
    }

    @Test
    fun aCarBrowsesTheServedCatalogueAndPlaysSkipsAndMarksFavourites() {
        AppHost.launch()
        val browser = Robolectric.buildService(MediaBrowser::class.java).create().get()
        // The root has two children: the catalogue node first, then the favourites node
        // "Preferito".
        val root = browser.onGetRoot("car.host", 1, null).rootId
        assertEquals(listOf("United Music", "Preferito"), children(browser, root).map { it.description.title.toString() })
        val genres = children(browser, children(browser, root)[0].mediaId!!)
        assertEquals(listOf("Pop", "Rock", "Artisti", "News"), genres.map { it.description.title.toString() })
        val rock = children(browser, genres[1].mediaId!!)
        assertEquals(listOf("Rock Live", "Rock Ballads"), rock.map { it.description.title.toString() })
        assertTrue(rock.all { it.isPlayable })

        waitUntil(what = "the browser's session") { browser.sessionToken != null }
        val session = AppHost.sessionCallback(browser.mMediaSession!!)
        // The first play passes an empty Bundle, so the media id alone must pick LCN 201; the
        // second passes the item's extras and must also start playback.
        session.onPlayFromMediaId(rock[0].mediaId, android.os.Bundle())
        waitUntil(what = "the channel played from its id alone") { AppHost.serveStartedServices(); manager.selectedChannel?.lcn == 201 }
        session.onPlayFromMediaId(rock[1].mediaId, rock[1].description.extras)
        waitUntil(what = "the channel played from its id") { AppHost.serveStartedServices(); manager.selectedChannel?.lcn == 202 && manager.radioManager.isPlaying() }
        // Skipping from 202, the last Rock channel, wraps around to 201.
        session.onSkipToNext()
        waitUntil(what = "the wrap to the first rock channel") { manager.selectedChannel?.lcn == 201 }

        // Favourites are cleared first, so the custom action adds 201 instead of removing it; the
        // favourites node then lists only Rock Live.
        manager.sharedManager.favorites.clear()
        session.onCustomAction("custom_action_manage_favorite", null)
        assertTrue(manager.sharedManager.isFavorite(201))
        assertEquals(listOf("Rock Live"), children(browser, children(browser, root)[1].mediaId!!).map { it.description.title.toString() })
    }
}
