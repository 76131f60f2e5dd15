package com.google.firebase.database;

/**
 * Stand-in for DatabaseError of Firebase Realtime Database (see FirebaseDatabase). The in-memory tree
 * has no rules and no network, so it never raises one; listeners are handed null where a write
 * succeeded, as with the real one.
 */
public class DatabaseError {
    private DatabaseError() {
    }
}
