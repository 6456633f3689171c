/*
 * Working replacement for Firebase Realtime Database, which Maven Central does not serve: one tree
 * per database URL, in memory for the process, with the members the app calls. Tasks complete at
 * once and listeners are called on the main thread, as Firebase's are: with the current value when
 * added, and again after every write that touches their path. A robot's licence
 * (robotAccess/<id>/license) comes from the vendor's licence records, whose stand-in always
 * refuses: reads and writes of it fail, and a listener on it is cancelled with PERMISSION_DENIED.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> DATABASES = new HashMap<>();
    private final Map<String, Object> root = new TreeMap<>();
    private final List<Map.Entry<String, ValueEventListener>> watches = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private FirebaseDatabase() {}

    public static synchronized FirebaseDatabase getInstance() {
        return DATABASES.computeIfAbsent(FirebaseApp.getInstance().getOptions().getDatabaseUrl(),
                url -> new FirebaseDatabase());
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    static boolean refused(String path) {
        return path.matches("robotAccess/[^/]+/license(/.*)?");
    }

    static boolean within(String path, String ancestor) {
        return ancestor.isEmpty() || path.equals(ancestor) || path.startsWith(ancestor + "/");
    }

    synchronized DataSnapshot read(String path) {
        Object value = root;
        for (String key : path.isEmpty() ? new String[0] : path.split("/")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return new DataSnapshot(path, copy(value));
    }

    /** Writes each path's value (null removes it), then tells the listeners whose path it touched. */
    synchronized void write(Map<String, Object> updates) {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Object> update : updates.entrySet()) {
            String[] keys = update.getKey().split("/");
            Map<String, Object> parent = root;
            for (int i = 0; i < keys.length - 1; i++) {
                Object child = parent.get(keys[i]);
                if (!(child instanceof Map)) {
                    child = new TreeMap<String, Object>();
                    parent.put(keys[i], child);
                }
                parent = cast(child);
            }
            Object value = normalize(update.getValue(), now);
            if (value == null) parent.remove(keys[keys.length - 1]);
            else parent.put(keys[keys.length - 1], value);
        }
        prune(root);
        for (Map.Entry<String, ValueEventListener> watch : new ArrayList<>(watches)) {
            for (String path : updates.keySet()) {
                if (within(watch.getKey(), path) || within(path, watch.getKey())) {
                    notify(watch);
                    break;
                }
            }
        }
    }

    synchronized void watch(String path, ValueEventListener listener) {
        if (refused(path)) {
            main.post(() -> listener.onCancelled(new DatabaseError(DatabaseError.PERMISSION_DENIED)));
            return;
        }
        Map.Entry<String, ValueEventListener> watch = Map.entry(path, listener);
        watches.add(watch);
        notify(watch);
    }

    synchronized void unwatch(String path, ValueEventListener listener) {
        watches.remove(Map.entry(path, listener));
    }

    private void notify(Map.Entry<String, ValueEventListener> watch) {
        DataSnapshot snapshot = read(watch.getKey());
        main.post(() -> {
            synchronized (this) {
                if (!watches.contains(watch)) return;
            }
            watch.getValue().onDataChange(snapshot);
        });
    }

    /** Stores numbers as Long or Double, maps as sorted trees, and ServerValue.TIMESTAMP as now. */
    private static Object normalize(Object value, long now) {
        if (ServerValue.TIMESTAMP.equals(value)) return now;
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Map) {
            Map<String, Object> tree = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue(), now);
                if (child != null) tree.put(String.valueOf(entry.getKey()), child);
            }
            return tree.isEmpty() ? null : tree;
        }
        return value;
    }

    private static boolean prune(Map<String, Object> tree) {
        tree.values().removeIf(child -> child instanceof Map && prune(cast(child)));
        return tree.isEmpty();
    }

    private static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> tree = new TreeMap<>();
        cast(value).forEach((key, child) -> tree.put(key, copy(child)));
        return tree;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object tree) {
        return (Map<String, Object>) tree;
    }
}
