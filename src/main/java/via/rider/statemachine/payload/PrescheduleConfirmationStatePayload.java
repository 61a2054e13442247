/*
 * Adds one field to PrescheduleStatePayload: the prescheduled recurring ride response, with a
 * plain getter and setter.
 */
package via.rider.statemachine.payload;

import via.rider.frontend.response.PrescheduledRecurringRideResponse;

public class PrescheduleConfirmationStatePayload extends PrescheduleStatePayload {

    /**
     * Null until setPrescheduledRecurringRideResponse stores an answer; the constructor leaves it
     * unset.
     */
    private PrescheduledRecurringRideResponse prescheduledRecurringRideResponse;

    public PrescheduleConfirmationStatePayload(CorePayload corePayload) {
        super(corePayload);
    }

    public PrescheduledRecurringRideResponse getPrescheduledRecurringRideResponse() {
        return prescheduledRecurringRideResponse;
    }

    public void setPrescheduledRecurringRideResponse(PrescheduledRecurringRideResponse prescheduledRecurringRideResponse) {
        this.prescheduledRecurringRideResponse = prescheduledRecurringRideResponse;
    }

}
