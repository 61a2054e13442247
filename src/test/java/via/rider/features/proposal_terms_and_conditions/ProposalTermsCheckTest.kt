/*
 * Checks when a proposal requires its provider's terms to be accepted first. The check reads from
 * a settings repository kept in its own shared preferences. That repository is refreshed from the
 * local backend after rider 81's credentials are saved. Proposals are parsed from small JSON
 * bodies with the app's object mapper, so only the type and the third-party leg's options id vary.
 * After the terms are accepted through the terms repository, the settings are refreshed again and
 * the same proposal no longer requires them.
 */
package via.rider.features.proposal_terms_and_conditions

import android.content.Context
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import via.backend.RiderBackend
import via.rider.AppContainer
import via.rider.account.data_manager.AccountManager
import via.rider.features.flexity_reader.FlexityReaderConfigRepository
import via.rider.features.flexity_reader.networking.FlexityReaderApi
import via.rider.features.proposal_terms_and_conditions.repository.ProposalTermsAndConditionsApi
import via.rider.features.proposal_terms_and_conditions.repository.ProposalTermsAndConditionsRepository
import via.rider.features.proposal_terms_and_conditions.usecase.ShouldAcceptProposalTermsAndConditionsUseCase
import via.rider.features.proposal_terms_and_conditions.usecase.ShouldAcceptResult
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.ride.RideProposal
import via.rider.repository.CredentialsRepository

/** The terms check before booking: which proposals need their provider's agreement accepted first. */
@RunWith(RobolectricTestRunner::class)
class ProposalTermsCheckTest {
    private val app = RuntimeEnvironment.getApplication()
    private val credentials = CredentialsRepository(app)
    /**
     * A separate preferences file keeps these settings from sharing stored state with the app's
     * own preferences.
     */
    private val settings = FlexityReaderConfigRepository(
        app.getSharedPreferences("terms-test", Context.MODE_PRIVATE),
        credentials,
        Gson(),
        AppContainer.getInstance().retrofit.create(FlexityReaderApi::class.java),
    )
    private val check = ShouldAcceptProposalTermsAndConditionsUseCase(settings, AccountManager.getInstance())

    /**
     * The JSON holds a walking leg and a third-party leg whose options id is the given option. The
     * type and option are inserted unescaped, so they must not contain quotes.
     */
    private fun proposal(type: String, option: String): RideProposal = AppContainer.getInstance().objectMapper.readValue(
        """{"proposal_type":"$type","ride_info":{"legs_preview":[{"type":"walking"},{"type":"third_party","proposal_options_id":"$option"}]}}""",
        RideProposal::class.java,
    )

    @Test
    fun aThirdPartyProposalNeedsItsOptionsAgreementUntilTheRiderAcceptsIt() = runBlocking {
        RiderBackend.start()
        credentials.saveCredentials(WhoAmI(81, "token"))
        // Settings are fetched only after the credentials are saved, so the request is made as
        // rider 81.
        settings.refreshAndGetConfig()

        // Only third-party proposals are checked, and only for an option the settings know.
        assertEquals(ShouldAcceptResult.NotRequired, check.shouldAcceptAgreement(proposal("IMMEDIATE", "via")))
        // A third-party proposal whose option the settings do not list needs no agreement.
        assertEquals(ShouldAcceptResult.NotRequired, check.shouldAcceptAgreement(proposal("third_party", "unknown")))
        // The cast fails the test if any other result comes back. The option is given in capitals
        // here, but in lower case in the accept call and in the final check.
        val required = check.shouldAcceptAgreement(proposal("third_party", "VIA")) as ShouldAcceptResult.AgreementRequired
        assertEquals("terms-via", required.proposalTermsAndConditionsModel.agreementId)
        assertEquals("Terms of via rides", required.proposalTermsAndConditionsModel.agreementTitle)

        // Accepted at the server: the refreshed settings no longer require it.
        ProposalTermsAndConditionsRepository(AppContainer.getInstance().retrofit.create(ProposalTermsAndConditionsApi::class.java), credentials)
            .acceptTermsAndConditions("via", "terms-via").getOrThrow()
        // Without this refresh the check would still read the settings fetched before the accept.
        settings.refreshAndGetConfig()
        assertEquals(ShouldAcceptResult.NotRequired, check.shouldAcceptAgreement(proposal("third_party", "via")))
    }
}
