// Stand-in for com.zendesk.logger.Logger of the Zendesk Support SDK (help centre), which no registry
// here serves: whether the SDK logs.
package com.zendesk.logger;

public final class Logger {
    private static boolean loggable;

    private Logger() {
    }

    public static void setLoggable(boolean loggable) {
        Logger.loggable = loggable;
    }

    public static boolean isLoggable() {
        return loggable;
    }
}
