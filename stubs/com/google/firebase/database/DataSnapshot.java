package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for DataSnapshot of Firebase Realtime Database (see FirebaseDatabase): the unchanging
 * value of one location at the moment of an event.
 */
public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** A leaf's value, a Map of the children's values, or null for an absent location. */
    public Object getValue() {
        return plain(node);
    }

    @SuppressWarnings("unchecked")
    private static Object plain(Object node) {
        if (!(node instanceof Map))
            return node;
        Map<String, Object> value = new HashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet())
            value.put(e.getKey(), plain(e.getValue()));
        return value;
    }

    public boolean hasChild(String path) {
        return FirebaseDatabase.nodeAt(node, FirebaseDatabase.split(path)) != null;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), FirebaseDatabase.nodeAt(node, FirebaseDatabase.split(path)));
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    /** The children in key order. */
    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map)
            for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet())
                children.add(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
        return children;
    }
}
