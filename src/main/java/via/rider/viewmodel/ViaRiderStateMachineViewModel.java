/*
 * Ties every home-screen view model to the one trip state machine and adds shared helpers:
 * signed-in rider and client lookups, city requests, activity-result routing and getters that
 * depend on the current state. On each state entry it turns listed error states, and alerts
 * carried in state payloads, into dialog view actions. The dialog buttons dispatch events back
 * into the same machine. Subclasses take part by implementing ErrorStatesHandler or
 * ViewModelEventHandler and by overriding the request-code lists and handleActivityResult.
 */
package via.rider.viewmodel;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import via.rider.ViaRiderApplication;
import via.rider.account.data_manager.AccountManager;
import via.rider.features.city.CityFeatures;
import via.rider.frontend.entity.auth.WhoAmI;
import via.rider.frontend.entity.clientinfo.ClientInfo;
import via.rider.frontend.entity.location.ViaLatLng;
import via.rider.frontend.request.GetCityRequest;
import via.rider.frontend.response.GetCityResponse;
import via.rider.infra.frontend.listeners.ErrorListener;
import via.rider.infra.frontend.listeners.ResponseListener;
import via.rider.infra.logging.ViaLogger;
import via.rider.repository.repository.RepositoriesContainer;
import via.rider.statemachine.TripStateMachine;
import via.rider.statemachine.events.GetCityResponseEvent;
import via.rider.util.ClientUtil;
import via.rider.util.LastKnownLocationProvider;
import via.rider.util.LatLngUtils;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import via.rider.infra.utils.Supplier;
import via.smvvm.BaseViewModel;
import via.smvvm.ErrorStatesHandler;
import via.smvvm.ViewModelEventHandler;
import via.smvvm.payload.AlertDialogPayload;
import via.smvvm.payload.IPayloadWithAlertDialog;
import via.rider.interfaces.IPayloadWithCore;
import via.rider.statemachine.payload.CorePayload;
import via.smvvm.ViewAction;
import via.rider.dialog.dialogs.DialogBuilder;
import via.rider.infra.frontend.error.APIError;
import via.rider.statemachine.payload.ProposalStatePayload;
import via.statemachine.Event;
import via.statemachine.interfaces.SpecificStateChangeListener;
import via.statemachine.State;
import via.statemachine.StateMachine;

/**
 * Base of the home screen's view models: the rider trip state machine plus the rider's session,
 * repositories and activity results.
 */
public abstract class ViaRiderStateMachineViewModel<S extends State> extends BaseViewModel<S> {
    private static final ViaLogger logger = ViaLogger.getLogger(ViaRiderStateMachineViewModel.class);
    /**
     * The timeout, in milliseconds, passed to every GetCityRequest made here.
     */
    private static final long GET_CITY_TIMEOUT_MILLIS = 30_000L;

    /**
     * Starts false and is changed only through setInForeground.
     */
    private boolean inForeground;

    protected ViaRiderStateMachineViewModel(@NonNull Application application) {
        // Every subclass shares this machine instance, so a dispatch from any of them changes the
        // state that all of them observe.
        super(application, TripStateMachine.getInstance());
    }

    public Context getContext() {
        return getApplication();
    }

    public RepositoriesContainer getRepositoriesContainer() {
        return RepositoriesContainer.getInstance();
    }

    /**
     * This getter and getManagerProvider return the same container as getRepositoriesContainer.
     */
    public RepositoriesContainer getRepositories() {
        return getRepositoriesContainer();
    }

    public RepositoriesContainer getManagerProvider() {
        return getRepositoriesContainer();
    }

    public EventBus getEventBus() {
        return ViaRiderApplication.getInstance().getEventBus();
    }

    public StateMachine dispatcher() {
        return getStateMachine();
    }

    /**
     * An error state that the view model lists is shown as a dialog with the server's message; its buttons dispatch
     * the events the view model names for that state.
     */
    @Override
    public void onStateChanged(State<?> newState, State<?> previousState, SpecificStateChangeListener.StateChangeType stateChangeType) {
        super.onStateChanged(newState, previousState, stateChangeType);
        // Runs only on STATE_ENTERED, and only for a state class the handler lists exactly.
        // contains compares classes by equality, so a subclass of a listed state does not match.
        if (this instanceof ErrorStatesHandler && stateChangeType == SpecificStateChangeListener.StateChangeType.STATE_ENTERED
                && ((ErrorStatesHandler) this).getErrorStates().contains(newState.getClass())) {
            ErrorStatesHandler handler = (ErrorStatesHandler) this;
            // Only a ProposalStatePayload carries the API error. Any other payload, or an error
            // without a message, gets the generic server error text.
            APIError error = newState.getPayload() instanceof ProposalStatePayload ? ((ProposalStatePayload) newState.getPayload()).getApiError() : null;
            // A null positive event still shows the OK button, but clicking it dispatches nothing.
            // A null negative event leaves out the Cancel button.
            Class<? extends Event> positive = handler.getPositiveButtonEvent(newState);
            Class<? extends Event> negative = handler.getNegativeButtonEvent(newState);
            Context context = getApplication();
            DialogBuilder dialog = DialogBuilder.builder()
                    .setMessage(error != null && error.getMessage() != null ? error.getMessage() : context.getString(via.rider.infra.R.string.error_server))
                    .setPositiveButton(context.getString(android.R.string.ok))
                    .setPositiveClickListener((d, which) -> dispatchButtonEvent(positive));
            if (negative != null) {
                dialog.setNegativeButton(context.getString(android.R.string.cancel))
                        .setNegativeClickListener((d, which) -> dispatchButtonEvent(negative));
            }
            // The built dialog travels as the action's data, for the screen to show.
            postViewAction(new ViewAction("show_api_error_action", dialog.build()));
        }
        // The view model that names dialog states also shows the alert a handler put on any other state it enters
        // (a refused profile switch, a failed manual selection): those states have no exit events, so it just closes.
        if (this instanceof ViewModelEventHandler && stateChangeType == SpecificStateChangeListener.StateChangeType.STATE_ENTERED
                && !((ViewModelEventHandler) this).getDialogStateClasses().isEmpty()) {
            // Every entered state goes through here, not only listed dialog states.
            // showDialogState returns at once when the payload carries no alert.
            showDialogState((ViewModelEventHandler) this, newState);
        }
    }

    /**
     * Shows the alert a state's payload carries (its own, else its core payload's) once; the buttons dispatch
     * the exit events the view model names for the state, looked up on the click.
     */
    private void showDialogState(ViewModelEventHandler handler, State<?> state) {
        Object payload = state.getPayload();
        // A payload can carry its own alert, its core payload's alert, or both, and its own alert
        // wins when set.
        IPayloadWithAlertDialog own = payload instanceof IPayloadWithAlertDialog ? (IPayloadWithAlertDialog) payload : null;
        CorePayload core = payload instanceof IPayloadWithCore ? ((IPayloadWithCore) payload).getCorePayload() : null;
        // For example, an own payload with a null alert plus a core payload that has one shows the
        // core alert.
        AlertDialogPayload alert = own != null && own.getAlertDialogPayload() != null ? own.getAlertDialogPayload()
                : core != null ? core.getAlertDialogPayload() : null;
        if (alert == null) {
            return;
        }
        // Both copies are cleared before the dialog is shown, so the same state object does not
        // show its alert a second time.
        if (own != null) {
            own.setAlertDialogPayload(null);
        }
        if (core != null) {
            core.setAlertDialogPayload(null);
        }
        Context context = getApplication();
        // The message falls back from text, to a resource id, to the generic server error, with 0
        // meaning no id. The positive label falls back the same way, to OK.
        DialogBuilder dialog = DialogBuilder.builder()
                .setMessage(alert.getMessage() != null ? alert.getMessage()
                        : context.getString(alert.getMessageResId() != 0 ? alert.getMessageResId() : via.rider.infra.R.string.error_server))
                .setCancelable(alert.isCancelable())
                .setPositiveButton(context.getString(alert.getPositiveButtonResId() != 0 ? alert.getPositiveButtonResId() : android.R.string.ok))
                .setPositiveClickListener((d, which) -> dispatchButtonEvent(handler.getPositiveExitEventClass(state)));
        // A negative button appears only when the alert names a label for it.
        if (alert.getNegativeButtonResId() != 0) {
            dialog.setNegativeButton(context.getString(alert.getNegativeButtonResId()))
                    .setNegativeClickListener((d, which) -> dispatchButtonEvent(handler.getNegativeExitEventClass(state)));
        }
        postViewAction(new ViewAction("show_api_error_action", dialog.build()));
    }

    /**
     * A null class means the button only closes the dialog.
     */
    @SuppressWarnings("unchecked")
    private void dispatchButtonEvent(@Nullable Class<? extends Event> eventClass) {
        if (eventClass != null) {
            // Builds an event of that class with no data attached and dispatches it on the shared
            // machine.
            getStateMachine().dispatch(new Event.Builder(eventClass));
        }
    }

    @Nullable
    public WhoAmI getWhoAmI() {
        // An empty credentials Optional gives null, which callers read as nobody signed in.
        return getRepositoriesContainer().getCredentialsRepository().getCredentials().orElse(null);
    }

    @Nullable
    public WhoAmI getAuth() {
        return getWhoAmI();
    }

    public ClientInfo getClientDetails() {
        return new ClientUtil(getApplication()).getClientInfo();
    }

    public ClientInfo getSession() {
        // Returns the client details, not credentials.
        return getClientDetails();
    }

    @Nullable
    public Long getRiderId() {
        return getRepositoriesContainer().getCredentialsRepository().getRiderId();
    }

    /**
     * Runs the block with the signed-in rider; nothing runs while nobody is signed in.
     */
    public void withWhoAmI(Consumer<WhoAmI> block) {
        WhoAmI whoAmI = getWhoAmI();
        // Without a rider the block is skipped and only a warning is logged, so callers get no
        // error to react to.
        if (whoAmI != null) {
            block.accept(whoAmI);
        } else {
            logger.warning("No signed-in rider, request not sent");
        }
    }

    public void withPersonaRequest(Consumer<WhoAmI> block) {
        withWhoAmI(block);
    }

    public boolean isInForeground() {
        return inForeground;
    }

    public void setInForeground(boolean inForeground) {
        this.inForeground = inForeground;
    }

    /**
     * Request codes whose results MapActivity hands to {@link #onActivityResult}.
     */
    public List<Integer> getActivityRequestCodes() {
        // Request codes come first, then result codes. Duplicates are kept, which does not affect
        // the contains check in onActivityResult.
        List<Integer> codes = new ArrayList<>(getRequestCodes());
        codes.addAll(getActivityResultCodes());
        return codes;
    }

    protected List<Integer> getRequestCodes() {
        return Collections.emptyList();
    }

    protected List<Integer> getActivityResultCodes() {
        return Collections.emptyList();
    }

    /**
     * @return whether the result was handled here
     */
    public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // A code in neither list returns false without calling handleActivityResult, so subclasses
        // only see their own codes.
        return getActivityRequestCodes().contains(requestCode) && handleActivityResult(requestCode, resultCode, data);
    }

    protected boolean handleActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The default for subclasses that handle nothing: the result counts as not handled.
        return false;
    }

    /**
     * The city the rider is in now.
     */
    public Long getCityId() {
        return CityFeatures.get().getCurrentCityId();
    }

    public boolean isCitySelected() {
        return CityFeatures.get().getSelectedCity() != null;
    }

    /**
     * The rider's position decides the city unless a city was picked by hand.
     */
    public boolean isLocationCheckRequired() {
        // For example, with a city picked by hand, isCitySelected is true and no location check is
        // needed.
        return !isCitySelected();
    }

    public void requestCity(@Nullable ViaLatLng location, ResponseListener<GetCityResponse> listener,
                            ErrorListener errorListener, boolean keepCurrentCity) {
        // A null location falls back to currentLocation, which passes the city's default location
        // to LatLngUtils along with the last known location provider.
        ViaLatLng target = location != null ? location : currentLocation();
        // With keepCurrentCity false, the request carries no city id.
        Long currentCityId = keepCurrentCity ? CityFeatures.get().getCurrentCityId() : null;
        new GetCityRequest(target, currentCityId, getClientDetails(), getWhoAmI(), GET_CITY_TIMEOUT_MILLIS,
                listener, errorListener).send();
    }

    /**
     * Asks the backend for the city again and hands the answer to the state machine; the rider's
     * account is then fetched again, as when a city is loaded afresh.
     */
    public void changeCity(long cityId, boolean isCitySelected, boolean keepCurrentCity, boolean silent,
                           boolean isLocationCheckRequired) {
        // The device location is used when a location check is required or no city was picked.
        // Only a hand-picked city with no check required uses the city's default location.
        ViaLatLng location = isLocationCheckRequired || !isCitySelected
                ? currentLocation() : CityFeatures.get().getDefaultLocation();
        // A positive cityId wins. Otherwise the current city is sent when keepCurrentCity is set,
        // else no id. For example, cityId 0 with keepCurrentCity true sends the current city.
        Long currentCityId = cityId > 0 ? Long.valueOf(cityId)
                : keepCurrentCity ? CityFeatures.get().getCurrentCityId() : null;
        new GetCityRequest(location, currentCityId, getClientDetails(), getWhoAmI(), GET_CITY_TIMEOUT_MILLIS,
                response -> {
                    // The state machine gets the response before the account fetch starts.
                    dispatchEventWithData(GetCityResponseEvent.class, response);
                    AccountManager.get().fetchAccount();
                },
                error -> {
                    // A silent call drops the error without logging. Either way nothing is
                    // dispatched, so the state machine does not hear of the failure.
                    if (!silent) {
                        logger.error("Get city failed", error);
                    }
                }).send();
    }

    // The forms below take Kotlin function types: Kotlin callers pass lambdas typed by the state
    // they expect (and explicit type arguments in this order), which the java.util.function forms
    // of BaseViewModel do not accept.

    public <R, T> R ifStateReturnOrElse(Class<? extends T> stateClass, Function1<? super T, ? extends R> function, R orElse) {
        State<?> current = getStateMachine().getState();
        // isInstance is false for a null state, so with no state the call returns orElse.
        return stateClass.isInstance(current) ? function.invoke(stateClass.cast(current)) : orElse;
    }

    public <T, R, O extends R> R ifStateOfAnyReturnOrElse(List<? extends Class<? extends T>> stateClasses,
                                                          Function1<? super T, ? extends R> function, O orElse) {
        State<?> current = getStateMachine().getState();
        // A match with any listed class is enough, so the order of the list does not change the
        // result.
        return isInstanceOfAny(current, stateClasses) ? function.invoke(cast(current)) : orElse;
    }

    public <T> int ifStateOfAnyAndIsNotReturnOrElse(List<? extends Class<? extends T>> stateClasses,
                                                    List<? extends Class<?>> excludedStateClasses,
                                                    Function1<? super S, Integer> function, int orElse) {
        State<?> current = getStateMachine().getState();
        // The state must match an included class and none of the excluded ones. For example,
        // included Base with excluded Sub gives orElse for a Sub state.
        return isInstanceOfAny(current, stateClasses) && !isInstanceOfAny(current, excludedStateClasses)
                ? function.invoke(cast(current)) : orElse;
    }

    @NonNull
    public <T> T resolveOrElseNonNull(Function0<? extends T> supplier, @NonNull T orElse) {
        T value = supplier.invoke();
        // Only a null result is replaced, and the supplier runs once per call.
        return value != null ? value : orElse;
    }

    @NonNull
    public <T> T resolveOrElseNonNull(Supplier<T> supplier, @NonNull T orElse) {
        // Same rule as above, for the infra Supplier type.
        T value = supplier.get();
        return value != null ? value : orElse;
    }

    /**
     * The cast is unchecked, so a wrong type fails only where the caller uses the value.
     */
    @SuppressWarnings("unchecked")
    private static <T> T cast(State<?> state) {
        return (T) state;
    }

    private static boolean isInstanceOfAny(State<?> state, List<? extends Class<?>> classes) {
        for (Class<?> stateClass : classes) {
            // Null entries in the list are skipped instead of throwing.
            if (stateClass != null && stateClass.isInstance(state)) {
                return true;
            }
        }
        return false;
    }

    private ViaLatLng currentLocation() {
        // The default location is read from the city features on each call.
        return LatLngUtils.getCurrentLocation(LastKnownLocationProvider.getInstance(), CityFeatures.get().getDefaultLocation());
    }
}
