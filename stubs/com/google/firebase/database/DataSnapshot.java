// Stand-in for the Firebase Realtime Database client: a node of the in-memory tree as it was when it was read.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public DataSnapshot child(String name) {
        return new DataSnapshot(name, FirebaseDatabase.children(value).get(name));
    }

    /** In key order. Each iterator() of the result starts a new walk. */
    public Iterable<DataSnapshot> getChildren() {
        // A TreeMap gives the order, so key "10" comes before "9". Firebase lists keys that parse
        // as integers first, in numeric order.
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> entry : FirebaseDatabase.children(value).entrySet())
            children.add(new DataSnapshot(entry.getKey(), entry.getValue()));
        return children;
    }
}
