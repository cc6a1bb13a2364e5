// Replacement for the Firebase Realtime Database client (not served by any registry): keeps the data
// as a tree in memory for the process. Only the members the app calls.
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public void setPersistenceEnabled(boolean enabled) {
    }

    public void setPersistenceCacheSizeBytes(long bytes) {
    }
}
