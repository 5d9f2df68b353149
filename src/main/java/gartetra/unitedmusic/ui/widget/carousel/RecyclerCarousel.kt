/*
 * RecyclerView carousel that snaps items to center and relays snap changes to
 * onSnapPositionChangeListener. Built from XML, it reads two spacing attributes, raises its top
 * padding and installs a CarouselLayoutManager whose per-child closeness goes to
 * onScrollPercentage. scrollToSelected jumps to a position, then smooth-scrolls so the snap helper
 * centers it; setStartingPosition does the same behind a fade-in.
 */
package gartetra.unitedmusic.ui.widget.carousel

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import gartetra.unitedmusic.R
import gartetra.unitedmusic.ext.onAnimationEnd

class RecyclerCarousel : RecyclerView, OnSnapPositionChangeListener {

    var onScrollPercentage: OnScrollPercentage? = null

    private var linearSnapHelper = LinearSnapHelper()

    /**
     * Runs after the superclass constructor and before any secondary constructor body, so the snap
     * helper is attached before init(attrs) sets the layout manager.
     */
    init {
        if (!isInEditMode) {
            attachSnapHelperWithListener(this, linearSnapHelper, this)
        }
        setClipToPadding(false);
        setClipChildren(false);
    }

    /**
     * Reads no attributes, so no layout manager is installed by this constructor.
     */
    constructor(context: Context) : super(context)


    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }


    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        if (!isInEditMode) {
            val typedArray = context
                .obtainStyledAttributes(attrs, R.styleable.RecyclerCarousel)
            // Index 1 is the vertical and index 0 the horizontal spacing, both 0 when unset.
            val itemVerticalSpacing = typedArray.getDimensionPixelSize(1, 0)
            val itemHorizontalSpacing = typedArray.getDimensionPixelSize(0, 0)
            // Extra top padding equals the largest upward shift the layout manager gives side
            // items.
            setPadding(
                paddingLeft, paddingTop + itemVerticalSpacing,
                paddingRight, paddingBottom
            )
            layoutManager = CarouselLayoutManager(context, itemVerticalSpacing, itemHorizontalSpacing) { pos, percentage ->
                onScrollPercentage?.onScrollPercentage(pos, percentage)
            }
            typedArray.recycle()
        }
    }


    /**
     * Hides the view, jumps to pos, then fades in over 250 ms and calls the callback once the fade
     * ends.
     */
    fun setStartingPosition(pos: Int, onStartingPositionSelected: (() -> Unit)? = null) {
        clearAnimation()
        alpha = 0f
        scrollToSelected(pos)
        animate()
            .alpha(1f)
            .onAnimationEnd {
                onStartingPositionSelected?.invoke()
            }
            .setDuration(250)
            .start()
    }


    /**
     * scrollToPosition only brings the item into view; post waits for the resulting layout so
     * findViewByPosition can find it, and the snap helper's remaining distance is then
     * smooth-scrolled. A missing view or zero distance ends without scrolling.
     */
    fun scrollToSelected(selectedPosition: Int) {
        layoutManager?.scrollToPosition(selectedPosition)
        post {
            val view = layoutManager?.findViewByPosition(selectedPosition) ?: return@post
            layoutManager?.let {
                val distance = linearSnapHelper.calculateDistanceToFinalSnap(it, view)
                if (distance == null || distance[0] == 0 && distance[1] == 0) return@let
                smoothScrollBy(distance[0], distance[1])
            }
        }
    }

    /**
     * Receives the child index and a closeness from 1 at center to 0 at full shrink.
     */
    interface OnScrollPercentage {
        fun onScrollPercentage(pos: Int, percentage: Float)
    }

    var onSnapPositionChangeListener: OnSnapPositionChangeListener? = null
    /**
     * This view registers itself as the snap listener in init; with no outside listener the call
     * does nothing.
     */
    override fun onSnapPositionChange(position: Int, behavior: SnapOnScrollListener.Behavior) {
        onSnapPositionChangeListener?.onSnapPositionChange(position, behavior)
    }
}
