package gartetra.unitedmusic

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import gartetra.unitedmusic.ui.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start example (see the README): the host's part only. It starts the stand-in servers, then
 * the app from its launcher activity, lets it run until the radio screen has its genres, writes
 * target/start-screenshot.png and prints the texts on screen, then what the tracking and ad
 * stand-ins were handed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        StubServer.ensureRunning()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil(30_000, "the radio screen") { (activity.findViewById<RecyclerView>(R.id.genreCarousel)?.adapter?.itemCount ?: 0) > 0 }
        idleFor(2_000)
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start-screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start-screenshot.png")
        printTexts(root)
        com.webtrekk.webtrekksdk.Webtrekk.getInstance().tracked.forEach { println("webtrekk: $it") }
        com.nielsen.app.sdk.AppSdk.calls.forEach { println("nielsen: $it") }
        com.adswizz.sdk.AdswizzSDK.events.forEach { println("adswizz: $it") }
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("text: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
