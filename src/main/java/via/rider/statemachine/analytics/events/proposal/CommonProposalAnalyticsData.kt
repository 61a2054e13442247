/*
 * Holds the location and account details of a ride request and turns them into string analytics
 * parameters, deriving a request type from the origin, destination and their polygons. The factory
 * fills it from the core payload, rider account, city repository and a service-area lookup of the
 * pickup polygon. It requires both origin and destination coordinates to be set; a missing one
 * throws NullPointerException.
 */
package via.rider.statemachine.analytics.events.proposal

import androidx.compose.runtime.internal.StabilityInferred
import com.google.maps.android.PolyUtil
import via.rider.features.city.CityRepository
import via.rider.features.service_area.model.ServicePolygon
import via.rider.features.service_area.usecase.ServiceAreaUseCase
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.frontend.entity.rider.RiderAccount
import via.rider.statemachine.payload.CorePayload
import via.rider.util.LatLngUtils

@StabilityInferred(parameters = 0)
data class CommonProposalAnalyticsData(
    private val originLatLng: ViaLatLng,
    private val originManuallySelectedPolygon: ServicePolygon?,
    private val destinationLatLng: ViaLatLng,
    private val destinationManuallySelectedPolygon: ServicePolygon?,
    private val pickupPolygon: ServicePolygon?,
    private val passengerCount: Int,
    private val cityId: Long,
    private val remainingRideCredit: Double?,
) {
    /**
     * Checks run in a fixed order, so a request with manually whitelisted polygons at both ends
     * counts as "From airport". With neither, "In city" needs a known pickup polygon that also
     * contains the destination; a null pickup polygon falls through to "Other". The parameter
     * shadows the property of the same name and is passed that property.
     */
    private fun resolveRequestType(pickupPolygon: ServicePolygon?): String {
        val isToAirport = destinationManuallySelectedPolygon?.isManualWhitelistSelection == true
        val isFromAirport = originManuallySelectedPolygon?.isManualWhitelistSelection == true
        // The destination lies inside the polygon that contains the pickup point
        val isInCity = pickupPolygon?.let { PolyUtil.containsLocation(destinationLatLng.googleStyleLatLng, it.latLngList, false) } ?: false

        return when {
            isFromAirport -> "From airport"
            isToAirport -> "To airport"
            isInCity -> "In city"
            else -> "Other"
        }
    }

    fun toAnalyticsMap(): Map<String, String> =
        mapOf(
            "origin_lat" to originLatLng.lat.toString(),
            "origin_long" to originLatLng.lng.toString(),
            "destination_lat" to destinationLatLng.lat.toString(),
            "destination_long" to destinationLatLng.lng.toString(),
            "n_passengers" to passengerCount.toString(),
            "request_type" to resolveRequestType(pickupPolygon),
            "city_id" to cityId.toString(),
            "credit_remaining" to remainingRideCredit.toString(),
        )

    @StabilityInferred(parameters = 0)
    object CommonProposalAnalyticsDataFactory {
        fun create(
            corePayload: CorePayload,
            riderAccount: RiderAccount,
            cityRepository: CityRepository,
            getPolygonByLocation: ServiceAreaUseCase,
        ): CommonProposalAnalyticsData {
            val originLatLng = corePayload.originLatLng!!
            // The pickup polygon is looked up from the origin point only; a null result later
            // keeps the request type from being "In city".
            val pickupPolygon = getPolygonByLocation.getPolygon(
                LatLngUtils.toLatLng(originLatLng),
                true,
            )
            return CommonProposalAnalyticsData(
                originLatLng = originLatLng,
                originManuallySelectedPolygon = corePayload.originManuallySelectedPolygon,
                destinationLatLng = corePayload.destinationLatLng!!,
                destinationManuallySelectedPolygon = corePayload.destinationManuallySelectedPolygon,
                pickupPolygon = pickupPolygon,
                passengerCount = corePayload.passengersCount,
                cityId = cityRepository.getCityId(),
                remainingRideCredit = riderAccount.accountBalance.balanceRideCredit,
            )
        }
    }
}
