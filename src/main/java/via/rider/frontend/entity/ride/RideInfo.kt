package via.rider.frontend.entity.ride

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.location.ViaLocation
import via.rider.frontend.entity.ride.recurring.LegPreview
import java.io.Serializable

/**
 * What a proposal or a booked ride offers: where and when pickup and drop-off happen, the legs,
 * the vehicle and the price. Times are epoch seconds; rideCost and originalPrice are in cents.
 * timeDisplayType and duration are set by the app when it reshapes a prescheduled proposal.
 */
data class RideInfo(
    @JsonProperty("rider_id") val riderId: Long? = null,
    @JsonProperty("origin") val origin: ViaLocation = ViaLocation(),
    @JsonProperty("destination") val destination: ViaLocation = ViaLocation(),
    @JsonProperty("pickup") val pickup: RideStop? = null,
    @JsonProperty("dropoff") val dropoff: RideStop? = null,
    @JsonProperty("pickup_short_description") val pickupShortDescription: String? = null,
    @JsonProperty("near_start_point_text") val nearStartPointText: String? = null,
    @JsonProperty("near_end_point_text") val nearEndPointText: String? = null,
    @JsonProperty("pickup_start_ts") val pickupStartTs: Long? = null,
    @JsonProperty("pickup_end_ts") val pickupEndTs: Long? = null,
    @JsonProperty("time_display_type") var timeDisplayType: TimeDisplayType? = null,
    @JsonProperty("duration") var duration: String? = null,
    @JsonProperty("frequency") val frequency: List<String>? = null,
    @JsonProperty("frequency_str") val frequencyStr: String? = null,
    @JsonProperty("legs_preview") val legsPreview: List<LegPreview>? = null,
    @JsonProperty("ride_cost") val rideCost: Int = 0,
    @JsonProperty("ride_cost_as_string") val rideCostAsString: String? = null,
    @JsonProperty("original_price") val originalPrice: Int? = null,
    @JsonProperty("original_price_as_string") val originalPriceAsString: String? = null,
    @JsonProperty("price_details") val priceDetails: PriceDetails? = null,
    @JsonProperty("toll_road_text") val tollRoadText: String? = null,
    @JsonProperty("public_transport_info") val publicTransportInfo: String? = null,
    @JsonProperty("van_info") val vanInfo: VanInfo? = null,
    @JsonProperty("driver_info") val driverInfo: DriverInfo? = null,
) : Serializable
