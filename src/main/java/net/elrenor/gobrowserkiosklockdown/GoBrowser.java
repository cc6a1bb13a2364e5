/*
 * Application class that, at start-up, turns on Firebase Realtime Database disk persistence with a
 * 100,000,000-byte cache before any activity uses the database, and enables Crashlytics
 * collection. It also holds two app-wide lists whose getters hand out the same live instances, so
 * changes by one caller are seen by all.
 */
package net.elrenor.gobrowserkiosklockdown;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class GoBrowser extends androidx.multidex.MultiDexApplication {
    private final ArrayList<HashMap<String, Object>> records = new ArrayList<>();
    private ArrayList<String> names = new ArrayList<>();

    public ArrayList<String> getNames() {
        return names;
    }



    public ArrayList<HashMap<String, Object>> getRecords() {
        return records;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        FirebaseDatabase.getInstance().setPersistenceCacheSizeBytes(100000000);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);


    }
}
