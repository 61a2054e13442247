package via.rider.frontend.entity.purchase

/**
 * What a payment is made for.
 */
enum class PaymentAction {
    BOOK_RIDE,
    TIP,
    PURCHASE_CREDIT,
}
