/*
 * Watches a parent database location: for each child it attaches a PathPermissionListener to that
 * child's reference, and that listener tracks the keys beneath it. While status is 200, each
 * tracked grandchild gets its read, write and shared fields set to false, either as it arrives or,
 * on a change to 200, for all keys already seen. The status field is shared by the registry and
 * every inner listener, and a child's listener is detached when that child is removed.
 */
package com.DorvaNia.rShopping;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Listens to the children of each added ref and, once the status is 200, clears their read, write and shared flags.
 */
public class RefListenerRegistry implements ChildEventListener
{
    private class PathPermissionListener implements ChildEventListener
    {
        /**
         * Keys of the children seen under ref, kept so revokeAccess(null) can reach children that
         * arrived before status became 200.
         */
        private final Set<String> keys = new HashSet<>(5);
        private final DatabaseReference ref;

        PathPermissionListener(DatabaseReference ref)
        {
            this.ref = ref;
        }

        // Clears the flags on the given child, or on every known child when key is null
        void revokeAccess(String key)
        {
            // One map serves every child update; updateChildren writes only these three fields and
            // leaves the child's other fields as they are.
            Map<String, Object> updateMap = new HashMap<>(1);
            updateMap.put("read", false);
            updateMap.put("write", false);
            updateMap.put("shared", false);

            if( key != null )
                ref.child(key).updateChildren(updateMap);
            else for( String k : keys )
                ref.child(k).updateChildren(updateMap);
        }

        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousChildName)
        {
            String key = snapshot.getKey();
            keys.add(key);

            // Reads the outer status, so children arriving while status is 200 are revoked at
            // once.
            if( status == 200 )
                revokeAccess(key);
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildName)
        {

        }

        @Override
        public void onChildRemoved(DataSnapshot snapshot)
        {
            // Dropping the key keeps a later sweep from writing to a child that is gone.
            keys.remove(snapshot.getKey());
        }

        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousChildName)
        {

        }

        @Override
        public void onCancelled(DatabaseError error)
        {

        }
    }

    private final Map<String, PathPermissionListener> listeners = new HashMap<>(2);
    private int status;

    RefListenerRegistry(int status)
    {
        this.status = status;
    }

    void onStatusChanged(int status)
    {
        this.status = status;

        // Only a change to 200 triggers a sweep; other values just stop newly added children from
        // being revoked.
        if( status == 200 )
        {
            for( PathPermissionListener listener : listeners.values() )
                listener.revokeAccess(null);
        }
    }

    @Override
    public void onChildAdded(DataSnapshot snapshot, String previousChildName)
    {
        String key = snapshot.getKey();

        // Prevents a second listener from being attached for a key that is already tracked.
        if( !listeners.containsKey(key) )
        {
            PathPermissionListener listener = new PathPermissionListener(snapshot.getRef());
            listeners.put(key, listener);
            snapshot.getRef().addChildEventListener(listener);
        }
    }

    @Override
    public void onChildChanged(DataSnapshot snapshot, String previousChildName)
    {

    }

    @Override
    public void onChildRemoved(DataSnapshot snapshot)
    {
        String key = snapshot.getKey();

        PathPermissionListener listener = listeners.get(key);

        if( listener != null )
        {
            // Detaches the same listener instance attached in onChildAdded, then forgets it so a
            // re-added child gets a fresh one.
            snapshot.getRef().removeEventListener(listener);
            listeners.remove(key);
        }
    }

    @Override
    public void onChildMoved(DataSnapshot snapshot, String previousChildName)
    {

    }

    @Override
    public void onCancelled(DatabaseError error)
    {

    }
}
