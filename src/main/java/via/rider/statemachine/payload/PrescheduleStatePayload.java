/*
 * Extends the proposal payload with the data of the scheduled ride states: the server's validation
 * answer, whether the ride is pending for assignment, and how the booking steps show loading.
 * Addresses, proposals and map data still come from ProposalStatePayload and its shared
 * CorePayload.
 */
package via.rider.statemachine.payload;

import via.rider.frontend.response.ValidatePrescheduledRideResponse;
import via.rider.model.BookingFlowStepsLoaderMode;

/**
 * Payload of the scheduled ride states.
 */
public class PrescheduleStatePayload extends ProposalStatePayload {

    /**
     * Null until a validation answer is stored.
     */
    private ValidatePrescheduledRideResponse validatePrescheduledRideResponse;
    /**
     * Starts false; isPendingForAssignment and getPendingForAssignment read this same value.
     */
    private boolean pendingForAssignment;

    /**
     * Null until setBookingFlowStepsLoaderMode is called.
     */
    private BookingFlowStepsLoaderMode bookingFlowStepsLoaderMode;

    /**
     * Only passes the shared CorePayload up; nothing else is set here.
     */
    public PrescheduleStatePayload(CorePayload corePayload) {
        super(corePayload);
    }

    public ValidatePrescheduledRideResponse getValidatePrescheduledRideResponse() {
        return validatePrescheduledRideResponse;
    }

    public void setValidatePrescheduledRideResponse(ValidatePrescheduledRideResponse validatePrescheduledRideResponse) {
        this.validatePrescheduledRideResponse = validatePrescheduledRideResponse;
    }

    public boolean isPendingForAssignment() {
        return pendingForAssignment;
    }

    public boolean getPendingForAssignment() {
        return pendingForAssignment;
    }

    public void setPendingForAssignment(boolean pendingForAssignment) {
        this.pendingForAssignment = pendingForAssignment;
    }


    /**
     * How the booking steps show that they are loading (see RequestingTimeslotsMethodsStatePayload,
     * which keeps its own value).
     */
    public BookingFlowStepsLoaderMode getBookingFlowStepsLoaderMode() {
        return bookingFlowStepsLoaderMode;
    }

    public void setBookingFlowStepsLoaderMode(BookingFlowStepsLoaderMode bookingFlowStepsLoaderMode) {
        this.bookingFlowStepsLoaderMode = bookingFlowStepsLoaderMode;
    }
}
