/*
 * Applies remote changes to local shopping items keyed by a UUID string. It keeps pending records
 * pointed at the matching local row id, or at -1 once the item is deleted.
 */
package com.DorvaNia.rShopping;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import java.util.UUID;

class ItemRecordSync
    extends RecordSyncHandler {

    ItemRecordSync(DatabaseSession session) {
        super(session, "item");
    }

    /**
     * Pending records are moved to id -1 before the item is deleted. The key must parse as a UUID,
     * or UUID.fromString throws.
     */
    @Override void deleteLocal(String key) {
        PendingRecord.rekeyRecords(session, key, "item", -1L);
        new ShoppingItem(session, UUID.fromString(key)).delete(false);
    }

    @Override void upsertLocal(String key, ContentValues cv) {
        // Tries an update by key first. If no row matched, it inserts a new row with the key as
        // its UUID and moves pending records from the key to the new row id.
        if (session.resolver.update(ItemProviderHandler.itemUriForName(session.uuid, key), cv, null, null) < 1) {
            cv.put("UUID", key);
            Uri uri = session.resolver.insert(ItemProviderHandler.itemUri(session.uuid), cv);
            if (uri != null) {
                String oldName = key;
                long newId = ContentUris.parseId(uri);
                PendingRecord.rekeyRecords(session, oldName, "item", newId);
            }
        }
    }
}
