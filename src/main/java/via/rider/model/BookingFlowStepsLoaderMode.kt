package via.rider.model

/**
 * What the booking flow shows while its next step loads: a skeleton of the schedule step or a
 * plain loader skeleton.
 */
enum class BookingFlowStepsLoaderMode {
    SCHEDULE_SKELETON,
    LOADER_SKELETON,
}
