/*
 * Describes a music genre that Gson builds from JSON by the serialized field names, and that
 * Android passes between components as a Parcelable. The icon, wallpaper and color getters resolve
 * on first use and cache the result in private fields. Each prefers a drawable resource found by
 * name and falls back to the raw string. writeToParcel and CREATOR handle the constructor fields
 * in one fixed order, with the channel list sent as a count followed by each Channel; id and the
 * cached values are not written.
 */
package gartetra.unitedmusic.model

import android.content.Context
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.LinkedList
import kotlinx.parcelize.parcelableCreator
import gartetra.unitedmusic.utils.Utils

data class Genre(
        @field:SerializedName("name")
        var name: String?,
        @field:SerializedName("icon")
        var icon: String?,
        @field:SerializedName("selectedIcon")
        var selectedIcon: String?,
        @field:SerializedName("iconAuto")
        var iconAuto: String?,
        @field:SerializedName("color")
        var hexColor: String?,
        @field:SerializedName("selectedChannelBackgroundColor")
        var selectedChannelBackgroundColor: String?,
        @field:SerializedName("wallpaper")
        var wallpaper: String?,
        @field:SerializedName("selectedChannelTextColor")
        var selectedChannelTextColor: String?,
        @field:SerializedName("channels")
        val channels: LinkedList<Int>?,
        @field:SerializedName("usesDynamicAudioStreams")
        var usesDynamicAudioStreams: Boolean = false,
        @field:SerializedName("singleArtist")
        var isSingleArtist: Boolean = false,
        @field:SerializedName("channelsList")
        var channelsList: List<Channel> = ArrayList(),
) : Parcelable {

    var id: Int? = null
    /**
     * Looks up a drawable named by icon and treats 0 as not found; the cache then stays null, so
     * the lookup repeats on every call and the icon string is returned.
     */
    fun getIconResource(context: Context): Any? {
        if (resourceIcon == null) {
            resourceIcon = Utils.getDrawableRes(context, icon)
            if (resourceIcon != null && resourceIcon == 0) resourceIcon = null
        }
        return resourceIcon ?: icon
    }

    /**
     * Tries a drawable named icon plus "_sel", e.g. "rock_sel" for icon "rock", then falls back to
     * selectedIcon and finally to icon.
     */
    fun getIconResourceSel(context: Context): Any? {
        if (resourceIconSel == null) {
            resourceIconSel = Utils.getDrawableRes(context, "${icon}_sel")
            if (resourceIconSel != null && resourceIconSel == 0) resourceIconSel = null
        }
        return resourceIconSel
            ?: (selectedIcon ?: icon)
    }

    /**
     * A non-null iconAuto is returned directly and skips the lookup; otherwise a drawable named
     * icon plus "_auto" is tried, giving null when none is found.
     */
    fun getIconResourceAuto(context: Context): Any? {
        if (iconAuto == null) {
            if (resourceIconAuto == null) {
                resourceIconAuto = Utils.getDrawableRes(context, "${icon}_auto")
                if (resourceIconAuto != null && resourceIconAuto == 0) resourceIconAuto = null
            }
        } else return iconAuto
        return resourceIconAuto
    }

    fun hasChannelBackgroundColor(): Boolean {
        return selectedChannelBackgroundColor != null
    }

    /**
     * Parsed once and cached: selectedChannelBackgroundColor wins, then the genre color, otherwise
     * null.
     */
    fun getChannelColorBackground(): Int? {
        if (resourceChannelBackground == null) {
            resourceChannelBackground = when {
                hasChannelBackgroundColor() -> Color.parseColor(selectedChannelBackgroundColor)
                hasColor() -> getColor()
                else -> null
            }
        }
        return resourceChannelBackground
    }

    fun hasColor(): Boolean {
        return hexColor != null
    }

    fun getColor(): Int? {
        // hexColor goes straight to Color.parseColor, so callers check hasColor first, as
        // getChannelColorBackground does.
        if (resourceColor == null) resourceColor = Color.parseColor(hexColor)
        return resourceColor
    }

    /**
     * Falls back to Color.WHITE when no text color is set, so a value is always cached after the
     * first call.
     */
    fun getSelectedChannelColor(): Int? {
        if (resourceSelectedChannelTextColor == null) {
            resourceSelectedChannelTextColor = if (selectedChannelTextColor != null) {
                Color.parseColor(selectedChannelTextColor)
            } else Color.WHITE
        }
        return resourceSelectedChannelTextColor
    }

    /**
     * Resolves like the icon: a drawable named by wallpaper if one exists, else the wallpaper
     * string.
     */
    fun getWallPaper(context: Context): Any? {
        if (resourceWallPaper == null) {
            resourceWallPaper = Utils.getDrawableRes(context, wallpaper)
            if (resourceWallPaper != null && resourceWallPaper == 0)
                resourceWallPaper = null
        }
        return resourceWallPaper ?: wallpaper
    }


    /**
     * These caches sit in the class body, so the data class equals, hashCode and copy ignore them,
     * and they are not parcelled.
     */
    private var resourceIcon: Int? = null
    private var resourceIconSel: Int? = null
    private var resourceIconAuto: Int? = null
    private var resourceSelectedChannelTextColor: Int? = null
    private var resourceColor: Int? = null
    private var resourceChannelBackground: Int? = null
    private var resourceWallPaper: Int? = null


    /**
     * The write order must match the read order in CREATOR exactly; a new field needs changes in
     * both places.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(icon)
        parcel.writeString(selectedIcon)
        parcel.writeString(iconAuto)
        parcel.writeString(hexColor)
        parcel.writeString(selectedChannelBackgroundColor)
        parcel.writeString(wallpaper)
        parcel.writeString(selectedChannelTextColor)
        parcel.writeSerializable(channels)
        parcel.writeInt(if (usesDynamicAudioStreams) 1 else 0)
        parcel.writeInt(if (isSingleArtist) 1 else 0)
        // The count goes before the Channel entries so the reader knows how many to read back.
        parcel.writeInt(channelsList.size)
        channelsList.forEach {
            it.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        /**
         * Genre with every string null and an empty channel list, usable as a placeholder.
         */
        val EMPTY_GENRE = Genre(null, null, null, null, null, null, null, null, null, false, false)

        @JvmField
        val CREATOR = object : Parcelable.Creator<Genre> {
            override fun createFromParcel(parcel: Parcel): Genre {
                return Genre(
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readSerializable() as LinkedList<Int>?,
                        parcel.readInt() != 0,
                        parcel.readInt() != 0,
                        mutableListOf<Channel>().apply {
                            // Reads the count written by writeToParcel and rebuilds each Channel
                            // with the parcelize-generated creator.
                            repeat(parcel.readInt()) {
                                add(parcelableCreator<Channel>().createFromParcel(parcel))
                            }
                        })
            }

            override fun newArray(size: Int): Array<Genre?> {
                return arrayOfNulls(size)
            }
        }
    }
}
