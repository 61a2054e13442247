package via.rider.util

import android.content.Context
import android.view.View
import androidx.annotation.DrawableRes
import com.ridewithvia.lou.saintlouis.R
import retrofit2.http.Body
import retrofit2.http.POST
import via.rider.AppContainer
import via.rider.account.data_manager.AccountManager
import via.rider.activities.BaseViaRiderActivity
import via.rider.activities.EditPaymentMethodsActivityKt
import via.rider.activities.listeners.ProfileUpdateListener
import via.rider.analytics.enums.AccessFromScreenEnum
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.payment.PaymentMethodDetails
import via.rider.frontend.entity.payment.PaymentMethodType
import via.rider.frontend.entity.person.PersonaInfo
import via.rider.frontend.entity.rider.RiderAccount
import via.rider.frontend.entity.rider.RiderProfile
import via.rider.frontend.response.GetAccountResponse
import via.rider.frontend.response.UpdateProfileResponse
import via.rider.infra.frontend.listeners.ErrorListener
import via.rider.infra.frontend.listeners.ResponseListener
import via.rider.repository.ApiRequests
import via.rider.repository.CredentialsRepository

/**
 * The rider's profiles (personas) and payment methods, read from the account last fetched.
 */
object ProfileUtils {
    private const val REQUEST_CODE_PAYMENT_METHODS = 4

    private val account: GetAccountResponse?
        get() = AccountManager.getInstance().data.value

    private val requests = ApiRequests()

    @JvmStatic
    fun getRiderProfile(): RiderProfile? = account?.riderAccount?.riderProfile

    /**
     * The rider has more than one profile to switch between.
     */
    @JvmStatic
    fun arePersonasEnabled(): Boolean = (account?.personas?.size ?: 0) > 1

    /**
     * The active profile; the first one when the account names none.
     */
    @JvmStatic
    fun getCurrentPersona(): PersonaInfo? {
        val personas = account?.personas.orEmpty()
        val activeId = account?.activePersonaId
        return personas.firstOrNull { it.personaId == activeId } ?: personas.firstOrNull()
    }

    /**
     * The profile a switch would change to: the first one that is not active.
     */
    @JvmStatic
    fun getChosenPersona(): PersonaInfo? {
        val current = getCurrentPersona()
        return account?.personas.orEmpty().firstOrNull { it != current }
    }

    @JvmStatic
    fun getPaymentMethodDetails(paymentMethodId: String?): PaymentMethodDetails? =
        account?.paymentMethods.orEmpty().firstOrNull { it.paymentMethodId == paymentMethodId }

    /**
     * The payment method of the active profile's default; else the first saved one of the kind
     * [account]'s profile pays with.
     */
    @JvmStatic
    fun getPaymentMethodDetails(account: RiderAccount?): PaymentMethodDetails? {
        val methods = this.account?.paymentMethods.orEmpty()
        val defaultId = getCurrentPersona()?.defaultPaymentMethodId
        return methods.firstOrNull { it.paymentMethodId == defaultId }
            ?: methods.firstOrNull { it.paymentMethodType == account?.riderProfile?.paymentMethod }
    }

    @JvmStatic
    fun hasPaymentMethodOfType(type: PaymentMethodType): Boolean =
        account?.paymentMethods.orEmpty().any { it.paymentMethodType == type }

    /**
     * The payment view is shown once the account is known (or when [requireAccount] is off) and
     * the rider has profiles to switch or a payment method to show, outside the ride flow.
     */
    @JvmStatic
    fun shouldShowPaymentView(context: Context, paymentView: View?, isRideFlow: Boolean, requireAccount: Boolean): Boolean {
        if (paymentView == null || isRideFlow) return false
        val current = account ?: return !requireAccount
        return arePersonasEnabled() || !current.paymentMethods.isNullOrEmpty()
    }

    @JvmStatic
    @DrawableRes
    fun getPaymentIconRes(details: PaymentMethodDetails?, isPersonalProfile: Boolean, isSmall: Boolean): Int =
        when (details?.paymentMethodType) {
            PaymentMethodType.NRCC -> R.drawable.ic_cash_24
            else -> R.drawable.ic_credit_card_24
        }

    /**
     * Opens the payment methods of the active profile; with [forResult] the caller gets the
     * outcome in onActivityResult.
     */
    @JvmStatic
    fun openPaymentMethods(activity: BaseViaRiderActivity, source: AccessFromScreenEnum?, forResult: Boolean, overlayView: View?) {
        overlayView?.visibility = View.GONE
        val persona = getCurrentPersona()
        val intent = EditPaymentMethodsActivityKt.createIntent(activity, source, persona?.personaId, account, null, persona?.personaType)
        if (forResult) {
            activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT_METHODS)
        } else {
            activity.startActivity(intent)
        }
    }

    @JvmStatic
    fun updateProfile(activity: BaseViaRiderActivity, riderProfile: RiderProfile, listener: ProfileUpdateListener) {
        updateProfile(activity, CredentialsRepository(activity).credentials.orElse(null), activity.cityId, riderProfile, listener)
    }

    /**
     * Saves the rider's profile on the server; [session] is the city the rider is in.
     */
    @JvmStatic
    fun updateProfile(context: Context, auth: WhoAmI?, session: Any?, riderProfile: RiderProfile?, listener: ProfileUpdateListener) {
        val body = mapOf(
            "whos_asking" to auth,
            "city_id" to session,
            "client_details" to ClientUtil(context).clientInfo,
            "rider_profile" to riderProfile,
        )
        val api = AppContainer.getInstance().retrofit.create(ProfileApi::class.java)
        requests.send(
            ResponseListener<UpdateProfileResponse> { response -> listener.onSuccess(response) },
            ErrorListener { error -> listener.onError(error) },
        ) { api.updateProfile(body) }
    }

    internal interface ProfileApi {
        @POST("/ops/rider/profile/update")
        suspend fun updateProfile(@Body body: Map<String, @JvmSuppressWildcards Any?>): UpdateProfileResponse
    }
}
