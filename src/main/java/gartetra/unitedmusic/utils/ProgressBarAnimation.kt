/*
 * Animates a ProgressBar between two values by setting its progress on each animation frame.
 */
package gartetra.unitedmusic.utils

import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ProgressBar

class ProgressBarAnimation(private val progressBar: ProgressBar,
                           private val from: Float,
                           private val to: Float) : Animation() {

    companion object {
        fun startAnimation(progressBar: ProgressBar, to: Float, animDuration: Long = 500L, listener: AnimationListener? = null) {
            // Posted to the bar's message queue, so it runs on the UI thread; it clears any
            // running animation and starts the new one from the current progress.
            progressBar.post {
                progressBar.clearAnimation()
                val anim = ProgressBarAnimation(progressBar, progressBar.progress.toFloat(), to)
                listener?.let { anim.setAnimationListener(it) }
                anim.duration = animDuration
                progressBar.startAnimation(anim)
            }
        }
    }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        super.applyTransformation(interpolatedTime, t)
        // Interpolates linearly and truncates: from 20 to 80 at time 0.33 gives 39.8, which is set
        // as 39.
        val value = from + (to - from) * interpolatedTime
        progressBar.progress = value.toInt()
    }
}
