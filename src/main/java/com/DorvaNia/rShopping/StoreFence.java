package com.DorvaNia.rShopping;

import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.fence.AwarenessFence;
import com.google.android.gms.awareness.fence.DetectedActivityFence;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.awareness.fence.LocationFence;
import com.google.android.gms.awareness.fence.TimeFence;

import android.app.PendingIntent;
import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.UUID;
import java.util.concurrent.TimeUnit;


/**
 * Builds, registers and removes the enter and exit fences of one store.
 */
class StoreFence {

    /**
     * Both values go into every fence key; splitUuidPair only accepts keys where each of them is
     * exactly 36 characters.
     */
    private final String fenceTag, fenceUuid;

    /**
     * Runs one minute after {@link #enqueueBootWork(Context)} and refreshes the store fences.
     */
    public static class StoreFenceBoot extends Worker {

        private final StoreFenceManager prefs;

        public StoreFenceBoot(final Context context, final WorkerParameters params) {
            super(context, params);
            prefs = new StoreFenceManager(context);
        }

        @Override public Result doWork() {
            // Notifier prefs are cleared before the fences are rebuilt, so the rebuild starts from
            // cleared state.
            StoreNotifier.clearPrefs(getApplicationContext());
            // Without stored fences there is nothing to refresh, and the worker still reports its
            // result.
            if (prefs.hasFences()) prefs.updateFences(false);
            return Result.success();
        }
    }

    /**
     * Filters combined with the location fences when building the enter fence.
     */
    private static final AwarenessFence filterDay7 = DetectedActivityFence.during(7);
    private static final AwarenessFence filterDay0 = DetectedActivityFence.during(0);
    private static final AwarenessFence filterDay1 = DetectedActivityFence.during(1);
    private static final AwarenessFence notFilterDay3 = AwarenessFence.not(DetectedActivityFence.during(3));

    /**
     * Prefixes of the fence keys, see {@link #buildFenceKey(boolean)}.
     */
    private final static String enterPrefix = "enter".concat("/");
    private final static String exitPrefix = "exit".concat("/");

    StoreFence(final String tag, final String uuid) {
        fenceTag = tag;
        fenceUuid = uuid;
    }

    /**
     * Builds the enter fence, valid for one month from {@code timeFenceStart}.
     *
     * @param latLong store coordinates as "lat/long"
     * @return the fence, or null if the coordinates can't be parsed
     */
    private AwarenessFence buildFenceFilter(String latLong, boolean isJustWalking,
                                    final long timeFenceStart) {

        final Double[] parsed = parseCoordinates(latLong);
        if (parsed == null) return null;

        final Double latCushionOrigin = parsed[0];
        final Double longCushionOrigin = parsed[1];

        // One average month in milliseconds
        final long timeFenceEnd = 2629746000L + timeFenceStart;
        final AwarenessFence timeFence = TimeFence.inInterval(timeFenceStart, timeFenceEnd);

        final AwarenessFence exitArea0 = LocationFence.entering(
                latCushionOrigin, longCushionOrigin, 400.0);

        final AwarenessFence exitArea1 = LocationFence.entering(
                latCushionOrigin, longCushionOrigin, 1600.0);

        final AwarenessFence exitArea2 = LocationFence.entering(
                latCushionOrigin, longCushionOrigin, 3200.0);

        // Walking mode uses only the 400.0 area, combined with notFilterDay3.
        if (isJustWalking) {
            return AwarenessFence.and(timeFence, notFilterDay3, exitArea0);
        }
        // nearWithDay1 is shared by two branches below: the 1600.0 or 400.0 area together with
        // filterDay1.
        final AwarenessFence nearWithDay1 = AwarenessFence.and(AwarenessFence.or(exitArea1, exitArea0), filterDay1);
        // The time fence always applies. Any of three cases matches: the 3200.0 area, nearWithDay1
        // or the 400.0 area together with filterDay0; nearWithDay1 alone; or the 400.0 area
        // together with filterDay7.
        return AwarenessFence.and(timeFence,
                AwarenessFence.or(AwarenessFence.and(AwarenessFence.or(exitArea2, nearWithDay1, exitArea0), filterDay0),
                        nearWithDay1,
                        AwarenessFence.and(exitArea0, filterDay7)));
    }

    /**
     * Parses caller-supplied coordinates.
     *
     * @param latLong input as "lat/long"
     * @return double pair representing store coordinates, or null if malformed
     */
    private Double[] parseCoordinates(String latLong) {
        // Three characters is the shortest input that can hold one digit on each side of the
        // slash, as in "1/2".
        if (latLong == null || latLong.length() < 3 || !latLong.contains("/"))
            return null;

        final String[] split = latLong.split("/");
        // split drops trailing empty strings, so "12/" yields one part and "1/2/3" yields three;
        // both are rejected.
        if (split.length != 2) return null;
        try {
            final double latCushionOrigin = Double.parseDouble(split[0]);
            final double longCushionOrigin = Double.parseDouble(split[1]);

            return new Double[]{latCushionOrigin, longCushionOrigin};

        } catch (final NumberFormatException ignored) {}
        return null;
    }

    /**
     * Builds the exit fence, valid for one month from {@code timeFenceStart}.
     *
     * @param latLong store coordinates as "lat/long"
     * @return the fence, or null if the coordinates can't be parsed
     */
    private AwarenessFence buildSimpleFilter(String latLong, boolean isJustWalking,
                                     final long timeFenceStart) {

        final Double[] parsed = parseCoordinates(latLong);
        if (parsed == null) return null;

        final Double lat = parsed[0];
        final Double lon = parsed[1];

        // This uses the same one-month window as buildFenceFilter, so the enter and exit fences of
        // a store expire together.
        final long timeFenceEnd = 2629746000L + timeFenceStart;
        return AwarenessFence.and(TimeFence.inInterval(timeFenceStart, timeFenceEnd),
                LocationFence.exiting(lat, lon, isJustWalking ? 400.0 : 3200.0));
    }

    /**
     * Constructs the key under which a fence of this store is registered: prefix, tag and uuid,
     * separated by slashes.
     *
     * @param enter true for arrival fence, false for exit
     * @return the key
     */
    String buildFenceKey(boolean enter) {
        // Example: "enter/" plus a 36-character tag, "/", and a 36-character uuid gives a
        // 79-character key. splitUuidPair depends on this layout.
        return (enter ? enterPrefix : exitPrefix).concat(fenceTag).concat("/").concat(fenceUuid);
    }

    /**
     * Reads the transition from a fence key (see {@link #buildFenceKey(boolean)}).
     *
     * @param key one of the above
     * @return true for enter, false for exit, null if undefined
     */
    static Boolean parseTransition(final String key) {
        if (key != null && !key.isEmpty()) {
            // The prefixes include their slash, so a key like "entering..." matches neither prefix
            // and yields null.
            if (key.startsWith(enterPrefix)) return true;
            if (key.startsWith(exitPrefix)) return false;
        }
        return null;
    }

    /**
     * Schedules {@link StoreFenceBoot} to run in one minute, keeping any work already queued.
     *
     * @param context any context; its application context is used when available
     */
    static void enqueueBootWork(final Context context) {

        // The application context is preferred, so the scheduled work holds no reference to a
        // shorter-lived context.
        final Context inner = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;

        // The work name is the unique key. With KEEP, a second call while a boot run is still
        // queued adds nothing.
        WorkManager.getInstance(inner)
                .enqueueUniqueWork("Store Fence Boot", ExistingWorkPolicy.KEEP,
                (OneTimeWorkRequest) ((OneTimeWorkRequest.Builder) new OneTimeWorkRequest.Builder(StoreFenceBoot.class)
                        .setInitialDelay(1L, TimeUnit.MINUTES)).build());
    }

    /**
     * Takes a key built by {@link #buildFenceKey(boolean)} and returns its tag and uuid,
     * both of which must be 36 characters long.
     *
     * @param fenceKey key of a fence
     * @return tag and uuid, or null if the key is malformed
     */
    static String[] splitUuidPair(String fenceKey) {
        // Seven characters is one more than the longest prefix, "enter/". Anything shorter can't
        // hold a tag or uuid.
        if (fenceKey != null && fenceKey.length() >= 7) {
            final Boolean transitionFlag = StoreFence.parseTransition(fenceKey);
            if (transitionFlag == null) return null;

            // This drops the prefix up to and including the first slash, leaving "tag/uuid".
            fenceKey = fenceKey.substring(fenceKey.indexOf("/")+ 1);
            // 73 is 36 + 1 + 36: two 36-character ids around one slash.
            if (fenceKey.length() == 73 && fenceKey.contains("/")) {
                final String[] split = fenceKey.split("/");
                if (split.length == 2 && (split[0].length() == 36 &&
                split[1].length() == 36)) return split;
            }
        }
        return null;
    }

    /**
     * Builds the enter fence for the store, using the filter described
     * by {@link #buildFenceFilter(String, boolean, long)}.
     *
     * @param context   internal resolver
     * @param latLong   store coordinates
     * @param isWalking walking or shopping mode
     * @return a fence object
     */
    AwarenessFence buildFence(Context context, String latLong, boolean isWalking) {
        return buildFenceFilter(latLong, isWalking, new StoreNotifier(
                fenceTag, fenceUuid).loadTimeFence(context));
    }

    /**
     * Builds the exit fence for the store, using the filter described
     * by {@link #buildSimpleFilter(String, boolean, long)}.
     *
     * @param context   internal resolver
     * @param latLong   store coordinates
     * @param isWalking walking or shopping mode
     * @return a fence object
     */
    AwarenessFence buildSimpleFence(Context context, String latLong, boolean isWalking) {
        return buildSimpleFilter(latLong, isWalking, new StoreNotifier(
                fenceTag, fenceUuid).loadTimeFence(context));
    }

    /**
     * Removes the enter and exit fences of this store.
     */
    void removeFences(Context context) {
        final FenceUpdateRequest.Builder requestBuilder = new FenceUpdateRequest.Builder();
        requestBuilder.removeFence(buildFenceKey(true));
        requestBuilder.removeFence(buildFenceKey(false));
        Awareness.getFenceClient(context).updateFences(requestBuilder.build());
    }

    /**
     * Immediately update the fences, keeping the stored time fence start.
     *
     * @param context any context
     */
    void refreshFences(Context context) {
        updateFences(context, new StoreNotifier(fenceTag, fenceUuid).loadTimeFence(context));
    }

    /**
     * Registers the enter and exit fences of the store, or removes them when notifications are
     * off or the store has no usable coordinates.
     *
     * @param context        any context
     * @param timeFenceStart start of the time fence, which is also saved
     */
    void updateFences(Context context, final long timeFenceStart) {
        final StoreFenceManager storeFenceManager = new StoreFenceManager(context);

        // From here on, the manager's context replaces the caller's. Without a context or a
        // pending intent, nothing is saved, registered or removed.
        context = storeFenceManager.getContext();
        final PendingIntent pendingIntent = storeFenceManager.getPendingIntent();

        if (context == null || pendingIntent == null) return;
        // The start is saved before the store is read, so it is kept even when the fences end up
        // removed below.
        new StoreNotifier(fenceTag, fenceUuid)
                .saveTimeFence(context, timeFenceStart);

        AwarenessFence geoFenceEnter, geoFenceExit;
        geoFenceEnter = geoFenceExit = null;

        // UUID.fromString throws IllegalArgumentException if fenceUuid is not a valid UUID string.
        final StoreRecord store = new StoreRecord(new DatabaseSession(context, fenceTag),
                UUID.fromString(fenceUuid));

        final String storeLatLong = store.getLatLong(null);

        // Without notifications the store gets no fences
        if (store.isNotifications()) {
            geoFenceEnter = buildFenceFilter(storeLatLong, store.isJustWalking(),
                    timeFenceStart);
        }

        // The exit fence is built only when the enter fence exists. Both use the same coordinates,
        // so both parse or neither does.
        if (geoFenceEnter != null) {
            geoFenceExit = buildSimpleFilter(storeLatLong, store.isJustWalking(),
                    timeFenceStart);
        }

        final FenceUpdateRequest.Builder requestBuilder = new FenceUpdateRequest.Builder();
        // If either fence is missing, both keys are removed so that no stale fence of this store
        // stays registered.
        if (geoFenceEnter == null || geoFenceExit == null) {
            requestBuilder.removeFence(buildFenceKey(true));
            requestBuilder.removeFence(buildFenceKey(false));

        } else {
            requestBuilder.addFence(buildFenceKey(true),
                    geoFenceEnter, pendingIntent);
            requestBuilder.addFence(buildFenceKey(false),
                    geoFenceExit, pendingIntent);
        }
        Awareness.getFenceClient(context).updateFences(requestBuilder.build());
    }
}
