package gartetra.unitedmusic.ui.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView

import gartetra.unitedmusic.R

/**
 * Draws the logo image, then erases parts of it with removePaint; the animation shrinks the erased
 * shapes until the whole logo shows.
 */
class AnimatedLogo : ImageView {

    private var valueAnimator: ValueAnimator? = null
    var onAnimationEnd: (() -> Unit)? = null
    private var animationDuration = 750L

    constructor(context: Context) : super(context) {
        setBackgroundColor(Color.TRANSPARENT)
        setImageResource(R.drawable.ic_united_logo)
        // A software layer gives the view its own bitmap, so the DST_IN paint erases the logo's
        // pixels to transparency.
        setLayerType(View.LAYER_TYPE_SOFTWARE, Paint())

    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setBackgroundColor(Color.TRANSPARENT)
        setImageResource(R.drawable.ic_united_logo)
        setLayerType(View.LAYER_TYPE_SOFTWARE, Paint())
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setBackgroundColor(Color.TRANSPARENT)
        setImageResource(R.drawable.ic_united_logo)
        setLayerType(View.LAYER_TYPE_SOFTWARE, Paint())
    }

    /// To remove parts of the logo we paint them with this Paint.
    private val removePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // With DST_IN and a fully transparent source, every pixel under a drawn shape ends up
        // transparent.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        color = Color.TRANSPARENT
    }

    private val redPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#66FF0000")
    }

    private var firstInit = true

    /**
     * 180 hides the whole lower half of the arc; 0 hides nothing.
     */
    private var sweepAngle: Float = MAX_SWEEP_ANGLE

    private val leftTopRect = Rect()
    private val animatedLeftTopRect = Rect()

    private val arcRect = RectF()

    var animated = true
    private val bars = listOf(
            Rect(),
            Rect(),
            Rect(),
            Rect(),
            Rect()
    )

    private val animatedBars = listOf(
            Rect(),
            Rect(),
            Rect(),
            Rect(),
            Rect()
    )

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Geometry is computed once, on the first layout that reports a change; later size changes
        // keep the first sizes.
        if(changed && firstInit) {
            firstInit = false
            // Position geometry for shapes.
            // All measurements are in relative percentages, so we need to
            // convert them to real x,y position.
            // Each rect or arc will represent their points with Rect class, where
            // left and top represent Top-Left corner, and right, bottom represent Bottom-Right corner.
            //
            //            +-(0,0)
            //          0  +-------------> X
            //             |
            //             |
            //             |
            //             |
            //             |
            //           Y v
            val width = right - left
            // For 200x100, leftTopRect is (0,0,74,64) and the arc oval spans y 28..100, so its
            // centre sits at leftTopRect's bottom and the 0..180 sweep covers the area below it.
            val height = bottom - top

            /// Left Top Rect
            leftTopRect.set(
                    // left
                    0,
                    // top
                    0,
                    // right
                    (width * 0.37).toInt(),
                    // bottom
                    (height * 0.645).toInt())

            // reset to initial state
            animatedLeftTopRect.set(leftTopRect)

            /// Positions ARC relative to the leftTopRect's bottom.
            arcRect.set(
                    // left
                    0f,
                    // top
                    (height * 0.645 - (height - height * 0.645)).toFloat() - 1,
                    // right
                    width.toFloat(),
                    // bottom
                    height.toFloat()
            )

            /// Bars are aligned to right-side of the image.

            val barWidth = (width * 0.049).toInt()
            // For width 200, barWidth is 9 and spacing 6: bar 0 spans x 191..200, bar 1 176..185
            // and bar 4 131..140, laid out right to left.
            val spacing = (width * 0.034).toInt()

            val barMaxRight = width

            bars.forEachIndexed { index, rect ->
                rect.set(
                        // left
                        barMaxRight - (spacing * index) - (barWidth * (index + 1)),
                        // top
                        0,
                        // right
                        barMaxRight - (spacing * index) - (barWidth * index),
                        // bottom
                        (height * 0.645).toInt()
                )

                animatedBars[index].set(rect)
            }
        }
        // Without animation, every layout pass jumps to the fully revealed state.
        if(!animated) {
            animationCompleted()
        }
    }

    fun startAnimation(delay: Long = 0) {
        postDelayed({ animateLogo() }, delay)
    }

    private fun animateLogo() {

        // Cancelling also fires the previous animator's end listener, so onAnimationEnd runs for
        // the interrupted run as well.
        valueAnimator?.cancel()

        /// For safety purposes. reset to default values
        animatedLeftTopRect.set(leftTopRect)
        sweepAngle = MAX_SWEEP_ANGLE

        bars.forEachIndexed { index, rect ->
            animatedBars[index].set(rect)
        }

        // One value runs 0..3 over 750 ms after a 250 ms start delay; each unit drives one phase,
        // so 1.5 is halfway through the arc.
        valueAnimator = ValueAnimator().apply {

            // left paint will be animated from 0 to 3
            // decimal part represents the phase of the animation. integer number represents the changing target.
            setValues(PropertyValuesHolder.ofFloat(LEFT_ANIMATION, 0f, 3f))

            // be sure to change this value depending on what animation curve you need
            duration = animationDuration

            val factor = 0.85f // tends to make a faster animation
            // DecelerateInterpolator with factor 0.85 follows 1-(1-t)^1.7, easing out less sharply
            // than the default of 1.0.
            interpolator = DecelerateInterpolator(factor)

            addUpdateListener { valueAnimator ->
                val value = valueAnimator.getAnimatedValue(LEFT_ANIMATION) as Float

                // values between 0 and 1: 1st phase of the animation
                val t1 = Math.min(value, 1f)
                // The erased rect's top moves down to its bottom, which relies on top being 0;
                // with bottom 64 and t1 0.5, y 32..64 stays erased.
                animatedLeftTopRect.set(
                     leftTopRect.left,
                     leftTopRect.top + (leftTopRect.bottom * t1).toInt(),
                     leftTopRect.right,
                     leftTopRect.bottom
                )

                // values between 1 and 2: 2nd phase
                if (value >= 1f) {
                    // here it starts the animation of the arc inside the leftTopRect
                    // The arc should start in angle = 180 and end in 0
                    val t2 = Math.min(value, 2f)
                    // t2 of 1.5 gives 90 degrees; at 2 the arc erases nothing.
                    sweepAngle = MAX_SWEEP_ANGLE * (1 - (t2 - 1))
                }

                // values between 2 and 3: 3rd phase
                if (value >= 2f) {
                    // here it starts the animation of the right bars,
                    // only the bottom is modified, the top stays the same as original.
                    val t3 = Math.min(value, 3f) - 2  // normalize value to 0..1
                    // With top at 0, scaling bottom shrinks each erased bar upward; t3 of 0.5 with
                    // bottom 64 erases y 0..32.
                    bars.forEachIndexed { i, r ->
                        animatedBars[i].set(
                            // keep following rect values...
                            r.left,
                            r.top,
                            r.right,
                            // replace bottom with the new value
                            (r.bottom * (1  - t3)).toInt()
                        )
                    }
                }

                // invalidate to force repaint
                invalidate()
            }

            startDelay = 250
        }.also {
            it.start()
            it.addListener(object: AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    onAnimationEnd?.invoke()
                }
            })
        }

        invalidate()
    }
    private fun animationCompleted() {

        /// Jumps straight to the final state of the animation.
        animatedLeftTopRect.set(leftTopRect.left, leftTopRect.bottom, leftTopRect.right, leftTopRect.bottom)

        bars.forEachIndexed { index, rect ->
            animatedBars[index].set(rect.left, rect.top, rect.right, rect.top)
        }

        sweepAngle = 0f

        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // useCenter true draws a pie wedge; super.onDraw runs first so there is logo to erase.
        canvas?.drawArc(arcRect.left, arcRect.top, arcRect.right, arcRect.bottom, 0f, sweepAngle,true, removePaint)
        canvas?.drawRect(animatedLeftTopRect, removePaint)
        for(rect in animatedBars) {
            canvas?.drawRect(rect, removePaint)
        }
    }

    companion object {
        const val LEFT_ANIMATION = "LEFT_ANIMATION"
        const val MAX_SWEEP_ANGLE = 180f
    }
}
