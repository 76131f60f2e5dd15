package com.google.android.gms.awareness;

import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for FenceClient of the Awareness API (see Awareness). */
public class FenceClient {
    FenceClient() {
    }

    /** Applies the request's additions and removals to the fences of the process. */
    public Task<Void> updateFences(FenceUpdateRequest request) {
        ((Runnable) request).run();
        return Tasks.forResult(null);
    }
}
