/*
 * Reports screen views and events to Firebase Analytics and holds the name constants for screens,
 * custom events and content types. Every channel event goes through sendChannelEvent, which
 * attaches the channel's lcn, name and the channel content type. Artist searches send a bundle
 * with no item id. A null activity or context drops the report with no error.
 */
package gartetra.unitedmusic.utils

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import gartetra.unitedmusic.model.Channel

object FirebaseUtils {
    
    object Screens {
        const val INTRO = "intro"
        const val RADIO = "radio"
        const val SEARCH = "search"
        const val FAVORITES = "favorites"
        const val CREDITS = "credits"
    }

    object Events {
        const val ADDED_TO_FAVORITES = "added_to_favorites"
        const val REMOVED_FROM_FAVORITES = "removed_from_favorites"
        const val KEYPAD_SEARCH = "keypad_search"
    }

    object ContentTypes {
        const val CHANNEL = "channel"
        const val ARTIST = "artist"
    }

    /**
     * The screen string is passed both as the screen name and as the screen class override.
     */
    fun sendCurrentScreen(activity: Activity?, screen: String) {
        activity?.let { activity ->
            FirebaseAnalytics.getInstance(activity).setCurrentScreen(activity, screen, screen)
        }
    }

    fun sendAddToFavorites(context: Context?, channel: Channel) {
        sendChannelEvent(context, channel, Events.ADDED_TO_FAVORITES)
    }

    fun sendRemoveFromFavorites(context: Context?, channel: Channel) {
        sendChannelEvent(context, channel, Events.REMOVED_FROM_FAVORITES)
    }

    fun sendSelectedChannel(context: Context?, channel: Channel) {
        // Uses Firebase's predefined SELECT_CONTENT and SHARE events, while favorites and keypad
        // search use the custom names in Events.
        sendChannelEvent(context, channel, FirebaseAnalytics.Event.SELECT_CONTENT)
    }

    fun sendSharedChannel(context: Context?, channel: Channel) {
        sendChannelEvent(context, channel, FirebaseAnalytics.Event.SHARE)
    }

    fun sendSearchedChannel(context: Context?, channel: Channel) {
        sendChannelEvent(context, channel, Events.KEYPAD_SEARCH)
    }

    private fun sendChannelEvent(context: Context?, channel: Channel, eventName: String) {
        val bundle = Bundle()
        // The lcn is sent as a string, so an lcn of 12 is logged as "12".
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, channel.lcn.toString())
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, channel.name)
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, ContentTypes.CHANNEL)
        context?.let { context -> FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle) }
    }

    fun sendSelectedAuthor(context: Context?, artist: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, artist)
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, ContentTypes.ARTIST)
        // Logged as Firebase's predefined SEARCH event, with the artist name as the item name.
        context?.let { context -> FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SEARCH, bundle) }
    }
}
