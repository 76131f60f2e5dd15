/*
 * Keeps per-list access flags and remote sync registrations in step with a Firebase child listener
 * over permission records, one child per list uuid. An added or changed child updates the static
 * write and shared caches. It then takes one of three paths: it removes a discarded list's store,
 * it starts a sync for a readable shared list (creating the local store first if no timestamps
 * exist), or it cancels the sync and either uploads pending changes or clears timestamps. The
 * static checks answer from the caches when they can. Otherwise they read the permission record
 * once, refresh the caches, and then run success or failure.
 */
package com.DorvaNia.rShopping;

import android.content.Context;

import com.google.firebase.database.ValueEventListener;

import com.google.firebase.database.Query;

import java.util.HashMap;
import java.util.Map;

class PermissionSyncListener implements com.google.firebase.database.ChildEventListener {
    /**
     * Active syncs are keyed by list uuid. The two static flag maps are shared by every instance
     * and by the static checks.
     */
    private static final Map<String, RemoteSettingsSync> activeSyncs = new HashMap<>(10);
    static Map<String, Boolean> writeAccess = new HashMap<>(5);
    static Map<String, Boolean> sharedAccess = new HashMap<>(5);

    private final Context context;

    PermissionSyncListener(Context c) {
        context = c;
    }

    private void cancelSync(String uuid) {
        if (uuid != null) {
            RemoteSettingsSync rss = activeSyncs.remove(uuid);
            if (rss != null)
                rss.unregister();
        }
    }

    @Override
    public void onChildChanged(com.google.firebase.database.DataSnapshot d, String s) {
        // Handled exactly like onChildAdded.
        onChildAdded(d, s);
    }

    @Override
    public void onChildAdded(com.google.firebase.database.DataSnapshot snap, String prev) {
        final String uuid = snap.getKey();
        // A missing version counts as 0. Any nonzero version makes every flag below false, so such
        // a list reaches the final branch: its sync is cancelled and its timestamps are cleared.
        long version = snap.hasChild("version")
                ? (Long) snap.child("version").getValue() : 0L;
        boolean has_audiences = version == 0;
        boolean read = has_audiences &&
                snap.hasChild("read") &&
                (Boolean) snap.child("read").getValue();
        boolean write = has_audiences &&
                snap.hasChild("write") &&
                (Boolean) snap.child("write").getValue();
        boolean share = has_audiences &&
                snap.hasChild("shared") &&
                (Boolean) snap.child("shared").getValue();
        boolean discard = has_audiences &&
                snap.hasChild("discarded") &&
                (Boolean) snap.child("discarded").getValue();

        if (uuid == null) {
            return;
        }
        writeAccess.put(uuid, write);
        sharedAccess.put(uuid, share);

        // Discard takes priority over everything else. Read and shared together start a sync, and
        // any other combination cancels the sync.
        if (discard) {
            cancelSync(uuid);
            StoreDatabases.removeStore(context, uuid);
        } else if (read && share) {
            ObserverRegistry.notifyNow(false, uuid);
            TimestampStore last_write_ltd = new TimestampStore(uuid);
            // A list with no stored timestamps gets a fresh local store before the sync is
            // registered.
            if (last_write_ltd.isEmpty(context)) {
                StoreDatabases.createStore(context, uuid, null);
                ObserverRegistry.notifyNow(true, uuid);
            }
            // There is at most one sync per uuid, so a repeated add or change leaves the existing
            // sync running.
            if (!activeSyncs.containsKey(uuid)) {
                activeSyncs.put(uuid, new RemoteSettingsSync(new DatabaseSession(context, uuid)));
            }
        } else {
            cancelSync(uuid);
            // A list that is shared but not readable has its pending local changes uploaded before
            // observers are notified.
            if (share) {
                ItemUploader up = new ItemUploader(new DatabaseSession(context, uuid));
                if (up.hasPendingChanges())
                    up.upload(null);
                ObserverRegistry.notifyNow(true, uuid);
            } else {
                // A list that is not shared has its stored timestamps cleared.
                cancelSync(uuid);
                new TimestampStore(uuid).clear(context);
            }
        }
    }

    @Override
    public void onChildRemoved(com.google.firebase.database.DataSnapshot snapshot) {
        // Removing a child drops both cached flags and unregisters its sync. The local store is
        // left in place.
        final String uuid = snapshot.getKey();
        sharedAccess.remove(uuid);
        writeAccess.remove(uuid);
        RemoteSettingsSync rss = activeSyncs.remove(uuid);
        if (rss != null)
            rss.unregister();
    }

    @Override
    public void onChildMoved(com.google.firebase.database.DataSnapshot snapshot, String previousChildKey) {}

    @Override
    public void onCancelled(com.google.firebase.database.DatabaseError error) {
    }

    void clearAll() {
        // The keys are copied to an array first because cancelSync removes entries from the map.
        final int count = activeSyncs.size();
        if (count > 0) {
            String[] keys = activeSyncs.keySet().toArray(new String[count]);
            for (String uuid : keys)
                cancelSync(uuid);
        }
        sharedAccess.clear();
        writeAccess.clear();
    }

    private static void checkAccess(final Context context, final String uuid, final Runnable success, final Runnable failure, final String... pairs) {
        // Only 36-character uuids are checked. Anything else returns without running either
        // callback.
        if (uuid == null || uuid.length() != 36)
            return;

        // cache
        int i;
        Boolean result;
        // Walks the requested keys against the caches. A cached false fails at once, while a
        // missing entry or a key without a cache, such as read, stops the walk. Example: for
        // write, shared, read with both cached true, the walk stops at i=2 and the record is
        // fetched.
        for (i = 0; i < pairs.length; ++i) {
            if ("write".equals(pairs[i])) {
                result = writeAccess.get(uuid);
            } else if ("shared".equals(pairs[i])) {
                result = sharedAccess.get(uuid);
            } else
                break;
            if (result == null) {
                break;
            } else if (!result) {
                if (failure != null)
                    failure.run();
                return;
            }
        }

        // Every key was cached as true, so success runs without a database read.
        if (i == pairs.length) {
            if (success != null)
                success.run();
            return;
        }

        // check db
        Query root = PermissionDatabase.getUserPermissionRef(context, uuid);
        // Without a permission reference, neither callback runs.
        if (root != null) {
            root.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(com.google.firebase.database.DataSnapshot snap) {
                    long version = snap.hasChild("version")
                            ? (Long) snap.child("version").getValue() : 0L;
                    boolean has_audiences = version == 0;
                    boolean write = has_audiences &&
                            snap.hasChild("write") &&
                            (Boolean) snap.child("write").getValue();
                    boolean share = has_audiences &&
                            snap.hasChild("shared") &&
                            (Boolean) snap.child("shared").getValue();
                    // The fetched record refreshes both caches even when the check then fails.
                    writeAccess.put(uuid, write);
                    sharedAccess.put(uuid, share);

                    // Keys are checked in order, and the first false one runs failure. read and
                    // any other key are read straight from the record and are false whenever
                    // version is nonzero.
                    for (final String p : pairs) {
                        final boolean has;
                        if ("write".equals(p))
                            has = write;
                        else if ("shared".equals(p))
                            has = share;
                        else
                            has = has_audiences &&
                                    snap.hasChild(p) &&
                                    (Boolean) snap.child(p).getValue();
                        if (!has) {
                            if (failure != null)
                                failure.run();
                            return;
                        }
                    }
                    if (success != null)
                        success.run();
                }

                // A cancelled read runs neither callback.
                @Override
                public void onCancelled(com.google.firebase.database.DatabaseError error) {

                }
            });
        }
    }

    static void checkAllAccess(final Context context, final String uuid, final Runnable success, final Runnable failure) {
        checkAccess(context, uuid, success, failure, "write", "shared", "read");
    }

    static void checkReadAccess(final Context context, final String uuid, final Runnable success) {
        checkAccess(context, uuid, success, null, "read");
    }

    static void checkSharedAccess(final Context context, final String uuid, final Runnable success) {
        checkAccess(context, uuid, success, null, "shared");
    }

    static void checkWriteAccess(final Context context, final String uuid, final Runnable success) {
        checkAccess(context, uuid, success, null, "write");
    }

    /**
     * Reads only the version: a value above 0 runs synced, and a missing or zero value runs
     * notSynced. Both runnables are called without a null check.
     */
    static void checkSynced(final Context context, final String uuid, final Runnable synced, final Runnable notSynced) {
        if (uuid == null || uuid.length() != 36)
            return;

        Query root = PermissionDatabase.getUserPermissionRef(context, uuid);
        if (root != null) {
            root.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(com.google.firebase.database.DataSnapshot snap) {
                    long version = snap.hasChild("version")
                            ? (Long) snap.child("version").getValue() : 0L;
                    if (version > 0)
                        synced.run();
                    else
                        notSynced.run();
                }

                @Override
                public void onCancelled(com.google.firebase.database.DatabaseError error) {

                }
            });
        }
    }

    static void checkWriteAndSharedAccess(Context context, String uuid, Runnable write) {
        checkAccess(context, uuid, write, null, "write", "shared");
    }
}
