package via.rider.util

import android.content.Context
import android.text.format.DateUtils
import com.ridewithvia.lou.saintlouis.R

/**
* Utility object to format relative date and time to a human-readable string.
*/
 object RelativeDateTimeUtils {

     enum  class TimeFormat {
        /**
        * The full string representation of a time unit with zero, one or more leading decimal digits. Formatted example: "0 minutes"
        */
        Long,

        /**
        * An abbreviation of a time unit, with zero, one or more leading decimal digits. Formatted example: "0 min"
        */
        Short,
    }

    enum class MinutesFormat {
        /**
        * The full string representation of a time unit with zero, one or more leading decimal digits. Formatted example: "0 minutes"
        */
        Minutes,

        /**
        * An abbreviation of a time unit, with zero, one or more leading decimal digits. Formatted example: "0 min"
        */
        Min,
    }

    /**
    * Calculates the time difference between the current time and the given timestamp and returns a formatted, human-readable string.
    * @param context The context to access the resources.
    * @param timestamp The timestamp to calculate the time difference.
    * @return The formatted and human-readable string.
    */
    @JvmStatic
    fun getRelativeTime(context: Context, timestamp: Long) = formatRelativeTime(context, timestamp)

    /**
    * Calculates the time difference between the current time and the given timestamp and returns a formatted, human-readable string based on the specified format.
    * @param context The context to access the resources.
    * @param timestamp The timestamp to calculate the time difference.
    * @param timeZoneID The time zone ID. Default is null, meaning the current time zone.
    * @param timeFormat The format to use for the time unit. Default is [TimeFormat.Long].
    * @param minutesFormat The format to use for the minutes unit. Default is [MinutesFormat.Minutes].
    * @return The formatted and human-readable string.
    */
    @JvmStatic
    fun formatRelativeTime(
        context: Context,
        timestamp: Long,
        timeZoneID: String? = null,
        timeFormat: TimeFormat = TimeFormat.Long,
        minutesFormat: MinutesFormat = MinutesFormat.Minutes,
        nowThresholdInMinutes: Int = 0
    ): String {

        var currentTime = org.joda.time.DateTime(System.currentTimeMillis())
        var rideTime = org.joda.time.DateTime(timestamp)
        val timeZone = org.joda.time.DateTimeZone.forID(timeZoneID)

        currentTime = currentTime.withZone(timeZone)
        rideTime = rideTime.withZone(timeZone)

        val isShort = timeFormat == TimeFormat.Short

        // Units are tried from largest to smallest, and the first with a positive whole count
        // wins. Only future timestamps give a positive count. For example, a ride 10 days ahead
        // reads "1 week", not "10 days".
        val years = org.joda.time.Years.yearsBetween(currentTime, rideTime).years
        if (years > 0) {
            val resId =
                if (isShort) R.plurals.numberOfYearsShort else R.plurals.numberOfYears
            // The count both selects the plural form and fills the placeholder.
            return context.resources.getQuantityString(resId, years, years)
        }

        val months = org.joda.time.Months.monthsBetween(currentTime, rideTime).months
        if (months > 0) {
            val resId =
                if (isShort) R.plurals.numberOfMonthsShort else R.plurals.numberOfMonths
            return context.resources.getQuantityString(resId, months, months)
        }

        val weeks = org.joda.time.Weeks.weeksBetween(currentTime, rideTime).weeks
        if (weeks > 0) {
            val resId =
                if (isShort) R.plurals.numberOfWeeksShort else R.plurals.numberOfWeeks
            return context.resources.getQuantityString(resId, weeks, weeks)
        }

        val days = org.joda.time.Days.daysBetween(currentTime, rideTime).days
        // Reached only with at least 24 full hours ahead, so a ride tomorrow but under 24 hours
        // away falls through to hours. The shown count is recomputed on calendar days. From 22:00
        // to 08:00 two days later is 34 hours, so days is 1, yet it shows 2 days.
        if (days > 0) {
            val truncatedTime1 =
                org.joda.time.DateTime(System.currentTimeMillis(), timeZone).withTimeAtStartOfDay()
            val truncatedTime2 = rideTime.withTimeAtStartOfDay()
            val dayCount =
                org.joda.time.Days.daysBetween(truncatedTime1, truncatedTime2).days

            val resId =
                if (isShort) R.plurals.numberOfDaysShort else R.plurals.numberOfDays
            return context.resources.getQuantityString(resId, dayCount, dayCount)
        }

        val hours = org.joda.time.Hours.hoursBetween(currentTime, rideTime).hours
        if (hours > 0) {
            val resId =
                if (isShort) R.plurals.numberOfHoursShort else R.plurals.numberOfHours
            return context.resources.getQuantityString(resId, hours, hours)
        }

        val numberOfMinutes = org.joda.time.Minutes.minutesBetween(currentTime, rideTime).minutes
        // Counts up to and including the threshold read as "now". With a threshold of 2, two
        // minutes ahead gives "now" and three gives "3 minutes". With the default threshold of 0,
        // past timestamps also read as "now", since their count is zero or negative.
        if (numberOfMinutes > nowThresholdInMinutes) {
            val isMinutesMin = minutesFormat == MinutesFormat.Min
            // MinutesFormat matters only for the minutes unit. Combined with TimeFormat it picks
            // one of four plurals.
            val resId = if (isShort) {
                if (isMinutesMin) R.plurals.numberOfMinShort else R.plurals.numberOfMinutesShort
            } else {
                if (isMinutesMin) R.plurals.numberOfMin else R.plurals.numberOfMinutes
            }
            return context.resources.getQuantityString(resId, numberOfMinutes, numberOfMinutes)
        } else {
            if (numberOfMinutes <= nowThresholdInMinutes) {
                return context.resources.getString(R.string.scheduler_now)
            }
            return DateUtils.getRelativeTimeSpanString(
                timestamp, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS,
                0
            ).toString()
        }
    }
}
