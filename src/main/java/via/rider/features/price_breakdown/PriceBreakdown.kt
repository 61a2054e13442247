package via.rider.features.price_breakdown

import via.rider.frontend.entity.ride.RideSupplier

/**
 * How the price of a proposal is made up, as the price breakdown alert shows it.
 */
data class PriceBreakdown(val rideId: Long, val fare: Fare) {

    /**
     * The proposal's price: the total, the usual price when it differs, why it differs and the
     * tolls included.
     */
    data class Fare(
        val total: String?,
        val originalPrice: String? = null,
        val priceChangeReason: String? = null,
        val tollRoadText: String? = null,
        val supplier: RideSupplier? = null,
    )

    val amount: String?
        get() = fare.total

    /**
     * The supplier as analytics name it, e.g. "via_express".
     */
    fun getSupplier(): String? = fare.supplier?.name?.lowercase()
}
