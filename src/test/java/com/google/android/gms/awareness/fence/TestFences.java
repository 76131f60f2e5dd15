package com.google.android.gms.awareness.fence;

import android.app.PendingIntent;
import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/** Test-only access to the Awareness stand-in's fences: read them, send an event, clear them. */
public final class TestFences {
    private TestFences() {
    }

    /** Registered fences by key, each as its description. */
    public static synchronized Map<String, String> registered() {
        Map<String, String> fences = new LinkedHashMap<>();
        for (Map.Entry<String, Object[]> e : RegisteredFences.registered.entrySet())
            fences.put(e.getKey(), e.getValue()[0].toString());
        return fences;
    }

    public static boolean send(Context context, String fenceKey, int state) throws PendingIntent.CanceledException {
        return RegisteredFences.sendEvent(context, fenceKey, state);
    }

    public static synchronized void clear() {
        RegisteredFences.registered.clear();
    }
}
