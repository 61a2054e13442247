/*
 * Reads the cancellation cost of a ride from JSON, nested as one cancellation object holding a fee
 * and its explanation. Jackson builds both classes through their @JsonCreator constructors, and
 * the getters name the same keys for writing.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import via.rider.infra.frontend.response.BaseResponse;

/**
 * What cancelling a ride costs the rider.
 */
public class GetCancellationDetailsResponse extends BaseResponse {
    private final Cancellation cancellation;

    @JsonCreator
    public GetCancellationDetailsResponse(@JsonProperty("cancellation") Cancellation cancellation) {
        this.cancellation = cancellation;
    }

    @JsonProperty("cancellation")
    public Cancellation getCancellation() {
        return cancellation;
    }

    public static class Cancellation {
        /**
         * The fee is kept as text, so it is shown as the server formatted it and is not parsed
         * into a number here.
         */
        private final String cancellationFee;
        private final String feeExplanation;

        @JsonCreator
        public Cancellation(@JsonProperty("cancellation_fee") String cancellationFee,
                            @JsonProperty("fee_explanation") String feeExplanation) {
            this.cancellationFee = cancellationFee;
            this.feeExplanation = feeExplanation;
        }

        @JsonProperty("cancellation_fee")
        public String getCancellationFee() {
            return cancellationFee;
        }

        @JsonProperty("fee_explanation")
        public String getFeeExplanation() {
            return feeExplanation;
        }
    }
}
