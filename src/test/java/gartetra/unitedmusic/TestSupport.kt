package gartetra.unitedmusic

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.Socket

/**
 * Starts the stand-in servers of stubs/server once for the test run, unless they already run.
 */
object StubServer {
    const val PORT = 8765

    private fun reachable() = try {
        Socket("127.0.0.1", PORT).close(); true
    } catch (e: Exception) {
        false
    }

    @Synchronized
    fun ensureRunning() {
        // On a device Retrofit answers on the main thread; it tells a device by this property,
        // which the JVM that hosts Robolectric sets otherwise.
        System.setProperty("java.vm.name", "Dalvik")
        if (reachable()) return
        val process = ProcessBuilder("python3", "stubs/server/server.py", "$PORT")
            .redirectErrorStream(true).redirectOutput(File("target/stub-server.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.currentTimeMillis() + 10_000
        while (!reachable()) {
            check(System.currentTimeMillis() < deadline) { "the stand-in servers did not start" }
            Thread.sleep(100)
        }
    }
}

/**
 * Runs the main looper, its clock in step with real time, until the condition holds; fails after
 * the timeout.
 */
fun waitUntil(timeoutMs: Long = 20_000, what: String = "condition", condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        Thread.sleep(50)
    }
}

/**
 * Runs the main looper for the given time.
 */
fun idleFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        Thread.sleep(50)
    }
}

/**
 * The host's part that Robolectric leaves to the test: the device's MP3 decoder (a pass-through
 * one), and the player service, which the host creates, binds and hands the app's start intents.
 */
object AppHost {
    private var service: gartetra.unitedmusic.player.PlayerService? = null

    fun launch(intent: android.content.Intent? = null): gartetra.unitedmusic.ui.activity.MainActivity {
        StubServer.ensureRunning()
        val format = android.media.MediaFormat.createAudioFormat(android.media.MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2)
        org.robolectric.shadows.ShadowMediaCodecList.addCodec(
            org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder().setName("host.mp3.decoder").setCapabilities(
                org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()
            ).build()
        )
        org.robolectric.shadows.ShadowMediaCodec.addDecoder("host.mp3.decoder",
            org.robolectric.shadows.ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val player = org.robolectric.Robolectric.buildService(gartetra.unitedmusic.player.PlayerService::class.java).create().get()
        service = player
        shadowOf(app).setComponentNameAndServiceForBindService(
            android.content.ComponentName(app, gartetra.unitedmusic.player.PlayerService::class.java), player.onBind(null)
        )
        val activity = org.robolectric.Robolectric.buildActivity(gartetra.unitedmusic.ui.activity.MainActivity::class.java, intent).setup().get()
        waitUntil(30_000, "the radio screen") {
            (activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.genreCarousel)?.adapter?.itemCount ?: 0) > 0
        }
        return activity
    }

    /**
     * Taps the genre at the position in the radio screen's carousel.
     */
    fun showGenre(activity: gartetra.unitedmusic.ui.activity.MainActivity, position: Int) {
        val genres = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.genreCarousel)
        genres.scrollToPosition(position)
        waitUntil(what = "the genre") { genres.findViewHolderForAdapterPosition(position) != null }
        genres.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /**
     * The callback the system would hand a media controller's commands to; Robolectric's
     * controllers don't reach the session.
     */
    fun sessionCallback(session: android.support.v4.media.session.MediaSessionCompat): android.support.v4.media.session.MediaSessionCompat.Callback {
        val impl = session.javaClass.getDeclaredField("mImpl").apply { isAccessible = true }.get(session)
        return impl.javaClass.getMethod("getCallback").invoke(impl) as android.support.v4.media.session.MediaSessionCompat.Callback
    }

    /**
     * The metadata a media controller would read from the session.
     */
    fun sessionMetadata(session: android.support.v4.media.session.MediaSessionCompat): android.support.v4.media.MediaMetadataCompat? {
        val impl = session.javaClass.getDeclaredField("mImpl").apply { isAccessible = true }.get(session)
        val field = generateSequence<Class<*>>(impl.javaClass) { it.superclass }.first { type -> type.declaredFields.any { it.name == "mMetadata" } }
            .getDeclaredField("mMetadata").apply { isAccessible = true }
        return field.get(impl) as android.support.v4.media.MediaMetadataCompat?
    }

    /**
     * Ends the player service's player and its notification, whose threads and callbacks a
     * device would end with the process; left running, they reach the next test's start, when
     * Robolectric has no application.
     */
    fun endPlayer() {
        service?.getRadioPlayer()?.shoutCastPlayer?.apply {
            player.release()
            playerNotificationManager?.setPlayer(null)
            // A late answer (artwork, a title) would hand the player back to the notification.
            playerNotificationManager = null
        }
        service = null
    }

    /**
     * Delivers the app's started-service intents to the player service, as the system would.
     */
    fun serveStartedServices() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            service?.onStartCommand(intent, 0, 1)
        }
    }
}

/**
 * Base of the tests: after each one, the process ends as it would on a device. Robolectric keeps
 * static fields between tests, so the SDK's process-wide singletons are dropped here.
 */
abstract class AppTest {
    @org.junit.After
    fun endProcess() {
        AppHost.endPlayer()
        listOf(
            it.mediaset.lab.sdk.RTILabSDK::class.java to "singleton",
            it.mediaset.lab.sdk.internal.RxActivityLifecycleCallbacks::class.java to "instance",
            it.mediaset.lab.sdk.internal.AppForegroundObservable::class.java to "instance",
            it.mediaset.lab.sdk.SharedDeviceIdProvider::class.java to "instance"
        ).forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
    }
}
