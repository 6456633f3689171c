/* Replacement for Firebase Realtime Database's snapshot of one path's value (see FirebaseDatabase). */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class DataSnapshot {
    private final String path;
    private final Object value;

    DataSnapshot(String path, Object value) {
        this.path = path;
        this.value = value;
    }

    public DataSnapshot child(String childPath) {
        Object child = value;
        for (String key : childPath.split("/")) {
            child = child instanceof Map ? ((Map<?, ?>) child).get(key) : null;
        }
        return new DataSnapshot(path.isEmpty() ? childPath : path + "/" + childPath, child);
    }

    public Object getValue() {
        return value;
    }

    /**
     * Only casts, so a model class throws ClassCastException here, whereas Firebase maps stored
     * values into such classes.
     */
    public <T> T getValue(Class<T> type) {
        return type.cast(value);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (String key : FirebaseDatabase.cast(value).keySet()) children.add(child(key));
        }
        return children;
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public boolean exists() {
        return value != null;
    }
}
