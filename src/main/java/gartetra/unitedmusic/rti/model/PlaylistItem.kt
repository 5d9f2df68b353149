/*
 * Describes one playlist track as fields that Gson maps, and makes it Parcelable for passing
 * between Android components. getAudio returns the stored audio URL or derives one from the asset
 * id: "abcd1234" becomes the base URL followed by ab/cd/abcd1234.mp3, so it needs at least four
 * characters. writeToParcel and createFromParcel must handle fields in the same order.
 */
package gartetra.unitedmusic.rti.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import gartetra.unitedmusic.ConfigKey
import gartetra.unitedmusic.application.UnitedApp

data class PlaylistItem(
    @SerializedName("album") val album: String?,
    @SerializedName("artist") val artist: String?,
    @SerializedName("id") val id: String?,
    @SerializedName("audio") private val audio: String?,
    @SerializedName("assetid") val assetId: String?,
    @SerializedName("isrc") val isrc: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("year") val year: Int?
) : Parcelable {

    // Without an explicit audio URL, build one from the asset id under the configured base URL.
    fun getAudio(): String? = audio
        ?: assetId?.let {
            "${UnitedApp.instance.getConfigurationValue<String>(ConfigKey.AudioAssetBaseURL)}" +
            "${it.substring(0,2)}/${it.substring(2,4)}/$it.mp3"
        }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(album)
        parcel.writeString(artist)
        parcel.writeString(id)
        parcel.writeString(audio)
        parcel.writeString(assetId)
        parcel.writeString(isrc)
        parcel.writeString(title)
        // Because year is nullable, a 0/1 presence flag is written first, and createFromParcel
        // reads that flag before it reads the value.
        if (year == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(year)
        }
    }

    companion object CREATOR : Parcelable.Creator<PlaylistItem> {
        /**
         * The argument order mirrors writeToParcel: album, artist, id, audio, assetId, isrc,
         * title, then the year flag and value.
         */
        override fun createFromParcel(parcel: Parcel) = PlaylistItem(
            parcel.readString(), parcel.readString(),
            parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
            parcel.readString(), if (parcel.readInt() == 0) null else parcel.readInt()
        )

        /**
         * Returns an array of nulls of the requested size, as Parcelable.Creator expects.
         */
        override fun newArray(size: Int): Array<PlaylistItem?> {
            return Array(size) { null }
        }
    }
}
