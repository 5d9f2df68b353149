/*
 * Wraps a bound PlayerService so callers can start channels and control playback without waiting
 * for the connection. playChannel stops any earlier service intent and starts a new one bound
 * through mConnection. Once connected, mBoundService holds the service, and play, pause, seekTo
 * and the getters reach the player through it. Until then those calls do nothing and return null
 * or false. Song listeners registered before the connection wait in listenersQueue, are handed to
 * the service on connect, and the queue is then emptied.
 */
package gartetra.unitedmusic.application.manager

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import android.widget.Toast
import gartetra.unitedmusic.R
import gartetra.unitedmusic.model.Channel
import gartetra.unitedmusic.model.Genre
import gartetra.unitedmusic.player.OnSongStateChanged
import gartetra.unitedmusic.player.PlayerService
import gartetra.unitedmusic.player.ShoutCastPlayerForAuto

class RadioManager(val context: Context) {

    // region variables

    private var mBoundService: PlayerService? = null
    private var playerIntent: Intent? = null
    /**
     * Holds listeners only while no service is bound; after connecting, listeners go straight to
     * the service.
     */
    private var listenersQueue = mutableListOf<OnSongStateChanged>()

    // endregion

    // region methods

    private val mConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The binder is assumed to be PlayerService.PlayerBinder; any other binder type throws
            // ClassCastException here.
            mBoundService = (service as PlayerService.PlayerBinder).service
            Log.d(TAG, "Service connected queue ${listenersQueue.size}")
            mBoundService?.fillQueue(listenersQueue)
            // Clearing stops the same listeners from being handed over again if the service
            // reconnects later.
            listenersQueue.clear()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            mBoundService = null
        }
    }

    fun playChannel(genre: Genre, channel: Channel) {
        // The earlier service is stopped first, so only one player service runs when switching
        // channels.
        if (playerIntent != null) {
            context.stopService(playerIntent)
        }

        // A playlist channel is refused while a cast client is attached: the user sees a toast,
        // the cast client is disconnected, and no service is started.
        if (channel.isPlaylist) {
            if (getShoutCast()?.hasCastClient() == true) {
                Toast.makeText(context, R.string.cast_service_unavailable, Toast.LENGTH_LONG).show()
                getShoutCast()?.disconnectCastClient()
                return
            }
        }

        playerIntent = PlayerService.startService(context, genre, channel, mConnection)

    }

    fun getChannel(): Channel? = mBoundService?.getChannel()

    fun play() {
        mBoundService?.getRadioPlayer()?.play()
    }

    fun pause() {
        mBoundService?.getRadioPlayer()?.pause()
    }

    fun seekTo(position: Long) {
        mBoundService?.getRadioPlayer()?.seekTo(position)
    }

    fun isPlaying(): Boolean = mBoundService?.isPlaying() == true

    fun destroy() {
        // The ShoutCast player is destroyed before its service is stopped, while getService still
        // returns the bound instance.
        getService()?.getRadioPlayer()?.shoutCastPlayer?.destroy()
        if (playerIntent != null)
            context.stopService(playerIntent)

        getService()?.stopSelf()
    }

    fun getService(): PlayerService? = mBoundService

    fun getShoutCast(): ShoutCastPlayerForAuto? = getService()?.getRadioPlayer()?.shoutCastPlayer

    /**
     * Before connection the listener is queued; after connection it is registered directly with
     * the service.
     */
    fun registerSongListener(onSongChanged: OnSongStateChanged) {
        if (getService() == null) {
            listenersQueue.add(onSongChanged)
        } else {
            getService()?.registerSongListener(onSongChanged)
        }
    }

    fun removeSongListener(onSongChanged: OnSongStateChanged) {
        if (getService() == null) {
            // Removal mirrors registration, so a listener added before the service connected can
            // still be dropped from the queue.
            listenersQueue.remove(onSongChanged)
        } else {
            getService()?.removeSongListener(onSongChanged)
        }
    }

    // endregion

    companion object {
        const val TAG = "RadioManager"
    }

}
