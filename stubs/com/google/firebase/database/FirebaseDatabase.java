// Replacement for the Firebase Realtime Database client (not served by any registry): keeps the data
// as a tree in memory for the process. Only the members the app calls.
// A node is null, a String, Long, Double, Boolean, or a sorted map of its non-null children; nodes
// are never changed once made, so a snapshot can hold one. "server" is what an online write reaches;
// "local" adds the writes made while offline, which goOnline sends and purgeOutstandingWrites drops.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private Object server;
    private Object local;
    private boolean online = true;
    private final List<Object[]> pending = new ArrayList<>();
    private final List<Query.Registration> registrations = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    public void setPersistenceEnabled(boolean enabled) {
    }

    public void setPersistenceCacheSizeBytes(long bytes) {
    }

    public synchronized void goOnline() {
        online = true;
        for (Object[] write : pending) {
            server = apply(server, (Map<List<String>, Object>) write[0]);
            ((TaskCompletionSource<Void>) write[1]).setResult(null);
        }
        pending.clear();
    }

    public synchronized void goOffline() {
        online = false;
    }

    public synchronized void purgeOutstandingWrites() {
        for (Object[] write : pending) {
            ((TaskCompletionSource<Void>) write[1]).setException(
                    new DatabaseException("The write was canceled by the user."));
        }
        pending.clear();
        local = server;
        raiseEvents();
    }

    // Sets each path of the map to its (already normalised) value in one write.
    synchronized Task<Void> write(Map<List<String>, Object> values) {
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        local = apply(local, values);
        if (online) {
            server = apply(server, values);
            done.setResult(null);
        } else {
            pending.add(new Object[]{values, done});
        }
        raiseEvents();
        return done.getTask();
    }

    synchronized Object read(List<String> path) {
        return nodeAt(local, path);
    }

    synchronized void register(Query.Registration registration) {
        registrations.add(registration);
        if (registration.deliver(nodeAt(local, registration.path))) registrations.remove(registration);
    }

    synchronized void unregister(List<String> path, Object listener) {
        for (Query.Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener && registration.path.equals(path)) {
                registration.removed = true;
                registrations.remove(registration);
            }
        }
    }

    private void raiseEvents() {
        for (Query.Registration registration : new ArrayList<>(registrations)) {
            if (registration.deliver(nodeAt(local, registration.path))) registrations.remove(registration);
        }
    }

    // Callbacks reach the app on the main thread, as the real client delivers them.
    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static Object nodeAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(key);
        }
        return node;
    }

    private static Object apply(Object root, Map<List<String>, Object> values) {
        for (Map.Entry<List<String>, Object> entry : values.entrySet()) {
            root = setAt(root, entry.getKey(), 0, entry.getValue());
        }
        return root;
    }

    private static Object setAt(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) return value;
        TreeMap<String, Object> copy = new TreeMap<>(CustomClassMapper.KEY_ORDER);
        if (node instanceof Map) copy.putAll((Map<String, Object>) node);
        Object child = setAt(copy.get(path.get(index)), path, index + 1, value);
        if (child == null) copy.remove(path.get(index));
        else copy.put(path.get(index), child);
        return copy.isEmpty() ? null : copy;
    }

    static List<String> split(List<String> base, String path) {
        List<String> out = new ArrayList<>(base);
        for (String key : Arrays.asList(path.split("/"))) {
            if (key.isEmpty()) continue;
            CustomClassMapper.validateKey(key);
            out.add(key);
        }
        return out;
    }
}
