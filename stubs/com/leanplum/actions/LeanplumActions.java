// Stands in for com.leanplum.actions.LeanplumActions of Leanplum's SDK 7 (leanplum-core 7.x), which
// no registry here serves (leanplum-core is served up to 5.4.0, which has no message queue API):
// pausing the in-app message queue and showing the messages held back meanwhile. Here it keeps the
// paused state; no in-app messages exist, so none are held back.
package com.leanplum.actions;

public final class LeanplumActions {
    private static volatile boolean queuePaused;

    private LeanplumActions() {
    }

    public static void setQueuePaused(boolean paused) {
        queuePaused = paused;
    }

    public static void triggerDelayedMessages() {
    }
}
