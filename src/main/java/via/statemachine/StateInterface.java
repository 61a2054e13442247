package via.statemachine;

/**
 * Marker for the payload objects states carry.
 */
public interface StateInterface {

    /**
     * A copy that later in-place changes to this payload do not reach; listeners get it as the
     * previous state's payload. Payloads that are not changed in place return themselves.
     */
    default Object snapshot() {
        return this;
    }
}
