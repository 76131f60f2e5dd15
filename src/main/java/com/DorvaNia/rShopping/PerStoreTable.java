/*
 * Handles the per_store table for the content provider: insert, query, delete and update, each
 * scoped to a store and an item given either as a numeric id or as a uuid. A uuid is first
 * resolved to an id through rShoppingProvider.queryLong, and a uuid that resolves to 0 ends the
 * call with an empty result. Resolved ids become equality terms added to the caller's selection.
 * Inserts always notify observers and schedule a widget update; deletes and updates do so only
 * when rows changed and an item id is known.
 */
package com.DorvaNia.rShopping;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

class PerStoreTable implements rShoppingProvider.TableHandler {

    static Uri tableUri(String uuid) {
        return tableUriWithId(uuid, 0);
    }

    static Uri tableUriWithId(String uuid, long rowId) {
        return ShoppingContract.buildUri(uuid, "per_store", rowId);
    }

    static Uri tableUriWithIds(String uuid, long storeId, long itemId) {
        return ShoppingContract.buildUriWithId(uuid, "per_store",
                storeId, itemId);
    }

    @Override
    public Uri insert2(rShoppingProvider.RequestInfo info, ContentValues values) {
        long rowId = info.database.insert("per_store", null, values);
        rShoppingProvider.notifyResolver(info.context.getContentResolver(),
                tableUri(info.uuid));
        IntentReceiver.scheduleWidgetUpdate(info.context);
        return tableUriWithId(info.uuid, rowId);
    }

    @Override
    public Cursor query2(rShoppingProvider.RequestInfo info, QueryArgs args, String[] columns,
                         String selection, String[] selectionArgs, String sortOrder) {

        // With no id, no uuid and no join, the query runs on the caller's selection as given and
        // skips the id lookups.
        if (info.firstId == 0 && info.firstUuid == null &&
            info.secondId == 0 && info.secondUuid == null &&
                args.join == null) {
            return info.database.query(args.tableFor("per_store"), columns, selection,
                    selectionArgs, args.groupBy, null, sortOrder,
                    args.limit);
        }

        SelectionBuilder sb = new SelectionBuilder(selection, selectionArgs, 2);
        long storeId = 0;
        long itemId = 0;
        if (info.firstUuid != null) {
            storeId = rShoppingProvider.queryLong(info.database, "store", "store_id", info.firstUuid);
            // A uuid with no matching store yields an empty cursor with the requested columns
            // instead of running the query.
            if (storeId == 0) {
                return new EmptyCursor(columns);
            }
        } else
            storeId = info.firstId;
        // An id of 0, from the request or left unset, adds no store term, so rows of every store
        // match.
        if (storeId != 0) {
            sb.appendEquals(ShoppingContract.qualifiedPerStoreStoreIdSelection, storeId);
        }
        if (info.secondUuid != null) {
            itemId = rShoppingProvider.queryLong(info.database, "item", "item_id", info.secondUuid);
            if (itemId == 0) {
                return new EmptyCursor(columns);
            }
        } else
            itemId = info.secondId;
        if (itemId != 0) {
            sb.appendEquals(ShoppingContract.qualifiedPerStoreItemIdSelection, itemId);
        }

        // Here the builder holds the caller's selection plus up to two equality terms, one for the
        // store and one for the item.
        return info.database.query(args.tableFor("per_store"), columns,
                sb.getSelection(), sb.getSelectionArgs(), args.groupBy, null,
                sortOrder, args.limit);
    }

    @Override
    public int delete2(rShoppingProvider.RequestInfo info, String selection, String[] selectionArgs) {

        // With no ids at all the caller's selection is used directly and no change notification is
        // sent.
        if (info.firstId == 0 && info.firstUuid == null &&
                info.secondId == 0 && info.secondUuid == null) {
            return info.database.delete("per_store", selection, selectionArgs);
        }

        long storeId = 0;
        long itemId = 0;
        SelectionBuilder sb = new SelectionBuilder(selection, selectionArgs, 2);
        if (info.firstUuid != null) {
            storeId = rShoppingProvider.queryLong(info.database, "store", "store_id", info.firstUuid);
            if (storeId == 0) {
                return 0;
            }
        } else
            storeId = info.firstId;
        if (storeId != 0) {
            sb.appendEquals(ShoppingContract.storeIdSelection, storeId);
        }
        if (info.secondUuid != null) {
            itemId = rShoppingProvider.queryLong(info.database, "item", "item_id", info.secondUuid);
            if (itemId == 0) {
                return 0;
            }
        } else
            itemId = info.secondId;
        if (itemId != 0) {
            sb.appendEquals(ShoppingContract.itemIdSelection, itemId);
        }
        int deleted = info.database.delete("per_store", sb.getSelection(),
                sb.getSelectionArgs());
        // Notifies only when rows went away and an item id is known; deleting by store alone, for
        // example storeId 7 with itemId 0, sends nothing.
        if (deleted > 0 && itemId != 0) {
            notifyChange(info, storeId, itemId);
        }
        return deleted;
    }

    @Override
    public int update2(rShoppingProvider.RequestInfo info, QueryArgs args, ContentValues values,
                       String selection, String[] selectionArgs) {

        // Unlike query2 and delete2 there is no shortcut: the selection always goes through the
        // builder, even with no ids.
        long storeId = 0;
        long itemId = 0;
        SelectionBuilder sb = new SelectionBuilder(selection, selectionArgs, 2);
        if (info.firstUuid != null) {
            storeId = rShoppingProvider.queryLong(info.database, "store", "store_id", info.firstUuid);
            if (storeId == 0) {
                return 0;
            }
        } else
            storeId = info.firstId;
        if (storeId != 0) {
            sb.appendEquals(ShoppingContract.storeIdSelection, storeId);
        }
        if (info.secondUuid != null) {
            itemId = rShoppingProvider.queryLong(info.database, "item", "item_id", info.secondUuid);
            if (itemId == 0) {
                return 0;
            }
        } else
            itemId = info.secondId;
        if (itemId != 0) {
            sb.appendEquals(ShoppingContract.itemIdSelection, itemId);
        }
        int updated;
        // Without a SET clause the ContentValues are written; with one, a raw UPDATE statement is
        // built from it and the builder's selection.
        if (args.setClause == null)
            updated = info.database.update("per_store", values, sb.getSelection(),
                    sb.getSelectionArgs());
        else {
            // raw SET clause; statement separators are blanked out
            updated = rShoppingProvider.executeUpdate(info.database, "UPDATE ".concat("per_store")
                            .concat(" SET ").concat(args.setClause.replace(';',' '))
                            .concat(" WHERE ").concat(sb.getSelection()),
                    sb.getSelectionArgs());
        }
        if (updated > 0 && itemId != 0) {
            notifyChange(info, storeId, itemId);
        }
        return updated;
    }

    /**
     * The notified URI carries store id 0 and the item id, whatever storeId is passed.
     */
    void notifyChange(rShoppingProvider.RequestInfo info, long storeId, long itemId) {
        ContentResolver resolver = info.context.getContentResolver();
        if (itemId != 0) {
            rShoppingProvider.notifyResolver(resolver,
                    tableUriWithIds(info.uuid, 0, itemId));
            IntentReceiver.scheduleWidgetUpdate(info.context);
        }
    }

}
