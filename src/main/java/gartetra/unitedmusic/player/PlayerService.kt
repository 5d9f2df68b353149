/*
 * Runs a foreground Android service that owns a RadioPlayer and plays the genre and channel passed
 * in its start intent. It fans song, play-state and progress changes out to registered
 * OnSongStateChanged listeners. Callers start and bind it through the static startService, which
 * stores the intent and connection in the companion so that stopService can later unbind and stop
 * it. RadioPlayer callbacks update currentSong and forward it to listeners, while the SongProgress
 * callback keeps the player's reported playback position in sync. Posting the player notification
 * moves the service to the foreground, and cancelling it stops the service.
 */
package gartetra.unitedmusic.player

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder
import android.util.Log

import androidx.core.content.ContextCompat

import com.google.android.exoplayer2.ui.PlayerNotificationManager

import gartetra.unitedmusic.application.SongProgress
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.model.Channel
import gartetra.unitedmusic.model.CurrentSong
import gartetra.unitedmusic.model.Genre
import gartetra.unitedmusic.rti.model.PlaybackPreferenceResponse

class PlayerService : Service(), PlayerNotificationManager.NotificationListener {

    companion object {
        const val TAG = "PlayerService"
        /**
         * Shared by every caller; stopService acts on whatever the most recent startService stored
         * here.
         */
        private var playerIntent: Intent? = null
        private var mServiceConnection: ServiceConnection? = null

        private const val ARG_GENRE = "ARG_GENRE"
        private const val ARG_CHANNEL = "ARG_CHANNEL"

        private const val TRACKING_INTERVAL = 10_000
        /**
         * Builds the intent with the channel and genre extras, then starts and binds on a new
         * thread. The intent is returned at once, before the start and bind have run. The bind
         * flag 1 is Context.BIND_AUTO_CREATE.
         */
        fun startService(context: Context?, genre: Genre, channel: Channel, serviceConnection: ServiceConnection): Intent {
            Log.d(TAG, "Called startService")
            playerIntent = Intent(context, PlayerService::class.java)
            playerIntent?.putExtra(ARG_CHANNEL, channel)
            playerIntent?.putExtra(ARG_GENRE, genre)
            Thread(Runnable {
                context?.apply {
                    ContextCompat.startForegroundService(context, playerIntent!!)
                    bindService(playerIntent!!, serviceConnection, 1)
                    // stopService only unbinds after this assignment has run on the background
                    // thread.
                    mServiceConnection = serviceConnection
                }
            }).start()

            return playerIntent!!
        }

        /**
         * Clears the stored connection after unbinding, so a second call does not unbind again;
         * exceptions from unbinding are ignored. The service is then stopped through the last
         * stored intent.
         */
        fun stopService(context: Context?) {
            context?.apply {
                mServiceConnection?.let {
                    try {
                        context.unbindService(it)
                        mServiceConnection = null
                    } catch (e: Exception) {
                    }
                }

                playerIntent?.let {
                    context.stopService(it)
                }
            }
        }
    }


    private val binder = PlayerBinder()
    private var radioPlayer: RadioPlayer? = null
    private var currentSong: CurrentSong? = null
    private var channel: Channel? = null
    private var genre: Genre? = null
    /**
     * Converts the progress bar position into a playback time. For example, progress 30,
     * maxProgress 100 and realDuration 200000 give 60000, in realDuration's units.
     */
    private val songProgress = SongProgress { progress, maxProgress, realDuration ->
        val durationApprox = progress.toDouble() * realDuration / maxProgress
        radioPlayer?.apply {
            // Only a started player with a non-negative estimate is touched. With a stored
            // playbackTime of 50000, an estimate of 61000 differs by more than 10000 and is
            // stored, while 59000 is left alone.
            if (durationApprox >= 0 && started) {
                // Resync the reported playback position once it drifts beyond the tracking interval
                if (playbackTime == null || durationApprox - (playbackTime ?: 0.0) > TRACKING_INTERVAL || durationApprox - (playbackTime ?: 0.0) < -TRACKING_INTERVAL) {
                    try {
                        playbackTime = durationApprox
                        playbackInfo = PlaybackPreferenceResponse.PlaybackInfo.newInstance(durationApprox)
                    } catch (e: Exception) {
                    }
                }
            }
        }
        // Listeners are told about progress on every tick, whether or not the position was
        // resynced.
        listeners.forEach {
            it.onDurationStateChanged(progress, maxProgress, realDuration)
        }
    }
    /**
     * Kept in insertion order and allows duplicates, so a listener added twice receives each event
     * twice.
     */
    private val listeners = mutableListOf<OnSongStateChanged>()
    fun getChannel(): Channel? {
        return channel
    }

    fun getCurrentSong(): CurrentSong? {
        return this.currentSong
    }

    fun setCurrentSong(currentSong: CurrentSong?) {
        this.currentSong = currentSong
    }

    fun getRadioPlayer(): RadioPlayer? {
        return this.radioPlayer
    }

    fun setRadioPlayer(radioPlayer: RadioPlayer?) {
        this.radioPlayer = radioPlayer
    }

    /**
     * After adding the new listeners, replays the current play state and song to every listener.
     * Listeners that were already registered receive these events again.
     */
    fun fillQueue(queue: List<OnSongStateChanged>) {
        listeners.addAll(queue)
        onSongStateChanged(radioPlayer?.isPlaying() ?: false)
        onSongChanged(currentSong)
    }

    fun isPlaying(): Boolean {
        return radioPlayer?.isPlaying() ?: false
    }

    /**
     * Gives the new listener the current song and play state right away, so it does not wait for
     * the next change.
     */
    fun registerSongListener(onSongChanged: OnSongStateChanged) {
        listeners.add(onSongChanged)
        onSongChanged.onSongChanged(currentSong)
        onSongChanged.onPlayerStateChanged(radioPlayer?.isPlaying() ?: false)
    }

    fun removeSongListener(onSongChanged: OnSongStateChanged) {
        listeners.remove(onSongChanged)
    }

    /**
     * Progress tracking gets the underlying player only when the selected genre uses dynamic audio
     * streams or the selected channel is a playlist. A null manager, genre or channel counts as
     * neither.
     */
    private fun onSongChanged(song: CurrentSong?) {
        if (UnitedApp.instance.manager
                ?.selectedGenre?.usesDynamicAudioStreams != true &&
            UnitedApp.instance.manager
                ?.selectedChannel?.isPlaylist != true
        ) {
            songProgress.player = null
        } else {
            songProgress.player = radioPlayer?.shoutCastPlayer?.player
        }
        songProgress.currentSong = song
        listeners.forEach {
            it.onSongChanged(song)
        }
    }

    private fun onSongStateChanged(isPlaying: Boolean) {
        listeners.forEach {
            it.onPlayerStateChanged(isPlaying)
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    /**
     * Reads the genre and channel extras on every start, and playback begins only when both are
     * present. With START_STICKY the system may restart the service with a null intent, in which
     * case nothing plays.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        this.genre = intent?.getParcelableExtra(ARG_GENRE)
        this.channel = intent?.getParcelableExtra(ARG_CHANNEL)

        // Local copies let the compiler smart-cast the mutable properties to non-null.
        val genre = genre
        val channel = channel
        if (genre != null && channel != null) {
            radioPlayer?.playChannel(baseContext, genre, channel)
        }
        return START_STICKY
    }

    override fun onCreate() {
        Log.d(TAG, "Service Successfully Created")
        // The player is created here, before onStartCommand can run, so playChannel finds it set.
        // The song callback stores the song before forwarding it, so listeners that register later
        // receive it.
        radioPlayer = RadioPlayer(baseContext, {
            currentSong = it
            Log.d(TAG, "PlayerService onSongChanged $this")
            onSongChanged(it)
        }, { isPlaying: Boolean, _: Int ->
            Log.d(TAG, "OnPLayerStateChanged onSongChanged $this")
            onSongStateChanged(isPlaying)
        }, this)
    }

    override fun onDestroy() {
        radioPlayer?.destroy()
        super.onDestroy()
    }

    /**
     * When the app's task is removed, the stream stops, the foreground notification is removed and
     * the service ends.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.d(TAG, "onTaskRemoved")
        UnitedApp.instance.alreadyAnimated = false
        radioPlayer?.shoutCastPlayer?.stop()
        stopForeground(true)
        stopSelf()
    }

    override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
        stopForeground(true)
        stopSelf()
    }

    /**
     * Posting the player notification is what moves the service into the foreground state that
     * startForegroundService requires.
     */
    override fun onNotificationPosted(
        notificationId: Int,
        notification: Notification,
        ongoing: Boolean
    ) {
        Log.d(TAG, "onNotificationStarted")
        startForeground(notificationId, notification)
    }

    /**
     * Bound clients in the same process use this to reach the service instance directly.
     */
    inner class PlayerBinder : Binder() {
        val service: PlayerService
            get() = this@PlayerService
    }
}
