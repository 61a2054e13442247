package via.rider.model

import java.io.Serializable

/**
 * A finished ride that still waits for the rider's feedback.
 */
data class RideFeedbackParcel(
    val rideId: Long,
) : Serializable
