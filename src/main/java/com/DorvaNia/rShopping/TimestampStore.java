/*
 * Records per-item change times in SharedPreferences, one preferences file per 36-character id,
 * and builds the matching Firebase paths. buildKey produces either a dot-joined local key or a
 * slash-joined path under the primary user, putting a child id in place of a "[UUID]" placeholder
 * in column or subColumn. update and isNewer compare a stored time with an expected one and write
 * the expected time when it counts as an update. remove and setTimestamp change stored entries,
 * with -1 meaning delete. Stores with the same id share one preferences file and editor through a
 * static map.
 */
package com.DorvaNia.rShopping;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * A TimestampStore tracks change timestamps in shared preferences
 */
public class TimestampStore {
    /**
     * Caches PrefsHolder objects by id. An entry is added when a holder is first created, and
     * nothing in this class removes entries.
     */
    private static final Map instances = new HashMap(10);
    /**
     * Counts writes across all stores to decide when setTimestamp commits synchronously.
     */
    private static int writeCount = 0;

    private class PrefsHolder {
        final SharedPreferences prefs;
        final SharedPreferences.Editor editor;

        PrefsHolder(Context ctx) {
            // Each holder registers itself under the outer store's id, so later stores with the
            // same id reuse this prefs and editor.
            prefs = ctx.getSharedPreferences("timestamp." + id, Context.MODE_PRIVATE);
            editor = prefs.edit();
            //noinspection unchecked
            instances.put(id, this);
        }
    };

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private ContentValues values;

    final String column;
    final String subColumn;
    final String table;
    final String id;

    TimestampStore(String table, String id, String column, String subColumn, ContentValues values) {
        this.table = table;
        this.id = id;
        this.column = column;
        this.subColumn = subColumn;
        setValues(values);
    }
    TimestampStore(String table, DatabaseSession session, String column, String subColumn, ContentValues values) {
        this(table, session.uuid, column, subColumn, values);
    }

    TimestampStore(String table, String id, String column, ContentValues values) {
        this(table, id, column, null, values);
    }
    TimestampStore(String table, DatabaseSession session, String column, ContentValues values) {
        this(table, session.uuid, column, null, values);
    }

    interface KeySource {
        String getTable();
        String getId();
        String getColumn();
    }
    TimestampStore(KeySource source, ContentValues values) {
        this(source.getId(), source.getColumn(), source.getTable(), values);
    }

    TimestampStore(TimestampStore other, ContentValues values) {
        this(other.table, other.id, other.column, other.subColumn, values);
    }
    TimestampStore(String id) { this(null, id, null, null); }

    private void ensurePrefs(final Context ctx) {
        // Only ids of exactly 36 characters get a preferences file. For any other id, prefs and
        // editor stay null, so reads return -1, isEmpty is true, and writes do nothing or return
        // -2.
        if (prefs != null || id == null || id.length() != 36)
            return;
        PrefsHolder holder = (PrefsHolder)instances.get(id);
        if (holder == null)
            holder = new PrefsHolder(ctx);
        prefs = holder.prefs;
        editor = holder.editor;
    }

    private boolean appendPart(StringBuilder sb, String src, String child, char delim) {
        src = resolveUuid(src, child);
        // This is a reference comparison. It is true only when resolveUuid returned the child
        // itself, meaning the part was "[UUID]" and a child was given.
        boolean isUUID = src == child;
        if (src.length() > 0) {
            int len = sb.length() - 1;
            // A delimiter is added only when the builder already holds more than one character and
            // does not already end with the delimiter.
            if (len > 0 && sb.charAt(len) != delim)
                sb.append(delim);
            sb.append(src);
        }
        return isUUID;
    }

    private String buildKey(Context ctx, boolean src, String child) {
        StringBuilder hKey = new StringBuilder(255);
        if (src) {
            String UID = FirebaseAccountManager.getPrimaryUid(ctx);
            // Firebase keys need the primary user's UID; without one the key is null.
            if (UID == null)
                return null;
            hKey.append("rShopping/user/" + UID);
        }
        final char delim = src ? '/' : '.';
        appendPart(hKey, table, null, delim);
        // For example, table "list" with a local key gives "list.<id>" and skips the columns. For
        // Firebase paths, the id is added for every table except "user_info".
        if (table != null && table.length() > 0 && (
                    table.equals("list") || (src && !table.equals("user_info"))
                ))
        {
            appendPart(hKey, id, null, delim);
        }
        if (src || !"list".equals(table)) {
            // A child used up by column is not offered to subColumn, so only the first "[UUID]"
            // placeholder is replaced. For example, table "items", column "[UUID]", subColumn
            // "checked" and child c give the local key "items.c.checked".
            String leaf = appendPart(hKey, column, child, delim) ? null : child;
            appendPart(hKey, subColumn, leaf, delim);
        }
        return hKey.toString();
    }

    private String trimDots(String src) {
        if (src != null) {
            while (src.endsWith(".")) {
                src = src.substring(0, src.length() - 1);
            }
            while (src.startsWith(".")) {
                src = src.substring(1);
            }
        }
        return src;
    }

    private String resolveUuid(String srcUuid, String childUuid) {
        if (srcUuid == null)
            return "";
        if (childUuid != null && srcUuid.equals("[UUID]"))
            srcUuid = childUuid;
        return srcUuid;
    }

    static com.google.firebase.database.DatabaseReference userRef(final Context ctx, final String table, final String id) {
        final String UID = FirebaseAccountManager.getPrimaryUid(ctx);
        if (UID == null)
            return null;
        return ref(UID, table, id);
    }
    static com.google.firebase.database.DatabaseReference ref(final String UID, final String table, final String id) {
        com.google.firebase.database.DatabaseReference ref = com.google.firebase.database.FirebaseDatabase.getInstance().getReference("rShopping/user/").child(UID).child(table);
        if (id != null)
            ref = ref.child(id);
        return ref;
    }

    String getKeyFor(Context ctx, String child) { return buildKey(ctx, true, child); }

    boolean isNewer(Context ctx, String child, long expect) {
        return update(ctx, child, expect, true);
    }

    boolean update(Context ctx, String child, long expect, boolean set) {
        if (child == null || child.length() != 36)
            return false;
        long notice = getTimestamp(ctx, child);
        // -2 means no key could be built, and that is not treated as an update.
        if (notice == -2)
            return false;
        // Stored 100 with expect 200 is an update. An absent entry reads as -1, so expect 5 is
        // also an update. Expect -1 is an update whenever something is stored, and setting it
        // removes the entry.
        boolean isUpdate = notice < expect || ((expect == -1) && (notice != expect));
        if (isUpdate && set)
            setTimestamp(ctx, expect, child);
        return isUpdate;
    }

    void clear(Context ctx) {
        ensurePrefs(ctx);
        if (editor == null)
            return;
        editor.clear().apply();
    }

    boolean isEmpty(Context ctx) { ensurePrefs(ctx); return prefs == null || prefs.getAll().size() == 0; }

    void remove(Context ctx, String child) {
        String hKey = buildKey(ctx, false, child);
        if (hKey == null)
            return;
        ensurePrefs(ctx);
        if (editor == null)
            return;
        // A concrete key is removed directly. A key that still holds "[UUID]" acts as a pattern,
        // but only when no child was given.
        if (!hKey.contains("[UUID]")) {
            editor.remove(hKey).apply();
            return;
        }
        if (child == null || child.length() == 0) {
            int endSearch = hKey.indexOf("[UUID]");
            String search = hKey.substring(0, endSearch);
            search = trimDots(search);
            int startEnd = endSearch + 6;
            // The text before and after the placeholder, with dots trimmed, become the prefix and
            // suffix filters. So "items.[UUID].checked" removes every key that starts with "items"
            // and ends with "checked".
            String endMatch = startEnd < hKey.length() ? trimDots(hKey.substring(startEnd)) : "";
            for (Map.Entry<String, ?> ent : prefs.getAll().entrySet()) {
                String key = ent.getKey();
                if (!key.startsWith(search) || !key.endsWith(endMatch))
                    continue;
                editor.remove(key);
            }
            editor.apply();
        }
    }

    long getTimestamp(Context ctx, String child) {
        String key = buildKey(ctx, false, child);
        if (key == null || key.length() == 0)
            return -2;
        ensurePrefs(ctx);
        // Returns -1 both when the key is absent and when this id has no preferences file.
        if (prefs == null)
            return -1;
        return prefs.getLong(key, -1);
    }

    long setTimestamp(Context ctx, long time, String child) {
        if (time == -1) {
            remove(ctx, child);
            return time;
        }
        // -1 deletes the entry, any other negative is rejected with -2, and 0 is replaced by the
        // current time.
        if (time < 0)
            return -2;
        String key = buildKey(ctx, false, child);
        // Keys that still hold the placeholder are never stored.
        if (key == null || key.length() <= 0 || key.contains("[UUID]"))
            return -2;
        ensurePrefs(ctx);
        if (editor == null)
            return -2;
        if (time == 0) {
            // use the current time
            time = System.currentTimeMillis();
        }
        editor.putLong(key, time);
        ++writeCount;
        // Every 55th write, counted across all stores, uses commit and writes to disk
        // synchronously; the others use apply.
        if (writeCount % 55 == 0)
            editor.commit();
        else
            editor.apply();
        return time;
    }

    ContentValues getValues() {
        return values;
    }

    void setValues(ContentValues init) {
        if (init == null)
            values = null;
        else if (values != init) {
            // A different input object is copied, so later edits to the caller's ContentValues do
            // not reach this store. Passing the stored object itself keeps it unchanged.
            values = new ContentValues(init);
        }
    }
}
