package com.google.android.gms.awareness.fence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the Awareness stand-in (see AwarenessFence), no API class: the fences registered in this
 * process, by key. There is no sensing; a test (from the test source tree, in this package) may
 * read them and send a fence's event with {@link #sendEvent}, as the device would.
 */
final class RegisteredFences {
    static final Map<String, Object[]> registered = new LinkedHashMap<>();

    private RegisteredFences() {
    }

    static synchronized void add(String fenceKey, AwarenessFence fence, PendingIntent pendingIntent) {
        registered.put(fenceKey, new Object[] {fence, pendingIntent});
    }

    static synchronized void remove(String fenceKey) {
        registered.remove(fenceKey);
    }

    /** Sends the fence's PendingIntent with its state filled in; false when no such fence. */
    static boolean sendEvent(Context context, String fenceKey, int currentState)
            throws PendingIntent.CanceledException {
        Object[] fence;
        synchronized (RegisteredFences.class) {
            fence = registered.get(fenceKey);
        }
        if (fence == null)
            return false;
        Intent state = new Intent()
                .putExtra(FenceState.EXTRA_KEY, fenceKey)
                .putExtra(FenceState.EXTRA_CURRENT, currentState);
        ((PendingIntent) fence[1]).send(context, 0, state);
        return true;
    }
}
