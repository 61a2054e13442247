/*
 * Retrofit interface and JSON body for accepting a provider agreement; the repository fills the
 * body with the rider's stored credentials, or null if there are none, and a successful call
 * returns nothing.
 */
package via.rider.features.proposal_terms_and_conditions.repository

import com.fasterxml.jackson.annotation.JsonProperty
import retrofit2.http.Body
import retrofit2.http.POST
import via.rider.frontend.entity.auth.WhoAmI

interface ProposalTermsAndConditionsApi {
    @POST("/ops/rider/agreements/accept")
    suspend fun acceptAgreement(@Body request: AcceptAgreementRequestBody)
}

data class AcceptAgreementRequestBody(
    @get:JsonProperty("whos_asking") val whoAmI: WhoAmI?,
    @get:JsonProperty("proposal_options_id") val proposalOptionsId: String,
    @get:JsonProperty("agreement_id") val agreementId: String,
)
