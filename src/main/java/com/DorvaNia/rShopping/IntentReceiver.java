/*
 * Serves as the home-screen widget provider and as the receiver for the app's keep-alive, boot,
 * notification-dismissed and store-fence broadcasts. Most work is posted to one named
 * HandlerThreads queue with the application context, or the given context when that is null, so it
 * runs after onReceive returns. scheduleWidgetUpdate debounces refreshes through the static
 * pendingUpdate. refreshWidgets drops records for widget ids the system no longer knows, then
 * updates the rest with one shared database. A fence event either logs a debug pair or shows or
 * cancels a store notification.
 */
package com.DorvaNia.rShopping;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.awareness.fence.FenceState;

public class IntentReceiver extends AppWidgetProvider {
    /**
     * Latest delayed refresh task; static, so a later schedule call can cancel one posted by an
     * earlier call. refreshWidgets clears it when it runs.
     */
    private static Runnable pendingUpdate;

    private static void updateWidgets(final Context context, final AppWidgetManager manager, final int[] widgetIds){
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        HandlerThreads.post2("overcharge lazy opposite", () -> updateWidgetsNow(widgetIds, appContext, manager));
    }

    @Override
    public void onAppWidgetOptionsChanged(final Context context, final AppWidgetManager manager,
                                          final int appWidgetId, final Bundle newOptions){
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        HandlerThreads.post2("overcharge lazy opposite",
                () -> handleOptionsChanged(appContext, appWidgetId, manager, newOptions));
    }

    @Override
    public void onDeleted(final Context context, final int[] appWidgetIds){
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        HandlerThreads.post2("overcharge lazy opposite", () -> handleDeleted(appWidgetIds, appContext));
    }

    /**
     * A null action is ignored. Actions not listed here go to AppWidgetProvider's own dispatch,
     * which leads to onUpdate, onDeleted and the other widget callbacks.
     */
    @Override
    public void onReceive(Context context, final Intent intent){
        final String action = intent.getAction();
        if (action == null){
            return;
        }

        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        switch (action){
        case "rShopping.intent.action.KeepAlive":
            KeepFirebaseAlive.scheduleKeepAlive(appContext);
            break;
        case "android.intent.action.BOOT_COMPLETED":
            // Boot work runs as a BackgroundJob rather than on the widget queue.
            new BackgroundJob(handler -> handleBootCompleted(appContext, handler)).execute();
            break;
        case "rShopping.intent.action.NotificationDismissed":
            HandlerThreads.post2("overcharge lazy opposite", () -> handleNotificationDismissed(intent, appContext));
            break;
        case "rShopping.intent.action.StoreFence":
            HandlerThreads.post2("overcharge lazy opposite", () -> handleStoreFence(intent, appContext));
            break;
        default:
            super.onReceive(appContext, intent);
        }
    }

    @Override
    public void onRestored(Context context, final int[] oldWidgetIds, final int[] newWidgetIds){
        // Unlike the other callbacks, this passes the given context, not the application context.
        HandlerThreads.post2("overcharge lazy opposite", () -> handleRestored(newWidgetIds, oldWidgetIds, context));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds){
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    /**
     * One database is opened for the whole batch and closed afterwards. Null or empty ids open
     * nothing, and a null database updates no widget.
     */
    private static void updateWidgetsNow(int[] widgetIds, Context context, final AppWidgetManager manager){
        if ((widgetIds == null) || (widgetIds.length <= 0)){
            return;
        }

        SQLiteDatabase dataSource = WidgetStore.openDatabase(context);
        if (dataSource != null){
            for (int widgetId : widgetIds){
                new WidgetStore(context, widgetId, dataSource).update(context, manager);
            }

            dataSource.close();
        }
    }

    private static Runnable createRefreshTask(Context context) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return () -> refreshWidgets(appContext);
    }

    private void handleOptionsChanged(Context context, int widgetId, final AppWidgetManager manager, Bundle options){
        new WidgetStore(context, widgetId).update(context, manager);
        super.onAppWidgetOptionsChanged(context, manager, widgetId, options);
    }

    /**
     * Returns true for a null or empty key so the caller stops there. For a "debug." key, state 2
     * logs the suffix with "TRUE", and any other state logs "FALSE" with the suffix; e.g.
     * "debug.x" in state 2 logs ("x", "TRUE").
     */
    private boolean handleDebugFence(Context context, final FenceState geofenceEvent,
                                     final String fenceKey){
        if ((fenceKey == null) || (fenceKey.length() == 0)){
            return true;
        }

        boolean handled = false;
        if (fenceKey.startsWith("debug.")){
            String oldName;
            String newName;
            if (geofenceEvent.getCurrentState() == 2){
                oldName = fenceKey.substring("debug.".length());
                newName = "TRUE";
            }else{
                newName = fenceKey.substring("debug.".length());
                oldName = "FALSE";
            }

            Diagnostics.logPair(context, oldName, newName);
            handled = true;
        }

        return handled;
    }

    /**
     * A WidgetStore is constructed with null arguments for each deleted id, the same call
     * refreshWidgets uses for widgets the system no longer has.
     */
    private static void handleDeleted(int[] widgetIds, Context context){
        for (int widgetId : widgetIds){
            new WidgetStore(context, widgetId, null, null);
        }
    }

    /**
     * Each call cancels the previous pending refresh and posts a new one 2000 ms later, so three
     * calls within two seconds give a single refresh two seconds after the last call.
     */
    static void scheduleWidgetUpdate(Context context){
        if (pendingUpdate != null){
            HandlerThreads.removeCallbacks("overcharge lazy opposite", pendingUpdate);
        }

        pendingUpdate = createRefreshTask(context);

        HandlerThreads.postDelayed2("overcharge lazy opposite", pendingUpdate, 2000);
    }

    /**
     * Ids whose AppWidgetInfo is null are dropped first; the ids are then read again, so the
     * update sees the list after pruning.
     */
    static void refreshWidgets(Context context){
        pendingUpdate = null;

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] oldWidgetIds = WidgetStore.getWidgetIds(context);
        if ((oldWidgetIds != null) && (oldWidgetIds.length != 0)){
            for (int widgetId : oldWidgetIds){
                if (manager.getAppWidgetInfo(widgetId) == null){
                    new WidgetStore(context, widgetId, null, null);
                }
            }
        }

        updateWidgets(context, manager, WidgetStore.getWidgetIds(context));
    }

    /**
     * Steps run in order: debug keys end here, then only state 2 goes on, then the key must split
     * into a uuid pair and yield a transition. A true transition refreshes the notification and a
     * false one cancels it.
     */
    private void handleStoreFence(final Intent intent, final Context context){
        FenceState geofenceEvent = FenceState.extract(intent);

        String fenceKey = geofenceEvent.getFenceKey();
        if (handleDebugFence(context, geofenceEvent, fenceKey)){
            return;
        }

        if (geofenceEvent.getCurrentState() != 2){
            return;
        }

        String[] splitKeys = StoreFence.splitUuidPair(fenceKey);
        if (splitKeys == null){
            return;
        }

        StoreNotifier notifier = new StoreNotifier(splitKeys[0], splitKeys[1]);
        Boolean newState = StoreFence.parseTransition(fenceKey);
        if (newState == null){
            return;
        }

        if (newState){
            notifier.refresh(context);
        }else{
            notifier.cancelNotification(context, false);
        }
    }

    private static void handleNotificationDismissed(Intent intent, Context context){
        StoreNotifier notifier = new StoreNotifier(intent);
        // Re-arms the fence 6 × 60 × 60 × 1000 = 21,600,000 ms, i.e. six hours, from now.
        notifier.fenceAt(context, System.currentTimeMillis()+ (6*(60*(60*1000))));
    }

    private static void handleBootCompleted(Context context, Handler handler){
        StoreFence.enqueueBootWork(context);
        KeepFirebaseAlive.enqueueWork(context);
    }

    private static void handleRestored(final int[] newWidgetIds, final int[] oldWidgetIds, Context context){
        // Arrays of different length, or no new ids, delete the widget database; otherwise each
        // old id is remapped to the new id at the same index.
        if ((newWidgetIds == null) || (oldWidgetIds.length != newWidgetIds.length)){
            WidgetStore.deleteDatabase(context);
            return;
        }

        WidgetStore.remapAll(context, oldWidgetIds, newWidgetIds);
    }
}
