package com.google.firebase.database;

/**
 * Stand-in for Query of Firebase Realtime Database (see FirebaseDatabase): the listener side of a
 * location in the in-memory tree. Listeners are called on the main looper.
 */
public class Query {
    final FirebaseDatabase database;
    final String[] path;

    Query(FirebaseDatabase database, String[] path) {
        this.database = database;
        this.path = path;
    }

    /** The listener hears onChildAdded for each child there now, then every later child change. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addRegistration(new FirebaseDatabase.Registration(getRef(), listener, false));
        return listener;
    }

    /** The listener hears the value now, then every change of it. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addRegistration(new FirebaseDatabase.Registration(getRef(), listener, false));
        return listener;
    }

    /** The listener hears the value now, once. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addRegistration(new FirebaseDatabase.Registration(getRef(), listener, true));
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeRegistrations(path, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeRegistrations(path, listener);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }
}
