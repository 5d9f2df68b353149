package gartetra.unitedmusic.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A container that reports each time it has been drawn, so callers can act once it is measured.
 */
class MeasurableView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    interface OnDrawCompleted {
        fun onDrawCompleted()
    }

    private var onDrawCompleted: OnDrawCompleted? = null

    fun setOnDrawCompleted(listener: OnDrawCompleted?) {
        onDrawCompleted = listener
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        onDrawCompleted?.onDrawCompleted()
    }
}
