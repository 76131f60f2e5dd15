/*
 * Pending record that keeps a row of the info table in step with the item, label or store row that
 * links to it through its info_id column. A record built from server values saves itself at once
 * and is marked as a delete when those values are null; the factory rebuilds a saved record from
 * its row id. When updateReference runs, it reads the parent's info_id and then updates, inserts
 * or deletes the info row, writing the parent's info_id back to match.
 */
package com.DorvaNia.rShopping;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

class InfoUpdateOperation extends PendingRecord {
    static PendingRecord.RecordFactory FACTORY = new RecordFactory() {
        @Override public String getClassName() { return "FBELI_UPDATE_INFO"; }

        @Override public PendingRecord createRecord(DatabaseSession session, String op, long rowId) {
            return new InfoUpdateOperation(session, op, rowId);
        }
    };
    static final String[] INFO_ID_COLUMNS = {
            "info_id",
    };

    InfoUpdateOperation(DatabaseSession session, String op, ContentValues serverValues) {
        super(session, op, serverValues);
        setLocalBoolean("delete", serverValues == null);
        persist();
    }

    InfoUpdateOperation(DatabaseSession session, String op, long recordId) {
        super(session, op, recordId);
    }

    @Override String getClassName() {
        return "FBELI_UPDATE_INFO";
    }

    @Override String getKind() {
        return "__any__";
    }

    @Override void updateReference(String kind, long rowId) {
        Uri recordUri;
        if ("item".equals(kind)) {
            recordUri = ItemProviderHandler.itemUriForId(store.uuid, rowId);
        } else if ("label".equals(kind)) {
            recordUri = LabelTable.labelUriWithId(store.uuid, rowId);
        } else if ("store".equals(kind)) {
            recordUri = StoreTableHandler.storeUriWithId(store.uuid, rowId);
        } else {
            // Unknown reference value
            return;
        }

        Cursor parentRecord = store.resolver.query(recordUri, INFO_ID_COLUMNS,
                null, null, null);
        // A null cursor, or one with no row, means the parent cannot be read, so nothing changes.
        if (parentRecord == null) return;
        if (!parentRecord.moveToFirst()) {
            parentRecord.close();
            return;
        }
        long infoRowId = parentRecord.getLong(0);
        parentRecord.close();
        ContentValues serverValues = getServerValues();

        if (!getLocalBoolean("delete")) { // If not a delete
            // An info_id of 0 means the parent has no info row yet.
            if (infoRowId != 0) {
                // If we already have a row for this field, update it
                Uri rUri = InfoTableHandler.buildInfoUri(store.uuid, infoRowId);
                store.resolver.update(rUri, serverValues, null, null);
            } else {
                // Add a new record to the info table
                Uri rootUri = InfoTableHandler.buildInfoRootUri(store.uuid);
                Uri rowUri = store.resolver.insert(rootUri, serverValues);
                if (rowUri == null) return;
                // The values object is emptied and reused to carry only the new id to the parent;
                // an insert returning a URI ending in 42 sets the parent's info_id to 42.
                serverValues.clear();
                infoRowId = ContentUris.parseId(rowUri);
                serverValues.put("info_id", infoRowId);
                store.resolver.update(recordUri, serverValues, null, null);
            }
        } else { // Delete
            if (infoRowId != 0) {
                // Clear the reference to the info row, then delete that row
                serverValues.clear();
                serverValues.put("info_id", 0);
                store.resolver.update(recordUri, serverValues, null, null);
                Uri rUri = InfoTableHandler.buildInfoUri(store.uuid, infoRowId);
                store.resolver.delete(rUri, null, null);
            }
        }
    }
}
