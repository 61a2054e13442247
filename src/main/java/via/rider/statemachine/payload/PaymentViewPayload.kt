package via.rider.statemachine.payload

import via.rider.analytics.enums.AccessFromScreenEnum

/**
 * What the payment and profile view is asked to do, and how far a persona change has got.
 */
class PaymentViewPayload(
    var paymentViewAction: PaymentViewAction,
    var personaChangeStatus: PersonaChangeStatus = PersonaChangeStatus.PENDING,
    var accessFromScreenEnum: AccessFromScreenEnum = AccessFromScreenEnum.SetPickup,
) {
    enum class PaymentViewAction {
        OPEN_PAYMENT,
        CHANGE_PROFILES
    }

    enum class PersonaChangeStatus {
        PENDING,
        SENT,
        SUCCESS
    }
}
