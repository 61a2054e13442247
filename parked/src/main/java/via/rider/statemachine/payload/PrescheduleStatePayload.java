package via.rider.statemachine.payload;

import via.rider.frontend.response.ValidatePrescheduledRideResponse;

/**
 * Payload of the scheduled ride states.
 */
public class PrescheduleStatePayload extends ProposalStatePayload {

    private ValidatePrescheduledRideResponse validatePrescheduledRideResponse;
    private boolean pendingForAssignment;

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

}
