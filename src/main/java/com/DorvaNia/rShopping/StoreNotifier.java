/*
 * Shows, updates and cancels the system notification for one store of one shopping list,
 * identified by a list uuid and a store uuid. refresh opens the list's database, asks
 * resolveFenceState whether the notification is wanted, and hands the state to showNotification.
 * State 2 cancels the notification; state 0 builds one with a pending-items icon, summary text, an
 * optional navigate action, a tap intent to pick an item and a dismiss broadcast. Per-store values
 * (a shown flag and a time fence) live in one SharedPreferences file under keys made from the
 * store uuid. Channels are per list, with the list uuid as the channel id. Showing, or cancelling
 * while still watching, registers a ListChangeWatcher; any other cancel unregisters it.
 */
package com.DorvaNia.rShopping;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import java.util.UUID;

class StoreNotifier {
    private final String listUuid;
    private final String storeUuid;
    /**
     * -1 means not yet counted. loadCount fills it once from countMatchingItems(1, 0), and it is
     * never reset. A second refresh on the same instance therefore reuses the first count.
     */
    private int pendingCount;

    StoreNotifier(String theListUuid, String theStoreUuid) {
        pendingCount = -1;
        listUuid = theListUuid;
        storeUuid = theStoreUuid;
    }

    /**
     * Reads the two extras that showNotification puts on its dismiss intent, so the receiver can
     * rebuild a notifier for the same store.
     */
    StoreNotifier(Intent intent) {
        pendingCount = -1;
        listUuid = intent.getStringExtra("StoreNotification.list_uuid");
        storeUuid = intent.getStringExtra("StoreNotification.store_uuid");
    }

    /**
     * Falls back to the given context when getApplicationContext returns null.
     */
    private static Context appContext(@NonNull Context context) {
        Context appContext = context.getApplicationContext();
        return (appContext == null) ? context : appContext;
    }

    private void loadCount(StoreRecord storeRecord) {
        if (pendingCount == -1) {
            pendingCount = storeRecord.countMatchingItems(1, 0);
        }
    }

    /**
     * Uses the last seven hex digits of a 36-character uuid, which always fit in an int. Example:
     * a final group "00000000001a" gives "000001a", so id 26. A null uuid or any other length
     * gives 0. The same value is reused as the PendingIntent request code and in the pick-item
     * URI.
     */
    private int notificationId() {
        return ((storeUuid != null) && (storeUuid.length() == 36)) ?
                Integer.valueOf(storeUuid.substring(29, 36), 16) :
                0;
    }

    /**
     * "Silent" yields a null sound. Any other value is parsed as a URI and replaced with the
     * default notification sound when RingtoneManager cannot resolve it.
     */
    private static Uri ringtoneUri(@NonNull Context context, StoreRecord storeRecord) {
        Context appContext = appContext(context);
        Uri soundUri = null;
        String storeUri = storeRecord.getNotifyUri();

        if (!storeUri.equals("Silent")) {
            soundUri = Uri.parse(storeUri);
            if (RingtoneManager.getRingtone(appContext, soundUri) == null) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        return soundUri;
    }

    private void startScheduler(@NonNull Context context) {
        ListChangeWatcher.register(context, listUuid, storeUuid);
    }

    private static SharedPreferences prefs(@NonNull Context context) {
        return appContext(context).getSharedPreferences("StoreNotification", Context.MODE_PRIVATE);
    }

    /**
     * Keys look like the store uuid followed by ".shown" or ".time_fence". storeUuid must be
     * non-null here, or concat throws.
     */
    private String prefKey(String suffix) {
        return storeUuid.concat(suffix);
    }

    /**
     * apply() writes asynchronously. Marking the notification as shown also starts the list
     * watcher.
     */
    private void setShown(@NonNull Context context, boolean shown) {
        Context appContext = appContext(context);
        prefs(appContext).edit().putBoolean(prefKey(".shown"), shown).apply();
        if (shown) {
            startScheduler(appContext);
        }
    }

    /**
     * State 2 cancels the notification but keeps watching the list. Any other non-zero state does
     * nothing. State 0 continues only if notification permission is granted.
     */
    private void showNotification(@NonNull Context context, StoreRecord storeRecord, int state) {
        if (state == 2) {
            cancelNotification(context, true);
            return;
        }
        if (state != 0) {
            return;
        }
        if (!LocationPermissions.hasNotificationPermission(context)) {
            return;
        }

        // Colours come from the theme stored in this list's own preferences, not the app-wide
        // theme.
        final int themeId = Prefs.FeatureFlag.RSS_APPLICATION_THEME.getInt(Prefs.forUuid(context, listUuid));
        final ThemeColors themeColors = new ThemeColors(context, themeId, false);
        final long storeId = storeRecord.getStoreId();
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId());
        final NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();

        loadCount(storeRecord);

        // With pending items, the large icon is red_x or red_plus depending on the feature flag;
        // with none, it is green_check.
        final int drawableId = (pendingCount > 0) ?
                (Prefs.FeatureFlag.RSS_STATE_BUTTON_RED_X.isEnabled(context) ?
                        R.drawable.red_x :
                        R.drawable.red_plus) :
                R.drawable.green_check;
        final Resources res = context.getResources();

        builder.setLargeIcon(BitmapFactory.decodeResource(res, drawableId));

        final PerStoreRecords.StoreSummary itemPager = storeRecord.createItemPager(1);
        final PerStoreRecords.StoreSummary summary = new PerStoreRecords.StoreSummary();
        builder.setContentText(PerStoreRecords.formatSummary(context, itemPager, summary, true));

        final Intent navigateIntent = storeRecord.getNavigationIntent();
        final int notificationId = notificationId();

        // The navigate action is added only when the store supplies a navigation intent. The phone
        // action opens that intent directly. The wearable action opens the store edit screen with
        // ICAI_NAVIGATE_TO set.
        if (navigateIntent != null) {
            final PendingIntent piNavigate = PendingIntent.getActivity(
                    context,
                    notificationId,
                    navigateIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT |
                            PendingIntent.FLAG_IMMUTABLE);
            final String navigateText = res.getString(R.string.navigate);
            final int navigateIcon = R.drawable.map;

            builder.addAction(navigateIcon, navigateText, piNavigate);

            final int navigateIconAction = R.drawable.map_white;
            final Intent navigateWearableIntent = WidgetStore.createEditIntent(
                    context,
                    listUuid,
                    true,
                    storeUuid,
                    true);

            navigateWearableIntent.putExtra("ICAI_NAVIGATE_TO", true);

            final PendingIntent piNavigateWearable = PendingIntent.getActivity(
                    context,
                    notificationId,
                    navigateWearableIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT |
                            PendingIntent.FLAG_IMMUTABLE);

            final NotificationCompat.Action navigateAction = new NotificationCompat.Action.Builder(
                    navigateIconAction,
                    navigateText,
                    piNavigateWearable).build();

            wearableExtender.addAction(navigateAction);
        }

        // The data URI embeds the notification id, so pick intents for different stores differ
        // under Intent.filterEquals and get separate PendingIntents.
        final Uri uriPickItem = Uri.parse("rShopping://".concat(
                Integer.toString(notificationId)));
        final Intent pickItemIntent = new Intent(Intent.ACTION_EDIT, uriPickItem);

        pickItemIntent.setClass(context, ItemChoose.class);
        pickItemIntent.putExtra("DB_UUID", listUuid);
        pickItemIntent.putExtra("ICAI_STORE_ID", storeId);
        pickItemIntent.putExtra("ICAI_FROM_NOTIFICATION", true);

        final Intent dismissIntent = new Intent("rShopping.intent.action.NotificationDismissed")
                .setClass(context, IntentReceiver.class);

        dismissIntent.putExtra("StoreNotification.list_uuid", listUuid);
        dismissIntent.putExtra("StoreNotification.store_uuid", storeUuid);

        // setAutoCancel removes the notification when tapped. setOnlyAlertOnce keeps updates that
        // reuse the same id from playing the sound again.
        builder
                .setContentIntent(PendingIntent.getActivity(
                        context,
                        notificationId,
                        pickItemIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT |
                                PendingIntent.FLAG_IMMUTABLE))
                .setDeleteIntent(PendingIntent.getBroadcast(
                        context,
                        notificationId,
                        dismissIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT |
                                PendingIntent.FLAG_IMMUTABLE))
                .setContentTitle(storeRecord.getName())
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.notification)
                .setColor(themeColors.accentColor)
                .extend(wearableExtender);
        final NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.notify(notificationId, builder.build());
        }
        // The shown flag is recorded and the watcher started even when no NotificationManager was
        // available to post.
        setShown(context, true);
    }

    // Returns 2 when nothing is pending for a just-when-needed store, otherwise
    // makes sure the channel exists and returns 0.
    private int resolveFenceState(@NonNull Context context, StoreRecord storeRecord) {
        Context appContext = appContext(context);

        // Only just-when-needed stores can yield 2. Other stores always get state 0 and a fresh
        // channel, even with nothing pending.
        if (storeRecord.isJustWhenNeeded()) {
            loadCount(storeRecord);
            if (pendingCount < 1) {
                return 2;
            }
        }
        StoreNotifier.createChannel(appContext, listUuid, storeUuid);
        return 0;
    }

    static void clearPrefs(@NonNull Context context) {
        prefs(appContext(context)).edit().clear().apply();
    }

    /**
     * All stores of a list share one channel because its id is the list uuid. The name and
     * description replace "[list]" with the list's name. The sound comes from this store's notify
     * setting, but the platform keeps an existing channel's sound when the channel is created
     * again.
     */
    static void createChannel(@NonNull Context context, String theListUuid, String theStoreUuid) {
        Context appContext = appContext(context);
        final DatabaseSession dataSource = new DatabaseSession(appContext, theListUuid);
        final StoreRecord storeRecord = new StoreRecord(dataSource, UUID.fromString(theStoreUuid));
        final Resources res = appContext.getResources();
        final String listName = Prefs.getListName(appContext, theListUuid);
        final String channelName = res.getString(R.string.channel_name)
                .replace("[list]", listName);
        final String channelDesc = res.getString(R.string.channel_description)
                .replace("[list]", listName);
        final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // A notifier with a null store is built only to obtain the channel id, which reads just
        // the list uuid.
        final StoreNotifier notifier = new StoreNotifier(theListUuid, null);
        final NotificationChannel channel = new NotificationChannel(
                notifier.channelId(),
                channelName,
                NotificationManager.IMPORTANCE_HIGH);
        final NotificationManager notificationManager = (NotificationManager)
                appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        channel.setDescription(channelDesc);
        channel.setSound(ringtoneUri(appContext, storeRecord), audioAttributes);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    static void deleteChannel(@NonNull Context context, String theListUuid) {
        final NotificationManager notificationManager = (NotificationManager)
                appContext(context).getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            final StoreNotifier notifier = new StoreNotifier(theListUuid, null);
            notificationManager.deleteNotificationChannel(notifier.channelId());
        }
    }

    /**
     * Clears the current notification and stops watching the list before recomputing the store's
     * fences for the given time.
     */
    void fenceAt(@NonNull Context context, long when) {
        Context appContext = appContext(context);
        cancelNotification(appContext, false);
        new StoreFence(listUuid, storeUuid).updateFences(appContext, when);
    }

    /**
     * The shown flag is cleared first, then the notification is cancelled by id. keepWatching
     * decides whether the list watcher is restarted or unregistered.
     */
    void cancelNotification(@NonNull Context context, boolean keepWatching) {
        Context appContext = appContext(context);
        setShown(appContext, false);

        final NotificationManager notificationManager = (NotificationManager)
                appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.cancel(notificationId());
        }
        if (keepWatching) {
            startScheduler(appContext);
        } else {
            ListChangeWatcher.unregister(storeUuid);
        }
    }

    final String channelId() {
        return listUuid;
    }

    /**
     * Returns the stored fence, raised to the current time when it is absent (0) or already past.
     * A stored value earlier than now therefore comes back as now.
     */
    long loadTimeFence(@NonNull Context context) {
        Context appContext = appContext(context);
        long timeFence = prefs(appContext).getLong(prefKey(".time_fence"), 0L);

        if (timeFence < System.currentTimeMillis()) {
            timeFence = System.currentTimeMillis();
        }
        return timeFence;
    }

    void saveTimeFence(@NonNull Context context, long timeFence) {
        prefs(context).edit().putLong(prefKey(".time_fence"), timeFence).apply();
    }

    /**
     * Opens the list's database and resolves the store from its uuid; a malformed uuid makes
     * UUID.fromString throw. The state from resolveFenceState then decides what showNotification
     * does.
     */
    void refresh(@NonNull Context context) {
        Context appContext = appContext(context);
        final DatabaseSession dataSource = new DatabaseSession(appContext, listUuid);
        final StoreRecord storeRecord = new StoreRecord(dataSource, UUID.fromString(storeUuid));
        final int state = resolveFenceState(appContext, storeRecord);

        showNotification(appContext, storeRecord, state);
    }
}
