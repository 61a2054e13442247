package via.statemachine;

import androidx.annotation.NonNull;

/**
 * A state of a {@link StateMachine}. Subclasses only name the state; instances are made by
 * {@link StateMachine#buildState(Builder)} from a {@link Builder}.
 *
 * @param <P> type of the payload the state carries
 */
public abstract class State<P> {

    private P payload;
    /** Set by the machine while the state waits to be entered; see StateMachine#buildState. */
    boolean rebuilt;
    boolean forceNotifyListeners;

    public P getPayload() {
        return payload;
    }

    /**
     * Same object as {@link #getPayload()}.
     */
    public P getStatePayload() {
        return payload;
    }

    @SuppressWarnings("unchecked")
    void setPayload(Object payload) {
        this.payload = (P) payload;
    }

    /**
     * This state carrying a snapshot of its payload, or the state itself when the payload keeps none.
     */
    @SuppressWarnings("unchecked")
    State<P> snapshot() {
        Object copy = payload instanceof StateInterface ? ((StateInterface) payload).snapshot() : payload;
        if (copy == payload) {
            return this;
        }
        State<P> state = (State<P>) builder(getClass()).newInstance();
        state.setPayload(copy);
        return state;
    }

    public static <S extends State> Builder<S> builder(Class<? extends S> stateClass) {
        return new Builder<>(stateClass);
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{payload=" + payload + "}";
    }

    public static class Builder<S extends State> {

        private final Class<? extends S> stateClass;
        private Object payload;
        private boolean payloadSet;
        private boolean reuseLastState = true;
        private boolean forceNotifyListeners;

        Builder(Class<? extends S> stateClass) {
            this.stateClass = stateClass;
        }

        public Builder<S> setPayload(Object payload) {
            this.payload = payload;
            this.payloadSet = true;
            return this;
        }

        /**
         * With reuse (the default) the machine hands back the last state of exactly this class in
         * its history instead of a new instance.
         */
        public Builder<S> setReuseLastState(boolean reuseLastState) {
            this.reuseLastState = reuseLastState;
            return this;
        }

        /**
         * Listeners are told of the state even when it is the current one and its payload is
         * unchanged.
         */
        public Builder<S> setForceNotifyListeners(boolean forceNotifyListeners) {
            this.forceNotifyListeners = forceNotifyListeners;
            return this;
        }

        public Class<? extends S> getStateClass() {
            return stateClass;
        }

        public Object getPayload() {
            return payload;
        }

        public boolean isPayloadSet() {
            return payloadSet;
        }

        public boolean isReuseLastState() {
            return reuseLastState;
        }

        public boolean isForceNotifyListeners() {
            return forceNotifyListeners;
        }

        S newInstance() {
            try {
                java.lang.reflect.Constructor<? extends S> constructor = stateClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot instantiate state " + stateClass.getName(), e);
            }
        }
    }
}
