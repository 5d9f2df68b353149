/*
 * Turns touches on a ring-shaped view into a signed rotation and a progress value. A press on the
 * ring enters drag mode. The first move records the start angle and the indicator's rotation.
 * Later moves rotate the indicator by the angle swept since then, update the label and notify the
 * listener. A release, a second pointer lifting or sliding off the ring ends tracking, resets
 * progress to 0 and animates the indicator back to 0.
 */
package unnamed

import android.animation.ObjectAnimator
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import gartetra.unitedmusic.R

class RotatingController(val container: View) : View.OnTouchListener {


    private var mode: Int = 0

    var progressListener: OnCircularSeekBarChangeListener? = null
    private val rotationLbl: TextView?
    private val indicator: View?

    private var prevRotation: Double? = null
    /**
     * prevRotation is the finger angle of the first move and stays fixed for the rest of the drag;
     * originalRotation is the indicator's rotation at that moment.
     */
    private var originalRotation: Double? = null

    /**
     * Scales progress: a rotation of 90 degrees with max 100 gives progress 50.
     */
    var max: Float = 100f
    var progress: Float = 0f


    enum class DraggingPosition {
        INSIDE, OUTSIDE, VALID
    }

    init {
        container.setOnTouchListener(this)
        rotationLbl = container.findViewById(R.id.rotationLabel)
        indicator = container.findViewById<ImageView>(R.id.controllerLayout)
        originalRotation = 0.0
        prevRotation = 0.0

    }


    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Masking drops the pointer index, so ACTION_POINTER_UP matches whichever pointer lifted.
        when (event.action and MotionEvent.ACTION_MASK) {

            MotionEvent.ACTION_DOWN -> onActionDown(event)
            MotionEvent.ACTION_POINTER_UP -> onPointerUp(event)
            MotionEvent.ACTION_UP -> onActionUp(event)
            MotionEvent.ACTION_MOVE -> if (mode == DRAG) {
                onActionMoveDrag(v, event)
            }
        }
        return true
    }


    // Only touches on the ring between 60% and 110% of the half width count as valid
    private fun checkPositionStatus(event: MotionEvent): DraggingPosition {

        val myX = event.x
        val myY = event.y

        val length = Math.sqrt((Math.pow((myX - container.pivotX).toDouble(), 2.0).toFloat() + Math.pow((myY - container.pivotY).toDouble(), 2.0).toFloat()).toDouble())
        // For a 200 px wide view the valid ring runs from 60 to 110 px from the pivot.
        val myMaxRadius = container.width / 2.0
        val myMinRadius = myMaxRadius * 0.6

        if (length > myMaxRadius * 1.1) return DraggingPosition.OUTSIDE
        if (length < myMinRadius) return DraggingPosition.INSIDE

        return DraggingPosition.VALID
    }


    private fun onActionDown(event: MotionEvent) {
        if (checkPositionStatus(event) == DraggingPosition.VALID) {
            container.pivotY = container.height / 2.0f
            container.pivotX = container.width / 2.0f

            progress = 0f
            // Null marks that the next valid move only records the start angle and does not rotate
            // anything.
            prevRotation = null
            originalRotation = null

            mode = DRAG
            progressListener?.onStartTrackingTouch(container)
        } else {
            mode = NONE
        }
    }

    private fun onActionUp(event: MotionEvent) {
        if (mode != NONE) {
            progressListener?.onStopTrackingTouch(container, checkPositionStatus(event))
            prevRotation = null
            originalRotation = null
            progress = 0f
            indicator?.let { ObjectAnimator.ofFloat(it, "rotation", 0f).apply { duration = ROLLBACK_ANIMATION; start() } }
            progressListener?.onProgressChanged(container, progress)
        }
        mode = NONE
    }

    private fun onActionMoveDrag(view: View, event: MotionEvent) {
        if (checkPositionStatus(event) == DraggingPosition.VALID) {
            if (mode == DRAG) {
                val currentAngle = getAngle(view.pivotX, view.pivotY, event.x, event.y)
                prevRotation?.apply {
                    // Start angle minus current angle, so a clockwise drag is positive: going from
                    // 90 at the top to 0 at the right gives 90.
                    var rotation = toFloat() - currentAngle.toFloat()
                    // Crossing the line left of the pivot, where the angle wraps, keeps the turn
                    // continuous.
                    if (rotation > 180) rotation -= 360
                    // For example, going from 170 to -170 gives 340, which is reduced to -20.
                    if (rotation < -180) rotation += 360
                    // A move reaching 92 degrees either way is dropped, leaving the indicator and
                    // progress at their last values.
                    if (rotation >= POSITIVE_ROTATION || rotation <= NEGATIVE_ROTATION) return@apply
                    if (rotation >= POSITIVE_ROTATION) {
                        rotation = POSITIVE_ROTATION
                    }
                    if (rotation <= NEGATIVE_ROTATION) {
                        rotation = NEGATIVE_ROTATION
                    }
                    indicator?.rotation = rotation + (originalRotation?.toFloat() ?: 0f)
                    progress = max * rotation / 180
                    progressListener?.onProgressChanged(container, progress)
                    rotationLbl?.text = "${rotation.toInt()}°"
                }
                // Runs after the block above, so on the first move nothing rotates.
                if (prevRotation == null) {
                    prevRotation = currentAngle
                    originalRotation = indicator?.rotation?.toDouble() ?: 0.0
                }
            }
        } else {
            // Leaving the ring ends the drag as a release would.
            onActionUp(event)
        }
    }

    private fun onPointerUp(event: MotionEvent) {
        onActionUp(event)
    }

    private fun getAngle(xt: Float, yt: Float, x: Float, y: Float): Double {
        // Screen y grows downward, so it is flipped to give counter-clockwise degrees in the range
        // -180 to 180.
        val radians = Math.atan2((yt - y).toDouble(), (x - xt).toDouble())
        return Math.toDegrees(radians)
    }

    companion object {

        private val tag = javaClass.simpleName
        private val NONE = 0
        private val DRAG = 1
        private val NEGATIVE_ROTATION = -92f
        private val POSITIVE_ROTATION = 92f
        private val ROLLBACK_ANIMATION = 200L
    }

    /**
     * Start fires on a valid press, progress on each accepted move and once with 0 on release, and
     * stop on release with the finger's ring position.
     */
    interface OnCircularSeekBarChangeListener {


        fun onProgressChanged(controller: View, progress: Float)

        fun onStartTrackingTouch(controller: View)

        fun onStopTrackingTouch(controller: View, status: DraggingPosition)

    }
}
