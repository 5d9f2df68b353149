/*
 * Lighter carousel with the same snapping and snap-change forwarding as RecyclerCarousel but no
 * spacing attributes, layout manager, fade or scroll-percentage callback. Without a layout manager
 * set elsewhere, scrollToSelected does nothing.
 */
package gartetra.unitedmusic.ui.widget.carousel

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

class SimpleRecyclerCarousel : RecyclerView, OnSnapPositionChangeListener {
    private var linearSnapHelper = LinearSnapHelper()

    init {
        if (!isInEditMode) {
            attachSnapHelperWithListener(this, linearSnapHelper, this)
        }
        setClipToPadding(false);
        setClipChildren(false);
    }

    constructor(context: Context) : super(context)


    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
    }

    fun scrollToSelected(selectedPosition: Int) {
        // Jumps only when the item is not attached, so a visible item slides smoothly from where
        // it is instead of being repositioned first.
        if (layoutManager?.findViewByPosition(selectedPosition) == null) layoutManager?.scrollToPosition(selectedPosition)
        // post defers the lookup until after any pending layout; the snap helper's distance then
        // centers the item, and a missing view or zero distance skips scrolling.
        post {
            val view = layoutManager?.findViewByPosition(selectedPosition) ?: return@post
            layoutManager?.let {
                val distance = linearSnapHelper.calculateDistanceToFinalSnap(it, view)
                if (distance == null || distance[0] == 0 && distance[1] == 0) return@let
                smoothScrollBy(distance[0], distance[1])
            }
        }
    }

    var onSnapPositionChangeListener: OnSnapPositionChangeListener? = null
    /**
     * Ignored when no outside listener is set.
     */
    override fun onSnapPositionChange(position: Int, behavior: SnapOnScrollListener.Behavior) {
        onSnapPositionChangeListener?.onSnapPositionChange(position, behavior)
    }
}
