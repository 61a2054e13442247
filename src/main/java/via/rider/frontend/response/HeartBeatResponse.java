/*
 * Immutable heartbeat snapshot that Jackson builds through the annotated constructor. The getters
 * write each value back under the same snake_case key, so a response that is read and then
 * serialized again keeps its names. Any key absent from the JSON leaves its field null, so any
 * getter may return null.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import via.rider.frontend.entity.intermodal.InterModalData;
import via.rider.frontend.entity.ride.RideDetails;
import via.rider.frontend.entity.ride.RideStatus;
import via.rider.frontend.entity.ride.TripSupport;
import via.rider.infra.frontend.response.BaseResponse;

import java.io.Serializable;

/**
 * The rider's current ride as the server sees it, polled while the app is open; a ride still looking for a driver has only a pending status.
 */
public class HeartBeatResponse extends BaseResponse implements Serializable {
    /**
     * Sits beside pendingRideStatus under a separate key; nothing here checks one against the
     * other.
     */
    private final RideDetails currentRideDetails;
    private final RideStatus pendingRideStatus;
    private final InterModalData interModalData;
    /**
     * Kept as a plain string; nothing here parses it.
     */
    private final String routeIdentifier;
    private final TripSupport tripSupport;

    /**
     * The fields are final and have no setters, so Jackson must fill them here by matching each
     * parameter's key.
     */
    @JsonCreator
    public HeartBeatResponse(@JsonProperty("current_ride_details") RideDetails currentRideDetails,
                             @JsonProperty("pending_ride_status") RideStatus pendingRideStatus,
                             @JsonProperty("inter_modal_data") InterModalData interModalData,
                             @JsonProperty("route_identifier") String routeIdentifier,
                             @JsonProperty("trip_support") TripSupport tripSupport) {
        this.currentRideDetails = currentRideDetails;
        this.pendingRideStatus = pendingRideStatus;
        this.interModalData = interModalData;
        this.routeIdentifier = routeIdentifier;
        this.tripSupport = tripSupport;
    }

    /**
     * Repeats the constructor's key, so serialization and deserialization use the same name.
     */
    @JsonProperty("current_ride_details")
    public RideDetails getCurrentRideDetails() {
        return currentRideDetails;
    }

    @JsonProperty("pending_ride_status")
    public RideStatus getPendingRideStatus() {
        return pendingRideStatus;
    }

    @JsonProperty("inter_modal_data")
    public InterModalData getInterModalData() {
        return interModalData;
    }

    @JsonProperty("route_identifier")
    public String getRouteIdentifier() {
        return routeIdentifier;
    }

    @JsonProperty("trip_support")
    public TripSupport getTripSupport() {
        return tripSupport;
    }
}
