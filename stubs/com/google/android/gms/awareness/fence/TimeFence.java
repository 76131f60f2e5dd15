package com.google.android.gms.awareness.fence;

/** Stand-in for TimeFence of the Awareness API (see AwarenessFence). */
public final class TimeFence {
    private TimeFence() {
    }

    public static AwarenessFence inInterval(long startTimeMillis, long stopTimeMillis) {
        return new AwarenessFence("time", startTimeMillis, stopTimeMillis);
    }
}
