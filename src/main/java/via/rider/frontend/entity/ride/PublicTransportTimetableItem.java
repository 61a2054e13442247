/*
 * Carries one departure, filled by Jackson through the annotated private fields and read back
 * through getters only. The two timestamps are primitive longs, so an absent value reads as 0. The
 * millisecond getters multiply them by 1000, and JsonIgnore keeps those getters out of JSON.
 */
package via.rider.frontend.entity.ride;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One departure of a transit line from a station's timetable. The timestamps are epoch seconds;
 * footer is the text shown under the departure.
 */
public class PublicTransportTimetableItem implements Serializable {
    @JsonProperty("line_id")
    private String lineId;
    @JsonProperty("line_name")
    private String lineName;
    @JsonProperty("line_color")
    private String lineColor;
    /**
     * Boxed, so it is null when the JSON omits it.
     */
    @JsonProperty("stop_sequence_in_line")
    private Integer stopSequenceInLine;
    /**
     * Primitive, unlike stopSequenceInLine: a missing from_timestamp leaves 0 rather than null.
     */
    @JsonProperty("from_timestamp")
    private long fromTimestamp;
    @JsonProperty("to_timestamp")
    private long toTimestamp;
    @JsonProperty("footer")
    private String footer;

    public PublicTransportTimetableItem() {
    }

    @Nullable
    public String getLineId() {
        return lineId;
    }

    @Nullable
    public String getLineName() {
        return lineName;
    }

    @Nullable
    public String getLineColor() {
        return lineColor;
    }

    @Nullable
    public Integer getStopSequenceInLine() {
        return stopSequenceInLine;
    }

    public long getFromTimestamp() {
        return fromTimestamp;
    }

    public long getToTimestamp() {
        return toTimestamp;
    }

    @Nullable
    public String getFooter() {
        return footer;
    }

    @JsonIgnore
    public long getFromTimestampInMillis() {
        // The multiplication is done in long, so 1700000000 seconds gives 1700000000000
        // milliseconds without overflowing, though the result is past int range.
        return fromTimestamp * 1000;
    }

    @JsonIgnore
    public long getToTimestampInMillis() {
        return toTimestamp * 1000;
    }
}
