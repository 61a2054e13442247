/*
 * Holds the home map's view-based widgets and controllers, which the map screen sets one by one,
 * and updates them from trip state changes, heartbeats and loading calls. A loading counter keeps
 * the overlay up until every showLoading has been matched by a hide. While it is above zero it
 * also locks the map and captures back presses. Screen-level work, such as starting activities and
 * showing dialogs, is posted as view actions instead of being done here. Every reference is
 * nullable and used through safe calls, so a call made before the screen hands a widget over does
 * nothing to that widget.
 */
package via.rider.viewmodel

import via.rider.statemachine.TripStateMachine
import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.maps.GoogleMap
import com.google.android.material.bottomsheet.BottomSheetBehavior
import via.rider.activities.MapActivity
import via.rider.activities.multileg.TripDetailsViewModel
import via.rider.components.BottomSheetView
import via.rider.components.DrawerToggleHelper
import via.rider.components.LocationButton
import via.rider.components.RideStatusView
import via.rider.components.ViaDrawerLayout
import via.rider.components.map.MarkerView
import via.rider.components.ticket.TicketToggleView
import via.rider.components.ticket.TicketToggleViewModel
import via.rider.controllers.AcceptedProposalController
import via.rider.controllers.BookRideFlowController
import via.rider.controllers.BottomSheetPresenter
import via.rider.controllers.CardStateController
import via.rider.controllers.SupportActionsController
import via.rider.controllers.googlemap.GoogleMapController
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.features.payment_methods.model.PaymentMethodUiModel
import via.rider.frontend.entity.ride.ProposalAnnouncementInfo
import via.rider.frontend.entity.ride.RideStatus
import via.rider.frontend.response.HeartBeatResponse
import via.rider.infra.entity.announcement.Announcement
import via.rider.infra.frontend.error.APIError
import via.rider.infra.utils.Optional
import via.rider.interfaces.PaymentFlowListener
import via.rider.interfaces.SupportCallbacks
import via.rider.model.ProfileDeeplink
import via.rider.repository.RideDetailsRepository
import via.rider.repository.RiderConsentStatusRepository
import via.rider.statemachine.events.GetCityResponseEvent
import via.rider.statemachine.states.BaseRiderTripState
import via.rider.statemachine.viewaction.LineDetailsViewAction
import via.rider.util.LastKnownLocationProvider
import via.smvvm.ViewAction
import via.rider.activities.searchingfordriver.SearchingForDriverActivity
import via.rider.statemachine.viewaction.ActivityResultAction
import via.statemachine.State
import via.statemachine.interfaces.SpecificStateChangeListener
import java.util.function.Function

/**
 * The home map's parts that are still views rather than drawers: the booking buttons and banner,
 * the ride status, the card warning, the bottom panel and sheet, the map buttons and the loading
 * overlay. The map screen hands them over once they exist; this view model drives them from the
 * trip's state and heartbeat.
 */
class LegacyMapViewModel(application: Application) :
    ViaRiderStateMachineViewModel<BaseRiderTripState<*>>(application), SupportCallbacks {

    /**
     * Every collaborator below stays null until its setter runs. Each use goes through a safe
     * call, so an early call skips that widget instead of failing.
     */
    private var acceptedProposalController: AcceptedProposalController? = null
    private var cardStateController: CardStateController? = null
    private var bottomSheetPresenter: BottomSheetPresenter? = null
    private var bookRideFlowController: BookRideFlowController? = null
    private var supportActionsController: SupportActionsController? = null
    private var googleMapController: GoogleMapController? = null
    private var tripDetailsViewModel: TripDetailsViewModel? = null
    private var scheduleViewModel: ScheduleViewModel? = null
    private var riderConsentStatusRepository: RiderConsentStatusRepository? = null
    /**
     * Readable from outside but set only through setPaymentFlowListener.
     */
    var paymentFlowListener: PaymentFlowListener? = null
        private set
    private var drawerLayout: ViaDrawerLayout? = null
    private var drawerToggle: DrawerToggleHelper? = null
    private var proposalButtons: LinearLayout? = null
    private var markerView: MarkerView? = null
    private var rideStatusView: RideStatusView? = null
    private var locationButton: LocationButton? = null
    private var ticketToggleView: TicketToggleView? = null
    private var ticketToggleViewModel: TicketToggleViewModel? = null
    private var bottomSheet: BottomSheetView? = null
    private var overlayView: View? = null
    /**
     * Created together with the view model, unlike the fields above, so getRideDetailsRepository
     * never returns null.
     */
    private val rideDetailsRepository = RideDetailsRepository()
    private var drawerHeight = 0
    /**
     * Counts showLoading calls not yet matched by hideLoading. The overlay stays visible while the
     * count is above 0.
     */
    private var loadingCount = 0
    private var supportActionsVisible = true
    /**
     * The last known ride id. Heartbeats and startSearchingForDriver only replace it with a
     * non-null id, and prepareForLogout clears it.
     */
    private var rideId: Long? = null
    private var emailVerificationAnnouncement: Announcement? = null
    private var welcomeMessage: String? = null
    private var messageToRider: String? = null
    private var wavMessage: String? = null
    private var wavAppPackage: String? = null
    private var wavAppWebUrl: String? = null
    private var profileDeeplink: ProfileDeeplink? = null

    fun setAcceptedProposalController(controller: AcceptedProposalController) {
        acceptedProposalController = controller
    }

    fun setCardStateController(controller: CardStateController) {
        cardStateController = controller
    }

    fun setBottomSheetPresenter(presenter: BottomSheetPresenter) {
        bottomSheetPresenter = presenter
    }

    fun setBookRideFlowController(controller: BookRideFlowController) {
        bookRideFlowController = controller
        // Pushes the current trip state at once, so a controller set in the middle of the flow
        // starts in step instead of waiting for the next state change.
        controller.onStateChanged(TripStateMachine.getInstance().state)
    }

    fun setSupportActionsController(controller: SupportActionsController) {
        supportActionsController = controller
    }

    fun setTripDetailsViewModel(viewModel: TripDetailsViewModel) {
        tripDetailsViewModel = viewModel
    }

    fun setScheduleViewModel(viewModel: ScheduleViewModel, owner: LifecycleOwner) {
        scheduleViewModel = viewModel
    }

    fun setRiderConsentStatusRepository(repository: RiderConsentStatusRepository) {
        riderConsentStatusRepository = repository
    }

    fun setPaymentFlowListener(listener: PaymentFlowListener) {
        paymentFlowListener = listener
    }

    fun setDrawerLayout(layout: ViaDrawerLayout) {
        drawerLayout = layout
    }

    fun setDrawerToggle(toggle: DrawerToggleHelper) {
        drawerToggle = toggle
        toggle.syncState()
    }

    fun setProposalButtons(buttons: LinearLayout) {
        proposalButtons = buttons
    }

    fun setMarkerView(view: MarkerView) {
        markerView = view
    }

    fun setRideStatusView(view: RideStatusView) {
        rideStatusView = view
    }

    fun setLocationButton(button: LocationButton) {
        locationButton = button
    }

    /** The tickets button opens the rider's tickets. */
    fun setTicketToggle(view: TicketToggleView, viewModel: TicketToggleViewModel) {
        ticketToggleView = view
        ticketToggleViewModel = viewModel
        // The click opens tickets only when the view sits in a MapActivity. In any other context
        // the safe cast gives null and the click does nothing.
        view.bind(viewModel) { (view.context as? MapActivity)?.openTickets() }
    }

    fun setBottomSheet(sheet: BottomSheetView) {
        bottomSheet = sheet
    }

    fun setOverlayView(view: View) {
        overlayView = view
    }

    /** The drawer's height in pixels; the map buttons keep above it. */
    fun setDrawerHeight(height: Int) {
        drawerHeight = height
        // Order matters here: the buttons must already be set. setLocationButton and
        // setTicketToggle do not reapply a height that was stored earlier.
        locationButton?.setPadding(height, true)
        ticketToggleView?.setPadding(height, true)
    }

    fun attachGoogleMap(googleMap: GoogleMap) {
        // Each call wraps the map in a new controller, replacing the one used for the van marker
        // and line routes.
        googleMapController = GoogleMapController(googleMap)
    }

    fun getGoogleMapController(): GoogleMapController? = googleMapController

    /**
     * A shared singleton, looked up on each call and not held by this view model.
     */
    fun getLocationProvider(): LastKnownLocationProvider = LastKnownLocationProvider.getInstance()

    fun getRideDetailsRepository(): RideDetailsRepository = rideDetailsRepository

    fun getRideId(): Long? = rideId

    /** The value [resolver] gives for the current state when it is a [stateClass], else [orElse]. */
    fun <T, R> getStateResult(stateClass: Class<T>, resolver: Function<T, R>, orElse: R): R =
        ifStateReturnOrElse(stateClass, resolver, orElse)

    /** The map ignores the rider's gestures while something loads over it. */
    fun isMapLocked(): Boolean = loadingCount > 0 || overlayView?.visibility == View.VISIBLE

    /**
     * Pairs with handleBack. When this is true the press is consumed, and during loading even an
     * expanded sheet is left as it is.
     */
    fun shouldHandleBack(): Boolean = loadingCount > 0 || bottomSheet?.state == BottomSheetBehavior.STATE_EXPANDED

    /** Back while loading waits; back on an expanded sheet collapses it. */
    fun handleBack() {
        if (loadingCount == 0) {
            bottomSheet?.setState(BottomSheetBehavior.STATE_COLLAPSED)
        }
    }

    fun showLoading() {
        // Nested callers each add one. For example, two showLoading calls and one hideLoading
        // leave the count at 1 and the overlay shown.
        loadingCount++
        overlayView?.visibility = View.VISIBLE
    }

    fun hideLoading() {
        // Clamped at 0, so an extra hide at count 0 stays at 0. Without the clamp, a later show
        // would need two hides to clear the overlay.
        loadingCount = (loadingCount - 1).coerceAtLeast(0)
        if (loadingCount == 0) overlayView?.visibility = View.GONE
    }

    override fun showLoading(show: Boolean) {
        // The boolean form from SupportCallbacks maps onto the counted pair, so each true needs
        // its own false.
        if (show) showLoading() else hideLoading()
    }

    override fun onSupportCenterOpened() {
        // Takes one step off the loading count, the same as showLoading(false).
        hideLoading()
    }

    fun setWebTicketsLoading(isLoading: Boolean) {
        // Web ticket loading shares one counter with every other loader.
        showLoading(isLoading)
    }

    fun setSupportActionsVisible(isVisible: Boolean) {
        supportActionsVisible = isVisible
    }

    /** Asks for the city serving the rider's last known location (without one, the default) and hands it to the trip flow. */
    fun refreshCityData() {
        // The callback may receive null. requestCity then falls back to currentLocation from the
        // base class.
        getLocationProvider().requestLocation(LastKnownLocationProvider.ViaLatLngCallback { location ->
            requestCityFor(location)
        })
    }

    fun startInitialLoad() {
        refreshCityData()
    }

    private fun requestCityFor(location: ViaLatLng?) {
        // keepCurrentCity is false, so the request is sent with no current city id. Errors go to
        // onApiError, which also drops one loading step.
        requestCity(location, { response -> dispatchEventWithData(GetCityResponseEvent::class.java, response) },
            { error -> onApiError(null, error) }, false)
    }

    /** Shows the ride's status and, while a ride is on, the tickets button and the van. */
    fun applyHeartbeat(heartBeatResponse: HeartBeatResponse?, isFromServer: Boolean) {
        // A null response, or one without ride details, keeps rideId but clears the status text.
        // With the status null it also hides the tickets button and removes the van marker.
        val rideDetails = heartBeatResponse?.currentRideDetails
        rideId = rideDetails?.rideId ?: rideId
        val status = rideDetails?.rideStatus
        rideStatusView?.showStatus(status?.let { statusText(it) })
        // Only ACCEPTED and BOARDED count as a ride in progress. For example, SEARCHING_FOR_DRIVER
        // shows its text but keeps the tickets button hidden and removes the van marker.
        val rideActive = status == RideStatus.ACCEPTED || status == RideStatus.BOARDED
        ticketToggleViewModel?.setVisible(rideActive)
        if (!rideActive) googleMapController?.removeVanMarker()
    }

    /**
     * This when is used as an expression with no else, so it must cover every RideStatus. A new
     * status must be added here. FINISHED gives null, which clears the text.
     */
    private fun statusText(status: RideStatus): String? = when (status) {
        RideStatus.SEARCHING_FOR_DRIVER -> getContext().getString(com.ridewithvia.lou.saintlouis.R.string.ride_status_searching)
        RideStatus.NO_AVAILABLE_DRIVER -> getContext().getString(com.ridewithvia.lou.saintlouis.R.string.ride_status_no_driver)
        RideStatus.ACCEPTED -> getContext().getString(com.ridewithvia.lou.saintlouis.R.string.ride_status_accepted)
        RideStatus.BOARDED -> getContext().getString(com.ridewithvia.lou.saintlouis.R.string.ride_status_boarded)
        RideStatus.FINISHED -> null
    }

    fun showMultiLegRoute(route: Any?, animate: Boolean) {
        // The route goes to the screen as the data of a camera update action.
        postViewAction(ViewAction("map_camera_update_action", route))
    }

    fun showLineDetails(action: LineDetailsViewAction) {
        bottomSheet?.setState(BottomSheetBehavior.STATE_COLLAPSED)
        googleMapController?.showLineDetailsRoute(action.lineInfoResponse, action.lineStyle)
    }

    /**
     * Opens the searching-for-driver step for the booked proposal: the ride's id is kept for the
     * heartbeat and the booking buttons step aside.
     */
    fun startSearchingForDriver(
        proposal: ProposalAnnouncementInfo?,
        origin: String?,
        paymentMethod: PaymentMethodUiModel?,
        destination: String?,
        rideId: Long?,
        cityId: Long?,
        passengersCount: Int,
        pickupEta: Long?,
        dropoffEta: Long?
    ) {
        // A null rideId keeps the earlier one, as heartbeats do.
        this.rideId = rideId ?: this.rideId
        acceptedProposalController?.hide()
        proposalButtons?.visibility = View.GONE
        // Shows the same text a SEARCHING_FOR_DRIVER heartbeat would, without waiting for the next
        // heartbeat.
        rideStatusView?.showStatus(statusText(RideStatus.SEARCHING_FOR_DRIVER))
        // orEmpty only satisfies the nullable return type. statusText always returns a string for
        // this status.
        val intent = SearchingForDriverActivity.createIntent(
            getApplication(), statusText(RideStatus.SEARCHING_FOR_DRIVER).orEmpty(), origin, destination, passengersCount
        )
        // The screen starts the activity under this request code, so its result can be matched
        // when it returns.
        postViewAction(ViewAction("start_activity", ActivityResultAction(intent, SEARCHING_FOR_DRIVER_REQUEST_CODE)))
    }

    fun openFeedback() {
        // Sends whatever rideId is held now, which may be null before any ride or after logout.
        postViewAction(ViewAction("open_feedback_action", rideId))
    }

    fun onApiError(state: State<*>?, error: APIError) {
        // Drops one loading step so a failed request does not leave the overlay up, then asks the
        // screen for an error dialog.
        hideLoading()
        postViewAction(ViewAction("show_error_dialog", error))
    }

    /** Shows the messages the map was opened with, once. */
    fun handleMapReadyIntent(intent: Intent?) {
        // Each message goes out as its own dialog, wrapped in a Throwable for the error dialog
        // action. Both are then cleared, so a second call shows nothing.
        welcomeMessage?.let { message -> postViewAction(ViewAction("show_error_dialog", Throwable(message))) }
        messageToRider?.let { message -> postViewAction(ViewAction("show_error_dialog", Throwable(message))) }
        welcomeMessage = null
        messageToRider = null
    }

    fun onScreenStart() {
        setInForeground(true)
    }

    fun onScreenResume() {
        // Replays the current trip state to the booking controller on each resume, as
        // setBookRideFlowController does when the controller is attached.
        bookRideFlowController?.onStateChanged(TripStateMachine.getInstance().state)
    }

    /** Clears what belongs to the signed-in rider before logging out. */
    fun prepareForLogout() {
        rideId = null
        // Zeroed outright instead of counted down, so loading still pending from the old session
        // no longer holds the overlay.
        loadingCount = 0
        overlayView?.visibility = View.GONE
        googleMapController?.removeVanMarker()
        acceptedProposalController?.hide()
        cardStateController?.hide()
        bottomSheetPresenter?.hide()
        ticketToggleViewModel?.setVisible(false)
        // Null clears the status text, as a FINISHED heartbeat would.
        rideStatusView?.showStatus(null)
    }

    fun setEmailVerificationAnnouncement(announcement: Optional<Announcement>) {
        // These Optional values are kept as nullable fields, so an empty Optional stores null.
        emailVerificationAnnouncement = announcement.orElse(null)
    }

    fun setWelcomeMessage(message: Optional<String>) {
        // Read once by handleMapReadyIntent, which then clears it.
        welcomeMessage = message.orElse(null)
    }

    fun setMessageToRider(message: Optional<String>) {
        messageToRider = message.orElse(null)
    }

    fun setWavMessage(message: Optional<String>) {
        wavMessage = message.orElse(null)
    }

    fun setWavAppPackage(appPackage: Optional<String>) {
        wavAppPackage = appPackage.orElse(null)
    }

    fun setWavAppWebUrl(url: Optional<String>) {
        wavAppWebUrl = url.orElse(null)
    }

    fun setProfileDeeplink(deeplink: Optional<ProfileDeeplink>) {
        profileDeeplink = deeplink.orElse(null)
    }

    override fun onStateChanged(
        newState: State<*>,
        previousState: State<*>?,
        stateChangeType: SpecificStateChangeListener.StateChangeType
    ) {
        // The base class runs first, so its error dialog handling sees the state before the
        // booking controller does.
        super.onStateChanged(newState, previousState, stateChangeType)
        bookRideFlowController?.onStateChanged(newState)
    }

    private companion object {
        /**
         * The request code posted with the searching-for-driver activity.
         */
        const val SEARCHING_FOR_DRIVER_REQUEST_CODE = 1701
    }
}
