/*
 * Provides an ExoPlayer ControlDispatcher that refuses every command. Each dispatch method returns
 * false, so no play, seek, stop, repeat, shuffle, speed, skip or prepare request is passed on to
 * the player. Because the class is open, subclasses can override only the commands they want to
 * let through.
 */
package gartetra.unitedmusic.player.shoutcast

import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player

// ------------------------------------------
// Helpers
// ------------------------------------------

open class SimpleControlDispatcher : ControlDispatcher {

    /**
     * Returning false reports the request as not dispatched, so the player's play/pause state
     * stays as it was.
     */
    override fun dispatchSetPlayWhenReady(
        player: Player,
        playWhenReady: Boolean
    ): Boolean {
        return false
    }

    override fun dispatchSeekTo(
        player: Player,
        windowIndex: Int,
        positionMs: Long
    ): Boolean {
        return false
    }

    override fun dispatchSetRepeatMode(
        player: Player,
        repeatMode: Int
    ): Boolean {
        return false
    }

    override fun dispatchSetShuffleModeEnabled(
        player: Player,
        shuffleModeEnabled: Boolean
    ): Boolean {
        return false
    }

    override fun dispatchStop(
        player: Player,
        reset: Boolean
    ): Boolean {
        return false
    }

    override fun dispatchSetPlaybackParameters(
        player: Player,
        playbackParameters: PlaybackParameters
    ): Boolean {
        return false
    }

    override fun dispatchPrevious(player: Player): Boolean {
        return false
    }

    override fun dispatchNext(player: Player): Boolean {
        return false
    }

    /**
     * Both flags are false, so fast forward and rewind are reported as unavailable, matching the
     * no-op dispatchRewind and dispatchFastForward below.
     */
    override fun isFastForwardEnabled() = false

    override fun isRewindEnabled() = false

    override fun dispatchRewind(player: Player) = false

    override fun dispatchFastForward(player: Player) = false

    override fun dispatchPrepare(player: Player) = false
}
