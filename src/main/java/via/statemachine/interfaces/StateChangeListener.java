package via.statemachine.interfaces;

import via.statemachine.State;

/**
 * Notified of every state the machine moves to.
 */
public interface StateChangeListener {
    void onStateChanged(State newState, State previousState);
}
