/*
 * Inflates the channel layout into a FrameLayout and drives one AnimatorSet that loops the child's
 * scale and alpha back and forth, with the window attach and detach callbacks resuming and pausing
 * that set. Each constructor builds and starts the set, so animatorSet is assigned before any
 * callback can read it. setBackground(genre) works apart from the animation and only restyles one
 * view inside the inflated layout.
 */
package gartetra.unitedmusic.ui.widget

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout

import org.jetbrains.anko.backgroundDrawable

import gartetra.unitedmusic.R
import gartetra.unitedmusic.ext.getBackgroundGradient
import gartetra.unitedmusic.ext.inflate
import gartetra.unitedmusic.model.Genre

/**
 * Wraps the inflated view_channel layout and pulses it from construction onward, while on a
 * window. The three constructors repeat the same setup, so a change to one must be copied to the
 * others.
 */
class PulsatingChannelSelector : FrameLayout {

    companion object {
        /**
         * One leg of the pulse in milliseconds; with REVERSE repeats a full grow-and-shrink cycle
         * takes 3000 ms.
         */
        const val ANIMATION_DURATION: Long = 1500
    }

    // Paused while the widget is off the window, so it neither runs nor holds the view there.
    private lateinit var animatorSet: AnimatorSet

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        animatorSet.resume()
    }

    override fun onDetachedFromWindow() {
        // The set is paused, not cancelled, so onAttachedToWindow can continue the cycle where it
        // stopped; resume has no effect on a set that is not paused, such as on the first attach
        // after the constructor's start.
        animatorSet.pause()
        super.onDetachedFromWindow()
    }

    constructor(context: Context) : super(context) {
        val view = inflate(R.layout.view_channel, false)

        addView(view)

        // The frame's own scale multiplies with the child's animated scale, so a child starting at
        // scale 1 appears between 1.1 and 1.1 × 1.3 ≈ 1.43 times its size.
        scaleX = 1.1f
        scaleY = 1.1f
        view.alpha = 0.2f

        animatorSet = AnimatorSet()

        // With a single target value the start is read from the view's alpha when the set starts,
        // so the pulse runs from the 0.2 set above to 0.5.
        val alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 0.5f)

        val scaleAnimator: ObjectAnimator = ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofFloat("scaleX", 1.3f),
                PropertyValuesHolder.ofFloat("scaleY", 1.3f)
        )

        scaleAnimator.duration = ANIMATION_DURATION
        alphaAnimator.duration = ANIMATION_DURATION

        scaleAnimator.repeatCount = ObjectAnimator.INFINITE
        scaleAnimator.repeatMode = ObjectAnimator.REVERSE

        alphaAnimator.repeatCount = ObjectAnimator.INFINITE
        alphaAnimator.repeatMode = ObjectAnimator.REVERSE

        // An interpolator set on the AnimatorSet is applied to both child animators in place of
        // their own.
        animatorSet.interpolator = DecelerateInterpolator()
        animatorSet.playTogether(scaleAnimator, alphaAnimator)
        animatorSet.start()


    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val view = inflate(R.layout.view_channel, false)

        addView(view)

        scaleX = 1.1f
        scaleY = 1.1f
        view.alpha = 0.2f

        animatorSet = AnimatorSet()

        val alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 0.5f)

        val scaleAnimator: ObjectAnimator = ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofFloat("scaleX", 1.3f),
                PropertyValuesHolder.ofFloat("scaleY", 1.3f)
        )

        scaleAnimator.duration = ANIMATION_DURATION
        alphaAnimator.duration = ANIMATION_DURATION

        scaleAnimator.repeatCount = ObjectAnimator.INFINITE
        scaleAnimator.repeatMode = ObjectAnimator.REVERSE

        alphaAnimator.repeatCount = ObjectAnimator.INFINITE
        alphaAnimator.repeatMode = ObjectAnimator.REVERSE

        animatorSet.interpolator = DecelerateInterpolator()
        animatorSet.playTogether(scaleAnimator, alphaAnimator)
        animatorSet.start()


    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val view = inflate(R.layout.view_channel, false)

        addView(view)

        scaleX = 1.1f
        scaleY = 1.1f
        view.alpha = 0.2f

        animatorSet = AnimatorSet()

        val alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 0.5f)

        val scaleAnimator: ObjectAnimator = ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofFloat("scaleX", 1.3f),
                PropertyValuesHolder.ofFloat("scaleY", 1.3f)
        )

        scaleAnimator.duration = ANIMATION_DURATION
        alphaAnimator.duration = ANIMATION_DURATION

        scaleAnimator.repeatCount = ObjectAnimator.INFINITE
        scaleAnimator.repeatMode = ObjectAnimator.REVERSE

        alphaAnimator.repeatCount = ObjectAnimator.INFINITE
        alphaAnimator.repeatMode = ObjectAnimator.REVERSE

        animatorSet.interpolator = DecelerateInterpolator()
        animatorSet.playTogether(scaleAnimator, alphaAnimator)
        animatorSet.start()


    }

    fun setBackground(genre: Genre) {
        // Looks the target up inside the inflated layout on each call and assigns a new drawable
        // built by the getBackgroundGradient extension from the genre's channel background colour;
        // the running animation is left untouched.
        val view = findViewById<View>(R.id.viewBackgroundColored)
        view.backgroundDrawable =
                genre.getBackgroundGradient(context, genre.getChannelColorBackground(), 0.8f)
    }
}
