/*
 * Bridges cursor rows and single record ids to a backend that all instances share, and posts the
 * work to a named handler thread. Callers pass a TimestampStore scope, an optional uuid and an
 * optional cursor. handleCursorWith turns each row with a 36-character uuid into one posted
 * processRecordWith call, and forEachUuidAsync does the same through processRecord. setBackend
 * must run first: until then isReady is false, and the entry points close the cursor instead of
 * using it. Cursors handed to these methods are closed here.
 */
package com.DorvaNia.rShopping;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

class DbCoupler {

    /**
     * Static, so the one backend passed to setBackend serves every DbCoupler; it stays null until
     * set, which keeps isReady false.
     */
    private static DbBackend backend;
    private final Context context;

    DbCoupler(Context context) {
        this.context = context;
    }

    // Finds the uuid column (if any) and invokes processRecord for each row with a valid uuid.
    private void forEachUuid(TimestampStore checker, String uuid, Cursor cursor) {
        // With no cursor, the given uuid is processed once as it is, without the 36-character
        // check that row values get.
        if (cursor == null) {
            backend.processRecord(context, checker, uuid);
            return;
        }

        int uuidColIndex = -1;
        // Column names may carry a table prefix, such as "s.UUID"; the part after the last dot is
        // compared case-insensitively, and the first match wins.
        for (int c = 0, cnt = cursor.getColumnCount(); c < cnt; c++) {
            String stripped = cursor.getColumnName(c);
            int dot = stripped.lastIndexOf('.');
            if (dot != -1) stripped = stripped.substring(dot + 1);
            if ("UUID".equalsIgnoreCase(stripped)) {
                uuidColIndex = c;
                break;
            }
        }

        if (cursor.moveToFirst()) {
            do {
                // Without a uuid column, every row falls back to the uuid argument, so the same
                // record is processed once per row.
                String storeUuid = uuidColIndex != -1 ? cursor.getString(uuidColIndex) : uuid;
                // 36 is the length of a canonical UUID string; null values and other lengths are
                // skipped silently.
                if (storeUuid != null && storeUuid.length() == 36)
                    backend.processRecord(context, checker, storeUuid);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    private void applyUpdate(TimestampStore checker, String uuid, AbstractCallbackAdapter callback) {
        backend.processRecordWith(context, checker, uuid, callback);
    }

    // Copies the sync columns of each row with a valid uuid into a new scope and posts
    // the update for that row to the backend.
    private void queueUpdates(TimestampStore checker, String uuid, Cursor cursor,
                               AbstractCallbackAdapter callback) {
        // The arrays are sized to the column count because at most every column can be a sync
        // column; touchedCount tracks how many slots are filled.
        int colCount = cursor.getColumnCount();
        String[] touchedFields = new String[colCount];
        int[] touchedFieldIdx = new int[colCount];
        int touchedCount = 0;
        int uuidColIndex = -1;

        for (int c = 0; c < colCount; c++) {
            String fname = cursor.getColumnName(c);
            int dot = fname.lastIndexOf('.');
            if (dot != -1) fname = fname.substring(dot + 1);
            if ("UUID".equalsIgnoreCase(fname)) {
                // A second UUID column makes the row key ambiguous, so the cursor is closed and
                // nothing is queued.
                if (uuidColIndex != -1) {
                    cursor.close();
                    return;
                }
                uuidColIndex = c;
            } else if (backend.isSyncColumn(fname)) {
                touchedFields[touchedCount] = fname;
                touchedFieldIdx[touchedCount] = c;
                touchedCount++;
            }
        }

        int rowCount = cursor.getCount();
        // Without a uuid column, the argument must be a 36-character uuid and the cursor may hold
        // at most one row. For example, two rows and no uuid column give no update.
        if (uuidColIndex == -1 && (rowCount > 1 || uuid == null || uuid.length() != 36)) {
            cursor.close();
            return;
        }

        // If the scope already carries values, the same map is reused for every row and no columns
        // are copied. Otherwise the copied sync columns are used, and no sync columns means there
        // is nothing to post.
        boolean qEmpty = checker.getValues() == null;
        ContentValues newValues = (!qEmpty) ? checker.getValues()
            : (touchedCount > 0 ? new ContentValues(touchedCount) : null);
        if (newValues == null) {
            cursor.close();
            return;
        }

        if (cursor.moveToFirst()) {
            String rowUuid = uuid;
            do {
                String storeUuid = uuidColIndex != -1 ? cursor.getString(uuidColIndex) : rowUuid;
                // In a do-while, continue jumps to the moveToNext condition, so a skipped row
                // still advances the cursor.
                if (storeUuid == null || storeUuid.length() != 36) continue;
                if (qEmpty) {
                    for (int t = 0; t < touchedCount; t++)
                        newValues.put(touchedFields[t], cursor.getString(touchedFieldIdx[t]));
                }
                // Each posted task gets its own scope, built from this row's values.
                TimestampStore snapshotScope = new TimestampStore(checker, newValues);
                // A fresh map is started for the next row, so the map already handed to a scope is
                // not refilled before its task runs.
                if (qEmpty) newValues = new ContentValues(newValues.size());
                postTask(() -> applyUpdate(snapshotScope, storeUuid, callback));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    static void postTask(Runnable runnable) {
        // Routes every task through HandlerThreads under the name "DBCoupler".
        HandlerThreads.post2("DBCoupler", runnable);
    }

    static void setBackend(DbBackend b) {
        backend = b;
    }

    private void forEachUuidPosted(TimestampStore checker, String uuid, Cursor cursor) {
        forEachUuid(checker, uuid, cursor);
    }

    private void applyUpdateDeferred(TimestampStore snapshotScope, String uuid, AbstractCallbackAdapter callback) {
        backend.processRecordWith(context, snapshotScope, uuid, callback);
    }

    /**
     * When not ready, the cursor is closed here because no posted task will take it over.
     */
    void forEachUuidAsync(TimestampStore checker, String uuid, Cursor cursor) {
        if (isReady())
            postTask(() -> forEachUuidPosted(checker, uuid, cursor));
        else if (cursor != null)
            cursor.close();
    }

    /**
     * A long press deletes the record through the backend. Otherwise the uuid goes to
     * PermissionDatabase with four false flags and the callback. When not ready, onComplete runs
     * at once so the caller still gets its completion.
     */
    void dropThen(String uuid, boolean isLongPress, Runnable onComplete) {
        if (isReady()) {
            if (isLongPress) {
                backend.deleteRecord(context, uuid, onComplete);
            } else {
                PermissionDatabase.addSilentUserInfoListener(context, uuid,
                    false, false, false, false, onComplete);
            }
        } else if (onComplete != null) {
            onComplete.run();
        }
    }

    boolean isReady() {
        return backend != null && context != null;
    }

    void handleCursor(TimestampStore checker, String uuid, Cursor cursor) {
        handleCursorWith(checker, uuid, cursor, null);
    }

    // Without a cursor a single update is posted; otherwise one update is queued per row.
    void handleCursorWith(TimestampStore checker, String uuid, Cursor cursor,
                                   AbstractCallbackAdapter callback) {
        if (!isReady()) {
            if (cursor != null) {
                cursor.close();
                // The callback gets onCommit(null) only when a cursor was given; with no cursor it
                // is not called at all.
                if (callback != null) callback.onCommit(null);
            }
            return;
        }
        if (cursor == null) {
            // The update without a cursor is posted with the uuid unchecked.
            postTask(() -> applyUpdateDeferred(checker, uuid, callback));
        } else {
            queueUpdates(checker, uuid, cursor, callback);
        }
    }

    interface DbBackend {
        /** Processes one record within the supplied {@link TimestampStore} scope and reports to the callback. */
        void processRecordWith(Context context, TimestampStore checker, String uuid,
                               AbstractCallbackAdapter callback);

        /** Processes one record within the supplied {@link TimestampStore} scope. */
        void processRecord(Context context, TimestampStore checker, String uuid);

        void deleteRecord(Context context, String uuid, Runnable cb);

        /** True when the column is copied from the cursor into the update values. */
        boolean isSyncColumn(String column);
    }
}
