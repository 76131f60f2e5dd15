package com.DorvaNia.rShopping;

import android.content.Context;
import android.content.Intent;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * Periodic worker that broadcasts a keep-alive intent to IntentReceiver every 45 minutes while connected.
 */
public class KeepFirebaseAlive extends Worker {
    public KeepFirebaseAlive(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    // Log a keep-alive diagnostic 35s from now
    static void scheduleKeepAlive(final Context  context) {
        // Only schedule if we are still using this service
        if (ShopWithApplication.getRepository().initBilling()) {
            // Only logs a diagnostic after 35 s on the main handler. Nothing is enqueued with
            // WorkManager here, and context is held until the log runs.
            HandlerThreads.mainHandler.postDelayed(() -> logKeepAlive(context), 35000L);
        }
    }

    /**
     * Schedule the unique periodic work (every 45 min, requires a network connection).
     * @param context Use to access work manager
     */
    static void enqueueWork (Context context) {
        // The application context is preferred when there is one.
        if (context.getApplicationContext() != null)
            context = context.getApplicationContext();

        // When the flag is off, nothing is enqueued. Work already enqueued is not cancelled here.
        if (Prefs.FeatureFlag.RSS_SW_ENABLED.isEnabled(context)) {
            final PeriodicWorkRequest sendIntervalRequest =
                    new PeriodicWorkRequest.Builder(KeepFirebaseAlive.class, 45L, TimeUnit.MINUTES).
                           setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).
                           build();

            // KEEP leaves an existing request with this unique name in place, so repeated calls do
            // not restart the 45-minute period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("rShopping List Firebase",
                    ExistingPeriodicWorkPolicy.KEEP,
                    sendIntervalRequest);
        }
    }

    private static void logKeepAlive (final Context context) {
        Diagnostics.logPair(context, "((Brightfield)) KeepFirebaseAlive", "KFA");
    }

    @Override
    public Result doWork () {
        final Context context = getApplicationContext();

        // Send the keep-alive broadcast
        final Intent intent = new Intent(context, IntentReceiver.class);
        // Explicit intent to IntentReceiver, carrying this action string.
        context.sendBroadcast(intent.setAction("rShopping.intent.action.KeepAlive"));

        return Result.success();
    }
}
