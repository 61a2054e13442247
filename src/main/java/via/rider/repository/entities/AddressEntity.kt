package via.rider.repository.entities

import java.io.Serializable

/**
 * An address as the rider picked it: the texts shown for it and, for the address history kept in
 * Room (see AddressDao), its position, place id, type (0 pickup, 1 dropoff) and data source.
 */
class AddressEntity @JvmOverloads constructor(
    var street: String? = null,
    var fullAddress: String? = null,
    var description: String? = null,
    var city: String? = null,
    var phoneNum: String? = null,
) : Serializable {
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var name: String? = null
    var placeId: String? = null
    var addressType: Int = 0
    var dataSource: String? = null
    var favouriteName: String? = null

    /**
     * The text shown for the address: the street line, else the stored name.
     */
    val defaultAddress: String?
        get() = street?.takeIf { it.isNotEmpty() } ?: name

    /**
     * The address as sent with a proposal request: the full address when known, else the shown
     * text joined with the city when that adds something.
     */
    val proposalAddress: String?
        get() = fullAddress?.takeIf { it.isNotEmpty() }
            ?: listOfNotNull(defaultAddress, city?.takeIf { it.isNotEmpty() && it != defaultAddress })
                .joinToString(", ")
                .ifEmpty { null }

    fun getShortName(): String? = favouriteName?.takeIf { it.isNotEmpty() } ?: defaultAddress
}
