package com.DorvaNia.rShopping;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import java.util.UUID;

/** LabelStore: applies synced label records to the local database. */
class LabelStore extends RecordSyncHandler {

    /**
     * Handles synced records of type "label".
     */
    LabelStore(final DatabaseSession session) {
        super(session, "label");
    }

    @Override
    void deleteLocal(final String uuid) {

        // re-key pending records for this uuid to no local id
        PendingRecord.rekeyRecords(session, uuid, "label", -1L);
        {
            // Pending records are re-keyed to -1 before the local label row is deleted.
            final ShoppingLabel label = new ShoppingLabel(session,
                    UUID.fromString(uuid));
            label.delete(true, false);
        }
    }

    @Override
    void upsertLocal(final String uuid, final ContentValues values) {
        // Update by uuid first. Zero rows changed means there is no local label, so one is
        // inserted. Note that the caller's values gain a UUID entry.
        boolean notFound = (session.resolver.update(
                LabelTable.labelUriByName(session.uuid, uuid),
                values, null, null) < 1);

        if (notFound) {
            values.put("UUID", uuid);
            final Uri newUri = session.resolver.insert(
                    LabelTable.labelUri(session.uuid), values);
            // A null insert URI leaves pending records keyed as they were.
            if (newUri != null) {
                final long localId = ContentUris.parseId(newUri);

                // re-key pendingRecords to use new local ID
                PendingRecord.rekeyRecords(session,
                        uuid, "label", localId);
            }
        }
    }

}
