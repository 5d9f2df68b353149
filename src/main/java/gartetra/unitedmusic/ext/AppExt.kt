/*
 * Gives shortcuts to app-wide managers reached through UnitedApp.instance.manager, plus colour,
 * gradient, bitmap and resource-name helpers. The Channel genre properties search the manager's
 * genre list, and every lookup yields null while the manager is null.
 */
package gartetra.unitedmusic.ext

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import androidx.core.content.ContextCompat
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import gartetra.unitedmusic.R
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.application.manager.RadioManager
import gartetra.unitedmusic.ext.genre as connectedGenre
import gartetra.unitedmusic.model.Channel
import gartetra.unitedmusic.model.Genre
import gartetra.unitedmusic.model.mood.Mood

/**
 * Builds an anonymous TypeToken subclass so Gson sees the full generic type. For example,
 * genericType<List<Channel>>() keeps List<Channel> instead of the erased List.
 */
inline fun <reified T> genericType(): Type {
    return object : TypeToken<T>() {}.type
}

fun getSharedManager() = UnitedApp.instance.manager?.sharedManager

fun getManager() = UnitedApp.instance.manager

fun getRadioManager(): RadioManager? = UnitedApp.instance.manager?.radioManager

fun getPlayerService() = UnitedApp.instance.manager?.radioManager?.getService()

fun runCustomFeedBack() {
    getManager()?.customFeedBack()
}

val Genre.darkerColor: Int?
    get() = getColor()?.let { manipulateColor(it, .5f) }

/**
 * Scales each RGB channel by factor and keeps alpha. For example, red 200 with factor 0.5 becomes
 * 100. A factor above 1 is clamped at 255 per channel.
 */
fun manipulateColor(color: Int, factor: Float): Int {
    val a = Color.alpha(color)
    val r = Math.round(Color.red(color) * factor)
    val g = Math.round(Color.green(color) * factor)
    val b = Math.round(Color.blue(color) * factor)
    return Color.argb(
        a,
        Math.min(r, 255),
        Math.min(g, 255),
        Math.min(b, 255)
    )
}

/**
 * Draws an oval, top-to-bottom gradient from the genre colour to a shade scaled by darkerFactor,
 * sized to genre_size. It returns null when there is no colour.
 */
fun Genre.getBackgroundGradient(
    context: Context,
    color: Int? = this.getColor(),
    darkerFactor: Float = 0.5f
): Drawable? {
    if (color == null) return null
    val primaryDarkColor = manipulateColor(color, darkerFactor)
    val gradientColors = intArrayOf(color, primaryDarkColor)

    val size = context.resources.getDimensionPixelOffset(R.dimen.genre_size)

    return GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors).apply {
        shape = GradientDrawable.OVAL
        setSize(size, size)
    }
}

/**
 * getIdentifier returns 0 for an unknown name, so a missing drawable gives 0 rather than null.
 */
fun Mood.getIconResource(context: Context): Int? {
    return getResourceByName(context, image)
}

fun Genre.getIconResource(context: Context): Int? {
    // A genre without an icon name yields null and skips the lookup.
    val icon = icon ?: return null
    return getResourceByName(context, icon)
}

// Get the connected genre for the channel.
val Channel.genre: Genre?
    get() {
        // With no genre name, the match is the first genre whose channels list contains this
        // channel's lcn. Otherwise the match is by genre name.
        return if (TextUtils.isEmpty(genre)) {
            getManager()?.genres?.firstOrNull {
                it.channels?.contains(lcn) == true
            }
        } else {
            getManager()?.genres?.firstOrNull {
                it.name == genre
            }
        }
    }

val Channel.primaryGenre: Genre?
    get() {
        // Without a primaryGenre id, this falls back to the name- or lcn-based Channel.genre
        // property imported as connectedGenre.
        val primaryGenre = primaryGenre ?: return connectedGenre
        return getManager()?.genres?.firstOrNull {
            it.id == primaryGenre
        }
    }

private fun getResourceByName(context: Context, resourceName: String?, resourceType: String = "drawable"): Int {
    return context.resources.getIdentifier(resourceName, resourceType, context.packageName)
}

fun Context.getBitmapFromVectorDrawable(drawableId: Int): Bitmap? {
    val drawable = ContextCompat.getDrawable(this, drawableId) ?: return null
    // The bitmap takes the drawable's intrinsic size. Bitmap.createBitmap throws if either
    // dimension is zero or negative.
    val bitmap = Bitmap.createBitmap(
        drawable.intrinsicWidth,
        drawable.intrinsicHeight, Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)
    return bitmap
}

@Throws(Resources.NotFoundException::class)
fun Context.resIdByName(resIdName: String?, resType: String): Int {
    // A null name throws NotFoundException, but an unknown non-null name returns 0 without
    // throwing.
    resIdName?.let {
        return resources.getIdentifier(it, resType, packageName)
    }
    throw Resources.NotFoundException()
}
