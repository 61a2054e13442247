package via.rider.util;

import android.content.Context;

/**
 * Describes this client (app and device) to the server.
 */
public class ClientUtil {
    private final Context context;

    public ClientUtil(Context context) {
        this.context = context;
    }
}
