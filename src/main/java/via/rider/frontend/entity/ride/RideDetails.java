/*
 * Bundles the ride's id, its details and two separate statuses: one for the booked ride's phase
 * and one for a request still waiting. Jackson fills it, or the all-fields constructor sets
 * everything at once.
 */
package via.rider.frontend.entity.ride;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The rider's current ride as the heartbeat reports it.
 */
public class RideDetails implements Serializable {
    @JsonProperty("ride_id")
    private Long rideId;
    @JsonProperty("ride_info")
    private RideInfo rideInfo;
    @JsonProperty("ride_status")
    private RideStatus rideStatus;
    @JsonProperty("status")
    private HeartBeatStatus status;

    public RideDetails() {
    }

    public RideDetails(Long rideId, RideInfo rideInfo, RideStatus rideStatus, HeartBeatStatus status) {
        this.rideId = rideId;
        this.rideInfo = rideInfo;
        this.rideStatus = rideStatus;
        this.status = status;
    }

    @Nullable
    public Long getRideId() {
        return rideId;
    }

    public RideInfo getRideInfo() {
        return rideInfo;
    }

    @Nullable
    public RideStatus getRideStatus() {
        return rideStatus;
    }

    @Nullable
    public HeartBeatStatus getStatus() {
        return status;
    }
}
