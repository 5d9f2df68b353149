/*
 * Timing constants, in milliseconds, for delaying, showing and throttling the related-channel
 * banner.
 */
package gartetra.unitedmusic.ui.activity

object TimerRelated {
    const val DELAY_FIRST_TIME = 10000L
    const val DELAY_VISIBLE_RELATED = 6000L
    /*
    2 ore espresso in millisecondi
     */
    const val NO_COOKIE_FOR_GENRE_INTERVAL = 2 * (60 * (60 * 1000L))
}
