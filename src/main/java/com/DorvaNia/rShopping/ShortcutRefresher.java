/*
 * Counts nested busy sections and, once the last one ends, rebuilds the app's dynamic shortcuts,
 * tells the backup service that data changed and refreshes store fences. The first markBusy(true)
 * starts billing. Each markBusy(false) decrements only after a 3.1 second delay, so a new begin
 * within that window keeps the count above zero and defers the rebuild. Every begin needs a
 * matching end, or the count never returns to zero.
 */
package com.DorvaNia.rShopping;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

abstract class ShortcutRefresher {
    private static int openCount;
    private static final String[] uuidColumns = {"UUID"};
    private static final String[] storeIdColumns = {"store_id"};

    private static void rebuildShortcuts(Context context) {
        List<android.content.pm.ShortcutInfo> shortcuts = new ArrayList<>();

        String currentUuid = Prefs.FeatureFlag.RSS_DB_UUID.getString(context);
        // When no shortcut can be made for the current database, currentUuid becomes null, so the
        // loop below does not skip it and no store shortcuts are added.
        android.content.pm.ShortcutInfo newShortcut = Shortcut.createShortcutInfo(context, currentUuid, null);
        if (newShortcut != null)
            shortcuts.add(newShortcut);
        else
            currentUuid = null;

        // Add up to five shortcuts: the current database, then other databases,
        // then the stores of the current database
        Cursor c = context.getContentResolver().query(ListCursorProvider.buildListUri(null, null), uuidColumns, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    String uuid = c.getString(0);
                    if (uuid == null || uuid.equals(currentUuid))
                        continue;
                    android.content.pm.ShortcutInfo info = Shortcut.createShortcutInfo(context, uuid, null);
                    if (info != null)
                        shortcuts.add(info);
                } while (shortcuts.size() < 5 && c.moveToNext());
            }
            c.close();
        }

        // Store shortcuts come only after the database ones, and only when the current database
        // has its own shortcut.
        if (currentUuid != null && shortcuts.size() < 5) {
            Cursor cursor = new ItemPageSource(currentUuid, null, storeIdColumns).query(context.getContentResolver());
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    DatabaseSession store = new DatabaseSession(context, currentUuid);
                    do {
                        StoreRecord storeRecord = new StoreRecord(store, cursor.getLong(0));
                        String table = storeRecord.getTable();
                        // Stores without a table are skipped.
                        if (table == null)
                            continue;
                        android.content.pm.ShortcutInfo info = Shortcut.createShortcutInfo(context, currentUuid, table);
                        if (info != null)
                            shortcuts.add(info);
                    } while (shortcuts.size() < 5 && cursor.moveToNext());
                }
                cursor.close();
            }
        }

        final ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager != null)
            shortcutManager.setDynamicShortcuts(shortcuts);
    }

    static void markBusy(Context context, boolean begin) {
        if (begin) {
            if (++openCount == 1)
                ShopWithApplication.getRepository().initBilling();
        } else {
            // With the 3100 ms delay, a quick end followed by a begin never lets the count reach
            // zero.
            HandlerThreads.mainHandler.postDelayed(() -> endBusy(context), 3100);
        }
    }

    static boolean isBusy() {
        return openCount > 0;
    }

    private static void endBusy(Context context) {
        if (--openCount == 0) { // in case of multiple openers
            rebuildShortcuts(context);
            new BackupManager(context).dataChanged();
            new StoreFenceManager(context).updateFences(true);
        }
    }
}
