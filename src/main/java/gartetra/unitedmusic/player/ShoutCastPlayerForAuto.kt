/*
 * Exposes the inherited ShoutCast player to media-browser and car clients through a
 * MediaSessionCompat. The constructor links the player to the session through a
 * MediaSessionConnector, registers a favorite custom action and a channel queue navigator, and
 * gives the session token to the notification manager. A user stream from the SDK turns the
 * favorite action on or off each time it emits. Song metadata produced by the base class is copied
 * into the session, and skip commands also report a direction of -1 or +1 through
 * onPlayerPositionChanged. destroy() tears all of this down and must be called once the player is
 * no longer used.
 */
package gartetra.unitedmusic.player

import android.content.Context
import android.os.Bundle
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.ui.PlayerNotificationManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import it.mediaset.lab.sdk.RTILabSDK
import it.mediaset.lab.sdk.UserEvent

import gartetra.unitedmusic.BuildConfig
import gartetra.unitedmusic.R
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.auto.service.MediaBrowser
import gartetra.unitedmusic.model.Channel
import gartetra.unitedmusic.model.CurrentSong
import gartetra.unitedmusic.model.Genre

class ShoutCastPlayerForAuto(context: Context,  notificationListener: PlayerNotificationManager.NotificationListener? = null): ShoutCastPlayer(context, notificationListener){

    /**
     * The single session shared by the connector and the notification; it is deactivated and
     * released in destroy().
     */
    var mediaSession: MediaSessionCompat
    val mediaSessionConnector: MediaSessionConnector
    val mediaActionProvider = ActionProvider()
    /**
     * The latest emission of the user stream; it stays null until the first emission arrives.
     */
    var lastUser: UserEvent? = null;
    private val userSubscription: Disposable

    init {
        mediaSession = MediaSessionCompat(context, BuildConfig.APPLICATION_ID);
        mediaSession.isActive = true

        mediaSessionConnector = MediaSessionConnector(mediaSession)
        mediaSessionConnector.setPlayer(player)
        // The favorite action is registered before any user is known, so it shows at start until
        // the subscription below removes it.
        mediaSessionConnector.setCustomActionProviders(mediaActionProvider)
        mediaSessionConnector.setQueueNavigator(QueueNavigator(mediaSession))

        // The notification uses the same session token, so its controls and the car controls drive
        // the same session.
        playerNotificationManager?.setMediaSessionToken(mediaSession.sessionToken)

        // The favorite action is only offered to logged-in users
        userSubscription = RTILabSDK.getRTILabContext().user().observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                lastUser = it
                // With no user or no uid, calling setCustomActionProviders() with no arguments
                // clears every custom action.
                if(it?.profile()?.uid() != null)
                    mediaSessionConnector.setCustomActionProviders(mediaActionProvider)
                else
                    mediaSessionConnector.setCustomActionProviders()
            }, {
                // Errors are only logged. After an error the Rx stream ends, so whichever provider
                // setting was last applied stays in place.
                Log.d("ERROR", it.message ?: "null")
            })

    }

    override fun updateMetadata(song: SongData?, iconUrl: String?) {
        super.updateMetadata(song, iconUrl)

        // Invalidating the queue makes the connector read getMediaDescription again, so the queue
        // entry shows the newly selected channel.
        mediaSessionConnector.invalidateMediaSessionQueue()
        mediaSession.setMetadata(MediaMetadataCompat.Builder().apply {
            putString(MediaMetadataCompat.METADATA_KEY_TITLE, song?.title)
            putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song?.subtitle)
            // Art and icon fall back to defaultAutoArtWork when there is no song or the song has
            // no bitmap.
            putBitmap(MediaMetadataCompat.METADATA_KEY_ART, song?.icon ?: defaultAutoArtWork)
            putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, song?.title)
            putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, song?.subtitle)
            putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, song?.icon ?: defaultAutoArtWork)
        }.build())
    }

    /**
     * The subscription is disposed before the session is released, so a late user emission cannot
     * touch a released connector.
     */
    override fun destroy() {
        super.destroy()
        userSubscription.dispose()
        mediaSessionConnector.setPlayer(null)
        mediaSession.isActive = false
        mediaSession.release()
    }


    /**
     * Example with a channel whose lcnId is 5, name is Rock and genre is rock. With no song, the
     * result is title "5 Rock" and subtitle "ROCK". With artist Queen and title Intro, the result
     * is title "QUEEN - Intro" and subtitle "5 Rock". A song without a title keeps the channel
     * text. The result is null when the manager is absent.
     */
    override fun createSongInfoData(song: CurrentSong?): ShoutCastPlayer.SongData? {
        val manager = UnitedApp.instance.manager ?: return null
        var currentTitle = "${manager.selectedChannel?.lcnId} ${manager.selectedChannel?.name}"
        var currentSubtitle: String? = manager.selectedChannel?.genre?.toUpperCase()
        if(song != null){
            var title = song.title
            val artist =  song.artist
            if(title != null){
                if(artist != null){
                    title = "${artist.toUpperCase()} - $title"
                }
                currentSubtitle = currentTitle
                currentTitle = title
            }
        }
        return SongData(
            currentTitle,
            currentSubtitle,
            if (song != null) currentArtwork ?: defaultAutoArtWork else defaultAutoArtWork
        )
    }

    /**
     * Looks up the favorite state by the selected channel's lcn. Returns false when there is no
     * manager.
     */
    fun checkIsFavorite(): Boolean {
        val manager = UnitedApp.instance.manager
        return if(manager != null){
            manager.sharedManager.isFavorite(manager.selectedChannel?.lcn)
        } else
            false
    }
    fun toggleFavorite(){
        val manager = UnitedApp.instance.manager
        if(manager != null) {
            manager.sharedManager.toggleFavorite(context, manager.selectedChannel)
        }
    }

    /**
     * The star icon is chosen each time the connector builds the playback state. onCustomAction
     * therefore invalidates that state after a toggle so the icon flips.
     */
    inner class ActionProvider : MediaSessionConnector.CustomActionProvider{
        override fun getCustomAction(player: Player): PlaybackStateCompat.CustomAction {
            return PlaybackStateCompat.CustomAction.Builder(MediaBrowser.CUSTOM_ACTION_MANAGE_FAVORITE, context.resources.getString(R.string.favorite), if(checkIsFavorite()) R.drawable.icon_star_fill else R.drawable.icon_star_border).build()
        }

        override fun onCustomAction(
            player: Player,
            controlDispatcher: ControlDispatcher,
            action: String,
            extras: Bundle?
        ) {
            if(action == MediaBrowser.CUSTOM_ACTION_MANAGE_FAVORITE){
                toggleFavorite()
                mediaSessionConnector.invalidateMediaSessionPlaybackState()
            }
        }

    }

    /**
     * Skip actions depend on where the selected channel sits in its list. That list is the
     * favorites if the channel came from there, otherwise the channel list of the genre whose name
     * equals the channel's genre. In a list of 3, index 0 allows only next, index 1 allows both
     * and index 2 allows only previous. A channel not found (index -1) allows only next. An empty
     * list allows neither.
     */
    private inner class QueueNavigator(mediaSession: MediaSessionCompat): TimelineQueueNavigator(mediaSession) {
        override fun getSupportedQueueNavigatorActions(player: Player): Long {
            val manager = UnitedApp.instance.manager
            if(manager != null){
                val selectedChannel = manager.selectedChannel
                if(selectedChannel != null) {
                    var channels: List<Channel> = listOf()
                    val genre: Genre? = manager.genres?.find {
                        it.name.equals(selectedChannel.genre)
                    }
                    if (selectedChannel.fromFavorite)
                        channels = manager.getFavoritesChannel()
                    else if (genre != null)
                        channels = genre?.channelsList ?: listOf()
                    val channelIndex = channels.indexOf(selectedChannel)


                    var actions: Long = 0
                    if (channelIndex > 0)
                        actions = actions or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                    if (channelIndex < channels.lastIndex)
                        actions = actions or PlaybackStateCompat.ACTION_SKIP_TO_NEXT

                    return actions
                }
            }
            return  0
        }

        /**
         * windowIndex is ignored, so every queue entry describes the currently selected channel.
         * The description is empty when there is no manager or no channel.
         */
        override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat {
            val manager = UnitedApp.instance.manager
            var metaBuilder = MediaDescriptionCompat.Builder()
            if(manager != null) {
                val channel = manager.selectedChannel
                if(channel != null) {
                    metaBuilder = metaBuilder
                        .setTitle("${channel.lcnId} ${channel.name}")
                        .setSubtitle(UnitedApp.instance.manager?.selectedChannel?.genre)
                        .setDescription("${channel.lcnId} ${channel.name}")
                        .setIconBitmap(defaultAutoArtWork)
                }
            }
            return metaBuilder.build()
        }

        override fun onSkipToPrevious(player: Player, controlDispatcher: ControlDispatcher) {
            super.onSkipToPrevious(player, controlDispatcher)
            // Runs after the default timeline handling and passes -1 so the listener can step one
            // channel back.
            onPlayerPositionChanged?.invoke(-1)
        }

        override fun onSkipToNext(player: Player, controlDispatcher: ControlDispatcher) {
            super.onSkipToNext(player, controlDispatcher)
            // Passes +1 so the listener can step one channel forward.
            onPlayerPositionChanged?.invoke(1)
        }
    }

}
