package via.statemachine.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

import via.statemachine.State;

/**
 * Logged when the machine enters a state named in the subclass's
 * {@link via.statemachine.annotations.AutoStateAnalytics}. A new instance is made for every
 * firing.
 *
 * @param <S> the state this log reads
 */
public abstract class StateAnalyticsLog<S extends State> {

    private final Map<String, String> parameters = new LinkedHashMap<>();
    private String name;

    public abstract String getName(S newState, State<?> previousState);

    public abstract String getType();

    public boolean isLogAllowed(S newState, State<?> previousState) {
        return true;
    }

    public void addAnalyticsParams(S newState, State<?> previousState) {
    }

    /**
     * The name of the firing in progress, as returned by {@link #getName(State, State)}.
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
    public final void log(State<?> newState, State<?> previousState) {
        S typedState = (S) newState;
        if (!isLogAllowed(typedState, previousState)) {
            return;
        }
        name = getName(typedState, previousState);
        addAnalyticsParams(typedState, previousState);
        AnalyticsContext.getInstance().send(getClass(), name, getType(), parameters);
    }
}
