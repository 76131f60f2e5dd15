/*
 * Robolectric tests of the barcode flow: scanning from the lists or items screen, the item picker
 * that an unknown code opens, the online UPC lookup, the launcher shortcut and attaching a shared
 * image to an item. setUp opens a DatabaseSession, takes the top store for every item and list,
 * and registers one scanner activity so the app finds a scanner to start. Tests drive real
 * activities, answer each started-for-result intent by hand with receiveResult, and idle the main
 * looper so posted work runs. The lookup tests point the app at a local URL through a system
 * property that each test clears in finally.
 */
package com.DorvaNia.rShopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.util.function.BooleanSupplier;

/** Barcode scan, online UPC lookup, the item picker / shortcut activity, shared images. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {
    /**
     * The action every scan intent must carry in scanned(); setUp hands it to createScanIntent so
     * the registered scanner matches exactly the intent the app starts.
     */
    private static final String SCAN = "com.google.zxing.client.android.SCAN";
    private Context context;
    /**
     * Tests create items through this session and read the screens' writes back through it.
     */
    private DatabaseSession session;
    private long storeId;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        session = new DatabaseSession(context, null);
        // Every item newItem makes is listed in this store, and openList passes it as
        // ICAI_STORE_ID, so the screens look in the store that holds the test items.
        storeId = StoreRecord.getTopStoreId(session);
        // One scanner app that answers the first scan action the launcher probes.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "org.example.scanner";
        scanner.activityInfo.name = "org.example.scanner.CaptureActivity";
        scanner.activityInfo.applicationInfo = new ApplicationInfo();
        scanner.activityInfo.applicationInfo.packageName = "org.example.scanner";
        scanner.nonLocalizedLabel = "Scanner";
        scanner.isDefault = true;
        // The resolve info is keyed to the intent createScanIntent builds from SCAN, so a query
        // for it returns this one activity; the first test checks that its package is remembered.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                BarcodeScanLauncher.createScanIntent(SCAN), scanner);
    }

    /** Work the screens posted to the app's background threads ends within the test. */
    @After
    public void settleBackgroundWork() {
        // Live background loopers are idled so work the screens posted finishes before the next
        // test; loopers of ended threads are skipped because they have nothing left to run.
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                shadowOf(looper).idle();
    }

    private long newItem(String name, String code) {
        // The code is the last constructor argument and the store array holds only storeId; the id
        // from resolveId is what later lookups compare against.
        return new ShoppingItem(session, name, new long[]{storeId}, storeId, 1f, "", "", 0, "", code).resolveId();
    }

    /** Answers the scanner intent the activity started with the code, as a scanner app does. */
    private static void scanned(Activity activity, String code) {
        // The most recent for-result start must be a product-mode scan; any other activity started
        // here fails the asserts.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no scanner started", scan);
        assertEquals(SCAN, scan.intent.getAction());
        assertEquals("PRODUCT_MODE", scan.intent.getStringExtra("SCAN_MODE"));
        // The code goes back under SCAN_RESULT, and idling the main looper lets the handler's
        // posted work run before callers look at what it started.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        ShadowLooper.idleMainLooper();
    }

    private ItemChoose openList() {
        Intent intent = new Intent(Intent.ACTION_EDIT).setClass(context, ItemChoose.class);
        intent.putExtra("ICAI_STORE_ID", storeId);
        // setup runs create, start and resume, so the toolbar menu exists when scanUnknownCode
        // taps it.
        return Robolectric.buildActivity(ItemChoose.class, intent).setup().get();
    }

    /** Scans from the list's toolbar; the code is in no item, so the picker is started. */
    private Intent scanUnknownCode(ItemChoose list, String code) {
        Toolbar toolbar = list.findViewById(R.id.toolbar);
        // Fires the scan menu item as a tap would, which starts the scanner that scanned() then
        // answers.
        toolbar.getMenu().performIdentifierAction(R.id.scan_item, 0);
        scanned(list, code);
        // After the scan, the next for-result start is whatever the list opened for the code; null
        // means it opened nothing for result.
        ShadowActivity.IntentForResult picker = shadowOf(list).getNextStartedActivityForResult();
        assertNotNull(picker);
        return picker.intent;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times with 10 ms sleeps, about ten seconds, idling the main looper each
        // round so results posted from background threads arrive; the final assert fails the test
        // on timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void scanFromTheListsScreenOpensTheItemWithThatCode() {
        // The same EAN is scanned below, so the code matches exactly this item.
        long itemId = newItem("Sparkling water", "4006381333931");
        // Built from the package's launch intent, the way the launcher starts the app.
        StoreLabelChoose lists = Robolectric.buildActivity(StoreLabelChoose.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
        Toolbar toolbar = lists.findViewById(R.id.li_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.li_camera_menu_item, 0);
        scanned(lists, "4006381333931");

        // An exact match opens ItemChoose in view mode on the item instead of the picker.
        Intent view = shadowOf(lists).getNextStartedActivity();
        assertEquals(ItemChoose.class.getName(), view.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(itemId, view.getLongExtra("ICAI_ITEM_ID", 0));
        assertEquals(storeId, view.getLongExtra("ICAI_STORE_ID", 0));
        // The one scanner found is remembered for the next scan.
        assertEquals("org.example.scanner", Prefs.FeatureFlag.RSS_BARCODE_SCANNER_PACKAGE.getString(lists));
    }

    /**
     * On a phone the picker's toolbar, list and Save all lie on screen; Save with nothing typed
     * there names the new item with the list's search.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void codeInNoItemOpensThePickerAndItsNameMakesANewItem() {
        // The search is typed before the scan because Save with an empty picker field takes the
        // list's search text as the name.
        ItemChoose list = openList();
        ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.search_items, 0);
        ((EditText) list.findViewById(R.id.search_edit)).setText("Lemonade");
        Intent picker = scanUnknownCode(list, "5000112637922");
        assertEquals(ItemUpdate.class.getName(), picker.getComponent().getClassName());
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, picker.getAction());
        assertEquals("5000112637922", picker.getStringExtra("IUI_BARCODE"));

        ItemUpdate update = Robolectric.buildActivity(ItemUpdate.class, picker).setup().get();
        ShadowLooper.idleMainLooper();
        // Under the w411dp-h891dp size each of the three views must pass StartTest.fullyShown.
        for (int id : new int[]{R.id.toolbar_2, android.R.id.list, R.id.PrimaryButton})
            assertTrue(StartTest.fullyShown(update.findViewById(id)));
        assertTrue(((TextView) update.findViewById(R.id.text_2)).getText().toString().contains("5000112637922"));
        // The picker offers no shortcut; only the create-shortcut request shows that entry.
        assertFalse(((Toolbar) update.findViewById(R.id.toolbar_2)).getMenu().findItem(R.id.menu_shortcut).isVisible());
        // The picker's own search field starts empty, which leads to the fallback to the list's
        // search.
        assertEquals("", ((EditText) update.findViewById(R.id.search_edit)).getText().toString());
        assertTrue(update.findViewById(R.id.PrimaryButton).performClick());
        assertTrue(update.isFinishing());
        // Save ends the picker with result code 4, not RESULT_OK; the list's handler gets that
        // code at the next step.
        assertEquals(4, shadowOf(update).getResultCode());

        // The result is forwarded by hand because Robolectric does not pass one built activity's
        // result to another.
        shadowOf(list).receiveResult(picker, shadowOf(update).getResultCode(), shadowOf(update).getResultIntent());
        ShadowLooper.idleMainLooper();
        long[] ids = ShoppingItem.getIdsByCode(session, "5000112637922");
        // Exactly one id shows that one new item was made with the scanned code.
        assertEquals(1, ids.length);
        assertEquals("Lemonade", new ShoppingItem(session, ids[0], storeId).getName());
    }

    /** A 12-digit UPC inside an item's EAN, picked for that item, is added to its codes. */
    @Test
    public void codePartOfAnItemsCodeIsAddedToThePickedItem() {
        long colaId = newItem("Cola", "4006381333931");
        ItemChoose list = openList();
        // The code is the first 12 digits of Cola's EAN, so no item matches exactly and the picker
        // opens.
        Intent picker = scanUnknownCode(list, "400638133393");
        // Stands for choosing Cola in the picker: RESULT_OK with the item's id under IUI_ITEM_ID.
        shadowOf(list).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("IUI_ITEM_ID", colaId));
        ShadowLooper.idleMainLooper();
        // Codes are kept as one string joined by comma and space, the existing code first and the
        // new one appended.
        assertEquals("4006381333931, 400638133393", new ShoppingItem(session, colaId, storeId).getCodes());
    }

    @Test
    public void onlineLookupThroughTheStandInServerNamesTheNewItem() throws Exception {
        UpcLookupServer server = new UpcLookupServer();
        server.addProduct("5000112637922", "Cola classic", "330 ml");
        // The property sends the lookup to the local UpcLookupServer; finally clears it and stops
        // the server so later tests do not call it.
        System.setProperty("rShopping.xmlrpc.url", server.getUrl());
        try {
            // commit writes the flag at once, so the activities built next read it as on.
            Prefs.FeatureFlag.RSS_BARCODE_SEARCH_ONLINE.put(context, true).commit();
            ItemChoose list = openList();
            Intent picker = scanUnknownCode(list, "5000112637922");
            ItemUpdate update = Robolectric.buildActivity(ItemUpdate.class, picker).setup().get();
            TextView button = update.findViewById(R.id.PrimaryButton);
            // With the flag on and a valid code the button reads save_search; the invalid-barcode
            // test expects plain save.
            assertEquals(context.getString(R.string.save_search), button.getText().toString());
            button.performClick();

            shadowOf(list).receiveResult(picker, shadowOf(update).getResultCode(), shadowOf(update).getResultIntent());
            ShadowLooper.idleMainLooper();
            // The lookup runs off the main thread over a real socket, so the item appears only
            // after polling, not after one idle.
            waitFor(() -> ShoppingItem.getIdsByCode(session, "5000112637922").length == 1);
            ShoppingItem item = new ShoppingItem(session, ShoppingItem.getIdsByCode(session, "5000112637922")[0], storeId);
            assertEquals("Cola classic", item.getName());
            assertEquals("330 ml", item.getUnits());
        } finally {
            System.clearProperty("rShopping.xmlrpc.url");
            server.stop();
        }
    }

    /** While the lookup gets no answer its dialog shows; Cancel makes the item under the name typed. */
    @Test
    public void cancelledOnlineLookupKeepsTheTypedName() throws Exception {
        // A loopback socket on a free port that is never answered; its backlog of one still lets
        // the lookup's connection through, so the call hangs without a reply.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            // The URL uses the port the socket was bound to, since port 0 lets the system choose
            // it.
            System.setProperty("rShopping.xmlrpc.url", "http://127.0.0.1:" + silent.getLocalPort() + "/xmlrpc");
            Prefs.FeatureFlag.RSS_BARCODE_SEARCH_ONLINE.put(context, true).commit();
            ItemChoose list = openList();
            Intent picker = scanUnknownCode(list, "5000112637922");
            ItemUpdate update = Robolectric.buildActivity(ItemUpdate.class, picker).setup().get();
            ((EditText) update.findViewById(R.id.search_edit)).setText("Lemonade");
            update.findViewById(R.id.PrimaryButton).performClick();
            shadowOf(list).receiveResult(picker, shadowOf(update).getResultCode(), shadowOf(update).getResultIntent());
            ShadowLooper.idleMainLooper();

            // The lookup's call is taken and left unanswered until the end of the test.
            try (java.net.Socket call = silent.accept()) {
                // ItemChoose shows the lookup dialog under this fragment tag; requireView fails
                // the test if it has no view.
                android.view.View lookup = list.getSupportFragmentManager().findFragmentByTag("ItemChooseDialog9").requireView();
                assertEquals(context.getString(R.string.dialog_item_lookup_running),
                        ((Toolbar) lookup.findViewById(R.id.toolbar)).getTitle().toString());
                TextView cancel = lookup.findViewById(R.id.lookup_cancel);
                assertEquals(context.getString(R.string.cancel), cancel.getText().toString());
                cancel.performClick();
                ShadowLooper.idleMainLooper();
                // After Cancel the item exists under the typed name instead of a looked-up one.
                assertEquals("Lemonade", new ShoppingItem(session, ShoppingItem.getIdsByCode(session, "5000112637922")[0], storeId).getName());
            }
        } finally {
            System.clearProperty("rShopping.xmlrpc.url");
        }
    }

    @Test
    public void invalidBarcodeIsNotOfferedForTheOnlineSearch() {
        Prefs.FeatureFlag.RSS_BARCODE_SEARCH_ONLINE.put(context, true).commit();
        // A five-digit code with the not-found message, given straight to the picker without a
        // scan.
        Intent picker = new Intent(Intent.ACTION_INSERT_OR_EDIT).setClass(context, ItemUpdate.class)
                .putExtra("IUI_BARCODE", "12345").putExtra("IUI_MESSAGE", R.string.barcode_not_found);
        ItemUpdate update = Robolectric.buildActivity(ItemUpdate.class, picker).setup().get();
        // Even with online search on, this code keeps the plain save label, so no lookup is
        // offered.
        assertEquals(context.getString(R.string.save),
                ((TextView) update.findViewById(R.id.PrimaryButton)).getText().toString());
    }

    @Test
    public void launcherShortcutOpensTheListInItemChoose() {
        // Only this create-shortcut request makes the picker show menu_shortcut, as the picker
        // test checks the other way.
        Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(context, ItemUpdate.class);
        ItemUpdate update = Robolectric.buildActivity(ItemUpdate.class, create).setup().get();
        Toolbar toolbar = update.findViewById(R.id.toolbar_2);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_shortcut).isVisible());
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_shortcut, 0));

        assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
        // The launcher shortcut's intent comes back inside the result under EXTRA_SHORTCUT_INTENT.
        Intent shortcut = shadowOf(update).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ItemChoose.class.getName(), shortcut.getComponent().getClassName());
        // The shortcut carries the current DB_UUID, which ties it to this list's database.
        assertEquals(Prefs.FeatureFlag.RSS_DB_UUID.getString(context), shortcut.getStringExtra("DB_UUID"));
        // Starting ItemChoose from the shortcut must leave it running, so the intent is accepted
        // as built.
        ItemChoose list = Robolectric.buildActivity(ItemChoose.class, shortcut).setup().get();
        assertTrue(!list.isFinishing());
    }

    /** The shared-image screen names its tabs, shows its search and leads back. */
    @Test
    public void sharedImageScreenNamesItsTabsSearchesAndLeadsBack() throws Exception {
        // The URI is not registered with the content resolver in this test; only the screen's
        // tabs, search and back are checked.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*").setClass(context, ImageAttachActivity.class)
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://org.example.gallery/images/shared.png"));
        ImageAttachActivity attach = Robolectric.buildActivity(ImageAttachActivity.class, send).setup().get();
        for (int tab : new int[]{R.id.store_button, R.id.label_button, R.id.item_button})
            assertTrue(((TextView) attach.findViewById(tab)).getText().length() > 0);
        Toolbar toolbar = attach.findViewById(R.id.toolbar);
        // The toolbar shows exactly one action word, the search label.
        assertEquals(java.util.Collections.singletonList(context.getString(R.string.f_search)), StartTest.actionWords(toolbar));
        toolbar.getMenu().performIdentifierAction(R.id.menu_search, 0);
        // The search view turns visible only after posted work, so it is polled.
        waitFor(() -> attach.findViewById(R.id.AnimatedSearch).getVisibility() == android.view.View.VISIBLE);
        // The toolbar's navigation button must finish the screen.
        StartTest.navigationButton(toolbar).performClick();
        assertTrue(attach.isFinishing());
    }

    @Test
    public void sharedImageIsAttachedToTheChosenItem() throws Exception {
        long itemId = newItem("Zucchini", "");
        Uri image = Uri.parse("content://org.example.gallery/images/shared.png");
        // Registers a short byte stream for the URI so the screen can read the shared image.
        shadowOf(context.getContentResolver()).registerInputStream(image,
                new ByteArrayInputStream(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4}));
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, image)
                .setClass(context, ImageAttachActivity.class);
        ImageAttachActivity attach = Robolectric.buildActivity(ImageAttachActivity.class, send).setup().get();
        ShadowLooper.idleMainLooper();

        // The items tab is the checked one; its list holds the item.
        RecyclerView items = null;
        // Among the fragments, the ItemListFragment with IAF_ARG_TYPE 1 holds the items list.
        for (androidx.fragment.app.Fragment f : attach.getSupportFragmentManager().getFragments())
            if (f instanceof ItemListFragment && f.getArguments().getInt("IAF_ARG_TYPE") == 1)
                items = f.getView().findViewById(R.id.recycler_view);
        assertNotNull(items);
        // An effectively final copy, so the lambdas below can use it.
        RecyclerView list = items;
        ((EditText) attach.findViewById(R.id.search_edit)).setText("Zucchini");
        // Typing the name filters the list; the wait ends when one row is left.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Measuring and laying out makes the RecyclerView create its rows; without it
        // getChildAt(0) would be null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        TextView name = list.getChildAt(0).findViewById(R.id.item_name);
        assertEquals("Zucchini", name.getText().toString());
        list.getChildAt(0).performClick();
        // Tapping the row attaches the image and the screen then finishes, which may happen after
        // posted work, so it is polled.
        waitFor(attach::isFinishing);

        ShoppingItem item = new ShoppingItem(session, itemId, storeId);
        // A non-zero info id shows an info record was linked to the item, and its icon path shows
        // the image was stored with it.
        assertTrue(item.getInfoId() != 0);
        assertNotNull(new ItemInfoRecord(session, item, item.getInfoId()).getIconPath());
    }
}
