package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for FirebaseApp of Firebase (com.google.firebase:firebase-common), which no registry here
 * serves: the default app of the process, holding the application context. The application
 * initialises it (initializeApp) before the other Firebase stand-ins are used.
 */
public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Returns the default app, made for this context's application. A new application object (a new
     * process, as under Robolectric for each test) gets a new app, with fresh Firebase state.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (defaultApp == null || defaultApp.applicationContext != application)
            defaultApp = new FirebaseApp(application);
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null)
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
