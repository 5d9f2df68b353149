/*
 * Callback receiving the new snap position and the behavior that triggered it.
 */
package gartetra.unitedmusic.ui.widget.carousel

interface OnSnapPositionChangeListener {
    fun onSnapPositionChange(position: Int, behavior: SnapOnScrollListener.Behavior)
}
