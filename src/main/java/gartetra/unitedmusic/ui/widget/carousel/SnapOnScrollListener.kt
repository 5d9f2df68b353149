package gartetra.unitedmusic.ui.widget.carousel

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

class SnapOnScrollListener(
    private val snapHelper: SnapHelper,
    private var onSnapPositionChangeListener: OnSnapPositionChangeListener? = null
) : RecyclerView.OnScrollListener() {

    /**
     * Enum that defines the behavior that triggers the [SnapOnScrollListener]. While
     * [Behavior.NOTIFY_ON_SCROLL] will trigger the notify as soon as there is any change in the snap
     * target, [Behavior.NOTIFY_ON_SCROLL_STATE_IDLE] will only trigger a notification once the
     * scrolling has stopped.
     */
    enum class Behavior {
        NOTIFY_ON_SCROLL,
        NOTIFY_ON_SCROLL_STATE_IDLE
    }

    /**
     * This is the last notified position. Starting at NO_POSITION makes the first valid snap
     * target notify.
     */
    private var snapPosition = RecyclerView.NO_POSITION



    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        maybeNotifySnapPositionChange(recyclerView, Behavior.NOTIFY_ON_SCROLL)
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            maybeNotifySnapPositionChange(recyclerView, Behavior.NOTIFY_ON_SCROLL_STATE_IDLE)
        }
    }

    private fun maybeNotifySnapPositionChange(recyclerView: RecyclerView, behavior: Behavior) {
        // This local value shadows the field until the field is updated below.
        val snapPosition = getSnapPosition(snapHelper, recyclerView)
        val snapPositionChanged = this.snapPosition != snapPosition
        // Scrolling notifies only on a change. Becoming idle always notifies, even if the position
        // is unchanged, so listeners see each settle.
        if (snapPositionChanged || behavior == Behavior.NOTIFY_ON_SCROLL_STATE_IDLE) {
            onSnapPositionChangeListener?.onSnapPositionChange(snapPosition, behavior)
            this.snapPosition = snapPosition
        }
    }
}
