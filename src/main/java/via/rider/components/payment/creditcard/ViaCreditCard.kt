package via.rider.components.payment.creditcard

import via.rider.account.model.CardExpiryDate
import java.io.Serializable

/**
 * A card as the rider typed it, before it is encrypted for the payment provider.
 */
data class ViaCreditCard(
    val cardNumber: CardNumber,
    val cardExpiryDate: CardExpiryDate,
    val securityCode: String,
) : Serializable {

    /** The number as typed, spaces and dashes included. */
    class CardNumber(private val typed: String) : Serializable {
        fun getDigits(): String = typed.filter { it.isDigit() }

        override fun toString(): String = "**** ${getDigits().takeLast(4)}"
    }
}
