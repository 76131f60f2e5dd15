/*
 * Drives the store editor (StoreEdit) and the store chooser (StoresChoose) under Robolectric, each
 * started from an intent built with the extras the app's own screens put in it. Rows are seeded
 * and read back through the content resolver, so both the test and the screens go through the same
 * providers. An outcome is checked through the activity's result intent, which is passed through a
 * Parcel before it is read, or through a query on the store, item and per-store tables. Work that
 * the screens post to other threads is awaited with waitFor, which keeps running the main looper
 * until the expected state shows. GeocoderByName's static results stand in for address lookups and
 * are set by each geocoding test before it starts the editor.
 */
package com.DorvaNia.rShopping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.os.Parcel;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** The store editor, the store chooser and importing items, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class StoreEditTest {
    /**
     * The Robolectric application, set again by setUp before each test, used to build every
     * intent.
     */
    private Context context;
    /**
     * All inserts and counts go through this resolver, so they reach the app's providers the same
     * way the screens do.
     */
    private ContentResolver resolver;

    /**
     * The count's value is thrown away; only the query on the store table matters here.
     */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        // As on the app's first start: the current list is seeded on first use.
        count(StoreTableHandler.storeUri(null), null);
    }

    /** As StoreLabelChoose.openNewStore starts the editor. */
    private StoreEdit startNew() {
        // The id is cast to long on purpose: a Bundle holding an Integer under "store_id" would
        // give the default from getLongExtra, not 0 as a long.
        Intent intent = new Intent(context, StoreEdit.class);
        intent.putExtra("store_id", (long) 0);
        // setup() runs create, start and resume, so the toolbar menu and the views exist when the
        // test uses them.
        return Robolectric.buildActivity(StoreEdit.class, intent).setup().get();
    }

    /**
     * performIdentifierAction runs the item's handler as a tap does; idling the main looper
     * afterwards lets posted work such as finish() or a dialog commit happen before the
     * assertions.
     */
    private static void clickMenu(Toolbar toolbar, int id) {
        toolbar.getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Polls up to 1000 times with a 10 ms sleep, about 10 s in all, and idles the main looper each
     * round so that results posted from background threads are delivered; if the condition still
     * fails after the last round, the final assertTrue fails the test.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * An empty args array becomes null selection args, so count(uri, null) counts every row;
     * try-with-resources closes the cursor.
     */
    private int count(android.net.Uri uri, String selection, String... args) {
        try (Cursor c = resolver.query(uri, null, selection, args.length == 0 ? null : args, null)) {
            return c.getCount();
        }
    }

    /**
     * Every store gets display_order 5 and a fresh random UUID; the new id is parsed from the last
     * segment of the returned URI.
     */
    private long insertStore(String name) {
        ContentValues v = new ContentValues();
        v.put("store_name", name);
        v.put("display_order", 5);
        v.put("UUID", UUID.randomUUID().toString());
        return ContentUris.parseId(resolver.insert(StoreTableHandler.storeUri(null), v));
    }

    /**
     * A storeId of 0 leaves the item in no store at all; any other id also adds one link row in
     * PerStoreTable.
     */
    private long insertItem(String name, long storeId) {
        ContentValues v = new ContentValues();
        v.put("item_name", name);
        v.put("UUID", UUID.randomUUID().toString());
        long itemId = ContentUris.parseId(resolver.insert(ItemProviderHandler.itemUri(null), v));
        if (storeId != 0) {
            // The same ContentValues is reused, so it is cleared first to keep item_name and UUID
            // out of the link row.
            v.clear();
            v.put("store_id", storeId);
            v.put("item_id", itemId);
            resolver.insert(PerStoreTable.tableUri(null), v);
        }
        return itemId;
    }

    /**
     * Returns the column as text, or null when no store has that id; this is why latlong and
     * notifications are compared as strings.
     */
    private String storeColumn(long storeId, String column) {
        try (Cursor c = resolver.query(StoreTableHandler.storeUri(null), new String[]{column},
                "store_id=?", new String[]{String.valueOf(storeId)}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Waits for the chooser's rows and ticks the row of the named store. */
    private static View tickStore(StoresChoose chooser, String name) throws InterruptedException {
        View row = storeRow(chooser, name);
        // performClick toggles the row, so tickStore only ticks a row that starts unticked;
        // clicking a default-selected row unticks it instead.
        row.performClick();
        return row;
    }

    /**
     * Returns the row whose checkbox label equals the name; if several rows match, the last one
     * wins.
     */
    private static View storeRow(StoresChoose chooser, String name) throws InterruptedException {
        RecyclerView list = chooser.findViewById(R.id.storeList);
        View[] row = new View[1];
        waitFor(() -> {
            // The list is measured and laid out at a fixed 1000 by 4000 px on every poll, so rows
            // that arrived after the chooser's load are bound to child views; only rows that fit
            // in that height can be found.
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1000, 4000);
            for (int i = 0; i < list.getChildCount(); i++)
                if (name.equals(((CheckBox) list.getChildAt(i).findViewById(R.id.store_label)).getText().toString()))
                    row[0] = list.getChildAt(i);
            return row[0] != null;
        });
        return row[0];
    }

    /** The result goes through a Parcel, as it does between activities. */
    private static Intent parcelled(Intent data) {
        // Writing the result into a Parcel and reading it back makes StoreItemList's Parcelable
        // code run both ways, as it would between two activities.
        Parcel p = Parcel.obtain();
        data.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        // The app's class loader lets getParcelable rebuild the StoreItemList from the copied
        // extras.
        copy.setExtrasClassLoader(StoreItemList.class.getClassLoader());
        return copy;
    }

    @Test
    public void saveNewStoreThenEditIt() {
        StoreEdit a = startNew();
        ((CloudEditText) a.findViewById(R.id.name_edit)).setText("Corner Market");
        ((CloudEditText) a.findViewById(R.id.from_address)).setText("1 Main St");
        clickMenu(a.findViewById(R.id.title_toolbar), R.id.menu_create_save_finish);

        assertTrue(a.isFinishing());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // A missing extra gives 0, which matches no store, so storeColumn returns null and the
        // next assertion fails.
        long storeId = result.getLongExtra("store_id", 0);
        assertEquals("Corner Market", storeColumn(storeId, "store_name"));
        assertEquals("1 Main St", storeColumn(storeId, "store_address"));
        // The UUID in the result must be the one stored on the new row.
        assertEquals(storeColumn(storeId, "UUID"), result.getStringExtra("store_uuid"));

        // Two linked items, so the items button below is expected to contain the count 2.
        insertItem("Bread", storeId);
        insertItem("Butter", storeId);
        // As StoreLabelChoose.openEditor opens an existing store.
        Intent edit = new Intent(context, StoreEdit.class);
        edit.putExtra("store_id", storeId);
        edit.putExtra("itemchoose_allowed", true);
        // ACTION_EDIT with a non-zero id opens the existing store, and the name field is filled
        // from its row.
        edit.setAction(Intent.ACTION_EDIT);
        StoreEdit b = Robolectric.buildActivity(StoreEdit.class, edit).setup().get();
        CloudEditText name = b.findViewById(R.id.name_edit);
        assertEquals("Corner Market", name.getText().toString());
        // The import button shows only for a new store; for an existing one the items button shows
        // in its place.
        assertEquals(View.GONE, b.findViewById(R.id.import_button).getVisibility());
        assertEquals(View.VISIBLE, b.findViewById(R.id.item_button).getVisibility());
        // It names how many items the store has.
        assertTrue(((android.widget.Button) b.findViewById(R.id.item_button)).getText().toString().contains("2"));
        name.setText("Corner Market East");
        // The items button saves and opens the store's items in ItemChoose.
        b.findViewById(R.id.item_button).performClick();
        Intent items = shadowOf(b).getNextStartedActivity();
        assertEquals(ItemChoose.class.getName(), items.getComponent().getClassName());
        assertEquals(storeId, items.getLongExtra("ICAI_STORE_ID", 0));
        assertEquals("Corner Market East", storeColumn(storeId, "store_name"));
        // Exactly one store matches the LIKE pattern, so the items button updated the row and did
        // not insert a second store.
        assertEquals(1, count(StoreTableHandler.storeUri(null), "store_name LIKE 'Corner Market%'"));
    }

    @Test
    public void importItemsFromAnotherStore() throws Exception {
        // Bread and Butter are linked to Source Shop, while Elsewhere belongs to no store and so
        // must not be copied.
        long source = insertStore("Source Shop");
        insertItem("Bread", source);
        insertItem("Butter", source);
        insertItem("Elsewhere", 0);

        StoreEdit a = startNew();
        View importButton = a.findViewById(R.id.import_button);
        assertEquals(View.VISIBLE, importButton.getVisibility());
        importButton.performClick();
        Intent choose = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(StoresChoose.class.getName(), choose.getComponent().getClassName());
        // The editor passes -1 in SCI_ITEM_ID when it asks the chooser for a store to import from.
        assertEquals(-1L, choose.getLongExtra("SCI_ITEM_ID", 0));

        StoresChoose chooser = Robolectric.buildActivity(StoresChoose.class, choose).setup().get();
        // In place of the add button it tells what to pick.
        assertEquals(context.getString(R.string.stores_import_other_item),
                ((android.widget.TextView) chooser.findViewById(R.id.hint)).getText().toString());
        tickStore(chooser, "Source Shop");
        clickMenu(chooser.findViewById(R.id.toolbar), R.id.action_finish);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // receiveResult delivers the chooser's parcelled result to the editor's onActivityResult,
        // as Android would when the chooser closes.
        shadowOf(a).receiveResult(choose, Activity.RESULT_OK, parcelled(shadowOf(chooser).getResultIntent()));

        ((CloudEditText) a.findViewById(R.id.name_edit)).setText("New Shop");
        clickMenu(a.findViewById(R.id.title_toolbar), R.id.menu_create_save_finish);
        // ImportProgressDialog copies on its thread, then reports onImportFinished, which closes.
        waitFor(a::isFinishing);
        // The new store's id comes from the editor's result intent, which is read once the editor
        // is finishing.
        long newId = shadowOf(a).getResultIntent().getLongExtra("store_id", 0);
        // Two links for the new store (Bread and Butter), and the source still has its two, so the
        // items were copied and not moved.
        assertEquals(2, count(PerStoreTable.tableUri(null), "store_id=?", String.valueOf(newId)));
        assertEquals(2, count(PerStoreTable.tableUri(null), "store_id=?", String.valueOf(source)));
    }

    /**
     * Robolectric's ShadowGeocoder answers only the listener form of a name lookup; StoreEdit uses
     * the blocking getFromLocationName(String, int), which this shadow answers with set results.
     */
    @Implements(Geocoder.class)
    public static class GeocoderByName {
        /**
         * Static, so it is shared by every test that uses the shadow; a test sets it before
         * starting the editor.
         */
        static List<Address> results;

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            // The same list is returned whatever the name and maxResults are.
            return results;
        }
    }

    /** The permissions a store reminder asks for, as the user grants them. */
    private static void grantLocation() {
        // Granted on the application's shadow, so the app's permission checks find these
        // permissions held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION);
    }

    @Test
    @Config(shadows = GeocoderByName.class)
    public void geocodedAddressGivesTheStoreItsLocation() throws Exception {
        grantLocation();
        // One match: 12 High St in Springfield at 47.5, -122.25; a single result fills the fields
        // without any chooser.
        Address found = new Address(Locale.US);
        found.setAddressLine(0, "12 High St, Springfield");
        found.setThoroughfare("High St");
        found.setSubThoroughfare("12");
        found.setLocality("Springfield");
        found.setLatitude(47.5);
        found.setLongitude(-122.25);
        GeocoderByName.results = Collections.singletonList(found);

        StoreEdit a = startNew();
        ((CloudEditText) a.findViewById(R.id.name_edit)).setText("Geo Shop");
        a.findViewById(R.id.check_remind).performClick();
        assertTrue(((CheckBox) a.findViewById(R.id.check_remind)).isChecked());
        CloudEditText address = a.findViewById(R.id.from_address);
        // The field has to hold focus first, so that moving focus away counts as leaving it.
        address.requestFocus();
        address.setText("12 high street");
        // Leaving the address field looks the address up (BackgroundTaskDialogFragment).
        a.findViewById(R.id.name_edit).requestFocus();
        android.widget.TextView coords = a.findViewById(R.id.from_gps);
        // The coordinates field shows latitude and longitude joined by a comma and a space.
        waitFor(() -> coords.getText().toString().equals("47.5, -122.25"));
        // The typed text is replaced by the match: number and street on one line, the locality on
        // the next.
        assertEquals("12 High St\nSpringfield", address.getText().toString());

        clickMenu(a.findViewById(R.id.title_toolbar), R.id.menu_create_save_finish);
        long storeId = shadowOf(a).getResultIntent().getLongExtra("store_id", 0);
        // The stored latlong joins the two numbers with a slash, and notifications is "1" from the
        // ticked reminder box.
        assertEquals("47.5/-122.25", storeColumn(storeId, "latlong"));
        assertEquals("1", storeColumn(storeId, "notifications"));
    }

    /**
     * Every match shares one street and one position and differs only in house number and town, so
     * the rows can be told apart only by town.
     */
    private static Address address(String number, String town) {
        Address a = new Address(Locale.US);
        a.setAddressLine(0, number + " Mill Rd");
        a.setSubThoroughfare(number);
        a.setThoroughfare("Mill Rd");
        a.setLocality(town);
        a.setLatitude(51.1);
        a.setLongitude(0.9);
        return a;
    }

    /** Two matches for the address: the chooser shows each row's own town under it. */
    @Test
    @Config(shadows = GeocoderByName.class)
    public void addressChooserShowsEachMatchsOwnTown() throws Exception {
        grantLocation();
        // Two matches, so the editor opens a dialog to choose one (tag StoreEditDialog12) rather
        // than filling the fields.
        GeocoderByName.results = java.util.Arrays.asList(address("1", "Ashford"), address("9", "Brockley"));
        StoreEdit a = startNew();
        a.findViewById(R.id.check_remind).performClick();
        CloudEditText address = a.findViewById(R.id.from_address);
        address.requestFocus();
        address.setText("mill road");
        a.findViewById(R.id.name_edit).requestFocus();
        // The lookup runs off the main thread, so the dialog appears only after a few looper
        // rounds.
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("StoreEditDialog12") != null);
        RecyclerView rows = a.getSupportFragmentManager().findFragmentByTag("StoreEditDialog12")
                .requireView().findViewById(R.id.list_view);
        java.util.List<String> towns = new java.util.ArrayList<>();
        // Rows bind after the dialog appears; the labels are read again on each poll until both
        // rows are there and neither is empty.
        waitFor(() -> {
            towns.clear();
            for (int i = 0; i < rows.getChildCount(); i++)
                towns.add(((android.widget.TextView) rows.getChildAt(i).findViewById(R.id.labelDescription)).getText().toString());
            return towns.size() == 2 && !towns.contains("");
        });
        // The towns come in the order the geocoder returned the matches.
        assertEquals(java.util.Arrays.asList("Ashford", "Brockley"), towns);
    }

    /** The chooser's price line for one of an item priced 2.40 in a store. */
    @Test
    public void storeRowShowsTheItemsPriceForItsQuantity() throws Exception {
        long shop = insertStore("Tea Shop");
        DatabaseSession session = new DatabaseSession(context);
        // Creates Tea in Tea Shop at 2.40; resolveId gives the item's row id.
        long itemId = new ShoppingItem(session, "Tea", new long[]{shop}, shop, 2.40f, "", "", 0, "", "").resolveId();
        // As ItemChoose.onItemRenamed opens the chooser.
        Intent intent = new Intent(context, StoresChoose.class);
        intent.putExtra("SCI_DEFAULT_SELECTED", ShoppingItem.getIdsForStore(session, itemId));
        intent.putExtra("SCI_HELP_TEXT", R.string.move_to_list_help);
        intent.putExtra("SCI_TITLE", "Tea");
        intent.putExtra("SCI_ITEM_ID", itemId);
        // With a quantity of 1 the price line starts with the price of one piece, "$2.40 pc".
        intent.putExtra("SCI_QUANTITY", 1.0);
        StoresChoose chooser = Robolectric.buildActivity(StoresChoose.class, intent).setup().get();
        android.widget.TextView line = storeRow(chooser, "Tea Shop").findViewById(R.id.store_details_summary);
        assertTrue(line.getText().toString(), line.getText().toString().startsWith("$2.40 pc —"));
    }

    @Test
    public void chooseStoresForAnItem() throws Exception {
        long first = insertStore("First Shop");
        long second = insertStore("Second Shop");
        // Jam starts linked only to First Shop, so that row is ticked by default and ticking
        // Second Shop gives both.
        long itemId = insertItem("Jam", first);
        DatabaseSession session = new DatabaseSession(context);
        // Loaded with store 0, not in one of the two shops.
        ShoppingItem item = new ShoppingItem(session, itemId, 0);

        // As ItemChoose.onItemRenamed opens the chooser.
        Intent intent = new Intent(context, StoresChoose.class);
        intent.putExtra("SCI_DEFAULT_SELECTED", ShoppingItem.getIdsForStore(session, itemId));
        intent.putExtra("SCI_HELP_TEXT", R.string.move_to_list_help);
        intent.putExtra("SCI_TITLE", "Jam");
        intent.putExtra("SCI_ITEM_ID", itemId);
        intent.putExtra("SCI_QUANTITY", 2.0);
        intent.putExtra("SCI_UNITS", "jar");
        StoresChoose chooser = Robolectric.buildActivity(StoresChoose.class, intent).setup().get();
        View row = tickStore(chooser, "Second Shop");
        // The ticked store's row opens the per-store dialog (ShoppingItemDialog) for its aisle.
        row.findViewById(R.id.store_aisle_layout).performClick();
        ShadowLooper.idleMainLooper();
        ShoppingItemDialog perStore = (ShoppingItemDialog) chooser.getSupportFragmentManager().findFragmentByTag("StoresChoose1");
        for (int button : new int[]{R.id.button_aisle, R.id.button_price})
            assertTrue(((android.widget.Button) perStore.requireView().findViewById(button)).getText().length() > 0);
        ((android.widget.TextView) perStore.requireView().findViewById(R.id.enter_aisle)).setText("Aisle 7");
        // The dialog is closed before the chooser's finish, so the aisle it took is part of the
        // chooser's result.
        clickMenu(perStore.requireView().findViewById(R.id.toolbar), R.id.menu_finish);
        clickMenu(chooser.findViewById(R.id.toolbar), R.id.action_finish);

        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent data = parcelled(shadowOf(chooser).getResultIntent());
        // Read as ItemChoose.onItemInfoResult reads it.
        StoreItemList stores = (StoreItemList) data.getExtras().getParcelable("SCIE_STORES");
        assertNotNull(stores);
        long[] checked = stores.getCheckedIds(0);
        // Sorted so that the comparison does not depend on the order of the ids.
        java.util.Arrays.sort(checked);
        assertArrayEquals(new long[]{first, second}, checked);
        assertEquals(2.0, data.getDoubleExtra("SCIE_QUANTITY", 0), 0);
        // The units come back under the request key SCI_UNITS, not under an SCIE_ key.
        assertEquals("jar", data.getStringExtra("SCI_UNITS"));
        item.saveStores(stores);
        // saveStores wrote exactly one link for Second Shop carrying the aisle typed in the
        // dialog.
        assertEquals(1, count(PerStoreTable.tableUri(null), "store_id=? AND item_id=? AND per_store_aisle=?",
                String.valueOf(second), String.valueOf(itemId), "Aisle 7"));
    }

    /** Moving an item from its store to another store only: a price then set for it shows in the other store. */
    @Test
    public void priceSetAfterMovingAnItemToAnotherStoreLandsThere() throws Exception {
        long first = insertStore("First Shop");
        long second = insertStore("Second Shop");
        long itemId = insertItem("Jam", first);
        DatabaseSession session = new DatabaseSession(context);
        // As ItemChoose.onItemInfoResult loads the item in the list's store.
        ShoppingItem item = new ShoppingItem(session, itemId, first);

        Intent intent = new Intent(context, StoresChoose.class);
        intent.putExtra("SCI_DEFAULT_SELECTED", ShoppingItem.getIdsForStore(session, itemId));
        intent.putExtra("SCI_HELP_TEXT", R.string.move_to_list_help);
        intent.putExtra("SCI_TITLE", "Jam");
        intent.putExtra("SCI_ITEM_ID", itemId);
        StoresChoose chooser = Robolectric.buildActivity(StoresChoose.class, intent).setup().get();
        // First Shop starts ticked, so this click unticks it.
        storeRow(chooser, "First Shop").performClick();
        tickStore(chooser, "Second Shop");
        clickMenu(chooser.findViewById(R.id.toolbar), R.id.action_finish);
        StoreItemList stores = (StoreItemList) parcelled(shadowOf(chooser).getResultIntent()).getExtras().getParcelable("SCIE_STORES");
        item.saveStores(stores);
        // After saveStores the item is linked to Second Shop only.
        assertArrayEquals(new long[]{second}, ShoppingItem.getIdsForStore(session, itemId));

        item.setPrice(3f);
        // The price set through the object loaded for First Shop is read back through Second Shop
        // as 3.
        assertEquals(3f, new ShoppingItem(session, itemId, second).getPrice(), 0.001f);
    }

    /** The editor's boxes and address field say what they are; its back button asks first. */
    @Test
    public void editorNamesItsFieldsAndBackAsksBeforeLeaving() {
        StoreEdit a = startNew();
        for (int box : new int[]{R.id.check_remind, R.id.cb_just_walking, R.id.cb_just_when_needed, R.id.label_at_store})
            assertTrue(((CheckBox) a.findViewById(box)).getText().length() > 0);
        assertTrue(((CloudEditText) a.findViewById(R.id.from_address)).getHint().length() > 0);
        // The navigation button is found through the toolbar's navigation icon; a click on it is
        // the back tap.
        StartTest.navigationButton(a.findViewById(R.id.title_toolbar)).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("StoreEditDialog9") instanceof ConfirmDialogFragment);
        // The editor stays open until the confirm dialog is answered.
        assertFalse(a.isFinishing());
    }

    /** The chooser's row of that store, once listed, is ticked. */
    private static boolean ticked(StoresChoose chooser, String name) throws InterruptedException {
        return ((CheckBox) storeRow(chooser, name).findViewById(R.id.store_label)).isChecked();
    }

    /** The chooser's select entries do what their words say; its back button asks first. */
    @Test
    public void chooserEntriesDoWhatTheySayAndBackAsksFirst() throws Exception {
        long shop = insertStore("Jam Shop");
        long itemId = insertItem("Jam", shop);
        Intent intent = new Intent(context, StoresChoose.class);
        intent.putExtra("SCI_DEFAULT_SELECTED", ShoppingItem.getIdsForStore(new DatabaseSession(context), itemId));
        intent.putExtra("SCI_HELP_TEXT", R.string.move_to_list_help);
        intent.putExtra("SCI_ITEM_ID", itemId);
        StoresChoose chooser = Robolectric.buildActivity(StoresChoose.class, intent).setup().get();
        Toolbar toolbar = chooser.findViewById(R.id.toolbar);
        // The item is in Jam Shop, so its row starts ticked from SCI_DEFAULT_SELECTED.
        assertTrue(ticked(chooser, "Jam Shop"));
        // Entries are found by their shown title, so this checks that each word matches what the
        // entry does.
        StartTest.tapTitled(toolbar.getMenu(), context.getString(R.string.action_title_unselect_all_stores));
        assertFalse(ticked(chooser, "Jam Shop"));
        StartTest.tapTitled(toolbar.getMenu(), context.getString(R.string.action_title_select_all_stores));
        assertTrue(ticked(chooser, "Jam Shop"));
        StartTest.navigationButton(toolbar).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(chooser.getSupportFragmentManager().findFragmentByTag("StoresChoose2") instanceof ConfirmDialogFragment);
    }

    @Test
    public void saveAndNewNeedsANameWhileSaveNamesABlankStore() {
        StoreEdit a = startNew();
        // Counted after the editor has started, so only saves made from here on change the number.
        int before = count(StoreTableHandler.storeUri(null), null);
        Toolbar toolbar = a.findViewById(R.id.title_toolbar);
        CloudEditText name = a.findViewById(R.id.name_edit);
        // With an empty name, save-and-new stays open and adds no row.
        clickMenu(toolbar, R.id.menu_store_edit_save);
        assertFalse(a.isFinishing());
        assertEquals(before, count(StoreTableHandler.storeUri(null), null));

        // With a name, save-and-new stores it and clears the form for the next store.
        name.setText("Kiosk");
        clickMenu(toolbar, R.id.menu_store_edit_save);
        assertFalse(a.isFinishing());
        assertEquals(1, count(StoreTableHandler.storeUri(null), "store_name=?", "Kiosk"));
        // After saving Kiosk, the name field is emptied for the next store.
        assertEquals("", name.getText().toString());

        // Save-and-finish with the name still empty saves a store under the store_blank string.
        clickMenu(toolbar, R.id.menu_create_save_finish);
        long storeId = shadowOf(a).getResultIntent().getLongExtra("store_id", 0);
        assertEquals(context.getString(R.string.store_blank), storeColumn(storeId, "store_name"));
    }

    /** After save-and-new, the Up button leaves with the saved store as the result, not a cancel. */
    @Test
    public void upAfterSaveAndNewKeepsTheSavedStoreAsResult() {
        StoreEdit a = startNew();
        ((CloudEditText) a.findViewById(R.id.name_edit)).setText("Kiosk");
        Toolbar toolbar = a.findViewById(R.id.title_toolbar);
        clickMenu(toolbar, R.id.menu_store_edit_save);
        // After a save-and-new, one back tap closes the editor with no confirm dialog.
        StartTest.navigationButton(toolbar).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result holds the id of Kiosk, the store saved before the tap.
        assertEquals("Kiosk", storeColumn(shadowOf(a).getResultIntent().getLongExtra("store_id", 0), "store_name"));
    }

    /** A new store added from the chooser while searching "corner shop" starts named after the search. */
    @Test
    public void newStoreFromChooserSearchIsNamedAfterTheSearch() {
        long itemId = insertItem("Jam", insertStore("Jam Shop"));
        Intent intent = new Intent(context, StoresChoose.class);
        intent.putExtra("SCI_DEFAULT_SELECTED", ShoppingItem.getIdsForStore(new DatabaseSession(context), itemId));
        intent.putExtra("SCI_HELP_TEXT", R.string.move_to_list_help);
        intent.putExtra("SCI_ITEM_ID", itemId);
        StoresChoose chooser = Robolectric.buildActivity(StoresChoose.class, intent).setup().get();
        ((android.widget.EditText) chooser.findViewById(R.id.animatedSearch).findViewById(R.id.search_edit))
                .setText("corner shop");
        // The add button starts StoreEdit; the intent it started is taken from the shadow.
        chooser.findViewById(R.id.addStore).performClick();
        Intent edit = shadowOf(chooser).getNextStartedActivity();
        assertEquals(StoreEdit.class.getName(), edit.getComponent().getClassName());

        StoreEdit a = Robolectric.buildActivity(StoreEdit.class, edit).setup().get();
        // The search "corner shop" comes through as the name with each word capitalised, "Corner
        // Shop".
        assertEquals("Corner Shop", ((CloudEditText) a.findViewById(R.id.name_edit)).getText().toString());
    }
}
