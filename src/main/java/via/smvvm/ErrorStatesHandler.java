package via.smvvm;

import java.util.List;

import via.statemachine.Event;
import via.statemachine.State;

/**
 * A view model whose error states are shown as dialogs: it lists them and names the event each
 * dialog button dispatches (null for none).
 */
public interface ErrorStatesHandler {

    List<Class<?>> getErrorStates();

    Class<? extends Event> getPositiveButtonEvent(State<?> fromState);

    Class<? extends Event> getNegativeButtonEvent(State<?> fromState);
}
