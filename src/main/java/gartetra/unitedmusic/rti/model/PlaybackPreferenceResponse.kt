/*
 * Models a playback-preference payload that Gson maps from JSON and that stays Serializable.
 * Reading playbackState copies the raw playback_state map into a new PlaybackDictionary and drops
 * each PlaybackInfo whose isExpired is true. Callers therefore see only entries played within the
 * last month, recomputed on every read.
 */
package gartetra.unitedmusic.rti.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

data class PlaybackPreferenceResponse(
    @SerializedName("artist") val artist: String?,
    @SerializedName("channel") val channel: String?,
    @SerializedName("custom") val custom: String?,
    @SerializedName("favorites") val favorites: List<String>?,
    @SerializedName("playback_state") private val playbackStateOriginal: HashMap<String, PlaybackInfo>?
) : Serializable {

    var playbackState: PlaybackDictionary = PlaybackDictionary()
        get() {
            // A fresh dictionary is built on each read, and a null raw map yields an empty one.
            val dictionary = PlaybackDictionary()
            dictionary.putAll(playbackStateOriginal
                ?.filterValues { !it.isExpired }
                ?.toMap() ?: mapOf())
            return dictionary
        }

    data class PlaybackInfo(
        @SerializedName("last_played") val lastPlayed: String?,
        @SerializedName("position") val position: Double?,
        @SerializedName("rate") val rate: Double?
    ) : Serializable {
        companion object {
            /**
             * This is a UTC pattern with no zone part: newInstance appends a literal Z and
             * isExpired strips it before parsing, so both rely on this exact pattern.
             */
            private val dateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

            /**
             * Stamps the current UTC time, the given position and a rate of 1.0.
             */
            fun newInstance(position: Double) = PlaybackInfo(
                "${dateFormatter.format(Date())}Z",
                position,
                1.0
            )
        }

        val isExpired: Boolean get() {
            // A null lastPlayed counts as not expired, while an unparsable one counts as expired
            // because the catch returns true from the getter.
            return lastPlayed
                ?.substringBefore("Z")
                ?.let { date ->
                    return try {
                        val playbackDate = dateFormatter.parse(date)
                        val expiration = Calendar.getInstance()
                        expiration.time = Date()
                        // The cutoff is now minus one calendar month, so an entry played 40 days
                        // ago falls before it and is dropped, and one from 10 days ago is kept.
                        expiration.add(Calendar.MONTH, -1)
                        playbackDate?.before(expiration.time) == true
                    } catch (e: Exception) { true }
                }
                ?: false
        }
    }
}
