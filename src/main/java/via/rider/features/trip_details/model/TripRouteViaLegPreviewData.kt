/*
 * Returns a new Via leg filled with fixed sample values: an accepted ride with a live pickup ETA,
 * one passenger and a chat-enabled driver. This lets the micro-transit timeline item be previewed
 * without loading a ride.
 */
package via.rider.features.trip_details.model

import via.rider.frontend.entity.ride.RideStatus

/**
 * A fixed Via leg for previews of the timeline item.
 */
object TripRouteViaLegPreviewData {
    /**
     * Each call builds a fresh instance, so a preview can copy and change it freely.
     */
    fun sampleLeg() = TripRouteViaLegUIModel(
        pickupTime = "10:24",
        isLiveEta = true,
        pickupAddress = "Olive St & N 9th St",
        dropOffHeader = "Drop-off",
        dropOffAddress = "Washington Ave & N 14th St",
        dropOffFooter = "10:41",
        driverDetails = DriverDetailsUiModel(
            rideId = 1L,
            driverName = "Alex",
            vehicleType = "Van",
            vehicleNumber = "12",
            plateNumber = "ABC 123",
            isChatEnabled = true,
        ),
        rideStatus = RideStatus.ACCEPTED,
        numOfPassengers = 1,
        isPassengerCountLocked = false,
    )
}
