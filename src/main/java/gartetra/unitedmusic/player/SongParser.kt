/*
 * Turns a tilde-separated song metadata string into a CurrentSong. Each value is matched by
 * position to a bracketed tag name in a format template: DEFAULT_FORMAT, or the format passed in.
 * Durations and dates go through lenient helpers that return null instead of throwing. The end
 * time is derived from start plus duration, and a song missing its title or artist is flagged
 * failedToLoad. An instance also holds a data source factory and the current song and format.
 */
package gartetra.unitedmusic.player

import android.content.Context
import android.util.Log

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

import java.util.Date

import kotlinx.coroutines.Deferred

import okhttp3.OkHttpClient

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.PeriodFormatterBuilder

import gartetra.unitedmusic.model.CurrentSong
import gartetra.unitedmusic.model.MetaTypes

class SongParser(context: Context, onSongChanged: (CurrentSong) -> Unit)
{
    companion object {
        const val TAG = "SongParser"
        /**
         * Tries three readings in turn. "215000" gives 215000. "215000.7" is truncated to 215000.
         * "3:35" is read as minutes:seconds and gives 215000 milliseconds. The first two keep
         * whatever unit the string uses. An empty string or a string that fails all three gives
         * null.
         */
        fun parseDuration(durationString: String): Long? {
            if (durationString.isNotEmpty())
                return try {
                    durationString.toLong()
                } catch (e: Exception) {
                    e.printStackTrace()
                    try {
                        durationString.toDouble().toLong()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        try {
                            // Each field is limited to two parsed digits, so only mm:ss style
                            // values fit this last fallback.
                            val formatter = PeriodFormatterBuilder()
                                .maximumParsedDigits(2)
                                .appendMinutes()
                                .appendSeparator(":")
                                .appendSeconds()
                                .toFormatter()
                            formatter.parsePeriod(durationString).toStandardDuration().millis
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                    }
                }
            return null
        }

        fun parseDate(dateString: String): Date? {
            if (dateString.isNotEmpty())
                return try {
                    // Joda parses the string as ISO-8601, using UTC when it has no offset. Invalid
                    // text is caught and gives null.
                    DateTime(dateString, DateTimeZone.UTC).withZone(DateTimeZone.getDefault()).toDate()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            return null
        }
        /**
         * Eleven fields, in the order the metadata string is expected to carry them.
         */
        const val DEFAULT_FORMAT = "[trackTitle]~[artistName]~[albumName]~[year]~[isrc]~[duration]~[startTime]~[metadataInjectionTime]~[callLetters]~[timeCode]~[assetId]"

        fun parseSongWithMetaInfo(metaInfo: String?, dataFormat: String? = null): CurrentSong {
            val song = CurrentSong()

            val format = dataFormat ?: DEFAULT_FORMAT
            if (metaInfo != null)
            {
                // Values beyond the template's length are ignored. When the string has fewer
                // values, the remaining fields keep their defaults because of the size check
                // below.
                val tagsArray = metaInfo.split("~")

                // Trovati i nomi dei campi della stringa formattata
                format.split("~")
                    .forEachIndexed { index, tag ->
                        if (tagsArray.size > index)
                        {
                            // Brackets are stripped before comparing against the MetaTypes
                            // constants. A tag matching none of them is skipped.
                            when (tag.replace("[", "").replace("]", ""))
                            {
                                MetaTypes.TITLE -> song.title = tagsArray[index]
                                MetaTypes.ARTIST -> song.artist = tagsArray[index]
                                MetaTypes.ALBUM -> song.album = tagsArray[index]
                                MetaTypes.YEAR -> song.year = tagsArray[index]
                                MetaTypes.IS_RC -> song.isRc = tagsArray[index]
                                MetaTypes.DURATION -> song.duration = parseDuration(tagsArray[index])
                                MetaTypes.START_TIME -> song.startTime = parseDate(tagsArray[index])
                                MetaTypes.META_DATA_INJECTION_TIME -> song.metadataInjectionTime = parseDate(tagsArray[index])
                                MetaTypes.META_DATA_CALL_LETTERS -> song.callLetters = tagsArray[index]
                                // An empty or non-numeric time code becomes null rather than
                                // throwing.
                                MetaTypes.TIMECODE -> song.timeCode = if (tagsArray[index].isNotEmpty()) tagsArray[index].toDoubleOrNull() else null
                                MetaTypes.ASSETID -> song.assetId = if (tagsArray[index].isNotEmpty()) tagsArray[index] else null
                            }
                        }
                    }


                // Joda adds the duration as milliseconds. A start of 12:00:00 plus 215000 gives
                // 12:03:35.
                if (song.startTime != null && song.duration != null) {
                    song.endTime = DateTime(song.startTime)
                        .plus(song.duration!!).toDate()
                }
                // Applies only when metadata was given. A null metaInfo returns an empty song
                // without this flag.
                if (song.title.isNullOrEmpty() || song.artist.isNullOrEmpty()) {
                    // Segnati come Meta Info Fasullo
                    song.failedToLoad = true
                }

            }
            Log.d(TAG, "Song parsed $song")
            return song
        }
    }



    val icyHttpDataSourceFactory: DefaultDataSourceFactory

    var currentSong: CurrentSong? = null

    var metaDataFormat: String? = null

    private var parserJob: Deferred<CurrentSong>? = null

    init {
        // The user agent is built from context.applicationInfo.name.
        icyHttpDataSourceFactory =
            DefaultDataSourceFactory(
                context,
                Util.getUserAgent(
                    context,
                    context.applicationInfo.name
                )
            )
        OkHttpClient.Builder().build()
    }

}
