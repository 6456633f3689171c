/* Replacement for Firebase Realtime Database's reference to one path (see FirebaseDatabase). */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /**
     * No check of the path's characters here, unlike Firebase, which throws on '.', '#', '$', '['
     * or ']'.
     */
    public DatabaseReference child(String childPath) {
        String clean = childPath.replaceAll("^/+|/+$", "");
        return new DatabaseReference(database, path.isEmpty() ? clean : path + "/" + clean);
    }

    public Task<DataSnapshot> get() {
        if (FirebaseDatabase.refused(path)) return Tasks.forException(refusal());
        return Tasks.forResult(database.read(path));
    }

    public Task<Void> setValue(Object value) {
        return updateChildren(Collections.singletonMap("", value));
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Writes every path of the map, relative to this reference, as one update. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> paths = new HashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            String target = child(entry.getKey()).path;
            // A non-null value at the root is refused here, though Firebase allows it, and
            // overlapping keys are not rejected as Firebase rejects them.
            if (target.isEmpty() && entry.getValue() != null || FirebaseDatabase.refused(target)) {
                return Tasks.forException(refusal());
            }
            paths.put(target, entry.getValue());
        }
        database.write(paths);
        return Tasks.forResult(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.watch(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unwatch(path, listener);
    }

    private static Exception refusal() {
        return new IllegalStateException("Permission denied");
    }
}
