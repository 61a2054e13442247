package via.rider.components.payment.creditcard

import via.rider.account.model.CardExpiryDate
import java.io.Serializable
import java.util.Calendar

/**
 * A card the rider typed in: number, expiry (two-digit month and year) and security code. It only
 * leaves the device encrypted.
 */
class ViaCreditCard(
    val cardNumber: CardNumber,
    val cardExpiryDate: CardExpiryDate,
    val securityCode: String,
) : Serializable {

    /** A valid number, a month 1–12 of this or a later year (not in the past) and a 3–4 digit code. */
    fun isValid(now: Calendar = Calendar.getInstance()): Boolean {
        val month = cardExpiryDate.month.toIntOrNull() ?: return false
        val year = cardExpiryDate.year.takeIf { it.length == 2 }?.toIntOrNull()?.plus(2000) ?: return false
        val thisYear = now.get(Calendar.YEAR)
        val thisMonth = now.get(Calendar.MONTH) + 1
        val notExpired = year > thisYear || year == thisYear && month >= thisMonth
        return cardNumber.isValid() && month in 1..12 && notExpired &&
            securityCode.length in 3..4 && securityCode.all { it.isDigit() }
    }

    override fun toString(): String = "ViaCreditCard($cardNumber, $cardExpiryDate)"
}
