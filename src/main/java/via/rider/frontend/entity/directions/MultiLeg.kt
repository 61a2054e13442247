package via.rider.frontend.entity.directions

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.location.ViaLatLng
import java.io.Serializable

/**
 * One leg of a multi-leg (intermodal) trip, such as a walk, a transit line or a Via ride.
 */
data class MultiLeg(
    @JsonProperty("type") val type: String? = null,
    @JsonProperty("leg_instructions") val legInstructions: String? = null,
    @JsonProperty("leg_sec_instructions") val legSecInstructions: String? = null,
    @JsonProperty("destination_title") val destinationTitle: String? = null,
    @JsonProperty("pickup_description") val pickupDescription: String? = null,
    @JsonProperty("leg_description") val legDescription: String? = null,
    @JsonProperty("final_destination") val finalDestination: String? = null,
    @JsonProperty("pickup_time") val pickupTime: TimeAndZone? = null,
    @JsonProperty("pickup_title") val pickupTitle: String? = null,
    @JsonProperty("dropoff_time") val dropoffTime: TimeAndZone? = null,
    @JsonProperty("dropoff_title") val dropoffTitle: String? = null,
    @JsonProperty("price_str") val priceStr: String? = null,
    @JsonProperty("is_current") val isCurrent: Boolean = false,
    @JsonProperty("service_icon_url") val serviceIconUrl: String? = null,
    @JsonProperty("service_name") val serviceName: String? = null,
    @JsonProperty("line_icon_url") val lineIconUrl: String? = null,
    @JsonProperty("line_name") val lineName: String? = null,
    @JsonProperty("line_color") val lineColor: String? = null,
    @JsonProperty("live_vehicle_data") val liveVehicleData: List<LiveVehicleData>? = null,
    @JsonProperty("dropoff_latlng") val dropoffLatLng: ViaLatLng? = null,
    @JsonProperty("polyline") val polyline: List<ViaLatLng>? = null,
) : Serializable
