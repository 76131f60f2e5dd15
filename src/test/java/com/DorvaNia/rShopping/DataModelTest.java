/*
 * Exercises the data models against a fresh list database that the content provider serves: a
 * store record, a shopping item with per-store values and labels, the timestamp store keyed by an
 * item, and the parcelable store item list. setUp registers the provider and creates a list named
 * by a random UUID. Every model in a test then reaches that list through the one DatabaseSession
 * bound to the UUID.
 */
package com.DorvaNia.rShopping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/** The models on top of the provider: stores, items with per-store values, labels, store lists. */
@RunWith(RobolectricTestRunner.class)
public class DataModelTest {
    private Context context;
    private DatabaseSession session;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The provider is registered before the list is created and the session opened, so
        // resolver requests for this authority have a provider to reach.
        Robolectric.setupContentProvider(rShoppingProvider.class, "com.DorvaNia.rShopping.content");
        // A random UUID per test gives each test its own list, so counts such as countStores start
        // from an empty list.
        String uuid = UUID.randomUUID().toString();
        StoreDatabases.createStore(context, uuid, null);
        session = new DatabaseSession(context, uuid);
    }

    private long newStore(String name) {
        // Only the name varies; the other constructor arguments are fixed null, false, zero and
        // true values, and callers use just the returned store id.
        return new StoreRecord(session, name, null, false, false, false, null, 0, 0, false, true).getStoreId();
    }

    @Test
    public void itemWithStoreValuesAndLabelsCopyAndDelete() {
        long storeId = newStore("Market");
        assertEquals(1, StoreRecord.countStores(session));
        assertEquals(storeId, StoreRecord.getTopStoreId(session));

        // The labels argument is one comma-separated string; the asserts below expect both names
        // to become labels, one found by name and one through the item's label set.
        ShoppingItem created = new ShoppingItem(session, "Apples", new long[]{storeId}, storeId,
                2.5f, "Fruit", "", 0, "Produce, Organic", "");
        long itemId = created.resolveId();
        assertTrue(itemId != 0);

        ShoppingItem item = new ShoppingItem(session, itemId, storeId);
        assertEquals("Apples", item.getName());
        assertEquals(2.5f, item.getPrice(), 0.001f);
        assertEquals("Fruit", item.getAisle());
        assertArrayEquals(new long[]{storeId}, ShoppingItem.getIdsForStore(session, itemId));
        assertTrue(ShoppingLabel.findIdByName(session, "Organic") != 0);
        assertTrue(new ItemLabelSet(session, itemId, true).containsLabel("Produce"));

        item.setName("Green apples");
        assertEquals("Green apples", new ShoppingItem(session, itemId, storeId).getName());

        // Reading the copy's name back as "Green apples" shows that setName was written to
        // storage, not just to the object.
        long copyId = new ShoppingItem(session, itemId, storeId).copy();
        assertNotEquals(itemId, copyId);
        assertEquals("Green apples", new ShoppingItem(session, copyId, storeId).getName());

        new ShoppingItem(session, itemId, storeId).delete(false);
        // After delete(false) the removed item must no longer be found, while the copy still lists
        // the store, so its per-store row is its own.
        assertFalse(ShoppingItem.existsByUuid(session, created.getTable()));
        assertArrayEquals(new long[]{storeId}, ShoppingItem.getIdsForStore(session, copyId));
    }

    @Test
    public void recordTimestampsAreKeptInTheListsFile() {
        // An item with no stores and blank fields is enough to key a TimestampStore; -1 is what an
        // unset timestamp reads as, and setTimestamp returns the value it stored.
        ShoppingItem item = new ShoppingItem(session, "Salt", new long[0], 0, 0f, "", "", 0, "", "");
        TimestampStore stamps = new TimestampStore(item, null);
        assertEquals(-1L, stamps.getTimestamp(context, null));
        assertEquals(1234L, stamps.setTimestamp(context, 1234L, null));
        // A second TimestampStore for the same item reads 1234 back, so the value outlives the
        // object that set it.
        assertEquals(1234L, new TimestampStore(item, null).getTimestamp(context, null));
    }

    @Test
    public void storeItemListKeepsCheckedStoresThroughAParcel() {
        long first = newStore("One");
        long second = newStore("Two");
        // Only the second store is marked as checked.
        StoreItemList list = new StoreItemList(session, new long[]{second}, -1);
        Parcel parcel = Parcel.obtain();
        list.writeToParcel(parcel, 0);
        // A string written after the list checks that createFromParcel reads exactly the bytes
        // writeToParcel wrote; reading too few or too many would misplace "after".
        parcel.writeString("after");
        // Reading must start from the beginning of the parcel.
        parcel.setDataPosition(0);
        StoreItemList copy = StoreItemList.CREATOR.createFromParcel(parcel);
        assertEquals("after", parcel.readString());
        parcel.recycle();

        assertFalse(copy.isItemChecked(first));
        assertTrue(copy.isItemChecked(second));
        assertArrayEquals(new long[]{second}, copy.getCheckedIds(0));
        assertEquals(3, StoreItemList.CREATOR.newArray(3).length);
    }
}
