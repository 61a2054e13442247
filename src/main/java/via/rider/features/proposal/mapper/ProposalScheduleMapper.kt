/*
 * Maps the chosen ride schedule to the footer's model. A set start time gives a localized date
 * title and time subtitle; otherwise the default "now" text is used. Scheduling is offered when
 * the prescheduling v3 toggle is on or the timeslots allow a schedule booking.
 */
package via.rider.features.proposal.mapper

import android.content.res.Resources
import android.text.format.DateFormat
import com.ridewithvia.lou.saintlouis.R
import java.util.Locale
import via.rider.components.timepicker.timeslots.RideSchedule
import via.rider.features.proposal.model.RideScheduleUiModel
import via.rider.repository.LocalFeatureToggleRepository
import via.rider.repository.PreschedulingTimeslotsRepository

/**
 * Turns the chosen ride schedule into the footer's texts; no schedule or no start time is a ride
 * now.
 */
class ProposalScheduleMapper(
    private val resources: Resources,
    private val featureToggleRepository: LocalFeatureToggleRepository,
    private val preschedulingTimeslotsRepository: PreschedulingTimeslotsRepository,
) {
    fun mapRideSchedule(rideSchedule: RideSchedule?): RideScheduleUiModel {
        // Computed before the null check, so a ride now can still offer scheduling.
        val canSchedule = featureToggleRepository.isPreschedulingV3Enabled() ||
            preschedulingTimeslotsRepository.containsScheduleBookingType()
        val startTime = rideSchedule?.startTime
            ?: return RideScheduleUiModel(resources.getString(R.string.scheduler_now), null, true, canSchedule)
        // Uses the first locale of the resources' configuration and falls back to the JVM default.
        val locale = resources.configuration.locales[0] ?: Locale.getDefault()
        // Best-pattern skeletons adapt to the locale: EEEMMMd yields weekday, short month and day
        // in local order, and jmm yields hour and minutes in the locale's 12- or 24-hour form.
        return RideScheduleUiModel(
            scheduleTitle = DateFormat.format(DateFormat.getBestDateTimePattern(locale, "EEEMMMd"), startTime).toString(),
            scheduleSubtitle = DateFormat.format(DateFormat.getBestDateTimePattern(locale, "jmm"), startTime).toString(),
            isDefault = false,
            isSchedulingAvailable = canSchedule
        )
    }
}
