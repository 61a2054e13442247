package via.rider.frontend.entity.ride

/**
 * Whether the rider must, may or may not enter an expense code when booking.
 */
enum class ExpenseCodeType {
    MANDATORY,
    OPTIONAL,
}
