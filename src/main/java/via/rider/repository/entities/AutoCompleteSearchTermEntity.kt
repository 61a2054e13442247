package via.rider.repository.entities

/**
 * The last text typed into an address field; autoCompleteAddressType is 0 for pickup, 1 for dropoff.
 */
data class AutoCompleteSearchTermEntity(
    var searchTerm: String?,
    var autoCompleteAddressType: Int,
)
