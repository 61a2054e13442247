package via.rider.activities.multileg

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ridewithvia.lou.saintlouis.R

/**
 * The vertical line joining a leg's stops in the route list: solid for a ride, dashed for a walk.
 */
class MultilegVerticalLineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    enum class LineMode { Default, Dashed }

    private val dash = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, resources.displayMetrics)
        color = ContextCompat.getColor(context, R.color.color_grey60)
    }

    fun setMode(mode: LineMode) {
        paint.pathEffect = if (mode == LineMode.Dashed) DashPathEffect(floatArrayOf(dash, dash), 0f) else null
        invalidate()
    }

    fun setLineColor(color: Int) {
        paint.color = color
        invalidate()
    }

    /** Draws the line in the default grey, as for a leg without a colour of its own. */
    fun setDefaultLineColor(holder: RecyclerView.ViewHolder) {
        setLineColor(ContextCompat.getColor(holder.itemView.context, R.color.color_grey60))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val x = width / 2f
        canvas.drawLine(x, 0f, x, height.toFloat(), paint)
    }
}
