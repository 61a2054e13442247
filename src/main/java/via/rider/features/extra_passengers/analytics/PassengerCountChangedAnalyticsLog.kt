package via.rider.features.extra_passengers.analytics

/**
 * The count change logged from the home screen's passenger control.
 */
class PassengerCountChangedAnalyticsLog(
    source: PassengerCountChangedSource,
    previousCount: String,
    newCount: String,
) : PassengersCountChangeEvent(source, previousCount, newCount)
