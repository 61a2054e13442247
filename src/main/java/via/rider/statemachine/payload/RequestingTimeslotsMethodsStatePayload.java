/*
 * Extends PrescheduleStatePayload with a request phase, starting at SEND_GET_CITY, and its own
 * loader mode.
 */
package via.rider.statemachine.payload;

import via.rider.model.BookingFlowStepsLoaderMode;

/**
 * Which request the view model sends next: the city first, then the answer it waits for.
 */
public class RequestingTimeslotsMethodsStatePayload extends PrescheduleStatePayload {

    private RequestPhase requestPhase = RequestPhase.SEND_GET_CITY;
    /**
     * Redeclares the parent's loader mode; the getter and setter below override the parent's, so
     * calls through a PrescheduleStatePayload reference use this field and the parent's private
     * one stays null.
     */
    private BookingFlowStepsLoaderMode bookingFlowStepsLoaderMode;

    public enum RequestPhase {
        SEND_GET_CITY, SEND_TIMESLOTS_METHODS, WAITING_FOR_RESPONSE
    }

    public RequestingTimeslotsMethodsStatePayload(CorePayload corePayload) {
        super(corePayload);
    }

    public RequestPhase getRequestPhase() {
        return requestPhase;
    }

    public void setRequestPhase(RequestPhase requestPhase) {
        this.requestPhase = requestPhase;
    }

    public BookingFlowStepsLoaderMode getBookingFlowStepsLoaderMode() {
        return bookingFlowStepsLoaderMode;
    }

    public void setBookingFlowStepsLoaderMode(BookingFlowStepsLoaderMode bookingFlowStepsLoaderMode) {
        this.bookingFlowStepsLoaderMode = bookingFlowStepsLoaderMode;
    }

}
