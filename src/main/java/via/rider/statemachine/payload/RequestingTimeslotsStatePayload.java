/*
 * Extends PrescheduleStatePayload with a request phase, starting at SEND_GET_CITY, and a list of
 * supported timeslot methods.
 */
package via.rider.statemachine.payload;

import java.util.List;

/**
 * Which request the view model sends next: the city first, then the answer it waits for.
 */
public class RequestingTimeslotsStatePayload extends PrescheduleStatePayload {

    private RequestPhase requestPhase = RequestPhase.SEND_GET_CITY;
    /**
     * Null until set; the list is stored as given, so later changes by the caller show here.
     */
    private List<String> supportedTimeslotsMethods;

    /**
     * Separate from RequestingTimeslotsMethodsStatePayload's enum; SEND_TIMESLOTS takes the place
     * of SEND_TIMESLOTS_METHODS.
     */
    public enum RequestPhase {
        SEND_GET_CITY, SEND_TIMESLOTS, WAITING_FOR_RESPONSE
    }

    public RequestingTimeslotsStatePayload(CorePayload corePayload) {
        super(corePayload);
    }

    public RequestPhase getRequestPhase() {
        return requestPhase;
    }

    public void setRequestPhase(RequestPhase requestPhase) {
        this.requestPhase = requestPhase;
    }

    public List<String> getSupportedTimeslotsMethods() {
        return supportedTimeslotsMethods;
    }

    public void setSupportedTimeslotsMethods(List<String> supportedTimeslotsMethods) {
        this.supportedTimeslotsMethods = supportedTimeslotsMethods;
    }

}
