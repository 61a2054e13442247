package via.smvvm;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.databinding.Observable;
import androidx.databinding.PropertyChangeRegistry;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import via.statemachine.Event;
import via.statemachine.State;
import via.statemachine.StateMachine;
import via.statemachine.interfaces.SpecificStateChangeListener;
import via.statemachine.utils.ObjectUtils;

/**
 * A view model that follows the states of type {@code S} of a state machine: it is subscribed from
 * construction until it is cleared, dispatches the view's events, and hands one-off
 * {@link ViewAction}s to its view. It is a data binding {@link Observable}.
 *
 * @param <S> the states this view model listens to
 */
public abstract class BaseViewModel<S extends State> extends AndroidViewModel
        implements SpecificStateChangeListener<S>, Observable {

    private final StateMachine stateMachine;
    private final MutableLiveData<ViewAction> viewActionLiveData = new MutableLiveData<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PropertyChangeRegistry callbacks = new PropertyChangeRegistry();
    private StateChangeType lastStateChangeType;
    private Class<S> type;

    protected BaseViewModel(@NonNull Application application, @NonNull StateMachine stateMachine) {
        super(application);
        this.stateMachine = stateMachine;
        stateMachine.subscribe(this);
    }

    @NonNull
    public StateMachine getStateMachine() {
        return stateMachine;
    }

    /**
     * Resolved from the type argument given for {@code S} by the subclass chain.
     */
    @Override
    public Class<S> getType() {
        if (type == null) {
            type = resolveType();
        }
        return type;
    }

    @SuppressWarnings("unchecked")
    private Class<S> resolveType() {
        Map<TypeVariable<?>, Type> arguments = new HashMap<>();
        for (Class<?> type = getClass(); type != null && type != BaseViewModel.class; type = type.getSuperclass()) {
            Type superType = type.getGenericSuperclass();
            if (superType instanceof ParameterizedType) {
                ParameterizedType parameterized = (ParameterizedType) superType;
                TypeVariable<?>[] variables = ((Class<?>) parameterized.getRawType()).getTypeParameters();
                Type[] actual = parameterized.getActualTypeArguments();
                for (int i = 0; i < variables.length; i++) {
                    Type argument = actual[i];
                    while (argument instanceof TypeVariable && arguments.containsKey(argument)) {
                        argument = arguments.get(argument);
                    }
                    arguments.put(variables[i], argument);
                }
            }
        }
        Type resolved = arguments.get(BaseViewModel.class.getTypeParameters()[0]);
        if (resolved instanceof ParameterizedType) {
            resolved = ((ParameterizedType) resolved).getRawType();
        }
        return resolved instanceof Class ? (Class<S>) resolved : (Class<S>) State.class;
    }

    @Override
    public void onStateChanged(State<?> newState, State<?> previousState, StateChangeType stateChangeType) {
        lastStateChangeType = stateChangeType;
    }

    @Override
    protected void onCleared() {
        stateMachine.unsubscribeListener(this);
        super.onCleared();
    }

    // region state queries

    /**
     * The current state when it is of this view model's type, otherwise null.
     */
    @SuppressWarnings("unchecked")
    public S getCurrentState() {
        State<?> current = stateMachine.getState();
        return getType().isInstance(current) ? (S) current : null;
    }

    public State<?> getPreviousState() {
        return stateMachine.getPreviousState();
    }

    /**
     * Same as {@link #getCurrentState()}.
     */
    public S getState() {
        return getCurrentState();
    }

    /** True when the last change this view model was told of entered a new state. */
    public boolean isStateEntered() {
        return lastStateChangeType == StateChangeType.STATE_ENTERED;
    }

    /** True when the last change this view model was told of was more than a payload change. */
    public boolean isStateChanged() {
        return lastStateChangeType != null && lastStateChangeType != StateChangeType.PAYLOAD_CHANGED;
    }

    public boolean isInState(Class<?> stateClass) {
        return stateClass.isInstance(stateMachine.getState());
    }

    public boolean hasState(Class<?> stateClass) {
        return isInState(stateClass);
    }

    /** True when the current state is of exactly this class. */
    public boolean isCurrentState(Class<?> stateClass) {
        State<?> current = stateMachine.getState();
        return current != null && current.getClass() == stateClass;
    }

    /** True when the previous state is of exactly this class. */
    public boolean isPreviousState(Class<?> stateClass) {
        return stateMachine.isPreviousStateClassEquals(stateClass);
    }

    public <T, R> R ifStateReturnOrElse(Class<T> stateClass, Function<? super T, ? extends R> function, R orElse) {
        State<?> current = stateMachine.getState();
        return stateClass.isInstance(current) ? function.apply(stateClass.cast(current)) : orElse;
    }

    public <T, R> R ifInterfaceReturnOrElse(Class<T> interfaceClass, Function<? super T, ? extends R> function, R orElse) {
        return ifStateReturnOrElse(interfaceClass, function, orElse);
    }

    public <R> R ifStateOfAnyReturnOrElse(List<? extends Class<?>> stateClasses, Function<? super State<?>, ? extends R> function, R orElse) {
        State<?> current = stateMachine.getState();
        return isInstanceOfAny(current, stateClasses) ? function.apply(current) : orElse;
    }

    /**
     * Applies the function when the current state is one of {@code stateClasses} and none of
     * {@code excludedStateClasses}.
     */
    public <R> R ifStateOfAnyAndIsNotReturnOrElse(List<? extends Class<?>> stateClasses, List<? extends Class<?>> excludedStateClasses,
                                                  Function<? super State<?>, ? extends R> function, R orElse) {
        State<?> current = stateMachine.getState();
        return isInstanceOfAny(current, stateClasses) && !isInstanceOfAny(current, excludedStateClasses) ? function.apply(current) : orElse;
    }

    /**
     * Applies the function when the current state is a {@code baseStateClass} and one of
     * {@code stateClasses}.
     */
    public <R> R ifAnyStateReturnOrElse(Class<?> baseStateClass, List<? extends Class<?>> stateClasses,
                                        Function<? super State<?>, ? extends R> function, R orElse) {
        State<?> current = stateMachine.getState();
        return baseStateClass.isInstance(current) && isInstanceOfAny(current, stateClasses) ? function.apply(current) : orElse;
    }

    private static boolean isInstanceOfAny(State<?> state, List<? extends Class<?>> classes) {
        return ObjectUtils.isInstanceOfAny(state, classes.toArray(new Class<?>[0]));
    }

    public <T> T resolveOrElseNonNull(Supplier<T> supplier, T orElse) {
        return ObjectUtils.resolveOrElse(supplier, orElse);
    }

    // endregion

    // region events

    @SuppressWarnings("rawtypes")
    public void sendEvent(Class<? extends Event> eventClass) {
        stateMachine.dispatch(eventClass);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void sendEventWithPayload(Class<? extends Event> eventClass, Object payload) {
        stateMachine.dispatch(new Event.Builder(eventClass).setPayload(payload));
    }

    @SuppressWarnings("rawtypes")
    public void dispatchEvent(Class<? extends Event> eventClass) {
        sendEvent(eventClass);
    }

    @SuppressWarnings("rawtypes")
    public void dispatchEventWithPayload(Class<? extends Event> eventClass, Object payload) {
        sendEventWithPayload(eventClass, payload);
    }

    @SuppressWarnings("rawtypes")
    public void dispatchEventWithData(Class<? extends Event> eventClass, Object data) {
        sendEventWithPayload(eventClass, data);
    }

    @SuppressWarnings("rawtypes")
    public void dispatchState(Class<? extends Event> eventClass, Object payload) {
        sendEventWithPayload(eventClass, payload);
    }

    // endregion

    // region view actions

    public LiveData<ViewAction> getViewActionLiveData() {
        return viewActionLiveData;
    }

    /**
     * Delivers the action to the view on the main thread. Actions posted in a row all arrive, in
     * order.
     */
    public void postViewAction(@NonNull ViewAction viewAction) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            viewActionLiveData.setValue(viewAction);
        } else {
            mainHandler.post(() -> viewActionLiveData.setValue(viewAction));
        }
    }

    public void sendViewAction(@NonNull ViewAction viewAction) {
        postViewAction(viewAction);
    }

    public void dispatchViewAction(@NonNull ViewAction viewAction) {
        postViewAction(viewAction);
    }

    /** True while a view observes this view model's actions. */
    public boolean isUiActive() {
        return viewActionLiveData.hasActiveObservers();
    }

    // endregion

    // region Observable

    @Override
    public void addOnPropertyChangedCallback(Observable.OnPropertyChangedCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void removeOnPropertyChangedCallback(Observable.OnPropertyChangedCallback callback) {
        callbacks.remove(callback);
    }

    public void notifyChange() {
        callbacks.notifyCallbacks(this, 0, null);
    }

    public void notifyPropertyChanged(int fieldId) {
        callbacks.notifyCallbacks(this, fieldId, null);
    }

    // endregion
}
