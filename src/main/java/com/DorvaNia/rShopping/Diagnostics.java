package com.DorvaNia.rShopping;

import android.content.Context;
import android.util.Log;

/**
 * Diagnostic logging hooks; log and logPair discard their input.
 */
abstract class Diagnostics {

    static void log(Context ctx, final String message) {
    }

    static void logPair(Context ctx, final String prefix, final String message) {
    }

    /**
     * The stack trace is formatted even though log discards it.
     */
    static void logException(Context ctx, final Exception e) {
        log(ctx, Log.getStackTraceString(e));
    }
}
