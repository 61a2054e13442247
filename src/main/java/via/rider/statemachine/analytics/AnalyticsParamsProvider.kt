package via.rider.statemachine.analytics

import via.rider.AddressFinderAnalyticsData
import via.rider.features.service_area.usecase.LocationPolygonUseCase
import via.rider.features.service_area.usecase.ServiceAreaUseCase
import via.rider.frontend.entity.google.Geometry
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.model.AddressType
import via.statemachine.analytics.AnalyticsContext

/**
 * Parameters shared by the logs of a chosen pickup location.
 */
interface AnalyticsParamsProvider {

    /**
     * How and where the pickup was chosen: the option, its coordinates, the recorded Google
     * location type (APPROXIMATE when none), its polygon ("-1" outside every polygon) and whether
     * it is taxi only.
     */
    fun buildLocationParams(
        latLng: ViaLatLng,
        selectionOption: String,
        taxiOnlyChecker: LocationPolygonUseCase,
        polygonFinder: ServiceAreaUseCase
    ): List<Pair<String, String>> {
        val googleLatLng = latLng.googleStyleLatLng
        val googleLocationType = AddressFinderAnalyticsData.getInstance().getGoogleLocationType(AddressType.PICKUP)
            ?: Geometry.GoogleLocationType.APPROXIMATE
        return listOf(
            "selection_option" to selectionOption,
            "origin_lat" to latLng.lat.toString(),
            "origin_long" to latLng.lng.toString(),
            "google_location_type" to googleLocationType.name,
            "origin_polygon_id" to (polygonFinder.findPolygon(googleLatLng, true)?.id?.toString() ?: "-1"),
            "is_taxi_only" to if (taxiOnlyChecker(googleLatLng)) "True" else "False"
        )
    }

    /**
     * The parameters gathered in the AnalyticsContext for every pickup location log.
     */
    fun getDefaultParams(): Map<String, String> =
        AnalyticsContext.getInstance().getParametersForAnalyticsLog(AnalyticsParamsProvider::class.java)
}
