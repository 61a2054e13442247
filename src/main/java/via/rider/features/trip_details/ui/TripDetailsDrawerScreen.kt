/*
 * Renders the trip details drawer from the ride-details request state held by
 * TripDetailsViewModel. A loading state shows a looping Lottie animation. A success state shows a
 * scrollable list of leg rows joined by dashed connectors, plus an end-ride button when
 * FeedbackViewModel allows a rate flow. The footer reads timer and proposal state from
 * ProposalViewModel and sends ticket taps either into the nonce payment booking flow or back to
 * the trip view model. Side effects run inside LaunchedEffect blocks: a legs event on the event
 * bus, an itinerary impression log, a pickup-and-van zoom, and a legacy pickup or dropoff reset on
 * TripStateMachine. Each composable fetches its view models with viewModel(), so composables under
 * the same ViewModelStoreOwner share one instance of each model and its state.
 */
package via.rider.features.trip_details.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.lifecycle.viewmodel.compose.viewModel
import via.rider.activities.multileg.TripDetailsViewModel
import via.rider.features.common.drawer.DrawerScreen
import via.rider.features.common.viewmodel.RequestState
import via.rider.features.im_late.ui.ImLateDrawer
import via.rider.features.im_late.viewmodel.ImLateViewModel
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.pelvevan.design_system.AppTheme
import com.pelvevan.design_system.listDivider
import com.pelvevan.design_system.atom.CtaButtonDefaults
import com.pelvevan.design_system.atom.CtaButtonStyleSmall
import com.pelvevan.design_system.atom.PlexCtaButton
import com.pelvevan.design_system.atom.PlexDivider
import com.ridewithvia.lou.saintlouis.R
import via.rider.ViaRiderApplication
import via.rider.analytics.logs.cancellation.CancellationSource
import via.rider.analytics.logs.trip.TripItineraryScreenImpressionAnalyticsLog
import via.rider.features.common.drawer.di.DrawerEntryPoint
import via.rider.features.feedback.FeedbackViewModel
import via.rider.features.options.ui.OptionItem
import via.rider.features.options.ui.OptionsBottomSheet
import via.rider.features.payments.di.PaymentDependencies
import via.rider.features.payments.providers.PaymentProvider
import via.rider.features.proposal.di.ProposalDependencies
import via.rider.features.share_my_ride.analytics.ShareMyRideClickEvent
import via.rider.features.share_my_ride.viewmodel.ShareMyRideViewModel
import via.rider.features.timer.TimerState
import via.rider.features.trip_details.events.TripDetailsEndRideEvent
import via.rider.features.trip_details.model.TripRoutePublicTransportLegUIModel
import via.rider.features.trip_details.model.TripDetailsUIModel
import via.rider.features.trip_details.model.TripRouteViaLegUIModel
import via.rider.features.trip_details.model.TripRouteWalkingLegUIModel
import via.rider.features.trip_details.model.TripRouteEndLegUIModel
import via.rider.features.trip_details.ui.timeline.TripRouteTimelineVerticalLine
import via.rider.features.wait_for_ride.analytics.WaitForRideLegsEvent
import via.rider.features.zoom_button.ZoomButtonViewModel
import via.rider.features.zoom_button.model.type.WaitForRideZoomType
import via.rider.frontend.entity.purchase.PaymentAction
import via.rider.frontend.entity.ride.ProposalAnnouncementInfo
import via.rider.infra.exception.ExceptionHandlerWrapper
import via.rider.managers.HeartBeatManagerProvider
import via.rider.model.NoncePaymentRequest
import via.rider.repository.repository.RepositoriesContainer
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.analytics.events.proposal.BookRideAnalyticsEvent
import via.rider.statemachine.events.legacy.LegacyResetDropoffEvent
import via.rider.statemachine.events.legacy.LegacyResetPickupEvent
import via.rider.statemachine.payload.ProposalStatePayload
import via.rider.statemachine.states.proposal.preschedule.PrescheduleState
import via.rider.util.ContextUtils
import via.rider.viewmodel.ProposalViewModel
import java.util.Locale

abstract class TripDetailsDrawerScreen(
    val openedByUser: Boolean = false,
    val onClosed: (() -> Unit)? = null,
) :
    DrawerScreen.Regular() {

    /**
     * Loading shows the animation and Success shows the leg list. Any other state composes
     * nothing, so the drawer body stays empty until the request succeeds.
     */
    @Composable
    override fun Content(
        onHeightCallback: (Int) -> Unit,
        onCoordinatesReady: (LayoutCoordinates) -> Unit,
    ) {
        val tripDetailsViewModel: TripDetailsViewModel = viewModel()
        val requestState = tripDetailsViewModel.rideDetailsState.collectAsState()

        when (val requestStateValue = requestState.value) {
            is RequestState.Loading -> TripDetailsLoadingStateComposable(onHeightCallback)
            is RequestState.Success -> TripDetailsLoadedStateComposable(requestStateValue, false)
            else -> {}
        }
    }

    @Composable
    override fun FloatingModal() {
        val imLateViewModel: ImLateViewModel = viewModel()
        val tripDetailsViewModel: TripDetailsViewModel = viewModel()
        val state = tripDetailsViewModel.imLateState.collectAsState()
        val isLoading = tripDetailsViewModel.loadingState.collectAsState()
        val hideModalCallback: () -> Unit = remember(tripDetailsViewModel, imLateViewModel) {
            {
                tripDetailsViewModel.hideLoading()
                imLateViewModel.onClosePopup()
            }
        }
        state.value?.let { imLate ->
            if (isLoading.value) ImLateDrawer(hideModalCallback, !openedByUser, imLate)
        }
    }
}


/**
 * Shows the ride options sheet with a single cancel action. It composes nothing until the ride
 * details have loaded with a summary ride id and the context resolves to an activity. The action
 * first requests cancellation details for that ride and only cancels it inside that request's
 * callback, passing the callback's value and the given cancellation source on.
 */
@Composable
private fun CancelOptions(showOptions: MutableState<Boolean>, cancellationSource: CancellationSource) {
    val context = LocalContext.current
    val activity = ContextUtils.getActivity(context)
    val viewModel: TripDetailsViewModel = viewModel()
    val state by viewModel.rideDetailsState.collectAsState()
    val tripRouteState = state
    if (tripRouteState !is RequestState.Success) return
    val rideId = tripRouteState.data.summary?.rideId ?: return
    val currentActivity = activity ?: return

    Options(
        showOptions, listOf(
            OptionItem.Action(context) {
            viewModel.requestCancellationDetails(rideId) { viewModel.cancelSingleRide(rideId, currentActivity, it, cancellationSource) }
        })
    )
}

/**
 * Vertical dashed connector drawn between consecutive legs. weight(1f) lets the line fill the
 * whole given height, and the fixed 43dp start padding sets its horizontal position.
 */
@Composable
fun ConnectedLegDashedLine(height: Dp = AppTheme.spacing.large) {
    Column(
        modifier = Modifier
            .height(height)
            .padding(start = 43.dp, end = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TripRouteTimelineVerticalLine(Modifier.weight(1f), color = AppTheme.colors.dashedLine)
    }
}

/**
 * Shows the ride options bottom sheet, titled from resources, with the given items. Its dismiss
 * callback sets showOptions to false. In TripDetailsLoadedStateComposable that flag gates
 * CancelOptions, so dismissing removes the sheet on the next composition.
 */
@Composable
private fun Options(showOptions: MutableState<Boolean>, optionList: List<OptionItem>) {
    val context = LocalContext.current
    BackHandler(false) {
        showOptions.value = false
    }
    OptionsBottomSheet(
        context.resources.getString(R.string.ride_options_title),
        optionList
    ) {
        showOptions.value = false
    }
}

@Composable
private fun ShareCancelOptions(showOptions: MutableState<Boolean>) {
    val shareMyRideViewModel: ShareMyRideViewModel = viewModel()
    val context = LocalContext.current
    val tripDetailsViewModel = viewModel<TripDetailsViewModel>()
    tripDetailsViewModel.rideDetailsState.collectAsState()
    val optionList = listOf(
        OptionItem.Share(context) {
            shareMyRideViewModel.shareRide(context)
            ShareMyRideClickEvent(shareMyRideViewModel.getRideId(), 1).send()
        },
        OptionItem.Action(context) {
        })

    Options(showOptions, optionList)

}

/**
 * Footer for a loaded ride; every other state composes nothing. When the timer flow has no
 * remaining seconds, the footer shows 0.
 */
@Composable
fun TripDetailsFooter() {
    val tripDetailsViewModel = viewModel<TripDetailsViewModel>()
    val proposalViewModel = viewModel<ProposalViewModel>()

    val context = LocalContext.current
    val activity = ContextUtils.getActivity(context)
    val paymentClientsContainer = PaymentDependencies.getInstance(context).paymentClientsContainer

    val state by tripDetailsViewModel.rideDetailsState.collectAsState()
    val showCancelOptions = remember { mutableStateOf(false) }
    when (val content = state) {
        is RequestState.Success -> {
            val timerState: TimerState by proposalViewModel.getTimerState().collectAsState()
            // The selected proposal comes from the state machine's current payload. It is null
            // unless that payload is a ProposalStatePayload.
            val nextState = TripStateMachine.instance.state.payload as? ProposalStatePayload
            val selectedProposalContainer = nextState?.selectedProposalContainer
            val isProposalSelectedState = proposalViewModel.getProposalSelected()
            val showEndNow = proposalViewModel.getHasTimeToExpiry()


            TripDetailsFooterContent(
                tripRouteUiModel = content.data,
                endNowCtaText = showEndNow,
                showCancelOptions = showCancelOptions.value,
                isProposalSelectedState = isProposalSelectedState.value,
                timerValue = timerState.remainingSeconds ?: 0,
                isTimerStarted = timerState.isActive,
                onTicketButtonClickedAction = { tag ->
                    if (tag.id == "multi_providers") {
                        // Only the "multi_providers" tag books the selected proposal through
                        // payment. Any other tag is handed to the trip model together with whether
                        // the proposal's schedule is the default one.
                        bookSelectedProposal(activity, proposalViewModel, paymentClientsContainer, selectedProposalContainer)
                    } else {
                        tripDetailsViewModel.onTicketButtonClicked(tag, proposalViewModel.getScheduleInfo().isDefaultSchedule())
                    }
                },
            )
        }

        else -> {
        }
    }
}

/**
 * Each header field is read through the nullable model. A null model or a null header passes null
 * for title, subtitle, tag and logo alike.
 */
@Composable
private fun TripDetailsHeader(
    data: TripDetailsUIModel?,
    onOptionsClick: (() -> Unit)? = null,
    onClosed: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        TripDetailsHeaderContent(
            title = data?.header?.title,
            subtitle = data?.header?.subtitle,
            tag = data?.header?.tag,
            logo = data?.header?.logo,
            onOptionsClick = onOptionsClick,
            onClosed = onClosed,
        )
    }
}

/**
 * Builds the loaded body in this order: the legs, a dashed connector before every leg except the
 * first, the end-ride button when a rate flow may show, and then a large bottom spacer. Passing
 * forMeasure as true skips the one-time event-bus post and the impression log, so a measuring pass
 * sends no analytics.
 */
@Composable
private fun TripDetailsLoadedStateComposable(tripRouteState: RequestState.Success<TripDetailsUIModel>, forMeasure: Boolean = false) {
    val tripDetailsViewModel: TripDetailsViewModel = viewModel()
    val proposalViewModel: ProposalViewModel = viewModel()
    val context = LocalContext.current
    val drawerRouter = DrawerEntryPoint.drawerOf(context.applicationContext)
    val heartBeatManager = HeartBeatManagerProvider.getInstance()
    // Composed again with each heartbeat, so the checks below see the ride end and the feedback sent.
    heartBeatManager.heartBeatFlow.collectAsState().value

    val scrollState = rememberScrollState()
    val drawerScreen by drawerRouter.screen.collectAsState()

    val acceptedZoomFlow = tripDetailsViewModel.acceptedZoomFlow.collectAsState(false)
    val zoomViewModel: ZoomButtonViewModel = viewModel()

    // The effect restarts each time the accepted flag changes. The map zooms to pickup and van
    // only when the new value is true, so a change back to false does nothing.
    LaunchedEffect(acceptedZoomFlow.value) {
        if (acceptedZoomFlow.value) {
            zoomViewModel.zoomTo(WaitForRideZoomType.PICKUP_AND_VAN)
        }
    }

    if (!forMeasure) {
        // Keyed on a constant, so it runs once each time this composable enters composition. The
        // legs event is posted only while the heartbeat says the rider is waiting for a ride. The
        // impression is logged only when the current drawer screen is the draggable ride details
        // screen.
        LaunchedEffect(true) {
            if (heartBeatManager.isWaitingForRide()) {
                ViaRiderApplication.getInstance().getEventBus().post(WaitForRideLegsEvent(tripRouteState.data))
            }
            (drawerRouter.screen.value as? DraggableRideDetailsDrawerScreen)?.let {
                logTripItineraryImpression(tripRouteState, tripDetailsViewModel, proposalViewModel, it.openedByUser)
            }
        }
    }

    val repositoriesContainer = RepositoriesContainer.getInstance()
    // The divider appears only after the list has scrolled away from the top, and never on the
    // draggable details screen. It uses the divider color at 40% alpha.
    if (scrollState.value != 0 && drawerScreen !is DraggableRideDetailsDrawerScreen) {
        PlexDivider(
            modifier = (
                Modifier
            ).listDivider(),
            thickness = 1.dp,
            color = AppTheme.colors.divider.copy(
                alpha = 0.4f
            ),
        )
    }
    Column(
        modifier = Modifier.verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val feedbackViewModel = viewModel<FeedbackViewModel>()
        // With three legs this composes leg 0, a line, leg 1, a line, leg 2: two connectors for
        // three legs.
        tripRouteState.data.items.forEachIndexed { index, leg ->
            if (index != 0) {
                ConnectedLegDashedLine()
            }
            leg.Content()
        }

        val tripRouteUIModel = tripRouteState.data

        // The reset is dispatched once each time onboarding starts to hold with neither a rate
        // flow nor pending feedback, not on every composition pass.
        val shouldReset = !feedbackViewModel.canShowRateFlow(tripRouteUIModel) && !feedbackViewModel.hasPendingFeedback() &&
            heartBeatManager.isOnboarding()
        LaunchedEffect(shouldReset) {
            if (shouldReset) {
                dispatchLegacyReset(repositoriesContainer)
            }
        }

        // Tapping sends the end-ride event with the model's ride id and name, then runs
        // handleEndRide, which shows pending feedback or resets.
        if (feedbackViewModel.canShowRateFlow(tripRouteUIModel)) {
            PlexCtaButton(
                text = context.getString(R.string.end_ride),
                modifier = Modifier.padding(24.dp),
                style = CtaButtonStyleSmall,
                colors = CtaButtonDefaults.colors,
                onClick = {
                    TripDetailsEndRideEvent(tripRouteUIModel.rideId, tripRouteUIModel.name).send()
                    handleEndRide(tripDetailsViewModel, feedbackViewModel, repositoriesContainer)
                })
        }
        Spacer(Modifier.height(AppTheme.spacing.large))
    }
    // The waiting-for-ride card's options button opens the ride options.
    if (proposalViewModel.showOptionsDrawer.value) {
        // Passes the proposal model's own flag, so dismissing the sheet clears the same state that
        // opened it.
        CancelOptions(proposalViewModel.showOptionsDrawer, CancellationSource.TripDetails)
    }
}

/**
 * Loops the bundled loading animation indefinitely. Until the asset has been parsed, the
 * composition result's value is null. onHeightCallback is accepted here but not reported to.
 */
@Composable
private fun TripDetailsLoadingStateComposable(onHeightCallback: (Int) -> Unit) {
    val loadingLottieCompositionResult = rememberLottieComposition(
        LottieCompositionSpec.Asset(
            "animations/trip_details_loading_animation_lottie.json"
        )
    )
    LottieAnimation(
        composition = loadingLottieCompositionResult.value,
        modifier = Modifier.padding(horizontal = AppTheme.spacing.medium),
        iterations = LottieConstants.IterateForever,
    )
}

/**
 * Books the selected proposal. A missing proposal id logs an exception and returns. A null
 * activity returns without booking or logging anything.
 */
private fun bookSelectedProposal(
    activity: FragmentActivity?,
    proposalViewModel: ProposalViewModel,
    paymentClientsContainer: PaymentProvider,
    selectedProposalContainer: ProposalAnnouncementInfo?,
) {
    val proposalId = selectedProposalContainer?.proposal?.proposalIdContainer?.id
    if (proposalId == null) {
        ExceptionHandlerWrapper.getInstance()
            .logException(Exception("proposalId == null, proposalId is not valid"))
        return
    }
    if (activity != null) {
        val rideBookingDialogNavigator = ProposalDependencies.getInstance(activity).getDialogNavigator()

        proposalViewModel.trackPickupDropoff(selectedProposalContainer)
        // The !! below cannot throw: proposalId was read through selectedProposalContainer, so a
        // non-null id means the container is non-null. The request is marked as prebooking only
        // when the state machine's current state is PrescheduleState.
        proposalViewModel.startNoncePaymentFlow(
            activity = activity,
            request = NoncePaymentRequest(
                paymentRequest = ProposalViewModel.createPaymentRequest(selectedProposalContainer!!),
                paymentAction = PaymentAction.BOOK_RIDE,
                proposalId = proposalId.toString(),
                isPrebooking = TripStateMachine.instance.state is PrescheduleState,
            ),
            paymentClientsContainer = paymentClientsContainer,
            proposalDialogNavigator = rideBookingDialogNavigator,
        )
        // Sent once startNoncePaymentFlow returns, tagged with the state machine's previous state.
        BookRideAnalyticsEvent(TripStateMachine.instance.previousState).send()
    }
}

/**
 * Dispatches the dropoff or pickup reset event, depending on the settings.
 */
private fun dispatchLegacyReset(repositoriesContainer: RepositoriesContainer) {
    if (repositoriesContainer.settingsManager.isDropoff) {
        TripStateMachine.instance.dispatch(LegacyResetDropoffEvent::class.java)
    } else {
        TripStateMachine.instance.dispatch(LegacyResetPickupEvent::class.java)
    }
}

/**
 * Stops the trip details use case when one exists; a null use case is skipped. If feedback is
 * pending, it shows the feedback instead of resetting, so the legacy reset happens here only when
 * there is no feedback to collect.
 */
private fun handleEndRide(
    tripDetailsViewModel: TripDetailsViewModel,
    feedbackViewModel: FeedbackViewModel,
    repositoriesContainer: RepositoriesContainer,
) {
    tripDetailsViewModel.getTripDetailsUseCase()?.stop()
    if (feedbackViewModel.hasPendingFeedback()) {
        feedbackViewModel.onShowFeedback()
    } else {
        dispatchLegacyReset(repositoriesContainer)
    }
}

/**
 * When openFromBanner is true, the ride phase is the heartbeat ride status name lowercased with
 * Locale.US, which makes the result independent of the device language. The origin is "banner" and
 * the proposal fields are null. When it is false, the phase and origin are both "proposal" and the
 * proposal id, priority and type come from the proposal model's analytics data. The end leg is
 * left out of both the count and the stop ids. For example, walking (stop A), via (no stop) and
 * end give legsCount 2 and stopIds [A].
 */
private fun logTripItineraryImpression(
    tripRouteState: RequestState.Success<TripDetailsUIModel>,
    tripDetailsViewModel: TripDetailsViewModel,
    proposalViewModel: ProposalViewModel,
    openFromBanner: Boolean,
) {
    val heartBeatManager = HeartBeatManagerProvider.getInstance()
    val data = tripRouteState.data
    TripItineraryScreenImpressionAnalyticsLog(
        ridePhase = if (openFromBanner) heartBeatManager.getHeartBeatResponse().value?.interModalData?.rideStatus?.name?.lowercase(Locale.US) else "proposal",
        rideId = tripDetailsViewModel.getAnalyticsData()?.rideId,
        legsCount = data.items
            .filter { it !is TripRouteEndLegUIModel }
            .count(),
        stopIds = tripRouteState.data.items
            .filter { it !is TripRouteEndLegUIModel }
            .map { leg ->
                when (leg) {
                    is TripRouteWalkingLegUIModel -> leg.stopId
                    is TripRouteViaLegUIModel -> leg.stopId
                    is TripRoutePublicTransportLegUIModel -> leg.stopId
                    else -> null
                }
            }
            .filterNotNull()
            .toMutableList(),
        proposalId = if (!openFromBanner) proposalViewModel.getAnalyticsData()?.container?.proposal?.proposalId else null,
        rideName = data.name,
        priority = if (!openFromBanner) proposalViewModel.getAnalyticsData()?.priority else null,
        proposalType = if (!openFromBanner) proposalViewModel.getAnalyticsData()?.container?.proposal?.proposalType else null,
        endCardSubtitle = data.summary?.text,
        originAction = if (openFromBanner) "banner" else "proposal",
        overviewMode = data,
        prescheduled = false,
    ).send()
}
