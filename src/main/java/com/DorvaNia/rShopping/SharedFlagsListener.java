package com.DorvaNia.rShopping;

import android.content.Context;

import c2.b_2;
import c2.i_2;

import com.google.firebase.database.g_2;

import java.util.HashMap;
import java.util.Map;

 class SharedFlagsListener implements i_2 {
    private final Context context;
    private final String childKey;
    private final boolean requireShared;
    /**
     * Only non-null constructor arguments are put here, so the map holds at most four keys.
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

    /**
     * The local access caches change only when userKey is the signed-in user. The whole flag map
     * is still passed on for every user who reaches this method.
     */
    private void applyFlags(String userKey, com.google.firebase.database.a_2 childSnapshot) {
        if (FirebaseAccountManager.getCurrentUser() != null &&
                FirebaseAccountManager.getCurrentUser().g0().equals(userKey)) {
            Boolean access;
            if (flags.containsKey("shared")) {
                access = (Boolean) flags.get("shared");
                SettingsSyncer.sharedAccess.put(childKey, access != null && access);
            }
            if (flags.containsKey("write")) {
                access = (Boolean) flags.get("write");
                SettingsSyncer.writeAccess.put(childKey, access != null && access);
            }
        }
        childSnapshot.f().o(flags);
    }

    @Override public void a(com.google.firebase.database.a_2 parent) {
        // Each child yields a user key. Children for which no user reference is found are skipped.
        for (com.google.firebase.database.a_2 snap : parent.c()) {
            final String userKey = snap.e();
            g_2 ref = RemoteSyncer.getUserRef(context, userKey);
            if (ref == null) continue;
            ref.c(new i_2() {
                @Override public void a(com.google.firebase.database.a_2 userSnap) {
                    com.google.firebase.database.a_2 childSnapshot = userSnap.b(childKey);

                    Boolean shared;
                    if (childSnapshot.i("shared")) {
                        shared = (Boolean) childSnapshot.b("shared").g();
                    } else {
                        shared = null;
                    }
                    // A missing or null "shared" value counts as no access. With requireShared
                    // set, such users get no flags.
                    boolean hasAccess = shared != null && shared;

                    if (!requireShared || hasAccess) applyFlags(userKey, childSnapshot);

                    // onComplete runs once, after the first user callback that arrives, not after
                    // all of them. It is then cleared.
                    if (onComplete != null) {
                        onComplete.run();
                        onComplete = null;
                    }
                }

                // Errors are ignored. If every user callback fails, onComplete never runs.
                @Override public void b(b_2 err) {
                    // IGNORE
                }
            });
        }
    }

    @Override public void b(b_2 err) {
        // IGNORE
    }
}
