/*
 * Single-method contract for something that can be stopped by calling cancel.
 */
package via.statemachine.interfaces;

public interface Cancelable {
    void cancel();
}
