/*
 * Unchecked exception that keeps the clashing state and event and appends their simple class names
 * to the message, writing null for a missing one: message "bad" with a null event becomes "bad
 * [state=X, event=null]".
 */
package via.statemachine.exceptions;

import via.statemachine.Event;
import via.statemachine.State;

/**
 * Thrown when an event reaches a state that does not accept it.
 */
public class IllegalEventInStateException extends RuntimeException {

    private final State<?> state;
    private final Event<?> event;

    public IllegalEventInStateException(State<?> state, Event<?> event, String message) {
        super(message + " [state=" + (state == null ? null : state.getClass().getSimpleName())
                + ", event=" + (event == null ? null : event.getClass().getSimpleName()) + "]");
        this.state = state;
        this.event = event;
    }

    public State<?> getState() {
        return state;
    }

    public Event<?> getEvent() {
        return event;
    }
}
