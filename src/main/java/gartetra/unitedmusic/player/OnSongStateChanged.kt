/*
 * Callback contract through which the player service pushes track, play-state and progress updates
 * to listeners.
 */
package gartetra.unitedmusic.player

import gartetra.unitedmusic.model.CurrentSong

interface OnSongStateChanged {
    fun onSongChanged(song: CurrentSong?)
    fun onPlayerStateChanged(playing: Boolean)
    fun onDurationStateChanged(progress: Int, maxProgress: Int, realDuration: Long)
}
