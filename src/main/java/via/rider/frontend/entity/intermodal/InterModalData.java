package via.rider.frontend.entity.intermodal;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import via.rider.frontend.entity.directions.MultiLeg;
import via.rider.frontend.entity.ride.RideStatus;

/**
 * The intermodal part of a heartbeat: the status of the Via leg, the legs and their headers.
 * Passed to the multi-leg screen as a serializable extra.
 */
public class InterModalData implements Serializable {
    @JsonProperty("ride_status")
    private RideStatus rideStatus;
    @JsonProperty("legs")
    private List<MultiLeg> legs;
    @JsonProperty("leg_headers")
    private InterModalLegHeaders legHeaders;

    public InterModalData() {
    }

    public InterModalData(RideStatus rideStatus, List<MultiLeg> legs, InterModalLegHeaders legHeaders) {
        this.rideStatus = rideStatus;
        this.legs = legs;
        this.legHeaders = legHeaders;
    }

    @Nullable
    public RideStatus getRideStatus() {
        return rideStatus;
    }

    @Nullable
    public List<MultiLeg> getLegs() {
        return legs;
    }

    @Nullable
    public InterModalLegHeaders getLegHeaders() {
        return legHeaders;
    }
}
