package via.rider.viewmodel

import via.rider.features.payment_methods.model.PaymentMethodUiModel
import via.rider.frontend.entity.ride.ProposalAnnouncementInfo

/**
 * What the searching-for-driver screen shows while a booked proposal waits for its driver.
 * isMultiStepFlow marks a booking that is still pending for assignment.
 */
data class SearchingForDriverData(
    val proposal: ProposalAnnouncementInfo? = null,
    val origin: String? = null,
    val paymentMethod: PaymentMethodUiModel? = null,
    val destination: String? = null,
    val rideId: Long? = null,
    val cityId: Long? = null,
    val passengersCount: Int = 1,
    val pickupEta: Long? = null,
    val dropoffEta: Long? = null,
    val isMultiStepFlow: Boolean = false,
    val isPrescheduledRide: Boolean = false,
)
