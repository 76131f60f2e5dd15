package com.google.android.gms.awareness.fence;

import android.content.Intent;

/**
 * Stand-in for FenceState of the Awareness API (see AwarenessFence): the state of a fence as its
 * event intent carries it (filled in by RegisteredFences.sendEvent).
 */
public class FenceState {
    public static final int UNKNOWN = 0;
    public static final int FALSE = 1;
    public static final int TRUE = 2;

    static final String EXTRA_KEY = "com.google.android.gms.awareness.fence.KEY";
    static final String EXTRA_CURRENT = "com.google.android.gms.awareness.fence.CURRENT_STATE";

    private final String fenceKey;
    private final int currentState;

    private FenceState(String fenceKey, int currentState) {
        this.fenceKey = fenceKey;
        this.currentState = currentState;
    }

    /** Null when the intent carries no fence state. */
    public static FenceState extract(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_KEY))
            return null;
        return new FenceState(intent.getStringExtra(EXTRA_KEY), intent.getIntExtra(EXTRA_CURRENT, UNKNOWN));
    }

    public String getFenceKey() {
        return fenceKey;
    }

    public int getCurrentState() {
        return currentState;
    }
}
