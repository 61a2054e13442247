package via.rider.frontend.entity.rider

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.purchase.Subscription
import via.rider.frontend.entity.verification.EmailVerificationState
import java.io.Serializable

/**
 * The rider's account: profile, credit balance, active pass and email verification.
 */
data class RiderAccount(
    @JsonProperty("rider_profile") val riderProfile: RiderProfile = RiderProfile(),
    @JsonProperty("account_balance") val accountBalance: AccountBalance = AccountBalance(),
    @JsonProperty("active_subscription") val activeSubscription: Subscription? = null,
    @JsonProperty("is_auto_renew_subscription") val isAutoRenewSubscription: Boolean? = null,
    @JsonProperty("email_verification_state") var emailVerificationState: EmailVerificationState? = null,
    @JsonProperty("referral_code") val referralCode: String? = null,
) : Serializable
