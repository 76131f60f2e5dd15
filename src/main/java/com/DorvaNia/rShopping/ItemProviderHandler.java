/*
 * Serves insert, query, delete and update for the item table inside rShoppingProvider, taking the
 * target item from the request's first id or UUID and, for queries, a store from the second. After
 * a write, notifyChanged notifies the item URI. For updates that touch state, quantity or the tax
 * flag, it also notifies the URIs of the item's per-store rows and label mappings, found through
 * join queries. Every insert, and every delete or update that changes rows, also schedules a
 * widget update.
 */
package com.DorvaNia.rShopping;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

//
// Provider handler for the item table. After changes it notifies the item URI, the
// per-store and label-item URIs where needed, and schedules a widget update.
//
class ItemProviderHandler implements rShoppingProvider.TableHandler {
	private final static String[] LABEL_ID_PROJECTION = {
			"label_id"
	};
	private final static String[] STORE_ID_PROJECTION = {
			"store_id"
	};

	static Uri itemUri(String uuid) {
		return itemUriForId(uuid, 0);
	}
	static Uri itemUriForId(String uuid, long id) {
		return ShoppingContract.buildUri(uuid, "item", id);
	}
	static Uri itemUriForName(String uuid, String name) {
		return ShoppingContract.buildUriPath(uuid, "item", name, null);
	}
	/**
	 * Reads the first column of each row joined to the item id. It returns null if the query gives
	 * no cursor; otherwise it returns an array sized by the row count, e.g. three per-store rows
	 * give three store ids.
	 */
	private long[] queryIds(rShoppingProvider.RequestInfo info, String table, String[] projection, long id) {
		long[] ids = null;

		Cursor c = info.database.query(table, projection, ShoppingContract.qualifiedItemIdSelection,
				new String[]{Long.toString(id)}, null, null, null);
		if (c != null) {
			int count = c.getCount();
			ids = new long[count];
			if (c.moveToFirst()) {
				for (int i = 0; i < count; ++i, c.moveToNext()) {
					ids[i] = c.getLong(0);
				}
			}
			c.close();
		}
		return ids;
	}
	private long[] queryLabelIds(rShoppingProvider.RequestInfo info, long id) {
		StringBuilder builder = new StringBuilder(60);
		builder.append("label_item");
		builder.append(ShoppingContract.labelItemItemJoin);
		return queryIds(info, builder.toString(), LABEL_ID_PROJECTION, id);
	}
	private long[] queryStoreIds(rShoppingProvider.RequestInfo info, long id) {
		StringBuilder builder = new StringBuilder(60);
		builder.append("per_store");
		builder.append(ShoppingContract.perStoreItemJoin);
		return queryIds(info, builder.toString(), STORE_ID_PROJECTION, id);
	}
	/**
	 * An itemId of 0 skips all URI notifications, leaving only the widget update, which runs on
	 * every call.
	 */
	private void notifyChanged(rShoppingProvider.RequestInfo info, long itemId,
							   long[] storeIds, long[] labelIds) {

		ContentResolver resolver = info.context.getContentResolver();
		if (itemId != 0) {
			rShoppingProvider.notifyResolver(resolver, itemUriForId(info.uuid, itemId));
			if (storeIds != null) {
				for (long id : storeIds) {
					rShoppingProvider.notifyResolver(resolver,
							PerStoreTable.tableUriWithId(info.uuid, id));
				}
			}
			if (labelIds != null) {
				for (long id : labelIds) {
					rShoppingProvider.notifyResolver(resolver,
							LabelItemTable.labelItemUri(info.uuid, 0, id));
				}
			}
		}
		IntentReceiver.scheduleWidgetUpdate(info.context);
	}
	@Override
	public Uri insert2(rShoppingProvider.RequestInfo info, ContentValues values) {
		long rowId = info.database.insert("item", null, values);
		// Passing 0 means an insert only schedules the widget update and notifies no item URI.
		notifyChanged(info, 0, null, null);
		return itemUriForId(info.uuid, rowId);
	}
	@Override
	public Cursor query2(rShoppingProvider.RequestInfo info, QueryArgs args,
						 String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SelectionBuilder builder = new SelectionBuilder(selection, selectionArgs, 2);
		long id;

		// A UUID in the first segment wins over a numeric id, and a first id of 0 adds no item
		// filter.
		if (info.firstUuid != null) {
			builder.appendEqualsText(ShoppingContract.qualifiedItemUuidSelection, info.firstUuid);
		} else {
			if ((id = info.firstId) != 0) builder.appendEquals(ShoppingContract.qualifiedItemIdSelection, id);
		}
		if (info.secondUuid != null) {
			// A result of 0 means no store has that UUID, so an empty cursor with the asked
			// columns is returned without querying items.
			if ((id = rShoppingProvider.queryLong(info.database, "store",
					"store_id", info.secondUuid)) == 0) {
				return new EmptyCursor(projection);
			}
		} else {
			id = info.secondId;
		}
		if (id != 0) builder.appendEquals(ShoppingContract.storeIdSelection, id);

		return info.database.query(args.tableFor("item"), projection,
				builder.getSelection(), builder.getSelectionArgs(),
				args.groupBy, null, sortOrder, args.limit);
	}
	@Override
	public int delete2(rShoppingProvider.RequestInfo info, String selection,
					   String[] selectionArgs) {
		long itemId;
		if (info.firstUuid != null) {
			itemId = rShoppingProvider.queryLong(info.database, "item",
					"item_id", info.firstUuid);
			// An unknown UUID deletes nothing and returns 0 rather than falling through to a
			// delete without the item filter.
			if (itemId == 0) return 0;
		} else {
			itemId = info.firstId;
		}

		SelectionBuilder builder = new SelectionBuilder(selection, selectionArgs, 2);
		if (itemId != 0) builder.appendEquals(
				ShoppingContract.qualifiedItemIdSelection, itemId);

		int affected = info.database.delete("item",
				builder.getSelection(), builder.getSelectionArgs());
		// Without a UUID or id, itemId is 0 here, so a selection-only delete notifies no item URI.
		if (affected > 0) notifyChanged(info, itemId, null, null);
		return affected;
	}
	@Override
	public int update2(rShoppingProvider.RequestInfo info, QueryArgs args,
					   ContentValues values, String selection, String[] selectionArgs) {
		SelectionBuilder builder = new SelectionBuilder(selection, selectionArgs, 2);
		long itemId;
		if (info.firstUuid != null) {
			itemId = rShoppingProvider.queryLong(info.database, "item",
					"item_id", info.firstUuid);
			if (itemId == 0) return 0;
		} else {
			itemId = info.firstId;
		}
		if (itemId != 0) builder.appendEquals(ShoppingContract.qualifiedItemIdSelection, itemId);

		// A raw SET clause has to go through execSQL(), which doesn't report the row count.
		int affected;
		if (args.setClause == null) {
			affected = info.database.update("item", values, builder.getSelection(),
					builder.getSelectionArgs());
		} else {
			StringBuilder builder2 = new StringBuilder(260);
			builder2.append("UPDATE ");
			builder2.append("item");
			builder2.append(" SET ");
			// Each ';' in the caller's SET clause becomes a space, so the built text stays a
			// single UPDATE statement.
			builder2.append(args.setClause.replace(';', ' '));
			builder2.append(" WHERE " + builder.getSelection());

			affected = rShoppingProvider.executeUpdate(info.database, builder2.toString(), builder.getSelectionArgs());
		}

		if (affected > 0) {
			long[] storeIds = null;
			long[] labelIds = null;
			if (itemId != 0) {
				boolean updateStores = false;
				boolean updateLabels = false;

				// A state change, given through values or through a SET clause naming item_state,
				// refreshes both stores and labels. A change to item_quantity2 or item_taxable
				// refreshes stores only, and other columns refresh just the item URI.
				if (values.containsKey("item_state")) {
					updateStores = updateLabels = true;
				} else if (args.setClause != null && args.setClause.contains("item_state")) {
					updateStores = updateLabels = true;
				} else if ((values.containsKey("item_quantity2")) ||
						values.containsKey("item_taxable")) {
					updateStores = true;
				}
				// These lookups run after the update and only for a single known item, since the
				// joins filter on its id.
				if (updateLabels) labelIds = queryLabelIds(info, itemId);
				if (updateStores) storeIds = queryStoreIds(info, itemId);
			}
			notifyChanged(info, itemId, storeIds, labelIds);
		}
		return affected;
	}
}
