package via.rider.frontend.entity.intermodal;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import via.rider.frontend.entity.directions.MultiLegHeader;

/**
 * The headers the heartbeat sends for an intermodal ride: the main (scheduled) one and the
 * secondary (ETA) one.
 */
public class InterModalLegHeaders implements Serializable {
    @JsonProperty("main")
    private MultiLegHeader main;
    @JsonProperty("secondary")
    private MultiLegHeader secondary;

    public InterModalLegHeaders() {
    }

    public InterModalLegHeaders(MultiLegHeader main, MultiLegHeader secondary) {
        this.main = main;
        this.secondary = secondary;
    }

    @Nullable
    public MultiLegHeader getMain() {
        return main;
    }

    @Nullable
    public MultiLegHeader getSecondary() {
        return secondary;
    }
}
