/*
 * Keeps an in-memory log of the newest 50 events, shared across threads, with each entry stamped
 * with the current minutes and seconds. The logging methods format their inputs and all pass
 * through append2, which adds and trims under one lock. dump returns the whole log as
 * newline-separated text.
 */
package com.DorvaNia.rShopping;

import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.DorvaNia.rShopping.SubscriptionBilling.SubState;
import com.DorvaNia.rShopping.SubscriptionBilling.SubStateListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

class EventLog {

    /**
     * Created lazily on the first getInstance call and then reused for the whole process.
     */
    private static EventLog instance;
    static EventLog getInstance() {
        if (instance == null) {
            instance = new EventLog();
        }
        return instance;
    }

    private String timestamp() {
        // minutes and seconds of the current time
        String timer = new SimpleDateFormat("mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
        return timer;
    }

    private static final char[] lock = new char[0];
    private static final int limit = 50;

    private final LinkedList<String> entries = new LinkedList<>();

    /**
     * Both arguments are ignored; the method always logs the same fixed line.
     */
    void onAuthStateChanged(FirebaseAccountManager.AuthStateCallback manager, FirebaseAuth auth) {
        append2("AuthL state changed");
    }


    void logUserState(SubStateListener listener, SubState state) {
        Context applicationContext = FirebaseAuth.getInstance().getApp().getApplicationContext();

        // Example: a state named ACTIVE with showError false, seen by a listener whose key is
        // "home", becomes "U/ACTIVE/home " followed by the state's message.
        String message = (state.showError ? "P/" : "U/") + state.name
                + "/" + listener.getKey() + " "
                + state.getMessage(applicationContext);

        append2(message);
    }

    void append2(String data) {
        String entry = timestamp().concat(" ").concat(data);
        // skip consecutive duplicates and keep only the newest entries
        synchronized (lock) {
            // The comparison includes the timestamp, so a repeated text is dropped only within the
            // same second. "04:10 X" after "04:10 X" is skipped, but "04:11 X" is kept.
            if (entries.isEmpty() || !entries.getLast().equals(entry)) {
                entries.add(entry);
            }
            // Removes the oldest entries first, looping until no more than 50 remain.
            while (entries.size() > limit) {
                entries.removeFirst();
            }
        }
    }

    void logUserAction(String actionVerb, SubStateListener from) {
        append2(actionVerb.concat(">").concat(from.getKey()));
    }

    void logItemAction(String actionVerb, SubState entitlementState) {
        append2(actionVerb.concat(">").concat(entitlementState.name));
    }

    String dump() {
        StringBuilder concatenated;
        synchronized (lock) {
            // The capacity assumes about 20 characters per entry. An empty log returns an empty
            // string.
            concatenated = new StringBuilder(entries.size() * 20);
            Iterator<String> iterator = entries.iterator();
            while (iterator.hasNext()) {
                concatenated.append(iterator.next().concat("\n"));
            }
        }
        return concatenated.toString();
    }

}
