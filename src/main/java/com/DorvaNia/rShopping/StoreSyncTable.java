/*
 * Applies remote changes for the "store" table to the local content provider and keeps pending
 * records pointed at the right local row. Updates exclude the notification columns, so local
 * notification settings on an existing store are kept. A store that does not exist locally is
 * inserted with every received column, and its pending records are then moved to the new row id.
 */
package com.DorvaNia.rShopping;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import java.util.UUID;

class StoreSyncTable extends RecordSyncHandler {

    StoreSyncTable(DatabaseSession session) {
        super(session, "store");
    }

    // Copy of the values without the notification columns.
    private ContentValues stripLocalKeys(ContentValues values) {
        ContentValues filtered = new ContentValues(values);
        filtered.remove("notifications");
        filtered.remove("just_walking");
        filtered.remove("just_when_needed");
        filtered.remove("notify_uri");
        return filtered;
    }

    @Override
    void deleteLocal(String uuid) {
        // Pending records for the store are rekeyed to -1 before the row is deleted, so none still
        // points at the removed id.
        PendingRecord.rekeyRecords(session, uuid, "store", -1L);
        // UUID.fromString throws IllegalArgumentException on a malformed uuid; in that case the
        // rekeying above has already happened but the row is not deleted.
        new StoreRecord(session, UUID.fromString(uuid)).delete(false);
    }

    @Override
    void upsertLocal(String uuid, ContentValues values) {
        ContentValues filtered = stripLocalKeys(values);
        // When only notification columns arrive, nothing is written, even if the row does not
        // exist yet.
        if (filtered.size() == 0) return; // nothing to change locally
        int count = session.resolver.update(StoreTableHandler.storeUriByUuid(session.uuid, uuid), filtered, null, null);
        // No row matched the uuid, so the store is inserted with the full values, notification
        // columns included, plus its UUID. Pending records then move to the new row id taken from
        // the returned Uri.
        if (count < 1) {
            values.put("UUID", uuid);
            Uri newKey = session.resolver.insert(StoreTableHandler.storeUri(session.uuid), values);
            if (newKey != null)
                PendingRecord.rekeyRecords(session, uuid, "store", ContentUris.parseId(newKey));
        }
    }
}
