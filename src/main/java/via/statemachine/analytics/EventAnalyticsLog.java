package via.statemachine.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

import via.statemachine.Event;
import via.statemachine.State;

/**
 * Logged after an event named in the subclass's
 * {@link via.statemachine.annotations.AutoEventAnalytics} has been handled. A new instance is made
 * for every firing.
 *
 * @param <E> the event (or common event supertype) this log reads
 */
public abstract class EventAnalyticsLog<E extends Event> {

    private final Map<String, String> parameters = new LinkedHashMap<>();
    private String name;

    public abstract String getName(State<?> previousState, E event);

    public abstract String getType();

    public boolean isLogAllowed(State<?> previousState, E event) {
        return true;
    }

    public void addAnalyticsParams(State<?> previousState, E event) {
    }

    /**
     * The name of the firing in progress, as returned by {@link #getName(State, Event)}.
     */
    public String getName() {
        return name;
    }

    public void addParameter(String key, String value) {
        parameters.put(key, value);
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    @SuppressWarnings("unchecked")
    public final void log(State<?> previousState, Event<?> event) {
        E typedEvent = (E) event;
        if (!isLogAllowed(previousState, typedEvent)) {
            return;
        }
        name = getName(previousState, typedEvent);
        addAnalyticsParams(previousState, typedEvent);
        AnalyticsContext.getInstance().send(getClass(), name, getType(), parameters);
    }
}
