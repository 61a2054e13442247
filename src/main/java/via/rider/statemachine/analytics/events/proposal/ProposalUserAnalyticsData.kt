/*
 * Collects who booked and where into analytics parameters. Factory.create reads the city
 * repository, the rider account and the service-area use case, and finds the service polygon
 * holding the core payload's origin and the one holding its destination. toParameters then writes
 * every field as a string.
 */
package via.rider.statemachine.analytics.events.proposal

import com.google.android.gms.maps.model.LatLng
import via.rider.features.city.CityRepository
import via.rider.features.service_area.model.ServicePolygon
import via.rider.features.service_area.usecase.GetServiceAreaUseCase
import via.rider.frontend.entity.rider.RiderAccount
import via.rider.statemachine.payload.CorePayload

/**
 * Who booked and where: the city, the rider's payment method and needs, and the service-area
 * polygons the pickup and drop-off lie in ("-1" outside every polygon).
 */
data class ProposalUserAnalyticsData(
    val cityId: Long,
    val cityName: String?,
    val paymentMethod: String?,
    val isWavRequired: Boolean,
    val hasActiveSubscription: Boolean,
    val originPolygonId: String,
    val destinationPolygonId: String,
) {
    /**
     * Every key is always present: a null city name or payment method becomes "N/A".
     */
    fun toParameters(): Map<String, String> = mapOf(
        "city_id" to cityId.toString(),
        "city_name" to (cityName ?: "N/A"),
        "payment_method" to (paymentMethod ?: "N/A"),
        "wav_required" to isWavRequired.toString(),
        "has_active_subscription" to hasActiveSubscription.toString(),
        "origin_service_area_id" to originPolygonId,
        "destination_service_area_id" to destinationPolygonId,
    )

    object Factory {
        fun create(
            corePayload: CorePayload,
            riderAccount: RiderAccount,
            cityRepository: CityRepository,
            getServiceAreaUseCase: GetServiceAreaUseCase,
        ): ProposalUserAnalyticsData {
            // When the use case returns no service area, the list is empty and both polygon ids
            // come out as "-1".
            val polygons = getServiceAreaUseCase()?.polygons.orEmpty()
            return ProposalUserAnalyticsData(
                cityId = cityRepository.getCityId(),
                cityName = cityRepository.getCurrentCity()?.name,
                paymentMethod = riderAccount.riderProfile.paymentMethod?.name,
                isWavRequired = riderAccount.riderProfile.isWavRequired,
                hasActiveSubscription = riderAccount.activeSubscription != null,
                originPolygonId = polygonId(polygons, corePayload.originLatLng?.googleStyleLatLng),
                destinationPolygonId = polygonId(polygons, corePayload.destinationLatLng?.googleStyleLatLng),
            )
        }

        private fun polygonId(polygons: List<ServicePolygon>, point: LatLng?): String {
            // A missing point gives "-1" without a search. Otherwise the first polygon in list
            // order that holds the point wins, even where polygons overlap.
            point ?: return "-1"
            return polygons.firstOrNull { contains(it.latLngList, point) }?.id?.toString() ?: "-1"
        }

        /**
         * Ray casting: a point is inside when a ray from it crosses the border an odd number of
         * times.
         */
        private fun contains(border: List<LatLng>, point: LatLng): Boolean {
            var inside = false
            // j starts at the last vertex and trails i, so each pass tests the edge from border[j]
            // to border[i], including the closing last-to-first edge. An empty border leaves
            // inside false.
            var j = border.size - 1
            for (i in border.indices) {
                val a = border[i]
                val b = border[j]
                // Longitude acts as x and latitude as y. The edge must straddle the point's
                // longitude, which also keeps the divisor non-zero, and it counts when the point
                // lies below the edge there. Example: a square with lat 0..2 and lng 0..2 and the
                // point (1, 1). Only the lat 0 and lat 2 edges straddle lng 1, and only the lat 2
                // edge counts, so inside ends true.
                if ((a.longitude > point.longitude) != (b.longitude > point.longitude) &&
                    point.latitude < (b.latitude - a.latitude) * (point.longitude - a.longitude) /
                    (b.longitude - a.longitude) + a.latitude
                ) {
                    inside = !inside
                }
                j = i
            }
            return inside
        }
    }
}
