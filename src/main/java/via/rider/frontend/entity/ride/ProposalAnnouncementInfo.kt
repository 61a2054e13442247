package via.rider.frontend.entity.ride

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.infra.entity.announcement.Announcement
import java.io.Serializable

/**
 * One entry of the proposals list: the proposal with the supplier that runs it, the announcement
 * (e.g. terms and conditions) to show before booking it, and how the entry is presented.
 */
data class ProposalAnnouncementInfo(
    @JsonProperty("proposal_type") val proposalType: ProposalType? = null,
    @JsonProperty("proposal") val proposal: RideProposal = RideProposal(),
    @JsonProperty("ride_supplier") val rideSupplier: RideSupplier? = null,
    @JsonProperty("announcement") val announcement: Announcement? = null,
    @JsonProperty("is_airport_express") val isAirportExpress: Boolean = false,
    @JsonProperty("currency") val currency: String? = null,
    @JsonProperty("badge_text") val badgeText: String? = null,
    @JsonProperty("is_recommended") val isRecommended: Boolean = false,
    @JsonProperty("ride_category_label") val rideCategoryLabel: String? = null,
    @JsonProperty("description_label") val descriptionLabel: String? = null,
    @JsonProperty("do_eta_info") val doEtaInfo: String? = null,
    @JsonProperty("is_selected") val isSelected: Boolean = false,
    @JsonProperty("show_public_transport_wfr") val isShowPublicTransportWfr: Boolean = false,
    @JsonProperty("call_to_action_button_text") val callToActionButtonText: String? = null,
    @JsonProperty("can_show_route") val canShowRoute: Boolean = false,
) : Serializable
