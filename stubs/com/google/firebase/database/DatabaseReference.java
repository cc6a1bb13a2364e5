// Replacement for the Firebase Realtime Database DatabaseReference (not served by any registry):
// reads and writes a path of the in-memory tree of FirebaseDatabase. Only the members the app calls.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.split(path, pathString));
    }

    // A child under a fresh key: 8 characters of the time, then 12 random ones, so keys sort by
    // creation (within one millisecond the random part counts up).
    public DatabaseReference push() {
        StringBuilder key = new StringBuilder();
        synchronized (lastRandom) {
            long now = System.currentTimeMillis();
            boolean same = now == lastPushTime;
            lastPushTime = now;
            for (int i = 7; i >= 0; i--) {
                key.insert(0, PUSH_CHARS.charAt((int) (now % 64)));
                now /= 64;
            }
            if (!same) {
                for (int i = 0; i < 12; i++) lastRandom[i] = RANDOM.nextInt(64);
            } else {
                int i = 11;
                while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
                if (i >= 0) lastRandom[i]++;
            }
            for (int i = 0; i < 12; i++) key.append(PUSH_CHARS.charAt(lastRandom[i]));
        }
        return child(key.toString());
    }

    public Task<Void> setValue(Object value) {
        return database.write(Collections.singletonMap(path, CustomClassMapper.toNode(value)));
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> values = new HashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            values.put(FirebaseDatabase.split(path, entry.getKey()), CustomClassMapper.toNode(entry.getValue()));
        }
        return database.write(values);
    }

    public void keepSynced(boolean keepSynced) {
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }
}
