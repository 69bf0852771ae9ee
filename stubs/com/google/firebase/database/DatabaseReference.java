// Stand-in for the Firebase Realtime Database client: a path in the in-memory tree of FirebaseDatabase.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /**
     * Here a name containing "/" stays a single key, whereas Firebase splits it into a path.
     */
    public DatabaseReference child(String name) {
        List<String> childPath = new ArrayList<>(path);
        childPath.add(name);
        return new DatabaseReference(database, childPath);
    }

    public void setValue(Object value, CompletionListener listener) {
        database.write(Collections.singletonMap(path, value), this, listener);
    }

    public void updateChildren(Map<String, Object> values, CompletionListener listener) {
        Map<List<String>, Object> changes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet())
            changes.put(child(entry.getKey()).path, entry.getValue());
        database.write(changes, this, listener);
    }

    public void removeValue(CompletionListener listener) {
        setValue(null, listener);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        // The listener runs before this call returns. Firebase delivers the snapshot later, on the
        // main thread.
        listener.onDataChange(new DataSnapshot(key, FirebaseDatabase.value(database.root, path)));
    }

    public void addChildEventListener(ChildEventListener listener) {
        database.watch(path, listener);
    }
}
