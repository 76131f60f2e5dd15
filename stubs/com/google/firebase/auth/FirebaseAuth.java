package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for FirebaseAuth of Firebase Authentication (com.google.firebase:firebase-auth), which no
 * registry here serves. Signing in with a Google credential makes a local user from the Google ID
 * token; nothing goes to a server. Auth-state listeners are called on the main looper: once when
 * added, then on each sign-in and sign-out.
 */
public class FirebaseAuth {
    private static FirebaseAuth instance;

    /** Told of the signed-in user changing. */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private final FirebaseApp app;
    private volatile FirebaseUser currentUser;
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app)
            instance = new FirebaseAuth(app);
        return instance;
    }

    public FirebaseApp getApp() {
        return app;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        final FirebaseUser user = FirebaseUser.fromIdToken(credential.idToken);
        currentUser = user;
        notifyListeners();
        return Tasks.forResult(() -> user);
    }

    public void signOut() {
        if (currentUser != null) {
            currentUser = null;
            notifyListeners();
        }
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(listener))
                listener.onAuthStateChanged(this);
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        Handler main = new Handler(Looper.getMainLooper());
        for (AuthStateListener listener : listeners)
            main.post(() -> {
                if (listeners.contains(listener))
                    listener.onAuthStateChanged(this);
            });
    }
}
