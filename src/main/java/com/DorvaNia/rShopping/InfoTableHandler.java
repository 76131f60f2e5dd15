/*
 * Serves the info table for the content provider: inserts, queries, deletes and updates, where a
 * request may address one row by numeric id or by UUID. A UUID is first resolved to its numeric
 * info_id, and an unknown UUID gives an empty result instead of falling through to an unfiltered
 * operation. After a single-row delete it clears info_id references in the item, store and label
 * tables through the content resolver. After a single-row update it notifies the first linked
 * item, store or label row, so observers of that owner refresh.
 */
package com.DorvaNia.rShopping;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Implementation for the info table
 */
class InfoTableHandler implements rShoppingProvider.TableHandler {
    /**
     * Single-column projections used by notifyLinkedRow, which reads column 0 as the owning row's
     * id.
     */
    private static final String[] ITEM_ID_COLUMNS =
            { "item_id" };
    private static final String[] STORE_ID_COLUMNS =
            { "store_id" };
    private static final String[] LABEL_ID_COLUMNS =
            { "label_id" };


    /**
     * Queries table for rows whose info id matches selectionArgs, notifies observers of the first
     * such row's URI, and reports whether a row existed so the caller can stop searching other
     * tables.
     */
    private boolean notifyLinkedRow(
            SQLiteDatabase database, String uuid, ContentResolver resolver,
            String table, String[] projection, String[] selectionArgs) {
        boolean found = false;
        Cursor cursor =
                database.query(table, projection,
                        ShoppingContract.infoIdSelection, selectionArgs, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Uri uri = ShoppingContract.buildUri(uuid, table, cursor.getLong(0));
                rShoppingProvider.notifyResolver(resolver, uri);
                found = true;
            }
            cursor.close();
        }
        return found;
    }

    static Uri buildInfoRootUri(String uuid) {
        return buildInfoUri(uuid, 0);
    }

    static Uri buildInfoUri(String uuid, long infoId) {
        return ShoppingContract.buildUri(uuid, "info", infoId);
    }

    @Override
    public Uri insert2(rShoppingProvider.RequestInfo op, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, so a failed insert yields a URI carrying -1
        // rather than an exception.
        long id = op.database.insert("info", null, values);
        return buildInfoUri(op.uuid, id);
    }

    @Override
    public Cursor query2(rShoppingProvider.RequestInfo op,
            QueryArgs args, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        // The filtered path is taken when a row id, a row UUID or a join is requested; otherwise
        // the caller's selection goes to the table unchanged.
        if (op.firstId != 0 || op.firstUuid != null || args.join != null) {
            SelectionBuilder builder = new SelectionBuilder(selection, selectionArgs, 1);
            long infoId = op.firstId;
            if (op.firstUuid != null) {
                infoId = rShoppingProvider.queryLong(
                        op.database, "info",
                        "info_id",
                        op.firstUuid);
                // An unmatched UUID returns an empty cursor with the requested columns, not an
                // unfiltered query over all rows.
                if (infoId == 0) {
                    return new EmptyCursor(projection);
                }
            }
            if (infoId != 0) {
                builder.appendEqualsText(ShoppingContract.infoIdSelection,
                        String.valueOf(infoId));
            }
            return op.database.query(args.tableFor("info"), projection,
                    builder.getSelection(),
                    builder.getSelectionArgs(), args.groupBy, null,
                    sortOrder, args.limit);
        }
        return op.database.query(
                args.tableFor("info"),
                projection, selection,
                selectionArgs, args.groupBy, null, sortOrder, args.limit);
    }

    @Override
    public int delete2(rShoppingProvider.RequestInfo op, String selection, String[] selectionArgs) {
        int count = 0;
        long infoId = op.firstId;
        if (op.firstUuid != null) {
            infoId = rShoppingProvider.queryLong(
                    op.database, "info",
                    "info_id",
                    op.firstUuid);
            // Same UUID rule as query2: an unmatched UUID deletes nothing.
            if (infoId == 0) {
                return 0;
            }
        }
        SelectionBuilder builder = new SelectionBuilder(selection, selectionArgs, 1);
        if (infoId != 0) {
            builder.appendEquals(ShoppingContract.infoIdSelection, infoId);
        }
        selection = builder.getSelection();
        // With neither an id nor a caller selection the selection stays empty and no delete runs,
        // so an empty request does not clear the table.
        if (selection != null && selection.length() != 0) {
            selectionArgs = builder.getSelectionArgs();
            count = op.database.delete("info", selection, selectionArgs);
            // Only single-row deletes reset references. For example, deleting info 42 writes
            // info_id 0 into the item, store and label rows matched by the info id selection with
            // argument "42".
            if (infoId != 0) {
                // wipe the parent table references, too
                ContentValues values = new ContentValues();
                String[] idSelectionArgs = { Long.toString(infoId) };
                values.put("info_id", 0L);
                ContentResolver resolver = op.context.getContentResolver();
                Uri itemUri = ItemProviderHandler.itemUri(op.uuid);
                resolver.update(itemUri, values, ShoppingContract.infoIdSelection, idSelectionArgs);
                Uri storeUri = StoreTableHandler.storeUri(op.uuid);
                resolver.update(storeUri, values, ShoppingContract.infoIdSelection, idSelectionArgs);
                Uri labelUri = LabelTable.labelUri(op.uuid);
                resolver.update(labelUri, values, ShoppingContract.infoIdSelection, idSelectionArgs);
            }
        }
        return count;
    }

    @Override
    public int update2(rShoppingProvider.RequestInfo op, QueryArgs args,
            ContentValues values, String selection, String[] selectionArgs) {
        // Starts at 1 because the raw SET path uses execSQL, which reports no row count; only the
        // ContentValues path returns a real count.
        int count = 1;
        SelectionBuilder builder = new SelectionBuilder(selection, selectionArgs, 1);
        long infoId = op.firstId;
        if (op.firstUuid != null) {
            infoId = rShoppingProvider.queryLong(
                    op.database, "info",
                    "info_id",
                    op.firstUuid);
            if (infoId == 0) {
                return 0;
            }
        }
        if (infoId != 0) {
            builder.appendEquals(ShoppingContract.infoIdSelection, infoId);
        }
        selection = args.setClause;
        if (selection != null && selection.length() != 0) {  // raw SET expression
            // Semicolons in the raw SET expression become spaces before the text is spliced into
            // the UPDATE statement.
            selection = selection.replace(';', ' ');
            op.database.execSQL("UPDATE ".concat("info").concat(
                    " SET ").concat(selection)
                    .concat(" WHERE ").concat(builder.getSelection()), builder.getSelectionArgs());
        } else {
            count =
                    op.database.update("info",
                            values, builder.getSelection(),
                            builder.getSelectionArgs());
        }
        // Notifies at most one owner. The item table is searched first, the store table only if no
        // item links this info row, and the label table last.
        if (infoId != 0 && count > 0) {
            // notify updates if there are any associations
            ContentResolver resolver = op.context.getContentResolver();
            boolean infoUpdated =
                    notifyLinkedRow(op.database,
                            op.uuid,
                            resolver,
                            "item",
                            ITEM_ID_COLUMNS,
                            new String[]{ Long.toString(infoId) });
            if (!infoUpdated) {
                infoUpdated =
                        notifyLinkedRow(op.database,
                                op.uuid,
                                resolver,
                                "store",
                                STORE_ID_COLUMNS,
                                new String[]{ Long.toString(infoId) });
                if (!infoUpdated) {
                    notifyLinkedRow(op.database,
                            op.uuid,
                            resolver,
                            "label",
                            LABEL_ID_COLUMNS,
                            new String[]{ Long.toString(infoId) });
                }
            }
        }
        return count;
    }

}
