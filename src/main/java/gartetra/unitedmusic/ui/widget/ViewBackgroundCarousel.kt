/*
 * Draws a full-width filled shape whose top edge rises in a rounded dome around the horizontal
 * centre, solid underneath and overlaid with a vertical gradient over the lower half. onLayout
 * rebuilds the path only when the bounds change, and onDraw shifts the canvas so the design width
 * lines up with the view. The control points are public vars in a fixed design space;
 * calculatePath recomputes some of them from dp sizes and keeps the rest from the constructors.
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

import com.gartetra.common.utils.SizeConverter

class ViewBackgroundCarousel : View {

    /**
     * Kotlin runs the property initializers declared further down before this body, so path and
     * the paints already exist here.
     */
    constructor(context: Context) : super(context) {
        path.fillType = Path.FillType.EVEN_ODD
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.style = Paint.Style.FILL

        paint.color = startColor

        gradientPaint.flags = Paint.ANTI_ALIAS_FLAG
        gradientPaint.style = Paint.Style.FILL

        debugPaint.color = Color.RED

        // realWidth is the design width all x values are measured in, and x5 at 621 is its centre
        // where the dome peaks; x1, x3 and y1 to y4 set here are replaced by calculatePath on the
        // first changed layout, while x2, x4, x5, x6 and x7 keep these values.
        realWidth = 1242f

        x1 = 502f
        x3 = 740f

        x2 = 692.24f
        x4 = 549.76f

        x5 = 621f
        x6 = 914f

        x7 = 326.69f

        y1 = 129.85f
        y2 = 57.76f

        y3 = 200.03f
        y4 = 169.53f
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        path.fillType = Path.FillType.EVEN_ODD
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.style = Paint.Style.FILL

        paint.color = startColor

        gradientPaint.flags = Paint.ANTI_ALIAS_FLAG
        gradientPaint.style = Paint.Style.FILL

        debugPaint.color = Color.RED

        realWidth = 1242f

        x1 = 502f
        x3 = 740f

        x2 = 692.24f
        x4 = 549.76f

        x5 = 621f
        x6 = 914f

        x7 = 326.69f

        y1 = 129.85f
        y2 = 57.76f

        y3 = 200.03f
        y4 = 169.53f
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        path.fillType = Path.FillType.EVEN_ODD
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.style = Paint.Style.FILL

        paint.color = startColor

        gradientPaint.flags = Paint.ANTI_ALIAS_FLAG
        gradientPaint.style = Paint.Style.FILL

        debugPaint.color = Color.RED

        realWidth = 1242f

        x1 = 502f
        x3 = 740f

        x2 = 692.24f
        x4 = 549.76f

        x5 = 621f
        x6 = 914f

        x7 = 326.69f

        y1 = 129.85f
        y2 = 57.76f

        y3 = 200.03f
        y4 = 169.53f
    }

    var realWidth: Float = 0f

    var x1: Float = 0f
    var y1: Float = 0f
    var x2: Float = 0f
    var y2: Float = 0f
    var x3: Float = 0f

    var y3: Float = 0f
    var x4: Float = 0f
    var y4: Float = 0f
    var x5: Float = 0f
    var x6: Float = 0f
    var x7: Float = 0f

    private var translateX: Float = 0f

    private val path: Path = Path()

    private val paint: Paint = Paint()

    private val gradientPaint: Paint = Paint()

    private val debugPaint: Paint = Paint()

    private val startColor = Color.parseColor("#323232")
    private val endColor = Color.parseColor("#262626")

    /**
     * Only a change of bounds rebuilds the path, so a later change to realWidth or the coordinate
     * vars shows up only after the next layout that moves or resizes the view.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        if (changed) {
            calculatePath(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())

            invalidate()
        }
    }

    // The shape is built for a width of realWidth and centred in the view through translateX.
    private fun calculatePath(left: Float, top: Float, right: Float, bottom: Float) {

        val REFERENCE_OFFSET = SizeConverter.convertDpToPixel(4f, context)
        val REFERENCE_TOP_SIZE = SizeConverter.convertDpToPixel(80f, context)

        // Worked example, if the conversions yield 12 px and 240 px: x1 = 621 − 120 − 12 = 489 and
        // x3 = 753, then y3 = 240, y1 = 180, y2 = 60 and y4 = 204, so the dome is 264 px wide at
        // its base.
        x1 = (realWidth / 2f) - (REFERENCE_TOP_SIZE / 2f) - REFERENCE_OFFSET
        x3 = (realWidth / 2f) + (REFERENCE_TOP_SIZE / 2f) + REFERENCE_OFFSET

        y3 = REFERENCE_TOP_SIZE

        y1 = REFERENCE_TOP_SIZE * 0.75f
        y2 = REFERENCE_TOP_SIZE * 0.25f

        y4 = REFERENCE_TOP_SIZE * 0.85f

        val r = right - left
        val b = bottom - top

        // For a 1080 px wide view translateX is (1080 − 1242) / 2 = −81; the left edge at
        // −translateX = 81 and rightMargin = 1161 land on the view edges once onDraw translates by
        // −81, and x5 = 621 lands on pixel 540.
        translateX = (r - realWidth) / 2f

        val rightMargin = r - translateX
        val bottomMargin = b

        path.reset()
        path.moveTo(x1, y1)
        path.cubicTo(x1, y2, x4, 0f, x5, 0f)
        path.cubicTo(x2, 0f, x3, y2, x3, y1)

        path.cubicTo(x3, y3, x6, y3, rightMargin, y4)
        path.lineTo(rightMargin, bottomMargin)

        path.lineTo(-translateX, bottomMargin)
        path.lineTo(-translateX, y4)

        path.cubicTo(x7, y3, x1, y3, x1, y1)
        path.close()

        // CLAMP fills everything above b/2 with startColor, the same colour as the solid pass
        // drawn underneath, so only the lower half visibly shades toward endColor.
        val gradient = LinearGradient(
                -translateX,
                b * 0.5f,
                -translateX,
                b,
                startColor,
                endColor,
                Shader.TileMode.CLAMP)

        gradientPaint.shader = gradient
        gradientPaint.isDither = true
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Translating before both draws applies the same centring offset to the fill and the
        // gradient, whose coordinates were built in design space.
        canvas?.translate(translateX, 0f)

        canvas?.drawPath(path, paint)
        canvas?.drawPath(path, gradientPaint)
    }
}
