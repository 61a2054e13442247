package via.rider.features.van_route.model

import via.rider.frontend.entity.location.ViaLatLng

/**
 * A stop of the van where the rider is picked up or dropped off.
 */
data class StopTaskMarker(val stop: ViaLatLng, val task: Task) {
    enum class Task { PICKUP, DROPOFF }

    companion object {
        fun elementId(index: Int) = "van_route_stop_task_$index"
    }
}
