package via.rider.common.validators

import via.rider.configurations.Country

/**
 * A country is valid when it carries its ISO code.
 */
object CountryValidator {
    fun isValid(country: Country?): Boolean = !country?.iso.isNullOrBlank()
}
