/*
 * Fills the view with a shape whose top edge sags in one curve from the top-left to the top-right
 * corner, painted solid and then overlaid with a vertical gradient over the lower half. The path
 * and gradient are rebuilt in onLayout only when the bounds change and drawn unchanged in onDraw.
 */
package gartetra.unitedmusic.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

class ViewBackgroundFavorite : View {

    constructor(context: Context) : super(context) {
        path.fillType = Path.FillType.EVEN_ODD
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.style = Paint.Style.FILL

        paint.color = startColor

        gradientPaint.flags = Paint.ANTI_ALIAS_FLAG
        gradientPaint.style = Paint.Style.FILL
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        path.fillType = Path.FillType.EVEN_ODD
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.style = Paint.Style.FILL

        paint.color = startColor

        gradientPaint.flags = Paint.ANTI_ALIAS_FLAG
        gradientPaint.style = Paint.Style.FILL
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        path.fillType = Path.FillType.EVEN_ODD
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.style = Paint.Style.FILL

        paint.color = startColor

        gradientPaint.flags = Paint.ANTI_ALIAS_FLAG
        gradientPaint.style = Paint.Style.FILL
    }

    private var path: Path = Path()

    private var paint: Paint = Paint()

    private var gradientPaint: Paint = Paint()

    private val startColor = Color.parseColor("#323232")
    private val endColor = Color.parseColor("#262626")

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        if (changed) {
            calculatePath(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())

            invalidate()
        }
    }

    private fun calculatePath(left: Float, top: Float, right: Float, bottom: Float) {

        // Drawing is in view-local coordinates, so the bounds reduce to a width r and height b
        // from origin 0, 0.
        val l = 0f
        val r = right - left
        val t = 0f
        val b = bottom - top

        path.reset()
        path.moveTo(l, t)
        // Both start control points sit at the corner, so the lowest point is at t = 2/3: y = 3 ×
        // (1/3) × (4/9) × 200 ≈ 89 px, at x = 14r/27, just right of centre; the 200 is raw pixels,
        // so the depth does not scale with screen density.
        path.cubicTo(l, t, r / 2, 200f, r, t)
        path.lineTo(r, b)
        path.lineTo(l, b)
        path.close()

        // Above b/2 CLAMP repeats startColor, matching the solid fill, so the shading toward
        // endColor appears only in the lower half.
        val gradient = LinearGradient(
                0f,
                b * 0.5f,
                0f,
                b,
                startColor,
                endColor,
                Shader.TileMode.CLAMP)

        gradientPaint.shader = gradient
        gradientPaint.isDither = true
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        canvas?.drawPath(path, paint)
        canvas?.drawPath(path, gradientPaint)
    }
}
