/*
 * Read-only model of a multi-leg trip answer. Jackson builds it through the annotated constructor,
 * and each getter writes its value back under the key the constructor reads, so the names stay in
 * step. Absent keys leave fields null, including the legs list. The nested FooterBanner is bound
 * the same way from the footer_banner object.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import via.rider.frontend.entity.directions.CallToAction;
import via.rider.frontend.entity.directions.MultiLeg;
import via.rider.frontend.entity.directions.MultiLegHeader;
import via.rider.frontend.entity.directions.TripPrice;
import via.rider.infra.frontend.response.BaseResponse;

import java.util.List;

/**
 * The legs of a multi-leg (intermodal) trip with the texts shown around them.
 */
public class MultilegProposalResponse extends BaseResponse {
    /**
     * Held and returned as received, so the legs keep the order the server sent.
     */
    private final List<MultiLeg> legs;
    /**
     * There are two headers of the same type, each under its own key; this class does not choose
     * between them.
     */
    private final MultiLegHeader etaHeader;
    private final MultiLegHeader scheduledHeader;
    private final CallToAction callToAction;
    private final FooterBanner footerBanner;
    /**
     * Plain texts held apart from the legs, so they stay readable even when legs is null.
     */
    private final String requestedPickupTitle;
    private final String requestedDropoffTitle;
    /**
     * Null when the answer carries no trip_price object.
     */
    private final TripPrice tripPrice;
    private final String disclaimer;

    /**
     * Takes every field at once; there are no setters, so no field can be reassigned after Jackson
     * creates the object.
     */
    @JsonCreator
    public MultilegProposalResponse(@JsonProperty("legs") List<MultiLeg> legs,
                                    @JsonProperty("eta_header") MultiLegHeader etaHeader,
                                    @JsonProperty("scheduled_header") MultiLegHeader scheduledHeader,
                                    @JsonProperty("call_to_action") CallToAction callToAction,
                                    @JsonProperty("footer_banner") FooterBanner footerBanner,
                                    @JsonProperty("requested_pickup_title") String requestedPickupTitle,
                                    @JsonProperty("requested_dropoff_title") String requestedDropoffTitle,
                                    @JsonProperty("trip_price") TripPrice tripPrice,
                                    @JsonProperty("disclaimer") String disclaimer) {
        this.legs = legs;
        this.etaHeader = etaHeader;
        this.scheduledHeader = scheduledHeader;
        this.callToAction = callToAction;
        this.footerBanner = footerBanner;
        this.requestedPickupTitle = requestedPickupTitle;
        this.requestedDropoffTitle = requestedDropoffTitle;
        this.tripPrice = tripPrice;
        this.disclaimer = disclaimer;
    }

    @JsonProperty("legs")
    public List<MultiLeg> getLegs() {
        return legs;
    }

    @JsonProperty("eta_header")
    public MultiLegHeader getEtaHeader() {
        return etaHeader;
    }

    @JsonProperty("scheduled_header")
    public MultiLegHeader getScheduledHeader() {
        return scheduledHeader;
    }

    @JsonProperty("call_to_action")
    public CallToAction getCallToAction() {
        return callToAction;
    }

    @JsonProperty("footer_banner")
    public FooterBanner getFooterBanner() {
        return footerBanner;
    }

    @JsonProperty("requested_pickup_title")
    public String getRequestedPickupTitle() {
        return requestedPickupTitle;
    }

    @JsonProperty("requested_dropoff_title")
    public String getRequestedDropoffTitle() {
        return requestedDropoffTitle;
    }

    @JsonProperty("trip_price")
    public TripPrice getTripPrice() {
        return tripPrice;
    }

    @JsonProperty("disclaimer")
    public String getDisclaimer() {
        return disclaimer;
    }

    /**
     * Static, so Jackson can create it without an enclosing MultilegProposalResponse instance.
     */
    public static class FooterBanner {
        private final String message;
        /**
         * Kept as a raw string; this class does not turn it into an image.
         */
        private final String icon;

        /**
         * Same binding as the outer class: both fields are final and stay null when their key is
         * missing.
         */
        @JsonCreator
        public FooterBanner(@JsonProperty("message") String message,
                            @JsonProperty("icon") String icon) {
            this.message = message;
            this.icon = icon;
        }

        @JsonProperty("message")
        public String getMessage() {
            return message;
        }

        @JsonProperty("icon")
        public String getIcon() {
            return icon;
        }
    }
}
