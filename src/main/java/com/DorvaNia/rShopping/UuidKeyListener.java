/*
 * Tracks the per-store children of a Firebase node. matchesName remembers a child's key and
 * attaches a shared PerStoreUuidListener to that child, matchesOrder forgets the key and detaches
 * the listener, and all three overrides return false. PerStoreUuidListener handles the entries
 * below a store. It acts only when the store key and the entry key are both 36 characters long and
 * the TimestampStore for that store reports the entry as newer. It then starts a
 * DeleteWaitForUuids with the entry's values, or with null values from matchesOrder.
 */
package com.DorvaNia.rShopping;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class UuidKeyListener extends ItemChildListener {
    /**
     * Keys of the children to which perStoreListener is attached.
     */
    private final Set keys = new HashSet(300 * 110 / 100);
    private final PerStoreUuidListener perStoreListener;

    UuidKeyListener(DatabaseSession session) {
        super(session);
        // A single listener instance serves every store child, so removeEventListener can detach
        // it by reference.
        this.perStoreListener = new PerStoreUuidListener(session);
    }

    @Override
    public boolean matchesName(com.google.firebase.database.DataSnapshot child, String previousChild) {
        keys.add(child.getKey());
        child.getRef().addChildEventListener(perStoreListener);
        return false;
    }

    @Override
    public boolean matchesState(com.google.firebase.database.DataSnapshot child, String previousChild) {
        return false;
    }

    @Override
    public boolean matchesOrder(com.google.firebase.database.DataSnapshot child) {
        keys.remove(child.getKey());
        child.getRef().removeEventListener(perStoreListener);
        return false;
    }

    /**
     * Detaches perStoreListener from each remembered key under reference; the keys themselves stay
     * in the set.
     */
    void reattachAll(com.google.firebase.database.DatabaseReference reference) {
        // Iterate over a copy, as the listener calls may change the key set
        Set copy = new HashSet(keys.size());
        copy.addAll(keys);
        Iterator i = copy.iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            reference.child(key).removeEventListener(perStoreListener);
        }
    }

    private static class PerStoreUuidListener extends ItemChildListener {
        PerStoreUuidListener(DatabaseSession session) {
            super(session);
        }

        @Override
        public boolean matchesName(com.google.firebase.database.DataSnapshot child, String previousChild) {
            com.google.firebase.database.DatabaseReference parent = child.getRef().getParent();
            String storeUuid;
            if (parent == null) {
                storeUuid = null;
            } else {
                storeUuid = parent.getKey();
            }
            // Both keys must be UUID strings (36 characters)
            if (storeUuid == null || storeUuid.length() != 36)
                return false;

            String childKey = child.getKey();
            if (childKey == null || childKey.length() != 36)
                return false;

            // Timestamps are kept per store, keyed by the store's UUID.
            TimestampStore scratch = new TimestampStore("per_store", session,
                        storeUuid, "[UUID]", null);
            // Stops unless the store reports this entry's timestamp as newer.
            if (!scratch.isNewer(session.context, childKey, getTimestamp(child)))
                return false;

            // Observers are notified before the DeleteWaitForUuids is created.
            ObserverRegistry.notifyNow(true, session.uuid);
            new DeleteWaitForUuids(session, childKey, toContentValues(child), storeUuid);
            return true;
        }

        @Override
        public boolean matchesState(com.google.firebase.database.DataSnapshot child, String previousChild) {
            // Changes go through the same checks and actions as matchesName.
            return matchesName(child, previousChild);
        }

        @Override
        public boolean matchesOrder(com.google.firebase.database.DataSnapshot child) {
            com.google.firebase.database.DatabaseReference parent = child.getRef().getParent();
            String storeUuid;
            if (parent == null) {
                storeUuid = null;
            } else {
                storeUuid = parent.getKey();
            }
            if (storeUuid == null || storeUuid.length() != 36)
                return false;

            String childKey = child.getKey();
            if (childKey == null || childKey.length() != 36)
                return false;

            TimestampStore scratch = new TimestampStore("per_store", session, storeUuid,
                    "[UUID]", null);
            // -1 is passed as the timestamp, and below, null takes the place of the entry values.
            if (!scratch.isNewer(session.context, childKey, -1L))
                return false;

            new DeleteWaitForUuids(session, childKey, null, storeUuid);
            return true;
        }
    }
}
