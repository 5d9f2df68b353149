/*
 * Implements a bottom mini player bar that follows the radio manager's song, player-state and
 * progress callbacks. A host calls init once the child views exist, then registerListener to
 * subscribe, and the view unsubscribes itself when detached from the window. The first non-null
 * song slides the bar up by its own height and reports that height through OnVisibilityChanged.
 * Each song shows an "artist - title" line and cover art. Three fields persist across callbacks:
 * isVisible limits the slide-in to once, currentArtWork prevents reloading the same image, and
 * showPlayPause decides whether the button is revealed.
 */
package gartetra.unitedmusic.ui.widget

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import gartetra.unitedmusic.R
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.ext.genre as connectedGenre
import gartetra.unitedmusic.ext.getManager
import gartetra.unitedmusic.ext.getPlayerService
import gartetra.unitedmusic.ext.getRadioManager
import gartetra.unitedmusic.model.CurrentSong
import gartetra.unitedmusic.player.OnSongStateChanged
import gartetra.unitedmusic.utils.GlideRequestFailed
import gartetra.unitedmusic.utils.ProgressBarAnimation

class MiniPlayer : RelativeLayout, OnSongStateChanged {

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Receives the pixel height the bar slid up by, so a host can add a matching margin to its own
     * content.
     */
    interface OnVisibilityChanged {
        fun onVisibilityChanged(margin: Double)
    }

    var onVisibilityChanged: OnVisibilityChanged? = null
    /**
     * Set on the first slide-in and never reset in this class, so the slide-up animation and the
     * callback run at most once per instance.
     */
    private var isVisible = false
    /**
     * URL of the artwork shown or loading. onSongChanged compares against it to skip reloading an
     * identical image, and a failed load clears it.
     */
    var currentArtWork: String? = null

    private var showPlayPause = true

    /**
     * Lazy, so resources are read on first use rather than during construction.
     */
    private val dimenHeight by lazy {
        resources.getDimensionPixelOffset(R.dimen.mini_player_height).toDouble()
    }

    /**
     * Needs the child views to be inflated, because every lookup goes through findViewById. The
     * player service's playing state picks the action, and a null service counts as not playing,
     * so a tap then requests play.
     */
    fun init(onExpandPlayer: () -> Unit) {
        findViewById<ImageButton>(R.id.btnPlayPause).setOnClickListener {
            val isPlaying = getPlayerService()?.isPlaying() == true
            if (!isPlaying)
                getRadioManager()?.play()
            else
                getRadioManager()?.pause()
        }

        findViewById<ImageButton>(R.id.btnArrowUp).setOnClickListener {
            onExpandPlayer()
        }

        setOnClickListener {
            onExpandPlayer()
        }
        // The progress bar and button stay hidden until the first song arrives through showSong.
        findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
        findViewById<ImageButton>(R.id.btnPlayPause).visibility = View.GONE
    }

    fun showPlayPause(show: Boolean) {
        showPlayPause = show
        // INVISIBLE rather than GONE keeps the button's layout space when it is hidden.
        findViewById<ImageButton>(R.id.btnPlayPause).visibility = if (show) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Null songs are ignored. The text refreshes on every call, but the translation by minus
     * dimenHeight runs only once: a 64px height moves the bar up 64px.
     */
    private fun setSong(song: CurrentSong?) {
        song?.let {
            showSong(song)

            if (isVisible) return
            isVisible = true
            animate().setStartDelay(0).setDuration(250).translationYBy(-dimenHeight.toFloat())
                .start()

            onVisibilityChanged?.onVisibilityChanged(dimenHeight)
        }
    }

    private fun setLoading() {
        post {
            findViewById<ScrollingTextView>(R.id.txtSong).text = null
            findViewById<ImageButton>(R.id.btnPlayPause).visibility = View.GONE
            findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.btnArrowUp).visibility = View.GONE
        }
    }

    private fun showSong(song: CurrentSong) {
        // post runs the view changes on the UI thread, whichever thread delivered the callback.
        post {
            findViewById<ImageButton>(R.id.btnArrowUp).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
            if (song.loading.not()) {

                // Falls back to the selected channel's genre and name when artist or title is null
                // or empty. For example, artist "A" with an empty title shows "genre - name". A
                // missing manager or channel prints "null" in the template.
                val finalTitle = if (song.artist.isNullOrEmpty().not() && song.title.isNullOrEmpty().not())
                    "${song.artist} - ${song.title}"
                else
                    "${UnitedApp.instance.manager?.selectedChannel?.genre} - ${UnitedApp.instance.manager?.selectedChannel?.name}"

                val spannableText = SpannableStringBuilder(finalTitle)
                spannableText.setSpan(
                    StyleSpan(Typeface.BOLD),
                    finalTitle.length,
                    finalTitle.length,
                    0
                )
                if (findViewById<ScrollingTextView>(R.id.txtSong).text != spannableText.toString())
                    findViewById<ScrollingTextView>(R.id.txtSong).text = spannableText
            } else {
                // While a song is loading, the line is cleared instead of showing stale text.
                findViewById<ScrollingTextView>(R.id.txtSong).text = ""
            }

            findViewById<ScrollingTextView>(R.id.txtSong).isSelected = true
            // The button is revealed only if the host has not hidden it through showPlayPause.
            if (showPlayPause)
                findViewById<ImageButton>(R.id.btnPlayPause).visibility = View.VISIBLE

        }
    }

    fun registerListener() {
        // Removing before registering means repeated calls never leave this view subscribed twice.
        getRadioManager()?.removeSongListener(this)
        getRadioManager()?.registerSongListener(this)
    }

    override fun onDetachedFromWindow() {
        // Unsubscribing here stops the manager from calling back into a view that has left the
        // window.
        getRadioManager()?.removeSongListener(this)
        super.onDetachedFromWindow()
    }

    /**
     * Updates the text first, then the cover. A non-null artwork that differs from currentArtWork
     * loads with a crossfade. A null artwork shows the channel placeholder. Any exception is
     * printed and swallowed.
     */
    override fun onSongChanged(song: CurrentSong?) {
        try {
            setSong(song)
            if (song?.artwork != null) {
                if (currentArtWork != song.artwork) {
                    currentArtWork = song.artwork
                    Glide.with(this)
                        .load(song.artwork)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .addListener(GlideRequestFailed {
                            // Clearing it lets a later song with the same URL retry the load.
                            currentArtWork = null
                            loadPlaceHolder()
                        })
                        .into(findViewById<ImageView>(R.id.imgCover))
                }
            } else {
                loadPlaceHolder()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The genre wallpaper may be a drawable resource id (Int) or a loadable String. Any other type
     * or a null chain leaves the cover unchanged.
     */
    private fun loadPlaceHolder() {
        try {
            getManager()?.selectedChannel?.connectedGenre?.getWallPaper(context)?.let {
                if (it is Int)
                    findViewById<ImageView>(R.id.imgCover).setImageResource(it)
                if (it is String)
                    Glide.with(findViewById<ImageView>(R.id.imgCover))
                        .load(it)
                        .into(findViewById<ImageView>(R.id.imgCover))
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPlayerStateChanged(playing: Boolean) {
        Log.d(TAG, "onPlayerStateChanged playing: $playing isVisible: $isVisible")
        updatePlayerState(playing)

    }

    private fun updatePlayerState(playing: Boolean) {
        // While playing, exo_icon_stop is shown only when the genre does not use dynamic streams
        // (null counts as no) and the channel is not a playlist. Otherwise icon_stop_miniplayer is
        // shown.
        if (playing) {
            findViewById<ImageButton>(R.id.btnPlayPause)
                    .setImageResource(
                            if (!(getManager()?.selectedGenre?.usesDynamicAudioStreams
                                                ?: false) && getManager()?.selectedChannel?.isPlaylist != true
                            ) R.drawable.exo_icon_stop else R.drawable.icon_stop_miniplayer
                    )
        } else {
            findViewById<ImageButton>(R.id.btnPlayPause).setImageResource(R.drawable.icon_play_miniplayer)
        }
    }

    override fun onDurationStateChanged(progress: Int, maxProgress: Int, realDuration: Long) {
        findViewById<ProgressBar>(R.id.circularProgressBar).max = maxProgress;
        // Progress is clamped to the maximum before animating: progress 120 with a maximum of 100
        // animates to 100.
        ProgressBarAnimation.startAnimation(
            findViewById<ProgressBar>(R.id.circularProgressBar),
            minOf(progress, maxProgress).toFloat()
        )
    }


    companion object {
        const val TAG = "MiniPlayer"
    }
}
