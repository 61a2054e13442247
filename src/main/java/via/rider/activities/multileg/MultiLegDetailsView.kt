/*
 * Shows the details of a multi-leg trip proposal inside a LinearLayout: readIntent stores the
 * proposal extras, and loadMultiLeg fetches the legs once and then polls them through the
 * activity-scoped TripDetailsViewModel. Each response goes to one observer, which fills the
 * summary headers, route list, call-to-action button and footer banner, then tracks an impression.
 * Multi-provider proposals also get an expiry progress bar, and accepted or boarded rides get a
 * self-rescheduling heartbeat that can end the screen or speed up polling. readIntent must run
 * before loadMultiLeg, and attachActivity must run before heartbeats, dialogs or the ticket flow
 * can work. Every exit stops the timer, view-model state and heartbeat before it notifies the
 * ResultListener.
 */
package via.rider.activities.multileg

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Point
import android.os.Handler
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.ridewithvia.lou.saintlouis.R

import kotlin.math.roundToLong

import via.rider.ViaRiderApplication
import via.rider.activities.BaseViaRiderActivity
import via.rider.activities.tickets.RemoteTicketsActivity
import via.rider.analytics.AnalyticsManager
import via.rider.analytics.enums.AccessFromScreenEnum
import via.rider.analytics.logs.tickets.BuyTicketClickAnalyticsEvent
import via.rider.analytics.logs.trip.publictransport.PublicTransportBuyTicketAnalyticsLog
import via.rider.components.components.ProposalProgressBar
import via.rider.databinding.MultiLegDetailsViewBinding
import via.rider.features.trip_details.model.TripDetailsUIModel
import via.rider.frontend.entity.directions.CallToAction
import via.rider.frontend.entity.directions.MultiLeg
import via.rider.frontend.entity.directions.MultiLegHeader
import via.rider.frontend.entity.directions.MultiLegItem
import via.rider.frontend.entity.directions.TimeAndZone
import via.rider.frontend.entity.intermodal.InterModalData
import via.rider.frontend.entity.intermodal.InterModalLegHeaders
import via.rider.frontend.entity.ride.RideDetails
import via.rider.frontend.entity.ride.RideStatus
import via.rider.frontend.error.PrescheduledRideStatusError
import via.rider.frontend.response.HeartBeatResponse
import via.rider.frontend.response.MultilegProposalResponse
import via.rider.frontend.response.WebVerificationResponse
import via.rider.infra.frontend.error.APIError
import via.rider.infra.logging.ViaLogger
import via.rider.infra.utils.LocaleUtils
import via.rider.model.multileg.VehicleLiveDataState
import via.rider.repository.repository.RepositoriesContainer
import via.rider.util.DeviceUtils
import via.rider.util.EmailIntentUtils
import via.rider.util.DialogUtils
import via.rider.util.TextFormatUtils
import via.rider.util.TimeFormatter

/**
 * The three constructor overloads let the view be inflated from XML or built in code, but the
 * context must be a FragmentActivity, because the view-model field casts it at construction.
 */
class MultiLegDetailsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {

    companion object {
        /**
         * One logger is shared by all instances for heartbeat, timer and error traces.
         */
        private val LOGGER = ViaLogger.getLogger(MultiLegDetailsView::class.java)
    }

    /**
     * The three visibility layouts that setViewState applies to the summary, route list, action
     * button and error container.
     */
    enum class State {
        LOADING,
        LOADED,
        ERROR
    }

    /**
     * Callbacks to the host, fired once the view has torn down its timer, view-model state and
     * heartbeat.
     */
    interface ResultListener {
        fun onRideFinished()
        fun onBackPressed()
        fun onLegsUpdated(legs: List<MultiLeg>)
        fun onActionSelected(actionType: String)
    }

    /**
     * Inflated with attachToParent false, so the init block must add the root to this layout
     * itself.
     */
    private var binding = MultiLegDetailsViewBinding.inflate(LayoutInflater.from(context), this, false)

    /**
     * Passed to every legs request so the view model knows whether live ETA data was asked for.
     */
    private var liveEtaRequested = false
    /**
     * Wall-clock time when readIntent ran; startExpiryTimer measures elapsed time from here.
     */
    private var startTimeMillis: Long = 0
    /**
     * Heartbeat interval in milliseconds; the runnable falls back to 30000 when null, and a
     * BOARDED heartbeat sets it to 10000.
     */
    private var heartBeatDelay: Int? = null
    /**
     * Seconds left on the proposal when the intent was read; a null value is replaced by the full
     * duration.
     */
    private var timerRemainsSeconds: Long? = null
    /**
     * Full proposal lifetime in seconds; startExpiryTimer does nothing unless it is above zero.
     */
    private var timerDurationSeconds: Double? = null
    private var proposalId: Long? = null
    private var proposalPosition: Int? = null
    private var proposalType: String? = null
    /**
     * Last known ride data; it decides the header layout and the heartbeat start, and a BOARDED
     * heartbeat replaces it.
     */
    private var interModalData: InterModalData? = null
    /**
     * Key for every legs request and for polling; without it nothing is fetched.
     */
    private var proposalUuid: String? = null
    /**
     * Scoped to the hosting activity, so the view shares one view model with the activity and any
     * other views that use the same scope.
     */
    private val tripDetailsViewModel = ViewModelProvider(context as FragmentActivity).get(TripDetailsViewModel::class.java)
    /**
     * Guards startHeartBeat so repeated calls do not run extra loops of the runnable.
     */
    private var heartBeatsRunning = false
    private val heartBeatRunnable: Runnable
    private var heartBeatHandler: Handler? = null
    /**
     * Name of the last action bound to the button, reported with the route impression.
     */
    private var actionType: String? = null
    private var requestId: String? = null
    private var source: String? = null
    private var activity: BaseViaRiderActivity? = null
    private var resultListener: ResultListener? = null
    /**
     * Cleared by resetTimer and set again by loadMultiLeg.
     */
    private var active = true
    /**
     * Lets startExpiryTimer run only once per load, even though each poll response calls it.
     */
    private var timerRunning = false
    /**
     * Countdown used in place of timerAnimator when the device has animations turned off.
     */
    private var proposalProgressBar: ProposalProgressBar? = null
    private var timerAnimator: ValueAnimator? = null
    private val analyticsManager = AnalyticsManager.getInstance(context)
    /**
     * Read once when the view is built and sent with buy-ticket analytics.
     */
    private val riderId = RepositoriesContainer.getInstance().credentialsRepository.riderId


    init {
        addView(binding.root)
        // Each run sends one heartbeat and posts itself again after heartBeatDelay, but only while
        // an attached activity exists and is not finishing. Once the activity is gone the chain
        // stops on its own.
        heartBeatRunnable = object : Runnable {
            override fun run() {
                LOGGER.debug("heartBeat.run()")
                val currentActivity: Activity? = activity
                if (currentActivity != null && !currentActivity.isFinishing()) {
                    fetchHeartBeat()
                    heartBeatHandler = Handler()
                    if (heartBeatDelay == null) {
                        heartBeatDelay = 30000
                    }
                    heartBeatHandler?.postDelayed(this, heartBeatDelay!!.toLong())
                }
            }
        }
    }

    /**
     * Stops whichever countdown was started and clears timerRunning, so a later load can start a
     * new expiry timer.
     */
    private fun resetTimer() {
        active = false
        timerRunning = false
        timerAnimator?.cancel()
        proposalProgressBar?.cancel()
    }

    /**
     * ERROR removes the route list with GONE, while LOADING keeps its space with INVISIBLE. The
     * summary content stays INVISIBLE in both, so the header keeps its size.
     */
    private fun setViewState(state: State) {
        when (state) {
            State.ERROR -> {
                binding.clMultilegTopSummary.summaryContent.setVisibility(View.INVISIBLE)
                binding.rvMultilegRoute.setVisibility(View.GONE)
                binding.rlBtnAction.setVisibility(View.GONE)
                binding.btnAction.setVisibility(View.GONE)
                binding.errorContainer.setVisibility(View.VISIBLE)
            }
            State.LOADING -> {
                binding.clMultilegTopSummary.summaryContent.setVisibility(View.INVISIBLE)
                binding.rvMultilegRoute.setVisibility(View.INVISIBLE)
                binding.rlBtnAction.setVisibility(View.GONE)
                binding.btnAction.setVisibility(View.GONE)
                binding.errorContainer.setVisibility(View.GONE)
            }
            State.LOADED -> {
                binding.clMultilegTopSummary.summaryContent.setVisibility(View.VISIBLE)
                binding.rvMultilegRoute.setVisibility(View.VISIBLE)
                binding.rlBtnAction.setVisibility(View.VISIBLE)
                binding.btnAction.setVisibility(View.VISIBLE)
                binding.errorContainer.setVisibility(View.GONE)
            }
        }
    }

    /**
     * The host is notified last, so no timer tick or heartbeat callback can reach this view after
     * the host reacts.
     */
    private fun finishRide() {
        resetTimer()
        tripDetailsViewModel.resetState()
        stopHeartBeat()
        resultListener?.onRideFinished()
    }

    /**
     * Same teardown as finishRide, then hands the action string to the host.
     */
    private fun notifyActionSelected(actionType: String) {
        resetTimer()
        tripDetailsViewModel.resetState()
        stopHeartBeat()
        resultListener?.onActionSelected(actionType)
    }

    /**
     * Same teardown order as finishRide, so a back exit never leaves a heartbeat or timer running.
     */
    private fun onBackRequested() {
        resetTimer()
        tripDetailsViewModel.resetState()
        stopHeartBeat()
        resultListener?.onBackPressed()
    }

    /**
     * Starts the heartbeat loop, not the expiry timer, and only when the stored ride status is
     * ACCEPTED or BOARDED. It does nothing when there is no inter-modal data or no status.
     */
    fun startExpiryTimerIfMultiProvider() {
        interModalData?.let {
            val rideStatus = it.getRideStatus()
            rideStatus?.let {
                if (it == RideStatus.ACCEPTED || it == RideStatus.BOARDED) {
                    startHeartBeat()
                }

            }
        }

    }

    /**
     * The stored activity hosts dialogs, supplies the screen width, keeps the heartbeat alive and
     * starts the ticket screen; calledFromActivity is not read.
     */
    fun attachActivity(activity: BaseViaRiderActivity, calledFromActivity: Boolean) {
        this@MultiLegDetailsView.activity = activity
    }

    /**
     * Reads through the app's localized resources instead of the view's own context.
     */
    fun getLocalizedString(stringRes: Int): String {
        return ViaRiderApplication.getInstance().lokaliseResources.getString(stringRes)
    }

    fun setResultListener(resultListener: ResultListener) {
        this.resultListener = resultListener
    }

    private fun isCancelRide(type: String?): Boolean {
        return "CANCEL_RIDE" == type
    }

    /**
     * Compared with the proposal_type extra, which defaults to multi_leg_public_transportation
     * when the extra is missing.
     */
    private val isMultiProvider: Boolean
        get() = "multi_providers" == proposalType

    private fun isBuyTicket(callToActionType: String?): Boolean {
        return "BUY_TICKET" == callToActionType
    }

    /**
     * Silent mode passes no progress or error observers, so a background refresh shows no overlay
     * and no error dialog. The same flag, inverted, is sent to the view model.
     */
    private fun fetchProposals(silent: Boolean = false) {
        var progressObserver: Observer<Boolean>? = null
        var errorObserver: Observer<Exception>? = null
        if (!silent) {
            progressObserver = getProgressObserver()
            errorObserver = getErrorObserver()
        }
        // Copied to a local so the null check also holds for the call that follows.
        val uuid = proposalUuid
        if (uuid != null) {
            tripDetailsViewModel.loadLegsWithLegacyUiSupport(
                getContext(),
                uuid,
                null,
                getResponseObserver(),
                progressObserver,
                errorObserver,
                if (interModalData != null) interModalData!!.getRideStatus() else null,
                liveEtaRequested,
                !silent,
                false
            )
        }
    }

    /**
     * duration and currentPosition are both in milliseconds, and the caller passes the elapsed
     * part of the proposal so the bar resumes partway down. The observer fires once, when the
     * animation or countdown ends.
     */
    private fun startProposalTimer(
        duration: Long,
        currentPosition: Long,
        observer: Observer<Boolean?>
    ) {
        LOGGER.debug("onProposalTimerStarted new: show progress currentTimeFraction: " + currentPosition)
        // The bar spans the screen width minus the side margin on both sides.
        val progressBarWidth =
            getScreenWidth() - 2 * getResources().getDimensionPixelOffset(R.dimen.margin_left_ab_style)
        val finalWidth = -progressBarWidth

        if (DeviceUtils.isAnimationEnabled(getContext())) {
            // the bar shrinks from the full width down to zero
            timerAnimator = ValueAnimator.ofInt(-finalWidth, 0)
            timerAnimator?.setInterpolator(LinearInterpolator())
            timerAnimator?.addUpdateListener { animator -> updateProposalProgressWidth(animator) }
            timerAnimator?.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    super.onAnimationStart(animation)
                    binding.flProposalProgressContainer.setVisibility(View.VISIBLE)
                }

                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    observer.onChanged(true)
                }
            })
            timerAnimator?.setDuration(duration)
            // Seeking to currentPosition makes the bar start already shortened; for example, 20000
            // of 60000 ms leaves it at two thirds of its full width.
            timerAnimator?.setCurrentPlayTime(currentPosition)
            timerAnimator?.start()
        } else {
            // With animations off, each tick resizes the bar by hand in proportion to the time
            // left.
            proposalProgressBar = object : ProposalProgressBar(duration) {
                override fun onTick(millisUntilFinished: Long) {
                    binding.flProposalProgressContainer.setVisibility(View.VISIBLE)
                    val layoutParams = binding.proposalProgress.getLayoutParams()
                    // For example, width 1000 px, duration 60000 ms and 15000 ms left gives 250
                    // px; a zero duration gives width 0 and avoids dividing by zero.
                    layoutParams.width =
                        if (duration > 0) (progressBarWidth * millisUntilFinished / duration).toInt() else 0
                    binding.proposalProgress.setLayoutParams(layoutParams)
                }

                override fun onFinish() {
                    observer.onChanged(true)
                }
            }
            proposalProgressBar?.setCurrentTime(currentPosition)
            proposalProgressBar?.start()
        }
    }

    /**
     * Applies the animator's current integer value as the bar's pixel width.
     */
    private fun updateProposalProgressWidth(valueAnimator: ValueAnimator) {
        val progress = valueAnimator.animatedValue as Int
        val layoutParams = binding.proposalProgress.getLayoutParams()
        layoutParams.width = progress
        binding.proposalProgress.setLayoutParams(layoutParams)
    }

    /**
     * Needs an attached activity, because casting a null system service to a non-null
     * WindowManager throws.
     */
    private fun getScreenWidth(): Int {
        val windowManager = activity?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        return size.x
    }

    /**
     * Clears every pending post on the handler, so the self-rescheduling runnable stops at once.
     */
    fun stopHeartBeat() {
        LOGGER.debug("stopHeartBeat")
        heartBeatsRunning = false
        if (heartBeatHandler != null) {
            heartBeatHandler!!.removeCallbacksAndMessages(null)
        }
    }

    /**
     * Stopping first clears heartBeatsRunning, otherwise startHeartBeat would ignore the call and
     * the new delay would not take effect until the next post.
     */
    private fun restartHeartBeat() {
        LOGGER.debug("restartHeartBeat()")
        stopHeartBeat()
        startHeartBeat()
    }

    /**
     * The response goes to getHBResponseObserver, which compares ride status with the stored
     * inter-modal data.
     */
    private fun fetchHeartBeat() {
        tripDetailsViewModel.sendHeartbeat(proposalId, getHBResponseObserver())
    }

    /**
     * Book only reports ACCEPT_PROPOSALS to the host and does no booking here.
     */
    private fun bindBookAction() {
        binding.btnAction.setOnClickListener(View.OnClickListener { v: View? -> onBookClick(v) })
        actionType = "book"
    }

    /**
     * The button text is passed along so the dismiss analytics log can record it.
     */
    private fun bindDismissAction(
        proposalUuid: String?,
        numberOfLegs: Int,
        confirmText: String?
    ) {
        binding.btnAction.setOnClickListener(View.OnClickListener { v: View? ->
            onDismissClick(
                proposalUuid,
                numberOfLegs,
                confirmText,
                v
            )
        })
        actionType = "dismiss"
    }

    /**
     * Decision order: a null action hides the button, BUY_TICKET opens the ticket flow, and
     * CANCEL_RIDE hides the container. With neither a URL nor a package, the button books for
     * multi-provider proposals and dismisses otherwise; with either one, it opens the app or URL.
     */
    private fun updateCallToAction(
        callToAction: CallToAction?,
        numberOfLegs: Int,
        requestId: String?,
        proposalUuid: String?
    ) {
        if (callToAction != null) {
            // Non-empty text is shown on both the button and its label view, and only then is the
            // container made visible.
            if (callToAction.getButtonText() != null && callToAction.getButtonText().length != 0) {
                binding.btnAction.setText(callToAction.getButtonText())
                binding.tvBtnActionText.setText(callToAction.getButtonText())
                setActionButtonVisible(true)
            }
            if (isBuyTicket(callToAction.getType())) {
                binding.btnAction.setOnClickListener(View.OnClickListener { v: View? ->
                    onBuyTicketClick(
                        requestId,
                        proposalUuid,
                        v
                    )
                })
                actionType = "buy_ticket"
            } else if (isCancelRide(callToAction.getType())) {
                // Only the container is hidden, and the previous click listener stays on the
                // button.
                setActionButtonVisible(false)
            } else if (callToAction.getUrl() == null || callToAction.getUrl().length == 0) {
                if (callToAction.getPackageName() == null || callToAction.getPackageName().length == 0
                ) {
                    if (isMultiProvider) {
                        bindBookAction()
                    } else {
                        // Passes the field proposalUuid rather than the method's parameter.
                        bindDismissAction(this.proposalUuid, numberOfLegs, callToAction.getButtonText())
                    }
                } else {
                    binding.btnAction.setOnClickListener(View.OnClickListener { v: View? ->
                        onOpenUrlClick(
                            numberOfLegs,
                            callToAction,
                            v
                        )
                    })
                    actionType = "open_url"
                }
            } else {
                binding.btnAction.setOnClickListener(View.OnClickListener { v: View? ->
                    onOpenUrlClick(
                        numberOfLegs,
                        callToAction,
                        v
                    )
                })
                actionType = "open_url"
            }
        } else {
            setActionButtonVisible(false)
        }
    }

    /**
     * Toggles only the container, not btnAction inside it.
     */
    private fun setActionButtonVisible(visible: Boolean) {
        binding.rlBtnAction.setVisibility(if (visible) View.VISIBLE else View.GONE)
    }

    /**
     * Full-screen progress overlay, shown during non-silent fetches and the ticket URL request.
     */
    private fun setOverlayVisible(visible: Boolean) {
        binding.progressOverlay.setVisibility(if (visible) View.VISIBLE else View.GONE)
    }

    /**
     * A PrescheduledRideStatusError shows its own message only when that message is non-empty; any
     * other error falls back to the generic server error text.
     */
    private fun getCancelRideErrorObserver(): Observer<Exception> =
        object : Observer<Exception> {
            override fun onChanged(apiError: Exception) {
                LOGGER.debug("Failed to cancelRide $apiError")
                if (apiError is PrescheduledRideStatusError) {
                    val description: String? = apiError.message
                    if (description != null) {
                        if (description.isNotEmpty()) {
                            DialogUtils.showMessageDialog(
                                activity,
                                description
                            ) { di: DialogInterface?, i: Int ->
                                LOGGER.debug(
                                    "Exception in cancel ride: $description"
                                )
                            }
                        }
                    }
                } else {
                    val errorMessage: String? =
                        if (TextUtils.isEmpty(apiError.message)) context.getString(via.rider.infra.R.string.error_server) else apiError.message
                    DialogUtils.showErrorDialog(activity, errorMessage)
                }
            }
        }

    /**
     * Closing the error dialog leaves the screen through onBackRequested, with full teardown.
     */
    private fun getErrorObserver(): Observer<Exception> =
        object : Observer<Exception> {
            override fun onChanged(t: Exception) {
                LOGGER.error("Failed to get multi leg response", t)
                val description: String? =
                    if (TextUtils.isEmpty(t.message)) context.getString(via.rider.infra.R.string.error_server) else t.message
                DialogUtils.showMessageDialog(
                    activity,
                    description
                ) { dialogInterface, i -> onBackRequested() }
            }
        }

    /**
     * Acts only when the known ride status differs from the heartbeat's status. A missing current
     * ride ends the screen, and BOARDED swaps in the new data and restarts the heartbeat at 10
     * seconds. Any other change is ignored.
     */
    private fun getHBResponseObserver(): Observer<HeartBeatResponse> =
        object : Observer<HeartBeatResponse> {
            override fun onChanged(response: HeartBeatResponse) {
                val ride = interModalData?.getRideStatus()
                val newInterModalData: InterModalData? = response.getInterModalData()
                val currentRideDetails: RideDetails? = response.getCurrentRideDetails()
                val currentRideStatus = currentRideDetails?.getRideStatus()
                if (ride != null && ride != currentRideStatus) {
                    if (currentRideStatus == null) {
                        LOGGER.info("Finished ride, close the activity")
                        finishRide()
                    } else if (currentRideStatus === RideStatus.BOARDED) {
                        LOGGER.info("Boarded the ride, update legs")
                        interModalData = newInterModalData
                        heartBeatDelay = 10000
                        // Restarting resets the chain, so the 10000 ms delay applies from this
                        // point rather than after the pending 30000 ms post.
                        restartHeartBeat()
                    }
                }
            }
        }

    /**
     * Mirrors the view model's loading flag onto the overlay.
     */
    private fun getProgressObserver(): Observer<Boolean> =
        object : Observer<Boolean> {
            override fun onChanged(display: Boolean) {
                setOverlayVisible(display)
            }
        }

    /**
     * Each legs response, whether from the first fetch or from polling, passes through here and
     * fully redraws the view.
     */
    private fun getResponseObserver(): Observer<Pair<MultilegProposalResponse, TripDetailsUIModel>> =
        object : Observer<Pair<MultilegProposalResponse, TripDetailsUIModel>> {
            override fun onChanged(responsePair: Pair<MultilegProposalResponse, TripDetailsUIModel>) {
                val response = responsePair.component1()
                val tripRoute = responsePair.component2()

                //Retrieve live location data from response and update tripDetailsViewModel live location data
                val multiLeg: MultiLeg? =
                    response.getLegs()
                        ?.firstOrNull { !it.liveVehicleData.isNullOrEmpty() }
                // Passes the first leg with non-empty live vehicle data, or null when there is
                // none, to the view model's onOpenUrlClick.
                tripDetailsViewModel.onOpenUrlClick(multiLeg)

                // add headers from IntermodalData if defined otherwise build from proposal response
                val data: InterModalData? = interModalData
                // ACCEPTED uses both heartbeat headers, and BOARDED mixes the heartbeat main
                // header with the response ETA. Any other status shows only the scheduled header
                // and hides the ETA row. With no inter-modal data, both headers come from the
                // response.
                if (data != null) {
                    val ride: RideStatus? = data.getRideStatus()
                    if (ride == RideStatus.ACCEPTED) {
                        setMainHeaderFromHB(data)
                        setSecondaryHeaderFromHB(data)
                    } else if (ride == RideStatus.BOARDED) {
                        setMainHeaderFromHB(data)
                        setETAHeader(response.getEtaHeader())
                    } else {
                        setScheduledHeader(response.getScheduledHeader())
                        binding.clMultilegTopSummary.llEtaAndDuration.setVisibility(View.GONE)
                    }
                } else {
                    setScheduledHeader(response.getScheduledHeader())
                    setETAHeader(response.getEtaHeader())
                }

                // collect the leg modes and build the route items when the response has legs
                val modes: ArrayList<String> =
                    arrayListOf()
                var selectedItemId: Int? = null
                var selectedItemType: String? = null
                val numberOfLegs: Int
                val legs: MutableList<MultiLegItem>?
                if (response.getLegs() != null && !response.getLegs().isNullOrEmpty()) {
                    legs = ArrayList()
                    var pos = 0
                    // Legs without a type still get a route item, but they are missing from modes
                    // and cannot become the selected item.
                    for (leg in response.getLegs()!!) {
                        // one-based position of the leg
                        val currentPos = ++pos
                        val type = leg.type
                        if (type != null) {
                            modes.add(type)
                            if (leg.isCurrent) {
                                selectedItemId = currentPos
                                selectedItemType = leg.type
                            }
                        }
                        // Read from the view model's latest ETA state, so every leg in one
                        // response gets the same live flag.
                        val liveEtaOn = tripDetailsViewModel.publicTransportEtaData.value?.vehicleLiveDataState == VehicleLiveDataState.Live
                        legs.add(
                            MultiLegItem(
                                leg = leg,
                                isLive = liveEtaOn
                            )
                        )
                    }
                    setViewState(State.LOADED)
                    // Counted before the pickup and drop-off items are inserted, so 3 response
                    // legs give numberOfLegs 3 while the adapter receives 5 items.
                    numberOfLegs = legs.size
                    updateCallToAction(
                        response.getCallToAction(),
                        numberOfLegs,
                        requestId,
                        proposalUuid
                    )
                    // The banner is shown only when it has a message; the icon is optional.
                    if (response.getFooterBanner() != null
                        && response.getFooterBanner().getMessage() != null
                    ) {
                        binding.footerBanner.setText(response.getFooterBanner().getMessage())
                        if (response.getFooterBanner().getIcon() != null) {
                            binding.footerBanner.setIcon(response.getFooterBanner().getIcon())
                        }
                        binding.footerBanner.setVisibility(View.VISIBLE)
                    } else {
                        binding.footerBanner.setVisibility(View.GONE)
                    }
                    //Adding pickup and drop-off items
                    legs.add(0, MultiLegItem(isRoot = true, customTitle = response.getRequestedPickupTitle()))
                    legs.add(MultiLegItem(isEnd = true, customTitle = response.getRequestedDropoffTitle()))

                    //Adding legs to the adapter
                    binding.rvMultilegRoute.bindLegs(
                        legs,
                        data?.getRideStatus(),
                        response.getTripPrice(),
                        response.getDisclaimer()
                    )
                    // The host receives the raw response legs, without the pickup and drop-off
                    // items.
                    resultListener?.onLegsUpdated(response.getLegs())
                } else {
                    // An empty or missing leg list shows the error layout, and retry repeats a
                    // non-silent fetch.
                    setViewState(State.ERROR)
                    binding.btnRetry.setOnClickListener(View.OnClickListener { v: View? -> fetchProposals() })
                    numberOfLegs = 0
                }
                // Worked out from the response again, so the impression is correct even on the
                // error path where no button was bound.
                val isBuyTicket =
                    "BUY_TICKET" == if (response.getCallToAction() != null) response.getCallToAction()!!.getType() else null

                // Tracked on every response, including polls and empty results.
                tripDetailsViewModel.trackRouteImpression(
                    numberOfLegs, modes, proposalId, proposalUuid, proposalPosition,
                    requestId, source, selectedItemId, selectedItemType,
                    interModalData, proposalType, actionType, isBuyTicket, tripRoute
                )
                // start the expiry timer for multi-provider proposals
                if (isMultiProvider) startExpiryTimer()
            }
        }

    private fun onBookClick(view: View?) {
        notifyActionSelected("ACCEPT_PROPOSALS")
    }

    private fun onDismissClick(
        proposalUuid: String?,
        numberOfLegs: Int,
        confirmText: String?,
        v: View?
    ) {
        // The false flag marks this dismiss log as opposite to the open-URL log, which passes
        // true.
        AnalyticsManager.getInstance(context)
            .trackAnalyticsLog(PublicTransportBuyTicketAnalyticsLog(false, proposalUuid, numberOfLegs, confirmText))
        notifyActionSelected("CLOSE_PROPOSALS")
    }

    /**
     * Logs the click, then fetches the ticket page URL before any screen opens.
     */
    private fun onBuyTicketClick(requestId: String?, proposalUuid: String?, view: View?) {
        analyticsManager.trackAnalyticsLog(
            BuyTicketClickAnalyticsEvent(
                AccessFromScreenEnum.BookRide,
                riderId!!
            )
        )
        fetchTicketUrl(requestId, proposalUuid)
    }

    private fun onOpenUrlClick(
        numberOfLegs: Int,
        callToAction: CallToAction,
        v: View?
    ) {
        AnalyticsManager.getInstance(context)
            .trackAnalyticsLog(PublicTransportBuyTicketAnalyticsLog(true, proposalUuid, numberOfLegs, callToAction.getButtonText()))
        // Opens the app named by the package, or the URL, through the shared helper.
        EmailIntentUtils.openAppOrUrl(
            context,
            callToAction.getPackageName(),
            callToAction.getUrl()
        )
    }

    /**
     * A null time or timestamp hides the view; otherwise the timestamp is formatted as a time.
     */
    private fun setTimeText(time: TimeAndZone?, view: TextView) {
        if (time == null) {
            view.setVisibility(View.GONE)
        } else if (time.timestamp == null) {
            view.setVisibility(View.GONE)
        } else {
            view.setText(TimeFormatter.getTimeFormatted(time.timestamp))
        }
    }

    /**
     * A null header returns early and leaves the previous ETA text on screen. Newlines are
     * stripped from the label and text, and a time, when present, takes the place of the text.
     */
    private fun setETAHeader(etadHeader: MultiLegHeader?) {
        if (etadHeader == null) return

        val etaTitle = etadHeader.getLabel()?.replace("\n", "")
        TextFormatUtils.setTextOrHide(etaTitle, binding.clMultilegTopSummary.tvEtaTitle)

        if (etadHeader.getTime() != null) {
            val etaTime: TimeAndZone? = etadHeader.getTime()
            setTimeText(etaTime, binding.clMultilegTopSummary.tvArrivalEtaTime)
        } else {
            val etaTime = etadHeader.getText()?.replace("\n", "")
            TextFormatUtils.setTextOrHide(etaTime, binding.clMultilegTopSummary.tvArrivalEtaTime)
        }
    }


    /**
     * The heartbeat's main header is drawn in the scheduled slot of the summary.
     */
    private fun setMainHeaderFromHB(data: InterModalData) {
        val legHeaders: InterModalLegHeaders? = data.getLegHeaders()
        if (legHeaders?.getMain() != null) {
            setScheduledHeader(legHeaders.getMain())
        }
    }

    /**
     * Same layout rules as setETAHeader, applied to the scheduled title and time views.
     */
    private fun setScheduledHeader(scheduledHeader: MultiLegHeader?) {
        if (scheduledHeader == null) return

        val scheduleTitle = scheduledHeader.getLabel()?.replace("\n", "")
        TextFormatUtils.setTextOrHide(scheduleTitle, binding.clMultilegTopSummary.tvScheduledTitle)

        if (scheduledHeader.getTime() != null) {
            val scheduledTime: TimeAndZone? = scheduledHeader.getTime()
            setTimeText(scheduledTime, binding.clMultilegTopSummary.tvScheduledTime)
        } else {
            val scheduleTime = scheduledHeader.getText()?.replace("\n", "")
            TextFormatUtils.setTextOrHide(scheduleTime, binding.clMultilegTopSummary.tvScheduledTime)
        }
    }

    /**
     * The heartbeat's secondary header is drawn in the ETA slot.
     */
    private fun setSecondaryHeaderFromHB(data: InterModalData) {
        val legHeaders: InterModalLegHeaders? = data.getLegHeaders()
        if (legHeaders?.getSecondary() != null) {
            setETAHeader(legHeaders.getSecondary())
        }
    }

    /**
     * Expects readIntent to have set proposalUuid; without it the view stays in LOADING. One
     * direct fetch runs, and then polling reuses the same response observer.
     */
    fun loadMultiLeg(hasBackButton: Boolean, requestLiveEta: Boolean) {
        active = true
        timerRunning = false
        liveEtaRequested = requestLiveEta
        setViewState(State.LOADING)
        // With no item animator, each poll's rebind swaps items without change animations.
        binding.rvMultilegRoute.setItemAnimator(null)
        binding.clMultilegTopSummary.ivMultiLegCBack.setVisibility(if (hasBackButton) View.VISIBLE else View.GONE)
        binding.clMultilegTopSummary.ivMultiLegCBack.setOnClickListener(View.OnClickListener { v: View? -> onBackClick(v) })
        fetchProposals()
        val uuid = proposalUuid
        if (uuid != null) {
            tripDetailsViewModel.startPollingData(
                context,
                uuid,
                proposalUuid,
                getResponseObserver(),
                false
            )
        }
    }

    /**
     * The overlay stays up until one of the two callbacks hides it.
     */
    private fun fetchTicketUrl(requestId: String?, proposalUuid: String?) {
        setOverlayVisible(true)
        tripDetailsViewModel.fetchWebVerification(
            LocaleUtils.getLocale(getContext()),
            proposalUuid,
            { webVerificationResponse ->
                onTicketUrlReceived(
                    requestId,
                    webVerificationResponse
                )
            },
            { apiError -> onTicketError(apiError) }
        )
    }

    /**
     * Every path hides the overlay. A null response or empty URL shows a server error; otherwise
     * the ticket screen opens only if an activity is attached.
     */
    private fun onTicketUrlReceived(
        requestId: String?,
        webVerificationResponse: WebVerificationResponse?
    ) {
        if (webVerificationResponse == null || TextUtils.isEmpty(webVerificationResponse.url)) {
            DialogUtils.showErrorDialog(
                activity,
                getLocalizedString(via.rider.infra.R.string.error_server)
            )
            setOverlayVisible(false)
            return
        }
        if (activity != null) {
            activity!!.startActivityWithSlide(
                RemoteTicketsActivity.newIntent(
                    context,
                    RemoteTicketsActivity.Params(
                        webVerificationResponse.title,
                        webVerificationResponse.url,
                        webVerificationResponse.javaScriptAllowedDomains,
                        AccessFromScreenEnum.Booking,
                        null,
                        requestId,
                        proposalId.toString(),
                        proposalUuid
                    )
                )
            )
        }
        setOverlayVisible(false)
    }

    /**
     * Uses the generic server error text when the API error has no message.
     */
    private fun onTicketError(apiError: APIError) {
        setOverlayVisible(false)
        LOGGER.error("startTicketsActivity.onError - $apiError")
        val errorMessage: String? =
            if (TextUtils.isEmpty(apiError.message)) context.getString(via.rider.infra.R.string.error_server) else apiError.message
        DialogUtils.showMessageDialog(activity, errorMessage, null)
    }

    /**
     * Missing numeric extras read as zero from the Bundle, not null, so a missing timer duration
     * later stops startExpiryTimer at its positive check.
     */
    fun readIntent(intent: Intent?) {
        if (intent == null) {
            return
        }
        val extras = intent.extras
        if (extras == null) {
            return
        }
        proposalUuid = extras.getString("proposal_uuid", null)
        interModalData = extras.getSerializable("inter_modal_data") as InterModalData?
        proposalType = extras.getString(
            "proposal_type",
            "multi_leg_public_transportation"
        )
        proposalId = extras.getLong("proposal_id")
        proposalPosition = extras.getInt("PROPOSAL_POSITION")
        timerDurationSeconds = extras.getDouble("PROPOSAL_TIMER_DURATION")
        timerRemainsSeconds = extras.getLong("PROPOSAL_TIMER_REMAINS_SECONDS")
        heartBeatDelay = extras.getInt("HEART_BEAT_DELAY")
        // Marks the moment the remaining seconds were valid, for the elapsed-time sum in
        // startExpiryTimer.
        startTimeMillis = System.currentTimeMillis()
        requestId = extras.getString("request_id")
        source = extras.getString("source")
    }

    /**
     * The first heartbeat is sent at once by running the runnable directly; the flag is set only
     * after that.
     */
    private fun startHeartBeat() {
        LOGGER.debug("startHeartBeat() heartbeatsRunning=$heartBeatsRunning")
        if (!heartBeatsRunning) {
            heartBeatRunnable.run()
            heartBeatsRunning = true
        }
    }

    private fun onBackClick(view: View?) {
        onBackRequested()
    }

    /**
     * Example: duration 60 s, 45 s remaining and 5000 ms since readIntent give timerDuration
     * 60000, 40000 ms left, and a start position of 20000 ms.
     */
    private fun startExpiryTimer() {
        if (timerRunning) {
            return
        }

        if (timerDurationSeconds == null) return

        if (!(timerDurationSeconds!! > 0.0)) return

        timerRunning = true
        val timerDuration =
            timerDurationSeconds!!.roundToLong() * DateUtils.SECOND_IN_MILLIS
        if (timerRemainsSeconds == null) {
            timerRemainsSeconds = timerDurationSeconds!!.roundToLong()
        }
        val elapsedTime = System.currentTimeMillis() - startTimeMillis
        // Holds milliseconds, not seconds: the remaining seconds times 1000, minus the elapsed
        // milliseconds.
        val secondsToExpiry = timerRemainsSeconds!! * DateUtils.SECOND_IN_MILLIS - elapsedTime
        LOGGER.debug("timerDuration: " + timerDurationSeconds + ", secondsToExpiry: " + timerDuration + ", timerRemainsSeconds: " + timerRemainsSeconds)
        // On expiry the callback only logs; nothing is closed or refetched.
        startProposalTimer(timerDuration, timerDuration - secondsToExpiry) {
            LOGGER.debug("onAnimated: onProposalExpired")
        }
    }
}
