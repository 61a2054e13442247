/*
 * Logs the set-pickup step when the rider moves the pickup to a favorite marker on the map. It
 * reports the kiosk source and the live-support icon state, then favorite details read from the
 * new state's payload. The favorite's point is matched against the permitted service-area polygons
 * to get a polygon id and a taxi-only flag. Both checkers read from the same shared polygon data.
 */
package via.rider.statemachine.analytics.states.idle

import androidx.compose.runtime.internal.StabilityInferred
import com.mparticle.MParticle
import via.rider.AddressFinderAnalyticsData
import via.rider.features.service_area.module.PolygonsUpdateDelegateModule
import via.rider.features.service_area.usecase.LocationPolygonUseCase
import via.rider.features.service_area.usecase.ServiceAreaUseCase
import via.rider.frontend.entity.google.Geometry
import via.rider.managers.HeartBeatManager
import via.rider.managers.KioskMode
import via.rider.model.AddressType
import via.rider.statemachine.analytics.AnalyticsParamsProvider
import via.rider.statemachine.states.idle.map.SetOriginMovingToFavoriteMarkerState
import via.statemachine.State
import via.statemachine.analytics.StateAnalyticsLog
import via.statemachine.annotations.AutoStateAnalytics

@StabilityInferred(parameters = 0)
@AutoStateAnalytics(
    states = [SetOriginMovingToFavoriteMarkerState::class]
)
class SetOriginFavoriteMarkerAnalyticsLog : StateAnalyticsLog<SetOriginMovingToFavoriteMarkerState<*>>(), AnalyticsParamsProvider {


    /**
     * Decides the is_taxi_only value; polygonFinder below supplies the polygon id from the same
     * data.
     */
    private val taxiOnlyChecker = LocationPolygonUseCase(PolygonsUpdateDelegateModule.PermittedPolygonsProvider.polygonsInfoLiveData)
    private val polygonFinder = ServiceAreaUseCase(PolygonsUpdateDelegateModule.PermittedPolygonsProvider.polygonsInfoLiveData)

    override fun getName(newState: SetOriginMovingToFavoriteMarkerState<*>, previousState: State<*>): String {
        return "requested ride - set pickup"
    }

    override fun getType(): String = MParticle.EventType.Other.toString()

    override fun addAnalyticsParams(newState: SetOriginMovingToFavoriteMarkerState<*>, previousState: State<*>) {
        // These three parameters do not depend on the payload, so they are sent even when the
        // state has none.
        addParameter("suggestion_type", "N/A")
        // Outside kiosk mode the value is the literal text "null", not a missing parameter.
        addParameter("source", if (KioskMode.Companion.isEnabled()) "kiosk" else "null")
        addParameter("live_support_icon_state", getChatSupportState())
        newState.payload?.let {
            addParameter("selection_option", "favorites from map")
            // A missing favorite turns into the text "null" for both coordinates, because toString
            // is called on the nullable value.
            addParameter("origin_lat", it.originFavorite?.latitude.toString())
            addParameter("origin_long", it.originFavorite?.longitude.toString())
            // Uses the location type recorded for the pickup address and falls back to APPROXIMATE
            // when none is recorded.
            val originGoogleLocationType = AddressFinderAnalyticsData.getInstance().getGoogleLocationType(AddressType.PICKUP) ?: Geometry.GoogleLocationType.APPROXIMATE
            addParameter("google_location_type", originGoogleLocationType.name)
            // When there is no favorite or no matching polygon, the lookup gets a null point or
            // returns null, and "-1" is sent.
            val originPolygonId = polygonFinder.findPolygon(it.originFavorite?.latLng?.googleStyleLatLng, true)?.id?.toString() ?: "-1"
            addParameter("origin_polygon_id", originPolygonId)
            addParameter("is_taxi_only", if (taxiOnlyChecker.invoke(it.originFavorite?.latLng?.googleStyleLatLng)) "True" else "False")
        }
        // Sent on every call, whether or not a payload was present.
        getDefaultParams().forEach { (key, value) ->
            addParameter(key, value)
        }
    }

    /**
     * Returns "none" when there is no heartbeat response or it has no trip support block.
     * Otherwise it returns "online" or "offline" according to the chat icon flag.
     */
    fun getChatSupportState(): String {
        val tripSupport = HeartBeatManager.getInstance().getHeartBeatResponse()?.tripSupport ?: return "none"
        return if (tripSupport.isShowChatSupportIcon) {
            "online"
        } else {
            "offline"
        }
    }
}
