/*
 * Maps a storage path to a file in the bucket folder and runs delete, upload and download one at a
 * time on one shared background thread.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for StorageReference of Cloud Storage for Firebase (see FirebaseStorage): one file of the
 * bucket folder.
 */
public class StorageReference {
    private static final Executor transfers = Executors.newSingleThreadExecutor();

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String location) {
        this.storage = storage;
        this.path = location;
    }

    private File object() {
        return new File(storage.bucket, path);
    }

    /** Fails when there is no such object. */
    public Task<Void> delete() {
        return Tasks.call(transfers, () -> {
            // A missing object fails here with FileNotFoundException, whereas the real library
            // fails with StorageException.
            if (!object().delete())
                throw new FileNotFoundException("Object does not exist at location: " + path);
            return null;
        });
    }

    /** Copies the file at uri into the bucket. */
    public UploadTask putFile(Uri uri) {
        return new UploadTask(Tasks.call(transfers, () -> {
            File target = object();
            File folder = target.getParentFile();
            if (folder != null && !folder.isDirectory() && !folder.mkdirs())
                throw new IOException("Cannot make " + folder);
            try (InputStream in = storage.app.getApplicationContext().getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(target)) {
                if (in == null)
                    throw new FileNotFoundException(uri.toString());
                copy(in, out);
            }
            return new UploadTask.TaskSnapshot();
        }));
    }

    /** Copies the object into destinationFile; fails when there is no such object. */
    public FileDownloadTask getFile(File destinationFile) {
        return new FileDownloadTask(Tasks.call(transfers, () -> {
            File source = object();
            if (!source.isFile())
                throw new FileNotFoundException("Object does not exist at location: " + path);
            try (InputStream in = Files.newInputStream(source.toPath());
                 OutputStream out = new FileOutputStream(destinationFile)) {
                copy(in, out);
            }
            return new FileDownloadTask.TaskSnapshot();
        }));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
    }
}
