/*
 * Jackson-bound timetable answer built through the annotated constructor: a uuid and the list of
 * timetable items, each null when its key is missing, with no setters afterwards.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import via.rider.frontend.entity.ride.PublicTransportTimetableItem;
import via.rider.infra.frontend.response.BaseResponse;

import java.util.List;

/**
 * The next departures at a public transport stop.
 */
public class PublicTransportTimetableResponse extends BaseResponse {
    private final String uuid;
    private final List<PublicTransportTimetableItem> timetableItems;

    @JsonCreator
    public PublicTransportTimetableResponse(@JsonProperty("uuid") String uuid,
                                            @JsonProperty("timetable_items") List<PublicTransportTimetableItem> timetableItems) {
        this.uuid = uuid;
        this.timetableItems = timetableItems;
    }

    /**
     * The annotation fixes the key as uuid, matching the constructor, whatever name Jackson would
     * derive from the getUUID spelling.
     */
    @JsonProperty("uuid")
    public String getUUID() {
        return uuid;
    }

    @JsonProperty("timetable_items")
    public List<PublicTransportTimetableItem> getTimetableItems() {
        return timetableItems;
    }
}
