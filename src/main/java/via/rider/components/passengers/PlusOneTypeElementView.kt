/*
 * Row view for one plus-one type that overrides the base element's layout id and initialisation,
 * inflating its own layout into itself and making the row clickable, focusable and handled by its
 * accessibility delegate.
 */
package via.rider.components.passengers

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.view.ViewCompat
import com.ridewithvia.lou.saintlouis.R

class PlusOneTypeElementView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : PassengerElementView(context, attrs, defStyleAttr) {

    override fun getLayoutResourceId(): Int {
        return R.layout.plus_one_type_element_view
    }

    override fun initView(context: Context) {
        // Reads the layout id through getLayoutResourceId(), so a subclass overriding that id
        // changes what is inflated here.
        inflate(context, getLayoutResourceId(), this)
        isClickable = true
        isFocusable = true
        isFocusableInTouchMode = true
        ViewCompat.setAccessibilityDelegate(this, ElementAccessibilityDelegate())
    }
}
