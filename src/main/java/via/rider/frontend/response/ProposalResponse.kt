/*
 * Jackson-bound proposal answer. Constructor parameters fill read-only properties, which are null
 * when their key is missing, and zoomTimeInSeconds is 0 when its key is missing. Being a plain
 * class rather than a data class, it gets no generated equals, copy or toString and compares by
 * identity.
 */
package via.rider.frontend.response

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable
import via.rider.frontend.entity.ride.ExpenseCodeDetails
import via.rider.frontend.entity.ride.ExpenseCodeType
import via.rider.frontend.entity.ride.ProposalAnnouncementInfo
import via.rider.frontend.entity.ride.RideProposal
import via.rider.infra.entity.announcement.Announcement
import via.rider.infra.frontend.response.BaseResponse

/**
 * The rides offered for the rider's trip. zoomTimeInSeconds is how long the map stays zoomed on
 * the proposals before it zooms out.
 */
class ProposalResponse(
    @JsonProperty("uuid") val uuid: String? = null,
    @JsonProperty("proposal") val proposal: RideProposal? = null,
    @JsonProperty("proposals") val proposals: List<ProposalAnnouncementInfo>? = null,
    @JsonProperty("expense_code_details") val expenseCodeDetails: ExpenseCodeDetails? = null,
    @JsonProperty("pricing_message") val pricingMessage: String? = null,
    @JsonProperty("currency") val currency: String? = null,
    @JsonProperty("zoom_time_in_seconds") val zoomTimeInSeconds: Int = 0,
    @JsonProperty("expense_code_type") val expenseCodeType: ExpenseCodeType? = null,
    @JsonProperty("announcement") val announcement: Announcement? = null,
    @JsonProperty("unavailable_providers") val unavailableProviders: List<UnavailableProvider>? = null,
    @JsonProperty("request_id") val requestId: String? = null,
) : BaseResponse(), Serializable {
    /**
     * The three body properties are var and sit outside the constructor, so they start null and
     * can be reassigned after the response is built.
     */
    @JsonProperty("header_text")
    var headerText: String? = null

    /**
     * Same key that ValidatePrescheduledRideResponse reads through its constructor.
     */
    @JsonProperty("cost_disclaimer")
    var costDisclaimer: String? = null

    @JsonProperty("frequency_header")
    var frequencyHeader: String? = null
}
