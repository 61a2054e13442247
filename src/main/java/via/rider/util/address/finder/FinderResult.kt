package via.rider.util.address.finder

import via.rider.frontend.entity.google.Geometry
import via.rider.model.AddressEntity

/**
 * The address found for a point, and how precise it is.
 */
data class FinderResult(
    val address: AddressEntity?,
    val googleLocationType: Geometry.GoogleLocationType?,
) {
    /**
     * A placeholder address showing [text], when none could be found.
     */
    constructor(text: String) : this(AddressEntity(text), null)
}
