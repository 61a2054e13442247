package via.rider.frontend.entity.history

/**
 * What a payment history event was charged or refunded for.
 */
enum class PaymentEventType {
    RIDE,
    RIDE_CANCEL,
    RIDE_NO_SHOW,
    RIDE_PASSENGER_COUNT_CHANGE,
    REFUND,
}
