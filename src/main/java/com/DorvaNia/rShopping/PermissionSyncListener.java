package com.DorvaNia.rShopping;

import android.content.Context;

import c2.i_2;

import com.google.firebase.database.g_2;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps per-list permission state in static maps shared by every instance, keyed by list uuid, and
 * starts or stops one RemoteSettingsSync per uuid as permission entries change.
 */
class PermissionSyncListener implements c2.a_2 {
    /**
     * Holds at most one RemoteSettingsSync per uuid, and every removal calls unregister, so no
     * sync stays registered after its entry is dropped.
     */
    private static final Map<String, RemoteSettingsSync> activeSyncs = new HashMap<>(10);
    static Map<String, Boolean> writeAccess = new HashMap<>(5);
    static Map<String, Boolean> sharedAccess = new HashMap<>(5);

    private final Context context;

    PermissionSyncListener(Context c) {
        context = c;
    }

    /**
     * A null or absent uuid does nothing, so calling this twice for the same uuid is harmless.
     */
    private void cancelSync(String uuid) {
        if (uuid != null) {
            RemoteSettingsSync rss = activeSyncs.remove(uuid);
            if (rss != null)
                rss.unregister();
        }
    }

    @Override
    public void g(com.google.firebase.database.a_2 d, String s) {
        // Handled exactly like i0.
        i0(d, s);
    }

    @Override
    public void i0(com.google.firebase.database.a_2 snap, String prev) {
        final String uuid = snap.e();
        // A missing "version" counts as 0. Only version 0 lets read, write, shared and discarded
        // be true; any other version forces all four to false.
        long version = snap.i("version")
                ? (Long) snap.b("version").g() : 0L;
        boolean has_audiences = version == 0;
        boolean read = has_audiences &&
                snap.i("read") &&
                (Boolean) snap.b("read").g();
        boolean write = has_audiences &&
                snap.i("write") &&
                (Boolean) snap.b("write").g();
        boolean share = has_audiences &&
                snap.i("shared") &&
                (Boolean) snap.b("shared").g();
        boolean discard = has_audiences &&
                snap.i("discarded") &&
                (Boolean) snap.b("discarded").g();

        // The flags are computed before this check, but nothing is stored for a null uuid.
        if (uuid == null) {
            return;
        }
        writeAccess.put(uuid, write);
        sharedAccess.put(uuid, share);

        // Precedence: discarded wins over everything, then read plus shared starts syncing, and
        // any other combination stops the sync.
        if (discard) {
            cancelSync(uuid);
            StoreDatabases.discardList(context, uuid);
        } else if (read && share) {
            // false is sent before the local list is checked. true is sent only after a first
            // load, when no timestamp is stored yet.
            ObserverRegistry.notifyNow(false, uuid);
            TimestampStore last_write_ltd = new TimestampStore(uuid);
            if (last_write_ltd.isEmpty(context)) {
                StoreDatabases.loadList(context, uuid);
                ObserverRegistry.notifyNow(true, uuid);
            }
            // Only the first such event for a uuid creates a sync; later ones keep the existing
            // one.
            if (!activeSyncs.containsKey(uuid)) {
                activeSyncs.put(uuid, new RemoteSettingsSync(new DatabaseSession(context, uuid)));
            }
        } else {
            cancelSync(uuid);
            // Shared without read pushes any pending local changes once instead of keeping a sync
            // running.
            if (share) {
                ItemUploader up = new ItemUploader(new DatabaseSession(context, uuid));
                if (up.hasPendingChanges())
                    up.upload(null);
                ObserverRegistry.notifyNow(true, uuid);
            } else {
                cancelSync(uuid);
                // When not shared, the stored timestamps are cleared, so a later read plus shared
                // event finds the store empty and loads the list again.
                new TimestampStore(uuid).clear(context);
            }
        }
    }

    @Override
    public void p0(com.google.firebase.database.a_2 snapshot) {
        final String uuid = snapshot.e();
        // Drops all cached state for the uuid, so a later checkAccess falls through to the
        // database.
        sharedAccess.remove(uuid);
        writeAccess.remove(uuid);
        RemoteSettingsSync rss = activeSyncs.remove(uuid);
        if (rss != null)
            rss.unregister();
    }

    @Override
    public void D(com.google.firebase.database.a_2 snapshot, String previousChildKey) {}

    @Override
    public void b(c2.b_2 error) {
    }

    void clearAll() {
        final int count = activeSyncs.size();
        if (count > 0) {
            // The keys are copied first because cancelSync removes entries from activeSyncs.
            String[] keys = activeSyncs.keySet().toArray(new String[count]);
            for (String uuid : keys)
                cancelSync(uuid);
        }
        sharedAccess.clear();
        writeAccess.clear();
    }

    /**
     * Runs success only if every name in pairs is granted, and failure at the first denied one. A
     * uuid that is not exactly 36 characters runs neither. Cached answers are used in order; the
     * first uncached name, or any name other than write and shared, sends the whole check to the
     * database.
     */
    private static void checkAccess(final Context context, final String uuid, final Runnable success, final Runnable failure, final String... pairs) {
        if (uuid == null || uuid.length() != 36)
            return;

        // cache
        int i;
        Boolean result;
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

        // Every name was found true in the cache.
        if (i == pairs.length) {
            if (success != null)
                success.run();
            return;
        }

        // check db
        g_2 root = RemoteSyncer.getUserPermissionRef(context, uuid);
        // When no reference is returned, neither callback runs.
        if (root != null) {
            root.c(new i_2() {
                @Override
                public void a(com.google.firebase.database.a_2 snap) {
                    long version = snap.i("version")
                            ? (Long) snap.b("version").g() : 0L;
                    boolean has_audiences = version == 0;
                    boolean write = has_audiences &&
                            snap.i("write") &&
                            (Boolean) snap.b("write").g();
                    boolean share = has_audiences &&
                            snap.i("shared") &&
                            (Boolean) snap.b("shared").g();
                    // The fresh answer refreshes the cache for later calls.
                    writeAccess.put(uuid, write);
                    sharedAccess.put(uuid, share);

                    // Names other than write and shared are read straight from the snapshot, under
                    // the same version 0 rule.
                    for (final String p : pairs) {
                        final boolean has;
                        if ("write".equals(p))
                            has = write;
                        else if ("shared".equals(p))
                            has = share;
                        else
                            has = has_audiences &&
                                    snap.i(p) &&
                                    (Boolean) snap.b(p).g();
                        if (!has) {
                            if (failure != null)
                                failure.run();
                            return;
                        }
                    }
                    if (success != null)
                        success.run();
                }

                @Override
                public void b(c2.b_2 error) {

                }
            });
        }
    }

    /**
     * Fails from the cache when write or shared is cached false. Otherwise it always queries the
     * database, because "read" is never cached.
     */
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
     * synced runs when the stored version is above 0, and notSynced otherwise. An invalid uuid or
     * a missing reference runs neither.
     */
    static void checkSynced(final Context context, final String uuid, final Runnable synced, final Runnable notSynced) {
        if (uuid == null || uuid.length() != 36)
            return;

        g_2 root = RemoteSyncer.getUserPermissionRef(context, uuid);
        if (root != null) {
            root.c(new i_2() {
                @Override
                public void a(com.google.firebase.database.a_2 snap) {
                    long version = snap.i("version")
                            ? (Long) snap.b("version").g() : 0L;
                    if (version > 0)
                        synced.run();
                    else
                        notSynced.run();
                }

                @Override
                public void b(c2.b_2 error) {

                }
            });
        }
    }

    static void checkWriteAndSharedAccess(Context context, String uuid, Runnable write) {
        checkAccess(context, uuid, write, null, "write", "shared");
    }
}
