/*
 * Single-method callback that is handed one value of type T through call.
 */
package via.statemachine.utils;

public interface ActionCallback<T> {
    void call(T value);
}
