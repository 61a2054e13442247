/*
 * Keeps one process-wide registry of extra parameters keyed by log class, plus a replaceable
 * sender, and merges the two when a log goes out. Callers store parameters with addParametersToLog
 * ahead of time; send copies that class's stored parameters and lays the firing's own over them,
 * so on a shared key the firing's value wins. The registry methods lock on the instance, while the
 * sender lives in a volatile field read without the lock.
 */
package via.statemachine.analytics;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shared by the analytics logs: parameters gathered ahead of time for a log class (added to that
 * log when it fires) and the sender every log goes out through.
 */
public final class AnalyticsContext {

    private static final String TAG = "AnalyticsContext";
    private static final AnalyticsContext INSTANCE = new AnalyticsContext();

    public interface Sender {
        void send(@NonNull String name, @NonNull String type, @NonNull Map<String, String> parameters);
    }

    private final Map<Class<?>, Map<String, String>> parametersByLog = new HashMap<>();
    /**
     * Until setSender is called, each send only writes type, name and parameters to the debug log.
     */
    private volatile Sender sender = (name, type, parameters) -> Log.d(TAG, type + " " + name + " " + parameters);

    private AnalyticsContext() {
    }

    public static AnalyticsContext getInstance() {
        return INSTANCE;
    }

    public void setSender(@NonNull Sender sender) {
        this.sender = sender;
    }

    public synchronized void addParametersToLog(@NonNull Class<?> logClass, @NonNull Map<String, String> parameters) {
        Map<String, String> existing = parametersByLog.get(logClass);
        if (existing == null) {
            existing = new LinkedHashMap<>();
            parametersByLog.put(logClass, existing);
        }
        // A later call for the same class adds new keys and overwrites the values of keys already
        // stored.
        existing.putAll(parameters);
    }

    @NonNull
    public synchronized Map<String, String> getParametersForAnalyticsLog(@NonNull Class<?> logClass) {
        Map<String, String> parameters = parametersByLog.get(logClass);
        // A copy is returned, so callers can change it without touching the registry.
        return parameters == null ? Collections.emptyMap() : new LinkedHashMap<>(parameters);
    }

    public synchronized void clearAllForAnalyticsLog(@NonNull Class<?> logClass) {
        parametersByLog.remove(logClass);
    }

    void send(Class<?> logClass, String name, String type, Map<String, String> parameters) {
        Map<String, String> all = new LinkedHashMap<>(getParametersForAnalyticsLog(logClass));
        all.putAll(parameters);
        sender.send(name, type, all);
    }
}
