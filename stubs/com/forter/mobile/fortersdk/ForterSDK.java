// Stand-in for com.forter.mobile.fortersdk.ForterSDK of the Forter fraud-prevention SDK, which no
// registry here serves. Tracked actions are recorded in memory, in the order they came.
package com.forter.mobile.fortersdk;

import com.forter.mobile.fortersdk.models.TrackType;

import java.util.ArrayList;
import java.util.List;

public final class ForterSDK {
    private static final ForterSDK instance = new ForterSDK();

    private final List<TrackedAction> trackedActions = new ArrayList<>();

    private ForterSDK() {
    }

    public static ForterSDK getInstance() {
        return instance;
    }

    /**
     * The action stays in this process in the order it came. The SDK reports each tracked action
     * to its fraud-prevention service, while this stub sends nothing.
     */
    public void trackAction(TrackType type, String value) {
        trackedActions.add(new TrackedAction(type, value, System.currentTimeMillis()));
    }

    public List<TrackedAction> getTrackedActions() {
        return new ArrayList<>(trackedActions);
    }

    public static final class TrackedAction {
        private final TrackType type;
        private final String value;
        private final long timestamp;

        TrackedAction(TrackType type, String value, long timestamp) {
            this.type = type;
            this.value = value;
            this.timestamp = timestamp;
        }

        public TrackType getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
