/*
 * Buffers record values in the "FBDelayedCode" shared preferences until a matching item, label or
 * store row can be found. Each record is stored as string entries under "uuid/key/rowId/property",
 * plus a class-name entry used to rebuild it. loadRecords fills the in-memory map once per process
 * through the ItemRegistry factories. persist looks the key up in the tables allowed by getKind,
 * saves the record, and on a match calls rekeyRecords. That drops every stored record under the
 * temporary key and has each one update its reference to the found id. All static state is guarded
 * by one shared lock.
 */
package com.DorvaNia.rShopping;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class PendingRecord {

    /**
     * Zero-length array used only as the monitor for the static state below.
     */
    private static final char[] lock = new char[0];
    /**
     * Marker property holding a record's class name; its "local." prefix keeps it in the local
     * namespace.
     */
    private static final String classKey = "local." + "__class__";
    private static final String classSuffix = "/" + classKey;
    /**
     * The index into this array matches the switch in persist and the row of idKeys queried for
     * that type.
     */
    private static final String[] typeNames = new String[] {"item", "label", "store"};
    private static Map<String, PendingRecord> records;
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;
    private static final String[][] idKeys = new String[][] {{"item_id"},
            {"label_id"}, {"store_id"}};
    /**
     * Seeded from the clock on first use and then incremented, so ids handed out in one process
     * are unique and ascending.
     */
    private static long idCounter;
    final DatabaseSession store;
    final String key;
    private final long rowId;
    private final ContentValues values;

    PendingRecord(DatabaseSession store, String key, ContentValues values) {
        this(store, key, nextId(), values);
    }

    PendingRecord(DatabaseSession store, String key, long id) {
        this(store, key, id, new ContentValues());
    }

    private PendingRecord(DatabaseSession store, String key, long id, ContentValues values) {
        this.store = store;
        this.key = key;
        rowId = id;
        if (values != null) this.values = values;
        else this.values = new ContentValues();
    }

    /**
     * Not synchronized, so callers on different threads could read the same counter value.
     */
    private static long nextId() {
        if (idCounter == 0) idCounter = System.currentTimeMillis();
        return idCounter++;
    }

    /**
     * Writes the class marker and every value as a string, then registers the record in the map
     * under "uuid/key/rowId". apply() writes the file asynchronously, and a null value removes
     * that preference.
     */
    private void save() {
        synchronized (lock) {
            loadRecords(store.context);
            String recordKey = store.uuid + "/" + key + "/" + Long.toString(rowId);
            prefsEditor.putString(recordKey + "/" + classKey, getClassName());
            for (String subKey : values.keySet()) {
                String value = values.getAsString(subKey);
                prefsEditor.putString(recordKey + "/" + subKey, value);
            }
            prefsEditor.apply();
            records.put(recordKey, this);
        }
    }

    private static  void loadRecords (Context context) {
        synchronized (lock) {
            // Only the first call loads; later calls reuse the map even when passed a different
            // context.
            if (prefs == null) {
                prefs = context.getSharedPreferences("FBDelayedCode", Context.MODE_PRIVATE);
                prefsEditor = prefs.edit();
                records = new HashMap<>(512);
                Set <String> prefKeys = prefs.getAll().keySet();

                for (String key : prefKeys) {
                    // Each class marker starts one record. For "abc/milk/42/local.__class__" the
                    // parts are uuid abc, key milk and row id 42; a class name no factory
                    // recognises is skipped.
                    if (key.endsWith(classSuffix)) {
                        String subKey;
                        String valueClassName = prefs.getString(key, null);
                        PendingRecord r = null;
                        for (RecordFactory factory : ItemRegistry.registry) {
                            if (factory.getClassName().equals(valueClassName)) {
                                String []parts = key.split("/");
                                DatabaseSession store = new DatabaseSession(context, parts[0]);
                                r = factory.createRecord(store, parts [1], Long.decode(parts[2]));
                                break;
                            }
                        }

                        if (r != null) {
                            // Properties are all other preferences whose key starts with
                            // "abc/milk/42", named by the text after the last slash. After a
                            // reload every value is a String, and ContentValues converts it on
                            // read.
                            subKey = key.substring(0, key.indexOf(classSuffix));
                            for (String entryKey : prefKeys) {
                                if (entryKey.startsWith(subKey) && !entryKey.equals(key)) {
                                    String propertyName = entryKey.substring(entryKey.lastIndexOf("/") + 1);
                                    r.values.put(propertyName, prefs.getString(entryKey, null));
                                }
                            }
                            records.put(subKey, r);
                        }
                    }
                }
            }
        }
    }

    static void rekeyRecords(DatabaseSession store, String tempKey, String kType, long newKey) {
        // An id of 0 means nothing was found, so nothing is rekeyed.
        if (newKey == 0) return;
        loadRecords(store.context);
        synchronized (lock) {
            List <String> keys = new ArrayList<>(records.keySet().size());
            // The trailing slash limits matches to records stored under exactly this temporary
            // key.
            String oldkey = store.uuid + "/" + tempKey + "/";
            for (String key : records.keySet()) {
                if (key.startsWith(oldkey)) keys.add(key);
            }
            Set <String> allPrefKeys = prefs.getAll().keySet();
            List <String> prefKeys = new ArrayList<>(allPrefKeys.size());

            for (String key : allPrefKeys) {
                if (key.startsWith(oldkey)) prefKeys.add(key);
            }

            for (String key : prefKeys) prefsEditor.remove(key);
            for (String key : keys) {
                PendingRecord r = records.remove(key);
                // Removed records are told about the new id only when it is positive; a negative
                // id just discards them.
                if (r != null && newKey > 0) r.updateReference(kType, newKey);
            }
        }
        // apply() sits outside the synchronized block, after all removals are queued on the shared
        // editor.
        prefsEditor.apply();
    }

    /**
     * Returns a copy without local entries, e.g. {name=x, local.flag=true} becomes {name=x}; this
     * record's own values are left unchanged.
     */
    ContentValues getServerValues() {
        ContentValues cv = new ContentValues(values);
        List <String> extraKeys = new ArrayList<>(cv.size());

        for (String key : values.keySet()) {
            if (key.startsWith("local.")) extraKeys.add(key);
        }

        for (String key : extraKeys) cv.remove(key);
        return cv;
    }

    abstract String getClassName();

    Boolean getLocalBoolean(String key) {
        return values.getAsBoolean("local." + key);
    }

    Long getLocalLong(String key) {
        return values.getAsLong("local." + key);
    }

    String getLocalString(String key) {
        return values.getAsString("local." + key);
    }

    void setLocalLong(String key, long value) {
        values.put("local." + key, value);
    }

    void setLocalString(String key, String value) {
        if (value != null) values.put("local." + key, value);
        else values.putNull("local." + key);
    }

    void setLocalBoolean(String key, boolean value) {
        values.put("local." + key, value);
    }

    /**
     * Returns one of typeNames or "__any__"; persist uses it to decide which tables to search.
     */
    abstract String getKind();

    abstract void updateReference(String kType, long newKey);

    void persist() {
        String kType = getKind();
        long newKey = 0;
        int i = 0;

        // Tries each type in order; "break tryNextType" skips to the next index. The first table
        // with a row for the key sets kType and newKey.
        while (true) {
            tryNextType: {
                if (i < typeNames.length) {
                    if (!kType.equals(typeNames[i]) && !kType.equals("__any__"))
                        break tryNextType;

                    Uri uri;

                    switch (i) {
                        case 1:
                            uri = LabelTable.labelUriByName(store.uuid, key);
                            break;
                        case 2:
                            uri = StoreTableHandler.storeUriByUuid(store.uuid, key);
                            break;
                        default:
                            uri = ItemProviderHandler.itemUriForName(store.uuid, key);
                    }

                    // Queries only the id column for the row whose uuid selection matches the key;
                    // the first row's id is taken.
                    Cursor c = store.resolver.query(uri, idKeys[i], ShoppingContract.uuidSelection, new String[]{key}, null);

                    if (c != null) {
                        if (c.getCount() > 0 && c.moveToFirst()) newKey = c.getLong(0);

                        c.close();
                    }

                    if (newKey == 0)
                        break tryNextType;

                    kType = typeNames[i];
                }

                // Reached either after a match or once every type has been tried. For kind
                // "__any__" and key milk with no item row but label 7, this saves and then calls
                // rekeyRecords(store, "milk", "label", 7), which also removes the record just
                // saved.
                save();
                if (newKey != 0) {
                    rekeyRecords(store, key, kType, newKey);
                }
                return;
            }
            ++i;
        }
    }

    /**
     * Used by loadRecords to rebuild stored records; getClassName must return the same string as
     * the matching subclass's getClassName.
     */
    interface RecordFactory {
        String getClassName();
        PendingRecord createRecord(DatabaseSession store, String key, long id);
    }
}
