package via.rider.features.trip_details.model

/**
 * The driver and vehicle of a booked Via leg.
 */
data class DriverDetailsUiModel(
    val rideId: Long? = null,
    val driverName: String? = null,
    val driverImageUrl: String? = null,
    val vehicleType: String? = null,
    val vehicleNumber: String? = null,
    val plateNumber: String? = null,
    val isChatEnabled: Boolean = false,
)
