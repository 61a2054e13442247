package via.rider.model.multileg

/**
 * The live ETA of a transit leg as the trip screen shows it: the line, where it heads and when it
 * arrives (epoch seconds; null without live data).
 */
data class PublicTransportEtaData(
    val lineName: String?,
    val lineColor: String?,
    val destination: String?,
    val etaTimestamp: Long?,
    val isLive: Boolean,
)
