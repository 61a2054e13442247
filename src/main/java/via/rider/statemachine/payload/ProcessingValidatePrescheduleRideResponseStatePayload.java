/*
 * Adds nothing to PrescheduleStatePayload; it only gives this state its own payload type.
 */
package via.rider.statemachine.payload;


public class ProcessingValidatePrescheduleRideResponseStatePayload extends PrescheduleStatePayload {


    public ProcessingValidatePrescheduleRideResponseStatePayload(CorePayload corePayload) {
        super(corePayload);
    }

}
