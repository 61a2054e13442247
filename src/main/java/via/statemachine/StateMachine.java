package via.statemachine;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;
import via.statemachine.analytics.EventAnalyticsLog;
import via.statemachine.analytics.StateAnalyticsLog;
import via.statemachine.annotations.AutoEventAnalytics;
import via.statemachine.annotations.AutoEventHandler;
import via.statemachine.annotations.AutoStateAnalytics;
import via.statemachine.exceptions.IllegalEventInStateException;
import via.statemachine.interfaces.Cancelable;
import via.statemachine.interfaces.SpecificStateChangeListener;
import via.statemachine.interfaces.SpecificStateChangeListener.StateChangeType;
import via.statemachine.interfaces.StateChangeListener;

/**
 * Holds the current state and moves between states as events are dispatched. Events are handled on
 * the main thread.
 * <p>
 * Handlers are plain objects annotated with {@link AutoEventHandler}. For each dispatched event the
 * machine calls, on a handler registered for the event's class, its method
 * {@code (State, <event class>) -> State}; the returned state becomes the current one. Events
 * dispatched while an event is being handled (by a handler or a listener) are queued and handled
 * afterwards, in order.
 * <p>
 * A handler rejects an event with {@link IllegalEventInStateException}: when it declares
 * {@link StateEventPair}s for the event and none matches the current state, or when its method
 * throws it. Handlers listing the same event are tried in registration order until one accepts
 * it. When none does (or none is registered) the event is rejected: the state stays unchanged and
 * the exception goes to {@link #onIllegalEvent(IllegalEventInStateException)}.
 */
public class StateMachine {

    private static final String TAG = "StateMachine";
    private static final int MAX_HISTORY_SIZE = 50;

    private State<?> state;
    private State<?> previousState;
    /** Oldest first; the current state is the last element. */
    private final LinkedList<State<?>> history = new LinkedList<>();
    private final Map<String, State<?>> savedStates = new HashMap<>();

    private final List<Object> handlers = new ArrayList<>();
    private final Map<Class<?>, List<Object>> handlersByEvent = new LinkedHashMap<>();
    private final Map<String, Method> handlerMethods = new HashMap<>();
    private final Map<Class<?>, List<Class<? extends EventAnalyticsLog>>> eventAnalyticsLogs = new HashMap<>();
    private final Map<Class<?>, List<Class<? extends StateAnalyticsLog>>> stateAnalyticsLogs = new LinkedHashMap<>();

    private final CopyOnWriteArrayList<StateChangeListener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<SpecificStateChangeListener<?>> specificListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Consumer<Event<?>>> eventListeners = new CopyOnWriteArrayList<>();

    private final MutableStateFlow<State<?>> stateFlow;
    private final MutableLiveData<State<?>> stateLiveData = new MutableLiveData<>();

    private final ArrayDeque<Event<?>> pendingEvents = new ArrayDeque<>();
    private boolean dispatching;

    public StateMachine(@NonNull State.Builder<?> initialState) {
        State<?> initial = newState(initialState);
        stateFlow = StateFlowKt.MutableStateFlow(initial);
        setInitialState(initial);
    }

    // region handlers and analytics

    /**
     * Routes every event class listed in the handler's {@link AutoEventHandler} to it. Several
     * handlers may list the same event; they are tried in registration order (see the class doc).
     */
    public synchronized void registerHandler(@NonNull Object handler) {
        AutoEventHandler annotation = findAnnotation(handler.getClass(), AutoEventHandler.class);
        if (annotation == null) {
            throw new IllegalArgumentException(handler.getClass().getName() + " is not annotated with @AutoEventHandler");
        }
        handlers.add(handler);
        for (Class<? extends Event> eventClass : annotation.events()) {
            List<Object> eventHandlers = handlersByEvent.get(eventClass);
            if (eventHandlers == null) {
                eventHandlers = new ArrayList<>();
                handlersByEvent.put(eventClass, eventHandlers);
            }
            eventHandlers.add(handler);
        }
    }

    public synchronized void clearHandlers() {
        handlers.clear();
        handlersByEvent.clear();
        handlerMethods.clear();
    }

    public synchronized boolean hasHandlers() {
        return !handlers.isEmpty();
    }

    public synchronized String getHandlersInfo() {
        StringBuilder info = new StringBuilder("handlers=").append(handlers.size()).append(" [");
        for (int i = 0; i < handlers.size(); i++) {
            if (i > 0) {
                info.append(", ");
            }
            info.append(handlers.get(i).getClass().getSimpleName());
        }
        return info.append("], events=").append(handlersByEvent.size()).toString();
    }

    /**
     * Registers an analytics log class annotated with {@link AutoEventAnalytics} or
     * {@link AutoStateAnalytics}. A new instance of it is made each time it fires.
     */
    public synchronized void registerAnalyticsLog(@NonNull Class<?> logClass) {
        AutoEventAnalytics eventAnalytics = logClass.getAnnotation(AutoEventAnalytics.class);
        if (eventAnalytics != null) {
            for (Class<? extends Event> eventClass : eventAnalytics.events()) {
                addLog(eventAnalyticsLogs, eventClass, logClass.asSubclass(EventAnalyticsLog.class));
            }
        }
        AutoStateAnalytics stateAnalytics = logClass.getAnnotation(AutoStateAnalytics.class);
        if (stateAnalytics != null) {
            for (Class<? extends State> stateClass : stateAnalytics.states()) {
                addLog(stateAnalyticsLogs, stateClass, logClass.asSubclass(StateAnalyticsLog.class));
            }
        }
        if (eventAnalytics == null && stateAnalytics == null) {
            throw new IllegalArgumentException(logClass.getName() + " has no analytics annotation");
        }
    }

    private static <T> void addLog(Map<Class<?>, List<Class<? extends T>>> logs, Class<?> key, Class<? extends T> logClass) {
        List<Class<? extends T>> list = logs.get(key);
        if (list == null) {
            list = new ArrayList<>();
            logs.put(key, list);
        }
        if (!list.contains(logClass)) {
            list.add(logClass);
        }
    }

    // endregion

    // region dispatch

    public void dispatch(@NonNull Event.Builder<?> eventBuilder) {
        dispatch(eventBuilder.build());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void dispatch(@NonNull Class<? extends Event> eventClass) {
        dispatch(new Event.Builder(eventClass).build());
    }

    /**
     * Handles the event on the main thread: right away when called there, otherwise posted to it.
     */
    public void dispatch(@NonNull Event<?> event) {
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper != null && Looper.myLooper() != mainLooper) {
            new Handler(mainLooper).post(() -> dispatchOnCurrentThread(event));
        } else {
            dispatchOnCurrentThread(event);
        }
    }

    private synchronized void dispatchOnCurrentThread(Event<?> event) {
        pendingEvents.add(event);
        if (dispatching) {
            return;
        }
        dispatching = true;
        try {
            Event<?> next;
            while ((next = pendingEvents.poll()) != null) {
                handleEvent(next);
            }
        } finally {
            dispatching = false;
        }
    }

    /**
     * Receives every dispatched event before it is handled, rejected ones included.
     */
    public Cancelable subscribeToEventDispatched(@NonNull Consumer<Event<?>> listener) {
        eventListeners.add(listener);
        return () -> eventListeners.remove(listener);
    }

    private void handleEvent(Event<?> event) {
        for (Consumer<Event<?>> listener : eventListeners) {
            listener.accept(event);
        }
        State<?> current = state;
        // Handlers may change the current payload in place; listeners see it as it was before.
        State<?> before = current == null ? null : current.snapshot();
        try {
            State<?> next = invokeHandler(current, event);
            fireEventAnalytics(current, event);
            if (next != null) {
                moveTo(next, before);
            }
        } catch (IllegalEventInStateException e) {
            onIllegalEvent(e);
        }
    }

    private State<?> invokeHandler(State<?> current, Event<?> event) {
        List<Object> eventHandlers = handlersByEvent.get(event.getClass());
        if (eventHandlers == null || eventHandlers.isEmpty()) {
            throw new IllegalEventInStateException(current, event, "No handler registered for this event");
        }
        IllegalEventInStateException rejection = null;
        for (Object handler : new ArrayList<>(eventHandlers)) {
            try {
                return invokeHandler(handler, current, event);
            } catch (IllegalEventInStateException e) {
                rejection = e;
            }
        }
        throw rejection;
    }

    private State<?> invokeHandler(Object handler, State<?> current, Event<?> event) {
        if (handler instanceof StateEventPairsProvider) {
            List<StateEventPair> pairs = ((StateEventPairsProvider) handler).getHandledStateEventPairs();
            boolean listed = false;
            boolean matched = false;
            for (StateEventPair pair : pairs) {
                if (pair.getEventClass() == event.getClass()) {
                    listed = true;
                    matched |= pair.matches(current, event);
                }
            }
            if (listed && !matched) {
                throw new IllegalEventInStateException(current, event, "Event is not handled in this state");
            }
        }
        Method method = findHandlerMethod(handler, event.getClass());
        try {
            return (State<?>) method.invoke(handler, current, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private Method findHandlerMethod(Object handler, Class<?> eventClass) {
        String key = handler.getClass().getName() + "#" + eventClass.getName();
        Method cached = handlerMethods.get(key);
        if (cached != null) {
            return cached;
        }
        for (Class<?> type = handler.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                Class<?>[] parameters = method.getParameterTypes();
                if (parameters.length == 2 && parameters[1] == eventClass
                        && parameters[0].isAssignableFrom(State.class)
                        && State.class.isAssignableFrom(method.getReturnType())
                        && !method.isBridge()) {
                    method.setAccessible(true);
                    handlerMethods.put(key, method);
                    return method;
                }
            }
        }
        for (Method method : handler.getClass().getMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length == 2 && parameters[1] == eventClass
                    && parameters[0].isAssignableFrom(State.class)
                    && State.class.isAssignableFrom(method.getReturnType())) {
                handlerMethods.put(key, method);
                return method;
            }
        }
        throw new IllegalStateException(handler.getClass().getName() + " declares "
                + eventClass.getSimpleName() + " but has no method (State, " + eventClass.getSimpleName() + ")");
    }

    /**
     * Called with each rejected event; the state stays as it was.
     */
    protected void onIllegalEvent(@NonNull IllegalEventInStateException exception) {
        Log.w(TAG, "Event rejected: " + exception.getMessage());
    }

    // endregion

    // region building and moving between states

    /**
     * Makes the state the builder describes. With reuse on, the most recent state of exactly the
     * builder's class in the history is handed back, with the builder's payload when one was set.
     * A new state without a payload of its own takes the current state's payload. The result
     * becomes current only when a handler returns it (or through {@link #goBack()}).
     */
    @SuppressWarnings("unchecked")
    public synchronized <S extends State> S buildState(@NonNull State.Builder<S> builder) {
        S built = null;
        if (builder.isReuseLastState()) {
            built = (S) findInHistory(builder.getStateClass(), true);
        }
        if (built == null) {
            built = builder.newInstance();
            built.setPayload(builder.isPayloadSet() ? builder.getPayload() : (state != null ? state.getPayload() : null));
        } else if (builder.isPayloadSet()) {
            built.setPayload(builder.getPayload());
        }
        built.rebuilt = true;
        built.forceNotifyListeners = builder.isForceNotifyListeners();
        return built;
    }

    private State<?> newState(State.Builder<?> builder) {
        State<?> created = builder.newInstance();
        created.setPayload(builder.getPayload());
        return created;
    }

    /**
     * Returns to the state before the current one in the history.
     */
    public synchronized void goBack() {
        if (history.size() < 2) {
            return;
        }
        State<?> current = history.removeLast();
        State<?> target = history.getLast();
        previousState = current;
        state = target;
        notifyListeners(target, current, true);
    }

    /**
     * Replaces the state, history and saved states with the given initial state. Listeners are not
     * told; the state flow and live data are.
     */
    public synchronized void reset(@NonNull State.Builder<?> initialState) {
        pendingEvents.clear();
        savedStates.clear();
        setInitialState(newState(initialState));
    }

    private void setInitialState(State<?> initial) {
        history.clear();
        history.add(initial);
        previousState = null;
        state = initial;
        publish(initial);
    }

    private void moveTo(State<?> next, State<?> before) {
        State<?> current = state;
        boolean rebuilt = next.rebuilt;
        boolean force = next.forceNotifyListeners;
        next.rebuilt = false;
        next.forceNotifyListeners = false;
        if (next == current && !rebuilt && !force) {
            return;
        }
        history.remove(next);
        history.add(next);
        while (history.size() > MAX_HISTORY_SIZE) {
            history.removeFirst();
        }
        if (next != current) {
            previousState = current;
        }
        state = next;
        notifyListeners(next, before, next != current);
    }

    private void notifyListeners(State<?> newState, State<?> oldState, boolean entered) {
        publish(newState);
        for (StateChangeListener listener : listeners) {
            listener.onStateChanged(newState, oldState);
        }
        for (SpecificStateChangeListener<?> listener : specificListeners) {
            Class<?> type = listener.getType();
            boolean isNew = type.isInstance(newState);
            boolean wasOld = oldState != null && type.isInstance(oldState);
            if (isNew) {
                listener.onStateChanged(newState, oldState, entered ? StateChangeType.STATE_ENTERED : StateChangeType.PAYLOAD_CHANGED);
            } else if (wasOld) {
                listener.onStateChanged(newState, oldState, StateChangeType.STATE_EXITED);
            }
        }
        if (entered) {
            fireStateAnalytics(newState, oldState);
        }
    }

    private void publish(State<?> newState) {
        stateFlow.setValue(newState);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            stateLiveData.setValue(newState);
        } else {
            stateLiveData.postValue(newState);
        }
    }

    // endregion

    // region analytics

    private void fireEventAnalytics(State<?> previous, Event<?> event) {
        List<Class<? extends EventAnalyticsLog>> logs = eventAnalyticsLogs.get(event.getClass());
        if (logs == null) {
            return;
        }
        for (Class<? extends EventAnalyticsLog> logClass : logs) {
            try {
                instantiate(logClass).log(previous, event);
            } catch (RuntimeException e) {
                Log.e(TAG, "Analytics log " + logClass.getSimpleName() + " failed", e);
            }
        }
    }

    private void fireStateAnalytics(State<?> newState, State<?> previous) {
        for (Map.Entry<Class<?>, List<Class<? extends StateAnalyticsLog>>> entry : stateAnalyticsLogs.entrySet()) {
            if (entry.getKey() != newState.getClass()) {
                continue;
            }
            for (Class<? extends StateAnalyticsLog> logClass : entry.getValue()) {
                try {
                    instantiate(logClass).log(newState, previous);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Analytics log " + logClass.getSimpleName() + " failed", e);
                }
            }
        }
    }

    private static <T> T instantiate(Class<T> type) {
        try {
            java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot instantiate " + type.getName(), e);
        }
    }

    // endregion

    // region listeners and observation

    public void subscribe(@NonNull StateChangeListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void subscribe(@NonNull SpecificStateChangeListener<?> listener) {
        specificListeners.addIfAbsent(listener);
    }

    public void unsubscribeListener(@NonNull StateChangeListener listener) {
        listeners.remove(listener);
    }

    public void unsubscribeListener(@NonNull SpecificStateChangeListener<?> listener) {
        specificListeners.remove(listener);
    }

    public StateFlow<State<?>> getStateFlow() {
        return stateFlow;
    }

    public LiveData<State<?>> getStateLiveData() {
        return stateLiveData;
    }

    // endregion

    // region state queries

    public State<?> getState() {
        return state;
    }

    public State<?> getPreviousState() {
        return previousState;
    }

    /**
     * The most recent state in the history whose class differs from the current state's class.
     */
    public synchronized State<?> getPreviousDifferentState() {
        Iterator<State<?>> iterator = history.descendingIterator();
        while (iterator.hasNext()) {
            State<?> candidate = iterator.next();
            if (candidate.getClass() != state.getClass()) {
                return candidate;
            }
        }
        return null;
    }

    public boolean isStateInstanceOf(@NonNull Class<?> stateClass) {
        return stateClass.isInstance(state);
    }

    public boolean isPreviousStateInstanceOf(@NonNull Class<?> stateClass) {
        return stateClass.isInstance(previousState);
    }

    public boolean isPreviousStateClassEquals(@NonNull Class<?> stateClass) {
        return previousState != null && previousState.getClass() == stateClass;
    }

    /**
     * The most recent state in the history (current state included) that is an instance of the
     * class.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public synchronized <S> S getStateInHistoryByClassType(@NonNull Class<S> stateClass) {
        return (S) findInHistory(stateClass, false);
    }

    /**
     * Drops every state that is an instance of the class from the history, so it is no longer
     * reused or found. The current state stays current.
     */
    public synchronized void removeStateFromHistoryByClassType(@NonNull Class<?> stateClass) {
        ListIterator<State<?>> iterator = history.listIterator();
        while (iterator.hasNext()) {
            State<?> candidate = iterator.next();
            if (candidate != state && stateClass.isInstance(candidate)) {
                iterator.remove();
            }
        }
    }

    private State<?> findInHistory(Class<?> stateClass, boolean exactClass) {
        Iterator<State<?>> iterator = history.descendingIterator();
        while (iterator.hasNext()) {
            State<?> candidate = iterator.next();
            if (exactClass ? candidate.getClass() == stateClass : stateClass.isInstance(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    public <S extends State, R> R resolveForState(@NonNull Class<S> stateClass, @NonNull Function<S, R> resolver, R fallback) {
        State<?> current = state;
        return stateClass.isInstance(current) ? resolver.apply(stateClass.cast(current)) : fallback;
    }

    public <R> R resolveForStates(@NonNull List<Class> stateClasses, @NonNull Function<State, R> resolver, R fallback) {
        State<?> current = state;
        for (Class<?> stateClass : stateClasses) {
            if (stateClass.isInstance(current)) {
                return resolver.apply(current);
            }
        }
        return fallback;
    }

    // endregion

    // region saved states

    public synchronized void savePreviousState(@NonNull String key, @NonNull State<?> savedState) {
        savedStates.put(key, savedState);
    }

    @Nullable
    public synchronized State<?> getSavedPreviousStateByKey(@NonNull String key) {
        return savedStates.get(key);
    }

    @Nullable
    public synchronized State<?> popSavedPreviousStateByKey(@NonNull String key) {
        return savedStates.remove(key);
    }

    public synchronized void removeSavedPreviousStateByKey(@NonNull String key) {
        savedStates.remove(key);
    }

    // endregion

    private static <A extends java.lang.annotation.Annotation> A findAnnotation(Class<?> type, Class<A> annotationClass) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            A annotation = current.getAnnotation(annotationClass);
            if (annotation != null) {
                return annotation;
            }
        }
        return null;
    }

    /**
     * Implemented by handlers that accept some of their events only in given states.
     */
    public interface StateEventPairsProvider {
        List<StateEventPair> getHandledStateEventPairs();
    }
}
