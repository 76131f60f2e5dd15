/*
 * Robolectric tests for store arrival reminders: a store saved in StoreEdit with the remind box
 * and a GPS position registers an enter and an exit fence, keyed by direction, the list's UUID and
 * the store's UUID, which TestFences records and can fire. The tests fire those keys and watch the
 * notification manager's shadow, delete a store and check that its fences and notification are
 * gone, and deliver BOOT_COMPLETED to check that WorkManager's delayed job rebuilds the fences.
 * setUp grants the permissions and clears TestFences; waitFor both idles the main looper and
 * sleeps, so work on the main thread and on other threads gets time to finish.
 */
package com.DorvaNia.rShopping;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.gms.awareness.fence.FenceState;
import com.google.android.gms.awareness.fence.TestFences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Store arrival reminders — fences from StoreEdit, fence events, dismissal, boot. */
@RunWith(RobolectricTestRunner.class)
public class FenceTest {

    @org.junit.After
    public void tearDown() throws InterruptedException {
        StartTest.endListQueue();
    }

    /**
     * Set in setUp before each test; notifications is read through its Robolectric shadow.
     */
    private Context context;
    private ContentResolver resolver;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification, location and activity permissions are granted up front so none of the
        // reminder paths stops at a permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION);
        // TestFences keeps its registrations across tests, so each test starts from an empty map.
        TestFences.clear();
        // As on the app's first start: the current list is seeded on first use.
        resolver.query(StoreTableHandler.storeUri(null), null, null, null, null).close();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds; if the condition is still false after
        // that, the final assert fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private String storeColumn(long storeId, String column) {
        try (Cursor c = resolver.query(StoreTableHandler.storeUri(null), new String[]{column},
                "store_id=?", new String[]{String.valueOf(storeId)}, null)) {
            // Null when no store has this id.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * An item joins a store through two inserts: the item row first, then a PerStoreTable row
     * linking the new item id to the store.
     */
    private void insertItem(String name, long storeId) {
        ContentValues v = new ContentValues();
        v.put("item_name", name);
        v.put("UUID", UUID.randomUUID().toString());
        v.put("item_state", 1);     // on the shopping list
        // The insert returns the new row's uri, and parseId takes its trailing id.
        long itemId = ContentUris.parseId(resolver.insert(ItemProviderHandler.itemUri(null), v));
        v.clear();
        v.put("store_id", storeId);
        v.put("item_id", itemId);
        resolver.insert(PerStoreTable.tableUri(null), v);
    }

    /** A new store saved in StoreEdit with "remind when near" on and a location. */
    private long saveRemindedStore(String name) {
        // A store_id of 0 opens StoreEdit on a new store.
        Intent intent = new Intent(context, StoreEdit.class).putExtra("store_id", (long) 0);
        StoreEdit a = Robolectric.buildActivity(StoreEdit.class, intent).setup().get();
        ((CloudEditText) a.findViewById(R.id.name_edit)).setText(name);
        a.findViewById(R.id.check_remind).performClick();
        ((TextView) a.findViewById(R.id.from_gps)).setText("47.5, -122.25");
        ((Toolbar) a.findViewById(R.id.title_toolbar)).getMenu().performIdentifierAction(R.id.menu_create_save_finish, 0);
        ShadowLooper.idleMainLooper();
        // The result intent carries the id of the store just saved.
        return shadowOf(a).getResultIntent().getLongExtra("store_id", 0);
    }

    private static String key(boolean enter, String list, String store) {
        // For example key(true, "L", "S") gives "enter/L/S".
        return (enter ? "enter/" : "exit/") + list + "/" + store;
    }

    @Test
    public void fenceNotifyExitDismissAndRefence() throws Exception {
        long storeId = saveRemindedStore("Corner Market");
        String store = storeColumn(storeId, "UUID");
        String list = Prefs.FeatureFlag.RSS_DB_UUID.getString(context);
        insertItem("Milk", storeId);
        insertItem("Bread", storeId);

        String enter = key(true, list, store);
        assertTrue(TestFences.registered().toString(), TestFences.registered().containsKey(enter));
        assertTrue(TestFences.registered().containsKey(key(false, list, store)));
        // The enter fence's description must carry the coordinates typed in StoreEdit.
        assertTrue(TestFences.registered().get(enter).contains("location-entering(47.5, -122.25, 400.0)"));

        // Arriving: the notification names the store, counts its items and opens ItemChoose.
        assertTrue(TestFences.send(context, enter, FenceState.TRUE));
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Corner Market", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The summary string has its count placeholder replaced by 2, for Milk and Bread.
        assertTrue(text, text.startsWith(context.getString(R.string.main_screen_item_summary_displayed_store)
                .replace("[item_count]", "2")));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ItemChoose.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("ICAI_FROM_NOTIFICATION", false));
        assertEquals(list, open.getStringExtra("DB_UUID"));
        assertEquals(storeId, open.getLongExtra("ICAI_STORE_ID", 0));

        // Leaving cancels it.
        assertTrue(TestFences.send(context, key(false, list, store), FenceState.TRUE));
        waitFor(() -> shadowOf(notifications).getAllNotifications().isEmpty());

        // Dismissing a shown notification fences the store again from six hours on.
        TestFences.send(context, enter, FenceState.TRUE);
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        // Cleared so that the wait below sees only the registration made by the dismissal.
        TestFences.clear();
        long before = System.currentTimeMillis();
        shadowOf(notifications).getAllNotifications().get(0).deleteIntent.send();
        waitFor(() -> TestFences.registered().containsKey(enter));
        String refence = TestFences.registered().get(enter);
        // Takes the number between "time(" and the next comma as the fence's start in ms; it must
        // lie from six hours after the time read before dismissing to six hours after now.
        long start = Long.parseLong(refence.substring(refence.indexOf("time(") + 5, refence.indexOf(',', refence.indexOf("time("))));
        assertTrue(refence, start >= before + 6 * 3600_000L && start <= System.currentTimeMillis() + 6 * 3600_000L);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /**
     * Deleting a store (as StoreDeleteDialog does) removes its fences and cancels its shown
     * notification, so no event for the gone store arrives.
     */
    @Test
    public void deletedStoreLosesItsFencesAndNotification() throws Exception {
        long storeId = saveRemindedStore("Gone Shop");
        String list = Prefs.FeatureFlag.RSS_DB_UUID.getString(context);
        String store = storeColumn(storeId, "UUID");
        String enter = key(true, list, store);
        TestFences.send(context, enter, FenceState.TRUE);
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        // The notifier ends its work (it starts watching the store) before a user can delete it.
        StartTest.settleBackgroundWork();

        // The asserts follow at once with no waiting, so fences and the notification must be gone
        // by the time delete returns.
        new StoreRecord(new DatabaseSession(context), storeId).delete(true);
        assertFalse(TestFences.registered().containsKey(enter));
        assertFalse(TestFences.registered().containsKey(key(false, list, store)));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /** BOOT_COMPLETED to IntentReceiver queues StoreFenceBoot, which after its minute rebuilds the fences. */
    @Test
    public void bootRebuildsFences() throws Exception {
        // With a SynchronousExecutor the test WorkManager runs its work on the calling thread.
        Configuration config = new Configuration.Builder().setExecutor(new SynchronousExecutor()).build();
        WorkManagerTestInitHelper.initializeTestWorkManager(context, config);
        saveRemindedStore("Boot Shop");
        TestFences.clear();

        context.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED").setClass(context, IntentReceiver.class));
        WorkManager wm = WorkManager.getInstance(context);
        // A one-slot array lets the lambda hand the fetched list out to the test.
        List<WorkInfo>[] infos = new List[1];
        waitFor(() -> {
            try {
                infos[0] = wm.getWorkInfosForUniqueWork("Store Fence Boot").get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // The receiver enqueues exactly one unique work named "Store Fence Boot".
            return infos[0].size() == 1;
        });
        // Nothing is registered yet: the work waits for its initial delay.
        assertTrue(TestFences.registered().isEmpty());
        // The test driver marks the delay as passed, so the queued work runs now.
        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(infos[0].get(0).getId());
        waitFor(() -> {
            try {
                return wm.getWorkInfoById(infos[0].get(0).getId()).get().getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Two registrations are expected: the enter and exit fences of the one reminded store.
        assertEquals(2, TestFences.registered().size());
    }
}
