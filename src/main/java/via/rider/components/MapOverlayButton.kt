package via.rider.components

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DrawableRes

/**
 * A round button floating over the map. It keeps clear of the bottom sheet: [setPadding] lifts it
 * by the sheet's height.
 */
abstract class MapOverlayButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    protected val icon = ImageView(context)

    init {
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics).toInt()
        icon.setPadding(padding, padding, padding, padding)
        addView(icon, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        isClickable = true
        isFocusable = true
    }

    protected fun setIcon(@DrawableRes iconRes: Int) {
        icon.setImageResource(iconRes)
    }

    /**
     * Lifts the button [bottomPadding] pixels above its place, sliding there when [animate] is set.
     */
    fun setPadding(bottomPadding: Int, animate: Boolean) {
        val target = -bottomPadding.toFloat()
        animate().cancel()
        if (animate) {
            animate().translationY(target).setDuration(ANIMATION_DURATION_MS).start()
        } else {
            translationY = target
        }
    }

    private companion object {
        const val ANIMATION_DURATION_MS = 200L
    }
}
