package via.rider.components.map

/**
 * The markers of a proposal's route on the map.
 */
object ProposalMarkerView {

    enum class ProposalMarkerType {
        ORIGIN,
        PICKUP,
        PICKUP_PUBLIC_TRANSPORT,
        DROPOFF,
        DESTINATION
    }
}
