package via.statemachine.interfaces;

import via.statemachine.State;

/**
 * Notified only of changes that enter, update or leave states of {@link #getType()}.
 */
public interface SpecificStateChangeListener<T extends State> {

    enum StateChangeType {
        /** The new state is of the listened type and differs from the previous state. */
        STATE_ENTERED,
        /** The previous state was of the listened type and the new one is not. */
        STATE_EXITED,
        /** The same state instance was built again, usually with a changed payload. */
        PAYLOAD_CHANGED
    }

    Class<T> getType();

    void onStateChanged(State<?> newState, State<?> previousState, StateChangeType stateChangeType);
}
