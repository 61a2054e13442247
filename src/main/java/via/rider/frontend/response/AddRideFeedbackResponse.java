package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import via.rider.frontend.entity.ride.RideFeedbackOptions;
import via.rider.infra.frontend.response.BaseResponse;

/**
 * The server's answer to a ride rating: a text for the rider and, when the server wants to know
 * more, the options to ask about.
 */
public class AddRideFeedbackResponse extends BaseResponse {
    private final String feedbackResponseText;
    private final RideFeedbackOptions riderFeedbackDetailsOptions;

    public AddRideFeedbackResponse() {
        this(null, null);
    }

    @JsonCreator
    public AddRideFeedbackResponse(@JsonProperty("feedback_response_text") String feedbackResponseText,
                                   @JsonProperty("rider_feedback_details_options") RideFeedbackOptions riderFeedbackDetailsOptions) {
        this.feedbackResponseText = feedbackResponseText;
        this.riderFeedbackDetailsOptions = riderFeedbackDetailsOptions;
    }

    public String getFeedbackResponseText() {
        return feedbackResponseText;
    }

    public RideFeedbackOptions getRiderFeedbackDetailsOptions() {
        return riderFeedbackDetailsOptions;
    }
}
