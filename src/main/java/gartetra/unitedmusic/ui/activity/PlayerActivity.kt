/*
 * Full-screen player for the selected radio channel: it shows the current song's title, artist and
 * cover, a play/pause button, a circular progress bar, and menu actions for cast, favorite, share
 * and artist info. On creation it can start playback from a media search intent, then registers
 * itself with the radio manager as a song listener and shows a spinner until callbacks arrive.
 * onSongChanged fills the text, artwork and share message, and then calls onPlayerStateChanged so
 * the button matches playback. onDurationStateChanged drives the progress bar. The listener
 * registration and the related task started in onCreate are undone in onDestroy.
 */
package gartetra.unitedmusic.ui.activity

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation

import androidx.core.content.ContextCompat
import androidx.mediarouter.media.MediaRouter

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import it.mediaset.lab.sdk.UserEvent

import kotlinx.android.synthetic.main.activity_player.*
import kotlinx.coroutines.Job

import gartetra.unitedmusic.R
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.ext.genre as connectedGenre
import gartetra.unitedmusic.ext.getManager
import gartetra.unitedmusic.ext.getRadioManager
import gartetra.unitedmusic.ext.getSharedManager
import gartetra.unitedmusic.model.CurrentSong
import gartetra.unitedmusic.player.OnSongStateChanged
import gartetra.unitedmusic.utils.AndroidAutoUtils
import gartetra.unitedmusic.utils.FirebaseUtils
import gartetra.unitedmusic.utils.GlideRequestFailed
import gartetra.unitedmusic.utils.ProgressBarAnimation
import gartetra.unitedmusic.utils.WebtrekkUtils

import kotlin.math.min

/**
 * Open so subclasses can supply another layout through getLayout and change how the play control
 * is hidden, shown and updated.
 */
open class PlayerActivity : AbsModalActivity(),
    OnSongStateChanged {

    // region Variables

    private var menuFavorite: MenuItem? = null

    var jobRelated: Job? = null
    /**
     * Set only by onSongChanged when a channel is selected; while it is null, the share action
     * does nothing.
     */
    private var shareMessage: String? = null
    var currentSong: CurrentSong? = null
    var playing = false
    /**
     * The artwork URL last sent to imgCover, used to skip reloading an identical image;
     * loadPlaceHolder clears it.
     */
    var currentArtWork: String? = null
    /**
     * Passed to every progress animation; it stays null unless a subclass assigns it.
     */
    protected var progressAnimationListener: Animation.AnimationListener? = null

    // endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Synthetic view references such as toolbar resolve only after the content view is set, so
        // this must come first.
        setContentView(getLayout())
        toolbar.setNavigationIcon(R.drawable.icon_arrow_down)
        setSupportActionBar(toolbar)
        this.supportActionBar?.title= null

        // For media search intents the possibly null query is handed to AndroidAutoUtils together
        // with the manager.
        when (intent.action) {
            MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH, MediaStore.INTENT_ACTION_MEDIA_SEARCH -> {
                val query = intent?.getStringExtra(SearchManager.QUERY)
                AndroidAutoUtils.playFromSearchQuery(getManager(), query)
                if(getRadioManager()?.isPlaying() == true)
                    getRadioManager()?.play()
            }
        }

        // The button stays hidden behind the spinner until a song or player-state callback calls
        // showPlayer.
        hidePlayer()
        progress.visibility = View.VISIBLE

        // The matching removeSongListener call is in onDestroy.
        getRadioManager()?.registerSongListener(this)
        // Selecting the text views lets a marquee ellipsize, if the layout sets one, scroll long
        // titles.
        txtSong.isSelected = true
        txtAuthor.isSelected = true
        // Each tap hides the button and shows the spinner at once; the resulting state callback
        // reveals the button again.
        btnPlay.setOnClickListener {
            getRadioManager()?.let {radioManager ->
                hidePlayer()
                progress.visibility = View.VISIBLE
                if(radioManager.isPlaying())
                    radioManager.pause()
                else
                    radioManager.play()
            }
        }
        startRelatedTask()
        circularProgressBar.progress = 0
    }

    open fun hidePlayer() {
        btnPlay.hide()
    }

    open fun showPlayer() {
        btnPlay.show()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_player, menu)
        menuFavorite = menu?.findItem(R.id.btnFavorite)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val item = menu?.findItem(R.id.btnCast)
        // The cast icon is blue while a non-default media route is selected and accent-colored
        // otherwise; the tint is recomputed on every menu invalidation.
        item?.icon?.setTint(ContextCompat.getColor(this, if (!MediaRouter.getInstance(this).selectedRoute.isDefault) R.color.blue else R.color.colorAccent))
        refreshFavorite()
        return true
    }

    override fun onResume() {
        super.onResume()
        // Reruns onPrepareOptionsMenu so the cast tint and favorite star reflect changes made
        // while the screen was away.
        invalidateOptionsMenu()
    }

    /**
     * Before onCreateOptionsMenu runs, menuFavorite is null and this has no effect.
     */
    private fun refreshFavorite() {
        if (isFavorite())
            menuFavorite?.setIcon(R.drawable.icon_star_fill)
        else
            menuFavorite?.setIcon(R.drawable.icon_star_border)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.btnCast -> openCastPage()
            R.id.btnFavorite -> toggleFavorite()
            R.id.btnShare -> shareCurrentSong()
            R.id.btnWiki -> openArtistPage()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun shareCurrentSong() {
        // Tracking only happens when a channel is selected, but the chooser opens whenever a
        // message exists.
        shareMessage?.let {
            getManager()?.selectedChannel?.let {
                WebtrekkUtils.trackEvent(WebtrekkUtils.TrackingEvent.SHARE_CHANNEL)
                FirebaseUtils.sendSharedChannel(this, it)
            }
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_TEXT, it)
            intent.type = "text/plain"
            startActivity(Intent.createChooser(intent, resources.getText(R.string.share_with)))
        }
    }

    private fun openArtistPage() {
        currentSong?.let { startActivity(InfoActivity.getIntent(this, it)) }
    }

    private fun openCastPage() {
        // The cast page opens only after at least one song update has been received.
        if (currentSong != null)
            startActivity(CastActivity.getIntent(this))
    }

    /**
     * With a null song only the channel label and the share message change; the spinner stays
     * visible.
     */
    override fun onSongChanged(song: CurrentSong?) {
        Log.d(TAG, "onSongChanged $song")
        getManager()?.selectedChannel?.let {
            txtChannel.text = getString(R.string.channel_player, it.lcnId, it.name)
        }

        song?.let {
            currentSong = song

            // Three cases: still loading shows the placeholder; loaded but failed shows the
            // channel genre as the title, with no artist, plus the placeholder; loaded shows the
            // title and artist.
            if (!it.loading) {
                if (it.failedToLoad) {
                    txtAuthor.text = null
                    txtSong.text = getManager()?.selectedChannel?.genre
                    loadPlaceHolder()
                } else {
                    txtSong.text = it.title
                    txtAuthor.text = it.artist
                }

                // For example, the same artwork URL arriving twice loads once, a null artwork
                // shows the placeholder, and a Glide failure falls back to the placeholder.
                if (song.artwork != null && currentArtWork != song.artwork) {
                    currentArtWork = song.artwork

                    Glide.with(this)
                        .load(song.artwork)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .addListener(GlideRequestFailed {
                            loadPlaceHolder()
                        })
                        .into(imgCover)
                } else if(song.artwork == null){
                    loadPlaceHolder()
                }

                // A song that has finished loading shows the player's current state.
                onPlayerStateChanged(getRadioManager()?.isPlaying() == true)
            } else {
                loadPlaceHolder()
            }
            showPlayer()

            progress.visibility = View.GONE
        }

        getManager()?.selectedChannel?.let {
            // `failedToLoad != false` is also true for a null song, so a null, failed or loading
            // song gets the channel message and only a loaded song gets the song message.
            shareMessage = if (song?.failedToLoad != false || song?.loading == true)
                // The selected genre takes precedence, and the channel's own genre is used when it
                // is null.
                getString(R.string.share_channel, it.name, it.lcn.toString(), getManager()?.selectedGenre ?: it.genre)
            else
                getString(R.string.share_song, song?.title, song?.artist, it.name, it.lcn.toString(), it.genre)
        }
    }

    open fun getLayout() = R.layout.activity_player

    /**
     * Clearing currentArtWork makes the next real artwork reload even if its URL matches the one
     * shown before.
     */
    private fun loadPlaceHolder() {
        currentArtWork = null
        getManager()?.selectedChannel?.let {
            it.connectedGenre?.apply {
                // If the genre has no wallpaper, imgCover keeps whatever it showed.
                getWallPaper(this@PlayerActivity)?.let { wallpaper ->
                    try {
                        Glide.with(imgCover).load(wallpaper).transition(DrawableTransitionOptions.withCrossFade()).into(imgCover)
                    } catch (ex: Exception) {
                        // a failed placeholder load is ignored
                    }
                }
            }
        }
    }

    private fun isFavorite(): Boolean {
        // Both conditions are required, so a signed-out user never sees a filled star, even for a
        // stored favorite.
        return getSharedManager()?.isFavorite(getManager()?.selectedChannel?.lcn) == true && UnitedApp.instance.lastUser?.state() == UserEvent.State.LOGGED_IN
    }

    override fun onPlayerStateChanged(playing: Boolean) {
        Log.d(TAG, "onPlayerStateChanged currentPlaying: ${this.playing} new: $playing")
        this.playing = playing
        updatePlayerLayout(playing)
    }

    /**
     * When playing, the stop icon depends on whether the genre uses dynamic streams or the channel
     * is a playlist; when idle, the play icon is used. Passing false for updateBtnPlay leaves the
     * image untouched.
     */
    open fun updatePlayerLayout(playing: Boolean, updateBtnPlay: Boolean = true) {
        if (updateBtnPlay)
            btnPlay.setImageResource(
                if (playing)
                    if (getManager()?.selectedGenre?.usesDynamicAudioStreams == true)
                        R.drawable.icon_stop_player
                    else if (getManager()?.selectedChannel?.isPlaylist == true)
                        R.drawable.icon_stop_player
                    else
                        R.drawable.exo_icon_stop
                else
                    R.drawable.icon_play_player
            )

        // A missing service or song counts as loading through the null chain; either way the
        // button is shown and the spinner hidden.
        val isSongLoading = getRadioManager()?.getService()?.getCurrentSong()?.loading != false
        if (isSongLoading) {
            showPlayer()
            progress.visibility = View.GONE
        } else {
            showPlayer()
            progress.visibility = View.GONE
        }
    }

    override fun onDurationStateChanged(progress: Int, maxProgress: Int, realDuration: Long) {
        runOnUiThread {
            // The bar is visible only when progress and realDuration are both positive.
            circularProgressBar.visibility = if (progress > 0 && realDuration > 0) View.VISIBLE else View.INVISIBLE
        }
        circularProgressBar.max = maxProgress

        if (circularProgressBar.visibility == View.VISIBLE)
            // Progress is clamped to the max and animated over 500 ms; for example, progress 120
            // with max 100 animates to 100.
            ProgressBarAnimation.startAnimation(
                circularProgressBar,
                min(progress, maxProgress).toFloat(),
                500L,
                progressAnimationListener
            )
        else
            circularProgressBar.progress = 0
    }

    private fun toggleFavorite() {
        // The star is redrawn in the callback, after the shared toggleFavorite has run.
        toggleFavorite(constraintLayout, getManager()?.selectedChannel, true) {
            refreshFavorite()
        }
    }

    override fun onDestroy() {
        getRadioManager()?.removeSongListener(this)
        // This stops the task started in onCreate before the activity is torn down.
        stopRelatedTask()
        super.onDestroy()
    }

    companion object {
        const val TAG = "PlayerActivity"

        const val REQUEST_CODE = 1040
        const val SELECTED_CHANNEL = "SELECTED_CHANNEL"

        fun getIntent(context: Context): Intent {
            return Intent(context, PlayerActivity::class.java).apply {
                // With CLEAR_TOP, an existing instance in the task has the activities above it
                // finished instead of a new copy being stacked.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
            }
        }
    }
}
