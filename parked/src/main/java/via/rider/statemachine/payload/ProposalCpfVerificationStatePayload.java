package via.rider.statemachine.payload;


public class ProposalCpfVerificationStatePayload extends ProposalStatePayload {


    public ProposalCpfVerificationStatePayload(CorePayload corePayload) {
        super(corePayload);
    }

}
