/*
 * Holds a RecyclerView whose adapter builds each row in code. A row has a coloured line badge, a
 * time and footer column that takes the spare width, and a select button. setItems replaces the
 * whole list. setListeners stores the two callbacks on the adapter, and each click handler reads
 * them when it fires.
 */
package via.rider.components.pubtrans.recycler

import android.content.Context
import android.text.format.DateFormat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ridewithvia.lou.saintlouis.R
import via.rider.components.CustomTextView
import via.rider.components.pubtrans.utils.PublicTransportLineUtils
import via.rider.frontend.entity.ride.PublicTransportTimetableItem
import java.util.Date

/**
 * The departures of a stop: each row shows the line, its departure time and a note. Tapping a row
 * opens the line's details, its button picks the departure for the ride.
 */
class LineDetailsRecycler @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    /**
     * A fun interface, so a Kotlin lambda can be passed for it.
     */
    fun interface LineDetailsClickListener {
        fun onLineDetailsClick(item: PublicTransportTimetableItem)
    }

    /**
     * Kept as a field so setItems and setListeners can update it after the init block sets it as
     * the adapter.
     */
    private val rowsAdapter = RowsAdapter()

    init {
        layoutManager = LinearLayoutManager(context)
        adapter = rowsAdapter
    }

    fun setItems(items: List<PublicTransportTimetableItem>) {
        // The whole list is replaced, so every row is rebound.
        rowsAdapter.items = items
        rowsAdapter.notifyDataSetChanged()
    }

    /**
     * Either callback may be null, which turns that tap into a no-op; the handlers read the fields
     * when clicked, so a change also applies to rows already bound.
     */
    fun setListeners(lineDetailsClickListener: LineDetailsClickListener?, onSelected: ((PublicTransportTimetableItem) -> Unit)?) {
        rowsAdapter.lineDetailsClickListener = lineDetailsClickListener
        rowsAdapter.onSelected = onSelected
    }

    private class RowHolder(
        val row: LinearLayout,
        val line: TextView,
        val time: TextView,
        val footer: TextView,
        val select: Button
    ) : ViewHolder(row)

    private class RowsAdapter : Adapter<RowHolder>() {
        var items: List<PublicTransportTimetableItem> = emptyList()
        var lineDetailsClickListener: LineDetailsClickListener? = null
        var onSelected: ((PublicTransportTimetableItem) -> Unit)? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
            val context = parent.context
            // 8 dp in pixels, e.g. 16 px at density 2.0; the badge uses half of it vertically.
            val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, context.resources.displayMetrics).toInt()
            val line = CustomTextView(context).apply { setPadding(padding, padding / 2, padding, padding / 2) }
            val texts = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            val time = CustomTextView(context)
            val footer = CustomTextView(context)
            texts.addView(time)
            texts.addView(footer)
            val select = Button(context).apply { setText(R.string.pubtrans_select_departure) }
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(padding, padding, padding, padding)
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                addView(line)
                // Zero width with weight 1 gives the text column all the width left between the
                // badge and the button.
                addView(texts, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = padding })
                addView(select)
            }
            return RowHolder(row, line, time, footer, select)
        }

        override fun onBindViewHolder(holder: RowHolder, position: Int) {
            val item = items[position]
            val context = holder.row.context
            holder.line.text = item.lineName
            holder.line.setBackgroundColor(PublicTransportLineUtils.getLineStyle(item, context))
            holder.line.contentDescription = context.getString(R.string.talkback_public_transportation_leg_line, item.lineName)
            // fromTimestampInMillis is shown with the device's time format, so it follows the 12-
            // or 24-hour setting.
            holder.time.text = DateFormat.getTimeFormat(context).format(Date(item.fromTimestampInMillis))
            holder.footer.text = item.footer
            // The button handles its own click, so tapping select does not also open the line's
            // details.
            holder.row.setOnClickListener { lineDetailsClickListener?.onLineDetailsClick(item) }
            holder.select.setOnClickListener { onSelected?.invoke(item) }
        }

        /**
         * An empty list shows no rows.
         */
        override fun getItemCount(): Int = items.size
    }
}
