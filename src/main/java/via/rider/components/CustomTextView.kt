package via.rider.components

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text view whose typeface is set by its font family name (see `typeface_bold`/`typeface_regular`).
 */
open class CustomTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    fun setTypefaceName(typefaceName: String) {
        typeface = Typeface.create(typefaceName, Typeface.NORMAL)
    }
}
