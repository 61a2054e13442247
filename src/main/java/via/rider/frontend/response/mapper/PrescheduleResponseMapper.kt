package via.rider.frontend.response.mapper

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import java.text.DateFormat
import java.util.Date
import via.rider.frontend.response.PrescheduledRecurringRideResponse

/**
 * The pickup window of a booked ride in the device's short time format, with both times in bold,
 * e.g. "9:00 AM - 9:15 AM". Only the start is shown without an end; empty without a start.
 */
fun getTimeWindowSpannableFromPrescheduleResponse(response: PrescheduledRecurringRideResponse): Spanned {
    val builder = SpannableStringBuilder()
    val start = response.pickupStartTimestamp ?: return builder
    appendBold(builder, formatTime(start))
    val end = response.pickupEndTimestamp
    if (end != null) {
        builder.append(" - ")
        appendBold(builder, formatTime(end))
    }
    return builder
}

private fun formatTime(epochSeconds: Long): String =
    DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(epochSeconds * 1000L))

private fun appendBold(builder: SpannableStringBuilder, text: String) {
    val start = builder.length
    builder.append(text)
    builder.setSpan(StyleSpan(Typeface.BOLD), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}
