/*
 * Keeps the map's service-area overlay in step with the rider trip state machine. Polygons are
 * fetched through the use case, mapped to a ServiceArea and stored in serviceAreaFlow; the
 * collector started in init turns each new area into a ServiceAreaUiModel on uiModelFlow, which
 * the UI reads through uiModelLiveDataFlow. onStateChanged reacts to transitions: it fetches or
 * re-applies polygons, resets permitted areas, recomputes the origin-based blocker, re-evaluates
 * zone status and colors, toggles visibility and requests manual-selection whitelists, often
 * dispatching a follow-up event. Shared state is held in the flows, the polygon cache and the
 * fetchingPolygons flag.
 */
package via.rider.features.service_area.viewmodel

import android.app.Application
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.ridewithvia.lou.saintlouis.R
import io.reactivex.Observable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import via.rider.RiderConsts
import via.rider.components.components.AddressBottomView
import via.rider.features.common.drawer.DrawerRouter
import via.rider.features.common.drawer.di.DrawerEntryPoint
import via.rider.features.service_area.mapper.ServiceAreaMapper
import via.rider.features.service_area.model.ServiceArea
import via.rider.features.service_area.model.ServicePolygon
import via.rider.features.service_area.module.PolygonsModule
import via.rider.features.service_area.module.PolygonsDataModule
import via.rider.features.service_area.repo.manual_selection.ManualSelectionOptionsRepository
import via.rider.features.service_area.repo.polygons.PolygonsRepository
import via.rider.features.service_area.usecase.GetPolygonsUseCase
import via.rider.features.service_area.usecase.IsLocationInPermittedZoneUseCase
import via.rider.features.service_area.usecase.MoveCameraAfterPointSetUseCase
import via.rider.features.service_area.usecase.UpdatePolygonBlockerByOriginLocationUseCase
import via.rider.features.trip_details.ui.TripDetailsDrawerScreen
import via.rider.frontend.entity.location.ManualSelectionWhitelistType
import via.rider.frontend.entity.location.PolylineStyle
import via.rider.frontend.error.AuthError
import via.rider.frontend.response.ManualSelectionWhitelistsResponse
import via.rider.infra.logging.ViaLogger
import via.rider.interfaces.CorePayloadHolder
import via.rider.interfaces.IPayloadWithPaymentView
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.events.AuthErrorEvent
import via.rider.statemachine.events.idle.CameraInZoneChangedEvent
import via.rider.statemachine.events.idle.ClickManualSelectionDestinationListDialogCloseButtonEvent
import via.rider.statemachine.events.idle.ClickManualSelectionOriginListDialogCloseButtonEvent
import via.rider.statemachine.events.idle.ManualSelectionDestinationResponseEvent
import via.rider.statemachine.events.idle.ManualSelectionOriginResponseEvent
import via.rider.statemachine.events.idle.UpdatedPermittedAreasAfterClickToEditOriginAddressEvent
import via.rider.statemachine.events.idle.UpdatedPermittedAreasAfterSelectedOriginAddressSuggestionEvent
import via.rider.statemachine.events.idle.UpdatedPermittedAreasInEditOriginAddressEvent
import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.payload.InZone
import via.rider.statemachine.payload.InZoneStatus
import via.rider.statemachine.payload.OutOfPermitted
import via.rider.statemachine.payload.OutOfZone
import via.rider.statemachine.payload.PaymentViewPayload
import via.rider.statemachine.states.AuthErrorState
import via.rider.statemachine.states.BaseRiderTripState
import via.rider.statemachine.states.idle.IdleState
import via.rider.statemachine.states.idle.ManualSelectionInactiveDestinationState
import via.rider.statemachine.states.idle.ManualSelectionInactiveOriginState
import via.rider.statemachine.states.idle.RequestingManualSelectionDestinationPolygonState
import via.rider.statemachine.states.idle.RequestingManualSelectionOriginPolygonState
import via.rider.statemachine.states.idle.SetDestinationMovingToSuggestionLocationState
import via.rider.statemachine.states.idle.SetDestinationState
import via.rider.statemachine.states.idle.SetOnMapDestinationMovingToSuggestionLocationState
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.idle.ShowManualSelectionDestinationState
import via.rider.statemachine.states.idle.ShowManualSelectionOriginState
import via.rider.statemachine.states.idle.map.DestinationMapReadyAndMovingState
import via.rider.statemachine.states.idle.map.OriginMapReadyAndMovingState
import via.rider.statemachine.states.idle.map.SetDestinationMapMovingState
import via.rider.statemachine.states.idle.map.SetDestinationMovingToCurrentLocationState
import via.rider.statemachine.states.idle.map.SetDestinationMovingToOriginCurrentLocationState
import via.rider.statemachine.states.idle.map.SetOriginMapMovingState
import via.rider.statemachine.states.idle.map.SetOriginMovingToCurrentLocationState
import via.rider.statemachine.states.idle.suggestions.EditDestinationAddressState
import via.rider.statemachine.states.idle.suggestions.MapMovingToSelectedOriginAddressSuggestionState
import via.rider.statemachine.states.idle.suggestions.SetDestinationAfterProposalState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationAfterOriginSetState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationState
import via.rider.statemachine.states.idle.suggestions.SetOnMapOriginAfterDestinationSetState
import via.rider.statemachine.states.idle.suggestions.SetOnMapOriginState
import via.rider.statemachine.states.idle.suggestions.SetOriginAfterProposalState
import via.rider.statemachine.states.idle.suggestions.UpdatePermittedAreasAfterSelectingOriginAddressSuggestionState
import via.rider.statemachine.states.idle.suggestions.UpdatePermittedAreasInClickToEditOriginAddressState
import via.rider.statemachine.states.idle.suggestions.UpdatePermittedAreasInEditOriginAddressState
import via.rider.statemachine.states.interfaces.MapMovingToPoiStateInterface
import via.rider.uimodel.ServiceAreaUiModel
import via.rider.util.LatLngUtils
import via.rider.util.PolygonsInfoDebugUtil
import via.rider.viewmodel.ViaRiderStateMachineViewModel
import via.smvvm.ViewAction
import via.smvvm.ViewModelEventHandler
import via.statemachine.Event
import via.statemachine.State
import via.statemachine.interfaces.SpecificStateChangeListener

/**
 * serviceAreaFlow, uiModelFlow, servicePolygons and permittedPolygons are not declared in this
 * class; they come from the PolygonsUpdateDelegate it delegates to, or from the base view model.
 */
class PolygonsViewModel(
    application: Application,
    polygonsUpdateDelegate: PolygonsUpdateDelegate,
    private val manualSelectionOptionsRepository: ManualSelectionOptionsRepository,
    private val serviceAreaFromNetworkMapper: ServiceAreaMapper,
    private val isLocationInPermittedZone: IsLocationInPermittedZoneUseCase,
    private val moveCameraAfterPointSet: MoveCameraAfterPointSetUseCase,
    private val updatePolygonBlockerByOriginLocation: UpdatePolygonBlockerByOriginLocationUseCase
) : ViaRiderStateMachineViewModel<BaseRiderTripState<*>>(
    application
), ViewModelEventHandler,
    PolygonsUpdateDelegate by polygonsUpdateDelegate {

    private val polygonsRepository: PolygonsRepository
    private val getPolygonsUseCase : GetPolygonsUseCase
    /**
     * Set before a fetch is launched and cleared in its finally block; fetchOrApplyPolygons and
     * togglePolygonsVisibility check it, while other callers of fetchPolygons start a fetch
     * regardless.
     */
    private var fetchingPolygons = false
    /**
     * asLiveData only collects uiModelFlow while the LiveData has an active observer, so its value
     * can be null or lag behind; each copy-based update below yields null when no model has been
     * received yet.
     */
    private val uiModelLiveData: LiveData<ServiceAreaUiModel?>
    /**
     * Owned by this view model and handed to the blocker use case on every call, so cached entries
     * persist for the view model's lifetime.
     */
    override val polygonCache: MutableMap<Set<Int>, List<List<LatLng>>> = mutableMapOf()
    private val drawerScreenHolder: DrawerRouter

    init {
        // Taken from the PolygonsDataModule singleton rather than the factory, so tests cannot
        // swap these two through the constructor.
        polygonsRepository = PolygonsDataModule.get().polygonsRepository
        getPolygonsUseCase = PolygonsDataModule.get().polygonsUseCase
        uiModelLiveData = uiModelFlow.asLiveData()
        drawerScreenHolder = DrawerEntryPoint.drawerOf(application)

        viewModelScope.launch {
            // Null areas are dropped, so clearing serviceAreaFlow never resets the UI model; each
            // non-null area is applied through updateServiceArea.
            serviceAreaFlow.filterNotNull().onEach {
                logger.debug("serviceAreaFlow: Received new service area")
            }.collect { serviceArea ->
                updateServiceArea(serviceArea)
            }
        }

        viewModelScope.launch {
            // Every repository update triggers a full refetch, which then reaches the UI through
            // the serviceAreaFlow collector above.
            polygonsRepository.getUpdates().collect {
                fetchPolygons()
            }
        }
    }

    /**
     * Runs on every state-machine notification, including repeats of the same state, which is why
     * some branches below check isStateChanged.
     */
    override fun onStateChanged(
        newState: State<*>?,
        previousState: State<*>?,
        stateChangeType: SpecificStateChangeListener.StateChangeType
    ) {
        super.onStateChanged(
            newState,
            previousState,
            stateChangeType
        )
        // Snapshot taken once; a fetch started inside this call only updates the UI later through
        // the collector.
        val serviceArea = serviceAreaFlow.value
        // Only the first matching branch runs, so a state matching several checks gets just the
        // earliest action.
        when {
            isCurrentState(AuthErrorState::class.java) -> {
                logger.info("We got an Auth Error. Let TripGlobalViewModel handle it")
                // Returning here skips all later handling, including visibility, zone status and
                // payment payload processing.
                return
            }

            // Map events
            isCurrentState(OriginMapReadyAndMovingState::class.java) -> {
                // With no service area yet, a fetch is started unless one is running; otherwise
                // the cached area is applied to the UI model again.
                fetchOrApplyPolygons(serviceArea)
            }

            isCurrentState(SetOnMapDestinationMovingToSuggestionLocationState::class.java) -> {
                fetchOrApplyPolygons(serviceArea)
            }

            isCurrentState(SetDestinationState::class.java) -> {
                fetchOrApplyPolygons(serviceArea)
            }

            isCurrentState(DestinationMapReadyAndMovingState::class.java) -> {
                fetchOrApplyPolygons(serviceArea)
            }

            // Entering click-to-edit origin: re-apply permitted areas immediately
            isCurrentState(UpdatePermittedAreasInClickToEditOriginAddressState::class.java) -> {
                updatePermittedAreas()
                // The event is dispatched only after the UI model has been reset, so the next
                // state sees all polygons with no permitted-area subset.
                dispatchEvent(UpdatedPermittedAreasAfterClickToEditOriginAddressEvent::class.java)
            }

            isCurrentState(SetOriginState::class.java) ||
                    isCurrentState(SetOnMapOriginState::class.java) -> {
                updatePermittedAreas()
            }

            isCurrentState(ManualSelectionInactiveOriginState::class.java) ||
                    isCurrentState(ManualSelectionInactiveDestinationState::class.java) ||
                    isCurrentState(ShowManualSelectionOriginState::class.java) ||
                    isCurrentState(ShowManualSelectionDestinationState::class.java) -> {
                // All four manual-selection states show the same bottom view; which polygon list
                // it lists is decided elsewhere.
                showManualSelectionAddressView()
            }
        }


        // Guards the whitelist requests so a repeated notification of the same requesting state
        // does not send a second network call.
        if (isStateChanged()) {
            when {
                getCurrentState() is RequestingManualSelectionOriginPolygonState -> {
                    val originManuallySelectedPolygon =
                        (getCurrentState().payload as IdleStatePayload).corePayload.originManuallySelectedPolygon
                    if (originManuallySelectedPolygon != null) {
                        // PICKUP is paired with the origin polygon and DROPOFF with the
                        // destination below; with no selected polygon nothing is requested and the
                        // state stays as it is.
                        fetchManualSelectionOptions(
                            ManualSelectionWhitelistType.PICKUP,
                            originManuallySelectedPolygon
                        ) { manualSelectionWhitelistType, response ->
                            sendWhitelistEvent(
                                manualSelectionWhitelistType,
                                response
                            )
                        }
                    }
                }

                getCurrentState() is RequestingManualSelectionDestinationPolygonState -> {
                    val destinationManuallySelectedPolygon =
                        (getCurrentState().payload as? IdleStatePayload)?.corePayload?.destinationManuallySelectedPolygon
                    if (destinationManuallySelectedPolygon != null) {
                        fetchManualSelectionOptions(
                            ManualSelectionWhitelistType.DROPOFF,
                            destinationManuallySelectedPolygon
                        ) { manualSelectionWhitelistType, response ->
                            sendWhitelistEvent(
                                manualSelectionWhitelistType,
                                response
                            )
                        }
                    }
                }
            }
        }

        // Stored once because each flag is used twice: to enter the block and to choose the
        // follow-up event.
        val isUpdatePermittedAreasInEditOriginAddressState =
            isCurrentState(UpdatePermittedAreasInEditOriginAddressState::class.java)
        val isUpdatePermittedAreasAfterSelectingOriginAddressSuggestionState =
            isCurrentState(UpdatePermittedAreasAfterSelectingOriginAddressSuggestionState::class.java)
        if (isCurrentState(SetOnMapDestinationState::class.java) ||
            isCurrentState(EditDestinationAddressState::class.java) ||
            isUpdatePermittedAreasInEditOriginAddressState ||
            isUpdatePermittedAreasAfterSelectingOriginAddressSuggestionState
        ) {
            // The blocker is recomputed only when the new payload carries an origin; without one
            // the follow-up events below are still dispatched.
            if ((newState?.payload as? IdleStatePayload)?.originLatLng?.googleStyleLatLng != null) {
                updatePolygonBlocker(getCurrentState().payload as IdleStatePayload)
                if (isCurrentState(EditDestinationAddressState::class.java)) {
                    PolygonsInfoDebugUtil.logPolygonsInfo()
                }
            }
            // At most one event is sent, and the EditOrigin flag wins if both are somehow set.
            if (isUpdatePermittedAreasInEditOriginAddressState) {
                dispatchEvent(UpdatedPermittedAreasInEditOriginAddressEvent::class.java)
            } else if (isUpdatePermittedAreasAfterSelectingOriginAddressSuggestionState) {
                dispatchEvent(UpdatedPermittedAreasAfterSelectedOriginAddressSuggestionEvent::class.java)
            }
        }

        // Zone status is recomputed after leaving any state in which the map camera or a point was
        // being moved, on entering SetOriginState or SetDestinationState, and on a real change
        // into a move-to-POI state.
        if (
            isPreviousState(SetOriginMapMovingState::class.java) ||
            isPreviousState(SetDestinationMapMovingState::class.java) ||
            isPreviousState(SetOnMapOriginState::class.java) ||
            isPreviousState(SetOnMapDestinationState::class.java) ||
            isPreviousState(SetOriginAfterProposalState::class.java) ||
            isPreviousState(SetDestinationAfterProposalState::class.java) ||
            isPreviousState(SetOriginMovingToCurrentLocationState::class.java) ||
            isPreviousState(SetOnMapDestinationMovingToSuggestionLocationState::class.java) ||
            isPreviousState(SetDestinationMovingToSuggestionLocationState::class.java) ||
            isPreviousState(SetDestinationMovingToCurrentLocationState::class.java) ||
            isPreviousState(SetDestinationMovingToOriginCurrentLocationState::class.java) ||
            isPreviousState(MapMovingToSelectedOriginAddressSuggestionState::class.java) ||
            newState is SetOriginState ||
            isCurrentState(SetDestinationState::class.java) ||
            (isStateChanged() && (newState is MapMovingToPoiStateInterface))
        ) {
            // Launched so the suspend function can switch to the main thread for its dispatch.
            viewModelScope.launch {
                updateZoneStatus()
            }
        }

        if (newState is IdleState) {
            // A transition between two idle states keeps visibility as it is when polygons are
            // already shown, avoiding a repeat of the rebuild in togglePolygonsVisibility.
            val alreadyVisible = (previousState is IdleState) && uiModelLiveData.value?.arePolygonsVisible == true

            // Polygons stay hidden while the drawer shows trip details, even on entering an idle
            // state.
            if (!alreadyVisible && drawerScreenHolder.getCurrentScreen().value !is TripDetailsDrawerScreen) {
                togglePolygonsVisibility(true)
            }
        } else if (previousState is IdleState) {
            // Leaving the idle states always hides the polygons.
            togglePolygonsVisibility(false)
        }

        if (isCurrentState(SetOnMapDestinationAfterOriginSetState::class.java)) {
            // After the origin is set the camera move is based on the origin; the branch below
            // uses the destination after the destination is set, and the use case reports back
            // through dispatchState.
            moveCameraAfterPointSet.execute(
                newState?.payload as IdleStatePayload,
                (newState.payload as IdleStatePayload).originLatLng
            ) { eventClass, eventPayload ->
                dispatchState(eventClass, eventPayload)
            }
        } else if (isCurrentState(SetOnMapOriginAfterDestinationSetState::class.java)) {
            moveCameraAfterPointSet.execute(
                newState?.payload as IdleStatePayload,
                (newState.payload as IdleStatePayload).destinationLatLng
            ) { eventClass, eventPayload ->
                dispatchState(eventClass, eventPayload)
            }
        }

        // handle Payment View Payload if included with the new state
        (newState?.payload as? IPayloadWithPaymentView)?.paymentViewPayload?.let { paymentViewPayload ->
            handlePaymentViewPayload(paymentViewPayload)
        }

        // Fetch polygons if active persona has changed
        if (ifStateReturnOrElse(
                IdleState::class.java,
                { castState ->
                    castState.payload.isActivePersonaChanged
                },
                false
            ) as Boolean
        ) {
            // Runs without checking fetchingPolygons, so a persona change can overlap a fetch
            // already in progress.
            fetchPolygons()
        }
    }

    /**
     * Returns false when the payload carries no core payload or map location; otherwise it
     * delegates to isInPermittedArea.
     */
    fun isCurrentMapLocationPermitted(): Boolean = (getCurrentState().payload as? CorePayloadHolder)?.corePayload?.currentMapLocation?.googleStyleLatLng?.let {
        isInPermittedArea(it)
    } ?: false

    // True when the location is outside the permitted zone but inside the service area polygons
    private fun isInPermittedArea(latLng: LatLng): Boolean {
        val isOutOfPermittedZone = !isLocationInPermittedZone.invoke(latLng)
        val isInServicePolygons = LatLngUtils.isLocationInPolygons(serviceAreaFlow.value?.polygons ?: emptyList(), latLng)
        // For example, a point outside every permitted zone but inside a service polygon returns
        // true; a point inside a permitted zone returns false.
        return isOutOfPermittedZone && isInServicePolygons
    }

    private fun handlePaymentViewPayload(paymentViewPayload: PaymentViewPayload) {
        // Only a successful profile change triggers a city refresh; other payment actions are
        // ignored here.
        if (paymentViewPayload.paymentViewAction == PaymentViewPayload.PaymentViewAction.CHANGE_PROFILES
            && paymentViewPayload.personaChangeStatus == PaymentViewPayload.PersonaChangeStatus.SUCCESS
        ) {
            refreshCityAfterPersonaChange()
        }
    }

    /**
     * A null area means nothing has been fetched yet; the flag keeps repeated map states from
     * stacking fetches.
     */
    private fun fetchOrApplyPolygons(serviceArea: ServiceArea?) {
        if (serviceArea == null) {
            if (!fetchingPolygons) {
                logger.debug("PolygonsViewModel.Fetching Polygons")
                fetchPolygons()
            }
        } else {
            updateServiceArea(serviceArea)
        }
    }

    private fun updatePolygonBlocker(statePayload: IdleStatePayload) {
        // Runs on the Default dispatcher, and the use case's callback writes the new model from
        // there; nothing happens when no UI model has been received yet.
        viewModelScope.launch(Dispatchers.Default) {
            uiModelLiveDataFlow.value?.let {
                updatePolygonBlockerByOriginLocation.execute(
                    statePayload.originLatLng.googleStyleLatLng,
                    it,
                    polygonCache
                ) { uiModel ->
                    uiModelFlow.value = uiModel
                }
            }
        }
    }

    /**
     * Does nothing until a service area exists or when the current payload is not an
     * IdleStatePayload.
     */
    private suspend fun updateZoneStatus() {
        logger.debug("updateZoneStatus")
        serviceAreaFlow.value?.let {
            val isMapLocationInZone = isInZoneByMapLocation()
            val isCurrentMapLocationPermitted = isCurrentMapLocationPermitted()

            // In-zone is checked first, so a point inside a permitted zone is InZone even if
            // isCurrentMapLocationPermitted were also true; OutOfPermitted carries the area's
            // destination-blocked message, which may be null.
            val newZoneStatus: InZoneStatus = when {
                isMapLocationInZone -> InZone
                isCurrentMapLocationPermitted -> OutOfPermitted(
                    it.settings?.destinationBlockedErrorMessage
                )
                else -> OutOfZone
            }

            (getCurrentState().payload as? IdleStatePayload)?.let { payload ->

                val previousZoneStatus: InZoneStatus = when {
                    // Derived from the payload only for the log line; the change check below
                    // compares against the UI model instead.
                    payload.isInZone -> InZone
                    payload.outOfZoneText.isNullOrEmpty() -> OutOfZone
                    else -> OutOfPermitted(null)
                }

                logger.debug("updateZoneStatus " +
                    "previousZoneStatus: $previousZoneStatus " +
                    "newZoneStatus: $newZoneStatus")
                // When no UI model has a zone status yet this counts as a change, so the first
                // evaluation always colors the map and dispatches.
                if (isZoneStatusChanged(
                        newZoneStatus = newZoneStatus
                    )) {
                    updateZoneColors(newZoneStatus)
                    // Colors are written first so the UI model already matches when the state
                    // machine receives the new status.
                    withContext(Dispatchers.Main) {
                        dispatchState(CameraInZoneChangedEvent::class.java, newZoneStatus)
                    }
                }
            }
        }
    }

    private fun isZoneStatusChanged(newZoneStatus: InZoneStatus): Boolean {
        // Example: a model holding OutOfZone and a new InZone returns true; equal statuses return
        // false and skip the color update and dispatch.
        val currentZoneStatus = uiModelLiveData.value?.inZoneStatus ?: return true
        return newZoneStatus != currentZoneStatus
    }

    private fun updateZoneColors(inZoneStatus: InZoneStatus) {
        val isInZone = inZoneStatus is InZone
        // InZone gets the dim fill and border; both out-of-zone statuses share the out-of-zone
        // colors, and the status itself is stored for isZoneStatusChanged.
        uiModelFlow.value = uiModelLiveData.value?.copy(
            fillColor = if (isInZone) R.color.colorDimMap else R.color.colorOutZoneMap,
            borderColor = if (isInZone) R.color.dim_map_border_color else R.color.colorOutOfZoneBorder,
            inZoneStatus = inZoneStatus
        )
    }

    /**
     * servicePolygons is updated in every state, but the UI model only changes in idle states.
     */
    private fun updateServiceArea(
        serviceArea: ServiceArea
    ) {
        servicePolygons = serviceArea.polygons
        when {
            // These two destination states are checked before the general IdleState branch, so
            // they only recompute the blocker and keep the rest of the model unchanged.
            getCurrentState() is SetOnMapDestinationState ||
                    getCurrentState() is SetOnMapDestinationMovingToSuggestionLocationState -> {
                updatePolygonBlocker(getCurrentState().payload as IdleStatePayload)
            }

            // Zone status is evaluated in a launched coroutine, so it reads the model after the
            // rebuild below has been written.
            getCurrentState() is IdleState -> {
                viewModelScope.launch {
                    updateZoneStatus()
                }
                val oldModel = uiModelLiveData.value
                // Overlay polygons are outlined but not filled: with three polygons of which one
                // is an overlay, two fill shapes and three polylines are produced.
                val polygons = serviceArea.polygons.filter { it.isOverlay.not() }.map { it.latLngList }
                val polylines = serviceArea.polygons.map { PolylineStyle(it.style, it.latLngList) }
                // An existing model keeps its colors, visibility and zone status; a new one is
                // created only when none has been received.
                val updated = oldModel?.copy(
                    polygonBounds = listOf(worldBounds),
                    polygons = polygons,
                    polylines = polylines
                ) ?: ServiceAreaUiModel(
                    polygonBounds = listOf(worldBounds),
                    polygons = polygons,
                    polylines = polylines
                )
                uiModelFlow.value = updated
            }
        }
    }

    /**
     * Resets to the full service area with no permitted subset; it does nothing before an area
     * exists and writes null when no UI model has been received.
     */
    fun updatePermittedAreas() {
        serviceAreaFlow.value?.polygons?.let { fullPolygons ->
            servicePolygons = fullPolygons
            permittedPolygons = emptyList()
            val old = uiModelLiveData.value
            val updated = old?.copy(
                polygonBounds = listOf(worldBounds),
                polygons = fullPolygons.filter { it.isOverlay.not() }.map { it.latLngList },
                polylines = fullPolygons.map { PolylineStyle(it.style, it.latLngList) },
                permittedPolygons = emptyList()
            )
            uiModelFlow.value = updated
        }
    }

    /**
     * False when the payload has no core payload or map location; otherwise the permitted-zone use
     * case decides.
     */
    fun isInZoneByMapLocation(): Boolean = (getCurrentState().payload as? CorePayloadHolder)?.let { holder ->
        holder.corePayload.currentMapLocation?.googleStyleLatLng?.let {
            isLocationInPermittedZone.invoke(it)
        }
    } ?: false

    /**
     * Returns null when no selectable polygons exist or the location is null, and a possibly empty
     * list otherwise.
     */
    fun getPolygonsByLocation(location: LatLng?): List<ServicePolygon>? {
        var polygons: List<ServicePolygon>? = null
        val selectablePolygons = serviceAreaFlow.value?.selectablePolygons
        if (!selectablePolygons.isNullOrEmpty() && location != null) {
            // fromIterable over a list runs synchronously, so blockingGet returns at once on the
            // calling thread; each polygon is tested on its own, so overlapping polygons can all
            // match.
            polygons = Observable.fromIterable(selectablePolygons)
                .filter { polygon -> LatLngUtils.isLocationInPolygons(listOf(polygon), location) }
                .toList()
                .blockingGet()
            // The match and the multiple-origin setting are recorded for the debug log written in
            // EditDestinationAddressState.
            PolygonsInfoDebugUtil.setPolygonsByLocation(polygons)
            PolygonsInfoDebugUtil.setUseMultipleOriginPolygons(isUseMultipleOriginPolygons())
        }
        return polygons
    }

    private fun isUseMultipleOriginPolygons(): Boolean =
        serviceAreaFlow.value?.settings?.isUseMultipleOriginPolygons ?: false

    override fun getCloseEventClassDefault(fromState: State<*>?): Class<out Event<*>>? {
        return null
    }

    /**
     * Only the two whitelist-requesting states have a close event; any other state, including
     * null, yields null.
     */
    override fun getCloseEventClass(fromState: State<*>?): Class<out Event<*>>? {
        return when(fromState) {
            is RequestingManualSelectionOriginPolygonState -> {
                ClickManualSelectionOriginListDialogCloseButtonEvent::class.java
            }
            is RequestingManualSelectionDestinationPolygonState -> {
                ClickManualSelectionDestinationListDialogCloseButtonEvent::class.java
            }
            else -> null
        }
    }

    /**
     * Lists SetOriginState and SetDestinationState as the idle states this view model supports.
     */
    override fun getSupportedStateClasses(): List<Class<out IdleState<out IdleStatePayload>>> {
        return listOf(
            SetOriginState::class.java,
            SetDestinationState::class.java
        )
    }

    /**
     * Read-only view of the same LiveData, also used internally so reads and writes go through one
     * source.
     */
    val uiModelLiveDataFlow: LiveData<ServiceAreaUiModel?>
        get() = uiModelLiveData

    @VisibleForTesting
    fun togglePolygonsVisibility(showPolygons: Boolean) {
        logger.debug("togglePolygonsVisibility $showPolygons")
        if (showPolygons) {
            val serviceArea = serviceAreaFlow.value
            if (serviceArea == null && !fetchingPolygons) {
                fetchPolygons()
            } else if (serviceArea != null) {
                updateServiceArea(serviceArea)
            }
        }

        viewModelScope.launch {
            val newModel = uiModelLiveDataFlow.value?.copy(arePolygonsVisible = showPolygons)
            uiModelFlow.value = newModel
        }
    }

    /**
     * The response callback receives the whitelist type back so one handler can route both pickup
     * and dropoff replies; failures are only logged and no event is dispatched.
     */
    fun fetchManualSelectionOptions(
        manualSelectionWhitelistType: ManualSelectionWhitelistType,
        selectedPolygon: ServicePolygon,
        callback: (ManualSelectionWhitelistType, ManualSelectionWhitelistsResponse) -> Unit
    ) {
        // dynamicUpdates is always true for requests made here.
        withWhoAmI {
            this.manualSelectionOptionsRepository.fetchWhitelists(
                polygonId = selectedPolygon.id,
                manualSelectionWhitelistType = manualSelectionWhitelistType,
                dynamicUpdates = true,
                callback = { response -> callback(manualSelectionWhitelistType, response) },
                errorCallback = { logger.error("Failed to fetch manual selection options for $manualSelectionWhitelistType") }
            )
        }
    }

    /**
     * The when is exhaustive over the two whitelist types, so adding a type fails compilation
     * until it is mapped here.
     */
    private fun sendWhitelistEvent(manualSelectionWhitelistType: ManualSelectionWhitelistType, response: ManualSelectionWhitelistsResponse) {
        val eventClass = when (manualSelectionWhitelistType) {
            ManualSelectionWhitelistType.PICKUP -> ManualSelectionOriginResponseEvent::class.java
            ManualSelectionWhitelistType.DROPOFF -> ManualSelectionDestinationResponseEvent::class.java
        }
        dispatchState(eventClass, response)
    }

    /**
     * Emits a one-off view action carrying the manual-selection view type; no state change is
     * dispatched.
     */
    fun showManualSelectionAddressView() {
        dispatchViewAction(
            ViewAction(
                "show_address_bottom_view_action",
                AddressBottomView.ViewType.MANUAL_SELECTION
            )
        )
    }

    /**
     * Results reach the UI only through the serviceAreaFlow collector started in init; a null
     * response leaves the stored area unchanged.
     */
    fun fetchPolygons() {
        fetchingPolygons = true
        viewModelScope.launch {
            try {
                // The true argument is passed on each fetch made by this view model.
                val response = getPolygonsUseCase.execute(true)

                response?.let {
                    val serviceArea = serviceAreaFromNetworkMapper.invoke(it)
                    serviceAreaFlow.value = serviceArea
                }
            } catch (e: AuthError) {
                // Auth errors are sent straight to the global state machine instance, which drives
                // the AuthErrorState handled at the top of onStateChanged.
                TripStateMachine.getInstance().dispatch(Event.Builder(AuthErrorEvent::class.java)
                    .setPayload(e))
            } finally {
                // Cleared on success, null response and error alike, so a failed fetch does not
                // block later attempts.
                fetchingPolygons = false
            }
        }
    }

    /**
     * Passes the invalid-city constant together with the current city-selected and location-check
     * values.
     */
    fun refreshCityAfterPersonaChange() {
        changeCity(
            RiderConsts.CityConsts.INVALID_CITY_ID.toLong(),
            isCitySelected(),
            false,
            false,
            isLocationCheckRequired()
        )
    }

    /**
     * Builds the view model from PolygonsModule; the requested modelClass is not checked, so the
     * cast relies on callers asking only for PolygonsViewModel.
     */
    class PolygonsViewModelFactory(
        private val application: Application,
        private val polygonsModule: PolygonsModule
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(
            modelClass: Class<T>
        ): T =
            PolygonsViewModel(
                application = application,
                polygonsUpdateDelegate = polygonsModule.polygonsUpdateDelegate(),
                manualSelectionOptionsRepository = polygonsModule.manualSelectionOptionsRepository(),
                serviceAreaFromNetworkMapper = polygonsModule.serviceAreaMapper(),
                isLocationInPermittedZone = polygonsModule.isLocationInPermittedZone(),
                moveCameraAfterPointSet = polygonsModule.moveCameraAfterPointSet(),
                updatePolygonBlockerByOriginLocation = polygonsModule.updatePolygonBlockerByOriginLocation()
            ) as T
    }

    companion object {
        // Conservative "world" bounds
        private val worldBounds: List<LatLng> = listOf(
            LatLng(84.999, -179.3),
            LatLng(84.999, -0.1),
            LatLng(84.999, 0.1),
            LatLng(84.999, 179.3),
            LatLng(-84.999, 179.3),
            LatLng(-84.999, 0.1),
            LatLng(-84.999, -0.1),
            LatLng(-84.999, -179.3),
        )

        /**
         * Shared by all instances; it is also used by the dispatcher-switching coroutines above.
         */
        private val logger: ViaLogger = ViaLogger.getLogger(PolygonsViewModel::class.java)
    }
}
