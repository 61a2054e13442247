package via.smvvm;

/**
 * Marks states that change no UI: views and view models skip them.
 */
public interface SilentStateMarker {
}
