/*
 * Holds a mood parsed by Gson from the JSON keys name, image and channelsList. It also writes
 * itself to an Android Parcel and reads itself back, so it can travel in Intents or Bundles.
 */
package gartetra.unitedmusic.model.mood

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Mood(@SerializedName("name") val name: String,
                @SerializedName("image") val image: String,
                @SerializedName("channelsList") val channels: List<Int>) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(image)
        // The list size is written before the ids so that createFromParcel knows how many ints to
        // read back. Reads must follow this exact field order.
        parcel.writeInt(channels.size)
        channels.forEach { parcel.writeInt(it) }
    }

    companion object CREATOR : Parcelable.Creator<Mood> {
        override fun createFromParcel(parcel: Parcel): Mood {
            return Mood(parcel.readString()!!, parcel.readString()!!,
                (0 until parcel.readInt()).map { parcel.readInt() })
        }

        override fun newArray(size: Int): Array<Mood?> {
            return arrayOfNulls(size)
        }
    }
}
