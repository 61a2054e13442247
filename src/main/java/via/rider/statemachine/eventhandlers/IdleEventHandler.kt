/*
 * Turns each event that the idle home screen receives into the next state machine state. Each
 * handler reads the current state and its payload, updates the pickup and drop-off fields, map
 * location, suggestion lists, markers and dialogs, and returns a state built through the machine.
 * Handlers pass data along by changing the IdleStatePayload or EditIdleAddressStatePayload taken
 * from the current state and setting it on the next one. They also park states under string keys
 * with savePreviousState, so that a later dialog close, failed request or finished animation can
 * pop them and rebuild them. Service polygon lookups decide many branches: a point inside a
 * polygon leads into a manual-selection state, and a point outside one continues to setting or
 * editing the other address.
 */
package via.rider.statemachine.eventhandlers

import android.location.Address
import android.text.TextUtils

import androidx.annotation.VisibleForTesting

import via.rider.ViaRiderApplication
import via.rider.controllers.PoiSuggestionsController
import via.rider.features.common.drawer.DrawerController
import via.rider.features.common.drawer.di.DrawerEntryPoint
import via.rider.features.extra_passengers.analytics.PassengerCountChangedAnalyticsLog
import via.rider.features.extra_passengers.analytics.PassengerCountChangedSource
import via.rider.features.extra_passengers.di.module.ExtraPassengersModule
import via.rider.features.extra_passengers.di.repository.ExtraPassengersRepository
import via.rider.features.poi.model.POISearchModel
import via.rider.features.service_area.usecase.GetManualSelectionPolygonByLocationUseCase
import via.rider.features.service_area.usecase.GetPolygonByLocationUseCase
import via.rider.features.service_area.usecase.UpdatePolygonBlockerByOriginLocationUseCase
import via.rider.features.service_area.viewmodel.PolygonsUpdateDelegate
import via.rider.features.timeslots.di.TimeslotsEntryPoint
import via.rider.features.timeslots.usecase.TimeslotsUseCase
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.infra.logging.ViaLogger
import via.rider.infra.utils.ListUtils
import via.rider.infra.utils.ObjectUtils
import via.rider.managers.HeartBeatManagerKT
import via.rider.managers.HeartBeatManagerProvider
import via.rider.model.AddressEntity
import via.rider.model.SerializableAddress
import via.rider.model.SerializableFavorite
import via.rider.model.SerializableSuggestion
import via.rider.repository.PredefinedSuggestedPoisModuleEntryPoint
import via.rider.repository.PredefinedSuggestedPoisRepository
import via.rider.statemachine.events.activity.ClickActivityBackButtonEvent
import via.rider.statemachine.events.activity.KeyboardVisibilityChangeEvent
import via.rider.statemachine.events.idle.AddDestinationToFavoriteAddressPlaceDetailsResponseEvent
import via.rider.statemachine.events.idle.AddOriginToFavoriteAddressPlaceDetailsResponseEvent
import via.rider.statemachine.events.idle.AddedFavoriteFinishedEvent
import via.rider.statemachine.events.idle.AddressPlaceDetailsResponseEvent
import via.rider.statemachine.events.idle.CameraInZoneChangedEvent
import via.rider.statemachine.events.idle.ClickAddDestinationSuggestionToFavoriteEvent
import via.rider.statemachine.events.idle.ClickAddOriginSuggestionToFavoriteEvent
import via.rider.statemachine.events.idle.ClickClearDestinationAddressInputEvent
import via.rider.statemachine.events.idle.ClickClearOriginAddressInputEvent
import via.rider.statemachine.events.idle.ClickDestinationAddressBubbleViewEvent
import via.rider.statemachine.events.idle.ClickDestinationAddressViewEvent
import via.rider.statemachine.events.idle.ClickDestinationOutOfZoneButtonEvent
import via.rider.statemachine.events.idle.ClickDestinationSuggestionEvent
import via.rider.statemachine.events.idle.ClickDestinationWhitelistSelectedEvent
import via.rider.statemachine.events.idle.ClickIdleAddPassengerEvent
import via.rider.statemachine.events.idle.ClickIdleChangePlusOneTypesDoneEvent
import via.rider.statemachine.events.idle.ClickIdleCurrentLocationButtonEvent
import via.rider.statemachine.events.idle.ClickIdleEnableLocationServicesDialogNegativeEvent
import via.rider.statemachine.events.idle.ClickIdleEnableLocationServicesDialogPositiveEvent
import via.rider.statemachine.events.idle.ClickIdleLocationButtonWithGpsTurnedOffEvent
import via.rider.statemachine.events.idle.ClickIdleRemovePassengerEvent
import via.rider.statemachine.events.idle.ClickInactiveManualSelectionDestinationDialogButtonEvent
import via.rider.statemachine.events.idle.ClickInactiveManualSelectionOriginDialogButtonEvent
import via.rider.statemachine.events.idle.ClickManualSelectionDestinationListDialogCloseButtonEvent
import via.rider.statemachine.events.idle.ClickManualSelectionOriginListDialogCloseButtonEvent
import via.rider.statemachine.events.idle.ClickOriginAddressBubbleViewEvent
import via.rider.statemachine.events.idle.ClickOriginAddressViewEvent
import via.rider.statemachine.events.idle.ClickOriginOutOfZoneButtonEvent
import via.rider.statemachine.events.idle.ClickOriginSuggestionEvent
import via.rider.statemachine.events.idle.ClickOriginWhitelistSelectedEvent
import via.rider.statemachine.events.idle.ClickRefreshEmailVerificationEvent
import via.rider.statemachine.events.idle.ClickRefreshEmailVerificationFinishedEvent
import via.rider.statemachine.events.idle.ClickSearchDestinationAddressViewEvent
import via.rider.statemachine.events.idle.ClickSetDestinationEvent
import via.rider.statemachine.events.idle.ClickSetOnMapEvent
import via.rider.statemachine.events.idle.ClickSetOriginEvent
import via.rider.statemachine.events.idle.ClickSwapOriginAndDestinationEvent
import via.rider.statemachine.events.idle.DestinationAddressInputEditedEvent
import via.rider.statemachine.events.idle.DestinationAddressSuggestionsResponseEvent
import via.rider.statemachine.events.idle.DestinationGeocodeAddressResponseEvent
import via.rider.statemachine.events.idle.DestinationSuggestionsWithDetailsEvent
import via.rider.statemachine.events.idle.DropoffSuggestionClickEvent
import via.rider.statemachine.events.idle.DropoffSuggestionManualSelectionClickEvent
import via.rider.statemachine.events.idle.HomeTimeslotsErrorEvent
import via.rider.statemachine.events.idle.IdlePlusOneTypesErrorEvent
import via.rider.statemachine.events.idle.ManualSelectionDestinationErrorEvent
import via.rider.statemachine.events.idle.ManualSelectionDestinationResponseEvent
import via.rider.statemachine.events.idle.ManualSelectionOriginErrorEvent
import via.rider.statemachine.events.idle.ManualSelectionOriginResponseEvent
import via.rider.statemachine.events.idle.MapMoveToDropoffSuggestionFinishedEvent
import via.rider.statemachine.events.idle.NewPoiPageEvent
import via.rider.statemachine.events.idle.OriginAddressInputEditedEvent
import via.rider.statemachine.events.idle.OriginAddressResponseEvent
import via.rider.statemachine.events.idle.OriginAddressSuggestionsResponseEvent
import via.rider.statemachine.events.idle.OriginSuggestionsWithDetailsEvent
import via.rider.statemachine.events.idle.PickupDropoffBottomStateChangedEvent
import via.rider.statemachine.events.idle.PickupDropoffBottomStateInitEvent
import via.rider.statemachine.events.idle.PoiSelectedEvent
import via.rider.statemachine.events.idle.ResetDestinationEvent
import via.rider.statemachine.events.idle.ResetOriginEvent
import via.rider.statemachine.events.idle.ShowOriginManualSelectionBeforeProposalEvent
import via.rider.statemachine.events.idle.SwapOriginAndDestinationFinishedEvent
import via.rider.statemachine.events.idle.UpdatedPermittedAreasAfterClickToEditOriginAddressEvent
import via.rider.statemachine.events.idle.UpdatedPermittedAreasAfterSelectedOriginAddressSuggestionEvent
import via.rider.statemachine.events.idle.UpdatedPermittedAreasInEditOriginAddressEvent
import via.rider.statemachine.events.legacy.LegacyResetDropoffEvent
import via.rider.statemachine.events.legacy.LegacyResetPickupEvent
import via.rider.statemachine.events.legacy.OnActivePersonaChangedEvent
import via.rider.statemachine.events.legacy.RefreshViewModelsFromLegacyEvent
import via.rider.statemachine.events.map.ClickCloseLineDetailsEvent
import via.rider.statemachine.events.map.ClickDismissPoiSelectionAnimationCanceledEvent
import via.rider.statemachine.events.map.ClickDismissPoiSelectionAnimationFinishedEvent
import via.rider.statemachine.events.map.ClickMapMarkerAnimationCanceledEvent
import via.rider.statemachine.events.map.ClickMapMarkerAnimationFinishedEvent
import via.rider.statemachine.events.map.ClickMapMarkerEvent
import via.rider.statemachine.events.map.ClickShowLineDetailsEvent
import via.rider.statemachine.events.map.MapMoveCanceledEvent
import via.rider.statemachine.events.map.MapMoveFinishedEvent
import via.rider.statemachine.events.map.MapMoveStartedEvent
import via.rider.statemachine.events.map.MapReadyEvent
import via.rider.statemachine.events.proposal.DeeplinkReceivedEvent
import via.rider.statemachine.events.proposal.preschedule.ClickExitAppDialogNegativeEvent
import via.rider.statemachine.events.proposal.preschedule.ClickExitAppDialogPositiveEvent
import via.rider.statemachine.events.proposal.preschedule.DestinationAddressPlaceDetailsRequestSentEvent
import via.rider.statemachine.events.proposal.preschedule.error.ClickHomeTimeslotsErrorDialogOkEvent
import via.rider.statemachine.events.toolbar.ChangePersonaErrorEvent
import via.rider.statemachine.events.toolbar.ChangePersonaRequestSent
import via.rider.statemachine.events.toolbar.ClickNegativeWavConfirmationEvent
import via.rider.statemachine.events.toolbar.ClickPositiveWavConfirmationEvent
import via.rider.statemachine.events.toolbar.ClickToolbarWavButtonEvent
import via.rider.statemachine.events.toolbar.PaymentMethodClickedEvent
import via.rider.statemachine.events.toolbar.PersonaChangeResponseEvent
import via.rider.statemachine.events.toolbar.ProfileSwitcherClickedEvent
import via.rider.statemachine.events.toolbar.WavToggleUpdateErrorEvent
import via.rider.statemachine.events.toolbar.WavToggleUpdateResponseEvent
import via.statemachine.State
import via.statemachine.StateMachine
import via.statemachine.annotations.AutoEventHandler
import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.SphericalUtil
import com.ridewithvia.lou.saintlouis.R
import io.reactivex.Observable
import java.util.Arrays
import via.rider.analytics.AnalyticsManager
import via.rider.analytics.logs.trip.TripAnalyticsLog
import via.rider.features.common.drawer.DrawerRouter
import via.rider.features.service_area.model.ServicePolygon
import via.rider.features.service_area.module.PolygonsUpdateDelegateModule
import via.rider.features.service_area.usecase.ServiceAreaUseCase
import via.rider.features.service_area.usecase.ServicePolygonUseCase
import via.rider.features.trip_details.ui.TripDetailsDrawerScreen
import via.rider.frontend.entity.location.toViaLatLng
import via.rider.frontend.entity.ride.ManualSelectionLocation
import via.rider.interfaces.CorePayloadHolder
import via.rider.interfaces.IPayloadWithCore
import via.rider.model.InactiveDialogDetails
import via.rider.model.LocationSelectionState
import via.rider.model.MarkerType
import via.rider.model.ProposalDeeplinkWrapper
import via.rider.model.RequestedPickupDropoffEvent
import via.rider.model.SuggestionType
import via.rider.repository.FavoritesAddressRepository
import via.rider.repository.PoiDataRepository
import via.rider.repository.RepositoryManager
import via.rider.repository.entities.PoiEntity
import via.rider.repository.repository.RepositoriesContainer
import via.rider.statemachine.analytics.events.idle.ClickSetOriginAnalyticsLog
import via.rider.statemachine.analytics.events.proposal.ProposalAnalyticsLog
import via.rider.statemachine.payload.CorePayload
import via.rider.statemachine.payload.EditIdleAddressStatePayload
import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.payload.InZone
import via.rider.statemachine.payload.MapMarkerType
import via.rider.statemachine.payload.OutOfPermitted
import via.rider.statemachine.payload.OutOfZone
import via.rider.statemachine.payload.PrescheduleStatePayload
import via.rider.statemachine.payload.ProposalStatePayload
import via.rider.statemachine.states.idle.HomeTimeslotsErrorDialogState
import via.rider.statemachine.states.idle.IdleChangePlusOneTypesErrorDialogState
import via.rider.statemachine.states.idle.IdleChangePlusOneTypesState
import via.rider.statemachine.states.idle.IdleEnableLocationServicesDialogState
import via.rider.statemachine.states.idle.IdleExitAppDialogState
import via.rider.statemachine.states.idle.IdleExitAppState
import via.rider.statemachine.states.idle.IdleState
import via.rider.statemachine.states.idle.ManualSelectionInactiveDestinationState
import via.rider.statemachine.states.idle.ManualSelectionInactiveOriginState
import via.rider.statemachine.states.idle.RefreshEmailVerificationSetDestinationState
import via.rider.statemachine.states.idle.RefreshEmailVerificationSetOnMapDestinationState
import via.rider.statemachine.states.idle.RefreshEmailVerificationSetOnMapOriginState
import via.rider.statemachine.states.idle.RefreshEmailVerificationSetOriginState
import via.rider.statemachine.states.idle.RequestingManualSelectionDestinationPolygonState
import via.rider.statemachine.states.idle.RequestingManualSelectionOriginPolygonState
import via.rider.statemachine.states.idle.RequestingWavToggleInDestinationState
import via.rider.statemachine.states.idle.RequestingWavToggleInOriginState
import via.rider.statemachine.states.idle.RequestingWavToggleInSetOnMapDestinationState
import via.rider.statemachine.states.idle.RequestingWavToggleInSetOnMapOriginState
import via.rider.statemachine.states.idle.SetDestinationMovingToSuggestionLocationState
import via.rider.statemachine.states.idle.SetDestinationState
import via.rider.statemachine.states.idle.SetOnMapDestinationMovingToSuggestionLocationState
import via.rider.statemachine.states.idle.SetOnMapRequestingManualSelectionDestinationPolygonState
import via.rider.statemachine.states.idle.SetOnMapRequestingManualSelectionOriginPolygonState
import via.rider.statemachine.states.idle.SetOriginMovingToSuggestionLocationState
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.idle.ShowManualSelectionDestinationState
import via.rider.statemachine.states.idle.ShowManualSelectionOriginState
import via.rider.statemachine.states.idle.WavToggleConfirmationDialogState
import via.rider.statemachine.states.idle.map.DestinationMapReadyAndMovingState
import via.rider.statemachine.states.idle.map.MovingToPreviousOriginLocationState
import via.rider.statemachine.states.idle.map.OriginMapReadyAndMovingState
import via.rider.statemachine.states.idle.map.SetDestinationMapMovingState
import via.rider.statemachine.states.idle.map.SetDestinationMovingToCurrentLocationState
import via.rider.statemachine.states.idle.map.SetDestinationMovingToDropoffSuggestionLocationState
import via.rider.statemachine.states.idle.map.SetDestinationMovingToDropoffSuggestionManualLocationState
import via.rider.statemachine.states.idle.map.SetDestinationMovingToFavoriteMarkerState
import via.rider.statemachine.states.idle.map.SetDestinationMovingToOriginCurrentLocationState
import via.rider.statemachine.states.idle.map.SetDestinationMovingToOriginFavoriteMarkerState
import via.rider.statemachine.states.idle.map.SetDestinationMovingToOriginPoiMarkerState
import via.rider.statemachine.states.idle.map.SetOnMapDestinationMovingToCurrentLocationState
import via.rider.statemachine.states.idle.map.SetOnMapDestinationMovingToFavoriteMarkerState
import via.rider.statemachine.states.idle.map.SetOnMapDestinationMovingToManualSelectionState
import via.rider.statemachine.states.idle.map.SetOnMapDestinationMovingToOriginManualSelectionState
import via.rider.statemachine.states.idle.map.SetOnMapOriginMovingToCurrentLocationState
import via.rider.statemachine.states.idle.map.SetOnMapOriginMovingToFavoriteMarkerState
import via.rider.statemachine.states.idle.map.SetOnMapOriginMovingToManualSelectionState
import via.rider.statemachine.states.idle.map.SetOriginMapMovingState
import via.rider.statemachine.states.idle.map.SetOriginMovingToCurrentLocationState
import via.rider.statemachine.states.idle.map.SetOriginMovingToFavoriteMarkerState
import via.rider.statemachine.states.idle.map.WaitingForMapMovingToPreviousOriginLocationState
import via.rider.statemachine.states.idle.poi.DestinationOnMapPoiMarkerSelectedState
import via.rider.statemachine.states.idle.poi.DestinationOnMapPoiPublicTransportWithTimetableSelectedState
import via.rider.statemachine.states.idle.poi.DestinationPoiMarkerSelectedState
import via.rider.statemachine.states.idle.poi.DestinationPoiPublicTransportWithLineDetailsSelectedState
import via.rider.statemachine.states.idle.poi.DestinationPoiPublicTransportWithTimetableSelectedState
import via.rider.statemachine.states.idle.poi.OriginOnMapPoiMarkerSelectedState
import via.rider.statemachine.states.idle.poi.OriginOnMapPoiPublicTransportWithTimetableSelectedState
import via.rider.statemachine.states.idle.poi.OriginPoiMarkerSelectedState
import via.rider.statemachine.states.idle.poi.OriginPoiPublicTransportWithLineDetailsSelectedState
import via.rider.statemachine.states.idle.poi.OriginPoiPublicTransportWithTimetableSelectedState
import via.rider.statemachine.states.idle.suggestions.EditDestinationAddressBackPressedState
import via.rider.statemachine.states.idle.suggestions.EditDestinationAddressState
import via.rider.statemachine.states.idle.suggestions.EditOriginAddressBackPressedState
import via.rider.statemachine.states.idle.suggestions.EditOriginAddressState
import via.rider.statemachine.states.idle.suggestions.MapMovingToSelectedDestinationAddressSuggestionState
import via.rider.statemachine.states.idle.suggestions.MapMovingToSelectedOriginAddressSuggestionState
import via.rider.statemachine.states.idle.suggestions.RequestingAddDestinationSuggestionToFavoriteAddressPlaceDetailsState
import via.rider.statemachine.states.idle.suggestions.RequestingAddOriginSuggestionToFavoriteAddressPlaceDetailsState
import via.rider.statemachine.states.idle.suggestions.RequestingDestinationAddressAutoCompleteState
import via.rider.statemachine.states.idle.suggestions.RequestingDestinationAddressPlaceDetailsState
import via.rider.statemachine.states.idle.suggestions.RequestingOriginAddressAutoCompleteState
import via.rider.statemachine.states.idle.suggestions.RequestingOriginAddressPlaceDetailsState
import via.rider.statemachine.states.idle.suggestions.SetDestinationAfterProposalState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationAfterOriginSetState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationMapMovingState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationSelectedState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationState
import via.rider.statemachine.states.idle.suggestions.SetOnMapOriginAfterDestinationSetState
import via.rider.statemachine.states.idle.suggestions.SetOnMapOriginMapMovingState
import via.rider.statemachine.states.idle.suggestions.SetOnMapOriginState
import via.rider.statemachine.states.idle.suggestions.SetOriginAfterProposalState
import via.rider.statemachine.states.idle.suggestions.SetOriginLastKnownLocationState
import via.rider.statemachine.states.idle.suggestions.SwapDestinationToOriginState
import via.rider.statemachine.states.idle.suggestions.SwapOriginToDestinationState
import via.rider.statemachine.states.idle.suggestions.UpdatePermittedAreasAfterSelectingOriginAddressSuggestionState
import via.rider.statemachine.states.idle.suggestions.UpdatePermittedAreasInClickToEditOriginAddressState
import via.rider.statemachine.states.idle.suggestions.UpdatePermittedAreasInEditOriginAddressState
import via.rider.statemachine.states.interfaces.EditIdleAddressStateInterface
import via.rider.statemachine.states.interfaces.IdlePublicTransportationLineDetailsInterface
import via.rider.statemachine.states.interfaces.IdlePublicTransportationTimetableInterface
import via.rider.statemachine.states.interfaces.MapMovingStateInterface
import via.rider.statemachine.states.interfaces.MapMovingToManualSelectionStateInterface
import via.rider.statemachine.states.interfaces.SetOnMapInterface
import via.rider.statemachine.states.loading.MapLoadingState
import via.rider.statemachine.states.loading.MapLoadingWithDeeplinkState
import via.rider.statemachine.states.proposal.ProcessingProposalDeeplinkState
import via.rider.statemachine.states.proposal.ProposalState
import via.rider.statemachine.states.proposal.RequestingAcceptProposalState
import via.rider.statemachine.states.proposal.preschedule.PrescheduleState
import via.rider.util.FavoritesListUtils
import via.rider.util.LatLngUtils
import via.rider.util.PoiEntityUtils
import via.rider.util.PoiUtils
import via.rider.util.address.AddressSuggestionProvider
import via.rider.util.toViaLatLng
import via.smvvm.payload.AlertDialogPayload
import via.smvvm.payload.IPayloadWithAlertDialog
import via.statemachine.Event
import via.statemachine.StateEventPair
import via.statemachine.StateInterface
import via.statemachine.analytics.AnalyticsContext
import via.statemachine.exceptions.IllegalEventInStateException
import via.statemachine.exceptions.IllegalStatePayloadException

/**
 * Key for the state that onClickShowLineDetails leaves. handleClickCloseLineDetails pops this key
 * to return to that state, and builds the default address step when nothing is stored under it.
 */
private const val PUBLIC_TRANSPORTATION_TIMETABLE_STATE_KEY = "via.rider.statemachine.eventhandlers.IdleEventHandler.PUBLIC_TRANSPORTATION_TIMETABLE_STATE_KEY"
/**
 * Key under which handleDeeplinkReceived stores the state that was showing when a deeplink arrived
 * after the map had finished loading.
 */
private const val PROPOSAL_DEEPLINK_RECEIVED_STATE_KEY = "via.rider.statemachine.eventhandlers.IdleEventHandler.PROPOSAL_DEEPLINK_RECEIVED_STATE_KEY"

/**
 * Event classes routed to this handler. getHandledStateEventPairs further down also pairs some of
 * these events with the state classes they are accepted in.
 */
@AutoEventHandler(
        events = [
            KeyboardVisibilityChangeEvent::class,
            ClickActivityBackButtonEvent::class,
            OriginSuggestionsWithDetailsEvent::class,
            DestinationSuggestionsWithDetailsEvent::class,
            ClickOriginSuggestionEvent::class,
            ClickDestinationSuggestionEvent::class,
            ClickSetOriginEvent::class,
            ClickOriginAddressViewEvent::class,
            ClickDestinationAddressViewEvent::class,
            MapMoveStartedEvent::class,
            MapMoveFinishedEvent::class,
            MapMoveCanceledEvent::class,
            ResetOriginEvent::class,
            ResetDestinationEvent::class,
            ClickClearOriginAddressInputEvent::class,
            OriginAddressSuggestionsResponseEvent::class,
            DestinationAddressSuggestionsResponseEvent::class,
            ClickClearDestinationAddressInputEvent::class,
            OriginAddressInputEditedEvent::class,
            DestinationAddressInputEditedEvent::class,
            ClickIdleAddPassengerEvent::class,
            ClickIdleRemovePassengerEvent::class,
            OriginAddressResponseEvent::class,
            DestinationGeocodeAddressResponseEvent::class,
            PaymentMethodClickedEvent::class,
            ProfileSwitcherClickedEvent::class,
            ChangePersonaRequestSent::class,
            ChangePersonaErrorEvent::class,
            PersonaChangeResponseEvent::class,
            MapReadyEvent::class,
            ClickIdleCurrentLocationButtonEvent::class,
            DeeplinkReceivedEvent::class,
            CameraInZoneChangedEvent::class,
            ManualSelectionOriginResponseEvent::class,
            ManualSelectionOriginErrorEvent::class,
            HomeTimeslotsErrorEvent::class,
            ClickInactiveManualSelectionOriginDialogButtonEvent::class,
            ClickManualSelectionOriginListDialogCloseButtonEvent::class,
            ClickOriginWhitelistSelectedEvent::class,
            ClickSetDestinationEvent::class,
            ManualSelectionDestinationResponseEvent::class,
            ManualSelectionDestinationErrorEvent::class,
            ClickInactiveManualSelectionDestinationDialogButtonEvent::class,
            ClickManualSelectionDestinationListDialogCloseButtonEvent::class,
            ClickDestinationWhitelistSelectedEvent::class,
            ClickMapMarkerAnimationFinishedEvent::class,
            ClickMapMarkerAnimationCanceledEvent::class,
            PoiSelectedEvent::class,
            DropoffSuggestionClickEvent::class,
            DropoffSuggestionManualSelectionClickEvent::class,
            MapMoveToDropoffSuggestionFinishedEvent::class,
            ClickMapMarkerEvent::class,
            PickupDropoffBottomStateChangedEvent::class,
            ClickSetOnMapEvent::class,
            DestinationAddressPlaceDetailsRequestSentEvent::class,
            AddressPlaceDetailsResponseEvent::class,
            ClickOriginAddressBubbleViewEvent::class,
            ClickDestinationAddressBubbleViewEvent::class,
            ClickExitAppDialogPositiveEvent::class,
            ClickExitAppDialogNegativeEvent::class,
            ClickIdleChangePlusOneTypesDoneEvent::class,
            IdlePlusOneTypesErrorEvent::class,
            ClickSwapOriginAndDestinationEvent::class,
            SwapOriginAndDestinationFinishedEvent::class,
            OnActivePersonaChangedEvent::class,
            ClickOriginOutOfZoneButtonEvent::class,
            ClickDestinationOutOfZoneButtonEvent::class,
            ClickAddDestinationSuggestionToFavoriteEvent::class,
            ClickAddOriginSuggestionToFavoriteEvent::class,
            AddDestinationToFavoriteAddressPlaceDetailsResponseEvent::class,
            AddOriginToFavoriteAddressPlaceDetailsResponseEvent::class,
            AddedFavoriteFinishedEvent::class,
            ClickToolbarWavButtonEvent::class,
            ClickPositiveWavConfirmationEvent::class,
            ClickNegativeWavConfirmationEvent::class,
            WavToggleUpdateResponseEvent::class,
            WavToggleUpdateErrorEvent::class,
            ClickIdleLocationButtonWithGpsTurnedOffEvent::class,
            ClickIdleEnableLocationServicesDialogPositiveEvent::class,
            ClickHomeTimeslotsErrorDialogOkEvent::class,
            ClickIdleEnableLocationServicesDialogNegativeEvent::class,
            PickupDropoffBottomStateInitEvent::class,
            ClickDismissPoiSelectionAnimationFinishedEvent::class,
            ClickDismissPoiSelectionAnimationCanceledEvent::class,
            ShowOriginManualSelectionBeforeProposalEvent::class,
            UpdatedPermittedAreasInEditOriginAddressEvent::class,
            UpdatedPermittedAreasAfterSelectedOriginAddressSuggestionEvent::class,
            UpdatedPermittedAreasAfterClickToEditOriginAddressEvent::class,
            ClickRefreshEmailVerificationEvent::class,
            ClickRefreshEmailVerificationFinishedEvent::class,
            ClickSearchDestinationAddressViewEvent::class,
            RefreshViewModelsFromLegacyEvent::class,
            ClickShowLineDetailsEvent::class,
            ClickCloseLineDetailsEvent::class,
            LegacyResetDropoffEvent::class,
            LegacyResetPickupEvent::class,
            NewPoiPageEvent::class
        ]
)
/**
 * The primary constructor takes the POI and polygon collaborators as parameters, so a test can
 * pass its own instances. The one-argument constructor below builds default instances. The class
 * extends BaseEventHandler, whose stateMachine, buildState helpers, repositoriesContainer and
 * getManagersProvider are used throughout.
 */
class IdleEventHandler @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE) constructor(
        stateMachine: StateMachine,
        private val mPoiSuggestionsController: PoiSuggestionsController,
        private val mGetManualSelectionPolygonByLocationUseCase: ServiceAreaUseCase,
        private val mGetPolygonByLocationUseCase: ServicePolygonUseCase,
        private val mPolygonsUpdateDelegate: PolygonsUpdateDelegate,
        private val mUpdatePolygonBlockerByOriginLocation: UpdatePolygonBlockerByOriginLocationUseCase
) : BaseEventHandler(stateMachine), StateEventHandler {

    // These collaborators are fetched from application-wide entry points when the handler is
    // constructed, so ViaRiderApplication.getInstance() must already work at that point. The
    // timeslot use case is called below whenever the origin or the map location changes.
    private val timeslotsUseCase: TimeslotsUseCase = TimeslotsEntryPoint.get(ViaRiderApplication.getInstance())
    private val extraPassengersRepository: ExtraPassengersRepository = ExtraPassengersModule.get(ViaRiderApplication.getInstance())
    private val drawerController: DrawerController = DrawerEntryPoint.drawerOf(ViaRiderApplication.getInstance())
    // handleProposalDeeplink reads this to refuse a deeplink during an active pickup or ride. The
    // legacy reset handlers read it to decide whether the editor states are removed from history.
    private val heartBeatManager: HeartBeatManagerKT = HeartBeatManagerProvider.get()
    // Source of the stored POI list that getPredefinedSuggestions puts into the default suggestion
    // lists.
    private val predefinedSuggestedPoisRepository: PredefinedSuggestedPoisRepository = PredefinedSuggestedPoisModuleEntryPoint.getPredefinedSuggestedPoisModuleEntryPoint().getPredefinedSuggestedPoisRepository()

    // The rest of the class uses these fields, and the init block below fills them from the
    // constructor parameters.
    private val poiSuggestionsController: PoiSuggestionsController
    private val servicePolygonUseCase: ServicePolygonUseCase
    private val serviceAreaUseCase: ServiceAreaUseCase
    private val polygonsUpdateDelegate: PolygonsUpdateDelegate
    private val polygonBlockerUseCase: UpdatePolygonBlockerByOriginLocationUseCase

    // The parameter names do not match the field names. The ServiceAreaUseCase parameter
    // mGetManualSelectionPolygonByLocationUseCase becomes serviceAreaUseCase, which is used only
    // for analytics polygon lookups through findPolygon. The ServicePolygonUseCase parameter
    // mGetPolygonByLocationUseCase becomes servicePolygonUseCase, and its invoke result decides
    // the manual-selection branches in the handlers.
    init {
        poiSuggestionsController = mPoiSuggestionsController
        servicePolygonUseCase = mGetPolygonByLocationUseCase
        serviceAreaUseCase = mGetManualSelectionPolygonByLocationUseCase
        polygonsUpdateDelegate = mPolygonsUpdateDelegate
        polygonBlockerUseCase = mUpdatePolygonBlockerByOriginLocation
    }

    // Builds the default collaborators: a PoiSuggestionsController tied to the process lifecycle,
    // plus three use cases and the delegate field. Each of these four gets the result of its own
    // call to providePolygonsUpdateDelegate().
    constructor(stateMachine: StateMachine) : this(
        stateMachine,
        PoiSuggestionsController(
            ViaRiderApplication.getInstance(),
            RepositoryManager(ViaRiderApplication.getInstance()),
            ProcessLifecycleOwner.get()
        ),
        ServiceAreaUseCase(PolygonsUpdateDelegateModule.providePolygonsUpdateDelegate()),
        ServicePolygonUseCase(PolygonsUpdateDelegateModule.providePolygonsUpdateDelegate()),
        PolygonsUpdateDelegateModule.providePolygonsUpdateDelegate(),
        UpdatePolygonBlockerByOriginLocationUseCase(PolygonsUpdateDelegateModule.providePolygonsUpdateDelegate())
    )

    // Assembles one page of a suggestion list in a fixed order: favorites and airports with their
    // header, then history with its header, then POIs, then geocoder addresses. Favorites and
    // history are added only on page 1, and addresses only when currentPage equals totalPages, so
    // paging does not repeat them. Example: page 1 of 3 gives favorites, history and that page's
    // POIs. Page 2 gives only POIs. Page 3 gives POIs followed by addresses. Page 1 of 1 gives all
    // four groups.
    private fun getAddressAndPredefinedSuggestionsList(
            addressSuggestions: List<Address>,
            poiSuggestions: List<POISearchModel>,
            favorites: List<SerializableFavorite>,
            addressHistory: List<SerializableAddress>,
            airports: List<SerializableSuggestion>,
            suggestionsCenter: ViaLatLng?,
            suggestionsRadius: Int?,
            currentPage: Int,
            totalPages: Int
    ): List<SerializableSuggestion> {

        // combineFavoritesAndManualSelections always returns a list, and
        // filterSuggestionsByDistance returns a list for any list it is given. So neither filtered
        // value here is null when the double-bang operators below read it.
        val filteredFavoritesList =
                filterSuggestionsByDistance(combineFavoritesAndManualSelections(favorites, airports), suggestionsCenter, suggestionsRadius)

        val filteredHistorySuggestions =
                filterSuggestionsByDistance(buildHistorySuggestions(addressHistory), suggestionsCenter, suggestionsRadius)

        // Addresses are only mapped here, with no text or distance filter.
        // mapAddressToSerializableSuggestion drops entries whose suggestion type comes out null.
        val filteredAddressSuggestions =
                mapAddressToSerializableSuggestion(addressSuggestions)

        val filteredPoiSuggestions =
                mapPoisToSuggestions(poiSuggestions)

        // Favorites and history only lead the first page; address results close the last one
        return object : ArrayList<SerializableSuggestion>() {
            // The anonymous ArrayList subclass fills itself in its initializer. Any currentPage
            // other than 1 skips favorites and history. Addresses appear whenever currentPage
            // equals totalPages, whatever that number is.
            init {
                if (currentPage == 1) {
                    addAll(filteredFavoritesList!!)
                    addAll(filteredHistorySuggestions!!)
                }
                addAll(filteredPoiSuggestions)
                if (currentPage == totalPages) {
                    addAll(filteredAddressSuggestions)
                }
            }
        }
    }

    // Flags the first suggestion whose favorite desc equals desc as added to favorites, then
    // returns at once. Later suggestions with the same desc stay unflagged. Nothing happens for an
    // empty list or an empty desc. The flag is set on the suggestion objects of the given list,
    // and the callers then rebuild their state with the payload that holds that list.
    private fun markSuggestionAddedToFavorite(desc: String?, suggestions: List<SerializableSuggestion?>) {
        if (!ListUtils.isEmpty(suggestions) && !TextUtils.isEmpty(desc)) {
            suggestions.forEach {
                if (desc == ObjectUtils.resolveOrNull { it!!.serializableFavorite.desc }) {
                    it!!.setAddedToFavorite(true)
                    return
                }
            }
        }
    }

    // Builds a searched suggestion list. It takes favorites and POIs whose name contains the
    // search term, history entries whose name contains it, and airport suggestions whose favorite
    // name contains it. It adds the given geocoder addresses and POIs, then merges everything
    // through getAddressAndPredefinedSuggestionsList. A null search term throws at the
    // double-bang. An empty term matches every entry that has a name.
    private fun getSuggestionsForSearchTerm(
            state: State<*>,
            searchTerm: String?,
            addressSuggestions: List<Address>,
            poiSuggestions: List<POISearchModel>,
            suggestionsCenter: ViaLatLng?,
            suggestionsRadius: Int?,
            currentPage: Int,
            totalPages: Int
    ): List<SerializableSuggestion> {
        val favoritesFilteredSuggestions = getFilteredFavoritesAndPOIs(repositoriesContainer.favoritesAddressRepository, searchTerm!!)
        val historyFilteredSuggestions = getFilteredAddressList(repositoriesContainer.addressHistoryRepository.history, searchTerm)
        // getAirportSuggestions returns a list whenever its first argument is true, and it is true
        // here.
        val airportSearchSuggestions = getFilteredSuggestionList(getAirportSuggestions(true, corePayloadOf(state))!!, searchTerm)

        return getAddressAndPredefinedSuggestionsList(
                favorites = favoritesFilteredSuggestions,
                addressHistory = historyFilteredSuggestions,
                airports = airportSearchSuggestions,
                addressSuggestions = addressSuggestions,
                poiSuggestions = poiSuggestions,
                suggestionsCenter = suggestionsCenter,
                suggestionsRadius = suggestionsRadius,
                currentPage = currentPage,
                totalPages = totalPages
        )
    }

    // Maps a favorite to a four-value AddressEntity through a chain of fallbacks. shortDesc is the
    // name, or desc when the name does not resolve. The favorite's shortAddress fills the local
    // called fullAddress, falling back to shortDesc. Its description fills fullDesc, also falling
    // back to shortDesc. Its fullAddress fills city, falling back to fullDesc. So a favorite with
    // only desc set puts desc into all four values. The name is also copied into favouriteName as
    // it stands.
    private fun toAddressEntity(serializableFavorite: SerializableFavorite): AddressEntity {
        val shortDesc = ObjectUtils.resolveOrElse({ serializableFavorite.name }, serializableFavorite.desc)
        val fullAddress = ObjectUtils.resolveOrElse({ serializableFavorite.shortAddress }, shortDesc)
        val fullDesc = ObjectUtils.resolveOrElse({ serializableFavorite.description }, shortDesc)
        val city = ObjectUtils.resolveOrElse({ serializableFavorite.fullAddress }, fullDesc)

        return AddressEntity(shortDesc, fullAddress, fullDesc, city).apply {
            favouriteName = serializableFavorite.name
        }
    }

    // Logs a passenger count change only when plus-one types are disabled. When they are enabled,
    // counts change through IdleChangePlusOneTypesState instead. The source is SEARCH while extra
    // passengers are in search and HOME otherwise. Both counts are sent as strings, for example
    // "2" to "3".
    private fun trackPassengerCountChanged(
            passengersCount: Int,
            previousPassengersCount: Int
    ) {
        if (!repositoriesContainer.featureToggleRepository.isPlusOneTypesEnabled()) {
            PassengerCountChangedAnalyticsLog(
                    if (extraPassengersRepository.isInSearch()) PassengerCountChangedSource.SEARCH
                    else PassengerCountChangedSource.HOME,
                    previousPassengersCount.toString(),
                    passengersCount.toString()
            ).send()
        }
    }

    // Records a favorite picked from the map in the analytics context. Only SetOriginState and
    // SetDestinationMovingToOriginFavoriteMarkerState count as a pickup; every other state counts
    // as a drop-off. The updated context is pushed back at once.
    private fun trackFavoriteSelectionFromMap(
        favSer: SerializableFavorite, state: State<*>,
    ) {
        val analyticsContext = RequestedPickupDropoffEvent.getFromAnalyticsContext()
        val locationSelectionState = if (state !is SetOriginState && state !is SetDestinationMovingToOriginFavoriteMarkerState) {
            LocationSelectionState.DROPOFF
        } else {
            LocationSelectionState.PICKUP
        }
        analyticsContext.selectFavoriteFromMap(favSer.type, locationSelectionState)
        analyticsContext.pushToAnalyticsContext()
    }

    // Applies a camera position to the destination. The zone flag and the destination polygon are
    // always overwritten, so a point outside every polygon clears any earlier polygon. The
    // destination address is replaced by the polygon label only when a polygon is found; otherwise
    // the earlier address is kept.
    private fun setDestinationFromCameraPosition(cameraPosition: ViaLatLng, idleStatePayload: IdleStatePayload) {
        idleStatePayload.destinationLatLng = cameraPosition
        idleStatePayload.inZone = isInZone(
            cameraPosition.lat,
            cameraPosition.lng,
        )
        val polygon = servicePolygonUseCase(cameraPosition.googleStyleLatLng)
        idleStatePayload.corePayload.destinationManuallySelectedPolygon = polygon
        polygon?.let {
            idleStatePayload.destinationAddress = AddressEntity(
                polygon.label,
                polygon.label,
                polygon.label,
            )
        }
    }

    // Origin counterpart of setDestinationFromCameraPosition. The polygon goes to
    // originSelectedPolygon instead of the core payload, and the timeslot use case is updated for
    // the new origin. onMapMoveFinished uses it for the origin-moving states, and also for
    // SetDestinationMapMovingState when that follows a destination step.
    private fun setOriginFromCameraPosition(cameraPosition: ViaLatLng, idleStatePayload: IdleStatePayload) {
        idleStatePayload.originLatLng = cameraPosition

        idleStatePayload.inZone = isInZone(
            cameraPosition.lat,
            cameraPosition.lng,
        )
        val polygon = servicePolygonUseCase(cameraPosition.googleStyleLatLng)
        idleStatePayload.originSelectedPolygon = polygon
        polygon?.let {
            idleStatePayload.originAddress = AddressEntity(
                polygon.label,
                polygon.label,
                polygon.label,
            )
        }
        timeslotsUseCase.updateFor(cameraPosition)
    }

    // Splices favorite suggestions into the origin list in place of its non-header entries. It
    // edits the list object returned by originAddressesSuggestions, so the caller rebuilds the
    // state with the same payload. Example: [history header, A, B, suggestion header] finds A at
    // index 1 and removes A and B, which leaves the two headers. The favorites are then inserted
    // at index 1, between the headers. Nothing changes when the list is null or when either side
    // has no non-header entry.
    private fun mergeOriginAddressSuggestions(editIdleAddressStatePayload: EditIdleAddressStatePayload) {
        val deviceAddressesSuggestions = editIdleAddressStatePayload.originAddressesSuggestions
        if (deviceAddressesSuggestions != null) {
            val addressesSuggestionsOnly = deviceAddressesSuggestions.toSuggestionList()
            val recentAddressesSuggestionsOnly = emptyList<Address>()
            val favoriteAddressesSuggestionsOnly = emptyList<POISearchModel>()
            val favoritesAddressRepository = repositoriesContainer.favoritesAddressRepository
            val originAddressInputText = editIdleAddressStatePayload.originAddressInputText ?: ""
            // The filtered favorites and POIs are passed as the favorites argument. Every other
            // source is empty, both page arguments are 0, and the result then has its header rows
            // removed.
            val favoriteSuggestions = getAddressAndPredefinedSuggestionsList(
                recentAddressesSuggestionsOnly,
                favoriteAddressesSuggestionsOnly,
                getFilteredFavoritesAndPOIs(favoritesAddressRepository, originAddressInputText),
                emptyList(),
                emptyList(),
                null,
                300,
                0,
                0,
            ).toSuggestionList()

            // Put the favorite suggestions where the first address suggestion was found
            if (addressesSuggestionsOnly.isNotEmpty() && favoriteSuggestions.isNotEmpty()) {
                // Entries are compared by toString() ignoring case. This finds the position of the
                // first non-header entry, which is where the favorites go.
                val index = deviceAddressesSuggestions.indexOfFirst {
                    it.toString().equals(addressesSuggestionsOnly.first().toString(), ignoreCase = true)
                }

                if (index >= 0) {
                    deviceAddressesSuggestions.removeAll(addressesSuggestionsOnly)
                    deviceAddressesSuggestions.addAll(index, favoriteSuggestions)
                }
            }
        }
    }

    // Builds the default suggestions shown while the search field is empty. The empty term lets
    // every named favorite, POI and history entry through, and adds home and work entries whose
    // name is empty. The center for the 300 distance filter is the origin only while the machine
    // is in SetDestinationState or one of the two permitted-area update states. In any other state
    // the center is null, so no distance filter is applied. The method reads stateMachine.state,
    // not a state passed in by the caller.
    private fun getPredefinedSuggestions(addAirports: Boolean, corePayload: CorePayload): List<SerializableSuggestion> {
        val originLatLng: ViaLatLng? = if (stateMachine.isStateInstanceOf(SetDestinationState::class.java) ||
            stateMachine.isStateInstanceOf(UpdatePermittedAreasAfterSelectingOriginAddressSuggestionState::class.java) ||
            stateMachine.isStateInstanceOf(UpdatePermittedAreasInEditOriginAddressState::class.java)
        ) {
            // This cast throws if the current state's payload is not an IdleStatePayload.
            val idleStatePayload = stateMachine.state.payload as IdleStatePayload
            idleStatePayload.originLatLng
        } else {
            null
        }
        return getSuggestionsForSearchTerm(
            stateMachine.state,
            "",
            ArrayList(),
            predefinedSuggestedPoisRepository.predefinedSuggestedPois.value,
            originLatLng,
            300,
            1,
            1,
        )
    }

    // Returns the core payload of any CorePayloadHolder payload. For other or null payloads it
    // returns a new CorePayload, so callers always get an object.
    private fun corePayloadOf(state: State<*>): CorePayload {
        val payload = state.payload
        return if (payload is CorePayloadHolder) payload.corePayload else CorePayload()
    }

    // Great-circle distance in meters between two points, computed with SphericalUtil.
    private fun distanceTo(fromLoc: ViaLatLng, toLoc: ViaLatLng): Double =
        SphericalUtil.computeDistanceBetween(fromLoc.googleStyleLatLng, toLoc.googleStyleLatLng)

    // Returns the state's own edit payload only when the state is an edit-address state that
    // carries one. In every other case it wraps the state's core payload in a new
    // EditIdleAddressStatePayload, whose edit-only fields start from their defaults. A handler
    // that calls this from a non-editor state therefore works on a new object, not on the state's
    // payload.
    private fun editAddressPayloadOf(state: State<*>): EditIdleAddressStatePayload =
        if (state is EditIdleAddressStateInterface && state.payload != null && state.payload is EditIdleAddressStatePayload) {
            state.payload as EditIdleAddressStatePayload
        } else {
            EditIdleAddressStatePayload(
                corePayloadOf(state),
            )
        }

    // Case-insensitive substring match on the name. Entries with a null name are dropped, and an
    // empty input keeps every entry that has a name.
    private fun filterAddresses(
        addressList: List<SerializableAddress>,
        inputText: String
    ): Observable<out SerializableAddress> {
        return Observable.fromIterable(addressList)
            .filter { address ->
                // Keep addresses whose name contains the typed input
                address.name?.contains(inputText, ignoreCase = true) == true
            }
    }

    // Collects the filtered addresses synchronously with blockingGet into a new ArrayList.
    private fun getFilteredAddressList(
        addressList: List<SerializableAddress>,
        inputText: String
    ): List<SerializableAddress> {
        return ArrayList(filterAddresses(addressList, inputText).toList().blockingGet())
    }

    // Removes favorites that lie closer than minDistToCurrLoc to context, as measured by
    // distanceBetween. Entries without a favorite or without a favorite position, such as headers
    // and history rows, always pass. The input is returned unchanged when it is null, when context
    // is null, or when the radius is null, zero or negative. Example: a radius of 300 around the
    // origin drops a favorite 120 away and keeps one 450 away.
    private fun filterSuggestionsByDistance(
        addressSuggestionsWithoutSearch: List<SerializableSuggestion>?,
        context: ViaLatLng?,
        minDistToCurrLoc: Int?
    ): List<SerializableSuggestion>? {
        var addressSuggestionsWithoutSearch = addressSuggestionsWithoutSearch
        if (addressSuggestionsWithoutSearch != null && context != null
            && minDistToCurrLoc != null
            && minDistToCurrLoc > 0
        ) {
            addressSuggestionsWithoutSearch =
                Observable.fromIterable(addressSuggestionsWithoutSearch)
                    .filter { serializableSuggestion ->
                        // Favorites with a position must be at least the given distance away; all others pass
                        if (serializableSuggestion.serializableFavorite != null
                            && serializableSuggestion.serializableFavorite.latLng != null
                        ) {
                            distanceBetween(context, serializableSuggestion.serializableFavorite.latLng) >= minDistToCurrLoc
                        } else {
                            true
                        }
                    }
                    .toList().blockingGet()
            return addressSuggestionsWithoutSearch
        }
        return addressSuggestionsWithoutSearch
    }

    // Keeps favorite-element suggestions whose favorite type is 0, 1 or 2. Other types, other
    // suggestion kinds and suggestions without a favorite are left out.
    private fun filterFavoriteSuggestions(suggestionList: List<SerializableSuggestion>): List<SerializableSuggestion> {
        val favoriteSuggestionList: MutableList<SerializableSuggestion> = ArrayList()
        for (suggestion in suggestionList) {
            val isFavorite =
                suggestion.suggestionType === SuggestionType.SUGGESTION_TYPE_FAVORITE_ELEMENT
            val favorite = suggestion.serializableFavorite
            if (isFavorite && favorite != null && (favorite.type == 0 || favorite.type == 1 || favorite.type == 2)) {
                favoriteSuggestionList.add(suggestion)
            }
        }
        return favoriteSuggestionList
    }

    // Builds the favorite list searched by text. It converts the stored favorites with
    // Int.MIN_VALUE, appends the POIs from legacyPoiList sorted by name, and filters all of them
    // by name. With an empty input, home and work entries whose name is empty are inserted at the
    // top, home first. Example: matches [A, B] with both entries inserted give [home, work, A, B].
    // With no matches and only work inserted, work goes to index 0.
    private fun getFilteredFavoritesAndPOIs(
        favoritesAddressRepository: FavoritesAddressRepository,
        inputText: String
    ): List<SerializableFavorite> {
        val poiList =
            FavoritesListUtils.toFavoritesList(
                getCurrentFavorites(),
                Int.MIN_VALUE
            )
        poiList.addAll(legacyPoiList)
        val favoriteList =
            filterAddresses(poiList, inputText)
                .map { address -> address as SerializableFavorite }
                .toList()
                .blockingGet()
        if (TextUtils.isEmpty(inputText)) {
            val homeFavorite =
                favoritesAddressRepository.getHomeFavorite(
                    FavoritesListUtils.findHomeFavorite(getCurrentFavorites())
                )
            if (TextUtils.isEmpty(homeFavorite.name)) {
                favoriteList.add(0, homeFavorite)
            }
            val workFavorite =
                favoritesAddressRepository.getWorkFavorite(
                    FavoritesListUtils.findWorkFavorite(getCurrentFavorites())
                )
            if (TextUtils.isEmpty(workFavorite.name)) {
                // Work goes first or second in the list
                val position = if (favoriteList.size > 0) 1 else 0
                favoriteList.add(position, workFavorite)
            }
        }
        return favoriteList
    }

    // Matches on the favorite's name, ignoring case. Suggestions without a favorite or without a
    // name are dropped.
    private fun filterSuggestions(
        suggestionList: List<SerializableSuggestion>,
        inputText: String
    ): Observable<out SerializableSuggestion> {
        return Observable.fromIterable(suggestionList)
            .filter { suggestion ->
                suggestion.serializableFavorite?.name?.contains(inputText, ignoreCase = true) == true
            }
    }

    // An empty input list gives an immutable empty list; otherwise the result is a new ArrayList
    // of the matches.
    private fun getFilteredSuggestionList(
        suggestionList: List<SerializableSuggestion>,
        inputText: String
    ): List<SerializableSuggestion> {
        return if (!ListUtils.isEmpty(suggestionList)) ArrayList(
            filterSuggestions(
                suggestionList,
                inputText
            ).toList().blockingGet()
        ) else emptyList()
    }

    // Recomputed on every access: all POIs from the controller, mapped to favorites and sorted by
    // name. compareValues orders null before any value, so entries with a null name come first.
    private val legacyPoiList: List<SerializableFavorite>
        get() {
            val poiList: List<PoiEntity> =
                poiSuggestionsController.allPOIs
            return poiList.map { poiEntity ->
                poiSuggestionsController.toSerializableFavorite(poiEntity)
            }.sortedWith { first, second -> compareValues(first.name, second.name) }
        }

    // Returns null when disabled. The zone predicate treats a null point as outside every airport
    // zone. The current polygons are read from PolygonsUpdateDelegateModule at the time of the
    // call.
    private fun getAirportSuggestions(
        enable: Boolean,
        corePayload: CorePayload
    ): ArrayList<SerializableSuggestion>? {
        if (enable) {
            return AddressSuggestionProvider.createAirportSuggestions(
                { point: LatLng? ->
                    if (point != null) isWithinAirportZone(point.latitude, point.longitude) else false
                },
                null,
                corePayload,
                PolygonsUpdateDelegateModule.getPolygons()
            )
        }
        return null
    }

    // Opens the proposal deeplink, or shows an error dialog when it is invalid or a ride is already active.
    private fun handleProposalDeeplink(
        proposalDeeplink: ProposalDeeplinkWrapper,
        state: State<*>,
        statePayload: Any?,
    ): State<*> {
        // The checks run in order. An invalid link gives the wrong-link message. A valid link
        // gives the pickup message during a pickup, the ride message during a ride, and otherwise
        // leaves through the return below.
        val errorMessageId =
            if (proposalDeeplink.isValid()) {
                if (heartBeatManager.isInPickup()) {
                    R.string.deeplinking_already_in_pickup_msg
                } else if (heartBeatManager.isInRide()) {
                    R.string.deeplinking_already_in_ride_msg
                } else {
                    val idleStatePayload =
                        (statePayload as? IdleStatePayload
                            ?: state.getIdleStatePayload())
                    // This return leaves the function from inside the if-expression, so a valid
                    // deeplink while idle never reaches the dialog code below.
                    // The state is a proposal state: it carries a proposal payload over the idle addresses.
                    return buildState(
                        ProcessingProposalDeeplinkState::class.java,
                        ProposalStatePayload(idleStatePayload.corePayload).setProposalDeeplink(proposalDeeplink),
                    )
                }
            } else {
                R.string.deeplinking_wrong_link_msg
            }
        // When no payload is passed, as from handleDeeplinkReceived, the current state's payload
        // carries the dialog. onMapReady passes its prepared idle payload instead.
        val payload = statePayload ?: state.statePayload
        // The error dialog is attached whenever the payload in use implements
        // IPayloadWithAlertDialog, whether it was passed in or taken from the current state.
        if (payload is IPayloadWithAlertDialog) {
            payload.alertDialogPayload =
                AlertDialogPayload.Builder()
                    .setMessage(errorMessageId)
                    .build()
        }
        // While the map is still loading with a deeplink, a failure goes back to MapLoadingState.
        // Any other state is rebuilt with the payload that now carries the dialog.
        return if (state is MapLoadingWithDeeplinkState) {
            buildMapLoadingState(state)
        } else {
            stateMachine.buildState(State.builder(state::class.java).setPayload(payload))
        }
    }

    // Picks the on-map variant of the destination polygon request when the previous state
    // implemented SetOnMapInterface, and the plain variant otherwise.
    private fun getManualSelectionDestinationStateClass(): Class<out IdleState<*>> {
        return when {
            stateMachine.isPreviousStateInstanceOf(SetOnMapInterface::class.java) ->
                SetOnMapRequestingManualSelectionDestinationPolygonState::class.java

            else -> RequestingManualSelectionDestinationPolygonState::class.java
        }
    }

    // Origin counterpart of getManualSelectionDestinationStateClass, with the same test on the
    // previous state.
    private fun getManualSelectionOriginStateClass(): Class<out IdleState<*>> {
        return when {
            stateMachine.isPreviousStateInstanceOf(SetOnMapInterface::class.java) ->
                SetOnMapRequestingManualSelectionOriginPolygonState::class.java

            else -> RequestingManualSelectionOriginPolygonState::class.java
        }
    }

    // Pops the state saved before a manual selection or, if there is none, the state saved before
    // a map marker click. Only one key is popped per call, so when both keys are set the
    // map-marker entry stays stored.
    private fun popSavedManualSelectionState(): State<*>? {
        return stateMachine.popSavedPreviousStateByKey(
            "via.rider.statemachine.eventhandlers.IdleEventHandler.CLICK_MANUAL_SELECTION_SAVED_STATE_KEY",
        )
            ?: stateMachine.popSavedPreviousStateByKey(
                "via.rider.statemachine.eventhandlers.IdleEventHandler.CLICK_MAP_MARKER_SAVED_STATE_KEY",
            )
    }

    // Applies a chosen whitelist location to the origin. The timeslots and the origin position
    // follow the location, and the address reads polygon label, comma, location label. Example:
    // polygon "Airport" and location "Door 4" give "Airport, Door 4" for the first two address
    // values and "Airport" for the third. A null location only clears the manually-selected flag
    // and leaves the position and address as they were.
    private fun applyManualSelectionOrigin(
        idleStatePayload: IdleStatePayload,
        selectedManualSelectionWhitelist: ManualSelectionLocation?,
    ): IdleStatePayload {
        if (selectedManualSelectionWhitelist != null) {
            timeslotsUseCase.updateOriginLocation(
                selectedManualSelectionWhitelist.latlng,
            )
            idleStatePayload.originLatLng = selectedManualSelectionWhitelist.latlng
            val originLabel = idleStatePayload.originManuallySelectedPolygon.label
            val finalAddressString = originLabel + ", " + selectedManualSelectionWhitelist.label
            idleStatePayload.originAddress =
                AddressEntity(finalAddressString, finalAddressString, originLabel)
        }
        idleStatePayload.setIsOriginManuallySelected(
            selectedManualSelectionWhitelist !=
                null,
        )
        return idleStatePayload
    }

    // Reads the prediction data source from the address extras. It is null when the address has no
    // extras or no such entry.
    private fun getPredictionDataSource(address: Address): String? {
        return address.extras?.getString(
            "via.rider.activities.SuggestedAddressUtils.BUNDLE_PREDICTION_DATA_SOURCE",
            null,
        )
    }

    // Reads the prediction place id from the address extras, with the same null cases as the data
    // source.
    private fun getPredictionPlaceId(address: Address): String? {
        return address.extras?.getString(
            "via.rider.activities.SuggestedAddressUtils.BUNDLE_PREDICTION_PLACE_ID",
            null,
        )
    }

    // Builds EditDestinationAddressState for editing the destination once an origin is known. It
    // opens the keyboard, loads the default destination suggestions, places an origin marker at
    // originLoc, and can add a non-cancelable out-of-zone dialog. Text typed in an earlier
    // EditDestinationAddressState kept in history is copied over. A null originLoc throws at the
    // double-bang.
    private fun buildEditDestinationState(
        idleStatePayload: IdleStatePayload,
        originLoc: LatLng?,
        showErrorDialog: Boolean,
    ): State<*> {
        val editPayload: EditIdleAddressStatePayload = EditIdleAddressStatePayload(idleStatePayload)
        editPayload.corePayload.keyboardOpen = true
        if (showErrorDialog) {
            editPayload.corePayload.alertDialogPayload =
                AlertDialogPayload.Builder()
                    .setMessage(com.ridewithvia.lou.saintlouis.R.string.out_of_zone_desc)
                    .setPositiveButton(com.ridewithvia.lou.saintlouis.R.string.ok)
                    .setCancelable(false)
                    .build()
        }
        editPayload
            .destinationAddressesSuggestions = getPredefinedSuggestions(true, idleStatePayload.corePayload)
        editPayload
            .setMarker(MarkerType.ORIGIN_MARKER, originLoc!!)
        val previousEditPayloadToCopy =
            stateMachine
                .getStateInHistoryByClassType(
                    EditDestinationAddressState::class.java,
                ) as EditIdleAddressStateInterface?
        previousEditPayloadToCopy?.let {
            // The payload of the history entry is cast to EditIdleAddressStatePayload, and the
            // cast throws if it is any other type.
            val previousPayload = (it as State<*>).statePayload as EditIdleAddressStatePayload
            editPayload.destinationAddressInputText =
                previousPayload.destinationAddressInputText
        }
        return stateMachine.buildState(
            State.builder(EditDestinationAddressState::class.java).setPayload(editPayload),
        )
    }

    // Closes the keyboard and marks the trip ready for a proposal before entering SetOriginState.
    // chooseOriginSelectionState calls it once the destination is set and the trip is permitted.
    private fun buildSetOriginState(idleStatePayload: IdleStatePayload): State<*> {
        idleStatePayload.corePayload.keyboardOpen = false
        idleStatePayload.readyForProposal = true
        return stateMachine.buildState(
            State.builder(
                SetOriginState::class.java,
            ).setPayload(idleStatePayload),
        )
    }

    // onClickDestinationSuggestion calls this through resolveOrElse, with false as the fallback.
    private fun SerializableSuggestion.isFavoriteLocationValid(): Boolean =
        serializableFavorite.latLng.isValid()

    /**
     * Reuses the last EditOriginAddressState from the history with the current origin values,
     * or builds a new EditOriginAddressState with the predefined origin suggestions.
     * */
    private fun buildEditOriginAddressState(state: State<*>): State<*> {
        // Typed destination text is carried over only when coming from
        // EditDestinationAddressState; from any other state it is null.
        val destinationAddressInputText: String? = if (state is EditDestinationAddressState) {
            (state.statePayload as EditIdleAddressStatePayload).destinationAddressInputText
        } else {
            null
        }
        val latestEditOriginState: IdleState<*>? =
            stateMachine.getStateInHistoryByClassType(EditOriginAddressState::class.java)
        val payload: IdleStatePayload = getIdleStatePayload(state)
        // Reusing the history state's payload keeps its typed text and suggestion list. Only the
        // origin address and position, bottom sheet state, map location and zone flag are
        // refreshed from the current state before the suggestions are merged.
        return if (latestEditOriginState != null) {
            // take existing payload from previous state
            (latestEditOriginState.payload as EditIdleAddressStatePayload).run {
                originAddress = payload.originAddress
                originLatLng = payload.originLatLng
                bottomSheetState = payload.bottomSheetState
                currentMapLocation = payload.currentMapLocation
                isInZone = payload.isInZone

                mergeOriginAddressSuggestions(this)

                buildState(latestEditOriginState.javaClass, this)
            }
        } else {
            // set up new payload for state
            payload.isKeyboardOpen = true
            // The keyboard flag is set on the source payload before it is wrapped. The new editor
            // is built with reuse of the last state.
            EditIdleAddressStatePayload(payload).run {
                originAddressesSuggestions = getPredefinedSuggestions(false, corePayloadOf(state))
                this.destinationAddressInputText = destinationAddressInputText
                stateMachine.buildState(
                    State.builder(EditOriginAddressState::class.java)
                        .setPayload(this)
                        .setReuseLastState(true)
                )
            }
        }
    }

    private fun SerializableFavorite.getFavoriteName(): String {
        return name
    }

    //###################################################################################################
    // region Polygon utilities
    //###################################################################################################
    private fun findOriginPolygon(handler: IdleEventHandler, originLoc: LatLng): ServicePolygon? {
        return handler.serviceAreaUseCase.findPolygon(originLoc, true)
    }

    // Destination counterpart of findOriginPolygon. LatLngUtils derives the destination position
    // from the event payload.
    private fun findDestinationPolygon(handler: IdleEventHandler, event: ClickSetDestinationEvent): ServicePolygon? {
        return handler.serviceAreaUseCase.findPolygon(LatLngUtils.getDestinationLatLng(event.payload), true)
    }

    // Central step after an origin position is chosen. Inside a service polygon it records the
    // polygon, centers the map on the origin and goes to
    // RequestingManualSelectionOriginPolygonState. It saves the current state under the
    // manual-selection key unless a map move is in progress; the list-close and inactive-dialog
    // handlers pop that state. Outside any polygon it records the analytics polygon and lets
    // chooseOriginSelectionState pick the next state. Timeslots follow
    // idleStatePayload.originLatLng, not originLoc, and every caller shown sets that field first.
    private fun handleManualOriginSelection(state: State<*>, idleStatePayload: IdleStatePayload, originLoc: LatLng): State<*> {
        val eventContext = RequestedPickupDropoffEvent.getFromAnalyticsContext()
        val servicePolygon = servicePolygonUseCase(originLoc)
        timeslotsUseCase.updateOrigin(idleStatePayload.originLatLng)
        return if (servicePolygon != null) {
            if (state !is MapMovingStateInterface) {
                stateMachine.savePreviousState(CLICK_MANUAL_SELECTION_SAVED_STATE_KEY, state)
            }
            // The polygon is stored on the analytics event, pushed, and then stored on the payload
            // before the polygon request state is built.
            eventContext.originPolygon = servicePolygon
            eventContext.pushToAnalyticsContext()
            idleStatePayload.originSelectedPolygon = servicePolygon
            idleStatePayload.currentMapLocation = idleStatePayload.originLatLng
            stateMachine.buildState(
                State.builder(RequestingManualSelectionOriginPolygonState::class.java)
                    .setPayload(idleStatePayload)
            )
        } else {
            // no polygon for the origin: the next state depends on the destination
            eventContext.originPolygon = ObjectUtils.resolveOrNull { findOriginPolygon(this, originLoc) }
            eventContext.pushToAnalyticsContext()
            chooseOriginSelectionState(idleStatePayload, originLoc)
        }
    }

    // Chooses the state after an origin outside any polygon. If both the destination position and
    // the destination address are present, it enters SetOriginState when the trip is permitted, or
    // destination editing with the out-of-zone dialog when it is not. If either is missing, it
    // opens destination editing without a dialog.
    private fun chooseOriginSelectionState(idleStatePayload: IdleStatePayload, originLoc: LatLng): State<*> {
        val destinationLatLng: ViaLatLng? = idleStatePayload.destinationLatLng
        val destinationAddress: AddressEntity? = idleStatePayload.destinationAddress
        return if (destinationLatLng != null && destinationAddress != null) {
            // isTripPermitted updates the polygon blocker for this origin before it tests the
            // destination.
            if (isTripPermitted(idleStatePayload.originLatLng, idleStatePayload.destinationLatLng)) {
                buildSetOriginState(idleStatePayload)
            } else {
                buildEditDestinationState(idleStatePayload, originLoc, true)
            }
        } else {
            buildEditDestinationState(idleStatePayload, originLoc, false)
        }
    }
    //###################################################################################################
    // endregion Polygon utilities
    //###################################################################################################

    private fun checkLocationPermitted(lat: Double, lng: Double, removePolygonBlocker: Boolean = false): Boolean {
        return if (removePolygonBlocker) {
            LatLngUtils.isLocationPermittedWithoutPolygonBlocker(LatLng(lat, lng))
        } else {
            LatLngUtils.isLocationPermitted(LatLng(lat, lng))
        }
    }

    // Returns whether the destination is permitted once the blocker has been updated for this
    // origin. The double-bang throws if the service area model has no current value. The
    // completion callback passed in is empty.
    private fun isTripPermitted(origin: ViaLatLng, dest: ViaLatLng): Boolean {
        // update the polygon blocker for the origin before checking the destination
        polygonBlockerUseCase.updatePolygonBlocker(
            origin.googleStyleLatLng,
            polygonsUpdateDelegate.getServiceAreaUiModel().value!!,
            polygonsUpdateDelegate.getPermittedAreas()
        ) { }
        return LatLngUtils.isLocationPermitted(dest.googleStyleLatLng)
    }

    // Sends a trip analytics log built from the payload. onSetOnMap calls it when the destination
    // picker opens.
    private fun logTripAnalytics(idleStatePayload: IdleStatePayload) {
        TripAnalyticsLog(idleStatePayload).log()
    }

    // Creates one suggestion per POI, in input order, with the list capacity set up front.
    private fun mapPoisToSuggestions(pois: List<POISearchModel>): Collection<SerializableSuggestion> {

        return ArrayList<SerializableSuggestion>(pois.size).also {
            pois.forEach { poi ->
                it.add(SerializableSuggestion(poi))
            }
        }
    }

    // Turns history entries that pass isWithinDistance into suggestions. The history header goes
    // in front only if at least one entry is kept. Example: three entries with two within distance
    // give [header, e1, e2]. None within distance gives an empty list with no header.
    private fun buildHistorySuggestions(historyList: List<SerializableAddress>?): List<SerializableSuggestion> {
        val suggestions = ArrayList<SerializableSuggestion>()
        if (historyList.isNullOrEmpty()) {
            return suggestions
        }
        historyList.forEach {
            if (isWithinDistance(it.latitude, it.longitude)) {
                suggestions.add(SerializableSuggestion(it))
            }
        }

        if (suggestions.size > 0) {
            // Section header goes first
            suggestions.add(0, SerializableSuggestion(SuggestionType.SUGGESTION_TYPE_HEADER_HISTORY))
        }

        return suggestions
    }

    // Builds the favorites section. Each favorite needs a position. It is kept when it is a
    // favorites header or lies inside the service area. While no polygons are loaded the area test
    // is skipped, so every favorite with a position is kept. Manual-selection suggestions are
    // appended without filtering, and the favorites header goes first when anything was added.
    private fun combineFavoritesAndManualSelections(
        favorites: List<SerializableFavorite>?,
        manualSelections: List<SerializableSuggestion>?
    ): List<SerializableSuggestion> {
        val suggestions = ArrayList<SerializableSuggestion>()

        favorites?.forEach {
            val latLng = LatLngUtils.toLatLng(it.latLng)

            val outOfServiceArea = PolygonsUpdateDelegateModule.Companion.getInstance().getPolygons().isNotEmpty() &&
                    latLng != null && !LatLngUtils.isInServiceArea(latLng)
            val isFavorite = it.isHeaderForFavorite

            if (latLng != null && (isFavorite || !outOfServiceArea)) {
                suggestions.add(SerializableSuggestion(it))
            }
        }

        if (!manualSelections.isNullOrEmpty()) {
            suggestions.addAll(manualSelections)
        }

        if (suggestions.size > 0) {
            // Section header goes first
            suggestions.add(0, SerializableSuggestion(SuggestionType.SUGGESTION_TYPE_HEADER_FAVORITE))
        }

        return suggestions
    }

    // Maps geocoder addresses together with their prediction place id and data source. Entries
    // whose suggestion type is null are dropped. Any error during mapping gives an empty list
    // instead of propagating.
    private fun mapAddressToSerializableSuggestion(addressList: List<Address>): List<SerializableSuggestion> {
        return if (!ListUtils.isEmpty(addressList)) {
            Observable.fromIterable(addressList)
                .map { address: Address ->
                    SerializableSuggestion(address, getPredictionPlaceId(address), getPredictionDataSource(address))
                }
                .filter { suggestion: SerializableSuggestion -> suggestion.suggestionType != null }
                .toList()
                .onErrorReturnItem(emptyList())
                .blockingGet()
        } else {
            emptyList()
        }
    }

    // Resets the map for the first address step and builds its state. Both markers are removed. In
    // destination-first mode, up to three predefined suggestions without headers become the
    // destination list. In pickup-first mode, every destination field and the ready-for-proposal
    // flag are cleared. A null stateClass picks SetOriginState for pickup-first and
    // SetDestinationState otherwise.
    private fun buildIdleStateTransition(
        idleStatePayload: IdleStatePayload,
        pickupFirst: Boolean,
        stateClass: Class<out IdleState<*>>?,
        forceNotifyListeners: Boolean
    ): State<*> {
        var toStateClass = stateClass
        if (toStateClass == null) {
            if (pickupFirst) {
                toStateClass = SetOriginState::class.java
            } else {
                toStateClass = SetDestinationState::class.java
            }
        }

        idleStatePayload.removeMarker(MarkerType.ORIGIN_MARKER)
        idleStatePayload.removeMarker(MarkerType.DESTINATION_MARKER)

        if (!pickupFirst) {
            var airportSuggestions = getPredefinedSuggestions(true, idleStatePayload.corePayload)
            val prunedAirportSuggestions = ArrayList<SerializableSuggestion>()

            // Example: [favorites header, F1, F2, history header, H1, H2] becomes [F1, F2, H1]. An
            // empty list is kept as it is.
            if (!ListUtils.isEmpty(airportSuggestions)) {
                for (suggestion in airportSuggestions) {

                    val pruneSuggestionTypes =
                            listOf(
                                    SuggestionType.SUGGESTION_TYPE_HEADER_FAVORITE,
                                    SuggestionType.SUGGESTION_TYPE_HEADER_HISTORY,
                                    SuggestionType.SUGGESTION_TYPE_HEADER_SUGGESTION
                            )

                    if (pruneSuggestionTypes.contains(suggestion.suggestionType).not()) {
                        prunedAirportSuggestions.add(suggestion)
                    }

                    // Keep at most three suggestions without headers
                    if (prunedAirportSuggestions.size >= 3) break
                }
                airportSuggestions = prunedAirportSuggestions
            }
            idleStatePayload.setDestinationAddressesSuggestions(airportSuggestions)
        } else {
            // Reset destination search state
            idleStatePayload.setDestinationAddress(null)
            idleStatePayload.setDestinationLatLng(null)
            idleStatePayload.setDestinationFavorite(null)
            idleStatePayload.setDestinationPoiEntity(null)
            idleStatePayload.setReadyForProposal(false)
            idleStatePayload.setDestinationManuallySelectedPolygon(null)
        }
        // forceNotifyListeners comes from the caller: onPickupDropoffBottomStateInit passes true,
        // and the bottom sheet change handler passes false.
        val stateBuilder = stateMachine.buildState(
            State.builder(toStateClass)
                .setPayload(idleStatePayload)
                .setForceNotifyListeners(forceNotifyListeners)
        )
        return stateBuilder
    }

    // Dialog used whenever a selected address falls outside the permitted area. It has a single OK
    // button.
    private fun buildOozErrorDialog(): AlertDialogPayload {
        return AlertDialogPayload.Builder()
                .setMessage(R.string.ooz_error_message)
                .setPositiveButton(R.string.ok)
                .build()
    }

    // Finishes a WAV toggle request. It pops the state saved by onClickToolbarWavButton and
    // rebuilds it with that state's own payload. Without a saved state it stays on the
    // confirmation dialog with the current payload.
    override fun onWavToggleUpdateResponse(state: State<*>, event: WavToggleUpdateResponseEvent): State<*> {
        val savedStatePayload = stateMachine.popSavedPreviousStateByKey(WAV_TOGGLE_SAVED_STATE_KEY)

        val nextState = if (savedStatePayload != null) {
            buildState(savedStatePayload.javaClass, savedStatePayload.payload)
        } else {
            buildState(
                WavToggleConfirmationDialogState::class.java,
                getIdleStatePayload(state)
            )
        }

        return nextState
    }

    /**
     * Reuses the destination editing state from history when present, otherwise builds a new one.
     */
    override fun onUpdatedPermittedAreasInEditOriginAddress(
        state: State<*>,
        event: UpdatedPermittedAreasInEditOriginAddressEvent
    ): State<*> {
        // A destination editor kept in history is updated and returned as is, so it keeps its
        // typed text and search results.
        val editDestinationAddressStateInHistory = stateMachine.getStateInHistoryByClassType(
            EditDestinationAddressState::class.java
        )

        val idleStatePayload = getIdleStatePayload(state)

        val newState: State<*>
        if (editDestinationAddressStateInHistory != null) {
            val oldEditOriginAddressPayload =
                editDestinationAddressStateInHistory.payload as EditIdleAddressStatePayload

            // These writes change the payload object of that history state. Its origin, sheet
            // state, map location and passenger counts are made to match the current state. Its
            // suggestion list is refilled with defaults only when the list is empty or no text is
            // typed, so results for typed text are kept.
            with(oldEditOriginAddressPayload) {
                this.corePayload.keyboardOpen = true
                this.corePayload.bottomSheetState = idleStatePayload.bottomSheetState
                this.currentMapLocation = idleStatePayload.currentMapLocation
                this.originAddress = idleStatePayload.originAddress
                this.originLatLng = idleStatePayload.originLatLng
                this.passengersCount = idleStatePayload.passengersCount
                this.plusOneTypesItemsCount = idleStatePayload.plusOneTypesItemsCount
                if (ListUtils.isEmpty(destinationAddressesSuggestions) ||
                    TextUtils.isEmpty(destinationAddressInputText)
                ) {
                    destinationAddressesSuggestions = getPredefinedSuggestions(
                        addAirports = true,
                        corePayload = corePayloadOf(state)
                    )
                }
            }
            newState = editDestinationAddressStateInHistory
        } else {
            // Without a history entry, a new edit payload built from the current one gets the
            // default destination suggestions.
            val newEditOriginAddressPayload: IdleStatePayload =
                EditIdleAddressStatePayload(idleStatePayload)
            newEditOriginAddressPayload.destinationAddressesSuggestions =
                getPredefinedSuggestions(
                    addAirports = true,
                    corePayload = corePayloadOf(state)
                )
            newState = stateMachine.buildState(
                State.builder(EditDestinationAddressState::class.java)
                    .setPayload(newEditOriginAddressPayload)
            )
        }
        return newState
    }

    // Clears the typed destination text, restores the default suggestions and resets POI paging to
    // 0, so the next NewPoiPageEvent counts from the start again.
    override fun onClickClearDestinationAddressInput(
        state: State<*>,
        event: ClickClearDestinationAddressInputEvent
    ): State<*> {
        val payload = editAddressPayloadOf(state)

        payload.destinationAddressInputText = ""
        payload.destinationAddressesSuggestions = getPredefinedSuggestions(
            addAirports = true,
            corePayload = corePayloadOf(state)
        )
        payload.poiPageIndex = 0

        val newState = stateMachine.buildState(
            State.builder(EditDestinationAddressState::class.java)
                .setPayload(payload)
                .setReuseLastState(false)
        )

        return newState
    }

    // Applies an origin picked from the suggestion list. A favorite with coordinates goes one of
    // three ways. Inside a service polygon it becomes a manual selection. A POI with a timetable
    // opens its timetable state. Anything else becomes the origin, and then a missing or
    // out-of-zone destination leads to the permitted-area update. A favorite without coordinates
    // leads to a place details request. A latitude or longitude of exactly 0.0 counts as missing
    // coordinates.
    override fun onClickOriginSuggestion(
        state: State<*>,
        event: ClickOriginSuggestionEvent
    ): State<*> {
        val editAddressStatePayload: EditIdleAddressStatePayload = editAddressPayloadOf(state)
        editAddressStatePayload.selectedOriginSuggestion = event.payload
        val serializableFavorite: SerializableFavorite = event.payload.serializableFavorite
        if (serializableFavorite.latitude != 0.0 && serializableFavorite.longitude != 0.0) {
            val latLng: ViaLatLng = serializableFavorite.latLng
            val mapLatLng: LatLng? = LatLngUtils.toLatLng(latLng)
            // The polygon lookup decides the branch below. The manually-selected flag is set from
            // the same result, true inside a polygon.
            val servicePolygon: ServicePolygon? = servicePolygonUseCase(mapLatLng)
            editAddressStatePayload.originSelectedPolygon = servicePolygon
            editAddressStatePayload.cameraZoomLevel = 17.0f
            editAddressStatePayload.corePayload.originAddress.favouriteName = serializableFavorite.name
            editAddressStatePayload.corePayload.setIsOriginManuallySelected(servicePolygon != null)
            editAddressStatePayload.isInZone = isInZone(latLng.lat, latLng.lng)
            // The state is saved under the manual-selection key, where the list-close and
            // inactive-dialog handlers look for it. The origin marker is removed and the map
            // target moves to the favorite.
            if (servicePolygon != null) {
                val addressEntity = AddressEntity(servicePolygon.label, servicePolygon.label, servicePolygon.label)
                editAddressStatePayload.originAddress = addressEntity
                stateMachine.savePreviousState("via.rider.statemachine.eventhandlers.IdleEventHandler.CLICK_MANUAL_SELECTION_SAVED_STATE_KEY", state)
                editAddressStatePayload.removeMarker(MarkerType.ORIGIN_MARKER)
                editAddressStatePayload.currentMapLocation = latLng
                return buildState(State.builder(SetOnMapOriginMovingToManualSelectionState::class.java).setPayload(editAddressStatePayload))
            }
            editAddressStatePayload.setOriginLatLng(latLng)
            timeslotsUseCase.updateOrigin(latLng)
            val address = editAddressStatePayload.originAddress
            address.fullAddress = serializableFavorite.fullAddress
            // Favorite of point-of-interest type
            if (3 == serializableFavorite.type && mapLatLng != null) {
                editAddressStatePayload.originAddress = AddressEntity(
                    ObjectUtils.resolveOrElse({ serializableFavorite.getFavoriteName() }, serializableFavorite.desc)
                )
                RequestedPickupDropoffEvent.getFromAnalyticsContext().setPickupSelectionOption("from_list", "poi")
                // The POI entity is looked up by position. A null entity, or one without a
                // timetable, falls through to the destination check below.
                val poiEntity: PoiEntity? = PoiDataRepository.PoiBitmapFactory().getPoiEntity(mapLatLng)
                if (PoiEntityUtils.isPublicTransportWithTimetable(poiEntity)) {
                    editAddressStatePayload.originPoiEntity = poiEntity
                    return buildState(
                        if (state is SetOnMapInterface) OriginOnMapPoiPublicTransportWithTimetableSelectedState::class.java else OriginPoiPublicTransportWithTimetableSelectedState::class.java,
                        editAddressStatePayload
                    )
                }
            } else {
                val addressEntity2 = toAddressEntity(serializableFavorite)
                editAddressStatePayload.originAddress = addressEntity2
            }
            val destinationLatLng = editAddressStatePayload.destinationLatLng
            // The flow goes straight to a ready state only if the destination address and position
            // are both present and the position is in zone. Otherwise
            // UpdatePermittedAreasAfterSelectingOriginAddressSuggestionState runs, and its
            // completion event opens destination editing.
            if (editAddressStatePayload.destinationAddress == null || destinationLatLng == null || !isInZone(destinationLatLng.lat, destinationLatLng.lng)) {
                return stateMachine.buildState(State.builder(UpdatePermittedAreasAfterSelectingOriginAddressSuggestionState::class.java).setPayload(state.payload))
            }
            editAddressStatePayload.corePayload.setKeyboardOpen(false)
            editAddressStatePayload.readyForProposal = true
            // settingsManager.isSettingEnabled() picks the target: SetOriginState when it is
            // false, SetDestinationState when it is true.
            return stateMachine.buildState(State.builder(if (!getManagersProvider().settingsManager.isSettingEnabled()) SetOriginState::class.java else SetDestinationState::class.java).setPayload(editAddressStatePayload))
        } else {
            // No coordinates: the current state is kept under the manual-selection key, the
            // favorite's name becomes a provisional origin address, and place details are
            // requested without reuse.
            stateMachine.savePreviousState("via.rider.statemachine.eventhandlers.IdleEventHandler.CLICK_MANUAL_SELECTION_SAVED_STATE_KEY", state)
            val address = AddressEntity(serializableFavorite.name)
            editAddressStatePayload.originAddress = address
            return stateMachine.buildState(State.builder(RequestingOriginAddressPlaceDetailsState::class.java).setPayload(editAddressStatePayload).setReuseLastState(false))
        }
    }

    // Applies a reverse-geocoded origin address, or clears it when the current map location is out
    // of zone, and stores the zone flag. Idle states are rebuilt without reuse, and the exact
    // SetDestinationState class also gets fresh default destination suggestions. Non-idle states
    // are rebuilt from their own payload with reuse.
    override fun onOriginAddressResponse(state: State<*>, event: OriginAddressResponseEvent): State<*> {
        val idleStatePayload: IdleStatePayload = getIdleStatePayload(state)
        // The zone test uses the current map location, not the origin position.
        val isInZone = isInZone(idleStatePayload.currentMapLocation.lat, idleStatePayload.currentMapLocation.lng)
        if (isInZone) {
            val addressEntity = event.payload.address
            idleStatePayload.originAddress = addressEntity
        } else {
            idleStatePayload.originAddress = null
        }
        idleStatePayload.isInZone = isInZone
        return if (state is IdleState<*>) {
            val builder = State.builder(state.javaClass).setPayload(idleStatePayload).setReuseLastState(false)
            if (state.javaClass == SetDestinationState::class.java) {
                idleStatePayload.destinationAddressesSuggestions = getPredefinedSuggestions(true, corePayloadOf(state))
            }
            stateMachine.buildState(builder)
        } else {
            stateMachine.buildState(State.builder(state.javaClass).setPayload(state.payload).setReuseLastState(true))
        }
    }

    // Runs the same flow as a tap on the destination address view.
    override fun onClickDestinationOutOfZoneButton(state: State<*>, event: ClickDestinationOutOfZoneButtonEvent): State<*> {
        return onClickDestinationAddressView(state, ClickDestinationAddressViewEvent())
    }

    // Applies a whitelist location chosen from the origin list and tags the pickup type for
    // analytics. It then picks the next state the same way as for an origin outside any polygon. A
    // null selection leaves the origin position as it was, and the polygon test then uses that
    // position.
    override fun onClickOriginWhitelistSelected(
      state: State<*>,
      event: ClickOriginWhitelistSelectedEvent
    ): State<*> {
      val idleStatePayload = applyManualSelectionOrigin(getIdleStatePayload(state), event.payload)
      val absoluteLatLng = idleStatePayload.originLatLng

      // Analytics: an origin inside an airport polygon counts as an airport pickup
      servicePolygonUseCase(absoluteLatLng.googleStyleLatLng)?.let {
        RequestedPickupDropoffEvent.getFromAnalyticsContext().pickupTypeInType =
          if (it.isAirport) "airport" else "manual_selection"
      } ?: run {
        RequestedPickupDropoffEvent.getFromAnalyticsContext().pickupTypeInType = "manual_selection"
      }

      return chooseOriginSelectionState(idleStatePayload, LatLngUtils.toLatLng(absoluteLatLng))
    }

  // Marks favorites for refresh and rebuilds the current state class. SetDestinationState gets new
  // default destination suggestions. SetOriginState with an edit payload gets new origin
  // suggestions on that state's own payload. Every other state keeps its lists.
  override fun onAddedFavoriteFinished(
    state: State<*>,
    event: AddedFavoriteFinishedEvent
  ): State<*> {
    val payload = getIdleStatePayload(state)
    payload.shouldRefreshFavorites = true
    val destinationSuggestions = getPredefinedSuggestions(true, corePayloadOf(state))
    val finalPayload = when (state) {
        is SetDestinationState -> {
            payload.apply {
                destinationAddressesSuggestions = destinationSuggestions
            }
        }

        is SetOriginState -> {
            when (state.payload) {
                is EditIdleAddressStatePayload -> (state.payload as EditIdleAddressStatePayload).apply {
                    originAddressesSuggestions = getPredefinedSuggestions(false, corePayloadOf(state))
                }
                else -> payload
            }
        }
        else -> {
            payload
        }
    }
    return buildState(state.javaClass, finalPayload)
  }

    // Returns to the state saved by onClickRefreshEmailVerification under the same key. If nothing
    // was saved, it stays in the current state.
    override fun onRefreshEmailVerificationFinished(
      state: State<*>,
      event: ClickRefreshEmailVerificationFinishedEvent
    ): State<*> = stateMachine.popSavedPreviousStateByKey(
      "via.rider.statemachine.eventhandlers.IdleEventHandler.CLICK_REFRESH_MAIL_STATE_KEY"
    ) ?: state

    override fun onClickDestinationAddressBubbleView(
      state: State<*>,
      event: ClickDestinationAddressBubbleViewEvent
    ): State<*> = onClickDestinationAddressView(state, ClickDestinationAddressViewEvent())

    // Runs the same flow as the out-of-zone origin button: reuse or build the origin editor.
    override fun onClickOriginAddressBubbleView(
      state: State<*>,
      event: ClickOriginAddressBubbleViewEvent
    ): State<*> = buildEditOriginAddressState(state)

    // Shows the plus-one types error dialog, carrying the exception's message through
    // createErrorPayload.
    override fun onIdlePlusOneTypesError(
      state: State<*>,
      event: IdlePlusOneTypesErrorEvent
    ): State<*> = stateMachine.buildState(
      State.builder(IdleChangePlusOneTypesErrorDialogState::class.java)
        .setPayload(createErrorPayload(state, event))
    )

    // Saves the current state under the WAV key, which is the same string as
    // WAV_TOGGLE_SAVED_STATE_KEY. onPositiveWavConfirmation reads the entry without removing it.
    // The response, error and negative handlers pop it to return.
    override fun onClickToolbarWavButton(
      state: State<*>,
      event: ClickToolbarWavButtonEvent
    ): State<*> {
      val payload = getIdleStatePayload(state)
      stateMachine.savePreviousState(
        "via.rider.statemachine.eventhandlers.IdleEventHandler.WAV_TOGGLE_SAVED_STATE_KEY",
        state
      )
      return buildState(WavToggleConfirmationDialogState::class.java, payload)
    }

  // Returns the machine's previous state as it is.
  override fun onClickEnableLocationServicesPositive(
    state: State<*>,
    event: ClickIdleEnableLocationServicesDialogPositiveEvent
  ): State<*> {
    return stateMachine.getPreviousState()
  }

  // Runs the permitted-area update first. Its completion event, handled by
  // onUpdatedPermittedAreasAfterClickToEditOriginAddress, then opens origin editing.
  override fun onClickOriginAddressView(state: State<*>, event: ClickOriginAddressViewEvent): State<*> {
    val payload = editAddressPayloadOf(state)
    return stateMachine.buildState(
      State.builder(UpdatePermittedAreasInClickToEditOriginAddressState::class.java)
        .setPayload(payload)
    )
  }

    // Follows the bottom sheet between collapsed, dragging and expanded. Preschedule and proposal
    // states are left alone. An unchanged value rebuilds the same state, and dragging only records
    // the value. Collapsing returns to the map step and fills a missing origin from the last known
    // location. Expanding opens the origin or destination editor, reusing a matching editor from
    // history. On-map states keep their class either way. The payload comes from the throwing
    // extension, so a state without an IdleStatePayload raises IllegalStateException.
    override fun handlePickupDropoffBottomStateChanged(state: State<*>, event: PickupDropoffBottomStateChangedEvent): State<*> {
        @Suppress("UNCHECKED_CAST")
        var stateClass = state.javaClass as Class<out IdleState<*>?>
        if (state is PrescheduleState || state is ProposalState) {
            return state
        }
        val idleStatePayload = state.getIdleStatePayload()
        if (idleStatePayload.corePayload.bottomSheetState == event.payload) {
            // This path passes state.payload rather than the payload fetched above.
            return stateMachine.buildState(State.builder(stateClass).setPayload(state.payload))
        }
        idleStatePayload.bottomSheetState = event.payload
        // Dragging rebuilds the current class. Editor states pass their edit payload, and other
        // states pass the updated idle payload.
        if (idleStatePayload.isBottomSheetDragging) {
            val editAddressStatePayload = if (state is EditIdleAddressStateInterface) {
                editAddressPayloadOf(state)
            } else {
                idleStatePayload
            }
            return stateMachine.buildState(State.builder(stateClass).setPayload(editAddressStatePayload))
        } else {
            val pickupFirst = !getManagersProvider().settingsManager.isDestinationFirst()
            // When collapsed, on-map pickers only record the new sheet value.
            if (idleStatePayload.isBottomSheetCollapsed) {
                if (state is SetOnMapInterface) {
                    return stateMachine.buildState(State.builder(stateClass).setPayload(idleStatePayload))
                } else {
                    // With no origin yet, the last known location becomes the origin and the
                    // destination is cleared. Both editor states are also removed from history, so
                    // a later expand builds new editors.
                    if (idleStatePayload.originLatLng == null) {
                        idleStatePayload.originLatLng = getLastKnownLatLng()
                        idleStatePayload.destinationLatLng = null
                        idleStatePayload.destinationAddress = null
                        timeslotsUseCase.updateLocation(getLastKnownLatLng())
                        stateMachine.removeStateFromHistoryByClassType(EditOriginAddressState::class.java)
                        stateMachine.removeStateFromHistoryByClassType(EditDestinationAddressState::class.java)
                        return buildIdleStateTransition(idleStatePayload, pickupFirst, SetOriginLastKnownLocationState::class.java, false)
                    } else {
                        return buildIdleStateTransition(idleStatePayload, pickupFirst, null, false)
                    }
                }
            } else {
                if (state is SetOnMapInterface) {
                    return stateMachine.buildState(State.builder(stateClass).setPayload(idleStatePayload))
                } else {
                    val oldEditAddressPayload = editAddressPayloadOf(state)
                    val oldCorePayload = oldEditAddressPayload.corePayload
                    val oldInZone = oldEditAddressPayload.isInZone
                    // A state that is not an editor picks the destination editor only in
                    // destination-first mode while in zone, and the origin editor otherwise. An
                    // editor state keeps its own class.
                    if (state !is EditDestinationAddressState && state !is EditOriginAddressState) {
                        stateClass = if (!pickupFirst && oldInZone) {
                            EditDestinationAddressState::class.java
                        } else {
                            EditOriginAddressState::class.java
                        }
                    }
                    var editAddressStatePayload = oldEditAddressPayload
                    // A state of this class kept in history brings back its own payload
                    (stateMachine.getStateInHistoryByClassType(stateClass) as EditIdleAddressStateInterface?)?.also { edit ->
                        editAddressStatePayload = (edit as State<*>).statePayload as EditIdleAddressStatePayload
                        // The history payload receives the current core payload, which replaces
                        // the core values it held before.
                        editAddressStatePayload.setCorePayload(oldCorePayload)
                    }
                    editAddressStatePayload.bottomSheetState = event.payload
                    editAddressStatePayload.isInZone = oldInZone
                    //Called when the BottomSheetState changes. Predefined suggestions are only created when none exist or the input text is empty
                    if (stateClass == EditDestinationAddressState::class.java && (ListUtils.isEmpty(editAddressStatePayload.destinationAddressesSuggestions) || TextUtils.isEmpty(editAddressStatePayload.destinationAddressInputText))) {
                        editAddressStatePayload.destinationAddressesSuggestions = getPredefinedSuggestions(true, corePayloadOf(state))
                    } else if (ListUtils.isEmpty(editAddressStatePayload.originAddressesSuggestions) || TextUtils.isEmpty(editAddressStatePayload.originAddressInputText)) {
                        editAddressStatePayload.originAddressesSuggestions = getPredefinedSuggestions(false, corePayloadOf(state))
                    }
                    return stateMachine.buildState(State.builder(stateClass).setPayload(editAddressStatePayload))
                }
            }
        }
    }

    // Flags the destination suggestion that matches the new favorite's desc, then returns to the
    // destination editor with the same payload.
    override fun handleAddDestinationToFavoriteAddressPlaceDetailsResponse(state: State<*>, event: AddDestinationToFavoriteAddressPlaceDetailsResponseEvent): State<*> {
        val editAddressStatePayload = editAddressPayloadOf(state)
        markSuggestionAddedToFavorite(event.payload.serializableFavorite.desc, editAddressStatePayload.destinationAddressesSuggestions)
        return stateMachine.buildState(State.builder(EditDestinationAddressState::class.java).setPayload(editAddressStatePayload))
    }

    // Behaves like onWavToggleUpdateError: it returns to the saved state with that state's
    // payload, or stays on the confirmation dialog.
    override fun handleClickNegativeWavConfirmation(state: State<*>, event: ClickNegativeWavConfirmationEvent): State<*> {
        return stateMachine.popSavedPreviousStateByKey(WAV_TOGGLE_SAVED_STATE_KEY)?.let { savedState ->
            @Suppress("UNCHECKED_CAST")
            buildState(savedState.javaClass as Class<State<StateInterface>>, savedState.payload)
        } ?: buildState(WavToggleConfirmationDialogState::class.java, state.getIdleStatePayload())
    }

    // Saves the current state and moves to the email verification refresh state matching it.
    override fun onClickRefreshEmailVerification(
        state: State<*>,
        event: ClickRefreshEmailVerificationEvent
    ): State<*> {
        stateMachine.savePreviousState(
            "via.rider.statemachine.eventhandlers.IdleEventHandler.CLICK_REFRESH_MAIL_STATE_KEY",
            state
        )

        // The when expression takes its first match, so the on-map origin and destination classes
        // are tested before SetOriginState. Anything that matches none of the three maps to the
        // destination refresh state.
        val targetClass =
            when (state) {
                is SetOnMapOriginState -> RefreshEmailVerificationSetOnMapOriginState::class.java
                is SetOnMapDestinationState -> RefreshEmailVerificationSetOnMapDestinationState::class.java
                is SetOriginState -> RefreshEmailVerificationSetOriginState::class.java
                else -> RefreshEmailVerificationSetDestinationState::class.java
            }

        return stateMachine.buildState(
            State.builder(targetClass).setPayload(state.payload)
        )
    }

    // Turns a click on a POI or favorite map marker into the next origin or destination state.
    override fun handleClickMapMarker(state: State<*>, event: ClickMapMarkerEvent): State<*> {
        // Marker clicks are ignored while the trip details screen is open in the drawer.
        if (drawerController.currentScreen().value is TripDetailsDrawerScreen) {
            return state
        }

        // This payload comes from the throwing extension, so a marker click needs a state that
        // carries an IdleStatePayload.
        val payload = state.getIdleStatePayload()

        return when (event.payload.markerType) {
            MapMarkerType.POI, MapMarkerType.MERGED_POI -> {
                val poi = event.payload.poi
                // From SetOriginState, or from SetDestinationState when it is not the on-map
                // picker, a POI click selects the origin.
                if (state is SetOriginState || (state is SetDestinationState && state !is SetOnMapDestinationState)) {
                    // The marker position is converted to ViaLatLng and back before the polygon
                    // lookup.
                    val polygon = servicePolygonUseCase.invoke(
                        LatLngUtils.toViaLatLng(event.payload.marker!!.position)
                            .let(LatLngUtils::toLatLng)
                    )
                    // Read from the singleton RepositoriesContainer. A missing configuration map
                    // counts as no line details.
                    val appConfigurationMap = RepositoriesContainer.getInstance().riderConfigurationRepository.appConfigurationMap
                    val hasPublicTransportLines = appConfigurationMap?.shouldShowPublicTransportLineDetails() ?: false
                    // When there is no polygon, or public transport line details are enabled, the
                    // POI itself becomes the origin candidate. Its state depends on whether it is
                    // public transport with a timetable and whether the current state is on-map.
                    if (polygon == null || hasPublicTransportLines) {
                        payload.currentMapLocation = LatLngUtils.toViaLatLng(event.payload.marker!!.position)
                        payload.originPoiEntity = poi
                        // Zoom 17 is the value set everywhere in this handler that a marker,
                        // favorite or polygon is focused.
                        payload.cameraZoomLevel = 17.0f
                        return if (PoiEntityUtils.isPublicTransportWithTimetable(poi)) {
                            buildState(
                                if (state is SetOnMapInterface) {
                                    OriginOnMapPoiPublicTransportWithTimetableSelectedState::class.java
                                } else {
                                    OriginPoiPublicTransportWithTimetableSelectedState::class.java
                                },
                                payload
                            )
                        } else {
                            buildState(
                                if (state is SetOnMapInterface) {
                                    OriginOnMapPoiMarkerSelectedState::class.java
                                } else {
                                    OriginPoiMarkerSelectedState::class.java
                                },
                                payload
                            )
                        }
                    }

                    // Here the POI lies inside a polygon. The polygon, zone flag, label address
                    // and map target are set together before the move to manual selection.
                    payload.originSelectedPolygon = polygon
                    payload.cameraZoomLevel = 17.0f
                    payload.corePayload.setIsOriginManuallySelected(true)
                    val mapCenterLatLng = LatLngUtils.toViaLatLng(event.payload.marker!!.position)
                    payload.isInZone = isInZone(mapCenterLatLng.lat, mapCenterLatLng.lng)
                    payload.originAddress = AddressEntity(polygon.label, polygon.label, polygon.label)
                    payload.currentMapLocation = mapCenterLatLng
                    buildState(
                        State.builder(
                            SetOnMapOriginMovingToManualSelectionState::class.java
                        ).setPayload(payload)
                    )
                } else if (state is SetOnMapDestinationState) {
                    // In the on-map destination picker, a POI inside a polygon goes to manual
                    // selection, and a POI outside one becomes the destination POI.
                    val mapCenterLatLng = LatLngUtils.toViaLatLng(event.payload.marker!!.position)
                    val polygon = servicePolygonUseCase.invoke(event.payload.marker!!.position)

                    if (polygon != null) {
                        val newPayload = state.getIdleStatePayload()
                        newPayload.cameraZoomLevel = 17.0f
                        newPayload.currentMapLocation = mapCenterLatLng

                        // With manual origin selection enabled and a state that is not on-map, the
                        // polygon goes to the origin. Otherwise it becomes the destination
                        // polygon, and the state is saved under the manual-selection key for the
                        // list dialogs to return to.
                        val targetState: Class<out State<*>> = if (repositoriesContainer.settingsManager.isManualOriginSelectionEnabled() && state !is SetOnMapInterface) {
                            newPayload.originSelectedPolygon = polygon
                            newPayload.corePayload.setIsOriginManuallySelected(true)
                            newPayload.isInZone = isInZone(mapCenterLatLng.lat, mapCenterLatLng.lng)
                            newPayload.originAddress = AddressEntity(polygon.label, polygon.label, polygon.label)
                            SetOnMapDestinationMovingToOriginManualSelectionState::class.java
                        } else {
                            newPayload.destinationManuallySelectedPolygon = polygon
                            newPayload.corePayload.setIsDestinationManuallySelected(true)
                            newPayload.destinationAddress = AddressEntity(polygon.label, polygon.label, polygon.label)
                            newPayload.removeMarker(MarkerType.DESTINATION_MARKER)
                            stateMachine.savePreviousState(
                                "via.rider.statemachine.eventhandlers.IdleEventHandler.CLICK_MANUAL_SELECTION_SAVED_STATE_KEY",
                                state
                            )
                            SetOnMapDestinationMovingToManualSelectionState::class.java
                        }

                        buildState(
                            State.builder(targetState)
                                .setPayload(newPayload)
                        )
                    } else {
                        // No polygon: the POI and its title become the destination, and drop-off
                        // analytics record it as a POI picked on the map.
                        payload.cameraZoomLevel = 17.0f
                        payload.currentMapLocation = LatLngUtils.toViaLatLng(event.payload.marker!!.position)
                        payload.destinationPoiEntity = poi
                        payload.destinationAddress = AddressEntity(poi?.title)

                        RequestedPickupDropoffEvent.getFromAnalyticsContext().setDropoffSelectionOption("map", "poi")

                        if (PoiEntityUtils.isPublicTransportWithTimetable(poi)) {
                            buildState(
                                if (state is SetOnMapInterface) {
                                    DestinationOnMapPoiPublicTransportWithTimetableSelectedState::class.java
                                } else {
                                    DestinationPoiPublicTransportWithTimetableSelectedState::class.java
                                },
                                payload
                            )
                        } else {
                            buildState(
                                if (state is SetOnMapInterface) {
                                    DestinationOnMapPoiMarkerSelectedState::class.java
                                } else {
                                    DestinationPoiMarkerSelectedState::class.java
                                },
                                payload
                            )
                        }
                    }
                } else {
                    // Any other state is rebuilt from its class with reuse.
                    stateMachine.buildState(State.builder(state::class.java).setReuseLastState(true))
                }
            }
            // A favorite marker only moves the map toward the favorite here.
            // handleMapMarkerAnimationFinished applies it once the move ends.
            MapMarkerType.FAVORITE -> {
                val favorite = event.payload.favorite
                if (state is SetOriginState) {
                    payload.cameraZoomLevel = 17.0f
                    payload.currentMapLocation = LatLngUtils.toViaLatLng(event.payload.marker!!.position)
                    payload.originFavorite = favorite

                    // stateMachine.previousState, not the current state, decides whether the
                    // on-map variant is used.
                    stateMachine.buildState(
                        State.builder(
                            if (stateMachine.previousState is SetOnMapInterface) {
                                SetOnMapOriginMovingToFavoriteMarkerState::class.java
                            } else {
                                SetOriginMovingToFavoriteMarkerState::class.java
                            }
                        ).setPayload(payload)
                    )
                } else if (state is SetDestinationState) {
                    var targetState: Class<out State<*>> = if (stateMachine.previousState is SetOnMapInterface) {
                        SetOnMapDestinationMovingToFavoriteMarkerState::class.java
                    } else {
                        SetDestinationMovingToFavoriteMarkerState::class.java
                    }

                    payload.cameraZoomLevel = 17.0f
                    payload.currentMapLocation = LatLngUtils.toViaLatLng(event.payload.marker!!.position)

                    // As with POIs, manual origin selection in a state that is not on-map
                    // redirects the favorite to the origin. Otherwise the favorite sets the
                    // destination, and sets its address when the favorite is present.
                    if (repositoriesContainer.settingsManager.isManualOriginSelectionEnabled() && state !is SetOnMapInterface) {
                        payload.originFavorite = favorite
                        targetState = SetDestinationMovingToOriginFavoriteMarkerState::class.java
                    } else {
                        payload.destinationFavorite = favorite
                        // A null favorite still replaces destinationFavorite, and the destination
                        // address is left unchanged.
                        if (favorite != null) {
                            payload.destinationAddress = toAddressEntity(favorite)
                        }
                    }

                    stateMachine.buildState(
                        State.builder(targetState)
                            .setPayload(payload)
                    )
                } else {
                    stateMachine.buildState(State.builder(state::class.java).setReuseLastState(true))
                }
            }
            else -> {
                stateMachine.buildState(State.builder(state::class.java).setReuseLastState(true))
            }
        }
    }
    
    
    
    // Opens the other editor after a swap: destination editing when the previous state was origin
    // editing, and origin editing otherwise.
    override fun handleSwapOriginAndDestinationFinished(state: State<*>, event: SwapOriginAndDestinationFinishedEvent): State<*> {
        return stateMachine.buildState(
            State.builder(
                when(stateMachine.previousState) {
                    is EditOriginAddressState -> EditDestinationAddressState::class.java
                    else -> EditOriginAddressState::class.java
                }
            ).setPayload(
                editAddressPayloadOf(state)
            )
        )
    }

    // Returns stateMachine.previousDifferentState. The exit-dialog negative handler below uses
    // previousState instead.
    override fun returnToPreviousDifferentState(state: State<*>, event: ClickIdleEnableLocationServicesDialogNegativeEvent): State<*> {
        return stateMachine.previousDifferentState
    }

    override fun returnToPreviousState(state: State<*>, event: ClickExitAppDialogNegativeEvent): State<*> {
        return stateMachine.previousState
    }

    // Acts only in RequestingDestinationAddressPlaceDetailsState. The selected suggestion's
    // favorite name becomes a provisional destination address. Origin editing opens if there is no
    // origin address, and destination editing otherwise. Any other state is returned unchanged.
    // The selected suggestion is read from the state's own payload, which must be an
    // EditIdleAddressStatePayload.
    override fun onDestinationPlaceDetailsRequestSent(state: State<*>, event: DestinationAddressPlaceDetailsRequestSentEvent): State<*> {
        val payload = getIdleStatePayload(state)
        
        when (state) {
                is RequestingDestinationAddressPlaceDetailsState -> {
                    payload.corePayload.destinationAddress = AddressEntity(((state.statePayload as EditIdleAddressStatePayload).selectedDestinationSuggestion.serializableFavorite.name))
                    return when (payload.corePayload.originAddress) {
                        null -> {
                            buildState(EditOriginAddressState::class.java, payload)
                        }
                        else -> {
                            buildState(EditDestinationAddressState::class.java, payload)
                        }
                    }
                }
            }
        return state
    }

    // Sets the destination to the tapped location. Outside any service polygon it records the
    // analytics polygon and builds a destination payload. It opens origin editing when there is no
    // origin address, and SetOnMapDestinationSelectedState otherwise. Inside a polygon it centers
    // the map on the destination, tags the drop-off as airport or manual selection, and requests
    // the manual-selection list. onMapMoveFinished and handleMapMarkerAnimationFinished also call
    // this method with events they build themselves.
    override fun onClickSetDestination(state: State<*>, event: ClickSetDestinationEvent): State<*> {

        val payload = getIdleStatePayload(state).apply {
            
            destinationLatLng = event.payload
            
        
        }

        // Only servicePolygonUseCase decides the branch; serviceAreaUseCase is consulted only for
        // analytics.
        val destinationPolygon = servicePolygonUseCase(event.payload.googleStyleLatLng)

        val requestEvent = RequestedPickupDropoffEvent.getFromAnalyticsContext()

        return when(destinationPolygon) {

            null -> {
                requestEvent.destinationPolygon = ObjectUtils.resolveOrNull { findDestinationPolygon(this,
             
                    event
                )
                }
                requestEvent.pushToAnalyticsContext()
                
                // Each createDestinationPayload call builds its payload from the state afresh,
                // with this location as the destination. The local payload above is not used in
                // this branch.
                if (Companion.createDestinationPayload(state, null, event.payload).originAddress == null) {
                    buildState(EditOriginAddressState::class.java, Companion.createDestinationPayload(state, null, event.payload)) as IdleState<*>
                } else {
                    buildState(SetOnMapDestinationSelectedState::class.java, Companion.createDestinationPayload(state, null, event.payload)) as IdleState<*>
                }
                
            }

            else -> {

                // The destination lies in a polygon that needs a manual selection; keep the state to return to
                if (state !is MapMovingStateInterface) {
                    stateMachine.savePreviousState("via.rider.statemachine.eventhandlers.IdleEventHandler.CLICK_MANUAL_SELECTION_SAVED_STATE_KEY", state)
                }
                
                // The map is centered on the tapped destination before the polygon request, and
                // the state saved above is what the manual-selection dialogs return to.
                payload.currentMapLocation = payload.destinationLatLng
                payload.destinationManuallySelectedPolygon = destinationPolygon

                requestEvent.destinationPolygon = destinationPolygon

              requestEvent.setDropoffTypeInType(
                  if (destinationPolygon.isAirport) "airport"
                  else "manual_selection"
              )
                
              requestEvent.pushToAnalyticsContext()
                
                stateMachine.buildState(State.builder(
                    getManualSelectionDestinationStateClass()
                ).setPayload(payload))

            }
        }
    }

    // Stores the typed destination text and moves to the autocomplete request state. The results
    // come back in onDestinationAddressSuggestionsResponse.
    override fun onDestinationAddressInputEdited(state: State<*>, event: DestinationAddressInputEditedEvent): State<*> =
        editAddressPayloadOf(state).apply {
            destinationAddressInputText = event.payload

        }.run {
            stateMachine.buildState(State.builder(RequestingDestinationAddressAutoCompleteState::class.java)
                .setPayload(this)
                .setReuseLastState(false)
            )
        }

    // Relies on setAddToFavoriteSuggestion returning the payload, which then becomes the payload
    // of the place details request state.
    override fun onClickAddDestinationSuggestionToFavorite(state: State<*>, event: ClickAddDestinationSuggestionToFavoriteEvent): State<*> =
        editAddressPayloadOf(state

        ).run {
            setAddToFavoriteSuggestion(event.payload)
        }.let { payload ->
            stateMachine.buildState(State.builder(RequestingAddDestinationSuggestionToFavoriteAddressPlaceDetailsState::class.java)
                .setPayload(payload)
                .setReuseLastState(false)
            )

        }

    // Applies a clicked marker once its map animation ends. For a POI,
    // SetDestinationMovingToOriginPoiMarkerState and SetOriginState make it the origin, and
    // SetDestinationState makes it the destination; each goes to the timetable or plain POI state,
    // or its on-map variant. For a favorite, the moving states hand the position to the
    // manual-selection or destination flows, and SetOriginState or SetDestinationState apply it in
    // place. A missing POI, any other marker type such as MERGED_POI, or any other state returns
    // the state unchanged.
    override fun handleMapMarkerAnimationFinished(
        state: State<*>,
        event: ClickMapMarkerAnimationFinishedEvent
    ): State<*> {
        val payload = getIdleStatePayload(state)
        return when (event.getPayload().markerType) {
            MapMarkerType.POI -> {
                event.getPayload().poi?.run {
                    val latLng = ViaLatLng(latLng)

                    // The moving-to-origin-POI state is tested before SetDestinationState, so it
                    // wins if it is also an instance of that class.
                    when (state) {
                        is SetDestinationMovingToOriginPoiMarkerState -> {
                            payload.originPoiEntity = this
                            payload.originAddress = AddressEntity(title)
                            payload.currentMapLocation = latLng

                            RequestedPickupDropoffEvent.getFromAnalyticsContext().run {
                                setPickupSelectionOption(
                                    "map",
                                    "poi"
                                )
                            }

                            when {
                                PoiUtils.isOriginPublicTransportWithTimetable(this) -> buildState(
                                    if (state is SetOnMapInterface) OriginOnMapPoiPublicTransportWithTimetableSelectedState::class.java
                                    else OriginPoiPublicTransportWithTimetableSelectedState::class.java,
                                    payload
                                )

                                else -> buildState(
                                    if (state is SetOnMapInterface) OriginOnMapPoiMarkerSelectedState::class.java
                                    else OriginPoiMarkerSelectedState::class.java,
                                    payload
                                )
                            }
                        }

                        is SetDestinationState -> {
                            payload.currentMapLocation = latLng
                            payload.destinationAddress = AddressEntity(title)
                            RequestedPickupDropoffEvent.getFromAnalyticsContext().run {
                                setDropoffSelectionOption("map", "poi")
                                pushToAnalyticsContext()
                            }

                            val isPublicTransport = PoiUtils.isDestinationPublicTransportWithTimetable(this)
                            val hasTimetable = PoiUtils.hasDestinationTimetable(this)
                            when {
                                // Either flag opens the timetable state. The destination POI is
                                // set in the same way in both branches.
                                isPublicTransport || hasTimetable -> {
                                    // Public transport poi with timetable selected.
                                    payload.destinationPoiEntity = event.getPayload().poi
                                    buildState(
                                        if (state is SetOnMapInterface) DestinationOnMapPoiPublicTransportWithTimetableSelectedState::class.java
                                        else DestinationPoiPublicTransportWithTimetableSelectedState::class.java,
                                        payload
                                    )
                                }

                                else -> {
                                    payload.destinationPoiEntity = event.getPayload().poi
                                    buildState(
                                        if (state is SetOnMapInterface) DestinationOnMapPoiMarkerSelectedState::class.java
                                        else DestinationPoiMarkerSelectedState::class.java,
                                        payload
                                    )
                                }
                            }
                        }

                        is SetOriginState -> {
                            RequestedPickupDropoffEvent.getFromAnalyticsContext().run {
                                setPickupSelectionOption("map", "poi")
                                pushToAnalyticsContext()
                            }

                            payload.originAddress = AddressEntity(title)

                            when {
                                PoiUtils.isOriginPublicTransportWithTimetable(this) -> {
                                    payload.originPoiEntity = event.getPayload().poi
                                    buildState(
                                        if (state is SetOnMapInterface) OriginOnMapPoiPublicTransportWithTimetableSelectedState::class.java
                                        else OriginPoiPublicTransportWithTimetableSelectedState::class.java,
                                        payload
                                    )
                                }

                                else -> {
                                    payload.originPoiEntity = this
                                    payload.currentMapLocation = latLng
                                    buildState(
                                        if (state is SetOnMapInterface) OriginOnMapPoiMarkerSelectedState::class.java
                                        else OriginPoiMarkerSelectedState::class.java,
                                        payload
                                    )
                                }
                            }
                        }

                        else -> {
                            state
                        }
                    }
                } ?: state
            }

            MapMarkerType.FAVORITE -> {
                when (state) {
                    is SetOriginMovingToFavoriteMarkerState -> {
                        // The favorite must be present, or the double-bang throws. Its position
                        // becomes the payload's origin before handleManualOriginSelection, which
                        // reads the origin from the payload.
                        val latLng = event.getPayload().favorite!!.latLng
                        timeslotsUseCase.onOriginChanged(latLng)
                        payload.originLatLng = latLng
                        payload.originAddress = toAddressEntity(event.getPayload().favorite!!)
                        trackFavoriteSelectionFromMap(event.getPayload().favorite!!, state)
                        handleManualOriginSelection(state, payload, latLng.googleStyleLatLng!!)
                    }

                    is SetOnMapDestinationMovingToFavoriteMarkerState -> {
                        val latLng = event.getPayload().favorite!!.latLng

                        trackFavoriteSelectionFromMap(event.getPayload().favorite!!, state)
                        payload.destinationLatLng = latLng
                        payload.destinationAddress = toAddressEntity(event.getPayload().favorite!!)
                        // Inside a polygon, the destination goes through onClickSetDestination
                        // with a synthesized event. Outside one, the payload built by
                        // createDestinationPayload is marked ready and shown as the selected
                        // on-map destination.
                        if (servicePolygonUseCase.invoke(latLng.googleStyleLatLng) != null) {
                            onClickSetDestination(
                                state, Event.Builder(
                                    ClickSetDestinationEvent::class.java
                                )
                                    .setPayload(latLng).build() as ClickSetDestinationEvent
                            )
                        } else {
                            val destinationPayload = createDestinationPayload(state, null, latLng)
                            // The ready flag is set on the payload returned by
                            // createDestinationPayload, which is built from the state with the
                            // favorite's position.
                            destinationPayload.isReadyForProposal = true
                            stateMachine.buildState(
                                State.builder(SetOnMapDestinationSelectedState::class.java)
                                    .setPayload(destinationPayload)
                            )
                        }
                    }

                    is SetDestinationMovingToOriginFavoriteMarkerState -> {
                        // A missing favorite leaves the origin unchanged, but the flow still
                        // returns to SetDestinationState.
                        event.getPayload().favorite?.run {
                            trackFavoriteSelectionFromMap(this, state)
                            val latLng = latLng
                            timeslotsUseCase.onOriginChanged(latLng)
                            payload.originLatLng = latLng
                            payload.originAddress = toAddressEntity(this)
                        }
                        stateMachine.buildState(State.builder(SetDestinationState::class.java).setPayload(payload))
                    }

                    is SetOriginState -> {
                        event.getPayload().favorite?.run {
                            trackFavoriteSelectionFromMap(this, state)
                            val latLng = latLng
                            timeslotsUseCase.onOriginChanged(latLng)
                            payload.originLatLng = latLng
                            payload.originAddress = toAddressEntity(this)
                        }
                        return stateMachine.buildState(State.builder(SetOriginState::class.java).setPayload(payload))
                    }

                    is SetDestinationState -> {
                        event.getPayload().favorite?.run {
                            trackFavoriteSelectionFromMap(this, state)
                            payload.destinationLatLng = latLng
                            payload.destinationAddress = toAddressEntity(this)
                        }
                        return stateMachine.buildState(State.builder(SetDestinationState::class.java).setPayload(payload))
                    }

                    else -> state
                }
            }

            else -> state
        }
    }

    // Moves the map to the device location in the way the current step needs. Origin steps go to
    // the origin current-location states. Destination steps go to the origin variant when editing
    // the origin from the destination step is enabled and the state is not on-map, and to a
    // destination variant otherwise. The event payload becomes the map target. Any other state
    // throws IllegalEventInStateException.
    override fun onClickIdleCurrentLocationButton(
        state: State<*>,
        event: ClickIdleCurrentLocationButtonEvent
    ): State<*> {
        val requestedPickupDropoffEvent = RequestedPickupDropoffEvent.getFromAnalyticsContext()
        // Pick the "moving to current location" state that matches the current selection step
        val nextStateClass = when (state) {
            is SetOriginState -> {
                requestedPickupDropoffEvent.setPickupSelectionOption("map", "current location")
                if (state is SetOnMapOriginState) {
                    SetOnMapOriginMovingToCurrentLocationState::class.java
                } else {
                    SetOriginMovingToCurrentLocationState::class.java
                }
            }
            is SetDestinationState -> {
                if (getManagersProvider().settingsManager.isEditOriginFromDestinationEnabled()
                    && state !is SetOnMapDestinationState
                ) {
                    requestedPickupDropoffEvent.setPickupSelectionOption("map", "current location")
                    SetDestinationMovingToOriginCurrentLocationState::class.java
                } else if (state is SetOnMapDestinationState) {
                    requestedPickupDropoffEvent.setDropoffSelectionOption("map", "current location")
                    SetOnMapDestinationMovingToCurrentLocationState::class.java
                } else {
                    requestedPickupDropoffEvent.setDropoffSelectionOption("map", "current location")
                    SetDestinationMovingToCurrentLocationState::class.java
                }
            }
            else -> null
        } ?: throw IllegalEventInStateException(
            state,
            event,
            "Expected to be in SetOriginState or SetDestinationState"
        )
        // The payload is cast directly, not fetched through a helper, so a non-idle payload throws
        // ClassCastException here.
        val idleStatePayload = state.statePayload as IdleStatePayload
        idleStatePayload.currentMapLocation = event.payload
        return stateMachine.buildState(
            State.builder(nextStateClass)
                .setPayload(idleStatePayload)
        )
    }

    override fun onClickOriginOutOfZoneButton(
        state: State<*>,
        event: ClickOriginOutOfZoneButtonEvent
    ): State<*> {
        return buildEditOriginAddressState(state)
    }

    // Handles the manual-selection list for an origin. An inactive service shows its error header
    // and body in a dialog. Zero or one location skips the list: a single location is applied as
    // the origin, and the next step is chosen as for an origin outside any polygon. Two or more
    // locations show the list, centered on the origin. Example: one location is applied at once,
    // and three locations open ShowManualSelectionOriginState.
    override fun onManualSelectionOriginResponse(
        state: State<*>,
        event: ManualSelectionOriginResponseEvent
    ): State<*> {
        var idleStatePayload: IdleStatePayload = getIdleStatePayload(state)
        val whitelistsResponse = event.payload
        if (!whitelistsResponse.isServiceActive) {
            idleStatePayload = idleStatePayload.apply {
                this.manualSelectionInactiveDialogDetails = InactiveDialogDetails(
                    whitelistsResponse.serviceInactiveErrorHeader,
                    whitelistsResponse.serviceInactiveErrorBody
                )
            }
            return stateMachine.buildState(
                State.builder(ManualSelectionInactiveOriginState::class.java)
                    .setPayload(idleStatePayload)
            )
        } else if (ListUtils.isEmpty(whitelistsResponse.locations)
            || whitelistsResponse.locations.size == 1
        ) {
            if (!ListUtils.isEmpty(
                    whitelistsResponse.locations
                )
            ) {
                idleStatePayload = applyManualSelectionOrigin(
                    idleStatePayload,
                    whitelistsResponse.locations[0]
                )
            }
            return chooseOriginSelectionState(
                idleStatePayload,
                LatLngUtils.toLatLng(idleStatePayload.originLatLng)
            )
        } else {
            idleStatePayload = idleStatePayload.apply {
                this.whitelistResponse = event.payload
                this.currentMapLocation = idleStatePayload.originLatLng
            }
            return stateMachine.buildState(
                State.builder(ShowManualSelectionOriginState::class.java)
                    .setPayload(idleStatePayload)
            )
        }
    }

    // Aims the map at a drop-off suggestion in a manual-selection area. The destination becomes
    // the center of the bounding box of the service polygon that contains it, or stays at the
    // suggestion when no polygon contains it. Example: vertices (0,0), (0,2), (2,2) and (2,0) give
    // (1,1).
    override fun onDropoffSuggestionManualSelectionClick(
        state: State<*>,
        event: DropoffSuggestionManualSelectionClickEvent
    ): State<*> {
        var idleStatePayload: IdleStatePayload = getIdleStatePayload(state)
        idleStatePayload = idleStatePayload.apply {
            this.destinationLatLng =
                event.payload.serializableFavorite.latLng
        }

        // set moving dest location to the center of the service polygon that includes destination loc
        // if service polygon is found, otherwise keep the destination itself
        val servicePolygon = servicePolygonUseCase.invoke(
            LatLngUtils.toLatLng(event.payload.serializableFavorite.latLng)
        )
        servicePolygon?.let {
            // The bounds builder includes every vertex of the polygon, and the center of the built
            // bounds replaces the destination.
            val builder = LatLngBounds.builder()
            servicePolygon.latLngList.forEach { l ->
                builder.include(l)
            }
            idleStatePayload.destinationLatLng =
                LatLngUtils.toViaLatLng(builder.build().center)
        }

        return stateMachine.buildState(
            State.builder(SetDestinationMovingToDropoffSuggestionManualLocationState::class.java)
                .setPayload(idleStatePayload)
        )
    }
    // Applies a finished camera move. The branches are tested in order, so a state that matches
    // several takes the first. Exact-class on-map pickers follow the camera. Moving-to-suggestion
    // states settle into their step. Manual-selection moves continue the polygon flow.
    // Current-location and map-moving states take the camera as their position through the origin
    // or destination helpers. After-proposal states return to their step. Any other state is
    // returned unchanged. The camera zoom is stored in every case.
    override fun onMapMoveFinished(state: State<*>, event: MapMoveFinishedEvent): State<*> {
        val cameraPosition = ViaLatLng(
            (event.payload as CameraPosition).target.latitude,
            (event.payload as CameraPosition).target.longitude
        )

        // create payload
        val idleStatePayload = getIdleStatePayload(state).apply {
            currentMapLocation = cameraPosition
            cameraZoomLevel = (event.payload as CameraPosition).zoom
        }

        val newState: State<*> = when {
            // These are exact-class checks, so subclasses of the on-map pickers fall through to
            // later branches. Only the position and the timeslots follow the camera here; the
            // polygon and zone flag are not updated.
            state.javaClass == SetOnMapOriginState::class.java -> {
                idleStatePayload.originLatLng = cameraPosition
                timeslotsUseCase.onOriginChanged(cameraPosition)
                stateMachine.buildState(
                    State.builder(state.javaClass)
                        .setPayload(idleStatePayload)
                )
            }

            state.javaClass == SetOnMapDestinationState::class.java -> {
                idleStatePayload.destinationLatLng = cameraPosition
                stateMachine.buildState(
                    State.builder(state.javaClass)
                        .setPayload(idleStatePayload)
                )
            }

            // With the skip-origin setting, the destination step follows. Otherwise the origin
            // step is shown.
            state.javaClass == SetOriginMovingToSuggestionLocationState::class.java -> {
                val destinationState = if (getManagersProvider().settingsManager.isSkipOriginEnabled()) {
                    stateMachine.buildState(
                        State.builder(SetDestinationState::class.java)
                            .setPayload(idleStatePayload)
                    )
                } else {
                    stateMachine.buildState(
                        State.builder(SetOriginState::class.java)
                            .setPayload(idleStatePayload)
                    )
                }
                destinationState
            }

            state.javaClass == SetDestinationMovingToSuggestionLocationState::class.java
                    || state.javaClass == SetOnMapDestinationMovingToSuggestionLocationState::class.java -> {
                // The zone test uses the service area. An out-of-zone destination opens
                // destination editing with the error dialog and an origin marker built from
                // originLatLng.
                val latLng = idleStatePayload.destinationLatLng.googleStyleLatLng
                idleStatePayload.apply {
                    isInZone = LatLngUtils.isInServiceArea(latLng)
                }
                if (!idleStatePayload.isInZone) {
                    return buildEditDestinationState(
                        idleStatePayload,
                        LatLng(idleStatePayload.originLatLng.lat, idleStatePayload.originLatLng.lng),
                        showErrorDialog = true
                    )
                }
                // An in-zone destination marks the destination step ready for a proposal.
                idleStatePayload.readyForProposal = true

                stateMachine.buildState(
                    State.builder(SetDestinationState::class.java)
                        .setPayload(idleStatePayload)
                )
            }

            // The origin is being edited from the destination step: the camera becomes the origin,
            // timeslots follow it, and the flow stays on the destination step.
            state is SetDestinationMovingToOriginCurrentLocationState -> {
                idleStatePayload.originLatLng = cameraPosition
                timeslotsUseCase.onOriginChanged(cameraPosition)
                stateMachine.buildState(
                    State.builder(SetDestinationState::class.java)
                        .setPayload(idleStatePayload)
                )
            }

            // Manual-selection moves end in the polygon flow. The origin variants set the origin
            // and call handleManualOriginSelection. The destination variants run
            // onClickSetDestination with the camera target.
            state is MapMovingToManualSelectionStateInterface -> {
                val latLng = (event.payload as CameraPosition).target
                return when (state) {
                    is SetOnMapOriginMovingToManualSelectionState,
                    is SetOnMapDestinationMovingToOriginManualSelectionState -> {
                        idleStatePayload.originLatLng = cameraPosition
                        timeslotsUseCase.onOriginChanged(cameraPosition)
                        handleManualOriginSelection(state, idleStatePayload, latLng)
                    }

                    else -> {
                        // Simulate a click on the set destination button
                        val forwardedEvent = Event.Builder(ClickSetDestinationEvent::class.java)
                            .setPayload(cameraPosition)
                            .build() as ClickSetDestinationEvent
                        onClickSetDestination(state, forwardedEvent)
                    }
                }
            }

            // Origin-moving states set the origin, polygon, zone flag and timeslots from the
            // camera. Only the on-map current-location variant returns to the on-map origin
            // picker.
            ObjectUtils.isInstanceOfAny(
                state,
                SetOriginMapMovingState::class.java,
                SetOriginMovingToCurrentLocationState::class.java,
                MovingToPreviousOriginLocationState::class.java
            ) -> {
                setOriginFromCameraPosition(cameraPosition, idleStatePayload)
                stateMachine.buildState(
                    State.builder(
                        if (state is SetOnMapOriginMovingToCurrentLocationState)
                            SetOnMapOriginState::class.java
                        else SetOriginState::class.java
                    )
                        .setPayload(idleStatePayload)
                )
            }

            // After a map move that started in the destination step, the camera updates the
            // origin, not the destination, and the step stays SetDestinationState. Other
            // SetDestinationMapMovingState cases reach the next branch.
            state is SetDestinationMapMovingState
                    && (stateMachine.isPreviousStateClassEquals(SetDestinationState::class.java)
                    || stateMachine.isPreviousStateClassEquals(SetDestinationMapMovingState::class.java)) -> {
                setOriginFromCameraPosition(cameraPosition, idleStatePayload)
                val destinationState = stateMachine.buildState(
                    State.builder(SetDestinationState::class.java)
                        .setPayload(idleStatePayload)
                )
                return destinationState
            }

            // Destination-moving states set the destination, polygon and zone flag from the
            // camera. Only the on-map current-location variant returns to the on-map destination
            // picker.
            ObjectUtils.isInstanceOfAny(
                state,
                SetDestinationMovingToCurrentLocationState::class.java,
                SetDestinationMapMovingState::class.java,
                SetDestinationMovingToDropoffSuggestionLocationState::class.java
            ) -> {
                setDestinationFromCameraPosition(cameraPosition, idleStatePayload)
                stateMachine.buildState(
                    State.builder(
                        if (state is SetOnMapDestinationMovingToCurrentLocationState)
                            SetOnMapDestinationState::class.java
                        else SetDestinationState::class.java
                    )
                        .setPayload(idleStatePayload)
                )
            }

            // After moving to a chosen suggestion, the on-map pickers take over with the payload
            // as it is; the camera position is not written into an address here.
            state is MapMovingToSelectedOriginAddressSuggestionState -> {
                stateMachine.buildState(State.builder(SetOnMapOriginState::class.java).setPayload(idleStatePayload))
            }

            state is SetOnMapOriginMapMovingState -> {
                setOriginFromCameraPosition(cameraPosition, idleStatePayload)
                stateMachine.buildState(State.builder(SetOnMapOriginState::class.java).setPayload(idleStatePayload))
            }

            state is MapMovingToSelectedDestinationAddressSuggestionState -> {
                stateMachine.buildState(
                    State.builder(SetOnMapDestinationState::class.java)
                        .setPayload(idleStatePayload)
                )
            }

            // After-proposal states return to their step without reuse. The destination version
            // also reloads the default destination suggestions.
            state is SetOriginAfterProposalState -> {
                stateMachine.buildState(
                    State.builder(SetOriginState::class.java)
                        .setPayload(idleStatePayload)
                        .setReuseLastState(false)
                )
            }

            state is SetDestinationAfterProposalState -> {
                idleStatePayload.destinationAddressesSuggestions =
                    getPredefinedSuggestions(true, corePayloadOf(state))
                stateMachine.buildState(
                    State.builder(SetDestinationState::class.java)
                        .setPayload(idleStatePayload)
                        .setReuseLastState(false)
                )
            }

            state is SetOnMapDestinationMovingToFavoriteMarkerState -> {
                stateMachine.buildState(
                    State.builder(SetOnMapDestinationState::class.java)
                        .setPayload(idleStatePayload)
                )
            }

            state is SetOnMapDestinationMapMovingState -> {
                setDestinationFromCameraPosition(cameraPosition, idleStatePayload)
                stateMachine.buildState(
                    State.builder(SetOnMapDestinationState::class.java)
                        .setPayload(idleStatePayload)
                )
            }

            // After centering on the last known location, the origin step is shown unless the
            // skip-origin setting is on.
            state is SetOriginLastKnownLocationState -> {
                val shouldShowOrigin = !getManagersProvider().settingsManager.isSkipOriginEnabled()
                val destinationState = stateMachine.buildState(
                    State.builder(
                        if (shouldShowOrigin) SetOriginState::class.java
                        else SetDestinationState::class.java
                    )
                        .setPayload(idleStatePayload)
                        .setReuseLastState(false)
                )
                destinationState
            }

            else -> {
                return state
            }
        }
        return newState
    }

// Event Handlers

    override fun handleDeeplinkReceived(state: State<*>, event: DeeplinkReceivedEvent): State<*> {
        if (state is MapLoadingState) {
            return stateMachine.buildState(State.builder(MapLoadingWithDeeplinkState::class.java).setPayload(event.payload))
        }

        stateMachine.savePreviousState(PROPOSAL_DEEPLINK_RECEIVED_STATE_KEY, state)
        val proposalDeeplink: ProposalDeeplinkWrapper = event.payload.proposalDeeplink
        return handleProposalDeeplink(proposalDeeplink, state, null)
    }

    // Sets the destination to the suggestion's position and lets the map move there.
    // onMapMoveFinished handles SetDestinationMovingToDropoffSuggestionLocationState with
    // setDestinationFromCameraPosition.
    override fun handleDropoffSuggestionClick(state: State<*>, event: DropoffSuggestionClickEvent): State<*> {
        val payload: IdleStatePayload = getIdleStatePayload(state)

        val serializableFavorite = event.payload.serializableFavorite
        payload.destinationLatLng = serializableFavorite.latLng

        return buildState(State.builder(SetDestinationMovingToDropoffSuggestionLocationState::class.java).setPayload(payload))
    }

    // After an origin suggestion has gone through the permitted-area update, destination editing
    // opens with the keyboard up and the default suggestions.
    override fun handleUpdatedPermittedAreasAfterSelectedOriginAddressSuggestionEvent(state: State<*>, event: UpdatedPermittedAreasAfterSelectedOriginAddressSuggestionEvent): State<*> {
        val payload = editAddressPayloadOf(state)

        payload.corePayload.setKeyboardOpen(true)

        val predefinedSuggestions = getPredefinedSuggestions(true, corePayloadOf(state))
        payload.destinationAddressesSuggestions = predefinedSuggestions

        return stateMachine.buildState(State.builder(EditDestinationAddressState::class.java).setPayload(payload))
    }

    // Returns from line details to the state saved by onClickShowLineDetails, rebuilt from its
    // class alone. Without a saved state, it builds the default address step.
    override fun handleClickCloseLineDetails(state: State<*>, event: ClickCloseLineDetailsEvent): State<*> {
        val previousState = stateMachine.popSavedPreviousStateByKey(PUBLIC_TRANSPORTATION_TIMETABLE_STATE_KEY)
        return if (previousState != null) buildState(previousState.javaClass, true) else buildDefaultState(state)
    }

    // A failed origin polygon request removes the origin marker and polygon, then shows the error
    // message in SetOriginState.
    override fun handleManualSelectionOriginError(state: State<*>, event: ManualSelectionOriginErrorEvent): State<*> {
        val payload: IdleStatePayload = getIdleStatePayload(state)
        payload.removeMarker(MarkerType.ORIGIN_MARKER)
        payload.originSelectedPolygon = null
        payload.alertDialogPayload = AlertDialogPayload.Builder().setMessage(event.payload.message).build()
        return stateMachine.buildState(State.builder(SetOriginState::class.java).setPayload(payload))
    }

    // From an in-zone state this opens destination editing; from an out-of-zone state it opens
    // origin editing first. States that are not idle count as in zone.
    override fun handleClickSearchDestinationAddressView(state: State<*>, event: ClickSearchDestinationAddressViewEvent): State<*> {
        return if (isStateInZone(state)) onClickDestinationAddressView(state, ClickDestinationAddressViewEvent()) else buildEditOriginAddressState(state)
    }

    // Handles the back button per state, and the first match wins. The two main steps ask whether
    // to exit the app. Editors go to their back-pressed state. On-map pickers return to their
    // editors. Line details, timetables and POI selections close as if dismissed. Any other state
    // stays as it is.
    override fun handleClickActivityBackButton(
        state: State<*>,
        event: ClickActivityBackButtonEvent
    ): State<*> {
        return when {
            // These are exact-class checks, so subclasses of the two steps reach their own
            // branches below.
            state.javaClass == SetOriginState::class.java || state.javaClass == SetDestinationState::class.java -> {
                // alert exit dialog to close app
                (getIdleStatePayload(state) as IPayloadWithAlertDialog).apply {
                    // The exit question cannot be cancelled and has yes and no buttons. Yes goes
                    // to onExitAppDialogPositive, and no goes to the handler that returns to the
                    // previous state.
                    alertDialogPayload = AlertDialogPayload.Builder()
                        .setMessage(com.ridewithvia.lou.saintlouis.R.string.wish_to_exit)
                        .setPositiveButton(R.string.yes)
                        .setNegativeButton(R.string.no)
                        .setCancelable(false)
                        .build()
                }.let {
                    stateMachine.buildState(
                        State.builder(IdleExitAppDialogState::class.java).setPayload(it)
                    )
                }
            }

            state is EditOriginAddressState || state is EditDestinationAddressState -> {
                // Pickup-first flows go to the origin back-pressed state with the edit payload and
                // reuse. Destination-first flows go to the destination back-pressed state with the
                // idle payload and no reuse.
                if (!repositoriesContainer.settingsManager.isDestinationFirstFlow()) {
                    stateMachine.buildState(
                        State.builder(EditOriginAddressBackPressedState::class.java)
                            .setPayload(editAddressPayloadOf(state))
                            .setReuseLastState(true)
                    )
                } else {
                    buildState(
                        EditDestinationAddressBackPressedState::class.java,
                        getIdleStatePayload(state),
                        false
                    )
                }
            }

            state is SetOnMapDestinationState -> {
                // The destination editor kept in history is reopened with the map centered on the
                // origin, when there is one. Without a history entry, a new destination editor is
                // built from its class alone.
                val newState = stateMachine.getStateInHistoryByClassType(EditDestinationAddressState::class.java)
                if (newState != null) {
                    val payload = editAddressPayloadOf(newState)
                    state.payload?.originLatLng?.let {
                        payload.setCurrentMapLocation(it)
                    }
                    buildState(newState::class.java, payload, false)
                }
                else {
                    // buildState(class, true) builds from the class alone. The same form is used
                    // for SetOnMapOriginState and for the suggestion-moving state below.
                    buildState(EditDestinationAddressState::class.java, true)
                }
            }

            state is SetOnMapOriginState -> {
                buildState(EditOriginAddressState::class.java, true)
            }

            state is IdlePublicTransportationLineDetailsInterface -> {
                handleClickCloseLineDetails(state,ClickCloseLineDetailsEvent())
            }

            state is IdlePublicTransportationTimetableInterface -> {
               onClickDismissPoiSelectionAnimationFinished(state,ClickDismissPoiSelectionAnimationFinishedEvent())
            }

            state is IdleChangePlusOneTypesState -> {
                // The plus-one types picker returns to SetOriginState without reuse.
                buildState(SetOriginState::class.java, getIdleStatePayload(state), false)
            }
            state is OriginPoiMarkerSelectedState || state is DestinationPoiMarkerSelectedState -> {
                 onClickDismissPoiSelectionAnimationFinished(state,ClickDismissPoiSelectionAnimationFinishedEvent())
            }
            state is SetOnMapDestinationMovingToSuggestionLocationState -> {
                buildState(SetDestinationState::class.java, true)
            }
            else -> state
        }
    }

    // Adds one passenger, up to the feature toggle's maximum. At the maximum, the same state
    // object is returned and nothing is logged. With plus-one types enabled, the types picker
    // opens instead. Example: a maximum of 4 with a count of 3 gives 4 and logs 3 to 4; a count of
    // 4 stays at 4.
    override fun handleClickIdleAddPassenger(
        state: State<*>,
        event: ClickIdleAddPassengerEvent
    ): State<*> {
        val payload = getIdleStatePayload(state)
        return if (repositoriesContainer.featureToggleRepository.isPlusOneTypesEnabled()) {
            stateMachine.buildState(
                State.builder(IdleChangePlusOneTypesState::class.java)
                    .setPayload(payload)
            )
        } else {
            val oldCount = payload.passengersCount
            var newState = state

            // The maximum is read from the feature toggle repository on every tap.
            if (oldCount < repositoriesContainer.featureToggleRepository.maxAllowedPassengersCount) {
                val newCount = oldCount + 1
                payload.passengersCount = newCount
                trackPassengerCountChanged(newCount, oldCount)
                newState = stateMachine.buildState(
                    State.builder(state::class.java)
                        .setPayload(payload)
                        .setReuseLastState(false)
                )
            }

            newState
        }
    }

    // Forces the manual origin list before a proposal. The origin polygon is looked up again, the
    // origin marker removed, the proposal flag cleared and the map centered on the origin. The
    // current state is saved unless it is a map moving state.
    override fun showOriginManualSelectionBeforeProposal(state: State<*>, event: ShowOriginManualSelectionBeforeProposalEvent): State<*> {
        val payload = getIdleStatePayload(state)

        payload.originSelectedPolygon = servicePolygonUseCase
            .invoke(payload.originLatLng.googleStyleLatLng)

        payload.removeMarker(MarkerType.ORIGIN_MARKER)
        payload.isReadyForProposal = false
        payload.setCurrentMapLocation(payload.originLatLng)
        // In case previous state is Map Moving State, then no need for saving.
        if(state !is MapMovingStateInterface) {
            stateMachine.savePreviousState(CLICK_MANUAL_SELECTION_SAVED_STATE_KEY, state)
        }

        return stateMachine.buildState(
            State.builder(getManualSelectionOriginStateClass()).setPayload(payload)
        )
    }

    //region Edit Text

    override fun onOriginAddressInputEdited(
        state: State<*>,
        event: OriginAddressInputEditedEvent,
    ): State<*> {
        // Stores the typed origin text and requests autocomplete. The results come back in
        // onOriginAddressSuggestionsResponse.
        val payload = editAddressPayloadOf(state)
        payload.originAddressInputText = event.payload
        return stateMachine.buildState(
            State.builder(RequestingOriginAddressAutoCompleteState::class.java)
                .setPayload(payload)
                .setReuseLastState(false)
        )
    }

    //endregion Edit text

    //region idle address subState handling
    override fun onLegacyResetPickup(
        state: State<*>,
        event: LegacyResetPickupEvent?,
    ): State<*> {

        // When the heart beat manager asks for an address reset, extra passengers are cleared and
        // both editors are removed from history, so later expands build new editors. The origin is
        // then cleared in SetOriginState with reuse.
        if (heartBeatManager.shouldResetAddressState()) {
            extraPassengersRepository.clear()
            stateMachine.removeStateFromHistoryByClassType(EditOriginAddressState::class.java)
            stateMachine.removeStateFromHistoryByClassType(EditDestinationAddressState::class.java)
        }

        return resetOrigin(state, true)
    }

    // Switches a steady state to its moving counterpart by exact class, after storing the camera
    // target as the map location. Origin steps and origin editing go to SetOriginMapMovingState,
    // destination steps to SetDestinationMapMovingState, and on-map pickers to their own moving
    // states. The waiting state is rebuilt without reuse. Any other state returns
    // stateMachine.state rather than the state argument.
    override fun onMapMoveStarted(state: State<*>, event: MapMoveStartedEvent): State<*> {
        val cameraPosition = event.payload as CameraPosition

        val latLng = ViaLatLng(
            cameraPosition.target.latitude,
            cameraPosition.target.longitude
        )

        val payload = getIdleStatePayload(state)
        payload.currentMapLocation = latLng
        return when {
            ObjectUtils.isInstanceOfAny(
                state,
                WaitingForMapMovingToPreviousOriginLocationState::class.java
            ) -> {
                val builder = State.builder(WaitingForMapMovingToPreviousOriginLocationState::class.java)
                    .setReuseLastState(false).setPayload(payload)
                stateMachine.buildState(builder)
            }

            state::class.java == SetOriginState::class.java -> {
                stateMachine.buildState(
                    State.builder(SetOriginMapMovingState::class.java).setReuseLastState(false)
                        .setPayload(payload)
                )
            }

            state::class.java == EditOriginAddressState::class.java -> {
                stateMachine.buildState(
                    State.builder(SetOriginMapMovingState::class.java).setReuseLastState(false)
                        .setPayload(payload)
                )
            }

            state::class.java == RequestingOriginAddressPlaceDetailsState::class.java -> {
                stateMachine.buildState(
                    State.builder(SetOriginMapMovingState::class.java).setReuseLastState(false)
                        .setPayload(payload)
                )
            }

            state::class.java == SetDestinationState::class.java -> {
                stateMachine.buildState(
                    State.builder(SetDestinationMapMovingState::class.java).setReuseLastState(false)
                        .setPayload(payload)
                )
            }

            state::class.java == EditDestinationAddressState::class.java -> {
                stateMachine.buildState(
                    State.builder(SetDestinationMapMovingState::class.java).setReuseLastState(false)
                        .setPayload(payload)
                )
            }

            state::class.java == RequestingDestinationAddressPlaceDetailsState::class.java -> {
                stateMachine.buildState(
                    State.builder(SetDestinationMapMovingState::class.java).setReuseLastState(false)
                        .setPayload(payload)
                )
            }

            state::class.java == SetOnMapDestinationState::class.java || state::class.java == SetOnMapDestinationAfterOriginSetState::class.java -> {
                stateMachine.buildState(
                    State.builder(SetOnMapDestinationMapMovingState::class.java)
                        .setReuseLastState(false).setPayload(payload)
                )
            }

            state::class.java == SetOnMapOriginState::class.java || state::class.java == SetOnMapOriginAfterDestinationSetState::class.java -> {
                stateMachine.buildState(
                    State.builder(SetOnMapOriginMapMovingState::class.java)
                        .setReuseLastState(false).setPayload(payload)
                )
            }

            else -> {
                stateMachine.state
            }
        }
    }

    // Destination counterpart of onLegacyResetPickup: the same history cleanup, followed by
    // resetDestination.
    override fun onLegacyResetDropoff(
        state: State<*>,
        event: LegacyResetDropoffEvent?,
    ): State<*> {

        if (heartBeatManager.shouldResetAddressState()) {
            extraPassengersRepository.clear()
            stateMachine.removeStateFromHistoryByClassType(EditOriginAddressState::class.java)
            stateMachine.removeStateFromHistoryByClassType(EditDestinationAddressState::class.java)
        }

        return resetDestination(state)
    }

    // Flags the origin suggestion that matches the new favorite's desc, then returns to origin
    // editing with the same payload.
    override fun onAddOriginToFavoritePlaceDetailsResponse(
        state: State<*>,
        event: AddOriginToFavoriteAddressPlaceDetailsResponseEvent,
    ): State<*> {
        val payload = editAddressPayloadOf(state)
        markSuggestionAddedToFavorite(
            event.payload.serializableFavorite.desc,
            payload.originAddressesSuggestions
        )
        return stateMachine.buildState(
            State.builder(EditOriginAddressState::class.java).setPayload(payload)
        )
    }

    // Inserts another page of POIs into the open editor's list, right after the last POI already
    // there. It then increments the page index and closes the keyboard. If the list has no POI
    // yet, the page goes to index 0. Example: [header, P1, P2, A1] places the new POIs between P2
    // and A1. It throws for a payload that is not an edit payload, and for states other than the
    // two editors.
    override fun onNewPoiPage(state: State<*>, event: NewPoiPageEvent): State<*> {
        val payload: EditIdleAddressStatePayload =  (state.payload as? EditIdleAddressStatePayload) ?: throw IllegalStatePayloadException(
            state::class.java,
            state.payload,
            "Payload doesn't match what we need",
        )
        val pois = event.payload
        val poisAsSuggestions = mapPoisToSuggestions(pois)
        when (state) {
            is EditOriginAddressState -> {
                val originAddressesSuggestions: MutableList<SerializableSuggestion> =
                    payload.originAddressesSuggestions.toMutableList()
                var startingPosition = -1
                // Append the new page right after the last POI element already in the list
                val reverseIterator: MutableListIterator<SerializableSuggestion> = originAddressesSuggestions.listIterator(originAddressesSuggestions.size)
                while (reverseIterator.hasPrevious()) {
                    if (reverseIterator.previous().suggestionType == SuggestionType.SUGGESTION_TYPE_POI_ELEMENT) {
                        // After previous(), nextIndex() is the index of the element that
                        // previous() just returned.
                        startingPosition = reverseIterator.nextIndex()
                        break
                    }
                }
                // Adding 1 turns the default of -1 into index 0.
                originAddressesSuggestions.addAll(startingPosition + 1, poisAsSuggestions)
                payload.originAddressesSuggestions = originAddressesSuggestions
                // The page index goes up by one per page. The clear-input handlers reset it to 0.
                payload.poiPageIndex++
                payload.keyboardOpen = false
                val newState: State<*> = stateMachine.buildState(State.builder(state.javaClass).setPayload(payload))
                return newState
            }
            is EditDestinationAddressState -> {
                val destinationAddressesSuggestions: MutableList<SerializableSuggestion> =
                    payload.destinationAddressesSuggestions.toMutableList()
                var startingPosition = -1
                // Append the new page right after the last POI element already in the list
                val reverseIterator: MutableListIterator<SerializableSuggestion> = destinationAddressesSuggestions.listIterator(destinationAddressesSuggestions.size)
                while (reverseIterator.hasPrevious()) {
                    if (reverseIterator.previous().suggestionType == SuggestionType.SUGGESTION_TYPE_POI_ELEMENT) {
                        startingPosition = reverseIterator.nextIndex()
                        break
                    }
                }
                destinationAddressesSuggestions.addAll(startingPosition + 1, poisAsSuggestions)
                payload.destinationAddressesSuggestions = destinationAddressesSuggestions
                payload.poiPageIndex++
                payload.keyboardOpen = false
                val newState: State<*> = stateMachine.buildState(State.builder(state.javaClass).setPayload(payload))
                return newState
            }
            else -> throw IllegalEventInStateException(state, event, "Not handling this event for this state")
        }
    }

    // Picks the WAV request state from the state saved by onClickToolbarWavButton. The entry is
    // read, not removed, so the later response or error handler can pop it. On-map classes are
    // tested first. No saved state, or any other class, maps to the origin request.
    override fun onPositiveWavConfirmation(state: State<*>, event: ClickPositiveWavConfirmationEvent): State<*> {
        val payload: IdleStatePayload = getIdleStatePayload(state)
        val savedPreviousState = stateMachine.getSavedPreviousStateByKey(WAV_TOGGLE_SAVED_STATE_KEY)
        return when (savedPreviousState) {
            is SetOnMapOriginState -> buildState(RequestingWavToggleInSetOnMapOriginState::class.java, payload)
            is SetOnMapDestinationState -> buildState(RequestingWavToggleInSetOnMapDestinationState::class.java, payload)
            is SetDestinationState -> buildState(RequestingWavToggleInDestinationState::class.java, payload)
            else -> buildState(RequestingWavToggleInOriginState::class.java, payload)
        }
    }

    // Persona requests, responses and errors, the profile switcher, and payment method clicks are
    // all delegated to a new PersonaChangeRequestHandler built with the current state and payload.
    override fun onChangePersonaRequestSent(state: State<*>, event: ChangePersonaRequestSent): State<*> {
        val handler = PersonaChangeRequestHandler(stateMachine, state, getIdleStatePayload(state))
        return handler.handle(event)
    }

    // After moving to a drop-off suggestion, the camera target becomes both the destination and
    // the map location. Inside a polygon, the polygon label becomes the address and the
    // manual-selection request follows. Outside one, SetDestinationState gets a payload from
    // createDestinationPayload, built again from the current state with the camera target.
    override fun onMapMoveToDropoffSuggestionFinished(
        currentState: State<*>,
        event: MapMoveToDropoffSuggestionFinishedEvent
    ): State<*> {

        val dropoffLatLng =
            ViaLatLng(event.payload.target.latitude, event.payload.target.longitude)
        val payload = getIdleStatePayload(currentState).apply {
            currentMapLocation = dropoffLatLng
            cameraZoomLevel = event.payload.zoom
            destinationLatLng = dropoffLatLng
        }
        // The polygon, or null, is stored on the core payload in both cases.
        val polygon = servicePolygonUseCase.invoke(dropoffLatLng.googleStyleLatLng)
        payload.corePayload.destinationManuallySelectedPolygon = polygon

        val nextState = when {
            // Inside a service polygon: its label becomes the destination address
            polygon != null -> {
                payload.destinationAddress = AddressEntity(
                    polygon.label,
                    polygon.label,
                    polygon.label
                )
                stateMachine.buildState(
                    State.builder(getManualSelectionDestinationStateClass())
                        .setPayload(payload)
                )
            }
            else -> {
                stateMachine.buildState(
                    State.builder(SetDestinationState::class.java)
                        .setPayload(
                            createDestinationPayload(
                                currentState,
                                null,
                                event.payload.target.toViaLatLng()
                            )
                        )
                )
            }
        }

        return nextState
    }

    // Shows the timeslots error message in a dialog that cannot be cancelled. Its OK button is
    // handled by returnToPreviousState.
    override fun onHomeTimeslotsError(
        currentState: State<*>,
        event: HomeTimeslotsErrorEvent
    ): State<*> {
        val payloadFromState = getIdleStatePayload(currentState)
        payloadFromState.corePayload.apply {
            alertDialogPayload = AlertDialogPayload.Builder()
                .setMessage(event.payload?.message)
                .setCancelable(false)
                .build()
        }
        return buildState(
            HomeTimeslotsErrorDialogState::class.java,
            payloadFromState
        )
    }

    override fun onChangePersonaError(currentState: State<*>, event: ChangePersonaErrorEvent): State<*> {
        val payloadFromState = getIdleStatePayload(currentState)
        return PersonaChangeRequestHandler(stateMachine, currentState, payloadFromState)
            .handleChangePersonaError(event)
    }

    override fun onWavToggleUpdateError(currentState: State<*>, event: WavToggleUpdateErrorEvent): State<*> {
        // Go back to the state saved before the WAV toggle request, if there is one
        val savedState = stateMachine.popSavedPreviousStateByKey(
            "via.rider.statemachine.eventhandlers.IdleEventHandler.WAV_TOGGLE_SAVED_STATE_KEY"
        )
        // Without a saved state, the confirmation dialog stays open with the current payload.
        return if (savedState != null) {
            buildState(savedState.javaClass, savedState.payload)
        } else {
            buildState(
                WavToggleConfirmationDialogState::class.java,
                getIdleStatePayload(currentState)
            )
        }
    }

    override fun onPersonaChangeResponse(currentState: State<*>, event: PersonaChangeResponseEvent): State<*> {
        val payloadFromState = getIdleStatePayload(currentState)
        return PersonaChangeRequestHandler(stateMachine, currentState, payloadFromState)
            .handlePersonaChangeResponse(event)
    }

    // Takes the passenger and plus-one type counts from the concession manager after the picker
    // closes. It returns to the origin step when settingsManager.isEnabled is false, and to the
    // destination step when it is true.
    override fun onClickIdleChangePlusOneTypesDone(
        currentState: State<*>,
        event: ClickIdleChangePlusOneTypesDoneEvent
    ): State<*> {
        val idleStatePayload: IdleStatePayload = getIdleStatePayload(currentState)
        val concessionPlusOneResponseManager = repositoriesContainer.concessionPlusOneResponseManager
        idleStatePayload.passengersCount =
            concessionPlusOneResponseManager.getPassengersCount()
        idleStatePayload.plusOneTypesItemsCount =
            concessionPlusOneResponseManager.getPlusOneTypesItemsCount()
        val nextStateClass = if (!repositoriesContainer.settingsManager.isEnabled)
            SetOriginState::class.java
        else
            SetDestinationState::class.java
        val setOriginState = stateMachine.buildState(
            State.builder(nextStateClass).setPayload(idleStatePayload)
        )
        return setOriginState
    }

    // State and event pairs handled besides the annotation list: map moves, back press, toolbar
    // persona and payment events, and the legacy resets in IdleState, plus the two legacy resets
    // in RequestingAcceptProposalState.
    override fun getHandledStateEventPairs(): List<StateEventPair> {
        return Arrays.asList(
            StateEventPair(
                IdleState::class.java,
                MapMoveStartedEvent::class.java
            ),
            StateEventPair(
                IdleState::class.java,
                MapMoveCanceledEvent::class.java
            ),
            StateEventPair(
                IdleState::class.java,
                MapMoveFinishedEvent::class.java
            ),
            StateEventPair(
                IdleState::class.java,
                ClickMapMarkerAnimationCanceledEvent::class.java
            ),
            StateEventPair(
                IdleState::class.java,
                ClickActivityBackButtonEvent::class.java
            ),
            StateEventPair(
                IdleState::class.java,
                PaymentMethodClickedEvent::class.java
            ),
            StateEventPair(
                IdleState::class.java,
                ProfileSwitcherClickedEvent::class.java
            ),
            StateEventPair(
                IdleState::class.java,
                ChangePersonaRequestSent::class.java
            ),
            StateEventPair(
                IdleState::class.java,
                ChangePersonaErrorEvent::class.java
            ),
            StateEventPair(
                IdleState::class.java,
                PersonaChangeResponseEvent::class.java
            ),
            StateEventPair(
                IdleState::class.java,
                LegacyResetDropoffEvent::class.java
            ),
            StateEventPair(
                IdleState::class.java,
                LegacyResetPickupEvent::class.java
            ),
            // A ride booked from the proposals leaves the machine there until the trip drawer resets it.
            StateEventPair(
                RequestingAcceptProposalState::class.java,
                LegacyResetDropoffEvent::class.java
            ),
            StateEventPair(
                RequestingAcceptProposalState::class.java,
                LegacyResetPickupEvent::class.java
            )
        )
    }

    override fun onPaymentMethodClicked(currentState: State<*>, event: PaymentMethodClickedEvent): State<*> {
        return PersonaChangeRequestHandler(
            stateMachine,
            currentState,
            getIdleStatePayload(currentState)
        ).handlePaymentMethodClicked(event)
    }

    // Closing the destination list returns to the state saved before the manual selection or
    // marker click, rebuilt from its class with reuse. Without one, SetDestinationState opens. If
    // a location was chosen, its label fills all three named address values.
    override fun onClickManualSelectionDestinationListDialogCloseButton(
        state: State<*>,
        event: ClickManualSelectionDestinationListDialogCloseButtonEvent
    ): State<*> {
        val builder =
            popSavedManualSelectionState()?.let {
                State.builder(it::class.java).setReuseLastState(
                    true
                )
            }
                ?: run {
                    val idleStatePayload = state.getIdleStatePayload()
                    event.payload?.let {
                        idleStatePayload.destinationAddress =
                            AddressEntity(
                                street = event.payload.label,
                                city = event.payload.label,
                                phoneNum = event.payload.label
                            )
                    }
                    State.builder(SetDestinationState::class.java).setPayload(idleStatePayload)
                }
        return builder.let { buildState(it) }
    }

    // Applies place details for a suggestion that had no coordinates. SetOriginState means the
    // origin side; any other state means the destination side. If permitted and inside a polygon,
    // manual selection starts. If permitted and outside, a set and permitted other side makes the
    // step ready; otherwise that other side's editor opens. If not permitted, this side's editor
    // shows the out-of-zone dialog. No details payload returns to the step.
    override fun onAddressPlaceDetailsResponse(
        state: State<*>,
        event: AddressPlaceDetailsResponseEvent
    ): State<*> {
        val idleStatePayload: IdleStatePayload = if (state is EditIdleAddressStateInterface) {
            editAddressPayloadOf(state)
        } else {
            state.getIdleStatePayload()
        }

        val isOrigin = state is SetOriginState
        return event.payload?.let { payload ->
            val serializableFavorite = payload.serializableFavorite
            val latLng = LatLng(serializableFavorite.latitude, serializableFavorite.longitude)
            if (isOrigin) {
                idleStatePayload.originLatLng = latLng.toViaLatLng()
            } else {
                idleStatePayload.destinationLatLng = latLng.toViaLatLng()
            }
            val originLatLng = idleStatePayload.originLatLng
            val destinationLatLng = idleStatePayload.destinationLatLng
            val isPermittedLatLngParams = if (destinationLatLng != null) {
                isTripPermitted(originLatLng, destinationLatLng)
            } else {
                // With a destination set, the check covers the whole trip. Otherwise only this
                // point is checked: an origin with the polygon blocker applied, a destination with
                // removePolygonBlocker true.
                checkLocationPermitted(latLng.latitude, latLng.longitude, !isOrigin)
            }
            idleStatePayload.apply {
                inZone = isPermittedLatLngParams
            }

            if (isPermittedLatLngParams) {
                val latLngRegion = serializableFavorite.latLng
                // A polygon at the favorite's latLng closes the keyboard, centers the map there
                // and starts that side's moving state without reuse. This return leaves the whole
                // method.
                servicePolygonUseCase(LatLngUtils.toLatLng(latLngRegion))
                    ?.let { servicePolygon ->
                        idleStatePayload.corePayload.keyboardOpen = false
                        idleStatePayload.currentMapLocation = latLngRegion
                        idleStatePayload.cameraZoomLevel = 17.0f
                        val idleState = if (isOrigin) {
                            idleStatePayload.originSelectedPolygon = servicePolygon
                            idleStatePayload.removeMarker(MarkerType.ORIGIN_MARKER)
                            SetOnMapOriginMovingToManualSelectionState::class.java
                        } else {
                            idleStatePayload.destinationManuallySelectedPolygon = servicePolygon
                            idleStatePayload.removeMarker(MarkerType.DESTINATION_MARKER)
                            // For a destination, the origin marker is set again at the origin
                            // position when one exists.
                            idleStatePayload.originLatLng?.let { markerLatLng ->
                                LatLngUtils.toLatLng(markerLatLng)?.let {
                                    idleStatePayload.setMarker(
                                        MarkerType.ORIGIN_MARKER,
                                        it
                                    )
                                }
                            }
                            SetOnMapDestinationMovingToManualSelectionState::class.java
                        }
                        val stateBuilder = stateMachine.buildState(
                            State.builder(idleState)
                                .setPayload(idleStatePayload)
                                .setReuseLastState(false)
                        )
                        return stateBuilder
                    }
                    ?: run {
                        // Outside any polygon, the state saved under the manual-selection key is
                        // removed.
                        stateMachine.removeSavedPreviousStateByKey(CLICK_MANUAL_SELECTION_SAVED_STATE_KEY)
                        // The other side decides. For an origin, the destination is tested; for a
                        // destination, the origin is tested. A missing position counts as not
                        // permitted.
                        val isInResult = if (isOrigin) {
                            idleStatePayload.destinationLatLng
                        } else {
                            idleStatePayload.originLatLng
                        }?.let {
                            checkLocationPermitted(it.lat, it.lng, !isOrigin)
                        } ?: false

                        if (isInResult) {
                            idleStatePayload.corePayload.keyboardOpen = false
                            idleStatePayload.readyForProposal = true

                            return if (isOrigin) {
                                // The origin is not a manual selection here. Its full address
                                // becomes the favorite's name, and the timeslots follow the new
                                // origin.
                                idleStatePayload.corePayload.setIsOriginManuallySelected(false)
                                idleStatePayload.corePayload.originAddress.fullAddress =
                                    serializableFavorite.name
                                timeslotsUseCase.updateTimeslots(latLngRegion)
                                stateMachine.buildState(
                                    State.builder(SetOriginState::class.java)
                                        .setPayload(idleStatePayload)
                                )
                            } else {
                                idleStatePayload.corePayload.destinationAddress.fullAddress =
                                    serializableFavorite.name
                                stateMachine.buildState(
                                    State
                                        .builder(SetDestinationState::class.java)
                                        .setPayload(
                                            createDestinationPayload(
                                                state,
                                                null,
                                                latLngRegion
                                            )
                                        )
                                )
                            }
                        }

                        // The other address is missing or out of zone, so that one is edited next
                        val editBuilder = if (isOrigin) {
                            State.builder(EditDestinationAddressState::class.java)
                        } else {
                            State.builder(EditOriginAddressState::class.java)
                        }
                        // This edit payload is built from the state again, so this side's
                        // position, zone flag and full address are set on it directly.
                        val editPayload = editAddressPayloadOf(state)

                        if (isOrigin) {
                            timeslotsUseCase.updateTimeslots(latLngRegion)
                            editPayload.originLatLng = latLngRegion
                            editPayload.inZone =
                                checkLocationPermitted(latLngRegion.lat, latLngRegion.lng)
                            editPayload.originAddress.fullAddress = serializableFavorite.name
                        } else {
                            editPayload.destinationLatLng = latLngRegion
                            editPayload.inZone =
                                checkLocationPermitted(latLngRegion.lat, latLngRegion.lng)
                            editPayload.destinationAddress.fullAddress = serializableFavorite.name
                        }
                        // On both sides the editor gets the default destination suggestions.
                        editPayload.destinationAddressesSuggestions =
                            getPredefinedSuggestions(
                                true,
                                corePayloadOf(state)
                            )
                        stateMachine.buildState(
                            editBuilder.setPayload(editPayload)
                        )
                    }
            } else {
                // A location outside the permitted area keeps the user in this side's editor and
                // shows the out-of-zone dialog.
                idleStatePayload.alertDialogPayload = buildOozErrorDialog()
                if (isOrigin) {
                    stateMachine.buildState(
                        State.builder(EditOriginAddressState::class.java)
                            .setPayload(idleStatePayload)
                    )
                } else {
                    stateMachine.buildState(
                        State.builder(EditDestinationAddressState::class.java)
                            .setPayload(idleStatePayload)
                    )
                }
            }
        } ?: run {
            // No details payload: back to this side's step, built from its class alone.
            if (isOrigin) {
                buildState(SetOriginState::class.java, true)
            } else {
                buildState(SetDestinationState::class.java, true)
            }
        }
    }

    // A tap on the destination address goes through UpdatePermittedAreasInEditOriginAddressState.
    // onUpdatedPermittedAreasInEditOriginAddress handles the completion and opens destination
    // editing.
    override fun onClickDestinationAddressView(
        state: State<*>,
        event: ClickDestinationAddressViewEvent
    ): State<*> {
        val payload = editAddressPayloadOf(state)
        return stateMachine.buildState(
            State.builder(
                UpdatePermittedAreasInEditOriginAddressState::class.java
            ).setPayload(payload)
        )
    }

    override fun onProfileSwitcherClicked(
        state: State<*>,
        event: ProfileSwitcherClickedEvent
    ): State<*> {
        val statePayload = getIdleStatePayload(state)
        return PersonaChangeRequestHandler(stateMachine, state, statePayload).handle(event)
    }

    override fun onUpdatedPermittedAreasAfterClickToEditOriginAddress(
        state: State<*>,
        event: UpdatedPermittedAreasAfterClickToEditOriginAddressEvent
    ): State<*> {
        return buildEditOriginAddressState(state)
    }

    // Copies the camera's zone status into the payload. InZone and OutOfZone clear the out-of-zone
    // text and set the flag. OutOfPermitted also stores its button text. Any other payload returns
    // the state unchanged.
    override fun onCameraInZoneChanged(
        state: State<*>,
        event: CameraInZoneChangedEvent
    ): State<*> {
        if (event.payload is InZone) {
            val payload =
                getIdleStatePayload(state).setOutOfZoneText(null).setInZone(
                    true
                )
            return stateMachine.buildState(State.builder(state.javaClass).setPayload(payload))
        } else if (event.payload is OutOfZone) {
            val payload =
                getIdleStatePayload(state).setOutOfZoneText(null).setInZone(
                    false
                )
            return stateMachine.buildState(State.builder(state.javaClass).setPayload(payload))
        } else if (event.payload is OutOfPermitted) {
            val outOfPermitted =
                event.payload as OutOfPermitted
            val payload = getIdleStatePayload(state).setOutOfZoneText(outOfPermitted.buttonText)
                .setInZone(false)
            return stateMachine.buildState(State.builder(state.javaClass).setPayload(payload))
        }

        return state
    }

    // Records keyboard visibility on the core payload of idle or proposal payloads. Other payloads
    // are left as they are. The same state class is rebuilt with its payload in every case.
    override fun onKeyboardVisibilityChange(state: State<*>, event: KeyboardVisibilityChangeEvent): State<*> {
        val isVisible = event.payload
        val statePayload = state.payload
        val corePayload = if (statePayload is IdleStatePayload) {
            val idleStatePayload = state.payload as IdleStatePayload
            idleStatePayload.corePayload
        } else if (statePayload is ProposalStatePayload) {
            val proposalStatePayload = state.payload as ProposalStatePayload
            proposalStatePayload.corePayload
        } else null

        corePayload?.keyboardOpen = isVisible

        return buildState(state.javaClass, statePayload)
    }

    // Starts the home flow once the map is ready. An idle state's payload is used; any other state
    // starts from a new one. A missing origin takes the event position and updates the timeslots.
    // Passenger counts are carried over from MapLoadingState. The analytics flow restarts. A
    // deeplink parked during loading is processed now; otherwise the pickup-first or
    // destination-first ready state follows.
    override fun onMapReady(state: State<*>, event: MapReadyEvent): State<*> {
        val idleStatePayload = if (state is IdleState<*>) {
            state.statePayload as IdleStatePayload
        } else {
            IdleStatePayload(CorePayload())
        }

        idleStatePayload.apply {
            // The empty let returns Unit, which is not null, so run executes only when
            // originLatLng is null.
            originLatLng?.let {
            } ?: run {
                originLatLng = event.payload
                timeslotsUseCase.updateLocation(event.payload)
            }
        }

        // Counts set while the map was loading carry over into the idle payload.
        if (state is MapLoadingState) {
            state.payload.apply {
                idleStatePayload.isPlusOneTypesLoadingInTheBackground =
                    isPlusOneTypesLoadingInTheBackground
                idleStatePayload.passengersCount = passengersCount
                idleStatePayload.plusOneTypesItemsCount =
                    plusOneTypesItemsCount
            }
        }

        idleStatePayload.currentMapLocation = event.payload

        // Destination-first flows get the default destination list at once.
        if (getManagersProvider().settingsManager.isDestinationFirst()) {
            idleStatePayload.destinationAddressesSuggestions =
                getPredefinedSuggestions(true, corePayloadOf(state))
        }

        // clear analytics context prior to the proposal flow...
        AnalyticsContext.getInstance().clearAllForAnalyticsLog(ProposalAnalyticsLog::class.java)

        // start the flow
        val requestedPickupDropoffEvent = RequestedPickupDropoffEvent.getFromAnalyticsContext()
        // The flow start time is taken at the moment the map is ready.
        requestedPickupDropoffEvent.flowStartTs = System.currentTimeMillis()
        requestedPickupDropoffEvent.pushToAnalyticsContext()
        val mapReadyState: State<*>? =
            if (state is MapLoadingWithDeeplinkState) {
                val proposalDeeplink = state.getStatePayload().getProposalDeeplink()
                // This return leaves onMapReady at once with the result of handling the deeplink.
                return handleProposalDeeplink(proposalDeeplink, state, idleStatePayload)
            } else {
                if (!getManagersProvider().settingsManager.isDestinationFirst()) {
                    stateMachine.buildState(
                        State.builder(
                            OriginMapReadyAndMovingState::class.java
                        ).setPayload(idleStatePayload)
                    )
                } else {
                    stateMachine.buildState(
                        State.builder(
                            DestinationMapReadyAndMovingState::class.java
                        ).setPayload(idleStatePayload)
                    )
                }
            }
        return mapReadyState!!
    }

    // Applies a POI chosen from the POI view. In origin states it becomes the origin, with
    // timeslots and a set-origin analytics log, and handleManualOriginSelection follows. In
    // destination states it becomes the destination, marked not manually selected and ready for a
    // proposal, in SetDestinationState. Any other state stays.
    override fun handlePoiSelected(state: State<*>, event: PoiSelectedEvent): State<*> {
        val payload: IdleStatePayload = getIdleStatePayload(state)
        val selectedPoi: PoiEntity = event.payload
        val latLng: LatLng = selectedPoi.latLng
        val selectedOrigin: ViaLatLng = LatLngUtils.toViaLatLng(latLng)
        var newState: State<*> = state
        if (state is OriginPoiMarkerSelectedState || state is OriginOnMapPoiMarkerSelectedState ||
        state is SetOriginState) {
            val idleStatePayload: IdleStatePayload = getIdleStatePayload(state)
            val origin = AddressEntity(selectedPoi.title)
            idleStatePayload.setOriginAddress(origin)
            idleStatePayload.setOriginLatLng(selectedOrigin)
            idleStatePayload.setOriginPoiEntity(selectedPoi)

            timeslotsUseCase.onOriginChanged(selectedOrigin)
            val analyticsLog = ClickSetOriginAnalyticsLog()
            analyticsLog.addCurrentLocationParams(selectedOrigin, "poi")
            // The analytics log records the POI as the pickup source through the application-wide
            // AnalyticsManager.
            AnalyticsManager.getInstance(ViaRiderApplication.getInstance()).trackAnalyticsLog(analyticsLog)
            newState = handleManualOriginSelection(state, idleStatePayload, latLng)
        } else if (state is DestinationPoiMarkerSelectedState || state is DestinationOnMapPoiMarkerSelectedState ||
        state is SetDestinationState) {
            payload.setDestinationLatLng(LatLngUtils.toViaLatLng(latLng))
            payload.corePayload.setIsDestinationManuallySelected(false)
            payload.setReadyForProposal(true)
            payload.setDestinationPoiEntity(selectedPoi)
            newState = this.stateMachine.buildState(State.builder(SetDestinationState::class.java).setPayload(payload))
        }
        return newState
    }

    // Returns to SetDestinationState with the current payload, without reuse.
    override fun onDestinationSuggestionsWithDetails(state: State<*>, event: DestinationSuggestionsWithDetailsEvent): State<*> {
        return this.stateMachine.buildState(State.builder(SetDestinationState::class.java).setPayload(getIdleStatePayload(state))
                .setReuseLastState(false))
    }

    // Rebuilds the current class with reuse and no new payload.
    override fun onClickDismissPoiSelectionAnimationCanceled(state: State<*>, event: ClickDismissPoiSelectionAnimationCanceledEvent): State<*> {
        return this.stateMachine.buildState(State.builder(state.javaClass).setReuseLastState(true))
    }

    // Unlike the private resetOrigin used by the legacy reset, this keeps the origin fields and
    // only clears the markers, after tagging the pickup as a map pin.
    override fun resetOrigin(state: State<*>, event: ResetOriginEvent): State<*> {
        val resetOrigin = RequestedPickupDropoffEvent.getFromAnalyticsContext()
        resetOrigin.setPickupSelectionOption("map", "map pin")
        resetOrigin.pushToAnalyticsContext()
        return this.stateMachine.buildState(State.builder(SetOriginState::class.java).setReuseLastState(true).setPayload(getIdleStatePayload(state).clearMarkers()))
    }

    override fun onClickMapMarkerAnimationCanceled(state: State<*>, event: ClickMapMarkerAnimationCanceledEvent): State<*> {
        return this.stateMachine.buildState(State.builder(state.javaClass).setReuseLastState(true))
    }

    override fun requestAddOriginSuggestionToFavorite(state: State<*>, event: ClickAddOriginSuggestionToFavoriteEvent): State<*> {
        val payload: EditIdleAddressStatePayload = editAddressPayloadOf(state)
        val suggestion: SerializableSuggestion = event.payload
        return this.stateMachine.buildState(State.builder(RequestingAddOriginSuggestionToFavoriteAddressPlaceDetailsState::class.java)
                .setPayload(payload.setAddToFavoriteSuggestion(suggestion)).setReuseLastState(false))
    }

    // Returns to the default address step chosen by the drop-off-first setting.
    override fun closeManualSelectionOriginList(state: State<*>, event: ClickManualSelectionOriginListDialogCloseButtonEvent): State<*> {
        return buildIdleState(state)
    }

    // Clears the typed origin text, restores the default origin suggestions and resets POI paging.
    override fun clearOriginAddressInput(state: State<*>, event: ClickClearOriginAddressInputEvent): State<*> {
        val payload: EditIdleAddressStatePayload = editAddressPayloadOf(state)
        payload.setOriginAddressInputText("")

        val corePayload = corePayloadOf(state)
        val predefinedSuggestions: List<SerializableSuggestion> = getPredefinedSuggestions(false, corePayload)
        payload.setOriginAddressesSuggestions(predefinedSuggestions)

        payload.poiPageIndex = 0
        return this.stateMachine.buildState(State.builder(EditOriginAddressState::class.java).setPayload(payload).setReuseLastState(false))
    }

    // Removes one passenger, down to a minimum of one; at one, the same state is returned. With
    // plus-one types enabled, the types picker opens instead. Example: 3 becomes 2 and logs 3 to
    // 2.
    override fun removePassenger(
        currentState: State<*>,
        event: ClickIdleRemovePassengerEvent
    ): State<*> {
        val payload = currentState.getIdleStatePayload()

        return if (getManagersProvider().featureToggleRepository.isPlusOneTypesEnabled) {
            stateMachine.buildState(State.builder(IdleChangePlusOneTypesState::class.java).setPayload(payload))
        } else {
            if (payload.passengersCount > 1) {
                val previousPassengersCount = payload.passengersCount
                val passengersCount = previousPassengersCount - 1
                payload.passengersCount = passengersCount
                trackPassengerCountChanged(passengersCount,
                    previousPassengersCount = previousPassengersCount)
                stateMachine.buildState(State.builder(currentState.javaClass)
                               .setPayload(payload).setReuseLastState(false))
            } else {
                currentState
            }
        }

    }

    // Sets the origin to the map center carried by the event, then continues with
    // handleManualOriginSelection.
    override fun setOrigin(currentState: State<*>, event: ClickSetOriginEvent): State<*> {
        val payload: IdleStatePayload = currentState.getIdleStatePayload()
        val originLoc = event.payload.currentMapLocation.googleStyleLatLng
        payload.originLatLng = LatLngUtils.fromGoogleLatLng(originLoc)
        return handleManualOriginSelection(currentState, payload, originLoc)
    }

    // Applies a geocoded destination address and marks the trip ready.
    // SetOnMapDestinationSelectedState returns to SetDestinationState; other states rebuild their
    // own class without reuse.
    override fun onDestinationGeocodeAddressResponse(
        currentState: State<*>,
        event: DestinationGeocodeAddressResponseEvent
    ): State<*> {
        val payload = currentState.getIdleStatePayload()
        val address = event.payload.address
        payload.destinationAddress = address
        payload.setReadyForProposal(true)

        val activeStateClass: Class<out State<*>?> = currentState.javaClass
        val stateClass: Class<out State<*>?> = if (currentState is SetOnMapDestinationSelectedState) {
            SetDestinationState::class.java
        } else {
            activeStateClass
        }
        return stateMachine.buildState(
            State.builder(stateClass).setPayload(payload).setReuseLastState(false))
    }

    // After an inactive-service dialog, returns to the state saved before the manual selection, or
    // to SetOriginState with reuse when nothing was saved.
    override fun onInactiveManualSelectionOriginDialogButton(
        currentState: State<*>,
        event: ClickInactiveManualSelectionOriginDialogButtonEvent
    ): State<*> {
        val savedState: State<*>? = popSavedManualSelectionState()
        return if (savedState != null) {
            buildState(State.builder(savedState.javaClass).setReuseLastState(true))
        } else {
            stateMachine.buildState(State.builder(SetOriginState::class.java).setReuseLastState(true))
        }
    }

    // Applies a whitelist location as the destination through createDestinationPayload and shows
    // SetDestinationState.
    override fun onDestinationWhitelistSelected(
        previousState: State<*>,
        event: ClickDestinationWhitelistSelectedEvent
    ): State<*> {
        val destinationPayload = createDestinationPayload(previousState,
            event.payload,
            null)
        return buildState(
            State.builder(SetDestinationState::class.java).setPayload(destinationPayload))
    }

    // Opens the on-map picker for the current side with the keyboard closed. From SetOriginState,
    // the origin marker is removed; a set destination keeps its marker in the after-destination
    // variant, and the zone flag follows the map location. From any other state, the destination
    // marker is removed, a set origin keeps its marker, and a trip analytics log is sent.
    override fun onSetOnMap(currentState: State<*>, event: ClickSetOnMapEvent): State<*> {
        val payload = currentState.getIdleStatePayload()
        payload.corePayload.isKeyboardOpen = false
        var newStateClass: Class<out State<*>?>?
        if (currentState is SetOriginState) {
            payload.removeMarker(MarkerType.ORIGIN_MARKER)

            if (payload.destinationLatLng != null) {
                newStateClass = SetOnMapOriginAfterDestinationSetState::class.java
                payload.setMarker(MarkerType.DESTINATION_MARKER,
                    LatLngUtils.toGoogleLatLng(payload.destinationLatLng)!!)
            } else {
                newStateClass = SetOnMapOriginState::class.java
            }
            if (payload.currentMapLocation != null) {
                payload.setInZone(isLocationInZone(payload.currentMapLocation.lat,
                    payload.currentMapLocation.lng))
            }
        } else {
            payload.removeMarker(MarkerType.DESTINATION_MARKER)
            if (payload.originLatLng != null) {
                newStateClass = SetOnMapDestinationAfterOriginSetState::class.java
                payload.setMarker(MarkerType.ORIGIN_MARKER,
                    LatLngUtils.toGoogleLatLng(payload.originLatLng)!!)
            } else {
                newStateClass = SetOnMapDestinationState::class.java
            }
            logTripAnalytics(payload)
        }
        return stateMachine.buildState(
            State.builder(newStateClass)
                .setPayload(payload)
                .setReuseLastState(false))
    }

    // Rebuilds the current state with its own payload, passing true to buildState.
    override fun onRefreshViewModelsFromLegacy(
        currentState: State<*>,
        event: RefreshViewModelsFromLegacyEvent
    ): State<*> = buildState(currentState.javaClass, currentState.payload, true)

    override fun onExitAppDialogPositive(
        currentState: State<*>,
        event: ClickExitAppDialogPositiveEvent
    ): State<*> {
        val payload = currentState.getIdleStatePayload()
        val state = State.builder(IdleExitAppState::class.java).setPayload(payload)
        return stateMachine.buildState(state)
    }

    // Reads the zone flag of idle states; any other state counts as in zone.
    fun isStateInZone(currentState: State<*>): Boolean =
        if (currentState is IdleState) currentState.payload.isInZone else true

    // Handles the manual-selection list for a destination. An inactive service shows a dialog. Two
    // or more locations with isShowManualSelectionAtDropoff set show the list. Otherwise the first
    // location, if any, becomes the destination, and the step follows the drop-off-first setting.
    // Example: three locations without that flag apply the first one; no locations apply none.
    override fun onManualSelectionDestinationResponse(
        state: State<*>,
        event: ManualSelectionDestinationResponseEvent,
    ): State<*> {
        val stateMachine = stateMachine
        val payload =
            getIdleStatePayload(state)

        // Check if the manual selection service is inactive
        if (!event.payload.isServiceActive) {
            payload.manualSelectionInactiveDialogDetails =
                InactiveDialogDetails(
                    event.payload.serviceInactiveErrorHeader,
                    event.payload.serviceInactiveErrorBody,
                )

            return stateMachine.buildState(
                State.builder(ManualSelectionInactiveDestinationState::class.java)
                    .setPayload(payload),
            )
        }

        // More than one manual selection option - show whitelist drop down dialog
        val isManualSelectionLocationsEmpty =
            ListUtils.isEmpty(event.payload.locations)
        if (!isManualSelectionLocationsEmpty && event.payload.locations.size != 1) {
            if (event.payload.isShowManualSelectionAtDropoff) {
                payload.whitelistResponse = event.payload

                return stateMachine.buildState(
                    State.builder(ShowManualSelectionDestinationState::class.java)
                        .setPayload(payload),
                )
            }
        }

        // Otherwise use the first manual selection option, if any, as destination location
        var destinationLocation: ManualSelectionLocation? = null
        if (!isManualSelectionLocationsEmpty) {
            destinationLocation = event.payload.locations[0]
        }

        return this.buildState(
            State.builder(
                if (!getManagersProvider().settingsManager.isDropoffFirst()) SetOriginState::class.java else SetDestinationState::class.java,
            )
                .setPayload(
                    createDestinationPayload(state, destinationLocation, null),
                ),
        )
    }

    // Saves the current state under the timetable key before showing line details, so closing them
    // returns here. SetOriginState maps to the origin variant, and every other state to the
    // destination variant.
    override fun onClickShowLineDetails(
        state: State<*>,
        event: ClickShowLineDetailsEvent,
    ): State<*> {
        stateMachine.savePreviousState(PUBLIC_TRANSPORTATION_TIMETABLE_STATE_KEY, state)

        val nextState =
            stateMachine.buildState(
                State.builder(
                    if (state is SetOriginState) {
                        OriginPoiPublicTransportWithLineDetailsSelectedState::class.java
                    } else {
                        DestinationPoiPublicTransportWithLineDetailsSelectedState::class.java
                    },
                )
                    .setPayload(state.payload),
            )
        return nextState
    }

    // Sets the sheet value to 4 and starts the first address step with listeners forced. A missing
    // map location is taken from a preschedule payload.
    override fun onPickupDropoffBottomStateInit(
        state: State<*>,
        event: PickupDropoffBottomStateInitEvent,
    ): State<*> {
        val payload =
            getIdleStatePayload(state)
        payload.bottomSheetState = 4
        val isPickupFirst = !getManagersProvider().settingsManager.isDropoffFirst()

        // Take the current map location from the preschedule payload when it is missing
        if (payload.currentMapLocation == null) {
            if (state is PrescheduleState) {
                payload.currentMapLocation = (state.payload as PrescheduleStatePayload).currentMapLocation
            }
        }
        return this.buildIdleStateTransition(payload, isPickupFirst, null, true)
    }

    // Settles a cancelled camera move at the camera position. SetDestinationAfterProposalState
    // reloads the destination suggestions and returns to SetDestinationState. The
    // destination-first ready state takes the camera as the origin and then follows the
    // drop-off-first setting, as the map-moving states do. Any other state is returned unchanged.
    override fun onMapMoveCanceled(
        state: State<*>,
        event: MapMoveCanceledEvent,
    ): State<*> {
        val cameraPosition = event.payload as CameraPosition

        val latLng = ViaLatLng(cameraPosition.target.latitude, cameraPosition.target.longitude)
        val payload = getIdleStatePayload(state)
        payload.currentMapLocation = latLng
        // Timeslots get the camera position for every state, including the states returned
        // unchanged below.
        timeslotsUseCase.setCurrentLocation(latLng)

        var nextStateClass: Class<out IdleState<*>?> = SetDestinationState::class.java

        if (state is SetDestinationAfterProposalState) {
            val paySuggestions = this.getPredefinedSuggestions(true, corePayloadOf(state))
            payload.destinationAddressesSuggestions = paySuggestions
        } else if (state.javaClass == DestinationMapReadyAndMovingState::class.java) {
            payload.originLatLng = latLng
            nextStateClass = if (getManagersProvider().settingsManager.isDropoffFirst()) {
                SetDestinationState::class.java
            } else {
                SetOriginState::class.java
            }
        } else if (
            ObjectUtils.isInstanceOfAny(
                state,
                SetOriginMapMovingState::class.java,
                MovingToPreviousOriginLocationState::class.java,
                SetDestinationMapMovingState::class.java,
            )
        ) {
            nextStateClass = if (getManagersProvider().settingsManager.isDropoffFirst()) {
                SetDestinationState::class.java
            } else {
                SetOriginState::class.java
            }
        } else {
            return state
        }

        val newNextState =
            stateMachine.buildState(
                State.builder(nextStateClass)
                    .setReuseLastState(false)
                    .setPayload(payload),
            )
        return newNextState
    }

    // Restarts the destination step. The proposal analytics are cleared and a new flow start time
    // is recorded, while the payload's destination fields are kept.
    override fun onResetDestination(
        state: State<*>,
        event: ResetDestinationEvent,
    ): State<*> {
        val stateMachine = stateMachine
        val payload =
            getIdleStatePayload(state)

        val analyticsContext = AnalyticsContext.getInstance()
        analyticsContext.clearAllForAnalyticsLog(ProposalAnalyticsLog::class.java)
        val data = RequestedPickupDropoffEvent.getFromAnalyticsContext()
        data.flowStartTs = System.currentTimeMillis()
        data.pushToAnalyticsContext()

        return stateMachine.buildState(
            State.builder(SetDestinationState::class.java)
                .setReuseLastState(true)
                .setPayload(payload),
        )
    }
    
    // A failed destination polygon request removes the destination marker and polygon, then shows
    // the error message in the current state class.
    override fun onManualSelectionDestinationError(
        state: State<*>,
        event: ManualSelectionDestinationErrorEvent,
    ): State<*> {
        val payload = getIdleStatePayload(state)
        payload.removeMarker(MarkerType.DESTINATION_MARKER)
        payload.destinationManuallySelectedPolygon = null
        payload.alertDialogPayload = AlertDialogPayload.Builder().setMessage(event.payload.message).build()
        return stateMachine.buildState(
            State.builder(state.javaClass)
                .setPayload(payload),
        )
    }

    // Applies autocomplete results for the destination. The exact SetDestinationState updates its
    // idle payload. Any other state updates its edit payload, keeps its class and stores the
    // result's address type. In both cases, favorites within 300 of the origin are dropped, and
    // the page numbers decide which groups appear.
    override fun onDestinationAddressSuggestionsResponse(
        state: State<*>,
        event: DestinationAddressSuggestionsResponseEvent,
    ): State<*> {
        val payload = event.payload
        return if (state.javaClass == SetDestinationState::class.java) {
            val payloadForSetDestination = getIdleStatePayload(state)

            payloadForSetDestination.setDestinationAddressesSuggestions(
                getSuggestionsForSearchTerm(
                    state,
                    payload.searchTerm,
                    payload.addresses,
                    payload.pois,
                    payloadForSetDestination.originLatLng,
                    300,
                    payload.pageNum,
                    payload.pageTotal,
                ),
            )

            stateMachine.buildState(
                State.builder(SetDestinationState::class.java)
                    .setPayload(payloadForSetDestination)
                    .setReuseLastState(false),
            )
        } else {
            val editAddressPayload = editAddressPayloadOf(state)
            val pageNum = payload.pageNum
            val pageTotal = payload.pageTotal
            val stateClass = if (state is EditDestinationAddressState) {
                EditDestinationAddressState::class.java
            } else {
                state.javaClass
            }

            editAddressPayload.setDestinationAddressesSuggestions(
                getSuggestionsForSearchTerm(
                    state,
                    payload.searchTerm,
                    payload.addresses,
                    payload.pois,
                    editAddressPayload.originLatLng,
                    300,
                    pageNum,
                    pageTotal,
                )
            )

            editAddressPayload.searchAddressType =
                event.payload.addressType
            stateMachine.buildState(
                State.builder(stateClass)
                    .setPayload(editAddressPayload)
                    .setReuseLastState(false),
            )
        }
    }

    override fun onClickDismissPoiSelectionAnimationFinished(
        state: State<*>,
        event: ClickDismissPoiSelectionAnimationFinishedEvent,
    ): State<*> {
        // Without a saved state, the current state is returned unchanged.
        var nextState: State<*> = state
        // Restore the origin from the state saved when the map marker was clicked
        val savedState = stateMachine.popSavedPreviousStateByKey(CLICK_MAP_MARKER_SAVED_STATE_KEY)
        if (savedState != null) {
            // Only the origin fields come from the saved payload; everything else comes from the
            // current state. The saved polygon, read from originManuallySelectedPolygon, replaces
            // originSelectedPolygon only when it is present.
            if (savedState.payload is IdleStatePayload) {
                val nextStateClass = savedState.javaClass

                val nextStatePayload = getIdleStatePayload(state)
                nextStatePayload.originLatLng =
                    (savedState.payload as? IdleStatePayload)?.originLatLng
                nextStatePayload.originAddress =
                    (savedState.payload as? IdleStatePayload)?.originAddress
                nextStatePayload.originFavorite =
                    (savedState.payload as? IdleStatePayload)?.originFavorite
                nextStatePayload.originPoiEntity =
                    (savedState.payload as? IdleStatePayload)?.originPoiEntity

                (savedState.payload as? IdleStatePayload)?.originManuallySelectedPolygon
                    ?.let { nextStatePayload.originSelectedPolygon = it }

                nextState = buildState(nextStateClass, nextStatePayload, false)
            } else {
                // A saved state without an idle payload is rebuilt from its class alone.
                nextState = buildState(savedState.javaClass, true)
            }
        }

        return nextState
    }

    // Swaps every origin field with its destination twin in the editor's payload: address, typed
    // text, selected suggestion, suggestion list, position and marker. The origin values are held
    // in locals first, because the first assignment of each pair overwrites them. The timeslots
    // then follow the new origin, and the swap state for the current editor opens.
    override fun swapOriginAndDestination(
        state: State<*>,
        event: ClickSwapOriginAndDestinationEvent
    ): State<*> {
        val payload = editAddressPayloadOf(state)
        // The swap state is chosen by the current editor: SwapOriginToDestinationState from origin
        // editing, SwapDestinationToOriginState otherwise.
        val nextStateToGo = if (state is EditOriginAddressState) {
            SwapOriginToDestinationState::class.java
        } else {
            SwapDestinationToOriginState::class.java
        }

        val originAddress = payload.originAddress
        val originAddressInputText = payload.getOriginAddressInputText()
        val selectedOriginSuggestion = payload.selectedOriginSuggestion
        val originAddressesSuggestions = payload.originAddressesSuggestions
        val originLatLng = payload.originLatLng
        val originMarker = payload.getMarker(MarkerType.ORIGIN_MARKER)

        payload.originAddress = payload.getDestinationAddress()
        payload.setDestinationAddress(originAddress)
        payload.setOriginAddressInputText(payload.getDestinationAddressInputText())
        payload.setDestinationAddressInputText(originAddressInputText)
        payload.selectedOriginSuggestion = payload.selectedDestinationSuggestion
        payload.selectedDestinationSuggestion = selectedOriginSuggestion
        payload.originAddressesSuggestions = payload.getDestinationAddressesSuggestions()
        payload.setDestinationAddressesSuggestions(originAddressesSuggestions)
        payload.originLatLng = payload.getDestinationLatLng()
        payload.setDestinationLatLng(originLatLng);

        payload.setMarker(MarkerType.ORIGIN_MARKER, payload.getMarker(MarkerType.DESTINATION_MARKER));
        payload.setMarker(MarkerType.DESTINATION_MARKER, originMarker);

        // Example: origin A and destination B before the swap give origin B and destination A, and
        // the timeslots are updated for B.
        timeslotsUseCase.updateOriginLatLng(payload.originLatLng)

        return stateMachine.buildState(
            State.builder(nextStateToGo)
                .setPayload(payload)
        )
    }

    // Applies autocomplete results for the origin. Center and radius are null, so no distance
    // filter is applied, and the page numbers decide which groups appear.
    override fun onOriginAddressSuggestionsResponse(
        state: State<*>,
        event: OriginAddressSuggestionsResponseEvent
    ): State<*> {
        val eventPayload = event.payload
        val currentPage = eventPayload.getPageNum()
        val pagesTotal = eventPayload.getPageTotal()
        val payload = editAddressPayloadOf(state)
        val originAddressesSuggestions = getSuggestionsForSearchTerm(
            state,
            eventPayload.searchTerm,
            eventPayload.addresses,
            eventPayload.pois,
            null,
            null,
            currentPage,
            pagesTotal
        )

        payload.originAddressesSuggestions = originAddressesSuggestions
        payload.searchAddressType = event.payload.addressType
        val nextStateToGo =
            if (state is EditOriginAddressState) EditOriginAddressState::class.java else state.javaClass
        return stateMachine.buildState(
            State.builder(nextStateToGo)
                .setPayload(payload).setReuseLastState(false)
        )
    }

    // Marks the persona as changed and rebuilds the same state class.
    override fun onActivePersonaChanged(
        state: State<*>,
        event: OnActivePersonaChangedEvent
    ): State<*> {
        val payload = getIdleStatePayload(state)
        payload.activePersonaChanged = true
        return buildState(state.javaClass, payload)
    }

    // Shows the enable-location dialog. onClickEnableLocationServicesPositive handles the positive
    // button, and returnToPreviousDifferentState handles the negative one.
    override fun showLocationServicesDialog(
        state: State<*>,
        event: ClickIdleLocationButtonWithGpsTurnedOffEvent
    ): State<*> {
        val newPayload = getIdleStatePayload(state)
        val dialog = AlertDialogPayload.Builder()
            .setMessage(R.string.please_enable_location)
            .setPositiveButtonText(R.string.open_location_settings)
            .setNegativeButtonText(R.string.cancel)
            .setCancelable(false)
            .build()
        (newPayload as IPayloadWithAlertDialog).setAlertDialogPayload(dialog)
        return stateMachine.buildState(
            State.builder(IdleEnableLocationServicesDialogState::class.java)
                .setPayload(newPayload)
        )
    }

    // OK on the timeslots error dialog returns to the machine's previous state.
    override fun returnToPreviousState(
        state: State<*>,
        event: ClickHomeTimeslotsErrorDialogOkEvent
    ): State<*> {
        return getStateMachine().previousState
    }

    // Destination counterpart of onInactiveManualSelectionOriginDialogButton, falling back to
    // SetDestinationState with reuse.
    override fun onInactiveDestinationManualSelection(
        state: State<*>,
        event: ClickInactiveManualSelectionDestinationDialogButtonEvent
    ): State<*> {
        val previousSavedState =
            popSavedManualSelectionState()

        return if (previousSavedState != null) {
            buildState(State.builder(previousSavedState.javaClass).setReuseLastState(true))
        } else {
            getStateMachine().buildState(
                State.builder(SetDestinationState::class.java).setReuseLastState(true)
            )
        }
    }

    // Returns to SetOriginState with the current payload, without reuse.
    override fun openSetOriginState(
        state: State<*>,
        event: OriginSuggestionsWithDetailsEvent
    ): State<*> {
        return stateMachine.buildState(
            State.builder(SetOriginState::class.java).setPayload(getIdleStatePayload(state))
                .setReuseLastState(false)
        )
    }

    // Applies a destination picked from the suggestion list. A valid favorite position inside a
    // polygon leads to manual selection. Outside a polygon, a timetable POI opens its state, an
    // origin inside the permitted polygons continues the destination step, and otherwise origin
    // editing opens. An invalid position requests place details by name, after the current state
    // is saved under the manual-selection key.
    override fun onClickDestinationSuggestion(
        state: State<*>,
        event: ClickDestinationSuggestionEvent
    ): State<*> {

        var nextState: State<*>
        val payload = editAddressPayloadOf(state)
        val selectedSuggestion = event.payload
        payload.selectedDestinationSuggestion = selectedSuggestion
        val favoriteSuggestion =
            SuggestionType.SUGGESTION_TYPE_FAVORITE_ELEMENT == selectedSuggestion.suggestionType
        val placeSuggestion =
            SuggestionType.SUGGESTION_TYPE_PLACE_ELEMENT == selectedSuggestion.suggestionType
        // The validity check runs through resolveOrElse with false as the fallback.
        val hasValidAddress =
            ObjectUtils.resolveOrElse({ selectedSuggestion.isFavoriteLocationValid() }, false)!!
        if (hasValidAddress) {
            // Look up the service polygon containing the favorite location
            val favoriteLocation = selectedSuggestion.serializableFavorite
            payload.destinationFavorite = favoriteLocation
            val favoriteLatLng = favoriteLocation.latLng
            val favoriteLocationLatLng = LatLngUtils.toLatLng(favoriteLatLng)
            val selectedPolygon = servicePolygonUseCase(favoriteLocationLatLng)
            payload.destinationManuallySelectedPolygon = selectedPolygon
            payload.cameraZoomLevel = 17.0f
            // The flag follows the polygon result: true inside a polygon, false outside.
            payload.corePayload.setIsDestinationManuallySelected(selectedPolygon != null)

            val originLatLng = payload.originLatLng
            if (selectedPolygon != null) {
                payload.destinationAddress = AddressEntity(
                    selectedPolygon.label, selectedPolygon.label, selectedPolygon.label)

                payload.removeMarker(MarkerType.DESTINATION_MARKER)

                if (originLatLng != null) {
                    val originLocationLatLng = LatLngUtils.toLatLng(originLatLng)
                    if (originLocationLatLng != null) {
                        payload.setMarker(MarkerType.ORIGIN_MARKER, originLocationLatLng)
                    }
                }

                payload.currentMapLocation = favoriteLatLng
                // Saved for the list-close and inactive-dialog handlers, which pop this key.
                stateMachine.savePreviousState(
                    "via.rider.statemachine.eventhandlers.IdleEventHandler.CLICK_MANUAL_SELECTION_SAVED_STATE_KEY",
                    state)
                nextState = buildState(State
                    .builder(SetOnMapDestinationMovingToManualSelectionState::class.java)
                    .setPayload(payload))
            } else {
                // Proceed without saving
                val name = favoriteLocation.name
                // Favorites and entries without a name show their desc; others show their name.
                val addressTitle = if (favoriteSuggestion || TextUtils.isEmpty(name)) favoriteLocation.desc else name
                payload.destinationAddress = AddressEntity(addressTitle)
                payload.destinationAddress.fullAddress = favoriteLocation.fullAddress
                payload.destinationLatLng = favoriteLatLng
                if (favoriteSuggestion) {
                    payload.corePayload.destinationAddress = toAddressEntity(favoriteLocation)
                }

                // poi implementation - has to be dropoff selection
                if (3 == favoriteLocation.type
                    && favoriteLocationLatLng != null
                ) {
                    RequestedPickupDropoffEvent.getFromAnalyticsContext()
                        .setDropoffSelectionOption("from_list", "poi")

                    val poiEntity = PoiDataRepository.PoiBitmapFactory().getPoiEntity(favoriteLocationLatLng)
                    // This call passes false as a second argument, unlike the one-argument call
                    // used for origins.
                    if (PoiEntityUtils.isPublicTransportWithTimetable(poiEntity, false)) {
                        payload.destinationPoiEntity = poiEntity
                        payload.currentMapLocation = favoriteLatLng

                        val viewModelClass = if (state is SetOnMapInterface) {
                            DestinationOnMapPoiPublicTransportWithTimetableSelectedState::class.java
                        } else {
                            DestinationPoiPublicTransportWithTimetableSelectedState::class.java
                        }
                        return buildState(viewModelClass, payload)
                    }
                }

                // The permitted polygons come from the current service area state of
                // PermittedPolygonsProvider. When none are loaded, the list is empty.
                val permittedArea = PolygonsUpdateDelegateModule.PermittedPolygonsProvider.getInstance()
                    .getServiceAreaState().value
                val currentPermittedPolygons = permittedArea?.polygons ?: emptyList()

                val originLocationCoordinates: LatLng? = if (originLatLng != null) {
                    LatLng(originLatLng.lat, originLatLng.lng)
                } else {
                    null
                }

                // The origin must have an address and a non-empty position inside the current
                // permitted polygons. Then SetDestinationState moves the map to the suggestion,
                // and any other state shows the out-of-zone dialog in destination editing.
                if (payload.originAddress != null
                    && originLocationCoordinates != null
                    && !LatLngUtils.isEmpty(originLocationCoordinates)
                    && LatLngUtils.isInsidePolygons(currentPermittedPolygons, originLocationCoordinates))
                {
                    if (state is SetDestinationState) {
                        nextState = buildState(State
                            .builder(SetDestinationMovingToSuggestionLocationState::class.java)
                            .setPayload(payload))
                    } else {
                        payload.alertDialogPayload = buildOozErrorDialog()
                        nextState = buildState(State
                            .builder(EditDestinationAddressState::class.java)
                            .setPayload(payload))
                    }

                    return nextState
                }

                payload.corePayload.isKeyboardOpen = true

                // Set previous destination as origin inside new views
                val corePayload = corePayloadOf(state)
                // The origin inherits the destination list only when it has no suggestions, no
                // address and no position; after that, the destination list is reset to the
                // defaults.
                if (payload.originAddressesSuggestions == null &&
                    payload.originAddress == null && originLatLng == null) {
                    payload.originAddressesSuggestions = payload.destinationAddressesSuggestions
                }

                payload.destinationAddressesSuggestions = getPredefinedSuggestions(true, corePayload)

                // move state to EditOriginAddressState
                nextState = stateMachine.buildState(State
                    .builder(EditOriginAddressState::class.java)
                    .setPayload(payload))
            }
        } else {
            stateMachine.savePreviousState(
                "via.rider.statemachine.eventhandlers.IdleEventHandler.CLICK_MANUAL_SELECTION_SAVED_STATE_KEY",
                state)
            // The request state gets editAddressPayloadOf(state) with the selected suggestion set
            // through its fluent setter, without reuse.
            nextState = stateMachine.buildState(
                State.builder(RequestingDestinationAddressPlaceDetailsState::class.java)
                    .setPayload(editAddressPayloadOf(state).setSelectedDestinationSuggestion(selectedSuggestion))
                    .setReuseLastState(false)
            )
        }

        return nextState
    }

    //###################################################################################################
    // region Helpers the handlers above share
    //###################################################################################################
    private fun getCurrentFavorites(): List<SerializableFavorite> = repositoriesContainer.favoritesAddressRepository.favorites

    // Drops header rows and keeps only selectable suggestions. mergeOriginAddressSuggestions uses
    // this.
    private fun List<SerializableSuggestion>.toSuggestionList(): List<SerializableSuggestion> =
        filterNot { it.suggestionType in SUGGESTION_HEADER_TYPES }

    // A failed deeplink drops the deeplink and starts the map loading again with an empty payload.
    private fun buildMapLoadingState(state: MapLoadingWithDeeplinkState): State<*> =
        stateMachine.buildState(State.builder(MapLoadingState::class.java).setPayload(IdleStatePayload(CorePayload())))

    // The first address step, as the settings order pickup and drop-off.
    private fun buildDefaultState(state: State<*>): State<*> = stateMachine.buildState(
        State.builder(if (!getManagersProvider().settingsManager.isDropoffFirst()) SetOriginState::class.java else SetDestinationState::class.java)
            .setPayload(getIdleStatePayload(state))
    )

    // Same as buildDefaultState; closeManualSelectionOriginList uses it.
    private fun buildIdleState(state: State<*>): State<*> = buildDefaultState(state)

    // Clears the origin position, address and polygon, then enters SetOriginState. The caller
    // decides whether the last state is reused.
    private fun resetOrigin(state: State<*>, reuseLastState: Boolean): State<*> {
        val payload = getIdleStatePayload(state)
        payload.originLatLng = null
        payload.originAddress = null
        payload.originSelectedPolygon = null
        return stateMachine.buildState(State.builder(SetOriginState::class.java).setPayload(payload).setReuseLastState(reuseLastState))
    }

    // Clears the destination position, address and polygon, then enters SetDestinationState with
    // reuse.
    private fun resetDestination(state: State<*>): State<*> {
        val payload = getIdleStatePayload(state)
        payload.destinationLatLng = null
        payload.destinationAddress = null
        payload.corePayload.destinationManuallySelectedPolygon = null
        return stateMachine.buildState(State.builder(SetDestinationState::class.java).setPayload(payload).setReuseLastState(true))
    }

    // Helpers used by the handlers, and also reachable by other classes through the public
    // members.
    companion object {
        /**
         * Header types removed by toSuggestionList.
         */
        private val SUGGESTION_HEADER_TYPES = setOf(
            SuggestionType.SUGGESTION_TYPE_HEADER_FAVORITE,
            SuggestionType.SUGGESTION_TYPE_HEADER_HISTORY,
            SuggestionType.SUGGESTION_TYPE_HEADER_SUGGESTION,
        )
        /**
         * Shared logger. getIdleStatePayload logs an error to it when a state has no usable
         * payload.
         */
        private val logger = ViaLogger.getLogger(IdleEventHandler::class.java)
        /**
         * The JvmName keeps this extension, which compiles to a method taking a State, from
         * clashing on the JVM with getIdleStatePayload(state: State<*>) below. It throws
         * IllegalStateException with the state's text when the payload is not an IdleStatePayload.
         * Otherwise it returns a new IdleStatePayload built from that payload.
         */
        @JvmName("idleStatePayloadOf")
        private fun State<*>.getIdleStatePayload(): IdleStatePayload {
            val originalPayload = payload as? IdleStatePayload ?: throw IllegalStateException(this.toString())
            return getIdleStatePayload(originalPayload)
        }

        /**
         * Key for the state to return to after a manual selection. The origin, destination and
         * polygon flows save it; popSavedManualSelectionState pops it, and
         * onAddressPlaceDetailsResponse removes it.
         */
        private const val CLICK_MANUAL_SELECTION_SAVED_STATE_KEY =
            "via.rider.statemachine.eventhandlers.IdleEventHandler.CLICK_MANUAL_SELECTION_SAVED_STATE_KEY"

        fun getLogger(): ViaLogger {
            return logger
        }
        /**
         * Key for the state to return to after a WAV toggle. The toolbar handler saves under the
         * same string literal.
         */
        private const val WAV_TOGGLE_SAVED_STATE_KEY =
            "via.rider.statemachine.eventhandlers.IdleEventHandler.WAV_TOGGLE_SAVED_STATE_KEY"

        /**
         * Builds a new IdleStatePayload from the given one, for the extension above.
         */
        private fun getIdleStatePayload(payload: IdleStatePayload): IdleStatePayload {
            return IdleStatePayload(payload)
        }

        // Every helper here returns an IdleStatePayload and never null, whatever state it is given.
        // Falls back to a fresh payload when the state carries neither an idle payload nor a core payload.
        private fun getIdleStatePayload(state: State<*>): IdleStatePayload {
            var statePayload: IdleStatePayload
            // An idle state with an idle payload returns that payload object itself, unlike the
            // extension, which builds a new one. A non-idle state whose payload has a core payload
            // gets a new IdleStatePayload wrapped around that core payload.
            if (IdleState::class.java.isAssignableFrom(state::class.java) &&
                state.payload != null &&
                state.payload is IdleStatePayload
            ) {
                statePayload = state.payload as IdleStatePayload
            } else if (state.payload != null && state.payload is IPayloadWithCore) {
                val corePayload = (state.payload as IPayloadWithCore).corePayload
                statePayload = IdleStatePayload(corePayload)
            } else {
                logger.error("getIdleStatePayload() state was not BaseIdleState")
                val corePayload = CorePayload()
                statePayload = IdleStatePayload(corePayload)
            }
            return statePayload
        }

        /**
         * Builds a destination payload from the state. A whitelist location sets the destination
         * address to polygon label, comma, location label, with the polygon label as the third
         * value, and moves the destination to that location. Otherwise, a given location only
         * moves the destination. The manually-selected flag is true only for a whitelist location.
         * The trip is ready for a proposal except in SetOnMapDestinationState. Example: polygon
         * "Mall" and location "North" give "Mall, North".
         */
        fun createDestinationPayload(
            state: State<*>,
            manualSelectionWhitelist: ManualSelectionLocation?,
            currentLocation: ViaLatLng?
        ): IdleStatePayload {
            val statePayload = getIdleStatePayload(state)
            if (manualSelectionWhitelist != null) {
                val polygonLabel = statePayload.destinationSelectedPolygon.label
                val label = polygonLabel + ", " +
                        manualSelectionWhitelist.label
                statePayload.corePayload.destinationAddress = AddressEntity(
                    label,
                    label,
                    polygonLabel
                )
                statePayload.destinationLatLng = manualSelectionWhitelist.latlng
            } else if (currentLocation != null) {
                statePayload.destinationLatLng = currentLocation
            }
            statePayload.corePayload.setIsDestinationManuallySelected(manualSelectionWhitelist != null)
            statePayload.readyForProposal = state !is SetOnMapDestinationState
            return statePayload
        }
        /**
         * Public key for the state saved before a map marker click. popSavedManualSelectionState
         * falls back to it, and onClickDismissPoiSelectionAnimationFinished pops it.
         */
        const val CLICK_MAP_MARKER_SAVED_STATE_KEY =
                "via.rider.statemachine.eventhandlers.IdleEventHandler.CLICK_MAP_MARKER_SAVED_STATE_KEY"

        /**
         * Returns an idle payload whose dialog shows the exception's message, which may be null.
         */
        fun createErrorPayload(
            state: State<*>,
            event: Event<out Exception>
        ): IdleStatePayload {
            val statePayload = getIdleStatePayload(state)
            statePayload.alertDialogPayload = AlertDialogPayload
                .Builder()
                .setMessage(event.payload?.message)
                .build()
            return statePayload
        }
    }
}
