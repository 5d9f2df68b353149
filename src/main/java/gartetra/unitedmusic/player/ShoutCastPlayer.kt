/*
 * Wraps an ExoPlayer that plays streamed audio, shows it in a media notification, and mirrors
 * playback to a Cast receiver while a cast session exists. Callers pass in either a playlist
 * through loadPlaylist or a single URL through changeUrl. Both build progressive media sources
 * from one shared factory, remember the stream URL, send channel metadata to the cast client and
 * start playback. ICY metadata from the stream is parsed off the main thread into a CurrentSong
 * and reported through onSongChanged, while setCurrentSong loads artwork and refreshes the
 * notification and cast metadata. Reading castClient has a side effect: it mutes the local player
 * while a remote client exists and restores the volume once none is found, and the session
 * listener stays registered only while muted.
 */
package gartetra.unitedmusic.player

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.TextUtils
import android.util.Log

import androidx.mediarouter.media.MediaRouter

import com.adswizz.sdk.AdswizzSDK
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata as CastMediaMetadata
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import gartetra.unitedmusic.R
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.model.CurrentSong
import gartetra.unitedmusic.player.shoutcast.SimpleControlDispatcher
import gartetra.unitedmusic.rti.model.PlaylistItem
import gartetra.unitedmusic.rti.network.MusicClient
import gartetra.unitedmusic.ui.activity.MainActivity

/**
 * Owns the player, the notification manager and the cast bookkeeping; notificationListener is
 * handed to the notification builder only when it is non-null.
 */
@Suppress("MemberVisibilityCanBePrivate", "unused")
open class ShoutCastPlayer(
    val context: Context,
    notificationListener: PlayerNotificationManager.NotificationListener?
) {

    companion object {
        private const val TAG = "ShoutCastPlayer"
        /**
         * The id and channel passed to the PlayerNotificationManager builder in init.
         */
        const val NOTIFICATION_ID = 1001
        const val CHANNEL_ID = "united_channel"
    }

    /**
     * Supplies the notification's title, text, large icon and tap intent, all read from
     * songParser.currentSong and the artwork fields.
     */
    private val descriptionAdapter: DescriptionAdapter

    /**
     * True only between mutePlayer and unmutePlayer; both check it, so the volume is saved once
     * and restored once per cast session.
     */
    var isMuted: Boolean = false
    /**
     * Volume before muting; it is nullable because audioComponent may be null, and unmutePlayer
     * falls back to 0f in that case.
     */
    private var lastVolumeLevel: Float? = 0.0f
    /**
     * Large icon for the notification; while null, DescriptionAdapter shows defaultArtWork
     * instead.
     */
    var currentArtwork: Bitmap? = null
    var defaultAutoArtWork: Bitmap? = null
    /**
     * Decoded in init from the placeholder drawable and used whenever no song artwork is loaded.
     */
    var defaultArtWork: Bitmap? = null

    var playerNotificationManager: PlayerNotificationManager? = null
    /**
     * Undecorated URL of the current stream, used for AdswizzSDK.onPlay and decorated again each
     * time cast media info is built.
     */
    private var streamingUrl: String? = null
    val player: ExoPlayer
    /**
     * Built at the end of init over the OkHttp or default HTTP data source, and shared by
     * loadPlaylist and changeUrl.
     */
    private val mediaSourceFactory: ProgressiveMediaSource.Factory

    private val castSessionListener = SessionManagerListenerImpl()

    //Chromecast data
    private var lastCastInfo: MediaLoadRequestData? = null

    /**
     * Receives parsed songs from ICY metadata, playlist transitions and songParser, and receives
     * null from destroy.
     */
    var onSongChanged: ((CurrentSong?) -> Unit)? = null
    /**
     * Gets this class's isPlaying rather than ExoPlayer's playWhenReady, so it reports false while
     * buffering.
     */
    var onPlayerStateChanged: ((isPlaying: Boolean, playerState: Int) -> Unit)? = null
    var onPlayerPositionChanged: ((Int) -> Unit)? = null

    /**
     * Holds the most recent ICY parse, so it can be cancelled when a newer ICY entry arrives
     * before it finishes.
     */
    internal var parserJob: Deferred<CurrentSong?>? = null

    /**
     * The parser's callback stores the song through setCurrentSong, which also writes
     * songParser.currentSong, then notifies listeners.
     */
    protected val songParser = SongParser(context) { song ->
        setCurrentSong(song)
        onSongChanged?.invoke(song)
    }

    /**
     * The last list of sources that was built; play() reuses it to prepare again after stop()
     * leaves the player idle.
     */
    private var mediaSources: List<MediaSource>? = null

    /**
     * The notification manager is built before the player exists; the player is attached later
     * through setPlayer in the apply block.
     */
    init {
        descriptionAdapter = DescriptionAdapter()

        val builder = PlayerNotificationManager.Builder(
            context,
            NOTIFICATION_ID,
            CHANNEL_ID
        )

        setCancellable()
        builder.setMediaDescriptionAdapter(descriptionAdapter)

        // The listener is optional, so the builder keeps its default when none is given.
        notificationListener?.let { builder.setNotificationListener(it) }

        playerNotificationManager = builder.build()
        defaultArtWork =
            BitmapFactory.decodeResource(context.resources, R.drawable.placeholder_player)

        // Music content with media usage; passing true to setAudioAttributes makes ExoPlayer
        // handle audio focus.
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(C.CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
            .build()

        player =
            SimpleExoPlayer.Builder(context)
                .build()
                .apply {
                    setAudioAttributes(audioAttributes, true)
                    // Only IcyInfo entries are handled; each entry replaces any parse still
                    // running for an earlier one.
                    addMetadataOutput { metadata: Metadata ->
                        for (i in 0 until metadata.length()) {
                            when (val entry = metadata[i]) {
                                is IcyInfo -> {
                                    parserJob?.cancel()
                                    // Parsing runs on GlobalScope's default dispatcher, using the
                                    // format last set by loadPlaylist or changeUrl.
                                    val job = GlobalScope.async {
                                        SongParser.parseSongWithMetaInfo(entry.title, songParser.metaDataFormat)
                                    }
                                    parserJob = job
                                    // Results are delivered on the main thread. A job cancelled by
                                    // a newer entry throws at await and never delivers. This path
                                    // calls onSongChanged directly and does not call
                                    // setCurrentSong.
                                    GlobalScope.launch(Dispatchers.Main) {
                                        val data = job.await()
                                        if (!job.isCancelled) {
                                            if (data != null) onSongChanged?.invoke(data)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    addListener(object : Player.Listener {
                        override fun onPlayerStateChanged(
                            playWhenReady: Boolean,
                            playbackState: Int
                        ) {
                            onPlayerStateChanged?.invoke(this@ShoutCastPlayer.isPlaying, playbackState)
                        }

                        // Only playlist items built by loadPlaylist carry artist and title; items
                        // from changeUrl have neither, so nothing is reported for them. Both
                        // fields must be non-empty.
                        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                            mediaItem?.mediaMetadata?.let {
                                val artist = it.artist
                                if (artist != null && artist.isNotEmpty() &&
                                    it.title?.isNotEmpty() == true
                                ) {
                                    onSongChanged?.invoke(
                                            CurrentSong(
                                                artist.toString(),
                                                it.title.toString()
                                            )
                                    )
                                }
                            }

                        }
                    })
                }

        // Uses the shared OkHttp client from MusicClient when there is one; otherwise it uses the
        // default HTTP factory with 8000 ms connect and read timeouts and cross-protocol redirects
        // allowed.
        val httpDataSourceFactory =
            MusicClient.getClient()?.let {
                OkHttpDataSourceFactory(
                    it,
                    Util.getUserAgent(
                        context,
                        context.applicationInfo.name
                    )
                )
            } ?: DefaultHttpDataSourceFactory(
                Util.getUserAgent(
                    context,
                    context.applicationInfo.name
                ), null, 8000, 8000, true
            )

        // The default factory handles non-HTTP URIs itself and sends HTTP ones to the factory
        // above.
        val dataSourceFactory = DefaultDataSourceFactory(
            context, null,
            httpDataSourceFactory
        )
        mediaSourceFactory = ProgressiveMediaSource.Factory(dataSourceFactory)

        // The notification shows play and pause only, with no chronometer, no next or previous
        // buttons, and a colorized black background.
        playerNotificationManager?.apply {
            setUsePlayPauseActions(true)
            setUseChronometer(false)
            setColor(Color.BLACK)
            setColorized(true)
            setCancellable()
            setUseNextAction(false)
            setUsePreviousAction(false)
            setPlayer(player)
            // Routes notification buttons through this class, so the cast client and the ad SDK
            // change state together with the local player.
            setControlDispatcher(object : SimpleControlDispatcher() {
                // The button asks for play or pause through playWhenReady, also while buffering.
                // Returning true marks the action handled.
                override fun dispatchSetPlayWhenReady(player: Player, playWhenReady: Boolean): Boolean {
                    if (playWhenReady) {
                        play()
                    } else {
                        pause()
                    }
                    return true
                }

                // Runs the base stop and then this class's stop, which also stops the cast client
                // and notifies AdswizzSDK.
                override fun dispatchStop(player: Player, reset: Boolean): Boolean {
                    val dispatched = super.dispatchStop(player, reset)
                    this@ShoutCastPlayer.stop()
                    return dispatched
                }
            })
        }
    }

    /**
     * Reading castClient mutes or unmutes the local player as a side effect, so this check can
     * change the volume.
     */
    fun hasCastClient(): Boolean {
        return castClient != null
    }

    /**
     * Selecting the default route moves output away from the cast device; if no default route is
     * listed, nothing happens.
     */
    fun disconnectCastClient() {
        MediaRouter.getInstance(UnitedApp.instance)?.let { mediaRouter ->
            val defRoute = mediaRouter.routes.firstOrNull { it.isDefault } ?: return@let
            mediaRouter.selectRoute(defRoute)
        }
    }

    /**
     * Any exception from CastContext counts as no client. Every read syncs the mute state: a
     * client mutes the local audio, and no client restores it.
     */
    private val castClient: RemoteMediaClient?
        get() {
            val client: RemoteMediaClient? = try {
                CastContext.getSharedInstance(context).sessionManager.currentCastSession?.remoteMediaClient
            } catch (_: Exception) {
                null
            }
            if (client == null) {
                unmutePlayer()
            } else {
                mutePlayer()
            }
            return client
        }

    val duration: Long
        get() = player.duration

    val isPlaying: Boolean
        get() = player.playWhenReady && player.playbackState == ExoPlayer.STATE_READY


    /**
     * Registers the session listener while muted, so that onSessionEnded can restore the volume
     * even if castClient is not read again.
     */
    private fun mutePlayer() {
        if (!isMuted) {
            CastContext.getSharedInstance(context).sessionManager.addSessionManagerListener(castSessionListener)
            lastVolumeLevel = player.audioComponent?.volume
            player.audioComponent?.volume = 0f
            isMuted = true
        }
    }

    /**
     * Restores the saved volume and stops listening for session events; a null saved level becomes
     * 0f.
     */
    fun unmutePlayer() {
        if (isMuted) {
            CastContext.getSharedInstance(context).sessionManager.removeSessionManagerListener(castSessionListener)
            player.audioComponent?.volume = lastVolumeLevel ?: 0f
            isMuted = false
        }
    }

    /**
     * Items with a null or empty audio URL are dropped. Example: three items with one missing
     * audio give two sources, streamingUrl comes from the first, and REPEAT_MODE_ALL loops both.
     */
    fun loadPlaylist(playlist: List<PlaylistItem>, metaDataFormat: String?) {
        try {
            songParser.metaDataFormat = metaDataFormat
            mediaSources = playlist.filter {it.getAudio().isNullOrEmpty().not()}.map { playlistItem ->
                mediaSourceFactory.createMediaSource(
                    MediaItem.Builder()
                        .setUri(Uri.parse(playlistItem.getAudio()))
                        .setMediaMetadata(MediaMetadata.Builder()
                            .setArtist(playlistItem.artist)
                            .setTitle(playlistItem.title)
                            .build())
                        .build())
            }
            // With no usable items the player keeps its previous sources, but cast data is still
            // sent and play() still runs.
            if (mediaSources?.isNotEmpty() == true) {
                streamingUrl = "${mediaSources?.first()?.mediaItem?.playbackProperties?.uri}"
                player.setMediaSources(mediaSources!!)
                player.prepare()
                player.repeatMode = Player.REPEAT_MODE_ALL
            }
            // Cast data goes out before play(), so play() can resume a paused receiver that is
            // already loaded.
            loadChannelCastData()
            play()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The player gets the AdswizzSDK-decorated URL while streamingUrl keeps the raw one, so every
     * later decoration starts again from the raw URL. A null or empty result skips everything
     * except setting the format.
     */
    fun changeUrl(url: String?, metaDataFormat: String?) {
        try {
            songParser.metaDataFormat = metaDataFormat
            val decoratedUrl = if (AdswizzSDK.isInitialized()) AdswizzSDK.decorateURL(url) else url
            if (!TextUtils.isEmpty(decoratedUrl)) {
                mediaSources = listOf(mediaSourceFactory.createMediaSource(
                    MediaItem.fromUri(Uri.parse(decoratedUrl))
                ))
                // Resets the position to the start of the new stream.
                player.setMediaSources(mediaSources!!, true)
                player.prepare()
                // A single live stream has nothing to repeat.
                player.repeatMode = Player.REPEAT_MODE_OFF
                this.streamingUrl = url
                Log.d(TAG, "Trying to load url $url decorated $decoratedUrl")
                loadChannelCastData()
                play()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * After stop() the player is idle, so the saved sources are set and prepared again.
     * AdswizzSDK.onPlay fires only when not already playing, but a paused cast client is resumed
     * either way.
     */
    fun play() {
        if (!isPlaying) {
            if (playBackState == Player.STATE_IDLE) {
                mediaSources?.let {
                    player.setMediaSources(it)
                    player.prepare()
                }
            }
            player.playWhenReady = true
            AdswizzSDK.onPlay(streamingUrl)
        }
        // Each castClient read here also refreshes the mute state.
        if (castClient?.isPaused == true) {
            castClient?.play()
        }
    }

    /**
     * Seeks both the local player and the receiver; any exception is ignored.
     */
    fun seekTo(position: Long) {
        try {
            player.seekTo(position)
            castClient?.seek(position)
        } catch (e: Exception) {

        }
    }

    /**
     * Only a non-empty song is stored. Null artwork clears the icon, fixedPlaceholder true keeps
     * the current icon, and otherwise Glide loads the artwork at the notification large-icon
     * height.
     */
    fun setCurrentSong(song: CurrentSong?, fixedPlaceholder: Boolean = false) {
        if (song?.isNotEmpty() == true) {
            songParser.currentSong = song
            if (song.artwork == null) {
                currentArtwork = null
            } else if (!fixedPlaceholder) {
                // Cleared first, so the notification shows the default artwork until the new
                // bitmap arrives.
                currentArtwork = null
                try {
                    Glide.with(context)
                            .asBitmap()
                            .load(song.artwork)
                            .override(context.resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_height))
                        .into(object : CustomTarget<Bitmap>() {
                            override fun onResourceReady(
                                    resource: Bitmap,
                                    transition: Transition<in Bitmap>?
                            ) {
                                // When the bitmap arrives, it rebuilds the notification and sends
                                // the metadata again, this time with the artwork URL.
                                currentArtwork = resource
                                reloadPlayer()

                                updateMetadata(createSongInfoData(song), song.artwork)
                            }

                            override fun onLoadCleared(placeholder: Drawable?) {
                            }
                        })
                } catch (e: GlideException) {
                    e.printStackTrace()
                }
            }
            // Refreshes the notification right away, so the title and artist update before any
            // artwork loads.
            reloadPlayer()
        }
        // Runs for empty or null songs too, passing createSongInfoData(null) and the artwork if
        // any.
        updateMetadata(
            if (song?.isNotEmpty() == true) createSongInfoData(song) else createSongInfoData(null),
            song?.artwork
        )
    }

    /**
     * invalidate rebuilds the notification from descriptionAdapter, and setPlayer attaches the
     * player again.
     */
    fun reloadPlayer() {
        playerNotificationManager?.apply {
            invalidate()
            setPlayer(player)
        }
    }

    /**
     * Sends to the receiver only while the local player isPlaying and a cast client exists;
     * reading castClient here also mutes the local player.
     */
    open fun updateMetadata(song: SongData?, iconUrl: String? = null) {
        val castMetadata =
            CastMediaMetadata(CastMediaMetadata.MEDIA_TYPE_MUSIC_TRACK).apply {
                putString(CastMediaMetadata.KEY_TITLE, song?.title ?: "")
                putString(CastMediaMetadata.KEY_SUBTITLE, song?.subtitle ?: "")
                if (iconUrl != null) addImage(WebImage(Uri.parse(iconUrl)))
            }
        val decoratedUrl = if (AdswizzSDK.isInitialized()) AdswizzSDK.decorateURL(streamingUrl) else streamingUrl
        if (decoratedUrl != null) {
            val mediaInfo = MediaInfo.Builder(decoratedUrl)
                .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                .setContentType("audio/mp4").apply {
                    setMetadata(castMetadata)
                }.build()
            val castInfo =  MediaLoadRequestData.Builder()
                .setMediaInfo(mediaInfo)
                .setAutoplay(true).build()

            if (isPlaying) {
                val client = castClient
                if (client != null) {
                    try {
                        if (client.currentItem != null) {
                            // Same stream on the receiver: reload only when the metadata changed
                            if (client.currentItem?.media?.contentId?.substringBefore("?").equals(mediaInfo.contentId.substringBefore("?"))) {
                                val lastMetadata = lastCastInfo?.mediaInfo?.metadata
                                // Reloads when nothing was sent before or the metadata differs;
                                // loadCastData then compares the full media info again.
                                if (lastCastInfo == null || (lastMetadata != null && lastMetadata != castInfo.mediaInfo?.metadata)) {
                                    loadCastData(castInfo)
                                }
                            } else {
                                loadCastData(castInfo)
                            }
                        } else if (!client.isBuffering) { // We are not already buffering so we can load
                            loadCastData(castInfo)
                        }
                    } catch (e: Exception) {
                        loadCastData(castInfo)
                    }
                }
            }
        }
    }

    /**
     * Uses the selected channel's name as both title and subtitle, with no image, and sends it
     * only when a cast client exists.
     */
    private fun loadChannelCastData() {
        val castMetadata =
            CastMediaMetadata(CastMediaMetadata.MEDIA_TYPE_MUSIC_TRACK).apply {
                putString(CastMediaMetadata.KEY_TITLE, UnitedApp.instance.manager?.selectedChannel?.name ?: "")
                putString(CastMediaMetadata.KEY_SUBTITLE, UnitedApp.instance.manager?.selectedChannel?.name ?: "")
            }
        val decoratedUrl = if (AdswizzSDK.isInitialized()) AdswizzSDK.decorateURL(streamingUrl) else streamingUrl
        if (decoratedUrl != null) {
            val mediaInfo = MediaInfo.Builder(decoratedUrl)
                .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                .setContentType("audio/mp4").apply {
                    setMetadata(castMetadata)
                }.build()
            val castInfo =  MediaLoadRequestData.Builder()
                .setMediaInfo(mediaInfo)
                .setAutoplay(true).build()
            if (castClient != null) {
                loadCastData(castInfo)
            }
        }
    }

    /**
     * Skips a request equal to the last one sent, which avoids restarting the receiver on repeated
     * calls; the first request always loads.
     */
    private fun loadCastData(castInfo: MediaLoadRequestData?) {
        val lastMediaInfo = lastCastInfo?.mediaInfo
        if (castInfo != null && (lastCastInfo == null || (lastMediaInfo != null && lastMediaInfo != castInfo.mediaInfo))) {
            castClient?.load(castInfo)
            lastCastInfo = castInfo
        }
    }

    /**
     * Pauses locally, notifies AdswizzSDK and pauses the receiver.
     */
    fun pause() {
        player.playWhenReady = false
        AdswizzSDK.onPauseOrOnStopPlayingAd()
        castClient?.pause()
    }

    /**
     * player.stop leaves the player in STATE_IDLE, which is what makes play() prepare the saved
     * sources again.
     */
    fun stop() {
        player.playWhenReady = false
        player.stop()
        castClient?.stop()
        AdswizzSDK.onStop()
    }

    fun setCancellable() {
    }

    /**
     * Clears listeners' song with null, ends the cast session with casting stopped, detaches the
     * notification and releases the player; the instance cannot play afterwards.
     */
    open fun destroy() {
        onSongChanged?.invoke(null)
        player.stop()
        CastContext.getSharedInstance(context).sessionManager.endCurrentSession(true)
        CastContext.getSharedInstance(context).sessionManager.removeSessionManagerListener(castSessionListener)
        playerNotificationManager?.setPlayer(null)
        player.release()
    }

    val playBackState: Int
        get() = player.playbackState

    /**
     * Returns null here, so cast metadata gets empty title and subtitle unless a subclass
     * overrides this.
     */
    open fun createSongInfoData(song: CurrentSong?): SongData? {
        return null
    }

    /**
     * Only onSessionEnded acts; the other callbacks are no-ops.
     */
    private inner class SessionManagerListenerImpl : SessionManagerListener<Session> {
        override fun onSessionStarting(session: Session) {}
        override fun onSessionStarted(session: Session, sessionId: String) {}

        override fun onSessionStartFailed(session: Session, error: Int) {}
        override fun onSessionEnding(session: Session) {}
        /**
         * Restores local volume once the receiver session is gone.
         */
        override fun onSessionEnded(session: Session, error: Int) {
            unmutePlayer()
        }

        override fun onSessionResuming(session: Session, sessionId: String) {}
        override fun onSessionResumed(session: Session, wasSuspended: Boolean) {}

        override fun onSessionResumeFailed(session: Session, error: Int) {}
        override fun onSessionSuspended(session: Session, reason: Int) {}
    }

    inner class SongData constructor(val title: String?, val subtitle: String?, val icon: Bitmap?)

    inner class DescriptionAdapter : PlayerNotificationManager.MediaDescriptionAdapter {
        override fun createCurrentContentIntent(player: Player): PendingIntent? {
            val intent = Intent(context, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            // The tap brings MainActivity to the front; FLAG_IMMUTABLE is required on newer
            // Android versions.
            return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        }

        /**
         * Reads songParser.currentSong, which only setCurrentSong writes, so ICY results delivered
         * straight to onSongChanged do not appear here.
         */
        override fun getCurrentContentText(player: Player): String? {
            val currentSong = songParser.currentSong
            return currentSong?.artist
        }

        override fun getCurrentContentTitle(player: Player): String {
            val currentSong = songParser.currentSong
            return currentSong?.title ?: ""
        }

        /**
         * Returns synchronously and never uses the callback; falls back to the placeholder bitmap.
         */
        override fun getCurrentLargeIcon(
            player: Player,
            callback: PlayerNotificationManager.BitmapCallback
        ): Bitmap? {
            return currentArtwork ?: defaultArtWork
        }
    }
}
