package com.DorvaNia.rShopping;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Map;

/**
 * Uploads a whole list to the cloud tree: the own permission is set to write and shared, then the
 * list's settings and every store, label and item are sent one after the other (ChainedPreferenceWrite steps through
 * DbCoupler). Each row is marked in "upload.<list uuid>" as it is sent; a row still marked false is a
 * pending change of an upload that did not finish, and the next upload sends only those.
 */
class ItemUploader {
    private final DatabaseSession session;
    private final SharedPreferences marks;

    ItemUploader(DatabaseSession session) {
        this.session = session;
        this.marks = session.context.getSharedPreferences("upload." + session.uuid, Context.MODE_PRIVATE);
    }

    boolean hasPendingChanges() {
        return marks.getAll().containsValue(Boolean.FALSE);
    }

    /**
     * @param shareWith uid to checked state; once the list is up, each uid gets read, write and
     *                  shared set to its state. May be null.
     */
    void upload(final Map shareWith) {
        final Context context = session.context;
        final String listUuid = session.uuid;
        PermissionDatabase.setSharedPermission(context, listUuid, true, new AbstractCallbackAdapter() {
            @Override
            public void onCommit(com.google.firebase.database.DatabaseError error) {
                HandlerThreads.post2("DBCoupler", () -> runUpload(shareWith));
            }
        });
    }

    private void runUpload(final Map shareWith) {
        final Context context = session.context;
        final String listUuid = session.uuid;
        final boolean resume = hasPendingChanges();
        final SharedPreferences.Editor editor = marks.edit();
        final ArrayList chain = new ArrayList();
        // The list's settings put the list in the cloud (list/<uuid>/settings): RemoteSettingsSync
        // attaches the table listeners only once that node has a child.
        chain.add(new ChainedPreferenceWrite(null, null) {
            @Override
            void runStep() {
                ContentValues settings = new ContentValues();
                settings.put(Prefs.FeatureFlag.RSS_DB_NAME.key, Prefs.getListName(context, listUuid));
                new DbCoupler(context).handleCursorWith(new TimestampStore("list", listUuid, "settings", settings), null, null, this);
            }
        });

        Cursor c = session.resolver.query(StoreTableHandler.storeUri(listUuid), new String[]{"store_id"}, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                StoreRecord store = new StoreRecord(session, c.getLong(0));
                if (mark(editor, store.getTable(), resume))
                    chain.add(new StorePreferenceEditor(editor, store));
            }
            c.close();
        }
        c = session.resolver.query(LabelTable.labelUri(listUuid), new String[]{"label_id"}, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                ShoppingLabel label = new ShoppingLabel(session, c.getLong(0));
                if (mark(editor, label.getTable(), resume))
                    chain.add(new LabelSyncTask(editor, label));
            }
            c.close();
        }
        c = session.resolver.query(ItemProviderHandler.itemUri(listUuid), new String[]{"item_id"}, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                ShoppingItem item = new ShoppingItem(session, c.getLong(0), 0);
                if (mark(editor, item.getTable(), resume))
                    chain.add(new ItemSyncTask(editor, item));
            }
            c.close();
        }
        editor.commit();

        // The chain reports its progress to the list screens' progress bars: it runs on the main thread.
        HandlerThreads.mainHandler.post(() -> ChainedPreferenceWrite.runChain(listUuid, chain, () -> {
            // Everything is up: nothing is pending any more.
            marks.edit().clear().commit();
            if (shareWith != null) {
                for (Object uid : shareWith.keySet()) {
                    Boolean checked = (Boolean) shareWith.get(uid);
                    PermissionDatabase.setPermissions(context, (String) uid, listUuid,
                            checked != null && checked, null);
                }
            }
            ObserverRegistry.notifyNow(true, listUuid);
        }));
    }

    /**
     * Marks a row as not yet sent. When resuming, a row already marked sent is skipped.
     */
    private boolean mark(SharedPreferences.Editor editor, String rowUuid, boolean resume) {
        if (rowUuid == null || rowUuid.length() != 36)
            return false;
        if (resume && marks.getBoolean(rowUuid, false))
            return false;
        editor.putBoolean(rowUuid, false);
        return true;
    }
}
