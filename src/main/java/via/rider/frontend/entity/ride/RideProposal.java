/*
 * Models one ride offer, filled by Jackson through the annotated fields or built in full by the
 * all-fields constructor. Only proposalType and the scheduledRidesProposal flag have setters;
 * every other field is fixed once the object is built. Boxed fields such as issueTime or highWay
 * stay null when the JSON omits them, while primitive boolean fields fall back to false.
 * getProposalIdContainer wraps proposalId in a small holder that returns it either as a Long or as
 * its decimal string.
 */
package via.rider.frontend.entity.ride;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A ride the server offers for the requested trip. Times are epoch seconds; timeToExpiry is in
 * seconds from now. proposalType is a server value such as "scheduled_rides", "multi_providers" or
 * "third_party"; the app sets it, and whether the proposal is a scheduled rides proposal, when it
 * copies a proposal into an announcement.
 */
public class RideProposal implements Serializable {
    @JsonProperty("proposal_id")
    private Long proposalId;
    @JsonProperty("prescheduled_ride_id")
    private Long prescheduledRideId;
    @JsonProperty("proposal_uuid")
    private String proposalUUID;
    @JsonProperty("ride_info")
    private RideInfo rideInfo;
    /**
     * Double keeps fractional seconds; the value is null when issue_time is absent.
     */
    @JsonProperty("issue_time")
    private Double issueTime;
    @JsonProperty("expiry_time")
    private Double expiryTime;
    @JsonProperty("time_to_expiry")
    private Double timeToExpiry;
    /**
     * Boxed: a missing is_shared_taxi_beta leaves null, and unboxing that null into a boolean
     * throws a NullPointerException.
     */
    @JsonProperty("is_shared_taxi_beta")
    private Boolean sharedTaxiBeta;
    @JsonProperty("is_new")
    private Boolean isNew;
    @JsonProperty("is_high_way")
    private Boolean highWay;
    @JsonProperty("description_label")
    private String descriptionLabel;
    /**
     * Primitive: a missing is_low_emission reads as false.
     */
    @JsonProperty("is_low_emission")
    private boolean lowEmission;
    @JsonProperty("is_qr_badge_displayed")
    private boolean qrBadgeDisplayed;
    @JsonProperty("proposal_type")
    private String proposalType;
    @JsonProperty("do_eta_info")
    private String doEtaInfo;
    @JsonProperty("ride_category_label")
    private String rideCategoryLabel;
    @JsonProperty("ride_supplier")
    private RideSupplier rideSupplier;
    @JsonProperty("call_to_action_button_text")
    private String callToActionButtonText;
    @JsonProperty("show_public_transport_wfr")
    private boolean showPublicTransportWfr;
    @JsonProperty("currency")
    private String currency;
    @JsonProperty("can_show_route")
    private boolean canShowRoute;
    /**
     * JsonIgnore leaves this flag out of JSON in both directions, so it is false after parsing
     * until setScheduledRidesProposal runs. Java serialization still keeps it, since the field is
     * not transient.
     */
    @JsonIgnore
    private boolean scheduledRidesProposal;

    public RideProposal() {
    }

    /**
     * Sets every field except scheduledRidesProposal, which starts false.
     */
    public RideProposal(Long proposalId, Long prescheduledRideId, String proposalUUID, RideInfo rideInfo,
                        Double issueTime, Double expiryTime, Double timeToExpiry, Boolean sharedTaxiBeta,
                        Boolean isNew, Boolean highWay, String descriptionLabel, boolean lowEmission,
                        boolean qrBadgeDisplayed, String proposalType, String doEtaInfo,
                        String rideCategoryLabel, RideSupplier rideSupplier, String callToActionButtonText,
                        boolean showPublicTransportWfr, String currency, boolean canShowRoute) {
        this.proposalId = proposalId;
        this.prescheduledRideId = prescheduledRideId;
        this.proposalUUID = proposalUUID;
        this.rideInfo = rideInfo;
        this.issueTime = issueTime;
        this.expiryTime = expiryTime;
        this.timeToExpiry = timeToExpiry;
        this.sharedTaxiBeta = sharedTaxiBeta;
        this.isNew = isNew;
        this.highWay = highWay;
        this.descriptionLabel = descriptionLabel;
        this.lowEmission = lowEmission;
        this.qrBadgeDisplayed = qrBadgeDisplayed;
        this.proposalType = proposalType;
        this.doEtaInfo = doEtaInfo;
        this.rideCategoryLabel = rideCategoryLabel;
        this.rideSupplier = rideSupplier;
        this.callToActionButtonText = callToActionButtonText;
        this.showPublicTransportWfr = showPublicTransportWfr;
        this.currency = currency;
        this.canShowRoute = canShowRoute;
    }

    /**
     * Null when proposal_id is absent; getProposalIdContainer then wraps that null.
     */
    public Long getProposalId() {
        return proposalId;
    }

    @Nullable
    public Long getPrescheduledRideId() {
        return prescheduledRideId;
    }

    public String getProposalUUID() {
        return proposalUUID;
    }

    public RideInfo getRideInfo() {
        return rideInfo;
    }

    public Double getIssueTime() {
        return issueTime;
    }

    public Double getExpiryTime() {
        return expiryTime;
    }

    public Double getTimeToExpiry() {
        return timeToExpiry;
    }

    public Boolean isSharedTaxiBeta() {
        return sharedTaxiBeta;
    }

    /**
     * Returns null when is_new is absent.
     */
    @JsonIgnore
    public Boolean isNew() {
        return isNew;
    }

    public Boolean isHighWay() {
        return highWay;
    }

    public String getDescriptionLabel() {
        return descriptionLabel;
    }

    public boolean isLowEmission() {
        return lowEmission;
    }

    public boolean isQrBadgeDisplayed() {
        return qrBadgeDisplayed;
    }

    public String getProposalType() {
        return proposalType;
    }

    /**
     * Apart from setScheduledRidesProposal, this is the only setter on the proposal.
     */
    public void setProposalType(String proposalType) {
        this.proposalType = proposalType;
    }

    public String getDoEtaInfo() {
        return doEtaInfo;
    }

    public String getRideCategoryLabel() {
        return rideCategoryLabel;
    }

    @Nullable
    public RideSupplier getRideSupplier() {
        return rideSupplier;
    }

    public String getCallToActionButtonText() {
        return callToActionButtonText;
    }

    public boolean isShowPublicTransportWfr() {
        return showPublicTransportWfr;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * Has no get or is prefix; Jackson maps can_show_route through the annotated field.
     */
    public boolean canShowRoute() {
        return canShowRoute;
    }

    public boolean isScheduledRidesProposal() {
        return scheduledRidesProposal;
    }

    public void setScheduledRidesProposal(boolean scheduledRidesProposal) {
        this.scheduledRidesProposal = scheduledRidesProposal;
    }

    /**
     * The proposal's id in the two forms the booking calls take.
     */
    @JsonIgnore
    public ProposalIdContainer getProposalIdContainer() {
        // Builds a new holder on each call. JsonIgnore stops this getter-named method from adding
        // a proposalIdContainer property to the JSON.
        return new ProposalIdContainer(proposalId);
    }

    /**
     * Holds one id, fixed when the holder is created; the package-private constructor limits
     * creation to this package.
     */
    public static final class ProposalIdContainer {
        private final Long id;

        ProposalIdContainer(Long id) {
            this.id = id;
        }

        @Nullable
        public Long getId() {
            return id;
        }

        @Nullable
        public String getIdString() {
            // Example: id 42 gives "42", while a null id gives null instead of the "null" text
            // that String.valueOf would return.
            return id != null ? String.valueOf(id) : null;
        }
    }
}
