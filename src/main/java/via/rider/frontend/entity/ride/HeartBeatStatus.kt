package via.rider.frontend.entity.ride

/**
 * The state of the rider's current ride request in the heartbeat.
 */
enum class HeartBeatStatus {
    PENDING_FOR_ASSIGNMENT,
}
