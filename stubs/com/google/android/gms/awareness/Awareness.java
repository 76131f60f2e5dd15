package com.google.android.gms.awareness;

import android.content.Context;

/**
 * Stand-in for Awareness of the Awareness API (com.google.android.gms:play-services-awareness), which
 * no registry here serves. Its FenceClient records the fences the app registers (see
 * com.google.android.gms.awareness.fence.FenceUpdateRequest); there is no sensing behind it.
 */
public final class Awareness {
    private Awareness() {
    }

    public static FenceClient getFenceClient(Context context) {
        return new FenceClient();
    }
}
