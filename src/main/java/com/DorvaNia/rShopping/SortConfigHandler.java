/*
 * Serves the sort_config table for the provider. Each row belongs either to a store (sort_store 1,
 * sort_id is the store id) or to a label (sort_store 0, sort_id is the label id). Query, delete
 * and update first resolve a store id and a label id from the request. A uuid is looked up and
 * wins over the numeric id, and an unknown uuid ends the call early. The same two-column filter is
 * then appended to the caller's selection. Insert reads back the new row and returns a
 * store-shaped or a label-shaped uri.
 */
package com.DorvaNia.rShopping;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

class SortConfigHandler implements rShoppingProvider.TableHandler {
	/**
	 * Order matters: insert2 reads index 0 as sort_id and index 1 as sort_store.
	 */
	static final String[] sortProjection = {
			"sort_id",
			"sort_store"};

	/**
	 * Uses id 0, giving the table's base uri for that uuid.
	 */
	static Uri buildUri(String uuid) {
		return buildUriForId(uuid, 0);
	}

	static Uri buildUriForId(String uuid, long sortId) {
		return ShoppingContract.buildUri(uuid, "sort_config", sortId);
	}

	/**
	 * A label row is addressed with store 0 and the label id as the second id, which is what
	 * insert2 returns for label rows.
	 */
	static Uri buildUriForIds(String uuid, long storeId, long labelId) {
		return ShoppingContract.buildUriWithId(
				uuid,
				"sort_config",
				storeId,
				labelId);
	}

	// Stores the sort order of a store or of a label
	@Override
	public Uri insert2(rShoppingProvider.RequestInfo operation, ContentValues values) {
		long rowId = operation.database.insert(
				"sort_config",
				null,
				values);
		// SQLiteDatabase.insert returns -1 on failure, and null tells the caller nothing was
		// inserted.
		if (rowId == -1)
			return null;

		Uri result = null;
		// The row is found again by its rowid so its sort_id and sort_store can shape the returned
		// uri.
		Cursor cursor = operation.database.query(
				"sort_config",
				sortProjection,
				ShoppingContract.rowIdSelection,
				new String[]{String.valueOf(rowId)},
				null,
				null,
				null);
		if (cursor != null) {
			// This should only have one result.
			if (cursor.moveToFirst()) {
				long sortId = cursor.getLong(0);
				// A nonzero sort_store gives a single-id uri. Otherwise the uri has store 0 and
				// the sort_id as the label, matching query2's label branch.
				if (cursor.getInt(1) != 0) {
					result = buildUriForId(operation.uuid, sortId);
				} else {
					result = buildUriForIds(operation.uuid, 0, sortId);
				}
			}
			cursor.close();
		}
		return result;
	}

	@Override
	public Cursor query2(
			rShoppingProvider.RequestInfo operation,
			QueryArgs args,
			String[] projection,
			String selection,
			String[] selectionArgs,
			String sortOrder) {
		long storeId;
		if (operation.firstUuid != null) {
			storeId = rShoppingProvider.queryLong(
					operation.database,
					"store",
					"store_id",
					operation.firstUuid);
			// queryLong giving 0 means no store has that uuid, so the query returns null instead
			// of an empty cursor.
			if (storeId == 0)
				return null;
		} else {
			storeId = operation.firstId;
		}

		long labelId;
		if (operation.secondUuid != null) {
			labelId = rShoppingProvider.queryLong(
					operation.database,
					"label",
					"label_id",
					operation.secondUuid);
			if (labelId == 0)
				return null;
		} else {
			labelId = operation.secondId;
		}

		// The label's sort is used only when no store is given; otherwise the store's sort is used.
		final String whereClause = "sort_id=? AND sort_store=?";
		SelectionBuilder builder = new SelectionBuilder(selection, selectionArgs, 2);

		// Worked cases: store 0 and label 7 give sort_id=7, sort_store=0. Store 3 and label 7 give
		// sort_id=3, sort_store=1, so the label is ignored. Both 0 give sort_id=0, sort_store=1.
		if (storeId == 0 && labelId != 0) {
			// A single label is being filtered, not a store
			builder.appendClause(whereClause, new String[]{String.valueOf(labelId),"0"});
		} else {
			builder.appendClause(whereClause, new String[]{String.valueOf(storeId), "1"});
		}

		// groupBy and limit come from args. No HAVING clause is used.
		return operation.database.query(
				"sort_config",
				projection,
				builder.getSelection(),
				builder.getSelectionArgs(),
				args.groupBy,
				null,
				sortOrder,
				args.limit);
	}

	@Override
	public int delete2(rShoppingProvider.RequestInfo operation, String selection, String[] selectionArgs) {
		// Resolves ids the same way as query2, but an unknown uuid reports 0 rows deleted.
		long storeId;
		if (operation.firstUuid != null) {
			storeId = rShoppingProvider.queryLong(
					operation.database,
					"store",
					"store_id",
					operation.firstUuid);
			if (storeId == 0)
				return 0;
		} else {
			storeId = operation.firstId;
		}

		long labelId;
		if (operation.secondUuid != null) {
			labelId = rShoppingProvider.queryLong(
					operation.database,
					"label",
					"label_id",
					operation.secondUuid);
			if (labelId == 0)
				return 0;
		} else {
			labelId = operation.secondId;
		}

		final String whereClause =
				"sort_id=? AND " +
				"sort_store=?";
		SelectionBuilder builder = new SelectionBuilder(selection, selectionArgs, 2);

		// Uses the same store-or-label choice as query2, so a row can be deleted through the same
		// uri it is read with.
		if (storeId == 0 && labelId != 0) {
			// A single label is being filtered, not a store
			builder.appendClause(whereClause, new String[]{String.valueOf(labelId),"0"});
		} else {
			builder.appendClause(whereClause, new String[]{String.valueOf(storeId), "1"});
		}

		return operation.database.delete(
				"sort_config",
				builder.getSelection(),
				builder.getSelectionArgs());
	}

	@Override
	public int update2(
			rShoppingProvider.RequestInfo operation,
			QueryArgs args,
			ContentValues values,
			String selection,
			String[] selectionArgs) {
		// Resolves ids the same way as query2, and an unknown uuid reports 0 rows updated.
		long storeId;
		if (operation.firstUuid != null) {
			storeId = rShoppingProvider.queryLong(
					operation.database,
					"store",
					"store_id",
					operation.firstUuid);
			if (storeId == 0)
				return 0;
		} else {
			storeId = operation.firstId;
		}

		long labelId;
		if (operation.secondUuid != null) {
			labelId = rShoppingProvider.queryLong(
					operation.database,
					"label",
					"label_id",
					operation.secondUuid);
			if (labelId == 0)
				return 0;
		} else {
			labelId = operation.secondId;
		}

		final String whereClause =
				"sort_id=? AND " +
				"sort_store=?";
		SelectionBuilder builder = new SelectionBuilder(selection, selectionArgs, 2);

		if (storeId == 0 && labelId != 0) {
			// A single label is being filtered, not a store
			builder.appendClause(whereClause, new String[]{String.valueOf(labelId),"0"});
		} else {
			builder.appendClause(whereClause, new String[]{String.valueOf(storeId), "1"});
		}

		// Without a SET clause the ContentValues are written. With one, the raw clause is run and
		// values is not used.
		if (args.setClause == null) {
			return operation.database.update(
					"sort_config",
					values,
					builder.getSelection(),
					builder.getSelectionArgs());
		} else {
			// Semicolons in the SET clause are replaced with spaces
			return rShoppingProvider.executeUpdate(operation.database,
					"UPDATE " + "sort_config" +
							" SET " + args.setClause.replace(';',' ') +
							" WHERE " + builder.getSelection(),
					builder.getSelectionArgs());
		}
	}
}
