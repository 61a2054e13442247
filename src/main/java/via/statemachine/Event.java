package via.statemachine;

import androidx.annotation.NonNull;

/**
 * Something that happened, dispatched to the state machine. Subclasses only name the event; the
 * payload is set through {@link Builder}.
 *
 * @param <P> type of the payload the event carries
 */
public abstract class Event<P> {

    private P payload;

    public P getPayload() {
        return payload;
    }

    void setPayload(P payload) {
        this.payload = payload;
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{payload=" + payload + "}";
    }

    public static class Builder<P> {

        private final Class<? extends Event<? extends P>> eventClass;
        private P payload;

        public Builder(Class<? extends Event<? extends P>> eventClass) {
            this.eventClass = eventClass;
        }

        public Builder<P> setPayload(P payload) {
            this.payload = payload;
            return this;
        }

        public Class<? extends Event<? extends P>> getEventClass() {
            return eventClass;
        }

        public P getPayload() {
            return payload;
        }

        /**
         * Instantiates the event class through its no-argument constructor and sets the payload.
         */
        @SuppressWarnings("unchecked")
        public Event<P> build() {
            try {
                java.lang.reflect.Constructor<? extends Event<? extends P>> constructor =
                        eventClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                Event<P> event = (Event<P>) constructor.newInstance();
                event.setPayload(payload);
                return event;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot instantiate event " + eventClass.getName(), e);
            }
        }
    }
}
