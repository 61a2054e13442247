package via.rider.common.validators

/**
 * A form field is valid once it holds more than white space.
 */
object FieldValidator {
    fun isValid(value: String?): Boolean = !value.isNullOrBlank()
}
