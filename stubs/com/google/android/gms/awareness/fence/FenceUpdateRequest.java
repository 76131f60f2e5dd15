package com.google.android.gms.awareness.fence;

import android.app.PendingIntent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for FenceUpdateRequest of the Awareness API (see AwarenessFence): fences to add under
 * their keys, with the PendingIntent that hears of them, and keys to remove. FenceClient applies it
 * to the fences of the process (RegisteredFences).
 */
public interface FenceUpdateRequest {

    class Builder {
        private final List<Runnable> updates = new ArrayList<>();

        public Builder addFence(String fenceKey, AwarenessFence fence, PendingIntent pendingIntent) {
            updates.add(() -> RegisteredFences.add(fenceKey, fence, pendingIntent));
            return this;
        }

        public Builder removeFence(String fenceKey) {
            updates.add(() -> RegisteredFences.remove(fenceKey));
            return this;
        }

        public FenceUpdateRequest build() {
            return new Request(new ArrayList<>(updates));
        }
    }

    /** The request as FenceClient runs it. */
    final class Request implements FenceUpdateRequest, Runnable {
        private final List<Runnable> updates;

        private Request(List<Runnable> updates) {
            this.updates = updates;
        }

        @Override
        public void run() {
            for (Runnable update : updates)
                update.run();
        }
    }
}
