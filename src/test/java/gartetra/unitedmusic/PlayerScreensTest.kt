/*
 * Opens the full-screen players from the mini player and checks them, along with the pieces they
 * use. Those pieces are the rotating seek control, the persisted banner time per genre and the
 * artist lookup. playAndOpenPlayer plays a channel and taps the mini player's arrow. It keeps the
 * started intent in playerIntent and builds the activity that intent names, so a news channel
 * gives a PlayerNewsActivity. playerIntent is set only there, so a test must call it before
 * handing a result back to the main screen. Several tests share the manager and radio read through
 * the application. The last three tests build their objects directly, without launching the main
 * screen.
 */
package gartetra.unitedmusic

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.ui.activity.InfoActivity
import gartetra.unitedmusic.ui.activity.MainActivity
import gartetra.unitedmusic.ui.activity.PlayerActivity
import gartetra.unitedmusic.ui.activity.PlayerNewsActivity
import gartetra.unitedmusic.wikipedia.WikipediaController
import gartetra.unitedmusic.wikipedia.model.WikipediaResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerScreensTest : AppTest() {

    private val manager get() = UnitedApp.instance.manager!!
    private val radio get() = manager.radioManager

    /**
     * lateinit: reading it before playAndOpenPlayer has run throws.
     */
    private lateinit var playerIntent: android.content.Intent

    private fun playAndOpenPlayer(activity: MainActivity, genre: Int, channel: Int): Activity {
        // Genre 0 is already on screen at launch, so it is not tapped.
        if (genre > 0) AppHost.showGenre(activity, genre)
        val channels = activity.findViewById<LinearLayout>(R.id.channelList)
        // Waits until the row has more children than the index, so getChildAt below returns a row.
        waitUntil(what = "the channels") { idleFor(300); channels.childCount > channel }
        channels.getChildAt(channel).performClick()
        waitUntil(30_000, "the song") { AppHost.serveStartedServices(); radio.isPlaying() && radio.getService()?.getCurrentSong()?.title != null }
        activity.miniPlayer!!.findViewById<View>(R.id.btnArrowUp).performClick()
        // The arrow starts the player for a result; the same intent is reused when the result is
        // fed back to the main screen.
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        playerIntent = intent
        // The class is taken from the intent, so the built screen is whichever one the app chose
        // for the channel.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    @Test
    fun thePlayerScreenShowsTheSongAndOffersARelatedChannel() {
        val main = AppHost.launch()
        val player = playAndOpenPlayer(main, 0, 0) as PlayerActivity
        waitUntil(what = "the song on the player") {
            val song = radio.getService()!!.getCurrentSong()!!
            player.findViewById<TextView>(R.id.txtSong).text == song.title && player.findViewById<TextView>(R.id.txtAuthor).text == song.artist
        }
        assertEquals("101 Pop Hits", player.findViewById<TextView>(R.id.txtChannel).text)
        val ring = player.findViewById<ProgressBar>(R.id.circularProgressBar)
        // The ring must first show progress, then show more, and never exceed its maximum.
        waitUntil(what = "the song's progress") { ring.progress > 0 }
        val first = ring.progress
        waitUntil(what = "the progress growing") { ring.progress > first }
        assertTrue(ring.progress <= ring.max)

        // Advances the main looper's clock by 11 seconds at once, without real waiting, so the
        // related-channel text has been set when it is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        val related = player.findViewById<TextView>(R.id.txtRelatedChannel).text.toString()
        // Either of two channels may be offered, and the text is the failure message.
        assertTrue(related, related == "Ascolta anche Pop Classics" || related == "Ascolta anche Rock Live")
        player.findViewById<View>(R.id.btnOpenRelated).performClick()
        val result = shadowOf(player).resultIntent
        // Hands the player's result back to the main screen as RESULT_OK. The main screen then
        // selects the offered channel: its name is the banner text without "Ascolta anche ".
        shadowOf(main).receiveResult(playerIntent, Activity.RESULT_OK, result)
        assertEquals(related.removePrefix("Ascolta anche "), manager.selectedChannel!!.name)

        // Kept before the menu tap, so the info screen is compared with the song the player
        // showed.
        val song = player.currentSong!!
        // Choosing the wiki item starts InfoActivity, which is then built from the intent that was
        // started.
        player.onOptionsItemSelected(RoboMenuItem(R.id.btnWiki))
        val info = shadowOf(player).nextStartedActivity
        val infoActivity = Robolectric.buildActivity(InfoActivity::class.java, info).setup().get()
        waitUntil(what = "the artist info") { infoActivity.findViewById<TextView>(R.id.txtDescription).text.isNotEmpty() }
        assertEquals(song.artist, infoActivity.findViewById<TextView>(R.id.txtAuthor).text)
        assertTrue(infoActivity.findViewById<TextView>(R.id.txtDescription).text.startsWith(song.artist!!))
    }

    @Test
    fun theNewsPlayerSeeksWithTheRotatingControlAndResumesThere() {
        val main = AppHost.launch()
        // Genre 3 is News, and its first channel opens the news player.
        val news = playAndOpenPlayer(main, 3, 0) as PlayerNewsActivity
        waitUntil(what = "the episode") { news.findViewById<TextView>(R.id.txtSong).text == "Edizione del mattino" }
        waitUntil(what = "the duration") { news.realDuration != null }

        val control = news.findViewById<View>(R.id.rotationController)
        val centre = control.width / 2f
        // Touches a point on a circle around the control's centre at 0.8 of the half-width. Angles
        // run anticlockwise from the right, and y is flipped because screen y grows downward. With
        // width 200, 0° is (180, 100) and -80° is about (114, 179), so the drag turns clockwise.
        // Width/2 is used for both coordinates.
        fun touch(action: Int, degrees: Double) {
            val radians = Math.toRadians(degrees)
            val event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                centre + (0.8 * centre * Math.cos(radians)).toFloat(), centre - (0.8 * centre * Math.sin(radians)).toFloat(), 0)
            control.dispatchTouchEvent(event)
        }
        touch(MotionEvent.ACTION_DOWN, 0.0)
        touch(MotionEvent.ACTION_MOVE, 0.0)
        touch(MotionEvent.ACTION_MOVE, -80.0)
        // The finger is held for 1.5 seconds of looper time before the lift.
        idleFor(1_500)
        touch(MotionEvent.ACTION_UP, -80.0)
        // The drag must move playback beyond 15 seconds.
        waitUntil(what = "the seek") { radio.getShoutCast()!!.player.currentPosition > 15_000 }

        // The position is also kept per episode in playbackDictionary, which later allows a
        // resume.
        waitUntil(what = "the kept position") {
            (UnitedApp.instance.playbackDictionary?.values?.firstOrNull()?.position ?: 0.0) > 15_000
        }
        val kept = UnitedApp.instance.playbackDictionary!!.values.first().position!!

        news.finish()
        manager.setSelectedChannel(manager.genres!![0], manager.genres!![0].channelsList[0])
        // Switching to channel 101 and playing it first means the return to News starts a new
        // playback.
        waitUntil(what = "another channel") { AppHost.serveStartedServices(); manager.selectedChannel!!.lcn == 101 && radio.isPlaying() }
        val newsGenre = manager.genres!![3]
        manager.setSelectedChannel(newsGenre, newsGenre.channelsList[0])
        waitUntil(30_000, "the resumed episode") {
            AppHost.serveStartedServices()
            // The resumed position may be up to two seconds before the kept one.
            radio.getShoutCast()!!.player.currentPosition >= kept.toLong() - 2_000 && radio.isPlaying()
        }
    }

    @Test
    fun aRelatedBannerShownForAGenreWaitsTwoHoursEvenAfterARestart() {
        val context = RuntimeEnvironment.getApplication()
        val genre = gartetra.unitedmusic.model.Genre("Pop", null, null, null, null, null, null, null, null)
        // The banner time is set through one SharedManager and read through a new one that loads
        // its settings again. So the time must have been saved, not only kept in memory. The genre
        // has only its name, which is the map key.
        gartetra.unitedmusic.application.manager.SharedManager().apply { loadSettings(context) }.setLastCookieShown(context, genre)
        val restarted = gartetra.unitedmusic.application.manager.SharedManager().apply { loadSettings(context) }
        val shown = restarted.lastCookiesShown["Pop"]!!.getDate().time
        assertTrue(System.currentTimeMillis() - shown < gartetra.unitedmusic.ui.activity.TimerRelated.NO_COOKIE_FOR_GENRE_INTERVAL)
    }

    @Test
    fun wikipediaCutsTheArtistNameAndFallsBackToTheFullTextSearch() {
        // No app is launched here, so the local server on port 8765 is started directly for the
        // lookups.
        StubServer.ensureRunning()
        val found = mutableMapOf<String, WikipediaResponse?>()
        val wikipedia = WikipediaController(RuntimeEnvironment.getApplication())
        // Only the name before "feat." must be looked up; the second name has no page of its own,
        // so the full-text search answers.
        wikipedia.getWikiPageInfo("Anna Blu feat. Marco Verde") { found["feat"] = it }
        wikipedia.getWikiPageInfo("Lia Rossi") { found["fallback"] = it }
        // Both callbacks fill the same map, so two keys mean both answers arrived.
        waitUntil(what = "both answers") { found.size == 2 }
        assertEquals("Anna Blu", found["feat"]!!.query!!.pages!!.first().title)
        assertEquals("Musica italiana", found["fallback"]!!.query!!.pages!!.first().title)
    }

    @Test
    fun theRotatingControlReportsProgressAcrossItsLeftSideAndEndsOnASecondFingerLift() {
        // A 200×200 frame, so the pivot is (100, 100) and touches fall 80 pixels from it.
        val dial = android.widget.FrameLayout(RuntimeEnvironment.getApplication()).apply { layout(0, 0, 200, 200) }
        val reported = mutableListOf<Float>()
        var stops = 0
        unnamed.RotatingController(dial).progressListener = object : unnamed.RotatingController.OnCircularSeekBarChangeListener {
            override fun onProgressChanged(controller: View, progress: Float) { reported.add(progress) }
            override fun onStartTrackingTouch(controller: View) {}
            override fun onStopTrackingTouch(controller: View, status: unnamed.RotatingController.DraggingPosition) { stops++ }
        }
        fun touch(action: Int, degrees: Double) {
            val radians = Math.toRadians(degrees)
            dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100 + (80 * Math.cos(radians)).toFloat(), 100 - (80 * Math.sin(radians)).toFloat(), 0))
        }
        touch(MotionEvent.ACTION_DOWN, 170.0)
        touch(MotionEvent.ACTION_MOVE, 170.0)
        // 170° and -170° are 20° apart across the left side, and 20/180 of 100 is 100/9.
        touch(MotionEvent.ACTION_MOVE, -170.0)
        // 20 degrees anticlockwise, across the line left of the pivot, of a maximum of 100 per half turn.
        assertEquals(-100f / 9, reported.last(), 0.01f)
        // The first finger lift must not end tracking; only the last lift counts, so exactly one
        // stop is expected.
        touch(MotionEvent.ACTION_POINTER_UP, -170.0)
        touch(MotionEvent.ACTION_UP, -170.0)
        assertEquals(1, stops)
    }
}
