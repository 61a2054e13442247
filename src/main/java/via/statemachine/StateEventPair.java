/*
 * Ties a state class to an event class; StateMachine tests each pair listed for an event with
 * matches before it invokes the handler.
 */
package via.statemachine;

import androidx.annotation.NonNull;

/**
 * An event class accepted in every state of a state class (subclasses included).
 */
public class StateEventPair {

    private final Class<? extends State> stateClass;
    private final Class<? extends Event> eventClass;

    public StateEventPair(Class<? extends State> stateClass, Class<? extends Event> eventClass) {
        this.stateClass = stateClass;
        this.eventClass = eventClass;
    }

    public Class<? extends State> getStateClass() {
        return stateClass;
    }

    public Class<? extends Event> getEventClass() {
        return eventClass;
    }

    public boolean matches(State<?> state, Event<?> event) {
        // The state is tested with isInstance, so subclasses match and null never does, while the
        // event class must be exactly equal.
        return stateClass.isInstance(state) && eventClass == event.getClass();
    }

    @NonNull
    @Override
    public String toString() {
        return stateClass.getSimpleName() + " + " + eventClass.getSimpleName();
    }
}
