/*
 * Records, per address type, the Google location type of each finder result in the shared
 * GoogleLocationTypeTracker, so booking analytics can read how precise the pickup and drop-off
 * are; it keeps no state of its own.
 */
package via.rider

import via.rider.frontend.entity.google.Geometry
import via.rider.model.AddressType
import via.rider.util.address.finder.FinderResult

/**
 * What the address finder found for the pickup and the drop-off, for the booking analytics.
 */
class AddressFinderAnalyticsData private constructor() {
    private val tracker = GoogleLocationTypeTracker.getInstance()

    fun onAddressFound(addressType: AddressType, result: FinderResult) {
        tracker.setLocationType(addressType, result.googleLocationType)
    }

    /**
     * Removes the entry, so a later read gives null.
     */
    fun clear(addressType: AddressType) {
        tracker.setLocationType(addressType, null)
    }

    fun getGoogleLocationType(addressType: AddressType): Geometry.GoogleLocationType? = tracker.getLocationType(addressType)

    companion object {
        private val instance = AddressFinderAnalyticsData()

        @JvmStatic
        fun getInstance(): AddressFinderAnalyticsData = instance
    }
}
