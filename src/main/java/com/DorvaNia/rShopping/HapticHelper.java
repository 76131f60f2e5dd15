/*
 * Gives a short tactile response for a view when the haptic feature flag is on: the view's own
 * haptic feedback if the system setting allows it, and a direct vibration otherwise.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.View;

/**
 * Static helper for haptic feedback (vibration).
 */
abstract class HapticHelper {

    /**
     * Fetched from the system service on first use and kept for later calls.
     */
    private static Vibrator vibrator;

    static void performHaptic(final View view) {
        if (view == null)
            return;

        Context context = view.getContext();
        if (context == null)
            return;

        // A null view, a null context or a disabled flag each return without any feedback.
        if (!Prefs.FeatureFlag.RSS_HAPTIC_FEEDBACK.isEnabled(context))
            return;

        // If the user has enabled haptic feedback in system settings, use it
        if (Settings.System.getInt(context.getContentResolver(),
                Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) != 0) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        } else {
            // otherwise vibrate directly
            if (vibrator == null) {
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (vibrator != null) {
                // A fixed 35 ms pulse.
                vibrator.vibrate(35L);
            }
        }
    }
}
