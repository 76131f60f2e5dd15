/*
 * Drives the content provider through the ContentResolver, using the handler helpers to build
 * content URIs that carry a list UUID. setUp registers the provider and creates a fresh list for
 * each test. The insert and count helpers wrap the resolver, so each test reads as a sequence of
 * table operations. The tests cover seeding the current list on first start, insert, query, update
 * and delete across items, stores, per-store rows, labels and label links, change notifications,
 * deletion by item UUID, accent-folding name search and the empty cursor returned for an unknown
 * table.
 */
package com.DorvaNia.rShopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.UUID;

/** The provider as the app uses it: content://com.DorvaNia.rShopping.content/[uuid/]table/... */
@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {
    private Context context;
    private ContentResolver resolver;
    private String uuid;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        Robolectric.setupContentProvider(rShoppingProvider.class, "com.DorvaNia.rShopping.content");
        uuid = UUID.randomUUID().toString();
        StoreDatabases.createStore(context, uuid, null);
    }

    private long insert(Uri uri, ContentValues values) {
        // parseId takes the new row id from the last path segment of the URI that insert returns.
        return ContentUris.parseId(resolver.insert(uri, values));
    }

    private int count(Uri uri, String selection, String... args) {
        // An empty args array becomes null selection args, for selections with no placeholders;
        // try-with-resources closes the cursor once its count is read.
        try (Cursor c = resolver.query(uri, null, selection, args.length == 0 ? null : args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void firstStartSeedsTheCurrentListAndTheDirectoryListsIt() {
        StoreDatabases.removeStore(context, uuid); // a first start: no list yet
        // The current list's UUID comes from the preference, not from setUp, and no database file
        // may exist for it before the first query.
        String current = Prefs.FeatureFlag.RSS_DB_UUID.getString(context);
        assertFalse(StoreDatabases.hasDatabaseFile(context, current));

        // The current list is created from the raw seed on first use, as the models reach it.
        try (Cursor items = resolver.query(ItemProviderHandler.itemUri(current), new String[]{"item_name"}, null, null, null)) {
            // More than ten rows shows that seed content arrived, not just an empty schema.
            assertTrue(items.getCount() > 10);
        }
        assertTrue(StoreDatabases.hasDatabaseFile(context, current));
        assertEquals(1, count(StoreTableHandler.storeUri(null), null));
        // a list that is not the current one is not created
        String other = UUID.randomUUID().toString();
        // Querying a list that is not current gives no rows, and the next assert checks that the
        // query left no file behind.
        assertEquals(0, count(ItemProviderHandler.itemUri(other), null));
        assertFalse(StoreDatabases.hasDatabaseFile(context, other));

        boolean listed = false;
        // The directory cursor lists one row per list; column 0 is the UUID and column 5 the
        // backup file name.
        try (Cursor lists = resolver.query(ListCursorProvider.buildListUri(null, null),
                new String[]{"UUID", "list_name", "list_theme", "list_light_bg", "backup_time", "backup_filename"}, null, null, null)) {
            // The loop reads every row with |=, and one row whose UUID and ".db" file name both
            // match is enough.
            while (lists.moveToNext())
                listed |= current.equals(lists.getString(0)) && lists.getString(5).endsWith(current + ".db");
        }
        assertTrue(listed);
    }

    @Test
    public void itemsStoresLabelsInsertQueryUpdateDelete() {
        ContentValues v = new ContentValues();
        v.put("store_name", "Corner shop");
        // The display order starts at 0, so the raw SET clause further down must leave it at
        // exactly 5.
        v.put("display_order", 0);
        long storeId = insert(StoreTableHandler.storeUri(uuid), v);
        v.clear();
        v.put("item_name", "Milk");
        v.put("item_state", 1);
        v.put("UUID", UUID.randomUUID().toString());
        long itemId = insert(ItemProviderHandler.itemUri(uuid), v);
        v.clear();
        v.put("store_id", storeId);
        v.put("item_id", itemId);
        v.put("per_store_aisle", "7");
        v.put("per_store_price", "1.25");
        // A per-store row ties the store to the item, and here aisle and price are given as
        // strings.
        resolver.insert(PerStoreTable.tableUri(uuid), v);
        v.clear();
        v.put("label_name", "Dairy");
        long labelId = insert(LabelTable.labelUri(uuid), v);
        v.clear();
        v.put("item_id", itemId);
        v.put("label_id", labelId);
        resolver.insert(LabelItemTable.listUri(uuid), v);

        // join and limit options, and ids taken from the path
        Uri joined = ShoppingContract.appendQueryOptions(PerStoreTable.tableUriWithId(uuid, storeId),
                ShoppingContract.perStoreItemJoin, "1", null);
        // The store id comes from the path, and the join option and limit "1" are in the query, so
        // the cursor gives the joined item name with the per-store aisle "7".
        try (Cursor c = resolver.query(joined, new String[]{"item_name", "per_store_aisle"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Milk", c.getString(0));
            assertEquals("7", c.getString(1));
        }
        // The label-item URI for this item is expected to hold the one link inserted above.
        assertEquals(1, count(LabelItemTable.itemUri(uuid, itemId), null));

        ShadowContentResolver shadow = shadowOf(resolver);
        // Notifications recorded so far are cleared, so only the ones from the update below are
        // checked.
        shadow.getNotifiedUris().clear();
        v.clear();
        v.put("item_name", "Oat milk");
        assertEquals(1, resolver.update(ItemProviderHandler.itemUriForId(uuid, itemId), v, null, null));
        // A second query by name confirms that the update returning 1 really changed the stored
        // row.
        assertEquals(1, count(ItemProviderHandler.itemUri(uuid), "item_name=?", "Oat milk"));
        boolean notified = false;
        // The notified URIs must include the item's own id URI, not just the table URI.
        for (ShadowContentResolver.NotifiedUri n : shadow.getNotifiedUris())
            notified |= n.uri.equals(ItemProviderHandler.itemUriForId(uuid, itemId));
        assertTrue(notified);

        // the q parameter of an update is a raw SET clause
        Uri set = ShoppingContract.appendSearch(StoreTableHandler.storeUriWithId(uuid, storeId), "display_order=display_order+5");
        // The ContentValues are empty, so the change comes only from the q clause: display_order
        // goes from 0 to 0+5.
        resolver.update(set, new ContentValues(), null, null);
        try (Cursor c = resolver.query(StoreTableHandler.storeUriWithId(uuid, storeId), new String[]{"display_order"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(5, c.getInt(0));
        }

        // Deletes run link first, then item, then label, and each must report exactly one row.
        assertEquals(1, resolver.delete(LabelItemTable.labelItemUri(uuid, itemId, labelId), null, null));
        assertEquals(1, resolver.delete(ItemProviderHandler.itemUriForId(uuid, itemId), null, null));
        assertEquals(0, count(ItemProviderHandler.itemUri(uuid), null));
        assertEquals(1, resolver.delete(LabelTable.labelUriWithId(uuid, labelId), null, null));
    }

    @Test
    public void perStoreRowDeletedByItemUuid() {
        String itemUuid = UUID.randomUUID().toString();
        ContentValues v = new ContentValues();
        v.put("item_name", "Bread");
        v.put("UUID", itemUuid);
        long itemId = insert(ItemProviderHandler.itemUri(uuid), v);
        v.clear();
        // Store id 3 has no store row; the per-store row only needs the ids to be deleted by path.
        v.put("store_id", 3L);
        v.put("item_id", itemId);
        resolver.insert(PerStoreTable.tableUri(uuid), v);

        // The path per_store/3/<item UUID> names the row by store id and the item's UUID instead
        // of its numeric id; one row is deleted and the table is left empty.
        Uri byUuid = ShoppingContract.buildUriPath(uuid, "per_store", "3", itemUuid);
        assertEquals(1, resolver.delete(byUuid, null, null));
        assertEquals(0, count(PerStoreTable.tableUri(uuid), null));
    }

    @Test
    public void infoUpdateNotifiesTheOwningItem() {
        ContentValues v = new ContentValues();
        v.put("info_text", "old");
        // The info row is inserted first so the item can point at it through info_id.
        long infoId = insert(InfoTableHandler.buildInfoRootUri(uuid), v);
        v.clear();
        v.put("item_name", "Tea");
        v.put("info_id", infoId);
        long itemId = insert(ItemProviderHandler.itemUri(uuid), v);

        ShadowContentResolver shadow = shadowOf(resolver);
        shadow.getNotifiedUris().clear();
        v.clear();
        v.put("info_text", "green");
        assertEquals(1, resolver.update(InfoTableHandler.buildInfoUri(uuid, infoId), v, null, null));
        boolean notified = false;
        for (ShadowContentResolver.NotifiedUri n : shadow.getNotifiedUris())
            notified |= n.uri.equals(ShoppingContract.buildUri(uuid, "item", itemId));
        assertTrue(notified);
    }

    @Test
    public void nameSearchFoldsAccentsAcrossStoresLabelsAndItems() {
        ContentValues v = new ContentValues();
        v.put("store_name", "Café corner");
        // The accented store name, the accented item and the plain "Butter" give the search one
        // match per kind and one non-match.
        resolver.insert(StoreTableHandler.storeUri(uuid), v);
        v.clear();
        v.put("item_name", "Crème fraîche");
        resolver.insert(ItemProviderHandler.itemUri(uuid), v);
        v.clear();
        v.put("item_name", "Butter");
        resolver.insert(ItemProviderHandler.itemUri(uuid), v);

        // firstId is the bitmask of the tables searched: 1 stores, 2 labels, 4 items
        Uri all = ShoppingContract.appendSearch(SearchProvider.nameUriWithOffset(uuid, 7), "CAFE");
        // Offset 7 is 1|2|4, so all three tables are searched; uppercase "CAFE" without the accent
        // matches only "Café corner", and type 1 marks a store row.
        try (Cursor c = resolver.query(all, new String[]{"name", "type"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Café corner", c.getString(0));
            assertEquals(1, c.getInt(1));
        }
        DatabaseSession session = new DatabaseSession(context, uuid);
        // The model-level search with plain lowercase "creme" must find the accented item; column
        // 1 holds the name.
        try (Cursor c = SearchResultEntry.queryByCode(session, "creme", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Crème fraîche", c.getString(1));
        }
    }

    @Test
    public void unknownTableGivesTheEmptyCursor() {
        String[] columns = {"a", "b"};
        // An unknown table gives a non-null, empty cursor that still has the requested columns, so
        // "b" is at index 1, and a delete on it removes nothing.
        Cursor c = resolver.query(ShoppingContract.buildUri(uuid, "nosuchtable", 0), columns, null, null, null);
        assertNotNull(c);
        assertEquals(0, c.getCount());
        assertEquals(1, c.getColumnIndex("b"));
        assertEquals(0, resolver.delete(ShoppingContract.buildUri(uuid, "nosuchtable", 0), null, null));
    }
}
