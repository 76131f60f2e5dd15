package com.google.firebase.database;

/** Stand-in for ValueEventListener of Firebase Realtime Database (see FirebaseDatabase). */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
