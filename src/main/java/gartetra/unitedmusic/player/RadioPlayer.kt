/*
 * Wraps a ShoutCastPlayerForAuto to tune to channels and reports song and state changes through
 * the two constructor callbacks. playChannel loads the genre and channel artwork and installs a
 * song hook that runs each song through the iTunes lookup. It then starts the stream by one of
 * three paths: a dynamic stream URL fetched per channel, a shuffled remote playlist, or the
 * channel's fixed URL. For dynamic streams, lastStreamingUrl keys the app-wide playbackDictionary.
 * That dictionary lets a stream resume at its stored position on the first STATE_READY and forget
 * it on STATE_ENDED.
 */
package gartetra.unitedmusic.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.gson.Gson

import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.ext.genre as connectedGenre
import gartetra.unitedmusic.ext.getManager
import gartetra.unitedmusic.itunes.iTunesController
import gartetra.unitedmusic.model.Channel
import gartetra.unitedmusic.model.CurrentSong
import gartetra.unitedmusic.model.Genre
import gartetra.unitedmusic.rti.RtiServicesController
import gartetra.unitedmusic.rti.model.ChannelInfo
import gartetra.unitedmusic.rti.model.PlaybackPreferenceResponse

import retrofit2.Call

class RadioPlayer(
    val context: Context,
    private val onSongChanged: (CurrentSong?) -> Unit,
    private val onPlayerStateChanged: (Boolean, Int) -> Unit,
    notificationListener: PlayerNotificationManager.NotificationListener? = null
) {

    companion object {
        private const val TAG = "RadioPlayer"
    }

    val shoutCastPlayer = ShoutCastPlayerForAuto(context, notificationListener)
    private val iTunesController = iTunesController(context)

    /**
     * Set from the stored position when a stream resumes; cleared when the stream ends.
     */
    var playbackTime: Double? = null
    /**
     * Makes the resume seek run only on the first STATE_READY after a channel change or an end of
     * stream.
     */
    var started = false

    /**
     * Kept so a later playChannel can cancel a pending channel-info request.
     */
    var dynamicStreamCall: Call<ChannelInfo>? = null

    /**
     * Only the dynamic-stream path sets this, so playlist and fixed-URL channels never store or
     * restore a position.
     */
    private var lastStreamingUrl: String? = null
    var playbackInfo: PlaybackPreferenceResponse.PlaybackInfo? = null
        set(value) {
            field = value
            // Without a known stream URL the value is kept on this object but neither stored nor
            // persisted.
            lastStreamingUrl?.let {
                if (value != null) {
                    Log.d("PLAYBACKINFO", Gson().toJson(value))
                    UnitedApp.instance.playbackDictionary?.put(it, value)
                } else {
                    Log.d("PLAYBACKINFO", "null")
                    UnitedApp.instance.playbackDictionary?.remove(it)
                }
                // Persists the whole dictionary after every add or remove.
                getManager()?.sharedManager?.updatePlaybackToPreference(context)
            }
        }

    fun pause() { shoutCastPlayer.pause() }

    fun playChannel(context: Context, genre: Genre, channel: Channel) {
        // Cancels an earlier channel-info request so its response cannot switch the stream after a
        // newer selection.
        dynamicStreamCall?.cancel()

        // The wallpaper is either a drawable resource id, decoded at once, or an image URL that
        // Glide loads asynchronously.
        genre.getWallPaper(context)?.let { data ->
            if (data is Int)
                shoutCastPlayer.defaultArtWork = (
                    BitmapFactory.decodeResource(context.resources, data)
                )
            if (data is String)
                Glide.with(context)
                    .asBitmap()
                    .load(data)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            shoutCastPlayer.defaultArtWork = (resource)
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
        }
        channel.getIconResourceAuto(context)?.let { data ->
            if (data is Int) shoutCastPlayer.defaultAutoArtWork = (
                BitmapFactory.decodeResource(context.resources, data)
            )
            if (data is String) Glide.with(context)
                .asBitmap()
                .load(data)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) { shoutCastPlayer.defaultAutoArtWork = (resource) }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        }

        // Every song the player reports goes through the iTunes lookup before reaching the caller;
        // a null song is dropped.
        shoutCastPlayer.onSongChanged = { song ->
            song?.let { song ->
                iTunesController.getSongFromITunes(song) {
                    onSongChanged(it)
                }
            }
        }

        // Reset before the new stream starts so the next STATE_READY looks up a resume position
        // for it.
        started = false
        lastStreamingUrl = null
        if (genre.usesDynamicAudioStreams) {
            dynamicStreamCall = RtiServicesController(context)
                .getChannelInfo(channel) {
                    // A failed lookup leaves the previous stream untouched.
                    if (it == null) return@getChannelInfo

                    lastStreamingUrl = it.streamUrl
                    shoutCastPlayer
                        .changeUrl(it.streamUrl, channel.metadataFormat)
                    // Runs on the main thread 500 ms after the URL change, then stores the song on
                    // the player and sends it through the iTunes hook.
                    Handler(Looper.getMainLooper())
                        .postDelayed({
                            val song = it.toCurrentSong()
                            shoutCastPlayer.setCurrentSong(song)
                            shoutCastPlayer.onSongChanged?.invoke(song)
                        }, 500)
                }
            return
        }
        if (channel.isPlaylist) {
            // Shows a loading state until the playlist arrives; if the response or its items are
            // null, nothing is loaded.
            onSongChanged.invoke(CurrentSong(loading = true))
            RtiServicesController(context)
                .getPlaylist(channel.streamURL!!) {
                    it?.items?.shuffled()?.let {
                        shoutCastPlayer.loadPlaylist(it, channel.metadataFormat)
                    }
                }
        } else {
            shoutCastPlayer.changeUrl(channel.streamURL, channel.metadataFormat)
            onSongChanged.invoke(CurrentSong(loading = true))
        }
    }

    /**
     * Unlike the hook in playChannel, this sends the song straight to the caller with no iTunes
     * lookup.
     */
    internal fun onSongChanged(song: CurrentSong? = null) {
        shoutCastPlayer.setCurrentSong(song)
        onSongChanged.invoke(song)
    }

    init {
        shoutCastPlayer.onPlayerStateChanged = { isPlaying, playbackState ->
            Log.d(TAG, "onPlayerStateChanged $isPlaying")
            when (playbackState) {
                Player.STATE_READY -> {
                    if (!started) {
                        started = true
                        // Resume from the position stored for this stream, if any
                        UnitedApp.instance.playbackDictionary
                            ?.get(lastStreamingUrl)
                            ?.position?.let {
                                playbackTime = it
                                seekTo(it.toLong())
                            }
                    }
                }
                // playbackInfo is cleared while lastStreamingUrl is still set, so the stored entry
                // for the finished stream is removed and persisted before the key is dropped.
                Player.STATE_ENDED -> {
                    started = false
                    playbackInfo = null
                    lastStreamingUrl = null
                    playbackTime = null
                    // Rewinds and pauses so the ended stream sits at its start instead of
                    // replaying.
                    seekTo(0)
                    pause()
                }
            }
            onPlayerStateChanged(isPlaying, playbackState)
        }

        // Moves the selection by the given offset, wrapping around the channel list
        shoutCastPlayer.onPlayerPositionChanged = { adjustment ->
            val manager = UnitedApp.instance.manager
            manager?.selectedChannel?.let { channel ->
                val selectedGenre = manager.genres
                    ?.find { g -> g.name == channel.genre }

                // Favourites use the favourites list; otherwise the channel's genre list is used,
                // or an empty list if no genre matches.
                val channels =
                    if (channel.fromFavorite) manager.getFavoritesChannel()
                    else selectedGenre?.channelsList ?: emptyList()

                // With five channels, moving +1 from index 4 gives 5, which wraps to 0, and moving
                // -1 from 0 gives -1, which wraps to 4. A channel missing from the list gives
                // index -1 + 1 = 0.
                val index = channels.indexOf(channel) + adjustment
                val newChannel = channels[if (index >= 0) {
                    if (index <= channels.lastIndex) index else 0
                } else channels.lastIndex]

                manager.setSelectedChannel(selectedGenre, newChannel)
            }
        }
    }

    /**
     * Resumes playback, first checking whether the selected channel's dynamic stream URL has
     * changed when the app has flagged that a reload may be needed.
     */
    fun play() {
        val appMightNeedPodcastReload = UnitedApp.instance.appMightNeedPodcastReload
        val isIdle = shoutCastPlayer.playBackState == Player.STATE_IDLE
        // The reload check applies only when the player is not idle, and the flag is cleared
        // before the request so it runs once.
        if (!isIdle && appMightNeedPodcastReload) {
            UnitedApp.instance.appMightNeedPodcastReload = false
            val channel = UnitedApp.instance.manager?.selectedChannel
            val selectedGenre = channel?.connectedGenre
            if (channel != null && selectedGenre != null) {
                dynamicStreamCall = RtiServicesController(context)
                    .getChannelInfo(channel) {
                        if (it == null) return@getChannelInfo
                        // A changed URL restarts the channel from scratch through playChannel; an
                        // unchanged one simply resumes.
                        if (it.streamUrl != lastStreamingUrl) {
                            playChannel(UnitedApp.instance, selectedGenre, channel)
                            return@getChannelInfo
                        }
                        shoutCastPlayer.play()
                    }
            } else {
                shoutCastPlayer.play()
            }
        } else {
            val selectedChannel = UnitedApp.instance.manager
                ?.selectedChannel
            val isPlaylist = selectedChannel?.isPlaylist ?: false
            // Dynamic streams and playlists resume with play alone; any other non-idle channel is
            // stopped before play is called.
            if (!isIdle && UnitedApp.instance.manager?.selectedGenre?.usesDynamicAudioStreams != true && !isPlaylist)
                shoutCastPlayer.stop()
            shoutCastPlayer.play()
        }

        // From idle, the caller sees a loading state until the player reports a song.
        if (isIdle) {
            onSongChanged.invoke(CurrentSong(loading = true))
        }
    }

    fun seekTo(position: Long) = shoutCastPlayer.seekTo(position)

    fun isPlaying() = shoutCastPlayer.isPlaying

    fun setCancellable(){
        shoutCastPlayer.setCancellable()
    }

    fun destroy() = shoutCastPlayer.destroy()
}
