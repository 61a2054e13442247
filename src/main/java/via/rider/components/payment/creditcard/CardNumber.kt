package via.rider.components.payment.creditcard

import java.io.Serializable

/**
 * A card number as typed; spaces and dashes are dropped.
 */
class CardNumber(number: String) : Serializable {
    private val digits: String = number.filter { it.isDigit() }
    private val typedValid: Boolean = number.all { it.isDigit() || it == ' ' || it == '-' }

    fun getDigits(): String = digits

    val lastFourDigits: String get() = digits.takeLast(4)

    /** 12 to 19 digits that pass the Luhn check. */
    fun isValid(): Boolean {
        if (!typedValid || digits.length !in 12..19) return false
        val sum = digits.reversed().mapIndexed { index, c ->
            val d = c - '0'
            if (index % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
        }.sum()
        return sum % 10 == 0
    }

    override fun toString(): String = "**** $lastFourDigits"
}
