/*
 * Extension helpers for views: inflating a layout into a parent, running a callback when a
 * property animation ends, and playing the app's bottom slide-in, slide-out and click animations.
 */
package gartetra.unitedmusic.ext

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import gartetra.unitedmusic.R

fun ViewGroup.inflate(layoutId: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutId, this, attachToRoot)
}

/**
 * Replaces any listener already set on this animator with one that calls the callback on end, and
 * returns the same animator so calls can be chained.
 */
fun ViewPropertyAnimator.onAnimationEnd(onAnimationEnd: () -> Unit): ViewPropertyAnimator {
    setListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator?) {
            super.onAnimationEnd(animation)
            onAnimationEnd.invoke()
        }
    })
    return this
}

fun View.moveInBottom(newDuration: Long? = null) {
    // Clears any animation still attached to the view before the new one starts.
    clearAnimation()
    val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.move_in_view_bottom)

    // A null duration keeps the duration defined in the animation resource.
    newDuration?.let {
        animation.duration = newDuration
    }
    this.startAnimation(animation)
}

fun View.moveOutBottom(newDuration: Long? = null) {
    clearAnimation()
    val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.move_out_bottom)

    newDuration?.let {
        animation.duration = newDuration
    }

    this.startAnimation(animation)
}

fun View.onClickAnimation() {
    this.clearAnimation()
    this.startAnimation(AnimationUtils.loadAnimation(context, R.anim.click_animation))
}
