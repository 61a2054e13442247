package via.smvvm;

import androidx.annotation.NonNull;

/**
 * A one-off instruction from a view model to its view, identified by name.
 */
public class ViewAction {

    private final String name;
    private final Object payload;
    private boolean consumed;

    public ViewAction(@NonNull String name) {
        this(name, null);
    }

    public ViewAction(@NonNull String name, Object payload) {
        this.name = name;
        this.payload = payload;
    }

    @NonNull
    public String getName() {
        return name;
    }

    /**
     * Records that the action was carried out.
     */
    public void markConsumed() {
        consumed = true;
    }

    public Object getPayload() {
        return payload;
    }

    @NonNull
    @Override
    public String toString() {
        return "ViewAction{" + name + ", payload=" + payload + "}";
    }
}
