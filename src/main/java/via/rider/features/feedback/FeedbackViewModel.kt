/*
 * Runs the post-ride feedback and tipping flow for the rider screens. Each heartbeat checks for
 * pending feedback. When some exists and multi-leg data is loaded, it loads the pending parcel and
 * its post-ride data into feedbackFlow, which the UI observes as LiveData. Rating submission and
 * tipping report back through caller-supplied continuations, while sending and apiError carry
 * progress and load failures. A tip with a typed amount first obtains a payment nonce from the
 * PaymentFlowListener and then sends a TippingRequest whose callbacks resume the continuation.
 */
package via.rider.features.feedback

import javax.inject.Inject
import dagger.hilt.android.lifecycle.HiltViewModel
import android.text.TextUtils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import via.rider.account.data_manager.AccountManager
import via.rider.activities.multileg.MultiLegRepository
import via.rider.eventbus.EventBus
import via.rider.features.city.CityManager
import via.rider.features.trip_details.model.TripDetailsUIModel
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.payment.PaymentNonce
import via.rider.frontend.entity.purchase.PaymentAction
import via.rider.frontend.entity.ride.RideFeedbackOptions
import via.rider.frontend.entity.ride.RideLabel
import via.rider.frontend.request.RideFeedbackDetailsRequest
import via.rider.frontend.request.TippingRequest
import via.rider.frontend.response.AddRideFeedbackResponse
import via.rider.frontend.response.PostRideDataResponse
import via.rider.frontend.response.RideFeedbackDetailsResponse
import via.rider.frontend.response.TippingResponse
import via.rider.infra.R
import via.rider.infra.frontend.error.APIError
import via.rider.infra.frontend.listeners.ErrorListener
import via.rider.infra.logging.ViaLogger
import via.rider.infra.model.RequestFailureInvestigation
import via.rider.interfaces.PaymentCallback
import via.rider.interfaces.PaymentFlowListener
import via.rider.managers.HeartBeatManagerKT
import via.rider.model.RideFeedbackParcel
import via.rider.model.payments.NonceCreationException
import via.rider.model.payments.PaymentRequest
import via.rider.model.payments.TechnicalIssueException
import via.rider.repository.CredentialsRepository
import via.rider.repository.RideFeedbackSQLRepository
import via.rider.repository.RideRepository
import via.rider.repository.UserHelpInfoRepository
import via.rider.util.ClientUtil

@HiltViewModel
class FeedbackViewModel @Inject constructor(
    private val heartBeatManager: HeartBeatManagerKT,
    private val credentialsRepository: CredentialsRepository,
    private val clientUtil: ClientUtil,
    private val cityManager: CityManager,
    private val rideRepository: RideRepository,
    private val rideFeedbackSQLRepository: RideFeedbackSQLRepository,
    private val userHelpInfoRepository: UserHelpInfoRepository,
    private val accountManager: AccountManager,
    private val iBusProvider: EventBus,
    private val multiLegRepository: MultiLegRepository,
    private val feedbackRepository: FeedbackRepository,
) : ViewModel() {

    init {
        // Starts the heartbeat collection as soon as the view model is built, tied to
        // viewModelScope so it stops when the view model is cleared.
        listen()
    }

    /**
     * Holds the feedback to show; null means nothing to show. As a StateFlow it keeps only the
     * latest pair and replays it to new collectors.
     */
    private val feedbackFlow =
        MutableStateFlow<Pair<PostRideDataResponse, RideFeedbackParcel>?>(null)
    /**
     * True from the start of a rating submission until its response or error is handled.
     */
    private val sending: MutableLiveData<Boolean> = MutableLiveData(false)
    private val apiError: MutableLiveData<APIError?> = MutableLiveData(null)

    /**
     * A null loaded state counts as not loaded, so the feedback flow waits until the multi-leg
     * state reports true.
     */
    private val isMultiLegLoaded: Boolean
        get() = multiLegRepository.multiLegLoadedState().value ?: false

    private fun listen() {
        // The collection runs on Dispatchers.Default, but onShowFeedback launches its own
        // coroutine in viewModelScope, so the LiveData and StateFlow writes happen there rather
        // than on this dispatcher.
        viewModelScope.launch(Dispatchers.Default) {
            heartBeatManager.heartBeatFlow().collect {
                if (hasPendingFeedback()) {
                    onShowFeedback()
                }
            }
        }
    }

    fun getApiError(): LiveData<APIError?> {
        return apiError
    }

    fun getSending(): LiveData<Boolean> = sending

    /**
     * Each call builds a new LiveData that collects feedbackFlow while observed, so observers
     * receive the current value, including null, on attach.
     */
    fun getRateResults(): LiveData<Pair<PostRideDataResponse, RideFeedbackParcel>?> =
        feedbackFlow.asLiveData()

    fun hasPendingFeedback(): Boolean {
        // The repository decides based on the time of the last heartbeat, not on the current time.
        return feedbackRepository.hasPendingFeedback(heartBeatManager.lastHeartBeat())
    }

    fun onRateSubmitted(
        parcel: RideFeedbackParcel,
        rating: Int?,
        comment: String?,
        labels: List<RideLabel>?,
        selectedTipPos: Int?,
        customAmount: Int?,
        continuation: Continuation<RateSubmittedResult>,
    ): Job {
        // The returned Job lets the caller cancel the submission. The continuation is resumed at
        // most once, by whichever handler runs.
        return viewModelScope.launch {
            // Set before the network call; both handleFeedbackResponse and handleFeedbackError
            // reset it to false.
            sending.value = true
            try {
                val response = rideRepository.addRideFeedback(
                    parcel,
                    rating,
                    comment,
                    labels,
                    selectedTipPos,
                    customAmount
                )
                handleFeedbackResponse(response, parcel.rideId, rating, continuation)
            } catch (e: APIError) {
                // Only APIError is turned into a failed continuation; other exceptions are not
                // caught here.
                handleFeedbackError(e, continuation)
            }
        }
    }

    @Suppress("UNUSED")
    fun clearRateResult() {
        // Observers of getRateResults receive null, which onShowFeedback replaces on the next
        // pending feedback it finds.
        feedbackFlow.value = null
    }

    fun onShowFeedback(): Job {
        return viewModelScope.launch {
            try {
                // Each early return leaves feedbackFlow unchanged, so a later heartbeat retries
                // the whole lookup.
                if (!isMultiLegLoaded) return@launch

                val parcel = rideRepository.getPendingRideFeedback() ?: return@launch
                val postRideData = rideRepository.getPostRideData(parcel.rideId) ?: return@launch

                feedbackFlow.value = Pair(postRideData, parcel)
            } catch (e: APIError) {
                logger.error("show ride feedback onFailure, error = $e")
                // Only lookup failures reach apiError; rating submission errors go to the
                // continuation instead.
                apiError.value = e
            }
        }
    }

    /**
     * Marks the ride's feedback as sent and completes [continuation] with the submission result.
     * [continuation] is left untouched when there is no response.
     */
    private fun handleFeedbackResponse(
        response: AddRideFeedbackResponse?,
        rideId: Long,
        rating: Int?,
        continuation: Continuation<RateSubmittedResult>
    ) {
        // The ride is marked sent and sending is cleared before the null check, so this happens
        // even when the response is null.
        rideFeedbackSQLRepository.setFeedbackSent(rideId)
        sending.value = false

        // Clear the last ride stored in the current user's help info
        val credentials = credentialsRepository.credentials
        if (credentials.isPresent) {
            val currentUserId: Long = credentials.get().id
            val userHelpInfo = userHelpInfoRepository.getUserHelpInfoById(currentUserId)
            if (userHelpInfo != null) {
                // -1 is the value written to clear the stored last ride.
                userHelpInfo.lastRideId = -1
                userHelpInfoRepository.updateUserHelpInfo(currentUserId, userHelpInfo)
            }
        }

        if (response == null) return

        val isEmpty = TextUtils.isEmpty(response.feedbackResponseText)
        // This branch needs non-empty response text, a positive rating and non-null options with a
        // non-null options list. For example, rating 3 with text and options resumes with
        // showingRate false.
        if (!isEmpty &&
            rating != null &&
            rating > 0 &&
            response.getRiderFeedbackDetailsOptions() != null &&
            response.getRiderFeedbackDetailsOptions().options != null
        ) {
            logger.info("Ride feedback message = ${response.feedbackResponseText}")
            continuation.resume(
                RateSubmittedResult(
                    rideId = rideId,
                    options = response.getRiderFeedbackDetailsOptions(),
                    showingRate = false,
                )
            )
            return
        }
        // Reached when any check above fails. For example, rating 5 with empty text gives
        // showingRate true, while rating 2, zero or null gives false.
        val showingRate = rating == 5
        continuation.resume(
            RateSubmittedResult(
                rideId = rideId,
                options = response.getRiderFeedbackDetailsOptions(),
                showingRate = showingRate,
            )
        )
    }

    /**
     * Handles a failed feedback submission by passing the error to [continuation].
     *
     * @param error the error returned for the submission
     */
    private fun handleFeedbackError(error: APIError, continuation: Continuation<RateSubmittedResult>) {
        // Cleared before resuming, so the UI no longer shows progress when the caller sees the
        // failure.
        sending.value = false
        continuation.resumeWithException(error)
    }

    fun requestFailureInvestigation(requestFailureInvestigation: RequestFailureInvestigation): Job {
        return viewModelScope.launch {
            try {
                // The RequestFailureInvestigation is sent through the WhoAmI fetch. The result is
                // only logged, and thrown exceptions are swallowed below.
                val result = accountManager.fetchWhoAmI(
                    true,
                    null,
                    null,
                    null,
                    requestFailureInvestigation
                )
                result.onSuccess {
                    logger.debug("requestFailureInvestigation sent successfully on onSuccess call")
                }
                result.onFailure {
                    logger.debug("requestFailureInvestigation sent on onFailure call ${it.message} ")
                }
            } catch (e: Exception) {
                // Failures while reporting are ignored
            }
        }
    }

    fun sendFeedbackExplanation(
        rideId: Long,
        explanation: String,
        responseListener: (RideFeedbackDetailsResponse?) -> Unit,
        errorListener: ErrorListener,
    ) {
        // Without stored credentials nothing is sent, and neither responseListener nor
        // errorListener is ever called.
        if (credentialsRepository.getCredentials().isPresent) {
            // The city id is null when there is no current city.
            val request =
                RideFeedbackDetailsRequest(
                    credentialsRepository.getCredentials().get(),
                    rideId,
                    explanation,
                    clientUtil.clientDetails(),
                    cityManager.currentCity()?.cityId,
                    { response -> responseListener(response) },
                    errorListener
                )
            request.send()
        }
    }

    fun canShowRateFlow(tripRouteUIModel: TripDetailsUIModel): Boolean {
        // Both conditions must hold; a null loaded state counts as false, as in isMultiLegLoaded.
        return feedbackRepository.canShowRateFlow(tripRouteUIModel) &&
            multiLegRepository.multiLegLoadedState().value == true
    }

    fun submitTipAmount(
        mediator: PaymentFlowListener,
        selectedValue: Int?,
        customTipAmount: Int?,
        tipAmount: String?,
        currency: String,
        continuation: Continuation<Unit>
    ) {
        logger.debug("POST RIDE TIPPING_DEBUG, selectedValue =  $selectedValue")
        // Without credentials this returns without resuming the continuation.
        if (!credentialsRepository.getCredentials().isPresent) return
        val whoAmI = credentialsRepository.getCredentials().get()

        // A null or empty amount skips the payment step and sends the tip with a null nonce.
        if (tipAmount != null && tipAmount.isNotEmpty()) {
            // Converts the entered amount to cents, so "12.5" becomes 1250. The product is rounded
            // to the nearest cent, and text that isn't a number throws NumberFormatException.
            val totalCents: Int =
                Math.round(tipAmount.toFloat() * 100.0f)
            mediator.requestNonce(
                PaymentRequest(
                    totalCents,
                    currency,
                    false,
                    true
                ),
                PaymentAction.TIP,
                null,
                object : PaymentCallback {
                    override fun onNonceCreated(nonce: PaymentNonce) {
                        sendTip(whoAmI, selectedValue, customTipAmount, nonce, continuation)
                    }

                    override fun onError(error: Throwable) {
                        logger.error("Unable to generate nonce")
                        // A nonce failure carrying a cancel request code ends here without
                        // resuming the continuation.
                        if (error is NonceCreationException) {
                            if (error.cancelRequestCode != null) return
                        }
                        // With no context no message can be built, so the continuation is not
                        // resumed either.
                        val context = mediator.context() ?: return
                        // TechnicalIssueException maps to the generic server error text; every
                        // other error maps to the payment error string.
                        when (error) {
                            is TechnicalIssueException -> {
                                continuation.resumeWithException(
                                    TipSubmissionException(
                                        context.getString(R.string.error_server)
                                    )
                                )
                            }

                            else -> {
                                continuation.resumeWithException(
                                    TipSubmissionException(
                                        context.getString(
                                            com.ridewithvia.lou.saintlouis.R.string.gpay_regular_error
                                        )
                                    )
                                )
                            }
                        }
                    }
                }
            )
        } else {
            sendTip(
                whoAmI,
                selectedValue,
                customTipAmount,
                null,
                continuation
            )
        }
    }

    private fun sendTip(
        whoAmI: WhoAmI,
        selectedValue: Int?,
        customTipAmount: Int?,
        nonce: PaymentNonce?,
        continuation: Continuation<Unit>
    ) {

        // A custom amount wins over a preset. With customTipAmount 300 and selectedValue 2, the
        // request carries null and 300; with customTipAmount null and selectedValue 1, it carries
        // 1 and null.
        val request = TippingRequest(
            whoAmI,
            cityManager.currentCity()?.cityId,
            clientUtil.clientDetails(),
            if (customTipAmount == null) selectedValue else null,
            customTipAmount,
            nonce,
            { response -> onTipSuccess(continuation, response) },
            { error -> onTipError(continuation, error) }
        )

        request.send()
    }

    /**
     * Completes the tip submission successfully.
     *
     * @param response the tipping response
     */
    private fun onTipSuccess(continuation: Continuation<Unit>, response: TippingResponse) {
        logger.debug("POST RIDE TIPPING_DEBUG, response = $response")
        // The response is only logged; the caller just learns that the tip succeeded.
        continuation.resume(Unit)
    }

    /**
     * Fails the tip submission with the given error.
     *
     * @param error the error of the tipping request, if any
     */
    private fun onTipError(continuation: Continuation<Unit>, error: APIError?) {
        logger.error("POST RIDE TIPPING_DEBUG, error = $error")
        // A null error is replaced so the continuation still completes exceptionally instead of
        // staying suspended.
        continuation.resumeWithException(error ?: IllegalStateException("Something awful happened"))
    }

    companion object {
        /**
         * One logger is shared by all instances.
         */
        private val logger = ViaLogger.getLogger(FeedbackViewModel::class.java)

        /**
         * Result of a rating submission. options may be null, and showingRate is true only for a
         * rating of 5 that did not match the response-text branch.
         */
        data class RateSubmittedResult(
            val rideId: Long,
            val options: RideFeedbackOptions?,
            val showingRate: Boolean
        )
    }
}
