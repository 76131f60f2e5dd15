/*
 * Handles content-provider requests on label_item, the rows that link items to labels. Each
 * operation resolves an item and a label either from request uuids, looked up in the item and
 * label tables, or from numeric ids. Non-zero values are added to the selection as equality terms.
 * A uuid that finds no row short-circuits to an empty cursor or a count of 0. A successful insert,
 * a delete that removes rows, and every update notify observers of the item URI, the label URI and
 * the whole-list URI. In these URIs, 0 means no id.
 */
package com.DorvaNia.rShopping;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

class LabelItemTable implements rShoppingProvider.TableHandler {
    private static final String[] projection = {
            "label_id",
            "item_id",
    };

    /**
     * Only non-zero ids get their own notification; the whole-list URI is always notified.
     * Example: itemId 7 with labelId 0 notifies the item-7 URI and the list URI.
     */
    private void notifyChanges(ContentResolver contentResolver, String uuid, long itemId, long labelId) {
        if (itemId != 0) {
            rShoppingProvider.notifyResolver(contentResolver, LabelItemTable.itemUri(uuid, itemId));
        }
        if (labelId != 0) {
            rShoppingProvider.notifyResolver(contentResolver, LabelItemTable.labelItemUri(uuid, 0, labelId));
        }
        rShoppingProvider.notifyResolver(contentResolver, LabelItemTable.listUri(uuid));
    }

    /**
     * Helper chain: listUri(uuid) equals labelItemUri(uuid, 0, 0), and itemUri(uuid, 7) equals
     * labelItemUri(uuid, 7, 0).
     */
    static Uri listUri(String uuid) {
        return itemUri(uuid, 0);
    }

    static Uri itemUri(String uuid, long itemId) {
        return labelItemUri(uuid, itemId, 0);
    }

    static Uri labelItemUri(String uuid, long itemId, long labelId) {
        return ShoppingContract.buildUriWithId(uuid, "label_item", itemId, labelId);
    }

    @Override
    public Uri insert2(rShoppingProvider.RequestInfo ri, ContentValues values) {
        Uri newUri = null;
        // SQLiteDatabase.insert returns the new row id, or -1 on failure. The row is then read
        // back through rowIdSelection to get its stored label_id and item_id for the returned URI
        // and the notifications. If no row comes back, null is returned and nothing is notified.
        final long id = ri.database.insert("label_item", null, values);
        final Cursor cursor = ri.database.query(
                "label_item",
                LabelItemTable.projection,
                ShoppingContract.rowIdSelection,
                new String[]{ String.valueOf(id) },
                null,
                null,
                null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final long labelId = cursor.getLong(0);
                final int itemId = cursor.getInt(1);

                newUri = labelItemUri(ri.uuid, itemId, labelId);
                notifyChanges(ri.context.getContentResolver(), ri.uuid, itemId, labelId);
            }
            cursor.close();
        }
        return newUri;
    }

    @Override
    public Cursor query2(rShoppingProvider.RequestInfo ri, QueryArgs queryArgs, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        long itemId;

        // A uuid takes precedence over the numeric id. An unknown uuid returns an empty cursor
        // with the requested projection, instead of running a query without the item restriction.
        if (ri.firstUuid != null) {
            itemId = rShoppingProvider.queryLong(
                    ri.database,
                    "item",
                    "item_id",
                    ri.firstUuid);
            if (itemId == 0) {
                return new EmptyCursor(projection);
            }
        } else {
            itemId = ri.firstId;
        }
        final SelectionBuilder selectionBuilder = new SelectionBuilder(selection, selectionArgs, 2);

        // An id of 0 adds no item term, so the query is not restricted by item.
        if (itemId != 0) {
            selectionBuilder.appendEqualsText(
                    ShoppingContract.qualifiedLabelItemItemIdSelection,
                    String.valueOf(itemId));
        }

        long labelId;

        // Label resolution follows the same rules as the item: the uuid wins, and an unknown uuid
        // returns an empty cursor.
        if (ri.secondUuid != null) {
            labelId = rShoppingProvider.queryLong(
                    ri.database,
                    "label",
                    "label_id",
                    ri.secondUuid);
            if (labelId == 0) {
                return new EmptyCursor(projection);
            }
        } else {
            labelId = ri.secondId;
        }
        if (labelId != 0) {
            selectionBuilder.appendEqualsText(
                    ShoppingContract.qualifiedLabelItemLabelIdSelection,
                    String.valueOf(labelId));
        }
        // Table name, group-by and limit all come from queryArgs. The having clause is always
        // null.
        return ri.database.query(
                queryArgs.tableFor("label_item"),
                projection,
                selectionBuilder.getSelection(),
                selectionBuilder.getSelectionArgs(),
                queryArgs.groupBy,
                null,
                sortOrder,
                queryArgs.limit);
    }

    @Override
    public int delete2(rShoppingProvider.RequestInfo ri, String selection, String[] selectionArgs) {
        int rows = 0;
        long itemId;

        // Resolves the item the same way as the query, but an unknown uuid returns 0 deleted rows.
        if (ri.firstUuid != null) {
            itemId = rShoppingProvider.queryLong(
                    ri.database,
                    "item",
                    "item_id",
                    ri.firstUuid);
            if (itemId == 0) {
                return rows;
            }
        } else {
            itemId = ri.firstId;
        }

        long labelId;

        if (ri.secondUuid != null) {
            labelId = rShoppingProvider.queryLong(ri.database,
                    "label",
                    "label_id",
                    ri.secondUuid);
            if (labelId == 0) {
                return rows;
            }
        } else {
            labelId = ri.secondId;
        }

        // With no item, no label and no caller selection, the method returns 0 without touching
        // the database. This keeps an unrestricted request from reaching delete.
        if ((labelId == 0) &&
                (itemId == 0) &&
                ((selection == null) || (selection.length() == 0))) {
            return rows;
        }

        final SelectionBuilder selectionBuilder = new SelectionBuilder(selection, selectionArgs, 2);

        if (labelId != 0) {
            selectionBuilder.appendEquals(
                    ShoppingContract.labelIdSelection,
                    labelId);
        }
        if (itemId != 0) {
            selectionBuilder.appendEquals(
                    ShoppingContract.itemIdSelection,
                    itemId);
        }

        rows = ri.database.delete(
                "label_item",
                selectionBuilder.getSelection(),
                selectionBuilder.getSelectionArgs());

        // Observers are notified only when at least one row was actually removed.
        if (rows > 0) {
            notifyChanges(ri.context.getContentResolver(), ri.uuid, itemId, labelId);
        }
        return rows;
    }

    @Override
    public int update2(rShoppingProvider.RequestInfo ri, QueryArgs queryArgs, ContentValues values, String selection, String[] selectionArgs) {
        final SelectionBuilder selectionBuilder = new SelectionBuilder(selection, selectionArgs, 2);
        int rows;
        long itemId;

        // Resolves the item and label as in query and delete, but the terms use itemIdSelection
        // and labelIdSelection, and an unknown uuid returns 0 updated rows.
        if (ri.firstUuid != null) {
            itemId = rShoppingProvider.queryLong(
                    ri.database,
                    "item",
                    "item_id",
                    ri.firstUuid);
            if (itemId == 0) {
                return 0;
            }
        } else {
            itemId = ri.firstId;
        }
        if (itemId != 0) {
            selectionBuilder.appendEqualsText(
                    ShoppingContract.itemIdSelection,
                    String.valueOf(itemId));
        }

        long labelId;

        if (ri.secondUuid != null) {
            labelId = rShoppingProvider.queryLong(
                    ri.database,
                    "label",
                    "label_id",
                    ri.secondUuid);
            if (labelId == 0) {
                return 0;
            }
        } else {
            labelId = ri.secondId;
        }
        if (labelId != 0) {
            selectionBuilder.appendEqualsText(
                    ShoppingContract.labelIdSelection,
                    String.valueOf(labelId));
        }

        // When queryArgs carries a raw SET clause, the UPDATE statement is assembled by hand and
        // the ContentValues are ignored. Every ';' in the clause becomes a space before it is
        // spliced in, and the selection arguments are still bound separately.
        final String setSql = queryArgs.setClause;

        if ((setSql != null) && (setSql.length() != 0)) {
            final String sql = "UPDATE ".concat("label_item")
                    .concat(" SET ").concat(setSql.replace(';', ' '))
                    .concat(" WHERE ").concat(selectionBuilder.getSelection());

            rows = rShoppingProvider.executeUpdate(ri.database, sql, selectionBuilder.getSelectionArgs());
        } else {
            rows = ri.database.update(
                    "label_item",
                    values,
                    selectionBuilder.getSelection(),
                    selectionBuilder.getSelectionArgs());
        }
        // Notifies after every update, even when no rows changed.
        notifyChanges(ri.context.getContentResolver(), ri.uuid, itemId, labelId);
        return rows;
    }
}
