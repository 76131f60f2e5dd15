/*
 * Firebase listener that, for each user child of a snapshot, loads that user's record once and
 * writes the given flags to its entry under childKey. When requireShared is set, it writes only to
 * entries whose stored shared value is true. If the user is the signed-in one, any shared and
 * write flags given are also cached in PermissionSyncListener's maps. onComplete runs once, after
 * the first user lookup or cancel returns, not after all of them.
 */
package com.DorvaNia.rShopping;

import android.content.Context;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import com.google.firebase.database.Query;

import java.util.HashMap;
import java.util.Map;

 class SharedFlagsListener implements ValueEventListener {
    private final Context context;
    private final String childKey;
    private final boolean requireShared;
    /**
     * Holds only the flags passed as non-null, so updateChildren leaves absent keys untouched.
     */
    private final Map flags = new HashMap(4);
    private Runnable onComplete;

    SharedFlagsListener(Context c, String ck, boolean reqs,
                        Boolean shared, Boolean read, Boolean write, Boolean discarded, Runnable onDone
    ) {
        context = c;
        onComplete = onDone;
        childKey = ck;
        requireShared = reqs;

        if (shared != null) flags.put("shared", shared);
        if (read != null) flags.put("read", read);
        if (write != null) flags.put("write", write);
        if (discarded != null) flags.put("discarded", discarded);
    }

    /** Runs onComplete once; later calls do nothing. */
    private void runOnComplete() {
        if (onComplete != null) {
            onComplete.run();
            onComplete = null;
        }
    }

    private void applyFlags(String userKey, com.google.firebase.database.DataSnapshot childSnapshot) {
        if (FirebaseAccountManager.getCurrentUser() != null &&
                FirebaseAccountManager.getCurrentUser().getUid().equals(userKey)) {
            Boolean access;
            if (flags.containsKey("shared")) {
                access = (Boolean) flags.get("shared");
                // A stored value is never null here, but the guard turns any null into false.
                PermissionSyncListener.sharedAccess.put(childKey, access != null && access);
            }
            if (flags.containsKey("write")) {
                access = (Boolean) flags.get("write");
                PermissionSyncListener.writeAccess.put(childKey, access != null && access);
            }
        }
        // Runs for every user that reaches here, whether or not it is the signed-in one.
        childSnapshot.getRef().updateChildren(flags);
    }

    @Override public void onDataChange(com.google.firebase.database.DataSnapshot parent) {
        for (com.google.firebase.database.DataSnapshot snap : parent.getChildren()) {
            final String userKey = snap.getKey();
            Query ref = PermissionDatabase.getUserRef(context, userKey);
            // Users with no reference are skipped; if the snapshot has no children or every
            // reference is null, onComplete never runs.
            if (ref == null) continue;
            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override public void onDataChange(com.google.firebase.database.DataSnapshot userSnap) {
                    com.google.firebase.database.DataSnapshot childSnapshot = userSnap.child(childKey);

                    Boolean shared;
                    if (childSnapshot.hasChild("shared")) {
                        shared = (Boolean) childSnapshot.child("shared").getValue();
                    } else {
                        shared = null;
                    }
                    // A missing shared child counts as no access.
                    boolean hasAccess = shared != null && shared;

                    if (!requireShared || hasAccess) applyFlags(userKey, childSnapshot);

                    runOnComplete();
                }

                // A failed user callback applies no flags but still runs onComplete once.
                @Override public void onCancelled(DatabaseError err) {
                    runOnComplete();
                }
            });
        }
    }

    @Override public void onCancelled(DatabaseError err) {
        runOnComplete();
    }
}
