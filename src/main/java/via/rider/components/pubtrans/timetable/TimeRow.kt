/*
 * A clickable time label. setTime shows a timestamp in the device's time format. A tap opens a
 * time picker that starts at the listener's timestamp and hands back that timestamp with only its
 * hour and minute changed.
 */
package via.rider.components.pubtrans.timetable

import android.app.TimePickerDialog
import android.content.Context
import android.text.format.DateFormat
import android.util.TypedValue
import via.rider.components.CustomTextView
import via.rider.components.pubtrans.interfaces.DateTimeListener
import java.util.Calendar
import java.util.Date

/**
 * The time a timetable is shown for. Tapping it opens a time picker and hands the picked time (on
 * the same day) to the [DateTimeListener].
 */
class TimeRow(context: Context) : CustomTextView(context) {

    /**
     * Both the source of the starting time and the receiver of the picked time.
     */
    var dateTimeListener: DateTimeListener? = null

    init {
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
        setPadding(padding, padding, padding, padding)
        // Also depends on isEnabled: a disabled row does not open the picker.
        isClickable = true
        setOnClickListener { pickTime() }
    }

    fun setTime(timestamp: Long) {
        text = DateFormat.getTimeFormat(context).format(Date(timestamp))
    }

    private fun pickTime() {
        // Without a listener a tap does nothing.
        val listener = dateTimeListener ?: return
        // The picker starts from the listener's current timestamp, and its date is kept.
        val calendar = Calendar.getInstance().apply { timeInMillis = listener.timestamp }
        TimePickerDialog(
            context,
            { _, hour, minute ->
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                // Only the hour and minute change; seconds and milliseconds carry over, e.g.
                // 10:15:30 picked as 11:00 gives 11:00:30.
                calendar.set(Calendar.MINUTE, minute)
                listener.onDateTimeSelected(calendar.timeInMillis)
            },
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            DateFormat.is24HourFormat(context)
        ).show()
    }
}
