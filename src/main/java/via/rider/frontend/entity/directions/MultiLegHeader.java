/*
 * A summary row above the legs, mapped by Jackson. Jackson fills the private fields by their
 * JsonProperty names after the empty constructor runs. Absent fields stay null, as the Nullable
 * getters declare, so callers check time and text before showing either.
 */
package via.rider.frontend.entity.directions;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A summary row above the legs: a label with either a time or a free text.
 */
public class MultiLegHeader implements Serializable {
    @JsonProperty("label")
    private String label;
    @JsonProperty("time")
    private TimeAndZone time;
    @JsonProperty("text")
    private String text;

    public MultiLegHeader() {
    }

    public MultiLegHeader(String label, TimeAndZone time, String text) {
        this.label = label;
        this.time = time;
        this.text = text;
    }

    @Nullable
    public String getLabel() {
        return label;
    }

    @Nullable
    public TimeAndZone getTime() {
        return time;
    }

    @Nullable
    public String getText() {
        return text;
    }
}
