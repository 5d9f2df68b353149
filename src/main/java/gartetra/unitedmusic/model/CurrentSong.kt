/*
 * Carries the metadata of the song now playing. Every field is optional and mutable so it can be
 * filled in as metadata arrives, and data records when the instance was created.
 */
package gartetra.unitedmusic.model

import java.util.Date

data class CurrentSong(
        var artist: String? = null,
        var title: String? = null,
        var album: String? = null,
        var year: String? = null,
        var isRc: String? = null,
        var duration: Long? = null,
        var startTime: Date? = null,
        var endTime: Date? = null,
        var metadataInjectionTime: Date? = null,
        var artwork: String? = null,
        var loading: Boolean = false,
        var failedToLoad: Boolean = false,
        var callLetters: String? = null,
        var timeCode: Double? = null,
        var assetId: String? = null,
        val data: Date = Date()
) {
    /**
     * Counts as having content only when both artist and title are set; album, artwork and timing
     * are not checked.
     */
    fun isNotEmpty(): Boolean = artist != null && title != null

    /**
     * Prints a subset of the fields; callLetters, timeCode, assetId and failedToLoad are left out.
     */
    override fun toString(): String {
        return "Artist: $artist " +
                "Title: $title " +
                "Album: $album " +
                "Year: $year " +
                "IsRc: $isRc " +
                "Duration: $duration " +
                "StartTime: $startTime " +
                "EndTime: $endTime " +
                "MetaDataInjectionTime: $metadataInjectionTime " +
                "Data: $data " +
                "ArtWork: $artwork " +
                "Loading: $loading"
    }
}
