package com.DorvaNia.rShopping;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Base64;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.TestBilling;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

/** The cloud account, linked devices, shared lists and their sync, on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    private final java.util.List<ActivityController<?>> opened = new java.util.ArrayList<>();

    @After
    public void tearDown() {
        TestBilling.reset();
        // Lets the screens finish the list loads the sync started before they close.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(320, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        // Ends the activities' busy marks (ShortcutRefresher counts them across tests).
        for (ActivityController<?> c : opened)
            c.pause().stop().destroy();
        ShadowLooper.idleMainLooper(3200, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The Google sign-in activity's answer: an account with an ID token (a JWT naming the person). */
    static Intent googleAnswer(String subject, String email, String name) {
        String claims = "{\"sub\":\"" + subject + "\",\"email\":\"" + email + "\",\"name\":\"" + name + "\"}";
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        String token = Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), flags) + ".sig";
        GoogleSignInAccount account = GoogleSignInAccount.zaa(subject, token, email, name, null, null, null,
                Long.MAX_VALUE / 2000, subject, new HashSet<>());
        return new Intent().putExtra("googleSignInAccount", account);
    }


    /** A value of the in-memory tree, read as a client of the database stand-in. */
    static Object read(String path) {
        Object[] value = new Object[1];
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference(path)
                .addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                    @Override
                    public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                        value[0] = snapshot.getValue();
                    }

                    @Override
                    public void onCancelled(com.google.firebase.database.DatabaseError error) {
                    }
                });
        ShadowLooper.idleMainLooper();
        return value[0];
    }

    /** Signs in through the settings screen's launcher callback, as the Google answer arrives. */
    static String signIn(PreferencesActivity a, String subject, String email, String name) throws InterruptedException {
        PreferencesActivity.onLauncherResult(a, new ActivityResult(Activity.RESULT_OK, googleAnswer(subject, email, name)));
        waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null
                && FirebaseAuth.getInstance().getCurrentUser().getEmail().equals(email)
                && FirebaseAuth.getInstance().getCurrentUser().getUid().equals(FirebaseAccountManager.getCurrentUid()));
        return FirebaseAccountManager.getCurrentUid();
    }

    /** A paid, ShopWith-enabled settings screen on its ShopWith page. */
    private PreferencesActivity paidShopWithPage() {
        Application app = RuntimeEnvironment.getApplication();
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new androidx.work.Configuration.Builder().setExecutor(new androidx.work.testing.SynchronousExecutor()).build());
        TestBilling.paid();
        Prefs.FeatureFlag.RSS_SW_ENABLED.put(app, true).commit();
        Intent intent = new Intent(app, PreferencesActivity.class).putExtra("PA_EXTRA_SHOP_WITH_PAGE", true);
        ActivityController<PreferencesActivity> c = Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
        opened.add(c);
        return c.get();
    }

    private static SettingViewHolder row(RecyclerView rv, Prefs.FeatureFlag key) {
        // A tall layout binds every row of the page, also those below the small test screen.
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, rv.getWidth(), 10000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            SettingViewHolder h = (SettingViewHolder) rv.getChildViewHolder(rv.getChildAt(i));
            if (h.getItem() == key)
                return h;
        }
        throw new AssertionError("no row " + key);
    }

    /**
     * Turning ShopWith on in the settings runs the sign-in: the Google sign-in intent goes out
     * through the activity's launcher; its answer signs in to Firebase; the auth listener installs
     * ShopSyncer as DbCoupler's backend and checks the subscription, which the billing stand-in
     * answers unpaid (200): there it stops.
     */
    @Test
    public void signInStopsAtTheSubscriptionCheck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PreferencesActivity.class).putExtra("PA_EXTRA_SHOP_WITH_PAGE", true);
        ActivityController<PreferencesActivity> c = Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
        opened.add(c);
        PreferencesActivity a = c.get();
        ShadowLooper.idleMainLooper();
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("f1");
        RecyclerView rv = f.getView().findViewById(R.id.recycler);
        row(rv, Prefs.FeatureFlag.RSS_SW_ENABLED).itemView.findViewById(R.id.Setting_feature_toggle).performClick();
        assertTrue(Prefs.FeatureFlag.RSS_SW_ENABLED.isEnabled(app));

        // The toggle signs out first (signOutAndRun); the Google client's sign-out task of the served
        // play-services-auth stays pending under Robolectric (no Play services), so the next step,
        // as finishAfterRefresh takes it once that task ends, is taken here.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        FirebaseAccountManager.requestSignIn(a, a.resultLauncher);
        Intent[] signIn = new Intent[1];
        waitFor(() -> (signIn[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn[0].getComponent().getClassName());
        // The sign-in activity's answer, handed to the activity's result launcher callback.
        PreferencesActivity.onLauncherResult(a, new ActivityResult(Activity.RESULT_OK, googleAnswer("ann", "ann@example.com", "Ann")));
        waitFor(() -> FirebaseAccountManager.getCurrentUid() != null);
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), FirebaseAccountManager.getCurrentUid());
        assertEquals("ann@example.com", FirebaseAccountManager.getCurrentUser().getEmail());
        SubscriptionTest.Codes codes = new SubscriptionTest.Codes();
        ShopWithApplication.getRepository().subscribe(codes);
        waitFor(() -> codes.last() == 200);
        assertFalse(codes.seen.contains(300));
        assertEquals(FirebaseAccountManager.getCurrentUid(), Prefs.FeatureFlag.RSS_SW_ACCOUNT.getString(app));
        // The account row names the signed-in account.
        waitFor(() -> ((android.widget.TextView) row(rv, Prefs.FeatureFlag.RSS_SW_ACCOUNT).itemView
                .findViewById(R.id.Setting_Subtitle)).getText().toString().contains("ann@example.com"));
        assertEquals(4398, PreferencesActivity.consumeResultCode());
        // With an account, leaving the settings keeps ShopWith on.
        a.finish();
        assertTrue(Prefs.FeatureFlag.RSS_SW_ENABLED.isEnabled(app));
    }

    /**
     * With a test-only paid answer the same sign-in passes the check (300): the keep-alive work is
     * queued and the permission listener on permission/<uid> is attached.
     */
    @Test
    public void paidSignInStartsTheSync() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new androidx.work.Configuration.Builder().setExecutor(new androidx.work.testing.SynchronousExecutor()).build());
        TestBilling.paid();
        Prefs.FeatureFlag.RSS_SW_ENABLED.put(app, true).commit();
        Intent intent = new Intent(app, PreferencesActivity.class).putExtra("PA_EXTRA_SHOP_WITH_PAGE", true);
        ActivityController<PreferencesActivity> c = Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
        opened.add(c);
        PreferencesActivity a = c.get();
        PreferencesActivity.onLauncherResult(a, new ActivityResult(Activity.RESULT_OK, googleAnswer("bob", "bob@example.com", "Bob")));
        SubscriptionTest.Codes codes = new SubscriptionTest.Codes();
        ShopWithApplication.getRepository().subscribe(codes);
        waitFor(() -> codes.last() == 300 && ShopWithApplication.getStore(app) != null);
        assertEquals(1, androidx.work.WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork("rShopping List Firebase").get().size());
    }

    /**
     * Two devices linked by pass code. Both run in this one process on the one tree, so they share
     * the signed-in user (FirebaseAccountManager keeps one), the preferences and the main looper:
     * both sides' results come in one run of the looper, under whoever is signed in then. So the
     * secondary (Sue) goes through the app's screen (the ShopWith page's primary row opens
     * ShopWithConnectFragment, where she types the code), while the primary's side (Ann) runs
     * SessionSyncTask as that fragment does for a primary account and, signed in again, stores the
     * link as its result handler does (UserInfoUpdater). A wrong code first links nothing.
     */
    @Test
    public void twoDevicesLinkByPassCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferencesActivity a = paidShopWithPage();
        // Sue's app mirrors her subscription record into its settings from her first sign-in on.
        String sue = signIn(a, "sue", "sue@example.com", "Sue");
        waitFor(() -> read("rShopping/user/" + sue + "/subscription/status") != null);
        String ann = signIn(a, "ann", "ann@example.com", "Ann");
        String[] heard = new String[3];
        SessionSyncTask primary = new SessionSyncTask(null, false, new SessionSyncTask.SyncCallback() {
            @Override
            public void onResult(boolean success, String uid, String email, String name) {
                if (success) {
                    heard[0] = uid;
                    heard[1] = email;
                    heard[2] = name;
                }
            }

            @Override
            public android.os.Handler getHandler() {
                return null;
            }
        });
        waitFor(() -> String.valueOf(read("rShopping/key_exchange")).contains(ann));

        signIn(a, "sue", "sue@example.com", "Sue");
        Fragment page = a.getSupportFragmentManager().findFragmentByTag("f1");
        RecyclerView rv = page.getView().findViewById(R.id.recycler);
        row(rv, Prefs.FeatureFlag.RSS_SW_PRIMARY_UID).itemView.findViewById(R.id.SettingsLayout).performClick();
        ShadowLooper.idleMainLooper();
        ShopWithConnectFragment connect = (ShopWithConnectFragment) page.getChildFragmentManager().findFragmentByTag("ShopWith2");
        // Sue's account is paid too, so the dialog first offers her own code; "unlink" turns it to code entry.
        assertTrue(StartTest.fullyShown(connect.positiveView));
        connect.positiveView.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, connect.getEditText().getVisibility());
        assertTrue(StartTest.fullyShown(connect.positiveView));
        assertEquals(a.getString(R.string.continue_button), connect.positiveView.getText().toString());

        connect.getEditText().setText("QQQQ");
        // The typed code stands out from the theme's background.
        assertTrue(Math.abs(android.graphics.Color.luminance(connect.getEditText().getCurrentTextColor())
                - android.graphics.Color.luminance(ThemeColors.getOrCreate(a).backgroundColor)) > 0.5f);
        connect.positiveView.performClick();
        waitFor(() -> String.valueOf(read("rShopping/key_exchange")).contains(sue));
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNull(heard[0]);
        assertFalse(Prefs.FeatureFlag.RSS_SW_PRIMARY_UID.isSet(app));

        connect.getEditText().setText(primary.getKey().toLowerCase());
        connect.positiveView.performClick();
        waitFor(() -> ann.equals(Prefs.FeatureFlag.RSS_SW_PRIMARY_UID.getString(app)));
        assertEquals("ann@example.com", Prefs.FeatureFlag.RSS_SW_PRIMARY_EMAIL.getString(app));
        assertEquals(ann, read("rShopping/user/" + sue + "/subscription/primary_uid"));
        assertEquals(4397, PreferencesActivity.consumeResultCode());
        assertArrayEquals(new String[]{sue, "sue@example.com", "Sue"}, heard);

        // Continue with no code unlinks this device, and the sync of the removal does not undo it.
        connect.getEditText().setText("");
        connect.positiveView.performClick();
        waitFor(() -> read("rShopping/user/" + sue + "/subscription/primary_uid") == null);
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(Prefs.FeatureFlag.RSS_SW_PRIMARY_UID.isSet(app));

        signIn(a, "ann", "ann@example.com", "Ann");
        new UserInfoUpdater(heard[0], heard[1], heard[2]).saveUserInfo(app);
        assertEquals("Sue", read("rShopping/user/" + ann + "/user_info/" + sue + "/name"));
    }

    /** A linked user, as linking leaves him in the primary's user_info (see twoDevicesLinkByPassCode). */
    static final String TOM = "tomTomTomTomTomTomTomTomTom1";

    /** The launcher's ShopWith menu opens ShopWithDialogFragment for the current list. */
    private ShopWithDialogFragment openShopWith() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<StoreLabelChoose> c = Robolectric.buildActivity(StoreLabelChoose.class, launch).setup();
        opened.add(c);
        StoreLabelChoose home = c.get();
        waitFor(() -> {
            home.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.li_shop_with_menu_item));
            ShadowLooper.idleMainLooper();
            return home.getSupportFragmentManager().findFragmentByTag("StoreLabelDialog8") != null;
        });
        return (ShopWithDialogFragment) home.getSupportFragmentManager().findFragmentByTag("StoreLabelDialog8");
    }

    /** Ann's current list with one item, shared with Tom from the launcher's ShopWith menu. */
    private String shareCurrentList(PreferencesActivity a) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String ann = signIn(a, "ann", "ann@example.com", "Ann");
        new UserInfoUpdater(TOM, "tom@example.com", "Tom").saveUserInfo(app);
        String list = Prefs.FeatureFlag.RSS_DB_UUID.getString(app);
        ContentValues v = new ContentValues();
        v.put("store_name", "Corner shop");
        long store = ContentUris.parseId(app.getContentResolver().insert(StoreTableHandler.storeUri(list), v));
        new ShoppingItem(new DatabaseSession(app, list), "Oat milk", new long[]{store}, store, 0f, "", "", 0, "", "");

        ShopWithDialogFragment share = openShopWith();
        android.widget.ListView users = share.getView().findViewById(android.R.id.list);
        waitFor(() -> users.getChildCount() == 2);
        // The signed-in account's own row checks itself after 2.5 s.
        ShadowLooper.idleMainLooper(2600, java.util.concurrent.TimeUnit.MILLISECONDS);
        for (int i = 0; i < users.getChildCount(); i++)
            if (String.valueOf(((android.widget.TextView) users.getChildAt(i).findViewById(R.id.row_detail)).getText()).startsWith("tom"))
                users.getChildAt(i).performClick();
        share.toolbar.getMenu().performIdentifierAction(R.id.menu_finish, 0);
        waitFor(() -> Boolean.TRUE.equals(read("rShopping/user/" + ann + "/permission/" + TOM + "/" + list + "/read")));
        return list;
    }

    /**
     * Sharing the current list: the launcher's ShopWith menu opens ShopWithDialogFragment listing the
     * linked users; choosing Tom and confirming writes the flags and uploads the list.
     */
    @Test
    public void shareListWithLinkedUser() throws Exception {
        PreferencesActivity a = paidShopWithPage();
        String list = shareCurrentList(a);
        String ann = FirebaseAccountManager.getCurrentUid();
        java.util.Map<?, ?> tom = (java.util.Map<?, ?>) read("rShopping/user/" + ann + "/permission/" + TOM + "/" + list);
        assertEquals(Boolean.TRUE, tom.get("write"));
        assertEquals(Boolean.TRUE, tom.get("shared"));
        assertEquals(Boolean.TRUE, read("rShopping/user/" + ann + "/permission/" + ann + "/" + list + "/shared"));
        waitFor(() -> String.valueOf(read("rShopping/user/" + ann + "/item/" + list)).contains("Oat milk"));

        // The dialog's rename item tells how sharing names the list: Create, and no cancel.
        ShopWithDialogFragment share = openShopWith();
        share.toolbar.getMenu().performIdentifierAction(R.id.shop_with_rename, 0);
        ShadowLooper.idleMainLooper();
        ConfigurableDialogFragment d = (ConfigurableDialogFragment) share.getChildFragmentManager().findFragmentByTag("ShopWithDialog2");
        assertNull(d.toolbar.getMenu().findItem(R.id.menu_cancel));
        assertEquals(View.VISIBLE, d.positiveView.getVisibility());
    }

    private static boolean hasItem(Application app, String list, String name) {
        try (android.database.Cursor c = app.getContentResolver().query(ItemProviderHandler.itemUri(list),
                new String[]{"item_name"}, null, null, null)) {
            while (c.moveToNext())
                if (name.equals(c.getString(0)))
                    return true;
            return false;
        }
    }

    /**
     * Background sync of the shared list. A second device of the process would have this same list
     * database (one per list uuid) and preferences, so the other side is the tree: an item added
     * here goes up (DbCoupler → ShopSyncer), and an item the other side's ShopSyncer writes (the
     * same fields, a new uuid, a later timestamp) comes down into this list's database
     * (PermissionSyncListener → RemoteSettingsSync → SyncListeners → ItemRecordSync). Once the own
     * permission entry is removed, a further remote item no longer arrives.
     */
    @Test
    public void sharedListSyncsBothWaysUntilPermissionRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String list = shareCurrentList(paidShopWithPage());
        String ann = FirebaseAccountManager.getCurrentUid();
        String items = "rShopping/user/" + ann + "/item/" + list;

        new ShoppingItem(new DatabaseSession(app, list), "Rye bread", new long[0], 0, 0f, "", "", 0, "", "");
        waitFor(() -> String.valueOf(read(items)).contains("Rye bread"));

        java.util.Map<String, Object> pears = new java.util.HashMap<>();
        pears.put("item_name", "Pears");
        pears.put("item_state", 1L);
        pears.put("timestamp", 1700000000000L);
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference(items)
                .child(java.util.UUID.randomUUID().toString()).setValue(pears);
        waitFor(() -> hasItem(app, list, "Pears"));

        com.google.firebase.database.FirebaseDatabase.getInstance()
                .getReference("rShopping/user/" + ann + "/permission/" + ann + "/" + list).removeValue();
        ShadowLooper.idleMainLooper();
        pears.put("item_name", "Plums");
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference(items)
                .child(java.util.UUID.randomUUID().toString()).setValue(pears);
        ShadowLooper.idleMainLooper();
        // The sync listeners hand their events to this queue: once it has run a later task, any
        // event of the write has been handled.
        java.util.concurrent.atomic.AtomicBoolean drained = new java.util.concurrent.atomic.AtomicBoolean();
        HandlerThreads.post2("deficiency terminal copper", () -> drained.set(true));
        waitFor(drained::get);
        assertFalse(hasItem(app, list, "Plums"));
    }
}
