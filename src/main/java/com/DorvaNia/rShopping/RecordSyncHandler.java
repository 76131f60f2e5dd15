/*
 * Base for child listeners that copy remote records, keyed by 36-character uuid, into local
 * storage. A snapshot is applied only when a per-uuid timestamp store reports it as newer.
 * Subclasses supply the local upsert and delete.
 */
package com.DorvaNia.rShopping;

import android.content.ContentValues;

abstract class RecordSyncHandler extends ItemChildListener {
    private final TimestampStore uuidPath;

    abstract void upsertLocal(String uuid, ContentValues cv);

    abstract void deleteLocal(String uuid);

    RecordSyncHandler(DatabaseSession dh, String listUUID) {
        super(dh);
        uuidPath = new TimestampStore(listUUID, dh, "[UUID]", null);
    }

    @Override
    public boolean matchesName(com.google.firebase.database.DataSnapshot snapshot, String name) {
        return matchesState(snapshot, name);
    }

    @Override
    public boolean matchesState(com.google.firebase.database.DataSnapshot snapshot, String name) {
        final String uuid = snapshot.getKey();
        if (uuid == null || uuid.length() != 36)
            return false;

        // An add or change that is not newer than what was last recorded for this uuid is dropped
        // and reports false.
        final long last_write = getTimestamp(snapshot);
        // ignore if adding old records
        if (!uuidPath.isNewer(session.context, uuid, last_write))
            return false;

        ContentValues cv = toContentValues(snapshot);
        // A snapshot that converts to null values is still reported as handled.
        if (cv != null)
            upsertLocal(uuid, cv);
        return true;
    }

    @Override
    public boolean matchesOrder(com.google.firebase.database.DataSnapshot snapshot) {
        // Removals pass -1 to the newer-than check instead of a snapshot timestamp.
        final String uuid = snapshot.getKey();
        if (uuid == null || uuid.length() != 36)
            return false;

        // ignore if removing old records
        if (!uuidPath.isNewer(session.context, uuid, -1L))
            return false;

        deleteLocal(uuid);
        return true;
    }
}
