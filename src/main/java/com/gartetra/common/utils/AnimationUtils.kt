/*
 * View animation helpers: loading an animation resource, fading a view in, and animating a view's
 * height by a pixel delta. Both animations run for 250 ms.
 */
package com.gartetra.common.utils

import android.animation.ValueAnimator
import android.content.Context
import android.view.View
import android.view.animation.Animation

object AnimationUtils {

    fun loadAnimation(context: Context, id: Int): Animation =
        android.view.animation.AnimationUtils.loadAnimation(context, id)

    fun fadeIn(view: View) {
        // Alpha goes to 0 before the view becomes visible, so it cannot show at full opacity
        // before the fade starts.
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(250).start()
    }

    /**
     * Changes the view's height by delta pixels (a negative delta shrinks it) over 250 ms.
     */
    fun shrink(view: View, delta: Int) {
        val start = view.measuredHeight
        ValueAnimator.ofInt(start, start + delta).apply {
            duration = 250
            addUpdateListener {
                // Each frame writes the animated height into the layout params, and requestLayout
                // makes it take effect.
                view.layoutParams.height = it.animatedValue as Int
                view.requestLayout()
            }
        }.start()
    }
}
