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
 * Runs the main looper until the condition holds, failing after the timeout.
 */
fun waitUntil(timeoutMs: Long = 20_000, what: String = "condition", condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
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
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}
