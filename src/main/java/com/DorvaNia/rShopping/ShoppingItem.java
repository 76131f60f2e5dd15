/*
 * Models one shopping-list item stored through a content provider. Its data spans an item row, one
 * per-store row per linked store (aisle, price, priority, display order), label links and an
 * optional info record. An instance either inserts a new item through insertItem or wraps an
 * existing id or UUID. For a wrapped item, most getters fill the fields on first use through
 * load(), guarded by the loaded flag. Setters write through the resolver and then hand the written
 * values to a DbCoupler sync queue as TimestampStore records. Static helpers query or delete items
 * in bulk, buildDescription renders a whole list as text, and registerObservers attaches
 * ContentObservers that reload the item and notify an ItemListener.
 */
package com.DorvaNia.rShopping;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Acts as a TimestampStore.KeySource through getTable (the item UUID), getId (the constant "item")
 * and getColumn (the session uuid); every TimestampStore built with `this` identifies the item
 * through these three methods.
 */
class ShoppingItem implements TimestampStore.KeySource
{
	/**
	 * Callback for observed changes; the second argument is a change code, and the codes sent from
	 * this class are 1, 2, 4, 8, 9 and 16.
	 */
	interface ItemListener
	{
		void onItemChanged(ShoppingItem aItem, int aType);
	}

	/**
	 * Watches one related URI. On any change it reloads the whole item and reports its fixed
	 * changeType. Creating one also moves the registration: it unregisters the observer it
	 * replaces and registers itself for the new URI.
	 */
	private class ItemObserver extends ContentObserver
	{
		final int changeType;

		@Override
		public void onChange(final boolean aSelfChange, final Uri aUri)
		{
			// Reloading before notifying means the listener's getters see the values that
			// triggered the change.
			ShoppingItem.this.load();
			if (ShoppingItem.this.listener != null)
			{
			    ShoppingItem.this.listener.onItemChanged(ShoppingItem.this, this.changeType);
			}
		}

		@Override
		public void onChange(final boolean aSelfChange)
		{
			// Both overloads end in the same code; the URI is not used by the two-argument
			// version.
			this.onChange(aSelfChange, null);
		}

		ItemObserver(final ContentObserver aExisting, final Uri aUri,
                     final Handler aHandler, final int aChangeType)
		{
			super(aHandler);
			this.changeType = aChangeType;

			// The observer being replaced is dropped first, so a field that is reassigned to a new
			// observer never leaves two observers firing for the same URI.
			if (aExisting != null)
			{
			    ShoppingItem.this.ctx.resolver.unregisterContentObserver(aExisting);
			}
			if (aUri != null)
			{
			    // notifyForDescendants is true, so changes under child paths of the URI also
			    // trigger onChange.
			    ShoppingItem.this.ctx.resolver.registerContentObserver(aUri, true, this);
			}
		}
	}

	/**
	 * These static format strings are read from resources together on the first formatDescription
	 * call, when aisleKeyword is still null. After that, every instance shares the values read
	 * with that first context.
	 */
	private static String							countUnitFormat;
	private static String							checkedLabel;
	private static String							uncheckedLabel;
	private static final String[]					couponProjection					= { "item_coupon" };
	/**
	 * formatDescription reads this projection by position: index 1 is the store name and index 2
	 * the per-store price, so the column order must stay as written.
	 */
	private static final String[]					storePriceProjection				= { ShoppingContract.perStoreStoreIdColumn + " AS " + "store_id",
	                                                                                    "store_name", "per_store_price" };
	private static final String[]					priorityProjection					= { "per_store_priority" };
	private static final String[]					displayOrderProjection				= { "display_order" };
	private static final String[]					storeIdProjection					= { ShoppingContract.storeIdColumn };
	/**
	 * Used by loadAsync to send every per-store row of the item to the sync queue; display_order
	 * is aliased from the per-store column so the row carries the plain column name.
	 */
	private static final String[]					storeRowProjection					= {
	                                                                                            "UUID", "per_store_aisle",
	                                                                                            ShoppingContract.perStoreDisplayOrderColumn + " AS "
	                                                                                                    + "display_order",
	                                                                                            "per_store_price",
	                                                                                            "per_store_priority" };
	/**
	 * loadStoreDetails reads these columns by index 0 to 3 (aisle, price, priority, display
	 * order); reordering them would put values into the wrong fields.
	 */
	private static final String[]					storeDetailProjection				= { "per_store_aisle",
	                                                                                            "per_store_price",
	                                                                                            "per_store_priority",
	                                                                                            "display_order" };
	private static final String[]					storePriorityProjection				= {
	                                                                                            ShoppingContract.storeIdColumn,
	                                                                                            "per_store_priority" };
	/**
	 * The two COUNT projections return a single value read at index 0 by countStoresForItem and
	 * countStores.
	 */
	private static final String[]					itemCountProjection					= { "COUNT(" + "item_id" + ")" };
	private static final String[]					storeCountProjection				= { "COUNT(" + "store_id" + ")" };
	/**
	 * Excludes one store id; getHighestPriorityId and getCheapestStoreId bind the current store
	 * here so it is not compared with itself.
	 */
	private static final String						storeSelection						= ShoppingContract.storeIdColumn + "!=?";
	/**
	 * nextDisplayOrder adds 1 to this maximum to place a new row after all existing rows of a
	 * store.
	 */
	private static final String[]					maxOrderProjection					= { "MAX(" + "display_order"
	                                                                                            + ") AS " + "display_order" };
	private static final String[]					priceSortProjection					= { ShoppingContract.storeIdColumn,
	                                                                                            "per_store_price" };
	/**
	 * The alias unique_id is what the correlated subquery in getSingleStoreItemIds compares
	 * item_id against.
	 */
	private static final String[]					uniqueIdProjection					= { "item_id" + " AS unique_id" };
	private static final String[]					priorityOrderProjection             = {ShoppingContract.storeIdColumn,
	                                                                                    "per_store_priority"};
	private static final String[]					uuidProjection						= { "UUID" };
	/**
	 * Package-visible; refreshStores queries per-store rows with it so that each synced row
	 * carries its UUID and display order.
	 */
	static final String[]							uuidOrderProjection                 = {"UUID", "display_order"};
	private static final String[]					infoIdProjection               = {"info_id"};
	/**
	 * DISTINCT makes each group name appear once in the cursor passed to
	 * StoreDatabases.distinctColumn.
	 */
	private static final String[]					groupsProjection					= { "DISTINCT "
	                                                                                            + "item_group" };
	private static final String[]						idProjection						= {"item_id"};
	private static String	aisleFormat;
	private static String	aisleKeyword;
	private static String	countFormat;
	private static String	priceFormat;
	/**
	 * True once the fields mirror the database: after load, readCursor or insertItem, or for an
	 * instance built with item id 0. While false, getters call load(), and setters write only to
	 * the database, leaving the cached field for the later load to fill.
	 */
	private boolean					loaded;
	private final DatabaseSession	ctx;
	/**
	 * Created lazily by getSyncQueue and then reused for every write made through this instance.
	 */
	private DbCoupler			syncQueue;
	private long					infoId;
	private long					itemId;
	/**
	 * The store whose per-store row supplies aisle, price, priority and displayOrder; 0 means no
	 * current store, and most per-store setters then do nothing.
	 */
	private long					storeId;
	private int						displayOrder;
	private int						priority;
	private double					quantity;
	private float					price;
	private boolean					coupon;
	private boolean					taxable;
	private int						state;
	private String					group;
	private String					aisle;
	private String					name;
	private String					codes;
	private String					uuid;
	private String					units;
	private ItemListener			listener;
	private ContentObserver			itemObserver;
	private ContentObserver			storeObserver;
	private ContentObserver			labelObserver;
	private ContentObserver			infoObserver;
	/**
	 * The info id that infoObserver currently watches; the item observer compares it with infoId
	 * to decide whether to re-register.
	 */
	private long					infoObserverId;

	/**
	 * aNew sets loaded directly, so an instance created for insertion never tries to read a row
	 * that does not exist yet.
	 */
	private ShoppingItem(final DatabaseSession session, final boolean aNew)
	{
		this.ctx = session;
		this.loaded = aNew;
	}

	/**
	 * itemId stays 0 here; load and resolveId then find the row by this UUID string.
	 */
	ShoppingItem(final DatabaseSession session, final UUID uuid)
	{
		this.ctx = session;
		this.uuid = uuid.toString();
	}

	/**
	 * Creates and inserts a new item. The store list is scanned for the selected entry whose id
	 * equals store. That entry receives the given aisle, price and priority, which are also
	 * cached, and the store's taxable default decides the new item's taxable flag. If no selected
	 * entry matches, storeId stays 0 and insertItem picks a fallback store. The state comes from
	 * the RSS_NEW_ITEMS preference and the quantity starts at 1.
	 */
	ShoppingItem(final DatabaseSession session, final String name, final long[] stores, final long store,
            final float price, final String aisle, final String group, final int priority, final String labels, final String codes)
	{
		this(session, false);
		final StoreItemList items = new StoreItemList(session, stores, -1);
		final ItemLabelSet newLabels = new ItemLabelSet(session, 0, labels);
		boolean taxableDefault = false;
		for (final ItemStoreEntry detail : items.getItems())
		{
			if (detail.checked && detail.id == store)
			{
				detail.aisle = aisle;
				this.aisle = aisle;
				detail.price = price;
				this.price = price;
				detail.priority = priority;
				this.priority = priority;
				final StoreRecord storeRow = new StoreRecord(session, store);
				taxableDefault = storeRow.isTaxableDefault();
				this.storeId = store;
				// Only the first matching entry is used; storeId is set here so insertItem treats
				// this entry as the primary store.
				break;
			}
		}
		this.insertItem(name, Prefs.FeatureFlag.RSS_NEW_ITEMS.getInt(this.ctx.context), 1.0f, null, group, false,
				taxableDefault, codes, items, null, newLabels.getLabels());
	}

	/**
	 * Creates an item linked only to store key, with an empty name, no price or aisle, priority 0,
	 * and the given codes.
	 */
	ShoppingItem(final DatabaseSession session, final long key, final String codes)
	{
		this(session, "", new long[] {key}, key, 0.0f, "", "", 0, "", codes);
	}

	/**
	 * An itemId of 0 marks the instance as new (loaded), so getters return defaults instead of
	 * querying; a non-zero id loads lazily using sourceStore as the current store.
	 */
	ShoppingItem(final DatabaseSession session, final long itemId, final long sourceStore)
	{
		this(session, itemId == 0);
		this.itemId = itemId;
		this.storeId = sourceStore;
	}

	/**
	 * Returns the store ids of every per-store row that links the given item. The array is sized
	 * from getCount before iterating, so the loop fills exactly that many entries; an empty cursor
	 * gives an empty array.
	 */
	static long[] getIdsForStore(final DatabaseSession session, final long itemId)
	{
		long[] ids;
		final Cursor cursor = PerStoreRecords.queryStoreItems(session.resolver, session.uuid, itemId,
		        storeIdProjection);
		final int count = cursor.getCount();
		ids = new long[count];
		if (cursor.moveToFirst())
		{
			for (int index = 0; index < count; ++index)
			{
				ids[index] = cursor.getLong(0);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return ids;
	}

	/**
	 * Deletes several items in one pass. A single id goes through deleteItem. For more ids, one IN
	 * clause is built and reused for each table. With preserve, each item's rows are first queued
	 * for sync by syncTables.
	 */
	static void deleteItems(final DatabaseSession session, final long[] ids, final boolean preserve)
	{
		final int count = ids == null ? 0 : ids.length;
		if (count == 0)
		{
			return;
		}
		final DbCoupler queue = new DbCoupler(session.context);
		if (count == 1)
		{
			ShoppingItem.deleteItem(new ShoppingItem(session, ids[0], 0), preserve, queue);
			return;
		}
		// Example: ids {4, 9} produce the clause "item_id IN (4,9)".
		final StringBuilder selection = new StringBuilder(256);
		selection.append("item_id").append(" IN (");
		for (int index = 0; index < count; ++index)
		{
			if (preserve)
			{
				final ShoppingItem item = new ShoppingItem(session, ids[index], 0);
				ShoppingItem.syncTables(item, queue);
			}
			if (index > 0)
			{
				selection.append(",");
			}
			selection.append(ids[index]);
		}
		selection.append(")");
		final String where = selection.toString();
        // Info rows go first because their subquery reads info_id from the item rows that are
        // deleted on the next line; after that delete, the subquery would find nothing. Items with
        // a null or 0 info_id are excluded.
        session.resolver.delete(InfoTableHandler.buildInfoRootUri(session.uuid),
                "info_id" + " IN (SELECT " + "info_id" + " FROM "
                + "item" + " WHERE " + "info_id" + " IS NOT NULL AND "
                + "info_id" + " != 0 AND " + where + ")", null);
		// The same item_id clause is applied to the item, per_store and item_label tables, so each
		// of them must have an item_id column.
		session.resolver.delete(ItemProviderHandler.itemUri(session.uuid), where, null);
		session.resolver.delete(PerStoreTable.tableUri(session.uuid), where, null);
		session.resolver.delete(LabelItemTable.listUri(session.uuid), where, null);
	}

	/**
	 * Returns the items linked to storeId that have no other store. The subquery counts per_store
	 * rows for each outer row's unique_id and keeps only a count of exactly 1. A null cursor gives
	 * an empty array.
	 */
	static long[] getSingleStoreItemIds(final DatabaseSession session, final long storeId)
	{
		long[] ids;
		final Cursor cursor = session.resolver.query(PerStoreTable.tableUriWithId(session.uuid, storeId), uniqueIdProjection,
				"(SELECT COUNT(" + "store_id" + ") FROM " + "per_store"
						+ " WHERE " + "item_id" + "=unique_id)=1", null, null);
		if (cursor != null)
		{
			ids = new long[cursor.getCount()];
			if (cursor.moveToFirst())
			{
				// The loop runs until moveToNext fails, and the array was sized by getCount, so
				// every row fills one slot.
				for (int index = 0; true; ++index)
				{
					ids[index] = cursor.getLong(0);
					if (!cursor.moveToNext())
					{
						break;
					}
				}
			}
			cursor.close();
		}
		else
		{
			ids = new long[0];
		}
		return ids;
	}

	/**
	 * Returns true when at least one item row matches ShoppingContract.itemGroupSelection with the
	 * given string bound as its argument; a null or empty cursor gives false.
	 */
	static boolean existsByUuid(final DatabaseSession session, final String uuid)
	{
		final Uri query = ShoppingContract.appendQueryOptions(ItemProviderHandler.itemUri(session.uuid), null, "1",
				null);
		final Cursor cursor = session.resolver.query(query, ShoppingItem.idProjection,
				ShoppingContract.itemGroupSelection, new String[] {uuid}, null);
		final boolean exists = cursor != null && cursor.moveToFirst();
		if (cursor != null)
		{
			cursor.close();
		}
		return exists;
	}

	/**
	 * An empty or null group is stored as SQL NULL here, whereas setGroup stores an empty string;
	 * both forms count as having no group.
	 */
	static void setGroupByUuid(final DatabaseSession session, final String uuid, final String group)
	{
		final ContentValues values = new ContentValues();
		if (group != null && !group.isEmpty())
		{
            values.put("item_group", group);
		}
		else
		{
            values.putNull("item_group");
		}
        session.resolver.update(ItemProviderHandler.itemUri(session.uuid), values,
                ShoppingContract.itemGroupSelection, new String[] { uuid });
	}

	/**
	 * Returns true when some item's group matches the glob pattern built from group but is not
	 * exactly equal to group. A null cursor gives false.
	 */
	static boolean isInOtherGroup(final DatabaseSession session, final String group)
	{
		boolean exists = false;
		final Uri query = ShoppingContract.appendQueryOptions(ItemProviderHandler.itemUri(session.uuid), null, "1",
				null);
		final Cursor cursor = session.resolver.query(query, ShoppingItem.idProjection,
                ShoppingContract.itemGroupGlob + " AND " + "item_group" + " != ?",
                new String[]{SqlGlob.globPattern(group), group}, null);
		if (cursor != null)
		{
			exists = cursor.moveToFirst();
			cursor.close();
		}
		return exists;
	}

	/**
	 * The !='' filter drops empty group names, and in SQL a NULL group also fails that comparison.
	 * Names are sorted case-insensitively before distinctColumn builds the list, and a null cursor
	 * gives an empty list.
	 */
	static List getGroupNames(final DatabaseSession session, final boolean aSortByCount)
	{
		List groups;
		final String selection = "item_group" + "!=''";
		final Cursor cursor = session.resolver.query(ItemProviderHandler.itemUri(session.uuid),
				ShoppingItem.groupsProjection, selection, null, "item_group"
						+ " COLLATE NOCASE");
		if (cursor == null)
		{
			groups = new ArrayList(0);
		}
		else
		{
			groups = StoreDatabases.distinctColumn(cursor, aSortByCount);
		}
		return groups;
	}

	/**
	 * Reads only the info_id column of one item. When the row or cursor is missing the result is
	 * 0, the same value used for an item without an info record.
	 */
	static long getInfoIdForItem(final DatabaseSession session, final long itemId)
	{
		Long infoId = null;
		final Cursor cursor = session.resolver.query(
                ItemProviderHandler.itemUriForId(session.uuid, itemId), ShoppingItem.infoIdProjection,
                null, null, null);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				infoId = cursor.getLong(0);
			}
			cursor.close();
		}
		return infoId != null ? infoId : 0;
	}

	/**
	 * Queues the item's info, per_store, item_label and item rows for sync by the item UUID.
	 * getTable may first create and store a UUID. Nothing is queued unless the UUID has the
	 * 36-character canonical form.
	 */
	private static void syncTables(final ShoppingItem item, final DbCoupler queue)
	{
		final DatabaseSession session = item.ctx;
        final TimestampStore info = new TimestampStore("info", session, "[UUID]", null);
		final TimestampStore perStore = new TimestampStore("per_store", session, "[UUID]", "[UUID]", null);
        final TimestampStore itemLabel = new TimestampStore("item_label", session, "[UUID]", null);
        final TimestampStore item_t = new TimestampStore("item", session, "[UUID]", null);
		final String uuid = item.getTable();
		if (uuid != null && uuid.length() == 36)
		{
			queue.forEachUuidAsync(info, uuid, null);
			queue.forEachUuidAsync(perStore, uuid, null);
			queue.forEachUuidAsync(itemLabel, uuid, null);
            queue.forEachUuidAsync(item_t, uuid, null);
		}
	}

	/**
	 * Lazy creation keeps one DbCoupler per instance, so repeated setters share the same queue.
	 */
	private DbCoupler getSyncQueue()
	{
		if (this.syncQueue == null)
		{
			this.syncQueue = new DbCoupler(this.ctx.context);
		}
		return this.syncQueue;
	}

	/**
	 * Removes one item and its dependent rows. resolveId may first look the id up by UUID, and an
	 * item that cannot be resolved is left alone. The info record is deleted through
	 * ItemInfoRecord, and per-store rows are removed with store id 0, the form setPriority also
	 * uses to address every store of an item. Clearing itemId afterwards makes every later setter
	 * on this instance a no-op.
	 */
	private static void deleteItem(final ShoppingItem item, final boolean preserve, final DbCoupler queue)
	{
		final long itemId = item.resolveId();
		if (itemId == 0)
		{
			return;
		}
		if (preserve)
		{
			ShoppingItem.syncTables(item, queue);
		}
		final DatabaseSession session = item.ctx;
		final long info_id = item.getInfoId();
		if (info_id != 0)
		{
			final ItemInfoRecord info = new ItemInfoRecord(session, null, info_id);
			info.delete(session);
		}
        session.resolver.delete(ItemProviderHandler.itemUriForId(session.uuid, itemId), null, null);
        session.resolver.delete(PerStoreTable.tableUriWithIds(session.uuid, 0, itemId), null, null);
        session.resolver.delete(LabelItemTable.itemUri(session.uuid, itemId), null, null);
		item.itemId = 0;
	}

	/**
	 * Joins the non-empty parts with separator2, then appends part0 after separator.
	 */
	private StringBuilder joinParts(final StringBuilder part1, final StringBuilder part2, final StringBuilder part3,
			final String separator, final String part0, final String separator2)
	{
		// Example: part1 "Aisle 3", part2 "2 kg", part3 empty, part0 "done", separator " ",
		// separator2 ", " gives "Aisle 3, 2 kg done". Empty parts are skipped, so no doubled
		// separators appear.
		final StringBuilder result = new StringBuilder(100);
		result.append(part1);
		if (part2.length() > 0)
		{
			if (result.length() > 0)
			{
                result.append(separator2);
			}
			result.append(part2);
		}
		if (part3.length() > 0)
		{
			if (result.length() > 0)
			{
                result.append(separator2);
			}
			result.append(part3);
		}
		if (!part0.isEmpty())
		{
			if (result.length() > 0)
			{
				result.append(separator);
			}
			result.append(part0);
		}
		return result;
	}

	/**
	 * Inserts a new item row and its store and label links, and caches what it writes. Every call
	 * creates a fresh UUID, so copy() gets its own identity. Columns with empty or default values
	 * are not written, which leaves them at the table defaults. Each selected store gets a
	 * per-store row; the one equal to storeId becomes primary, and a fallback picks a primary
	 * store when none matched.
	 */
	private void insertItem(final String name, final int state, final float quantity, final String units,
                            final String group, final boolean coupon, final boolean taxable, final String codes,
			final StoreItemList stores, final String infoText, final String[] labels)
	{
		final ContentValues values = new ContentValues();
		// The assignment inside put caches the new UUID on the instance in the same step as
		// writing it.
		values.put("UUID", this.uuid = UUID.randomUUID().toString());
		if (name != null && !name.isEmpty())
		{
            values.put("item_name", this.name = name);
		}
        values.put("item_state", this.state = state);
		// A quantity of 0 or less leaves item_quantity2 unset, and getQuantity then reports 1.0.
		if (quantity > 0)
		{
            values.put("item_quantity2", this.quantity = quantity);
		}
		if (units != null && !units.isEmpty())
		{
            values.put("item_units", this.units = units);
		}
		if (group != null && !group.isEmpty())
		{
            values.put("item_group", this.group = group);
		}
		if (coupon)
		{
            values.put("item_coupon", 1);
		}
		if (taxable)
		{
            values.put("item_taxable", 1);
		}
		if (codes != null && !codes.isEmpty())
		{
            values.put("item_codes", this.codes = codes);
		}
		if (infoText != null && !infoText.isEmpty())
		{
			// The info record is created before the item row so its id can go into the same
			// insert. A row id of 0 means no record was created, and info_id is then left unset.
			this.infoId = new ItemInfoRecord(this, this.ctx, infoText).getRowId();
			if (this.infoId != 0)
			{
                values.put("info_id", this.infoId);
			}
		}
		// parseId reads the numeric id at the end of the URI returned by the insert; from here on
		// itemId identifies the new row.
		this.itemId = ContentUris.parseId(this.ctx.resolver.insert(ItemProviderHandler.itemUri(this.ctx.uuid), values));
		// The item sync record is built while values still holds only item columns; insertStoreRow
		// clears and reuses the same object next.
		this.getSyncQueue().handleCursor(new TimestampStore(this, values), null, null);
		boolean hasDefaultStore = false;
		for (final ItemStoreEntry detail : stores.getItems())
		{
			if (detail.checked)
			{
				final boolean isDefault = detail.id == this.storeId;
				this.insertStoreRow(values, detail, isDefault);
				hasDefaultStore = hasDefaultStore || isDefault;
			}
		}
		// Example: if no entry was selected, no per-store rows exist, findStoreId returns 0, and
		// the first entry is used and inserted as primary. If selected rows exist, findStoreId
		// returns one of them, and loadStoreDetails just loads it without inserting.
		if (!hasDefaultStore)
		{
			// No selected store matched: use the preferred store, else the first selected, else the first one.
			final long defaultStoreId = this.findStoreId(this.storeId);
			ItemStoreEntry fallback = null;
			ItemStoreEntry defaultCandidate = null;
			for (final ItemStoreEntry detail2 : stores.getItems())
			{
				if (defaultCandidate == null)
				{
					defaultCandidate = detail2;
				}
				if (fallback == null && detail2.checked)
				{
					fallback = detail2;
				}
				if (detail2.id == defaultStoreId)
				{
					fallback = detail2;
					break;
				}
			}
			if (fallback == null)
			{
				fallback = (fallback != null) ? fallback : defaultCandidate;
			}
			// Cleared so that the primary store is set only by loadStoreDetails or insertStoreRow;
			// an empty store list leaves the item with no current store.
			this.storeId = 0;
			// A true result means the row was already inserted in the loop above and its values
			// are now cached, so only a missing row is inserted here.
			if (fallback != null && !this.loadStoreDetails(fallback.id))
			{
				this.insertStoreRow(values, fallback, true);
			}
		}
		if (labels != null && labels.length != 0)
		{
			// Labels are linked only after the insert, once itemId is known.
			new ItemLabelSet(this.ctx, this.itemId, labels, true);
		}
		// Every field now matches the inserted row, so getters will not reload.
		this.loaded = true;
	}

	/**
	 * Counts the per_store rows of the given store (COUNT of item_id), that is, the number of
	 * items linked to that store. A null or empty cursor gives 0.
	 */
	static int countStoresForItem(final DatabaseSession session, final long storeId)
	{
		int count = 0;
		final Cursor cursor = session.resolver.query(PerStoreTable.tableUriWithId(session.uuid, storeId), ShoppingItem.itemCountProjection,
                null, null, null);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		return count;
	}

	/**
	 * Looks the row up by itemId when set, otherwise by a 36-character UUID. loaded is set even
	 * when nothing is found, so getters on a missing item do not query again on every call.
	 */
	private void load()
	{
		Uri queryUri = null;
		if (this.itemId != 0)
		{
			queryUri = ItemProviderHandler.itemUriForId(this.ctx.uuid, this.itemId);
		}
		else if (this.uuid != null && this.uuid.length() == 36)
		{
			queryUri = ItemProviderHandler.itemUriForName(this.ctx.uuid, this.uuid);
		}
		if (queryUri != null)
		{
			final Cursor cursor = this.ctx.resolver.query(queryUri, null, null, null, null);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					this.readCursor(cursor);
				}
				cursor.close();
			}
		}
		this.loaded = true;
	}

	/**
	 * Fills the cached fields from a full item row. When loading by UUID, the id comes from the
	 * cursor, and a row whose id is still 0 leaves the fields untouched. The UUID column is
	 * optional, but the other columns use getColumnIndexOrThrow and throw IllegalArgumentException
	 * if absent. The per-store values are then read for the current storeId.
	 */
	private void readCursor(final Cursor cursor)
	{
		if (this.itemId == 0)
		{
            this.itemId = cursor.getLong(cursor.getColumnIndexOrThrow("item_id"));
		}
		if (this.itemId == 0)
		{
			return;
		}
        final int uuidIndex = cursor.getColumnIndex("UUID");
		if (uuidIndex != -1)
		{
            this.uuid = cursor.getString(uuidIndex);
		}
		else
		{
			this.uuid = null;
		}
        this.name = cursor.getString(cursor.getColumnIndexOrThrow("item_name"));
        this.state = cursor.getInt(cursor.getColumnIndexOrThrow("item_state"));
        this.infoId = cursor.getLong(cursor.getColumnIndexOrThrow("info_id"));
        this.codes = cursor.getString(cursor.getColumnIndexOrThrow("item_codes"));
        // item_quantity2 is read as a float and widened into the double field.
        this.quantity = cursor.getFloat(cursor.getColumnIndexOrThrow("item_quantity2"));
        this.units = cursor.getString(cursor.getColumnIndexOrThrow("item_units"));
        this.group = cursor.getString(cursor.getColumnIndexOrThrow("item_group"));
		this.coupon = cursor.getInt(cursor.getColumnIndexOrThrow("item_coupon")) != 0;
		this.taxable = cursor.getInt(cursor.getColumnIndexOrThrow("item_taxable")) != 0;
		this.loadStoreDetails(this.storeId);
		this.loaded = true;
	}

	/**
	 * Returns the maximum display_order of the store plus 1, for example 7 gives 8, so a new row
	 * sorts after the existing ones; a null cursor or no row gives 1.
	 */
	private int nextDisplayOrder(final long store)
	{
		int value = 1;
		final Cursor cursor = this.ctx.resolver.query(PerStoreTable.tableUriWithId(this.ctx.uuid, store), ShoppingItem.maxOrderProjection,
                null, null, null);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				value += cursor.getInt(0);
			}
			cursor.close();
		}
		return value;
	}

	/**
	 * Inserts one per-store row and, for the primary store, caches its values as the current
	 * store's. values is cleared first because the caller passes the same object used for the item
	 * insert. A blank aisle and a price of 0 are not written; the aisle is stored trimmed. The row
	 * is appended at the end of the store's display order, and detail.name is passed as the store
	 * key of the sync record.
	 */
	private void insertStoreRow(final ContentValues values, final ItemStoreEntry detail,
                                final boolean primary)
	{
		values.clear();
        values.put("store_id", detail.id);
		if (primary)
		{
			this.storeId = detail.id;
		}
        values.put("item_id", this.itemId);
		if (detail.aisle != null && !detail.aisle.trim().isEmpty())
		{
            final String trimmedAisle = detail.aisle.trim();
            values.put("per_store_aisle", trimmedAisle);
			if (primary)
			{
				this.aisle = trimmedAisle;
			}
		}
		if (detail.price != 0)
		{
            values.put("per_store_price", detail.price);
			if (primary)
			{
				this.price = detail.price;
			}
		}
        values.put("per_store_priority", detail.priority);
		if (primary)
		{
			this.priority = detail.priority;
		}
		final int displayOrder = this.nextDisplayOrder(detail.id);
        values.put("display_order", displayOrder);
		if (primary)
		{
			this.displayOrder = displayOrder;
		}
        this.ctx.resolver.insert(PerStoreTable.tableUri(this.ctx.uuid), values);
		this.getSyncQueue().handleCursor(PerStoreRecords.createForStoreKey(this, detail.name, values), null, null);
	}

	/**
	 * Reads the per-store row for the given store and caches it as current, returning true when
	 * found. With store 0 or no row, displayOrder, price and priority are reset to 0 and false is
	 * returned; storeId and aisle keep their previous values.
	 */
	private boolean loadStoreDetails(final long store)
	{
		final Cursor cursor = this.ctx.resolver.query(
                PerStoreTable.tableUriWithIds(this.ctx.uuid, store, this.itemId), ShoppingItem.storeDetailProjection, null, null, null);
		boolean found = false;
		if (store != 0 && cursor != null && cursor.moveToFirst())
		{
            this.storeId = store;
            this.aisle = cursor.getString(0);
			found = true;
            this.price = cursor.getFloat(1);
            this.priority = cursor.getInt(2);
            this.displayOrder = cursor.getInt(3);
		}
		else
		{
            this.displayOrder = 0;
            this.price = 0.0f;
            this.priority = 0;
		}
		if (cursor != null)
		{
			cursor.close();
		}
		return found;
	}

	/**
	 * values may already hold other columns, such as the units added by setQuantityUnits, so one
	 * update writes them all; nothing happens for an unsaved item.
	 */
	private void updateQuantity(final ContentValues values, final double value)
	{
		if (this.itemId != 0)
		{
            values.put("item_quantity2", value);
			if (this.loaded)
			{
                this.quantity = value;
			}
			this.updateItem(values);
		}
	}

	/**
	 * Rewrites every item column from the cached fields, and then the current store's per-store
	 * row. Missing text values and a non-positive quantity or price are written as empty strings.
	 * Because all columns are overwritten, callers must load first, or unloaded fields would
	 * replace stored values. setName, setInfoId, setInfoNote and copy rely on it.
	 */
	private void saveAll()
	{
		final ContentValues values = new ContentValues();
		values.put("item_id", this.itemId);
		if (this.name != null && !this.name.isEmpty())
		{
            values.put("item_name", this.name);
		}
		else
		{
            values.put("item_name", "");
		}
        values.put("item_state", this.state);
		if (this.codes != null && !this.codes.isEmpty())
		{
            values.put("item_codes", this.codes);
		}
		else
		{
            values.put("item_codes", "");
		}
		if (this.quantity > 0)
		{
            // The quantity is stored as its decimal string, and a non-positive value as an empty
            // string.
            values.put("item_quantity2", String.valueOf(this.quantity));
		}
		else
		{
            values.put("item_quantity2", "");
		}
		if (this.units != null && !this.units.isEmpty())
		{
            values.put("item_units", this.units);
		}
		else
		{
            values.put("item_units", "");
		}
		if (this.group != null && !this.group.isEmpty())
		{
            values.put("item_group", this.group);
		}
		else
		{
            values.put("item_group", "");
		}
        values.put("item_coupon", this.coupon ? 1 : 0);
        values.put("item_taxable", this.taxable ? 1 : 0);
        values.put("info_id", this.infoId);
        // getTable is used rather than the field because it creates and stores a UUID when the row
        // lacks a valid one.
        values.put("UUID", this.getTable());
        this.ctx.resolver.update(ItemProviderHandler.itemUriForId(this.ctx.uuid, this.itemId), values, null,
                null);
		this.getSyncQueue().handleCursor(new TimestampStore(this, values), null, null);
		if (this.storeId != 0)
		{
			values.clear();
            values.put("display_order", this.displayOrder);
            values.put("per_store_aisle", this.aisle == null ? "" : this.aisle);
            values.put("per_store_priority", this.priority);
			if (this.price > 0)
			{
                values.put("per_store_price", String.valueOf(this.price));
			}
			else
			{
                values.put("per_store_price", "");
			}
            this.ctx.resolver.update(
                    PerStoreTable.tableUriWithIds(this.ctx.uuid, this.storeId, this.itemId), values, null, null);
			// The per_store sync record is keyed by both the item UUID and the current store's
			// UUID.
			this.getSyncQueue().handleCursor(
                    new TimestampStore("per_store", this.ctx, this.uuid, this.getStoreUuid(), values), null,
                    null);
		}
	}

	/**
	 * Writes the given item columns and queues the same values for sync; callers check itemId
	 * first.
	 */
	private void updateItem(final ContentValues values)
	{
        this.ctx.resolver.update(ItemProviderHandler.itemUriForId(this.ctx.uuid, this.itemId), values, null,
                null);
		this.getSyncQueue().handleCursor(new TimestampStore(this, values), null, null);
	}

	/**
	 * Addresses the row by the current storeId, so callers call it only when storeId is non-zero.
	 */
	private void updateStoreRow(final ContentValues values)
	{
        this.ctx.resolver.update(PerStoreTable.tableUriWithIds(this.ctx.uuid, this.storeId, this.itemId), values,
                null, null);
		this.getSyncQueue().handleCursor(PerStoreRecords.createForRecord(this, values), null, null);
	}

	/**
	 * Matches the whole item_codes value exactly. It returns null when the cursor is null and an
	 * empty array when nothing matches.
	 */
	static long[] getIdsByCode(final DatabaseSession session, final String code)
	{
		final Cursor cursor = session.resolver.query(
                ItemProviderHandler.itemUri(session.uuid), ShoppingItem.idProjection,
                "item_codes" + "=?", new String[]{code}, null);
		if (cursor != null)
		{
			int index = 0;
			final long[] result = new long[cursor.getCount()];
			if (cursor.moveToFirst())
			{
				do
				{
					result[index++] = cursor.getLong(0);
				}
				while (cursor.moveToNext());
			}
			cursor.close();
			return result;
		}
		return null;
	}

	/**
	 * Appends a text rendering of the list for one store and/or label to builder and returns its
	 * title. The heading is the store name, with the label in parentheses when both are given, or
	 * the label name alone, or the all-items string. The store's or label's info text follows the
	 * title line. Each item then gets a line, optional detail lines, and group headings chosen by
	 * the list's sort type. When the list is empty, nothing is appended and null is returned.
	 */
	static String buildDescription(final DatabaseSession session, final StringBuilder builder,
			final long sourceStore, final long sourceLabel)
	{
		final StoreRecord storeRow = new StoreRecord(session, sourceStore);
		final TimestampStore.KeySource storeLink = storeRow;
		final ShoppingLabel label = new ShoppingLabel(session, sourceLabel);
		final Context context = session.context;
		// The sort type chooses both the group headings in the loop and which parts each item's
		// details leave out.
		final int orderType = new SortOrderStore(session).getSortType(sourceStore, sourceLabel);
		String heading;
		long metadataId;
		if (sourceStore != 0)
		{
			heading = storeRow.getName();
            metadataId = storeRow.getInfoId();
			if (sourceLabel > 0)
			{
				// Example: store "Market" with label "Dairy" gives the heading "Market (Dairy)".
				heading = heading.concat(" (").concat(label.getName()).concat(")");
			}
		}
		else if (sourceLabel > 0)
		{
			heading = label.getName();
            metadataId = label.getInfoId();
		}
		else
		{
			heading = context.getString(R.string.menu_all_items);
			metadataId = 0;
		}
		String title;
		final BaseCursorQuery itemsQuery = new ItemQuery(session, 1, sourceStore, sourceLabel, false);
		final Cursor itemCursor = itemsQuery.query(session.resolver);
		// The title and every item line are written only when the query returned at least one row.
		if (itemCursor.getCount() > 0 && itemCursor.moveToFirst())
		{
			if (heading != null && !heading.trim().isEmpty())
			{
				// The heading is put into the title_shopping string at its "[store]" placeholder;
				// a blank heading falls back to menu_title_item_list.
				title = context.getString(R.string.title_shopping).replace("[store]", heading.trim());
				builder.append(title);
			}
			else
			{
				title = context.getString(R.string.menu_title_item_list);
				builder.append(title);
			}
			builder.append(":");
			if (metadataId != 0)
			{
				// A store-less list takes its info record from the label, matching where
				// metadataId came from above.
				final TimestampStore.KeySource metadataOwner = sourceStore <= 0 ? label : storeLink;
				final ItemInfoRecord metadataRecord = new ItemInfoRecord(session, metadataOwner, metadataId);
				final String metadataText = metadataRecord.getText();
				if (metadataText != null && !metadataText.trim().isEmpty())
				{
					builder.append("\n");
					builder.append(metadataText.trim());
				}
			}
			builder.append("\n\n");
			String activeHeading = null;
			do
			{
				// Each row's column 0 is the item id, and sourceStore becomes the current store,
				// so aisle, price and priority come from that store's row.
				final ShoppingItem item = new ShoppingItem(session, itemCursor.getLong(0), sourceStore);
				String nextHeading = null;
				switch(orderType)
				{
					// grouped by priority
					case 101:
					{
						if (item.getPriority() == 0)
						{
							nextHeading = context.getString(R.string.share_desc_item_group_0_priority);
						}
						else
						{
                            nextHeading = context.getString(R.string.share_desc_item_group_some_priority)
                                    .replace("[priority]", Integer.toString(item.getPriority()));
						}
					}
						break;

					// grouped by coupon flag
					case 5:
					{
						nextHeading = context.getString(item.isCoupon() ? R.string.share_desc_item_group_active : R.string.share_desc_item_group_completed);
					}
						break;

					// grouped by aisle
					case 102:
					{
						final String aisleValue = item.getAisle().trim();
						if (aisleValue.isEmpty())
						{
							nextHeading = context.getString(R.string.share_desc_item_group_no_aisle);
						}
						else
						{
                            nextHeading = context.getString(R.string.title_aisle).replace("[aisle]", aisleValue);
						}
					}
						break;

					// grouped by item group
					case 7:
					{
						nextHeading = item.getGroup().trim();
						if (nextHeading.isEmpty())
						{
							nextHeading = context.getString(R.string.share_desc_item_group_no_group);
						}
					}
						break;
				}
				if (nextHeading != null)
				{
					// A heading is written only when it differs from the previous item's, so
					// adjacent items with the same key share one heading line.
					if (activeHeading == null || !activeHeading.equals(nextHeading))
					{
						builder.append("——\u2009").append(nextHeading).append(" ——\n");
						activeHeading = nextHeading;
					}
				}
				String itemName = item.getName();
				if (itemName == null || itemName.trim().isEmpty())
				{
					itemName = context.getString(R.string.menu_title_empty_item);
				}
				builder.append("❑\u2009").append(itemName.trim());
				// Stars are added when the list is not already grouped by priority and the
				// priority feature flag is on. getPriorityOrder gives the priority shared by all
				// stores, or -1 when they differ, in which case the current store's priority is
				// used. Example: priority 3 appends "★★★".
				if (orderType != 101
						    && Prefs.FeatureFlag.RSS_ITEMCHOOSE_PRIORITY.isEnabled(context))
				{
					int itemPriority = item.getPriorityOrder();
					if (itemPriority < 0)
					{
						itemPriority = item.getPriority();
					}
					if (itemPriority > 0)
					{
						builder.append(" ").append("★★★★★★".substring(0, itemPriority));
					}
				}
				// When the list is grouped by the coupon flag, the heading already shows it, so
				// the coupon tag is left out.
				if (orderType != 5 && item.isCoupon())
				{
                    builder.append(" ").append(context.getString(R.string.menu_title_coupon));
				}
				builder.append("\n");
                // Details show the unit price, never store prices or status, and leave out the
                // aisle when grouping by aisle and the group when grouping by group, since the
                // heading already carries them.
                final String itemDeets = item.formatDescription(true, false, false, orderType != 102,
                        orderType != 7);
				if (!itemDeets.isEmpty())
				{
					builder.append("\u2003\u2009").append(itemDeets).append("\n");
				}
				if (item.getInfoId() > 0)
				{
                    final ItemInfoRecord itemInfo = new ItemInfoRecord(session, item, item.getInfoId());
					final String infoText = itemInfo.getText();
					if (infoText != null && !infoText.trim().isEmpty())
					{
						builder.append("\u2003\u2009").append(infoText.trim()).append("\n");
					}
				}
				final String itemCodes = item.getCodes();
				if (itemCodes != null && !itemCodes.trim().isEmpty())
				{
                    builder.append("\u2003\u2009")
                            .append(context.getString(R.string.share_desc_included_codes)
                                    .replace("[codes]", itemCodes.trim()))
							.append("\n");
				}
			}
			while (itemCursor.moveToNext());
		}
		else
		{
			title = null;
		}
		// Closing the query object also covers itemCursor, which was obtained from it.
		itemsQuery.close();
		return title;
	}

	/**
	 * Builds a sync record for the item table of another database given by its uuid, with the same
	 * "[UUID]" key form as syncTables.
	 */
	static TimestampStore createItemRecord(final String databaseUuid, final ContentValues values)
	{
		return new TimestampStore("item", databaseUuid, "[UUID]", values);
	}

	/**
	 * Sends the item's stored state to the sync queue. The per-store rows, label links and info
	 * record go first, then the item row itself with the callback. With no id, no cursor or no
	 * row, the callback receives onCommit(null) at once. On the success path itemCursor is not
	 * closed here but handed to handleCursorWith.
	 */
	void loadAsync(final AbstractCallbackAdapter callback)
	{
		if (this.itemId == 0)
		{
			if (callback != null)
			{
				callback.onCommit(null);
			}
			return;
		}
		final Cursor itemCursor = this.ctx.resolver.query(ItemProviderHandler.itemUriForId(this.ctx.uuid, this.itemId), null,
				null, null, null);
		if (itemCursor == null)
		{
			if (callback != null)
			{
				callback.onCommit(null);
			}
			return;
		}
		if (itemCursor.moveToFirst())
		{
            final long infoKey = itemCursor.getLong(itemCursor.getColumnIndexOrThrow("info_id"));
			// The per-store query joins the store table, using store id 0 to cover every store of
			// the item, so each row carries what storeRowProjection selects.
			final Uri perStoreUri = ShoppingContract.appendQueryOptions(
                    PerStoreTable.tableUriWithIds(this.ctx.uuid, 0, this.itemId), ShoppingContract.perStoreStoreJoin, null,
                    null);
			final Cursor storeLinks = this.ctx.resolver.query(perStoreUri, ShoppingItem.storeRowProjection, null, null, null);
			final TimestampStore storeLinksTable = PerStoreRecords.createForUuid(this, null);
			this.getSyncQueue().handleCursor(storeLinksTable, null, storeLinks);
			new ItemLabelSet(this.ctx, this.itemId).syncItemLabels();
			if (infoKey != 0)
			{
				new ItemInfoRecord(this.ctx, this, infoKey).refresh(this.ctx.context);
			}
			final TimestampStore itemTable = new TimestampStore(this, null);
			this.getSyncQueue().handleCursorWith(itemTable, null, itemCursor, callback);
		}
		else
		{
			itemCursor.close();
			if (callback != null)
			{
				callback.onCommit(null);
			}
		}
	}

	/**
	 * The cached state changes only when loaded; an unloaded instance picks up the new value from
	 * the database on its next load. Unsaved items are ignored.
	 */
	void setState(final int newState)
	{
		if (this.itemId != 0)
		{
			final ContentValues values = new ContentValues();
            values.put("item_state", newState);
			if (this.loaded)
			{
				this.state = newState;
			}
			this.updateItem(values);
		}
	}

	/**
	 * Returns an empty string rather than null when the item has no codes.
	 */
	String getCodes()
	{
		if (!this.loaded)
		{
			this.load();
		}
		return (this.codes != null) ? this.codes : "";
	}

	/**
	 * Writes state and coupon in one update and one sync record instead of two.
	 */
	void setStateAndCoupon(final int newState, final boolean aCoupon)
	{
		if (this.itemId != 0)
		{
			final ContentValues values = new ContentValues();
            values.put("item_state", newState);
            values.put("item_coupon", aCoupon ? 1 : 0);
			if (this.loaded)
			{
				this.state = newState;
				this.coupon = aCoupon;
			}
			this.updateItem(values);
		}
	}

	void setCodes(final String codes)
	{
		if (this.itemId != 0)
		{
			final ContentValues values = new ContentValues();
            values.put("item_codes", codes);
			if (this.loaded)
			{
				this.codes = codes;
			}
			this.updateItem(values);
		}
	}

	/**
	 * Counts the per-store rows of this item; 0 for an unsaved item or a null cursor.
	 */
	int countStores()
	{
		int count = 0;
		if (this.itemId != 0)
		{
			final Cursor cursor = this.ctx.resolver.query(
                    PerStoreTable.tableUriWithIds(this.ctx.uuid, 0, this.itemId), ShoppingItem.storeCountProjection, null, null,
                    null);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					count = cursor.getInt(0);
				}
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * Inserts a duplicate of this item, and this instance then represents the copy: insertItem
	 * replaces itemId, uuid and the cached fields. The current storeId decides the copy's primary
	 * store. The info record is not shared. A new record is made, the old text and icon path are
	 * copied into it, and saveAll stores its id. Returns the new id, or 0 for an unsaved item.
	 */
	long copy()
	{
		if (this.itemId != 0)
		{
			if (!this.loaded)
			{
				this.load();
			}
			ItemInfoRecord oldInfo = null;
			if (this.infoId != 0)
			{
				oldInfo = new ItemInfoRecord(this.ctx, this, this.infoId);
				// Cleared so the copy keeps no link to the original's info record unless a new
				// record is created below.
				this.infoId = 0;
			}
			final StoreItemList storeDetails = new StoreItemList(this.ctx, getIdsForStore(this.ctx, this.itemId), this.itemId);
			final ItemLabelSet existingLabels = new ItemLabelSet(this.ctx, this.itemId);
			this.insertItem(this.name, Prefs.FeatureFlag.RSS_NEW_ITEMS.getInt(this.ctx.context),
					(float) this.quantity, this.units, this.group, this.coupon, this.taxable, this.codes,
					storeDetails, null, existingLabels.getLabels());
			if (oldInfo != null && oldInfo.getRowId() != 0)
			{
				final ItemInfoRecord newInfo = new ItemInfoRecord(this.ctx, this, true);
				this.infoId = newInfo.getRowId();
				if (this.infoId != 0)
				{
					if (oldInfo.getText() != null && !oldInfo.getText().isEmpty())
					{
						newInfo.setText(this.ctx, oldInfo.getText());
					}
					if (oldInfo.getIconPath() != null)
					{
						newInfo.setIconPath(this.ctx, oldInfo.getIconPath(), true);
					}
					this.saveAll();
				}
			}
		}
		return this.itemId;
	}

	long getStoreId()
	{
		return this.storeId;
	}

	/**
	 * When not loaded, only the coupon column is read instead of loading the whole item; a missing
	 * row gives false.
	 */
	boolean isCoupon()
	{
		if (this.loaded)
		{
			return this.coupon;
		}
		boolean value = false;
		final Cursor cursor = this.ctx.resolver.query(ItemProviderHandler.itemUriForId(this.ctx.uuid, this.itemId),
				ShoppingItem.couponProjection, null, null, null);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				value = cursor.getInt(0) != 0;
			}
			cursor.close();
		}
		return value;
	}

	/**
	 * Returns the requested value even when nothing was written because the item is unsaved.
	 */
	boolean setCoupon(final boolean value)
	{
		if (this.itemId != 0)
		{
			final ContentValues values = new ContentValues();
            values.put("item_coupon", value ? 1 : 0);
			if (this.loaded)
			{
				this.coupon = value;
			}
			this.updateItem(values);
		}
		return value;
	}

	/**
	 * Looks up the current store's UUID through a new StoreRecord on every call; null when there
	 * is no current store.
	 */
	String getStoreUuid()
	{
		if (this.storeId == 0)
		{
			return null;
		}
		final StoreRecord storeRow = new StoreRecord(this.ctx, this.storeId);
		return storeRow.getTable();
	}

	void setTaxable(final boolean value)
	{
		if (this.itemId != 0)
		{
			final ContentValues values = new ContentValues();
            values.put("item_taxable", value);
			if (this.loaded)
			{
				this.taxable = value;
			}
			this.updateItem(values);
		}
	}

	/**
	 * Uses this instance's sync queue for any preserve records, while deleteItems creates its own
	 * queue.
	 */
	void delete(final boolean preserve)
	{
		if (this.resolveId() == 0)
		{
			return;
		}
		ShoppingItem.deleteItem(this, preserve, this.getSyncQueue());
	}

	boolean isTaxable()
	{
		if (!this.loaded)
		{
			this.load();
		}
		return this.taxable;
	}

	/**
	 * Chooses which detail parts to show for the item in a list with the given label. Without a
	 * sort, store prices appear when there is no current store, status when there is one, plus
	 * aisle and group. For sort types 1 to 3, a store list shows aisle and group, and a store-less
	 * list shows store prices and group without aisle. Type 7 hides the group, type 102 hides the
	 * aisle. Other types show the aisle only within a store.
	 */
	String describe(final long activeLabel)
	{
		if (!new SortOrderStore(this.ctx).hasSorts(this.storeId, activeLabel))
		{
            return this.formatDescription(false, this.storeId == 0,
                    this.storeId != 0, true, true);
		}
		final SortOrderStore orderStore = new SortOrderStore(this.ctx);
		final int orderType = orderStore.getSortType(this.storeId, activeLabel);
		switch (orderType)
		{
			case 1:
			case 2:
			case 3:
			{
				if (this.storeId != 0)
				{
					return this.formatDescription(false, false, false, true, true);
				}
				return this.formatDescription(false, true, false, false, true);
			}

			case 7:
			{
				return this.formatDescription(false, false, false, true, false);
			}

			case 102:
			{
				return this.formatDescription(false, this.storeId == 0,
						this.storeId != 0, false, true);
			}
		}
        return this.formatDescription(false, this.storeId == 0,
                this.storeId != 0, this.storeId != 0, true);
	}

	/**
	 * Builds one detail line from aisle, count, price and status parts. Their order and separators
	 * depend on the state. Then either per-store prices are appended or, if enabled, the group in
	 * parentheses. aUnitPrice shows the price of one unit instead of price times quantity.
	 */
	String formatDescription(final boolean aUnitPrice, final boolean aStorePrices, final boolean aStatus,
                             final boolean aAisle, final boolean aGroup)
	{
		if (!this.loaded)
		{
			this.load();
		}
		final Context context = this.ctx.context;
		if (ShoppingItem.aisleKeyword == null)
		{
            ShoppingItem.aisleFormat = context.getString(R.string.title_aisle);
            ShoppingItem.countFormat = context.getString(R.string.count_format);
            ShoppingItem.countUnitFormat = context.getString(R.string.count_unit_format);
            ShoppingItem.priceFormat = context.getString(R.string.price_format);
            ShoppingItem.checkedLabel = context.getString(R.string.title_completed_tag);
            ShoppingItem.uncheckedLabel = context.getString(R.string.title_priority_tag);
            ShoppingItem.aisleKeyword = context.getString(R.string.keyword_aisle);
		}
		final StringBuilder aisleBuilder = new StringBuilder(20);
		if (aAisle && this.aisle != null && !this.aisle.isEmpty())
		{
			// An aisle whose lowercased text already contains the localized keyword is shown as
			// typed. Any other aisle is placed in the aisle format at "[aisle]", so the keyword is
			// not doubled.
			if (!this.aisle.toLowerCase().contains(ShoppingItem.aisleKeyword))
			{
				aisleBuilder.append(ShoppingItem.aisleFormat.replace("[aisle]", this.aisle));
			}
			else
			{
				aisleBuilder.append(this.aisle);
			}
		}
		final double quantity = this.getQuantity();
		final StringBuilder countBuilder = new StringBuilder(80);
		// The count appears unless the quantity is exactly 1 with no units. Units starting with a
		// digit, '.' or ',' use countUnitFormat instead of countFormat. Example: quantity 1 with
		// units "kg" still shows the count followed by " kg".
		if (quantity != 1.0 || this.units != null && !this.units.isEmpty())
		{
			String countFormat = ShoppingItem.countFormat;
			if (this.units != null && !this.units.isEmpty())
			{
				final char firstChar = this.units.charAt(0);
				if (Character.isDigit(firstChar) || firstChar == '.' || firstChar == ',')
				{
					countFormat = ShoppingItem.countUnitFormat;
				}
			}
			final String amountLabel = new Amount(quantity).formatNumber(context, true);
			countBuilder.append(countFormat.replace("[item_count]", amountLabel));
			if (this.units != null && !this.units.isEmpty())
			{
				if (countBuilder.length() != 0)
				{
					countBuilder.append(" ");
				}
				countBuilder.append(this.units);
			}
		}
		final StringBuilder priceBuilder = new StringBuilder(12);
		if (this.price > 0)
		{
			// Example: a price of 2.5 with quantity 3 shows 7.5, or 2.5 when aUnitPrice is set.
			final Amount amount = new Amount(aUnitPrice ? this.price : this.price * quantity);
			priceBuilder.append(ShoppingItem.priceFormat.replace("[price]", amount.formatCurrency(context)));
		}
		String stateLabel = "";
		if (aStatus)
		{
			switch(this.state)
			{
				case 1:
				{
					stateLabel = ShoppingItem.uncheckedLabel;
				}
					break;

				case 2:
				{
					stateLabel = ShoppingItem.checkedLabel;
				}
					break;
			}
		}
		final String separator = Amount.getListSeparator(context);
		StringBuilder result;
		// State 1 joins aisle, count and price with the list separator, but when the count is the
		// only part, a space precedes the status label. State 2 orders aisle, price and count,
		// with the label after a space. Any other state puts price first; its stateLabel is always
		// empty, because only states 1 and 2 set one, so the null separator is never appended.
		switch(this.state)
		{
			case 1:
			{
				if (aisleBuilder.length() == 0 && priceBuilder.length() == 0 && countBuilder.length() != 0)
				{
					result = this.joinParts(aisleBuilder, countBuilder, priceBuilder, " ", stateLabel, separator);
				}
				else
				{
					result = this.joinParts(aisleBuilder, countBuilder, priceBuilder, separator, stateLabel, separator);
				}
			}
				break;

			case 2:
			{
				result = this.joinParts(aisleBuilder, priceBuilder, countBuilder, " ", stateLabel, separator);
			}
				break;

			default:
			{
				result = this.joinParts(priceBuilder, countBuilder, aisleBuilder, null, stateLabel, separator);
			}
				break;
		}
		// The first store is set off from the details by " — ", and later stores are separated by
		// the list separator. Each store price is multiplied by the quantity, and a store with
		// price 0 shows only its name. Example: "Market (6.00), Shop".
		if (aStorePrices)
		{
			final Cursor cursor = PerStoreRecords.queryStoreItems(this.ctx.resolver, this.ctx.uuid,
                    this.itemId, ShoppingItem.storePriceProjection);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					final String prefix = Amount.getListSeparator(context);
					boolean isFirst = true;
					do
					{
						if (isFirst)
						{
							if (result.length() != 0)
							{
								result.append(" — ");
							}
							isFirst = false;
						}
						else
						{
							result.append(prefix);
						}
						String storeName = cursor.getString(1);
						if (storeName == null || storeName.isEmpty())
						{
							storeName = context.getString(R.string.unnamed_store);
						}
						final float storePrice = cursor.getFloat(2);
						if (storePrice == 0.0f)
						{
							result.append(storeName);
						}
						else
						{
							result.append(storeName);
							result.append(" (");
							final Amount storeAmount = new Amount(storePrice * quantity);
							result.append(storeAmount.formatCurrency(context));
							result.append(")");
						}
					}
					while (cursor.moveToNext());
				}
				cursor.close();
			}
		}
		else if (aGroup && Prefs.FeatureFlag.RSS_ITEMEDIT_GROUP.isEnabled(context) && this.group != null
				         && !this.group.isEmpty())
		{
			result.append(" (").append(this.group).append(")");
		}
		return result.toString();
	}

	String getUnits()
	{
		if (!this.loaded)
		{
			this.load();
		}
		return (this.units != null) ? this.units : "";
	}

	/**
	 * The cached value is trusted only when loaded and non-zero; otherwise the current store's row
	 * is queried, and the result is cached even when it is 0.
	 */
	int getDisplayOrder()
	{
		if (this.loaded && this.displayOrder != 0)
		{
			return this.displayOrder;
		}
		final Cursor cursor = this.ctx.resolver.query(
                PerStoreTable.tableUriWithIds(this.ctx.uuid, this.storeId, this.itemId), ShoppingItem.displayOrderProjection,
                null, null, null);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				this.displayOrder = cursor.getInt(0);
			}
			cursor.close();
		}
		return this.displayOrder;
	}

	/**
	 * Units are stored trimmed, and null becomes an empty string.
	 */
	void setUnits(final String aUnits)
	{
		if (this.itemId != 0)
		{
			String trimmed;
            if (aUnits == null) {
                trimmed = "";
            } else {
                trimmed = aUnits.trim();
            }
			final ContentValues values = new ContentValues();
            values.put("item_units", trimmed);
			if (this.loaded)
			{
                this.units = trimmed;
			}
			this.updateItem(values);
		}
	}

	/**
	 * Needs both a resolvable item id and a current store. The cached order is set before the
	 * update, and the sync record is queued only when the store has a UUID.
	 */
	void setDisplayOrder(final int order)
	{
		final long itemId = this.resolveId();
		if (itemId != 0 && this.storeId != 0)
		{
			this.displayOrder = order;
			final ContentValues values = new ContentValues();
            values.put("display_order", order);
            this.ctx.resolver.update(
                    PerStoreTable.tableUriWithIds(this.ctx.uuid, this.storeId, itemId), values, null, null);
			final StoreRecord storeRow = new StoreRecord(this.ctx, this.storeId);
			final String storeUuid = storeRow.getTable();
			if (storeUuid != null)
			{
				this.getSyncQueue().handleCursor(PerStoreRecords.createForStoreKey(this, storeUuid, values), null, null);
			}
		}
	}

	/**
	 * The listener is cleared after the observers are unregistered; the item observer returns
	 * early when it finds the listener null.
	 */
	void unregisterObservers()
	{
		if (this.itemObserver != null)
		{
            this.ctx.resolver.unregisterContentObserver(this.itemObserver);
			this.itemObserver = null;
		}
		if (this.storeObserver != null)
		{
            this.ctx.resolver.unregisterContentObserver(this.storeObserver);
			this.storeObserver = null;
		}
		if (this.labelObserver != null)
		{
            this.ctx.resolver.unregisterContentObserver(this.labelObserver);
			this.labelObserver = null;
		}
		if (this.infoObserver != null)
		{
            this.ctx.resolver.unregisterContentObserver(this.infoObserver);
			this.infoObserver = null;
		}
		if (this.itemObserver != null)
		{
            this.ctx.resolver.unregisterContentObserver(this.itemObserver);
			this.itemObserver = null;
		}
		this.listener = null;
	}

	/**
	 * Returns true when the item row with this id still exists. The item observer uses it to
	 * detect that the item was deleted.
	 */
	boolean hasStoreLink()
	{
		boolean hasLink = false;
		if (this.itemId != 0)
		{
			final Cursor cursor = this.ctx.resolver.query(
                    ItemProviderHandler.itemUriForId(this.ctx.uuid, this.itemId), ShoppingItem.idProjection, null,
                    null, null);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					hasLink = cursor.getLong(0) == this.itemId;
				}
				cursor.close();
			}
		}
		return hasLink;
	}

	String getGroup()
	{
		if (!this.loaded)
		{
			this.load();
		}
		return (this.group != null) ? this.group : "";
	}

	/**
	 * Stores an empty string for a null or blank group, unlike setGroupByUuid, which stores NULL;
	 * the database is updated before the cache.
	 */
	void setGroup(final String aGroup)
	{
		if (this.itemId != 0)
		{
			String trimmed;
            if (aGroup == null) {
                trimmed = "";
            } else {
                trimmed = aGroup.trim();
            }
			final ContentValues values = new ContentValues();
            values.put("item_group", trimmed);
			this.updateItem(values);
			if (this.loaded)
			{
                this.group = trimmed;
			}
		}
	}

	/**
	 * Among the item's other stores, returns the one whose priority is highest and strictly above
	 * the current store's; ties keep the row that comes first in display order. Example: current
	 * priority 2 and other stores with 3 and 5 give the store with 5. Returns 0 when none is
	 * higher or there is no current store.
	 */
	long getHighestPriorityId()
	{
		long result = 0;
		if (this.storeId != 0 && this.itemId != 0) 
		{
			int priority = this.getPriority();
			final String[] selectionArgs = new String[] {String.valueOf(this.storeId)};
			final String sortOrder = ShoppingContract.storeDisplayOrderColumn + " desc";
            final Cursor cursor = this.ctx.resolver.query(
                    ShoppingContract.appendQueryOptions(PerStoreTable.tableUriWithIds(this.ctx.uuid, 0, this.itemId),
                            ShoppingContract.perStoreStoreJoin, null, null), ShoppingItem.priorityOrderProjection,
                    ShoppingItem.storeSelection, selectionArgs, sortOrder);
			if (cursor != null) 
			{
				if (cursor.moveToFirst())
				{
					do
					{
						final int storePriority = cursor.getInt(1);
						if (storePriority > priority)
						{
							priority = storePriority;
							result = cursor.getLong(0);
						}	
					}
					while (cursor.moveToNext());
				}
				cursor.close();
			}	
		}
		return result;
	}
	
	/**
	 * Finds the id by UUID when only a UUID is known; if still 0 and not loaded, load() gets one
	 * more chance to fill it.
	 */
	long resolveId()
	{
		if (this.itemId == 0 && this.uuid != null && this.uuid.length() == 36)
		{
			final Uri queryUri = ItemProviderHandler.itemUriForName(this.ctx.uuid, this.uuid);
			final Cursor cursor = this.ctx.resolver.query(queryUri, new String[0], null, null, null);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					this.itemId = cursor.getLong(0);
				}
				cursor.close();
			}
		}
		if (this.itemId == 0 && !this.loaded)
		{
			this.load();
		}
		return this.itemId;
	}

	ItemInfoRecord getInfo()
	{
		if (!this.loaded)
		{
			this.load();
		}
		if (this.infoId == 0)
		{
			return null;
		}
		return new ItemInfoRecord(this.ctx, this, this.infoId);
	}

	long getInfoId()
	{
		if (!this.loaded)
		{
			this.load();
		}
		return this.infoId;
	}

	/**
	 * Loads first because saveAll rewrites every column. Equal ids return early, so any existing
	 * record is deleted before being replaced or cleared.
	 */
	void setInfoId(final long infoId)
	{
		if (!this.loaded)
		{
			this.load();
		}
		if (this.itemId == 0 || this.infoId == infoId)
		{
			return;
		}
		if (infoId == 0 || this.infoId != 0)
		{
			final ItemInfoRecord info = new ItemInfoRecord(this.ctx, this, this.infoId);
			info.delete(this.ctx);
		}
		this.infoId = infoId;
		this.saveAll();
	}

	/**
	 * Returns the other store with the lowest non-zero price strictly below the current store's
	 * price; stores with price 0 are skipped. Example: current 4.0 and others 3.5 and 0 give the
	 * 3.5 store. A current price of 0 means no store can be lower, so the result is 0.
	 */
	long getCheapestStoreId()
	{
		long result = 0;
		if (this.storeId != 0 && this.itemId != 0)
		{
			double price = this.getPrice();
			final String[] selectionArgs = new String[] {String.valueOf(this.storeId)};
			final String sortOrder = ShoppingContract.storeDisplayOrderColumn + " desc";
            final Cursor cursor = this.ctx.resolver.query(
                    ShoppingContract.appendQueryOptions(PerStoreTable.tableUriWithIds(this.ctx.uuid, 0, this.itemId),
                            ShoppingContract.perStoreStoreJoin, null, null), ShoppingItem.priceSortProjection,
                    ShoppingItem.storeSelection, selectionArgs, sortOrder);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						final float storePrice = cursor.getFloat(1);
						if (storePrice != 0)
						{
							final double priceCompare = storePrice;
							if (priceCompare < price)
							{
								price = priceCompare;
								result = cursor.getLong(0);
							}
						}
					}
					while (cursor.moveToNext());
				}
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Returns the item UUID. If the cached value is missing or not 36 characters, it is read from
	 * the row. A row without a valid UUID gets a random one written back. Null is returned when
	 * the row cannot be read.
	 */
	@Override
	public String getTable()
	{
		if (this.uuid == null || this.uuid.length() != 36)
		{
			if (this.itemId != 0)
			{
				final Uri queryUri = ItemProviderHandler.itemUriForId(this.ctx.uuid, this.itemId);
				final Cursor cursor = this.ctx.resolver.query(queryUri, ShoppingItem.uuidProjection, null, null, null);
				if (cursor == null)
				{
					return null;
				}
				if (!cursor.moveToFirst())
				{
					cursor.close();
					return null;
				}
				this.uuid = cursor.getString(0);
				cursor.close();
				if (this.uuid == null || this.uuid.length() != 36)
				{
					// Give the row a UUID if it lacks a valid one.
					this.uuid = UUID.randomUUID().toString();
					final ContentValues values = new ContentValues();
					values.put("UUID", this.uuid);
					this.ctx.resolver.update(queryUri, values, null, null);
				}
			}
		}
		// An invalid UUID left on an unsaved item is discarded, so callers receive either a
		// 36-character UUID or null.
		if (this.uuid != null && this.uuid.length() != 36)
		{
			this.uuid = null;
		}
		return this.uuid;
	}

	boolean hasMultipleStores()
	{
		return this.countStores() > 1;
	}

	@Override
	public String getId()
	{
		return "item";
	}

	String getName()
	{
		if (!this.loaded)
		{
			this.load();
		}
		return (this.name != null) ? this.name : "";
	}

	@Override
	public String getColumn()
	{
		return this.ctx.uuid;
	}

	/**
	 * Loads first because saveAll writes every column from the cache, and unloaded fields would
	 * overwrite stored values.
	 */
	String setName(final String aName)
	{
		if (!this.loaded)
		{
			this.load();
		}
		this.name = aName;
		this.saveAll();
		return this.name;
	}

	String getInfoNote()
	{
		final ItemInfoRecord info = this.getInfo();
		return this.getText(info);
	}

	/**
	 * Returns the record's text trimmed, or an empty string for a null record or null text.
	 */
	String getText(final ItemInfoRecord aInfo)
	{
		String text = "";
		if (aInfo == null)
		{
			return "";
		}
		String infoText = aInfo.getText();
		if (infoText != null)
		{
			infoText = infoText.trim();
			text = infoText;
		}
		return text;
	}

	/**
	 * Without an info record, non-blank text creates one and saveAll stores its id; blank text
	 * does nothing. With a record, the text is updated, and when setText returns true the item
	 * drops its info id and saves.
	 */
	void setInfoNote(String text)
	{
		if (!this.loaded)
		{
			this.load();
		}
		if (this.infoId == 0)
		{
			if (text != null && !text.trim().isEmpty())
			{
				text = text.trim();
				this.infoId = new ItemInfoRecord(this, this.ctx, text).getRowId();
				this.saveAll();
			}
		}
		else
		{
			final ItemInfoRecord info = new ItemInfoRecord(this.ctx, this, this.infoId);
			if (info.setText(this.ctx, (text == null) ? null : text.trim()))
			{
				this.infoId = 0;
				this.saveAll();
			}
		}
	}

	/**
	 * Replaces any earlier observers and listener, then watches the item row, its per-store row,
	 * its label links and, if present, its info record. An unsaved item or a null listener leaves
	 * nothing registered.
	 */
	void registerObservers(final Handler handler, final ItemListener aListener)
	{
		this.unregisterObservers();
		if (aListener == null || this.itemId == 0)
		{
			return;
		}
		this.listener = aListener;
		this.itemObserver = new ContentObserver(handler)
		{
			@Override
			public void onChange(final boolean aSelfChange)
			{
				this.onChange(aSelfChange, null);
			}

			@Override
			public void onChange(final boolean aSelfChange, final Uri aUri)
			{
				if (ShoppingItem.this.listener == null)
				{
					return;
				}
				// When the row is gone, the listener gets 16 and every observer is removed, so
				// later changes to related rows are not reported.
				if (!ShoppingItem.this.hasStoreLink())
				{
					// the item row no longer exists
                    ShoppingItem.this.listener.onItemChanged(ShoppingItem.this, 16);
					ShoppingItem.this.unregisterObservers();
					return;
				}
				ShoppingItem.this.load();
				int type = 9;
				// The info observer is dropped, added or replaced when the item's info_id changed;
				// the change is reported as type 9 in those cases and 1 otherwise.
				if (ShoppingItem.this.infoObserver != null && ShoppingItem.this.infoId == 0)
				{
                    ShoppingItem.this.ctx.resolver.unregisterContentObserver(ShoppingItem.this.infoObserver);
					ShoppingItem.this.infoObserver = null;
				}
				else if (ShoppingItem.this.infoId != 0 && (ShoppingItem.this.infoObserver == null
						|| ShoppingItem.this.infoObserverId != ShoppingItem.this.infoId))
				{
                    final Uri infoUri = InfoTableHandler.buildInfoUri(ShoppingItem.this.ctx.uuid, ShoppingItem.this.infoId);
                    // Passing the old observer lets the ItemObserver constructor unregister it
                    // before registering for the new info URI.
                    ShoppingItem.this.infoObserver = ShoppingItem.this.new ItemObserver(ShoppingItem.this.infoObserver,
                            infoUri, handler, 8);
					ShoppingItem.this.infoObserverId = ShoppingItem.this.infoId;
				}
				else
				{
					type = 1;
				}
                ShoppingItem.this.listener.onItemChanged(ShoppingItem.this, type);
			}
		};
        final Uri itemUri = ItemProviderHandler.itemUriForId(this.ctx.uuid, this.itemId);
        this.ctx.resolver.registerContentObserver(itemUri, true, this.itemObserver);
		Uri storeUri;
		// Without a current store, the per_store path with store "0" and the item id is observed
		// instead.
		if (this.storeId != 0)
		{
            storeUri = PerStoreTable.tableUriWithIds(this.ctx.uuid, this.storeId, this.itemId);
		}
		else
		{
            storeUri = ShoppingContract.buildUriPath(this.ctx.uuid, "per_store", "0",
					String.valueOf(this.itemId));
		}
		this.storeObserver = new ItemObserver(this.storeObserver, storeUri, handler,
				2);
		final Uri labelUri = LabelItemTable.itemUri(this.ctx.uuid, this.itemId);
		this.labelObserver = new ItemObserver(this.labelObserver, labelUri, handler,
				4);
		// An unloaded item reads just its info_id instead of running a full load.
		long infoId;
		if (this.loaded)
		{
			infoId = this.infoId;
		}
		else
		{
			infoId = ShoppingItem.getInfoIdForItem(this.ctx, this.itemId);
		}
		if (infoId != 0)
		{
            final Uri infoUri = InfoTableHandler.buildInfoUri(this.ctx.uuid, infoId);
			this.infoObserver = new ItemObserver(this.infoObserver, infoUri, handler,
					8);
			this.infoObserverId = infoId;
		}
	}

	float getPrice()
	{
		if (!this.loaded)
		{
			this.load();
		}
		return this.price;
	}

	/**
	 * Updates only the current store's row; without an item or store nothing changes and the
	 * cached price is returned unchanged.
	 */
	float setPrice(final float value)
	{
		if (this.itemId != 0 && this.storeId != 0)
		{
			final ContentValues values = new ContentValues();
			this.price = value;
            values.put("per_store_price", value);
            this.ctx.resolver.update(
                    PerStoreTable.tableUriWithIds(this.ctx.uuid, this.storeId, this.itemId), values, null, null);
			this.getSyncQueue().handleCursor(PerStoreRecords.createForStoreKey(this, this.getStoreUuid(), values), null, null);
		}
		return this.price;
	}

	/**
	 * Quantity goes to the item row and price to the current store's row, each with its own sync
	 * record; without a store the price is ignored.
	 */
	void setPriceAndQuantity(final float price, final double quantity)
	{
		if (this.itemId != 0)
		{
			final ContentValues values = new ContentValues();
            values.put("item_quantity2", quantity);
			if (this.loaded)
			{
	             this.quantity = quantity;
				if (this.storeId != 0)
				{
					this.price = price;
				}
			}
			this.updateItem(values);
			if (this.storeId != 0)
			{
				values.clear();
                values.put("per_store_price", price);
				this.updateStoreRow(values);
			}
		}
	}

	void setPriceQuantityUnits(final float price, final double quantity, final String units)
	{
		if (this.itemId != 0)
		{
			final ContentValues values = new ContentValues();
            values.put("item_quantity2", quantity);
            values.put("item_units", units);
			if (this.loaded)
			{
				this.quantity = quantity;
				this.units = units;
				if (this.storeId != 0)
				{
					this.price = price;
				}
			}
			this.updateItem(values);
			if (this.storeId != 0)
			{
				values.clear();
                values.put("per_store_price", price);
				this.updateStoreRow(values);
			}
		}
	}

	/**
	 * Picks the store to treat as current. An unsaved item gets preferredStore, or the top store
	 * when that is 0. Otherwise the per-store rows are read in descending store display order. The
	 * first is the default, and preferredStore wins only if the item is linked to it. Example:
	 * rows A, B, C with preferred C give C; preferred D gives A.
	 */
	long findStoreId(final long preferredStore)
	{
		if (this.itemId == 0)
		{
			return (preferredStore == 0) ? StoreRecord.getTopStoreId(this.ctx) : preferredStore;
		}
		long store = 0;
		boolean found = false;
		final String sortOrder = ShoppingContract.storeDisplayOrderColumn + " desc";
		final String[] selectionArgs = new String[] {String.valueOf(this.itemId)};
		final Uri perStoreUri = ShoppingContract.appendQueryOptions(PerStoreTable.tableUri(this.ctx.uuid),
				ShoppingContract.perStoreStoreJoin + ShoppingContract.perStoreItemJoin, null, null);
		final Cursor cursor = this.ctx.resolver.query(perStoreUri, ShoppingItem.storeIdProjection,
				ShoppingContract.qualifiedPerStoreItemIdSelection, selectionArgs, sortOrder);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				store = cursor.getLong(0);
				if (preferredStore != 0 && preferredStore != store)
				{
					// Use the preferred store only if the item is in it; otherwise the first one.
					while (cursor.moveToNext())
					{
						if (cursor.getLong(0) == preferredStore)
						{
							found = true;
							break;
						}
					}
				}
			}
			cursor.close();
		}
		return found ? preferredStore : store;
	}

	/**
	 * Maps each linked store id (Long) to its priority (Integer); unsaved items and null cursors
	 * give an empty map.
	 */
	Map getPriorityMap()
	{
		Map priorities;
		if (this.itemId == 0)
		{
			priorities = new HashMap(0);
		}
		else
		{
			final Cursor cursor = PerStoreRecords.queryStoreItems(this.ctx.resolver,
					this.ctx.uuid, this.itemId, ShoppingItem.storePriorityProjection);
			if (cursor != null)
			{
				priorities = new HashMap(cursor.getCount());
				if (cursor.moveToFirst())
				{
					do
					{
						priorities.put(cursor.getLong(0), cursor.getInt(1));
					}
					while (cursor.moveToNext());
				}
				cursor.close();
			}
			else
			{
				priorities = new HashMap(0);
			}
		}
		return priorities;
	}

	/**
	 * Expects Long keys and Integer values. Each store's row is updated and queued separately
	 * under that store's UUID. The cached priority changes only for the current store.
	 */
	void setPriorities(final Map aPriorities)
	{
		if (this.itemId == 0 || aPriorities == null)
		{
			return;
		}
		final int count = aPriorities.size();
		final Long[] store_ids = (Long[]) aPriorities.keySet().toArray(new Long[count]);
		final ContentValues values = new ContentValues();
		final TimestampStore perStore = PerStoreRecords.createForUuid(this, null);
		for (int index = 0; index < count; ++index)
		{
			final Long store_id = store_ids[index];
			final long storeKey = store_id;
			final Uri uri = PerStoreTable.tableUriWithIds(this.ctx.uuid, storeKey, this.itemId);
            values.put("per_store_priority", (Integer) aPriorities.get(store_id));
			this.ctx.resolver.update(uri, values, null, null);
            final StoreRecord storeRow = new StoreRecord(this.ctx, storeKey);
			this.getSyncQueue().handleCursor(new TimestampStore(perStore, values), storeRow.getTable(), null);
			if (storeKey == this.storeId)
			{
				final Integer newPriority = (Integer) aPriorities.get(store_id);
				if (newPriority != null)
				{
					this.priority = newPriority;
				}
			}
		}
	}

	int getPriority()
	{
		if (!this.loaded)
		{
			this.load();
		}
		return this.priority;
	}

	/**
	 * With allStores, store id 0 updates every per-store row of the item, and the rows' UUIDs are
	 * then sent to the sync queue. Otherwise only the current store is updated. If nothing can be
	 * written, the cached priority is reset to 0 and 0 is returned.
	 */
	int setPriority(final int value, final boolean allStores)
	{
		if (this.itemId != 0 && (allStores || this.storeId != 0))
		{
			final ContentValues values = new ContentValues();
			this.priority = value;
            values.put("per_store_priority", value);
            final long store = allStores ? 0 : this.storeId;
            this.ctx.resolver.update(
                    PerStoreTable.tableUriWithIds(this.ctx.uuid, store, this.itemId), values, null, null);
			final TimestampStore perStore = PerStoreRecords.createForUuid(this, values);
			if (allStores)
			{
                final Cursor cursor = PerStoreRecords.queryStoreItems(this.ctx.resolver, this.ctx.uuid, this.itemId,
						ShoppingItem.uuidProjection);
				this.getSyncQueue().handleCursor(perStore, null, cursor);
			}
			else
			{
				this.getSyncQueue().handleCursor(perStore, this.getStoreUuid(), null);
			}
		}
		else
		{
			this.priority = 0;
		}
		return this.priority;
	}

	/**
	 * Returns the priority shared by all of the item's stores, or -1 if they differ.
	 */
	int getPriorityOrder()
	{
		// Example: stores with priorities 2 and 2 give 2; 2 and 3 give -1; no rows or an unsaved
		// item give 0.
		int result = 0;
		if (this.itemId != 0)
		{
			final Cursor cursor = PerStoreRecords.queryStoreItems(this.ctx.resolver, this.ctx.uuid, this.itemId, ShoppingItem.priorityProjection);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					result = cursor.getInt(0);
					do
					{
						if (result != cursor.getInt(0))
						{
							result = -1;
							break;
						}
					}
					while (cursor.moveToNext());
				}
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Returns 1.0 for a stored quantity of 0 or less, so price totals and counts never multiply by
	 * zero.
	 */
	double getQuantity()
	{
		if (!this.loaded)
		{
			this.load();
		}
		return (this.quantity > 0) ? this.quantity : 1.0;
	}

	/**
	 * A non-positive amount is stored as 1.
	 */
	void setQuantity(final double aAmount)
	{
		if (this.itemId != 0)
		{
            final double amount = aAmount <= 0 ? 1 : aAmount;
			this.updateQuantity(new ContentValues(), amount);
		}
	}

	/**
	 * Unlike setQuantity, the amount is not clamped here and the units are written as given,
	 * without trimming.
	 */
	void setQuantityUnits(final double amount, final String newUnits)
	{
		if (this.itemId != 0)
		{
			final ContentValues values = new ContentValues();
            values.put("item_units", newUnits);
			if (this.loaded)
			{
				this.units = newUnits;
			}
			this.updateQuantity(values, amount);
		}
	}

	/**
	 * Sends every per-store row of the current store (UUID and display order) to the sync queue,
	 * using a supplied cursor when given; without a current store nothing happens.
	 */
	void refreshStores(final Cursor existing)
	{
		if (this.storeId == 0)
		{
			return;
		}
		final Cursor cursor;
		if (existing == null)
		{
			final Uri uri = PerStoreTable.tableUriWithId(this.ctx.uuid, this.storeId);
			final Uri perStoreUri = ShoppingContract.appendQueryOptions(uri, ShoppingContract.perStoreItemJoin, null, null);
            cursor = this.ctx.resolver.query(
					perStoreUri, ShoppingItem.uuidOrderProjection, null, null, null);
		}
		else
		{
			cursor = existing;
		}
		if (cursor != null)
		{
			final TimestampStore perStore = PerStoreRecords.createForStore(this.ctx, this.getStoreUuid(), null);
			this.getSyncQueue().handleCursor(perStore, null, cursor);
		}
	}

	/**
	 * Makes the per-store rows match the given entries. Selected entries are updated or inserted,
	 * and all others are deleted and queued by name. When no entry is selected, the current
	 * store's row is kept. If the current store lost its row, the first selected store becomes
	 * current.
	 */
	void saveStores(final StoreItemList details)
	{
		final ContentValues values = new ContentValues();
		long primaryStore = this.storeId;
		for (final ItemStoreEntry item : details.getItems())
		{
			if (item.checked)
			{
				primaryStore = 0;
				break;
			}
		}
		final TimestampStore perStore = new TimestampStore("per_store", this.ctx,
				this.getTable(), "[UUID]", null);
		boolean primaryAssigned = false;
		for (final ItemStoreEntry item2 : details.getItems())
		{
            final Uri uri = PerStoreTable.tableUriWithIds(this.ctx.uuid, item2.id, this.itemId);
			if (item2.checked || item2.id == primaryStore)
			{
				// Tracks whether the current store's row survives, which decides the reassignment
				// after the loop.
				primaryAssigned = primaryAssigned || item2.id == this.storeId;
				values.clear();
                values.put("per_store_aisle", item2.aisle);
                values.put("per_store_price", item2.price);
                values.put("per_store_priority", item2.priority);
				final Cursor cursor = this.ctx.resolver.query(uri, ShoppingItem.displayOrderProjection, null,
						null, null);
				if (cursor != null)
				{
					// An existing row is updated in place. A missing one is inserted with its keys
					// and placed at the end of that store's display order.
					if (cursor.getCount() > 0)
					{
						this.ctx.resolver.update(uri, values, null, null);
					}
					else
					{
                        values.put("store_id", item2.id);
                        values.put("item_id", this.itemId);
                        values.put("display_order", this.nextDisplayOrder(item2.id));
						this.ctx.resolver.insert(uri, values);
					}
					cursor.close();
				}
				this.getSyncQueue().handleCursor(new TimestampStore(perStore, values), item2.name, null);
			}
			else
			{
				this.ctx.resolver.delete(uri, null, null);
				this.getSyncQueue().forEachUuidAsync(perStore, item2.name, null);
			}
		}
		// When the current store lost its row, the first selected store becomes the current one.
		if (!primaryAssigned)
		{
			for (final ItemStoreEntry item3 : details.getItems())
			{
				if (item3.checked)
				{
					this.storeId = item3.id;
					break;
				}
			}
		}
	}

	String getAisle()
	{
		if (!this.loaded)
		{
			this.load();
		}
		return (this.aisle != null) ? this.aisle : "";
	}

	/**
	 * Writes the aisle to the current store's row and returns it. Without an item or store, the
	 * cached aisle becomes null and null is returned.
	 */
	String setAisle(final String value)
	{
		if (this.itemId != 0 && this.storeId != 0)
		{
			final ContentValues values = new ContentValues();
			this.aisle = value;
            values.put("per_store_aisle", value);
            this.ctx.resolver.update(
                    PerStoreTable.tableUriWithIds(this.ctx.uuid, this.storeId, this.itemId), values, null, null);
			this.getSyncQueue().handleCursor(PerStoreRecords.createForStoreKey(this, this.getStoreUuid(), values), null, null);
		}
		else
		{
			this.aisle = null;
		}
		return this.aisle;
	}

	/**
	 * Loads on first use, so an unloaded instance returns the stored state rather than 0.
	 */
	int getState()
	{
		if (!this.loaded)
		{
			this.load();
		}
		return this.state;
	}
}
