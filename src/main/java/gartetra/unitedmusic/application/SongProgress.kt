/*
 * Drives a progress callback for the current song, expressed as a value out of TOTAL_PROGRESS
 * together with the song's duration. Each assignment to currentSong cancels the running timer and
 * picks one source: the song's own timeCode, the wall clock against the song's endTime, or the
 * ExoPlayer position. A java.util.Timer then re-reports progress once a second. player must be set
 * before currentSong, because the source is chosen only when the song changes.
 */
package gartetra.unitedmusic.application

import com.google.android.exoplayer2.ExoPlayer
import org.jetbrains.anko.runOnUiThread
import org.joda.time.DateTime
import org.joda.time.Period
import org.joda.time.PeriodType
import gartetra.unitedmusic.model.CurrentSong
import java.util.Timer
import java.util.TimerTask

class SongProgress(private val updateSongProgress: (progress: Int, max: Int, duration: Long) -> Unit) {
    companion object {
        /**
         * Scale used for every reported progress value; -1 for both progress and max means no
         * progress is available.
         */
        const val TOTAL_PROGRESS = 100000
        const val TAG = "SongProgress"

        /**
         * Returns timeCode as a fraction of duration, scaled to TOTAL_PROGRESS; timeCode 30000
         * with duration 120000 gives 25000. Returns null if either field is missing.
         */
        fun getCurrentSongPercentageEstimation(song: CurrentSong?): Int? {
            song?.let {
                if (it.timeCode != null && it.duration != null)
                    return ((it.timeCode!! / it.duration!!.toFloat() * TOTAL_PROGRESS).toInt())
            }
            return null
        }
    }

    var player: ExoPlayer? = null
    var currentTimer: Timer? = null
    /**
     * Every assignment, even of the same song, restarts tracking through songChanged.
     */
    var currentSong: CurrentSong? = null
        set(value) {
            field = value
            songChanged()
        }

    /**
     * Seconds elapsed since the timeCode-based timer started; it is reset for each song.
     */
    private var tickCount: Int = 0

    private fun songChanged() {
        currentTimer?.cancel()
        currentTimer = null
        if (currentSong?.timeCode != null && currentSong?.duration != null) {
            val percentageEstimation = getCurrentSongPercentageEstimation(currentSong) ?: 0
            updateSongProgress(percentageEstimation, TOTAL_PROGRESS, currentSong!!.duration!!)
            // sincronizza la barra di refresh con il battito dei secondi
            currentTimer = Timer()
            tickCount = 0
            currentTimer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    // Incremented before use, so the first run, which fires with no delay, already
                    // adds one tick.
                    tickCount++
                    if (currentSong?.duration == 0L) {
                        // do nothing
                    } else {
                        val currentSongPercentageEstimation = getCurrentSongPercentageEstimation(currentSong) ?: 0
                        // Adds tickCount*100000/duration to the base estimate; with duration
                        // 50000, each tick adds 2.
                        updateSongProgress(currentSongPercentageEstimation + (tickCount * 1000L * 100 / currentSong!!.duration!!).toInt(), TOTAL_PROGRESS, currentSong!!.duration!!)
                    }
                }
            }, 0, 1000)
        } else if (player == null) {
            currentTimer?.cancel()
            if (currentSong?.duration != null) {
                // Without a player or timeCode, progress is derived from the time remaining until
                // the song's endTime.
                currentTimer = Timer()
                currentTimer?.scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        UnitedApp.instance.runOnUiThread {
                            // Only an explicit false from the service stops the timer; a null
                            // service keeps it running.
                            if (UnitedApp.instance.manager?.radioManager?.getService()?.isPlaying() == false) {
                                currentTimer?.cancel()
                                return@runOnUiThread
                            }
                            currentSong?.let { song ->
                                val now = DateTime()
                                val end = DateTime(song.endTime)
                                val duration = song.duration
                                if (duration != null) {
                                    try {
                                        // Elapsed time is duration minus the milliseconds left
                                        // until end; with duration 200000 and 50000 left, this
                                        // gives 75000.
                                        updateSongProgress(
                                            (((duration - Period(now, end, PeriodType.millis()).toStandardDuration().millis).toFloat() / duration) * TOTAL_PROGRESS).toInt(),
                                            TOTAL_PROGRESS,
                                            duration)
                                    } catch (e: Exception) {
                                    }
                                }
                            }

                        }
                    }
                }, 0, 1000)


            } else {
                // No duration is known, so the bar is reported as unavailable.
                updateSongProgress(-1, -1, 0L)
            }
        } else {
            currentTimer?.cancel()
            currentTimer = Timer()
            currentTimer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    UnitedApp.instance.runOnUiThread {
                        player?.let { player ->
                            if (player.duration > 0 && player.currentPosition <= player.duration) {
                                updateSongProgress(
                                    ((player.currentPosition.toFloat() * TOTAL_PROGRESS) / player.duration).toInt(),
                                    TOTAL_PROGRESS,
                                    player.duration
                                )
                            } else {
                                updateSongProgress(-1, -1, 0L)
                            }
                        }
                    }
                }
            }, 0, 1000);
        }
    }
}
