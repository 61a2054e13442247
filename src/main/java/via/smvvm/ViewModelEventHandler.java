package via.smvvm;

import java.util.Collections;
import java.util.List;

import via.statemachine.Event;
import via.statemachine.State;

/**
 * Lets a view model name the events its view's generic controls dispatch in a given state: the
 * buttons of the dialogs its states show, the close button, and events to ignore. Null means
 * none.
 */
public interface ViewModelEventHandler {

    /** States shown as a dialog whose buttons dispatch the exit events below. */
    default List<Class<?>> getDialogStateClasses() {
        return Collections.emptyList();
    }

    default Class<? extends Event> getPositiveExitEventClass(State<?> fromState) {
        return null;
    }

    default Class<? extends Event> getNegativeExitEventClass(State<?> fromState) {
        return null;
    }

    /** The event a close control dispatches in the state. */
    default Class<? extends Event> getCloseEventClass(State<?> fromState) {
        return getCloseEventClassDefault(fromState);
    }

    default Class<? extends Event> getCloseEventClassDefault(State<?> fromState) {
        return null;
    }

    /** States in which the view model's controls are active. */
    default List<? extends Class<? extends State>> getSupportedStateClasses() {
        return Collections.emptyList();
    }

    /** The event that leaves the state when its view is done. */
    default Class<? extends Event> getFromStateEvent(State<?> fromState) {
        return null;
    }

    /** An event not to dispatch in the state. */
    default Class<? extends Event> getIgnoredEvent(State<?> fromState) {
        return null;
    }

    /** The result handed back when the event leaves the state. */
    default Object getTransitionResult(State<?> fromState, Class<? extends Event> fromEvent) {
        return null;
    }
}
