package com.google.android.gms.awareness.fence;

import java.util.Arrays;

/** Stand-in for DetectedActivityFence of the Awareness API (see AwarenessFence). */
public final class DetectedActivityFence {
    private DetectedActivityFence() {
    }

    public static AwarenessFence during(int... activityTypes) {
        return new AwarenessFence("activity-during", Arrays.toString(activityTypes));
    }
}
