package via.statemachine;

/**
 * Marker for the payload objects states carry.
 */
public interface StateInterface {
}
