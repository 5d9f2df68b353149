/*
 * Horizontal layout manager that, after each horizontal scroll, shrinks every attached child with
 * its distance from the view's center, pushes it outward and upward, fades two of its subviews and
 * reports a per-child closeness through scrollEvent. Layout runs a zero-length scroll so the
 * effect shows before any touch. Children must be ViewGroups with at least four subviews.
 */
package gartetra.unitedmusic.ui.widget.carousel

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import kotlin.math.min

class CarouselLayoutManager(
    context: Context,
    private val verticalSpacing: Int = 0, private val horizontalSpacing: Int = 0,
    private val scrollEvent: (Int, Float) -> Unit
) : LinearLayoutManager(context, HORIZONTAL, false) {


    companion object {
        const val TAG = "CarouselLayoutManager"
    }

    /**
     * Largest fraction a child shrinks by, so scale never drops below 0.7.
     */
    private val mShrinkAmount = 0.3f
    /**
     * Fraction of half the width over which shrinking ramps from none to full.
     */
    private val mShrinkDistance = 0.3f


    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        if (orientation == HORIZONTAL) {
            val scrolled = super.scrollHorizontallyBy(dx, recycler, state)

            val midpoint = width / 2f
            val d0 = 0f
            val d1 = mShrinkDistance * midpoint
            val s0 = 1f
            val s1 = 1f - mShrinkAmount
            for (i in 0 until childCount) {
                val child = (getChildAt(i) ?: continue) as ViewGroup
                val childMidpoint = (getDecoratedRight(child) + getDecoratedLeft(child)) / 2f
                val distanceFromCenter = midpoint - childMidpoint
                val d = min(d1, abs(distanceFromCenter))
                // Linear ramp from 1 at center to 0.7 at d1 and beyond. Width 1000 gives midpoint
                // 500 and d1 150; a child centered at 575 has d 75 and scale 0.85.
                var scale = s0 + (s1 - s0) * (d - d0) / (d1 - d0)
                //Here we are adding vertical adjustment on adjacent items based on their shrinkage
                //This is to adjust their vertical position nice and gracefully on scale

                val d2 = min(midpoint, abs(distanceFromCenter))
                // d2 is capped at midpoint, not d1, so after the abs below this equals d2/midpoint
                // in 0..1; the example child gets 0.15 and is lifted by 0.15 of verticalSpacing.
                var vertAdjust = s0 + (s1 - s0) * (d2 - d0) / (d1 - d0)
                vertAdjust = abs(1 - vertAdjust)
                child.scaleX = scale
                child.scaleY = scale

                // The factor is 0 at center and 1 at full shrink; a child left of center moves
                // further left, one right of it further right.
                val horizontalTranslation = ((1-scale)/mShrinkAmount) * horizontalSpacing *(if(distanceFromCenter > 0) -1 else 1)

                child.translationY = -verticalSpacing * vertAdjust
                child.translationX = horizontalTranslation
                // From here scale holds that 0..1 shrink fraction, so subviews 1 and 3 are opaque
                // at center and transparent at d1 or beyond.
                scale = (1 - scale)/mShrinkAmount
                child.getChildAt(1).alpha = 1 - scale
                child.getChildAt(3).alpha = 1 - scale

                // i is the index among attached children, not the adapter position.
                scrollEvent(i, 1 - scale)
            }
            return scrolled
        } else {
            return 0
        }
    }


    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        super.onLayoutChildren(recycler, state)
        try {
            // Errors here, such as a child that is not a ViewGroup, are printed rather than thrown
            // out of layout.
            scrollHorizontallyBy(0, recycler, state)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
