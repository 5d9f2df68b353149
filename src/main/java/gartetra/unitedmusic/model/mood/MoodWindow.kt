/*
 * Describes a time window with a text and the moods offered in it, parsed by Gson and made
 * Parcelable. Each Mood's own parcel layout is nested inside this object's layout.
 */
package gartetra.unitedmusic.model.mood

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class MoodWindow(@SerializedName("timeStart") val timeStart: String,
                      @SerializedName("timeEnd") val timeEnd: String,
                      @SerializedName("text") val text: String,
                      @SerializedName("moods") val moods: List<Mood>) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(timeStart)
        parcel.writeString(timeEnd)
        parcel.writeString(text)
        parcel.writeInt(moods.size)
        // Each Mood is written inline after the count, so createFromParcel reads them back through
        // Mood.createFromParcel in the same order. For example, two moods produce the count 2
        // followed by two complete Mood records.
        moods.forEach { it.writeToParcel(parcel, flags) }
    }

    companion object CREATOR : Parcelable.Creator<MoodWindow> {
        override fun createFromParcel(parcel: Parcel): MoodWindow {
            return MoodWindow(parcel.readString()!!, parcel.readString()!!,
                    parcel.readString()!!, (0 until parcel.readInt()).map { Mood.createFromParcel(parcel) })
        }

        override fun newArray(size: Int): Array<MoodWindow?> {
            return arrayOfNulls(size)
        }
    }
}
