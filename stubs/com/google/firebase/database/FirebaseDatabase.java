// Stand-in for the Firebase Realtime Database client: one database tree kept in memory in this process.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    /**
     * This needs no FirebaseApp and keeps data only in memory, unlike Firebase's getInstance.
     */
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private record Watch(List<String> path, ChildEventListener listener) {}

    /** A TreeMap for a node with children, else the stored value; null where nothing is stored. A write replaces the
     * maps along its path instead of changing them, so an older root still shows the tree as it was. */
    Object root;
    private final List<Watch> watches = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.emptyList());
    }

    /** Sets each path to its value in one step, then tells the child listeners and the completion listener. */
    void write(Map<List<String>, Object> changes, DatabaseReference ref, DatabaseReference.CompletionListener listener) {
        Object before = root;
        for (Map.Entry<List<String>, Object> change : changes.entrySet())
            root = put(root, change.getKey(), 0, tree(change.getValue()));
        for (Watch watch : new ArrayList<>(watches))
            notify(watch.listener, value(before, watch.path), value(root, watch.path));
        // The completion listener is called at once with a null error. Firebase calls it later,
        // after the server has applied the write.
        if (listener != null)
            listener.onComplete(null, ref);
    }

    void watch(List<String> path, ChildEventListener listener) {
        // Existing children are reported before watch returns. Firebase delivers these first
        // events later, on the main thread.
        notify(listener, null, value(root, path));
        watches.add(new Watch(path, listener));
    }

    static Object value(Object node, List<String> path) {
        for (String key : path)
            node = children(node).get(key);
        return node;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
    }

    /** Nested maps become child nodes; null and empty maps are no node. */
    private static Object tree(Object value) {
        if (!(value instanceof Map))
            return value;
        TreeMap<String, Object> node = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Object child = tree(entry.getValue());
            if (child != null)
                node.put(String.valueOf(entry.getKey()), child);
        }
        return node.isEmpty() ? null : node;
    }

    private static Object put(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size())
            return value;
        TreeMap<String, Object> copy = new TreeMap<>(children(node));
        String key = path.get(depth);
        Object child = put(copy.get(key), path, depth + 1, value);
        if (child == null)
            copy.remove(key);
        else
            copy.put(key, child);
        return copy.isEmpty() ? null : copy;
    }

    private static void notify(ChildEventListener listener, Object before, Object after) {
        Map<String, Object> was = children(before), is = children(after);
        for (Map.Entry<String, Object> entry : was.entrySet())
            if (!is.containsKey(entry.getKey()))
                listener.onChildRemoved(new DataSnapshot(entry.getKey(), entry.getValue()));
        String previous = null;
        for (Map.Entry<String, Object> entry : is.entrySet()) {
            DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
            if (!was.containsKey(entry.getKey()))
                listener.onChildAdded(snapshot, previous);
            else if (!was.get(entry.getKey()).equals(entry.getValue()))
                listener.onChildChanged(snapshot, previous);
            previous = entry.getKey();
        }
    }
}
