package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

/** Stand-in for UploadTask of Cloud Storage for Firebase (see FirebaseStorage). */
public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    UploadTask(Task<TaskSnapshot> task) {
        super(task);
    }

    /** The state of a finished upload. */
    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
