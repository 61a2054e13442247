/*
 * Keeps one Google location type per address type in a process-wide map any thread may read and
 * write; AddressFinderAnalyticsData writes and reads it.
 */
package via.rider

import java.util.concurrent.ConcurrentHashMap
import via.rider.frontend.entity.google.Geometry
import via.rider.model.AddressType

/**
 * How precise the last address found for the pickup and for the drop-off is.
 */
class GoogleLocationTypeTracker private constructor() {
    private val locationTypes = ConcurrentHashMap<AddressType, Geometry.GoogleLocationType>()

    fun getLocationType(addressType: AddressType): Geometry.GoogleLocationType? = locationTypes[addressType]

    fun setLocationType(addressType: AddressType, locationType: Geometry.GoogleLocationType?) {
        // A ConcurrentHashMap takes no null values, so null here means removal.
        if (locationType == null) locationTypes.remove(addressType) else locationTypes[addressType] = locationType
    }

    companion object {
        private val instance = GoogleLocationTypeTracker()

        @JvmStatic
        fun getInstance(): GoogleLocationTypeTracker = instance
    }
}
