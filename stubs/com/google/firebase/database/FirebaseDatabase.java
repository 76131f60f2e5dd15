package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for FirebaseDatabase of Firebase Realtime Database (com.google.firebase:firebase-database),
 * which no registry here serves. It holds one in-memory tree per FirebaseApp, shared by every client
 * in the process; writes change the tree at once and listeners hear of the changes on the main
 * looper, as with the real one. Nothing is kept on disk and nothing goes to a server.
 *
 * A node is null (absent), a leaf (Boolean, Long, Double or String) or an unmodifiable sorted map of
 * non-null children; a write builds new maps along its path, so a snapshot never changes.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final FirebaseApp app;
    private final Object lock = new Object();
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    /** Children are ordered as the real database orders keys: integer keys first, then the rest. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Long x = asIndex(a), y = asIndex(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    private FirebaseDatabase(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseDatabase getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app)
            instance = new FirebaseDatabase(app);
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    /** The tree lives in memory only, so there is nothing to switch. */
    public void setPersistenceEnabled(boolean isEnabled) {
    }

    // ---- the tree -------------------------------------------------------------------------

    static String[] split(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/"))
            if (!part.isEmpty())
                parts.add(part);
        return parts.toArray(new String[0]);
    }

    private static Long asIndex(String key) {
        if (key.isEmpty() || key.length() > 10) return null;
        for (int i = 0; i < key.length(); i++)
            if (!Character.isDigit(key.charAt(i))) return null;
        return Long.parseLong(key);
    }

    /** Turns a value given to setValue/updateChildren into a node: numbers widen, maps nest. */
    static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Long || value instanceof Double)
            return value;
        if (value instanceof Integer || value instanceof Short || value instanceof Byte)
            return ((Number) value).longValue();
        if (value instanceof Float)
            return ((Float) value).doubleValue();
        if (value instanceof Map) {
            TreeMap<String, Object> children = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = toNode(e.getValue());
                if (child != null)
                    children.put(String.valueOf(e.getKey()), child);
            }
            return children.isEmpty() ? null : Collections.unmodifiableSortedMap(children);
        }
        if (value instanceof List) {
            TreeMap<String, Object> children = new TreeMap<>(KEY_ORDER);
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = toNode(list.get(i));
                if (child != null)
                    children.put(Integer.toString(i), child);
            }
            return children.isEmpty() ? null : Collections.unmodifiableSortedMap(children);
        }
        throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
    }

    @SuppressWarnings("unchecked")
    static Object childOf(Object node, String key) {
        return node instanceof Map ? ((Map<String, Object>) node).get(key) : null;
    }

    static Object nodeAt(Object node, String[] path) {
        for (String key : path) {
            node = childOf(node, key);
            if (node == null) return null;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object withNode(Object node, String[] path, int depth, Object value) {
        if (depth == path.length)
            return value;
        TreeMap<String, Object> children = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map)
            children.putAll((Map<String, Object>) node);
        Object child = withNode(children.get(path[depth]), path, depth + 1, value);
        if (child == null)
            children.remove(path[depth]);
        else
            children.put(path[depth], child);
        return children.isEmpty() ? null : Collections.unmodifiableSortedMap(children);
    }

    static String[] concat(String[] path, String[] more) {
        String[] all = new String[path.length + more.length];
        System.arraycopy(path, 0, all, 0, path.length);
        System.arraycopy(more, 0, all, path.length, more.length);
        return all;
    }

    private static boolean related(String[] a, String[] b) {
        for (int i = 0; i < Math.min(a.length, b.length); i++)
            if (!a[i].equals(b[i])) return false;
        return true;
    }

    /**
     * Writes each value at its path (relative to base) in one step and raises the events of the
     * change. A null value removes the node.
     */
    void write(String[] base, Map<String[], Object> values, DatabaseReference.CompletionListener listener,
               DatabaseReference ref) {
        List<Runnable> events = new ArrayList<>();
        synchronized (lock) {
            Object old = root;
            for (Map.Entry<String[], Object> e : values.entrySet())
                root = withNode(root, concat(base, e.getKey()), 0, toNode(e.getValue()));
            for (Registration r : registrations)
                for (Map.Entry<String[], Object> e : values.entrySet())
                    if (related(r.path, concat(base, e.getKey()))) {
                        r.changed(old, root, false, events);
                        break;
                    }
            if (listener != null)
                events.add(() -> listener.onComplete(null, ref));
            // posted under the lock, so events reach the main looper in the order of the writes
            post(events);
        }
    }

    Object read(String[] path) {
        synchronized (lock) {
            return nodeAt(root, path);
        }
    }

    // ---- listeners ------------------------------------------------------------------------

    void addRegistration(Registration r) {
        List<Runnable> events = new ArrayList<>();
        synchronized (lock) {
            if (!r.once)
                registrations.add(r);
            r.changed(null, root, true, events);
            post(events);
        }
    }

    void removeRegistrations(String[] path, Object listener) {
        synchronized (lock) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration r = registrations.get(i);
                if (r.listener == listener && java.util.Arrays.equals(r.path, path)) {
                    r.active = false;
                    registrations.remove(i);
                }
            }
        }
    }

    private static void post(List<Runnable> events) {
        if (events.isEmpty()) return;
        Handler main = new Handler(Looper.getMainLooper());
        for (Runnable event : events)
            main.post(event);
    }

    /** One listener attached at one path. */
    static final class Registration {
        final DatabaseReference ref;
        final String[] path;
        final Object listener;
        final boolean once;
        volatile boolean active = true;

        Registration(DatabaseReference ref, Object listener, boolean once) {
            this.ref = ref;
            this.path = ref.path;
            this.listener = listener;
            this.once = once;
        }

        /** Adds to events what this listener must hear about the change from oldRoot to newRoot. */
        @SuppressWarnings("unchecked")
        void changed(Object oldRoot, Object newRoot, boolean initial, List<Runnable> events) {
            Object before = nodeAt(oldRoot, path);
            Object after = nodeAt(newRoot, path);
            if (listener instanceof ValueEventListener) {
                // A first (or single) read always reports, even an absent node.
                if (!initial && java.util.Objects.equals(before, after)) return;
                final DataSnapshot snapshot = new DataSnapshot(ref, after);
                events.add(() -> {
                    if (active) {
                        if (once) active = false;
                        ((ValueEventListener) listener).onDataChange(snapshot);
                    }
                });
                return;
            }
            final ChildEventListener children = (ChildEventListener) listener;
            Map<String, Object> oldChildren = before instanceof Map ? (Map<String, Object>) before : Collections.emptyMap();
            Map<String, Object> newChildren = after instanceof Map ? (Map<String, Object>) after : Collections.emptyMap();
            for (Map.Entry<String, Object> e : oldChildren.entrySet())
                if (!newChildren.containsKey(e.getKey())) {
                    final DataSnapshot snapshot = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                    events.add(() -> { if (active) children.onChildRemoved(snapshot); });
                }
            String previous = null;
            for (Map.Entry<String, Object> e : newChildren.entrySet()) {
                final String prev = previous;
                previous = e.getKey();
                Object was = oldChildren.get(e.getKey());
                if (e.getValue().equals(was)) continue;
                final DataSnapshot snapshot = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                if (was == null)
                    events.add(() -> { if (active) children.onChildAdded(snapshot, prev); });
                else
                    events.add(() -> { if (active) children.onChildChanged(snapshot, prev); });
            }
        }
    }
}
