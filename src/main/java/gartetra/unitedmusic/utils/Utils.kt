/*
 * Provides stateless helpers for the screen size in pixels, drawable id lookup by name, reading
 * asset text and parsing it with Gson, and formatting millisecond durations as clock strings.
 * Failures in resource lookup and JSON parsing are swallowed and returned as null.
 */
package gartetra.unitedmusic.utils

import android.content.Context
import android.util.DisplayMetrics
import android.util.Size
import android.view.WindowManager
import com.google.gson.Gson
import java.lang.reflect.Type
import gartetra.unitedmusic.ext.resIdByName

object Utils {
    fun getScreenSize(context: Context?): Size {
        val windowManager = context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
        val displayMetrics = DisplayMetrics()
        // If the context is null or has no window manager, the metrics are never filled, so the
        // result is Size(0, 0).
        windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        return Size(displayMetrics.widthPixels, displayMetrics.heightPixels)
    }

    fun getDrawableRes(context: Context, resName: String?): Int? {
        var resId: Int? = null
        try {
            // Any exception is printed and leaves resId null, so callers must handle a null id.
            resId = context.resIdByName(resName, "drawable")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return resId
    }

    fun readFileFromAssets(context: Context, fileName: String): String {
        // use closes the reader. A missing file throws out of this method, and parseJson catches
        // that.
        return context.assets.open(fileName).bufferedReader().use { it.readText() }
    }

    fun <T> parseJson(context: Context, fileName: String, listType: Type): T? {
        val gson = Gson()
        return try {
            val jsonFileString = readFileFromAssets(context, fileName)
            // T is inferred at the call site and must match listType; the result is not checked. A
            // missing file or malformed JSON yields null.
            gson.fromJson(jsonFileString, listType)
        } catch (e: Exception) {
            null
        }
    }

    fun convertTimeInMillisInString(duration: Long): String {
        // Integer division drops the sub-second part, so 1999 ms counts as 1 second.
        val durationReal = duration / 1000
        val hours = durationReal / 3600
        val minutes = (durationReal % 3600) / 60
        val seconds = durationReal % 60

        // Example: 3725000 ms gives 1 h 2 m 5 s, formatted as "1:02:05". 65000 ms gives "1:05",
        // because minutes are padded only when hours are present. 5000 ms gives "0:05".
        return (if (hours > 0) "$hours:" else "") + (if (minutes >= 10 || hours == 0L) "$minutes:" else "0$minutes:") + if (seconds < 10) "0$seconds" else "$seconds"
    }
}
