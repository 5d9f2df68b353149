/*
 * Lets the user scrub through the current item with a rotating controller, skip 15 seconds either
 * way, and undo the last drag. While a drag is in progress, a handler loop repeats every 50 ms: it
 * shows the seek bar's position as a time and animates the seek bar forward by one tenth of the
 * controller's progress. On release, the radio manager seeks to that position, and an undo button
 * appears that fades out after three seconds. realDuration arrives through onDurationStateChanged,
 * and every seek depends on it. Each seek sets seeking, which keeps the play button from being
 * updated until playback reports playing again.
 */
package gartetra.unitedmusic.ui.activity

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewTreeObserver
import androidx.core.content.ContextCompat
import kotlinx.android.synthetic.main.activity_news_player.*
import org.jetbrains.anko.setTextColor
import gartetra.unitedmusic.R
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.ext.getRadioManager
import gartetra.unitedmusic.ext.runCustomFeedBack
import gartetra.unitedmusic.utils.Utils
import unnamed.RotatingController
import kotlin.math.min

class PlayerNewsActivity : PlayerActivity() {

    companion object {
        const val TAG = "PlayerNewsActivity"
        /**
         * Serves both as the handler delay and as each animator's duration, so each animation ends
         * about when the next tick fires.
         */
        const val PROGRESS_UPDATE_TIME = 50L // milliseconds
        /**
         * Same unit as the positions computed from progress * realDuration / max, so the two can
         * be added directly.
         */
        const val SKIP_TIME = 15000 // milliseconds

        fun getIntent(context: Context): Intent {
            val intent = Intent(context, PlayerNewsActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
            return intent
        }
    }

    /**
     * Set to true before every seekTo call in this class. It is cleared only in
     * updatePlayerLayout.
     */
    var seeking = false
    /**
     * Null until the first onDurationStateChanged call. While it is null, the skip buttons do
     * nothing and a drag release does not seek.
     */
    var realDuration: Long? = null
    /**
     * The playback position taken from the circular bar at drag release, before the seek, so undo
     * returns to where playback was.
     */
    var undoPosition: Long? = null
    private val seekHandler = Handler()
    val hideUndoHandler = Handler()
    /**
     * Holds the latest animator from seekRunnable so that stopSeekHandler can cancel it.
     */
    var progressAnimator: ObjectAnimator? = null
    lateinit var progressController: RotatingController

    /**
     * Fades the undo button out over 500 ms. Both end and cancel set it to GONE and restore alpha
     * to 1, so the next time it is made VISIBLE it shows fully opaque.
     */
    val hideUndoRunnable = Runnable {
        val anim = ObjectAnimator.ofFloat(btnUndo, "alpha", 0f)
        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                btnUndo.visibility = View.GONE
                btnUndo.alpha = 1f
            }

            override fun onAnimationCancel(animation: Animator?) {
                btnUndo.visibility = View.GONE
                btnUndo.alpha = 1f
            }

            override fun onAnimationStart(animation: Animator?) {
            }

        })
        anim.duration = 500
        anim.start()
    }

    /**
     * Example: max 1000, realDuration 600000 and progress 250 show 150000 ms. With controller
     * progress 30, the bar animates to 253.
     */
    private val seekRunnable = Runnable {
        realDuration?.let { realDuration ->
            val progress = seekProgressBar.progress
            val position = seekProgressBar.progress * realDuration / seekProgressBar.max

            txtTimer.text = Utils.convertTimeInMillisInString(position)

            progressAnimator = ObjectAnimator.ofInt(seekProgressBar, "progress", (progress + (progressController.progress / 10)).toInt())
            progressAnimator!!.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    // The start, end and cancel callbacks all restack the two bars, so the
                    // highlight follows the seek bar as it moves.
                    updateProgressPositions()
                }

                override fun onAnimationCancel(animation: Animator?) {
                    updateProgressPositions()
                }

                override fun onAnimationStart(animation: Animator?) {
                    updateProgressPositions()
                }


            })
            progressAnimator!!.duration = PROGRESS_UPDATE_TIME
            progressAnimator!!.start()
        }
        // This call sits outside the let, so the loop keeps rescheduling even before the duration
        // is known, until stopSeekHandler removes it.
        startSeekHandler()
    }

    /**
     * Raises and tints blue whichever bar has less progress, so the shorter one stays visible on
     * top. For example, seek 300 and circular 200 lift the circular bar. A tie also lifts the
     * circular bar.
     */
    internal fun updateProgressPositions() {
        if (seekProgressBar.progress >= circularProgressBar.progress) {
            circularProgressBar.elevation = 10f
            seekProgressBar.elevation = 0f
            seekProgressBar.progressDrawable.clearColorFilter()
            circularProgressBar.progressDrawable.setColorFilter(ContextCompat.getColor(UnitedApp.instance, R.color.blue), PorterDuff.Mode.SRC_ATOP)
        } else {
            circularProgressBar.elevation = 0f
            seekProgressBar.elevation = 10f
            seekProgressBar.progressDrawable.setColorFilter(ContextCompat.getColor(UnitedApp.instance, R.color.blue), PorterDuff.Mode.SRC_ATOP)
            circularProgressBar.progressDrawable.clearColorFilter()
        }
    }

    fun startSeekHandler() {
        // Posts the runnable once; seekRunnable reposts itself after each tick.
        seekHandler.postDelayed(seekRunnable, PROGRESS_UPDATE_TIME)
    }

    fun stopSeekHandler() {
        // Cancelling fires onAnimationCancel, which restacks the bars before the pending tick is
        // removed.
        progressAnimator?.cancel()
        seekHandler.removeCallbacks(seekRunnable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        circularProgressBar.progressDrawable.setColorFilter(ContextCompat.getColor(UnitedApp.instance, R.color.blue), PorterDuff.Mode.SRC_ATOP)
        controlsContainer.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself first, so the sizing runs only after the first
                // layout pass.
                controlsContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val locations = IntArray(2)
                controlsContainer.getLocationOnScreen(locations)
                // y is the smaller of the container's top on screen and the screen width. For
                // example, y = 960 gives 990 px for the progress layout and 1140 px for the
                // controller, using integer division.
                val y = min(locations[1], Utils.getScreenSize(applicationContext).width)
                progressLayout.layoutParams.width = y * 33 / 32
                progressLayout.layoutParams.height = y * 33 / 32
                rotationController.layoutParams.width = y * 19/16
                rotationController.layoutParams.height = y * 19/16
                // The seek bar stays hidden until a drag starts.
                seekProgressBar.visibility = View.GONE
            }
        })

        progressController = RotatingController(rotationController)
        progressController.progressListener = (object : RotatingController.OnCircularSeekBarChangeListener {
            override fun onProgressChanged(controller: View, progress: Float) {

            }

            // Dims and disables the play and skip buttons, and copies the playback position into
            // the seek bar so scrubbing starts from it. It then starts the tick loop.
            override fun onStartTrackingTouch(controller: View) {

                progressAnimationListener = null
                controller.elevation = resources.getDimensionPixelSize(R.dimen.rotation_controller_elevation).toFloat()
                runCustomFeedBack()
                skipBack.isEnabled = false
                skipForward.isEnabled = false
                btnPlay.isEnabled = false
                skipBack.alpha = .3f
                skipForward.alpha = .3f
                btnPlay.alpha = .3f

                seekProgressBar.progress = circularProgressBar.progress
                seekProgressBar.visibility = View.VISIBLE
                txtTimer.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorAccent))
                startSeekHandler()
            }

            override fun onStopTrackingTouch(controller: View, status: RotatingController.DraggingPosition) {
                stopSeekHandler()
                // If the duration is unknown, 1L is used in its place. Otherwise, for example,
                // circular 500 of 1000 with 600000 ms gives 300000.
                undoPosition = (circularProgressBar.progress.toFloat() * (realDuration ?: 1L) / circularProgressBar.max).toLong()

                controller.elevation = 0f
                skipBack.isEnabled = true
                skipForward.isEnabled = true
                btnPlay.isEnabled = true
                skipBack.alpha = 1f
                skipForward.alpha = 1f
                btnPlay.alpha = 1f

                // Releasing outside the controller, or before the duration is known, seeks nowhere,
                // and the seek bar is sent back to the playback position.
                if (status != RotatingController.DraggingPosition.OUTSIDE && realDuration != null) {
                    // The seek target comes from the seek bar, which the tick loop has advanced,
                    // not from the circular bar.
                    val seekPosition = seekProgressBar.progress.toFloat() * (realDuration ?: 1L) / seekProgressBar.max
                    seeking = true
                    getRadioManager()?.seekTo(seekPosition.toLong())
                    btnUndo?.visibility = View.VISIBLE
                    // Any pending hide is removed first, so each new drag restarts the full
                    // three-second window.
                    hideUndoHandler.removeCallbacks(hideUndoRunnable)
                    hideUndoHandler.postDelayed(hideUndoRunnable, 3000L)
                } else {
                    // Animates the seek bar back to the playback position over 500 ms.
                    val animator = ObjectAnimator.ofInt(seekProgressBar, "progress", circularProgressBar.progress)
                    animator.duration = 500L
                    animator.start()
                }

                seekProgressBar.progress = circularProgressBar.progress
                val handler = Handler()
                // After one second, restores the blue tint and the timer color, which was set to
                // the accent color during the drag.
                handler.postDelayed({
                    circularProgressBar.progressDrawable.setColorFilter(ContextCompat.getColor(UnitedApp.instance, R.color.blue), PorterDuff.Mode.SRC_ATOP)
                    txtTimer.setTextColor(ContextCompat.getColor(applicationContext, R.color.blue))
                }, 1000L)
                updateProgressPositions()
            }
        })

        skipBack.setOnClickListener {
            realDuration?.let { realDuration ->
                val position = Math.max(circularProgressBar.progress * realDuration / circularProgressBar.max - SKIP_TIME, 0L)
                seeking = true
                getRadioManager()?.seekTo(position)
            }
        }
        skipForward.setOnClickListener {
            realDuration?.let { realDuration ->
                val position = Math.min(circularProgressBar.progress * realDuration / circularProgressBar.max + SKIP_TIME, realDuration)
                seeking = true
                getRadioManager()?.seekTo(position)
            }
        }
        btnUndo.setOnClickListener {
            // Does nothing until a drag has set undoPosition.
            undoPosition?.let { undoPosition ->
                seeking = true
                getRadioManager()?.seekTo(undoPosition)
                // Hides the button one second after the undo seek. A pending hideUndoRunnable may
                // still fire later.
                Handler().postDelayed({
                    btnUndo.visibility = View.GONE
                }, 1000L)
            }
        }
    }

    override fun onDurationStateChanged(progress: Int, maxProgress: Int, realDuration: Long) {
        super.onDurationStateChanged(progress, maxProgress, realDuration)
        // maxProgress must be nonzero, because this Long division would throw.
        val position = progress * realDuration / maxProgress
        this.realDuration = realDuration
        // realDuration is stored before this block, and the view updates are posted to the UI
        // thread.
        runOnUiThread {
            seekProgressBar.max = maxProgress
            progressController.max = maxProgress.toFloat() / 2
            txtDuration.text = Utils.convertTimeInMillisInString(realDuration)
            txtTimer.text = Utils.convertTimeInMillisInString(position)
        }
    }

    /**
     * The skip buttons are hidden and shown together with the player.
     */
    override fun hidePlayer() {
        super.hidePlayer()
        skipBack.visibility = View.GONE
        skipForward.visibility = View.GONE
    }

    override fun showPlayer() {
        super.showPlayer()
        skipBack.visibility = View.VISIBLE
        skipForward.visibility = View.VISIBLE
    }

    override fun updatePlayerLayout(playing: Boolean, updateBtnPlay: Boolean) {
        // seeking is cleared only once playback reports playing again. Until then the play button
        // is left alone; after that it is updated when updateBtnPlay asks for it.
        if (seeking && playing) {
            seeking = false
        }
        super.updatePlayerLayout(playing, updateBtnPlay && !seeking)
        // Playback stopping also hides the seek bar.
        if (!playing) {
            seekProgressBar.visibility = View.GONE
        }
    }

    override fun getLayout() = R.layout.activity_news_player
}
