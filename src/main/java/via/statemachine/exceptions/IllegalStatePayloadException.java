package via.statemachine.exceptions;

/**
 * Thrown when a state carries a payload of another type than the one its handler needs.
 */
public class IllegalStatePayloadException extends RuntimeException {

    private final Class<?> stateClass;
    private final Object payload;

    public IllegalStatePayloadException(Class<?> stateClass, Object payload, String message) {
        super(message + " [state=" + stateClass.getSimpleName()
                + ", payload=" + (payload == null ? null : payload.getClass().getSimpleName()) + "]");
        this.stateClass = stateClass;
        this.payload = payload;
    }

    public Class<?> getStateClass() {
        return stateClass;
    }

    public Object getPayload() {
        return payload;
    }
}
