/*
 * Names the string keys for track metadata fields such as artist, album, title, timing and asset
 * identifiers.
 */
package gartetra.unitedmusic.model

object MetaTypes {
    const val START_TIME = "startTime"
    const val TIMECODE = "timeCode"
    const val ARTIST = "artistName"
    const val ALBUM = "albumName"
    const val TITLE = "trackTitle"
    const val YEAR = "year"
    const val DURATION = "duration"
    const val ASSETID = "assetId"
    const val IS_RC="isrc"
    const val META_DATA_CALL_LETTERS="callLetters"
    const val META_DATA_INJECTION_TIME="metadataInjectionTime"

}
