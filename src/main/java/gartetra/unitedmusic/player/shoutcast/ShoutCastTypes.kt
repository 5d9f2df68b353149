/*
 * Lists the states a ShoutCast stream moves through and the error kinds it can report.
 */
package gartetra.unitedmusic.player.shoutcast

// ------------------------------------------
// Enums
// ------------------------------------------

enum class ShoutCastState {
    IDLE,
    CONNECTING,
    ON_AIR,
    OFF,
    FATAL_ERROR,
    MESSAGE_ERROR
}

enum class ShoutCastError {
    EXCEEDED_NUMBER_OF_RETRIES,
    FATAL_PLAYBACK_ERROR,
    APPLICATION_ERROR
}
