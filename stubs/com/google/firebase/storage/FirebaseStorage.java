package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.io.File;

/**
 * Stand-in for FirebaseStorage of Cloud Storage for Firebase (com.google.firebase:firebase-storage),
 * which no registry here serves. The bucket is a folder of the app (files/firebase-storage), shared
 * by every client in the process; transfers run on a background thread and their listeners are
 * called on the main looper.
 */
public class FirebaseStorage {
    private static FirebaseStorage instance;

    final FirebaseApp app;
    final File bucket;

    private FirebaseStorage(FirebaseApp app) {
        this.app = app;
        this.bucket = new File(app.getApplicationContext().getFilesDir(), "firebase-storage");
    }

    public static synchronized FirebaseStorage getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app)
            instance = new FirebaseStorage(app);
        return instance;
    }

    /** The reference of the object at this path of the bucket. */
    public StorageReference getReference(String location) {
        return new StorageReference(this, location);
    }
}
