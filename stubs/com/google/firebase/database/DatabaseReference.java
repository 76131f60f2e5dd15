package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for DatabaseReference of Firebase Realtime Database (see FirebaseDatabase): a location in
 * the in-memory tree that can be written. A write changes the tree at once; its Task completes and
 * its CompletionListener is called on the main looper.
 */
public class DatabaseReference extends Query {

    /** Told when a write has been applied. */
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, String[] path) {
        super(database, path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.concat(path, FirebaseDatabase.split(pathString)));
    }

    public DatabaseReference getParent() {
        return path.length == 0 ? null : new DatabaseReference(database, Arrays.copyOf(path, path.length - 1));
    }

    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    public Task<Void> setValue(Object value) {
        return write(value, null);
    }

    public Task<Void> removeValue() {
        return write(null, null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        return update(update, null);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        update(update, listener);
    }

    private Task<Void> write(Object value, CompletionListener listener) {
        Map<String[], Object> values = new LinkedHashMap<>(1);
        values.put(new String[0], value);
        return apply(values, listener);
    }

    /** Each key of the update may be a relative path; all of them are written in one step. */
    private Task<Void> update(Map<String, Object> update, CompletionListener listener) {
        Map<String[], Object> values = new LinkedHashMap<>(update.size());
        for (Map.Entry<String, Object> e : update.entrySet())
            values.put(FirebaseDatabase.split(e.getKey()), e.getValue());
        return apply(values, listener);
    }

    private Task<Void> apply(Map<String[], Object> values, CompletionListener listener) {
        final TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        database.write(path, values, listener, this);
        done.setResult(null);
        return done.getTask();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DatabaseReference && ((DatabaseReference) other).database == database
                && Arrays.equals(((DatabaseReference) other).path, path);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(path);
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }
}
