package via.rider.components.timepicker

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.NumberPicker

/**
 * A wheel the rider turns to pick one of [T]'s items. Subclasses give the items' texts through a
 * [WheelPickerAdapter] and hear the pick in [notifyItemSelected].
 */
abstract class WheelPicker<T> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val wheel = NumberPicker(context)

    protected var wheelAdapter: WheelPickerAdapter = WheelPickerAdapter()

    /** The position shown in the middle of the wheel. */
    var currentItemPosition: Int = 0
        private set

    init {
        wheel.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        wheel.wrapSelectorWheel = false
        wheel.setOnValueChangedListener { _, _, newValue ->
            currentItemPosition = newValue
            val text = wheelAdapter.getText(newValue)
            setSelectedItemContentDescription(text)
            notifyItemSelected(newValue, text)
        }
        addView(wheel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    abstract fun getItemText(item: T): String

    abstract fun setSelectedItemContentDescription(item: String?)

    /** The text of the current time, for pickers of times; null for others. */
    abstract fun getCurrentTimeText(): String?

    abstract fun selectPosition(position: Int, timeText: String)

    abstract fun getDefaultItemPosition(): Int

    abstract fun notifyItemSelected(position: Int, timeText: String)

    fun setAdapter(adapter: WheelPickerAdapter) {
        wheelAdapter = adapter
        val texts = adapter.getTexts()
        wheel.displayedValues = null
        wheel.minValue = 0
        wheel.maxValue = (texts.size - 1).coerceAtLeast(0)
        wheel.displayedValues = if (texts.isEmpty()) null else texts.toTypedArray()
        setSelectedItemPosition(getDefaultItemPosition().coerceIn(0, wheel.maxValue))
    }

    fun setSelectedItemPosition(position: Int) {
        currentItemPosition = position
        wheel.value = position
        if (position < wheelAdapter.getItemCount()) {
            setSelectedItemContentDescription(wheelAdapter.getText(position))
        }
    }
}
