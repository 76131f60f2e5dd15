package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

/** Stand-in for FileDownloadTask of Cloud Storage for Firebase (see FirebaseStorage). */
public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    FileDownloadTask(Task<TaskSnapshot> task) {
        super(task);
    }

    /** The state of a finished download. */
    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
