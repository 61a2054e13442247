/*
 * Declares what an event handler does with each event class of the rider state machine, covering
 * events from the activity, idle, legacy, map, proposal and toolbar packages. Each method takes
 * the current state and one event and returns the next state. Every default body throws
 * IllegalEventInStateException carrying that state, that event and a message naming the event
 * class. A concrete handler overrides only the methods for its own events, and every other method
 * keeps throwing. The method names follow no single pattern, and one name is overloaded for two
 * event types, so the parameter type, not the name, tells which event a method serves.
 */
package via.rider.statemachine.eventhandlers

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
import via.statemachine.StateEventPair
import via.statemachine.StateMachine
import via.statemachine.exceptions.IllegalEventInStateException

/**
 * The methods the state machine calls on a handler, one per event class: `(current state, event)`
 * to the next state. A handler overrides the methods of the events its `@AutoEventHandler` lists;
 * any other method rejects the event with IllegalEventInStateException, which leaves the machine in
 * its current state.
 */
interface StateEventHandler : StateMachine.StateEventPairsProvider {

    /**
     * Events of the handler that are accepted only in states of the paired state class. Events not
     * listed here are accepted in any state and checked by their method.
     */
    override fun getHandledStateEventPairs(): List<StateEventPair> = emptyList()

    /**
     * Destination half of the favourite place-details pair. Its name starts with "handle" while
     * the origin half below starts with "on", so an override must copy each name exactly or it
     * will not compile as an override.
     */
    fun handleAddDestinationToFavoriteAddressPlaceDetailsResponse(state: State<*>, event: AddDestinationToFavoriteAddressPlaceDetailsResponseEvent): State<*> =
        throw IllegalEventInStateException(state, event, "AddDestinationToFavoriteAddressPlaceDetailsResponseEvent is not handled in this state")

    /**
     * Origin half of the pair above. The name drops "Address", which the event class keeps, so
     * search by the event type rather than the method name when looking for its overrides.
     */
    fun onAddOriginToFavoritePlaceDetailsResponse(state: State<*>, event: AddOriginToFavoriteAddressPlaceDetailsResponseEvent): State<*> =
        throw IllegalEventInStateException(state, event, "AddOriginToFavoriteAddressPlaceDetailsResponseEvent is not handled in this state")

    /**
     * The expression body compiles because throw has type Nothing, which Kotlin accepts wherever
     * State<*> is expected. An override returns a real State instead.
     */
    fun onAddedFavoriteFinished(state: State<*>, event: AddedFavoriteFinishedEvent): State<*> =
        throw IllegalEventInStateException(state, event, "AddedFavoriteFinishedEvent is not handled in this state")

    /**
     * General place-details response, a separate type from the two favourite-specific responses
     * above. A handler that overrides only this method still rejects those two.
     */
    fun onAddressPlaceDetailsResponse(state: State<*>, event: AddressPlaceDetailsResponseEvent): State<*> =
        throw IllegalEventInStateException(state, event, "AddressPlaceDetailsResponseEvent is not handled in this state")

    /**
     * The exception receives the current state as well as the event, so a rejection records which
     * state the event arrived in, not just which event it was.
     */
    fun onCameraInZoneChanged(state: State<*>, event: CameraInZoneChangedEvent): State<*> =
        throw IllegalEventInStateException(state, event, "CameraInZoneChangedEvent is not handled in this state")

    /**
     * Persona change has three separate events here: error, request sent and response, plus the
     * legacy persona-changed event. A handler that follows the whole change must override each
     * one, or the step it skips throws.
     */
    fun onChangePersonaError(state: State<*>, event: ChangePersonaErrorEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ChangePersonaErrorEvent is not handled in this state")

    /**
     * This event class has no "Event" suffix. The message literal repeats the class name as
     * declared, so renaming the class does not update the string, and the same holds for every
     * literal in this interface.
     */
    fun onChangePersonaRequestSent(state: State<*>, event: ChangePersonaRequestSent): State<*> =
        throw IllegalEventInStateException(state, event, "ChangePersonaRequestSent is not handled in this state")

    /**
     * Back-button press from the activity package. Any handler that should react to back must
     * override this method, because otherwise the press ends in this throw.
     */
    fun handleClickActivityBackButton(state: State<*>, event: ClickActivityBackButtonEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickActivityBackButtonEvent is not handled in this state")

    /**
     * Override with exactly this parameter type and the override modifier. A method with this name
     * but another event type would only be an overload and would leave this default in place.
     */
    fun onClickAddDestinationSuggestionToFavorite(state: State<*>, event: ClickAddDestinationSuggestionToFavoriteEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickAddDestinationSuggestionToFavoriteEvent is not handled in this state")

    /**
     * Origin counterpart of the method above, named with "request" rather than "on". Only the
     * parameter type ties it to ClickAddOriginSuggestionToFavoriteEvent.
     */
    fun requestAddOriginSuggestionToFavorite(state: State<*>, event: ClickAddOriginSuggestionToFavoriteEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickAddOriginSuggestionToFavoriteEvent is not handled in this state")

    /**
     * Clears the destination input. The origin variant below is named clearOriginAddressInput,
     * without the "on" prefix.
     */
    fun onClickClearDestinationAddressInput(state: State<*>, event: ClickClearDestinationAddressInputEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickClearDestinationAddressInputEvent is not handled in this state")

    /**
     * Because the default throws instead of returning the given state, an undeclared clear-origin
     * click does not look like a successful transition.
     */
    fun clearOriginAddressInput(state: State<*>, event: ClickClearOriginAddressInputEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickClearOriginAddressInputEvent is not handled in this state")

    /**
     * Pairs with onClickShowLineDetails further down. Both default to a throw, so overriding one
     * does not make the other accepted.
     */
    fun handleClickCloseLineDetails(state: State<*>, event: ClickCloseLineDetailsEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickCloseLineDetailsEvent is not handled in this state")

    /**
     * Click on the destination bubble view, a type separate from the plain address-view click that
     * follows. Each needs its own override.
     */
    fun onClickDestinationAddressBubbleView(state: State<*>, event: ClickDestinationAddressBubbleViewEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickDestinationAddressBubbleViewEvent is not handled in this state")

    /**
     * The state parameter is State<*>, so an override that needs a specific state class must check
     * or cast it before reading state-specific data.
     */
    fun onClickDestinationAddressView(state: State<*>, event: ClickDestinationAddressViewEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickDestinationAddressViewEvent is not handled in this state")

    /**
     * Destination out-of-zone button. The origin version, onClickOriginOutOfZoneButton, throws the
     * same way until it is overridden.
     */
    fun onClickDestinationOutOfZoneButton(state: State<*>, event: ClickDestinationOutOfZoneButtonEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickDestinationOutOfZoneButtonEvent is not handled in this state")

    /**
     * Destination suggestion click. The origin twin is onClickOriginSuggestion, while dropoff
     * suggestions have their own event types and methods further down.
     */
    fun onClickDestinationSuggestion(state: State<*>, event: ClickDestinationSuggestionEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickDestinationSuggestionEvent is not handled in this state")

    /**
     * Destination whitelist selection. Its name omits "Click" although the event class keeps it,
     * unlike the origin twin onClickOriginWhitelistSelected.
     */
    fun onDestinationWhitelistSelected(state: State<*>, event: ClickDestinationWhitelistSelectedEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickDestinationWhitelistSelectedEvent is not handled in this state")

    /**
     * Canceled and finished dismiss-POI-selection animations are separate event types, so a
     * handler that expects either outcome must override both.
     */
    fun onClickDismissPoiSelectionAnimationCanceled(state: State<*>, event: ClickDismissPoiSelectionAnimationCanceledEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickDismissPoiSelectionAnimationCanceledEvent is not handled in this state")

    /**
     * Finished half of the dismiss-animation pair. Its message differs from the canceled one only
     * in the event name.
     */
    fun onClickDismissPoiSelectionAnimationFinished(state: State<*>, event: ClickDismissPoiSelectionAnimationFinishedEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickDismissPoiSelectionAnimationFinishedEvent is not handled in this state")

    /**
     * First of two overloads named returnToPreviousState. Kotlin picks between them by the static
     * type of the event argument, and this one takes the negative button of the exit-app dialog.
     */
    fun returnToPreviousState(state: State<*>, event: ClickExitAppDialogNegativeEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickExitAppDialogNegativeEvent is not handled in this state")

    /**
     * Positive button of the same exit-app dialog. It keeps its own name and is not part of the
     * returnToPreviousState overload set.
     */
    fun onExitAppDialogPositive(state: State<*>, event: ClickExitAppDialogPositiveEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickExitAppDialogPositiveEvent is not handled in this state")

    /**
     * Second returnToPreviousState overload, for the OK button of the home timeslots error dialog.
     * Overriding one overload leaves the other throwing.
     */
    fun returnToPreviousState(state: State<*>, event: ClickHomeTimeslotsErrorDialogOkEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickHomeTimeslotsErrorDialogOkEvent is not handled in this state")

    /**
     * Adds a passenger. Removing one goes to removePassenger, which has an unrelated name, and
     * both throw by default.
     */
    fun handleClickIdleAddPassenger(state: State<*>, event: ClickIdleAddPassengerEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickIdleAddPassengerEvent is not handled in this state")

    /**
     * Done event of the plus-one types change. The error event of the same flow is handled by
     * onIdlePlusOneTypesError.
     */
    fun onClickIdleChangePlusOneTypesDone(state: State<*>, event: ClickIdleChangePlusOneTypesDoneEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickIdleChangePlusOneTypesDoneEvent is not handled in this state")

    /**
     * Current-location button click. A press made with GPS turned off arrives as its own event
     * type, at showLocationServicesDialog.
     */
    fun onClickIdleCurrentLocationButton(state: State<*>, event: ClickIdleCurrentLocationButtonEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickIdleCurrentLocationButtonEvent is not handled in this state")

    /**
     * Named returnToPreviousDifferentState, not returnToPreviousState, so it is a separate method
     * rather than a third overload of that name.
     */
    fun returnToPreviousDifferentState(state: State<*>, event: ClickIdleEnableLocationServicesDialogNegativeEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickIdleEnableLocationServicesDialogNegativeEvent is not handled in this state")

    /**
     * Positive button of the enable-location-services dialog. The negative button goes to
     * returnToPreviousDifferentState just above.
     */
    fun onClickEnableLocationServicesPositive(state: State<*>, event: ClickIdleEnableLocationServicesDialogPositiveEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickIdleEnableLocationServicesDialogPositiveEvent is not handled in this state")

    /**
     * Receives the location-button event raised with GPS turned off. The name describes a reaction
     * rather than the event, so its overrides are found by parameter type.
     */
    fun showLocationServicesDialog(state: State<*>, event: ClickIdleLocationButtonWithGpsTurnedOffEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickIdleLocationButtonWithGpsTurnedOffEvent is not handled in this state")

    /**
     * Counterpart of handleClickIdleAddPassenger. Supporting passenger count changes in a state
     * means overriding both methods.
     */
    fun removePassenger(state: State<*>, event: ClickIdleRemovePassengerEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickIdleRemovePassengerEvent is not handled in this state")

    /**
     * Destination button of the inactive manual-selection dialog. The origin twin below orders its
     * name differently.
     */
    fun onInactiveDestinationManualSelection(state: State<*>, event: ClickInactiveManualSelectionDestinationDialogButtonEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickInactiveManualSelectionDestinationDialogButtonEvent is not handled in this state")

    /**
     * Origin button of the inactive manual-selection dialog. Overriding the destination twin does
     * not cover it.
     */
    fun onInactiveManualSelectionOriginDialogButton(state: State<*>, event: ClickInactiveManualSelectionOriginDialogButtonEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickInactiveManualSelectionOriginDialogButtonEvent is not handled in this state")

    /**
     * Close button of the destination manual-selection list. The origin close button goes to
     * closeManualSelectionOriginList.
     */
    fun onClickManualSelectionDestinationListDialogCloseButton(state: State<*>, event: ClickManualSelectionDestinationListDialogCloseButtonEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickManualSelectionDestinationListDialogCloseButtonEvent is not handled in this state")

    /**
     * Close button of the origin manual-selection list. Overriding this alone leaves the
     * destination close button throwing.
     */
    fun closeManualSelectionOriginList(state: State<*>, event: ClickManualSelectionOriginListDialogCloseButtonEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickManualSelectionOriginListDialogCloseButtonEvent is not handled in this state")

    /**
     * A map-marker animation ends either canceled or finished, and each ending is a distinct event
     * type with its own default.
     */
    fun onClickMapMarkerAnimationCanceled(state: State<*>, event: ClickMapMarkerAnimationCanceledEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickMapMarkerAnimationCanceledEvent is not handled in this state")

    /**
     * Finished half of the marker-animation pair. Its name uses "handle" while the canceled half
     * uses "on".
     */
    fun handleMapMarkerAnimationFinished(state: State<*>, event: ClickMapMarkerAnimationFinishedEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickMapMarkerAnimationFinishedEvent is not handled in this state")

    /**
     * Click on a map marker, a type separate from the two marker-animation events above.
     */
    fun handleClickMapMarker(state: State<*>, event: ClickMapMarkerEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickMapMarkerEvent is not handled in this state")

    /**
     * WAV confirmation has a negative and a positive event here, plus the toolbar button event
     * further on, and each is rejected independently.
     */
    fun handleClickNegativeWavConfirmation(state: State<*>, event: ClickNegativeWavConfirmationEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickNegativeWavConfirmationEvent is not handled in this state")

    /**
     * Origin bubble-view click, mirroring onClickDestinationAddressBubbleView.
     */
    fun onClickOriginAddressBubbleView(state: State<*>, event: ClickOriginAddressBubbleViewEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickOriginAddressBubbleViewEvent is not handled in this state")

    /**
     * Origin address-view click, a separate type from the bubble-view click above.
     */
    fun onClickOriginAddressView(state: State<*>, event: ClickOriginAddressViewEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickOriginAddressViewEvent is not handled in this state")

    /**
     * Origin out-of-zone button. Its message and behaviour match the destination version apart
     * from the type.
     */
    fun onClickOriginOutOfZoneButton(state: State<*>, event: ClickOriginOutOfZoneButtonEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickOriginOutOfZoneButtonEvent is not handled in this state")

    /**
     * Origin suggestion click. Adding an origin suggestion to favourites goes to
     * requestAddOriginSuggestionToFavorite instead.
     */
    fun onClickOriginSuggestion(state: State<*>, event: ClickOriginSuggestionEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickOriginSuggestionEvent is not handled in this state")

    /**
     * Origin whitelist selection. Unlike the destination method, its name keeps "Click".
     */
    fun onClickOriginWhitelistSelected(state: State<*>, event: ClickOriginWhitelistSelectedEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickOriginWhitelistSelectedEvent is not handled in this state")

    /**
     * Positive WAV confirmation. Its name drops "Click" although the negative method keeps it.
     */
    fun onPositiveWavConfirmation(state: State<*>, event: ClickPositiveWavConfirmationEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickPositiveWavConfirmationEvent is not handled in this state")

    /**
     * Request to refresh email verification. The finished event has its own default just below.
     */
    fun onClickRefreshEmailVerification(state: State<*>, event: ClickRefreshEmailVerificationEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickRefreshEmailVerificationEvent is not handled in this state")

    /**
     * Finished event of the email-verification refresh. A handler that overrides only the request
     * method still throws here.
     */
    fun onRefreshEmailVerificationFinished(state: State<*>, event: ClickRefreshEmailVerificationFinishedEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickRefreshEmailVerificationFinishedEvent is not handled in this state")

    /**
     * Click on the search-destination view, a type separate from the plain destination
     * address-view click.
     */
    fun handleClickSearchDestinationAddressView(state: State<*>, event: ClickSearchDestinationAddressViewEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickSearchDestinationAddressViewEvent is not handled in this state")

    /**
     * Set-destination click. Its origin counterpart is setOrigin.
     */
    fun onClickSetDestination(state: State<*>, event: ClickSetDestinationEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickSetDestinationEvent is not handled in this state")

    /**
     * Set-on-map click. The event type names neither origin nor destination.
     */
    fun onSetOnMap(state: State<*>, event: ClickSetOnMapEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickSetOnMapEvent is not handled in this state")

    /**
     * Origin set click. The name has no prefix and reads like a setter, but it follows the same
     * state-and-event contract.
     */
    fun setOrigin(state: State<*>, event: ClickSetOriginEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickSetOriginEvent is not handled in this state")

    /**
     * Opens line details. Closing them goes to handleClickCloseLineDetails.
     */
    fun onClickShowLineDetails(state: State<*>, event: ClickShowLineDetailsEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickShowLineDetailsEvent is not handled in this state")

    /**
     * Swap click. Completion arrives as a separate event at
     * handleSwapOriginAndDestinationFinished.
     */
    fun swapOriginAndDestination(state: State<*>, event: ClickSwapOriginAndDestinationEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickSwapOriginAndDestinationEvent is not handled in this state")

    /**
     * WAV button on the toolbar. The update response and error events have their own methods at
     * the end.
     */
    fun onClickToolbarWavButton(state: State<*>, event: ClickToolbarWavButtonEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ClickToolbarWavButtonEvent is not handled in this state")

    /**
     * Deeplink event from the proposal package. A handler that does not override it rejects the
     * deeplink in its state.
     */
    fun handleDeeplinkReceived(state: State<*>, event: DeeplinkReceivedEvent): State<*> =
        throw IllegalEventInStateException(state, event, "DeeplinkReceivedEvent is not handled in this state")

    /**
     * Destination text edited. The origin edit event goes to onOriginAddressInputEdited.
     */
    fun onDestinationAddressInputEdited(state: State<*>, event: DestinationAddressInputEditedEvent): State<*> =
        throw IllegalEventInStateException(state, event, "DestinationAddressInputEditedEvent is not handled in this state")

    /**
     * Request-sent event from the proposal preschedule package. The matching place-details
     * responses are separate event types above.
     */
    fun onDestinationPlaceDetailsRequestSent(state: State<*>, event: DestinationAddressPlaceDetailsRequestSentEvent): State<*> =
        throw IllegalEventInStateException(state, event, "DestinationAddressPlaceDetailsRequestSentEvent is not handled in this state")

    /**
     * Destination suggestions response. The with-details variant goes to
     * onDestinationSuggestionsWithDetails.
     */
    fun onDestinationAddressSuggestionsResponse(state: State<*>, event: DestinationAddressSuggestionsResponseEvent): State<*> =
        throw IllegalEventInStateException(state, event, "DestinationAddressSuggestionsResponseEvent is not handled in this state")

    /**
     * Destination geocode response. The origin response in this interface is
     * OriginAddressResponseEvent.
     */
    fun onDestinationGeocodeAddressResponse(state: State<*>, event: DestinationGeocodeAddressResponseEvent): State<*> =
        throw IllegalEventInStateException(state, event, "DestinationGeocodeAddressResponseEvent is not handled in this state")

    /**
     * Destination suggestions with details. The origin twin is named openSetOriginState.
     */
    fun onDestinationSuggestionsWithDetails(state: State<*>, event: DestinationSuggestionsWithDetailsEvent): State<*> =
        throw IllegalEventInStateException(state, event, "DestinationSuggestionsWithDetailsEvent is not handled in this state")

    /**
     * Dropoff suggestion click, a type separate from ClickDestinationSuggestionEvent.
     */
    fun handleDropoffSuggestionClick(state: State<*>, event: DropoffSuggestionClickEvent): State<*> =
        throw IllegalEventInStateException(state, event, "DropoffSuggestionClickEvent is not handled in this state")

    /**
     * Manual-selection variant of the dropoff suggestion click, with its own default.
     */
    fun onDropoffSuggestionManualSelectionClick(state: State<*>, event: DropoffSuggestionManualSelectionClickEvent): State<*> =
        throw IllegalEventInStateException(state, event, "DropoffSuggestionManualSelectionClickEvent is not handled in this state")

    /**
     * Home timeslots error. The OK button of its dialog goes to the second returnToPreviousState
     * overload.
     */
    fun onHomeTimeslotsError(state: State<*>, event: HomeTimeslotsErrorEvent): State<*> =
        throw IllegalEventInStateException(state, event, "HomeTimeslotsErrorEvent is not handled in this state")

    /**
     * Error of the plus-one types flow, paired with onClickIdleChangePlusOneTypesDone.
     */
    fun onIdlePlusOneTypesError(state: State<*>, event: IdlePlusOneTypesErrorEvent): State<*> =
        throw IllegalEventInStateException(state, event, "IdlePlusOneTypesErrorEvent is not handled in this state")

    /**
     * Keyboard visibility change from the activity package.
     */
    fun onKeyboardVisibilityChange(state: State<*>, event: KeyboardVisibilityChangeEvent): State<*> =
        throw IllegalEventInStateException(state, event, "KeyboardVisibilityChangeEvent is not handled in this state")

    /**
     * The event parameter is nullable here, so callers may pass null. The default still throws,
     * and because this compiles, the exception's event parameter accepts null.
     */
    fun onLegacyResetDropoff(state: State<*>, event: LegacyResetDropoffEvent?): State<*> =
        throw IllegalEventInStateException(state, event, "LegacyResetDropoffEvent is not handled in this state")

    /**
     * Takes the same nullable event parameter as onLegacyResetDropoff, so Kotlin makes an override
     * check for null before reading the event.
     */
    fun onLegacyResetPickup(state: State<*>, event: LegacyResetPickupEvent?): State<*> =
        throw IllegalEventInStateException(state, event, "LegacyResetPickupEvent is not handled in this state")

    /**
     * Destination manual-selection error. The response event goes to the method below.
     */
    fun onManualSelectionDestinationError(state: State<*>, event: ManualSelectionDestinationErrorEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ManualSelectionDestinationErrorEvent is not handled in this state")

    /**
     * Destination manual-selection response, paired with the error method above.
     */
    fun onManualSelectionDestinationResponse(state: State<*>, event: ManualSelectionDestinationResponseEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ManualSelectionDestinationResponseEvent is not handled in this state")

    /**
     * Origin manual-selection error. It is named with "handle", unlike its destination twin.
     */
    fun handleManualSelectionOriginError(state: State<*>, event: ManualSelectionOriginErrorEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ManualSelectionOriginErrorEvent is not handled in this state")

    /**
     * Origin manual-selection response, paired with handleManualSelectionOriginError.
     */
    fun onManualSelectionOriginResponse(state: State<*>, event: ManualSelectionOriginResponseEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ManualSelectionOriginResponseEvent is not handled in this state")

    /**
     * A map move has three event types here: started, canceled and finished. A handler tracking
     * moves needs all three overridden, or the missing one throws.
     */
    fun onMapMoveCanceled(state: State<*>, event: MapMoveCanceledEvent): State<*> =
        throw IllegalEventInStateException(state, event, "MapMoveCanceledEvent is not handled in this state")

    /**
     * Finished map move, distinct from the dropoff-suggestion move below.
     */
    fun onMapMoveFinished(state: State<*>, event: MapMoveFinishedEvent): State<*> =
        throw IllegalEventInStateException(state, event, "MapMoveFinishedEvent is not handled in this state")

    /**
     * Started map move, the first of the three move events.
     */
    fun onMapMoveStarted(state: State<*>, event: MapMoveStartedEvent): State<*> =
        throw IllegalEventInStateException(state, event, "MapMoveStartedEvent is not handled in this state")

    /**
     * Move that ends at a dropoff suggestion, a type separate from the general
     * MapMoveFinishedEvent.
     */
    fun onMapMoveToDropoffSuggestionFinished(state: State<*>, event: MapMoveToDropoffSuggestionFinishedEvent): State<*> =
        throw IllegalEventInStateException(state, event, "MapMoveToDropoffSuggestionFinishedEvent is not handled in this state")

    /**
     * Map-ready event from the map package.
     */
    fun onMapReady(state: State<*>, event: MapReadyEvent): State<*> =
        throw IllegalEventInStateException(state, event, "MapReadyEvent is not handled in this state")

    /**
     * New POI page. Selecting a POI is the separate PoiSelectedEvent.
     */
    fun onNewPoiPage(state: State<*>, event: NewPoiPageEvent): State<*> =
        throw IllegalEventInStateException(state, event, "NewPoiPageEvent is not handled in this state")

    /**
     * Persona change from the legacy package, separate from the toolbar persona events above.
     */
    fun onActivePersonaChanged(state: State<*>, event: OnActivePersonaChangedEvent): State<*> =
        throw IllegalEventInStateException(state, event, "OnActivePersonaChangedEvent is not handled in this state")

    /**
     * Origin text edited, the mirror of onDestinationAddressInputEdited.
     */
    fun onOriginAddressInputEdited(state: State<*>, event: OriginAddressInputEditedEvent): State<*> =
        throw IllegalEventInStateException(state, event, "OriginAddressInputEditedEvent is not handled in this state")

    /**
     * Origin address response.
     */
    fun onOriginAddressResponse(state: State<*>, event: OriginAddressResponseEvent): State<*> =
        throw IllegalEventInStateException(state, event, "OriginAddressResponseEvent is not handled in this state")

    /**
     * Origin suggestions response.
     */
    fun onOriginAddressSuggestionsResponse(state: State<*>, event: OriginAddressSuggestionsResponseEvent): State<*> =
        throw IllegalEventInStateException(state, event, "OriginAddressSuggestionsResponseEvent is not handled in this state")

    /**
     * Origin suggestions with details. The name describes a reaction rather than the event.
     */
    fun openSetOriginState(state: State<*>, event: OriginSuggestionsWithDetailsEvent): State<*> =
        throw IllegalEventInStateException(state, event, "OriginSuggestionsWithDetailsEvent is not handled in this state")

    /**
     * Payment-method click from the toolbar package.
     */
    fun onPaymentMethodClicked(state: State<*>, event: PaymentMethodClickedEvent): State<*> =
        throw IllegalEventInStateException(state, event, "PaymentMethodClickedEvent is not handled in this state")

    /**
     * Persona change response, the last of the toolbar persona events.
     */
    fun onPersonaChangeResponse(state: State<*>, event: PersonaChangeResponseEvent): State<*> =
        throw IllegalEventInStateException(state, event, "PersonaChangeResponseEvent is not handled in this state")

    /**
     * Bottom pickup-dropoff state changed. The init event is a separate type just below.
     */
    fun handlePickupDropoffBottomStateChanged(state: State<*>, event: PickupDropoffBottomStateChangedEvent): State<*> =
        throw IllegalEventInStateException(state, event, "PickupDropoffBottomStateChangedEvent is not handled in this state")

    /**
     * Init of the bottom pickup-dropoff state. Overriding the changed handler does not cover it.
     */
    fun onPickupDropoffBottomStateInit(state: State<*>, event: PickupDropoffBottomStateInitEvent): State<*> =
        throw IllegalEventInStateException(state, event, "PickupDropoffBottomStateInitEvent is not handled in this state")

    /**
     * POI selected, distinct from the new-page event.
     */
    fun handlePoiSelected(state: State<*>, event: PoiSelectedEvent): State<*> =
        throw IllegalEventInStateException(state, event, "PoiSelectedEvent is not handled in this state")

    /**
     * Profile switcher click from the toolbar package.
     */
    fun onProfileSwitcherClicked(state: State<*>, event: ProfileSwitcherClickedEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ProfileSwitcherClickedEvent is not handled in this state")

    /**
     * Legacy refresh of view models, a type separate from the two legacy reset events.
     */
    fun onRefreshViewModelsFromLegacy(state: State<*>, event: RefreshViewModelsFromLegacyEvent): State<*> =
        throw IllegalEventInStateException(state, event, "RefreshViewModelsFromLegacyEvent is not handled in this state")

    /**
     * Destination reset, a type separate from LegacyResetDropoffEvent, which takes a nullable
     * parameter.
     */
    fun onResetDestination(state: State<*>, event: ResetDestinationEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ResetDestinationEvent is not handled in this state")

    /**
     * Origin reset, a type separate from LegacyResetPickupEvent.
     */
    fun resetOrigin(state: State<*>, event: ResetOriginEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ResetOriginEvent is not handled in this state")

    /**
     * Shows origin manual selection before a proposal.
     */
    fun showOriginManualSelectionBeforeProposal(state: State<*>, event: ShowOriginManualSelectionBeforeProposalEvent): State<*> =
        throw IllegalEventInStateException(state, event, "ShowOriginManualSelectionBeforeProposalEvent is not handled in this state")

    /**
     * Completion of the swap started by swapOriginAndDestination.
     */
    fun handleSwapOriginAndDestinationFinished(state: State<*>, event: SwapOriginAndDestinationFinishedEvent): State<*> =
        throw IllegalEventInStateException(state, event, "SwapOriginAndDestinationFinishedEvent is not handled in this state")

    /**
     * First of three permitted-areas update events, each a distinct type with its own override.
     */
    fun onUpdatedPermittedAreasAfterClickToEditOriginAddress(state: State<*>, event: UpdatedPermittedAreasAfterClickToEditOriginAddressEvent): State<*> =
        throw IllegalEventInStateException(state, event, "UpdatedPermittedAreasAfterClickToEditOriginAddressEvent is not handled in this state")

    /**
     * Its name keeps the "Event" suffix, unlike the other two permitted-areas methods.
     */
    fun handleUpdatedPermittedAreasAfterSelectedOriginAddressSuggestionEvent(state: State<*>, event: UpdatedPermittedAreasAfterSelectedOriginAddressSuggestionEvent): State<*> =
        throw IllegalEventInStateException(state, event, "UpdatedPermittedAreasAfterSelectedOriginAddressSuggestionEvent is not handled in this state")

    /**
     * Permitted areas updated during origin editing.
     */
    fun onUpdatedPermittedAreasInEditOriginAddress(state: State<*>, event: UpdatedPermittedAreasInEditOriginAddressEvent): State<*> =
        throw IllegalEventInStateException(state, event, "UpdatedPermittedAreasInEditOriginAddressEvent is not handled in this state")

    /**
     * WAV toggle update error.
     */
    fun onWavToggleUpdateError(state: State<*>, event: WavToggleUpdateErrorEvent): State<*> =
        throw IllegalEventInStateException(state, event, "WavToggleUpdateErrorEvent is not handled in this state")

    /**
     * WAV toggle update response, paired with the error method above.
     */
    fun onWavToggleUpdateResponse(state: State<*>, event: WavToggleUpdateResponseEvent): State<*> =
        throw IllegalEventInStateException(state, event, "WavToggleUpdateResponseEvent is not handled in this state")
}
