/*
 * Pairs two signed-in users through a shared Firebase Realtime Database node whose path both sides
 * derive from the same short key. The constructor builds or normalises the key, resolves the
 * exchange reference and starts a thread for run(). run() writes the current user's UID, email and
 * name under one prefix and attaches a ValueListener for the other side's prefix. The listener
 * collects the peer's three values, deletes each child as it reads it, and reports them through
 * SyncCallback, posting to its Handler when there is one. stop() and run() are synchronized, so a
 * stop that comes first keeps run() from writing anything.
 */
package com.DorvaNia.rShopping;

import android.os.Handler;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Synchronizes user sessions by exchanging UIDs/emails/names via Firebase Real-Time Database
 */
class SessionSyncTask implements Runnable {
    private final boolean primary;
    private com.google.firebase.database.DatabaseReference database;
    interface SyncCallback {
        void onResult(boolean success, String uid, String email, String name);
        Handler getHandler();
    }

    private ValueListener listener;
    private boolean stopped;
    private final SyncCallback callback;
    private final KeyGenerator keyGenerator;

    private void reportFailure() {
        callback.onResult(false, null, null, null);
    }

    /**
     * Holds the pairing key, either given by the caller or random, and hashes it with a day count
     * into the exchange path.
     */
    private static class KeyGenerator {
        private final String key;
        KeyGenerator(String key) {
            if (key == null || key.length() == 0) {
                key = generateKey();
            } else {
                // Caller keys are cut to at most five characters and upper-cased, so "abcdefg"
                // becomes "ABCDE", the same form generateKey produces.
                if (key.length() > 5)
                    key = key.substring(0, 5);
                key = key.toUpperCase();
            }
            this.key = key;
        }

        private String generateKey() {
            final String consonants = "BCDFGHJKLMNPQRSTVWXYZ";
            final String numbers = "23456789";
            final String symbols = "@#&+?/";
            String group = consonants + numbers;
            String symbolConsonants = numbers + symbols + consonants;

            Random random = new SecureRandom();
            // The key is four or five characters long, each with equal chance.
            boolean fiveChars = !random.nextBoolean();
            int keyLen = fiveChars ? 5 : 4;
            String sample = group;
            String key = "";
            for (int i = 0; i < keyLen; ++i) {
                int pos = random.nextInt(sample.length());
                String c = sample.substring(pos, pos + 1);
                key += c;
                // The first two characters come only from consonants and digits. From the third
                // on, symbols are allowed, but a drawn symbol switches back to consonants and
                // digits for the next pick, so two symbols never sit side by side.
                if (i == 1)
                    sample = symbolConsonants;
                else if (symbols.contains(c))
                    sample = group;
            }
            return key;
        }

        String getKey() {
            return key;
        }

        com.google.firebase.database.DatabaseReference getExchangeRef() {
            MessageDigest mDigest;
            try {
                mDigest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                return null;
            }

            // mix the days elapsed since a fixed date with the key into a B64 id
            Calendar release = Calendar.getInstance();
            // The hashed text is the number of whole days since this fixed instant followed by the
            // key. The exchange path therefore changes each day, and two devices meet only when
            // they compute the same day count and key.
            release.set(1983, 3, 21, 9, 4, 59);
            Calendar now = Calendar.getInstance();
            long diff = now.getTimeInMillis() - release.getTimeInMillis();
            String k = TimeUnit.MILLISECONDS.toDays(diff) + key;
            mDigest.update(k.getBytes());

            String strB64UID = Base64.encodeToString(mDigest.digest(), Base64.URL_SAFE);
            // Padding and line breaks are stripped from the Base64 output so the digest forms a
            // single path segment.
            strB64UID = strB64UID.replace("=", "");
            strB64UID = strB64UID.replace("\n", "");

            return com.google.firebase.database.FirebaseDatabase.getInstance().getReference("rShopping/key_exchange/" + strB64UID);
        }
    }

    SessionSyncTask(String key, boolean asLeader, SyncCallback cb) {
        keyGenerator = new KeyGenerator(key);
        callback = cb;
        primary = asLeader;
        database = keyGenerator.getExchangeRef();
        // The worker thread starts inside the constructor, so callback and database must be
        // assigned before this line.
        new Thread(this).start();
    }

    synchronized SessionSyncTask stop() {
        stopped = true;
        removeListener();
        if (database != null) {
            // Writing null deletes the whole exchange node, including any values neither side has
            // read yet.
            database.setValue(null);
            database = null;
        }
        // Always returns null, so a caller can clear its reference with the result.
        return null;
    }

    String getKey() {
        return keyGenerator.getKey();
    }

    boolean isPrimary() {
        return primary;
    }

    /**
     * Temporarily removes the event listener
     */
    final synchronized com.google.firebase.database.DatabaseReference removeListener() {
        if (database != null && listener != null) {
            database.removeEventListener(listener);
        }
        return database;
    }

    /**
     * Re-attaches the listener after it was removed
     */
    final synchronized void reattachListener() {
        if (database != null && listener != null) {
            // Removing the listener first keeps a repeated reattach from registering it twice.
            database.removeEventListener(listener);
            database.addChildEventListener(listener);
        }
    }

    @Override
    public synchronized void run() {
        if (stopped)
            return;
        // Each side writes under one prefix and reads the opposite one: the leader writes
        // "secondary_" fields and listens for "primary_" ones, and the follower does the reverse.
        String mPrefix = primary ? "secondary_" : "primary_";
        String oPrefix = primary ? "primary_" : "secondary_";
        com.google.firebase.auth.FirebaseUser user = FirebaseAccountManager.getCurrentUser();
        if (database == null || user == null) {
            if (callback != null) {
                // Without an exchange reference or a signed-in user, failure is reported on the
                // Handler's thread when there is one, otherwise directly on this worker thread.
                Runnable sendFailure = this::reportFailure;
                if (callback.getHandler() != null)
                    callback.getHandler().post(sendFailure);
                else
                    sendFailure.run();
            }
            listener = null;
            return;
        }

        Map<String, Object> update = new HashMap<>(3);
        update.put(mPrefix + "UID", user.getUid());
        // A missing email or name is sent as an empty string, so the peer's listener, which waits
        // for all three values to be non-null, can still complete.
        update.put(mPrefix + "email", user.getEmail() != null ? user.getEmail() : "");
        update.put(mPrefix + "name", user.getDisplayName() != null ? user.getDisplayName() : "");
        database.updateChildren(update);

        listener = new ValueListener(oPrefix);
        database.addChildEventListener(listener);
    }

    private class ValueListener implements com.google.firebase.database.ChildEventListener {
        private String uid = null;
        private String email = null;
        private String name = null;
        private final String prefix;

        ValueListener(String oPrefix) {
            prefix = oPrefix;
        }

        private void reportFailure() {
            callback.onResult(false, null, null, null);
        }

        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
            if (callback != null) {
                Runnable sendFailure = this::reportFailure;
                if (callback.getHandler() != null)
                    callback.getHandler().post(sendFailure);
                else
                    sendFailure.run();
            }
        }

        @Override
        public void onChildChanged(com.google.firebase.database.DataSnapshot snapshot, String s) {
            // onChildChanged is handled the same way as onChildAdded.
            onChildAdded(snapshot, s);
        }

        @Override
        public void onChildRemoved(com.google.firebase.database.DataSnapshot snapshot) {
            // do nothing
        }

        @Override
        public void onChildAdded(com.google.firebase.database.DataSnapshot snapshot, String s) {
            final String key = snapshot.getKey();
            // Only children under the peer's prefix are read. This side's own writes share the
            // node but carry the other prefix, so they are skipped.
            if (key == null || !key.startsWith(prefix))
                return;

            String value = snapshot.getValue() != null ? snapshot.getValue().toString() : null;

            // The key's suffix picks the field, so "primary_email" fills email.
            if (key.endsWith("UID"))
                uid = value;
            else if (key.endsWith("email"))
                email = value;
            else if (key.endsWith("name"))
                name = value;

            // nix the key now that we've read it
            snapshot.getRef().setValue(null);

            // Success fires once all three fields are known. The values are copied into the
            // Runnable so that a later child cannot change what a posted callback delivers.
            if (!(uid == null || email == null || name == null)) {
                Runnable success = new Runnable() {
                    private final String uid = ValueListener.this.uid;
                    private final String email = ValueListener.this.email;
                    private final String name = ValueListener.this.name;

                    @Override
                    public void run() {
                        callback.onResult(true, uid, email, name);
                    }
                };

                Handler handler = callback.getHandler();
                if (handler != null)
                    handler.post(success);
                else
                    success.run();
            }

        }

        @Override
        public void onChildMoved(com.google.firebase.database.DataSnapshot snapshot, String s) {
            // do nothing
        }
    }
}
