/*
 * Builds the view tree in code as a vertical stack: a header, a TimeRow, a progress bar, and a
 * list of the line's stops. showProgress hides the list behind the progress bar, and setLineInfo
 * swaps them back after filling the list. setLineInfo also sets the shown time and enables the
 * time row. Taps on the time go to the DateTimeListener passed in here. Taps on a stop go through
 * the adapter to the LineDetailsItemClickListener as an adapter position.
 */
package via.rider.components.pubtrans.linedetails.list

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ridewithvia.lou.saintlouis.R
import via.rider.components.CustomTextView
import via.rider.components.pubtrans.interfaces.DateTimeListener
import via.rider.components.pubtrans.timetable.TimeRow
import via.rider.components.pubtrans.utils.PublicTransportLineUtils
import via.rider.frontend.entity.ride.LineStop
import via.rider.frontend.entity.ride.PublicTransportTimetableItem
import via.rider.frontend.response.GetLineInfoResponse

/**
 * A line's details: the line (header), the time they are shown for, and the line's stops with the
 * rider's stop in bold.
 */
class LineDetailsListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * The position indexes the stops passed in the last setLineInfo call.
     */
    interface LineDetailsItemClickListener {
        fun onItemClick(position: Int)
    }

    private val header = CustomTextView(context)
    private val timeRow = TimeRow(context)
    private val progress = ProgressBar(context)
    /**
     * Kept as a field so setLineInfo and setItemClickListener can reach the adapter directly.
     */
    private val stopsAdapter = StopsAdapter()
    private val stopsList = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context)
        adapter = stopsAdapter
    }

    init {
        orientation = VERTICAL
        // 16 dp turned into pixels, e.g. 32 px at density 2.0; the header then gets half of that
        // sideways (16) and a quarter vertically (8). The bottom padding is 0.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
        setPadding(padding, padding, padding, 0)
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        header.setPadding(padding / 2, padding / 4, padding / 2, padding / 4)
        addView(header, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(timeRow)
        // Both the progress bar and the list start visible; one of them is hidden only when
        // showProgress or setLineInfo runs.
        addView(progress, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(stopsList, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setHeader(item: PublicTransportTimetableItem) {
        // The line name fills the string's format argument; LineDetailsRecycler uses the same
        // string as the line's talkback description.
        header.text = context.getString(R.string.talkback_public_transportation_leg_line, item.lineName)
        // The colour int from getLineStyle becomes the header's background.
        header.setBackgroundColor(PublicTransportLineUtils.getLineStyle(item, context))
    }

    fun setDateTimeListener(listener: DateTimeListener) {
        // Until this is set, taps on the time open no picker.
        timeRow.dateTimeListener = listener
    }

    fun setItemClickListener(listener: LineDetailsItemClickListener) {
        stopsAdapter.clickListener = listener
    }

    /**
     * Passing false disables the time row, so taps on it do not open the picker.
     */
    fun setTimestamp(timestamp: Long, isEnabled: Boolean) {
        timeRow.setTime(timestamp)
        timeRow.isEnabled = isEnabled
    }

    fun showProgress() {
        progress.visibility = View.VISIBLE
        stopsList.visibility = View.GONE
    }

    /**
     * A null response clears the list. The time row is enabled again whatever an earlier
     * setTimestamp set.
     */
    fun setLineInfo(response: GetLineInfoResponse?, timestamp: Long, isFromOrigin: Boolean) {
        timeRow.setTime(timestamp)
        timeRow.isEnabled = true
        stopsAdapter.stops = response?.stops.orEmpty()
        // The whole list is replaced, so every row is rebound.
        stopsAdapter.notifyDataSetChanged()
        progress.visibility = View.GONE
        stopsList.visibility = View.VISIBLE
    }

    private class StopHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    private class StopsAdapter : RecyclerView.Adapter<StopHolder>() {
        var stops: List<LineStop> = emptyList()
        var clickListener: LineDetailsItemClickListener? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StopHolder {
            val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, parent.resources.displayMetrics).toInt()
            val text = CustomTextView(parent.context).apply {
                setPadding(padding, padding, padding, padding)
                layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            }
            return StopHolder(text)
        }

        override fun onBindViewHolder(holder: StopHolder, position: Int) {
            val stop = stops[position]
            holder.text.text = stop.name
            // A null isCurrentStop counts as not current. Bold and normal are both set on every
            // bind because recycled holders would keep the last stop's style otherwise.
            holder.text.setTypeface(null, if (stop.isCurrentStop == true) Typeface.BOLD else Typeface.NORMAL)
            holder.text.setCompoundDrawablesRelativeWithIntrinsicBounds(
                if (stop.isCurrentStop == true) R.drawable.ic_current_stop else R.drawable.ic_line_stop, 0, 0, 0
            )
            // The position is read at tap time, so it follows moved rows; it can be
            // RecyclerView.NO_POSITION (-1) if the holder is no longer bound.
            holder.text.setOnClickListener { clickListener?.onItemClick(holder.bindingAdapterPosition) }
        }

        override fun getItemCount(): Int = stops.size
    }
}
