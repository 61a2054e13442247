/*
 * Lists travel reasons on a wheel by their text and reports the chosen TravelReason to a listener.
 * setItems keeps the list and builds an adapter of the texts in the same order, so a wheel
 * position is also an index into the list. Selection, lookup and notification all rely on that.
 * setDefaultSelection matches by equality and falls back to the first position, and
 * getSelectedItem maps the current wheel position back to a reason.
 */
package via.rider.components.details

import android.content.Context
import android.util.AttributeSet
import com.ridewithvia.lou.saintlouis.R
import via.rider.components.timepicker.WheelPicker
import via.rider.components.timepicker.WheelPickerAdapter
import via.rider.frontend.entity.ride.TravelReason

class TravelReasonsWheelPicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WheelPicker<TravelReason>(context, attrs, defStyleAttr) {

    private var items: List<TravelReason>? = null
    private var selectionListener: OnTravelReasonSelectionListener? = null

    override fun getItemText(item: TravelReason): String {
        return item.travelReasonText
    }

    interface OnTravelReasonSelectionListener {
        fun onTravelReasonSelected(travelReasonDetails: TravelReason)
    }

    fun setItems(items: List<TravelReason>) {
        this.items = items

        // Texts are mapped in list order, which keeps wheel positions equal to list indices.
        wheelAdapter = WheelPickerAdapter().apply {
            setData(items.asSequence().map { travelReason ->
                getItemText(travelReason)
            }.toList())
        }
        setAdapter(wheelAdapter)
    }

    fun setOnTravelReasonSelectionListener(listener: OnTravelReasonSelectionListener) {
        this.selectionListener = listener
    }

    override fun setSelectedItemContentDescription(item: String?) {
        // Null or empty text leaves the previous content description in place.
        if (!item.isNullOrEmpty()) {
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            // The spoken description combines the item text with the adapter's total item count.
            contentDescription = resources.getString(
                R.string.talkback_wheel_picker_item_description,
                item,
                wheelAdapter.getItemCount()
            )
        }
    }

    override fun getCurrentTimeText(): String? {
        return null
    }

    /**
     * Negative or out-of-range positions and a missing list are ignored, so calls from here always
     * pass the listener a valid index.
     */
    override fun selectPosition(position: Int, timeText: String) {
        items?.let {
            if (position >= 0 && it.size > position) {
                setSelectedItemPosition(position)
                notifyItemSelected(position, timeText)
            }
        }
    }

    override fun getDefaultItemPosition(): Int = 0

    override fun notifyItemSelected(position: Int, timeText: String) {
        items?.let {
            // The list is indexed directly by position, and timeText plays no part in what the
            // listener receives.
            selectionListener?.onTravelReasonSelected(it[position])
        }
    }

    /** Selects the given item, or the first position when the item is null or not among the items.
     */
    fun setDefaultSelection(item: TravelReason?) {
        // Matching uses ==, so the first equal entry wins. For example, items [A, B, C] with B
        // select position 1 and notify the listener with B. A null item, no list, an empty list or
        // no match falls through to position 0, which does nothing when there are no items.
        items?.let { localCopy ->
            item?.let {
                // first ensure if list is not empty
                if (localCopy.isNotEmpty()) {
                    for (i in localCopy) {
                        if (item == i) {
                            selectPosition(localCopy.indexOf(i), getItemText(i))
                            return
                        }
                    }
                }
            }
        }

        // if specific item was not found position the list to first item
        selectPosition(0, "")
    }

    fun setSelectedItem(item: TravelReason?) {
        setDefaultSelection(item)
    }

    fun getSelectedItem(): TravelReason? {
        // Returns null when no items are set or the current wheel position lies outside the list.
        items?.let { localCopy ->
            if (currentItemPosition >= 0 && localCopy.size > currentItemPosition) {
                return localCopy[currentItemPosition]
            }
        }
        return null
    }
}
