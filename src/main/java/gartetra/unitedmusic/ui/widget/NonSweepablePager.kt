/*
 * Provides a ViewPager that ignores every user touch, so pages change only through code. Its page
 * scrolls take a fixed time, set by a scroller installed in place of the pager's own.
 * forceToPosition zeroes that duration around setCurrentItem to jump without animation, then
 * restores the fixed value.
 */
package gartetra.unitedmusic.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager

class NonSweepablePager : ViewPager {

    /**
     * The same instance is installed into the pager, so changing its mDuration changes how long
     * the pager's scrolls take.
     */
    private lateinit var scroller: FixedSpeedScroller

    constructor(context: Context) : super(context) {
        try {
            scroller = FixedSpeedScroller(context)
            // Replace ViewPager's private scroller with one that uses a fixed duration
            val field = ViewPager::class.java.getDeclaredField("mScroller")
            field.isAccessible = true
            field.set(this, scroller)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        try {
            scroller = FixedSpeedScroller(context)
            // Replace ViewPager's private scroller with one that uses a fixed duration
            val field = ViewPager::class.java.getDeclaredField("mScroller")
            field.isAccessible = true
            field.set(this, scroller)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Returning false from both touch handlers means the pager neither intercepts its
        // children's gestures nor handles its own, so swipes never move pages.
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return false
    }

    fun forceToPosition(pos: Int) {
        // A zero duration makes the scroll started by setCurrentItem end at once. Afterwards the
        // duration is set back to 1500 regardless of its earlier value.
        scroller.mDuration = 0
        setCurrentItem(pos)
        scroller.mDuration = 1500
    }

    inner class FixedSpeedScroller : Scroller {

        constructor(context: Context) : super(context)
        constructor(context: Context, interpolator: Interpolator) : super(context, interpolator)
        constructor(context: Context, interpolator: Interpolator, flywheel: Boolean) : super(
            context,
            interpolator,
            flywheel
        )

        /**
         * Duration in milliseconds applied to every scroll this scroller starts.
         */
        var mDuration = 1500

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // The caller's duration is ignored, and both overloads pass mDuration instead.
            super.startScroll(startX, startY, dx, dy, mDuration)
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            super.startScroll(startX, startY, dx, dy, mDuration)
        }
    }
}
