// Stand-in for io.smooch.core.FcmService of the Smooch (Sunshine Conversations) chat SDK, which no
// registry here serves. It keeps the chat pushes it is handed, in the order they came.
package io.smooch.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FcmService {
    private static final List<Map<String, String>> receivedPushes = new ArrayList<>();

    private FcmService() {
    }

    public static void triggerSmoochNotification(Map<String, String> data, Context context) {
        receivedPushes.add(new HashMap<>(data));
    }

    public static List<Map<String, String>> getReceivedPushes() {
        return new ArrayList<>(receivedPushes);
    }
}
