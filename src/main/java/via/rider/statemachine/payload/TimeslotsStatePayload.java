/*
 * Keeps timeslot answers in a HashMap keyed by String, on top of PrescheduleStatePayload.
 */
package via.rider.statemachine.payload;

import java.util.HashMap;
import via.rider.frontend.response.PrescheduledTimeslotsResponse;

public class TimeslotsStatePayload extends PrescheduleStatePayload {

    private HashMap<String, PrescheduledTimeslotsResponse> timeslotsResponses;

    public TimeslotsStatePayload(CorePayload corePayload) {
        super(corePayload);
    }

    public HashMap<String, PrescheduledTimeslotsResponse> getTimeslotsResponses() {
        return timeslotsResponses;
    }

    /**
     * Stores the given map itself, not a copy; null until set, and get on a missing key gives
     * null.
     */
    public void setTimeslotsResponses(HashMap<String, PrescheduledTimeslotsResponse> timeslotsResponses) {
        this.timeslotsResponses = timeslotsResponses;
    }

}
