package net.elrenor.gobrowserkiosklockdown.firebase;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

/**
 * While the DataUsage flag is the string "true", reads the value stored under the date key so
 * that ResetListener adds this run's usage to it.
 */
class DataUsageListener implements ValueEventListener {

    final String key;
    final long bytes;
    final DatabaseReference usageDataList;
    final DatabaseReference isActiveRef;
    public DataUsageListener(UsageTask usageTask, String date, long dataUsage, DatabaseReference usageDataList, DatabaseReference isActiveRef) {
        this.key=date;
        this.bytes=dataUsage;
        this.usageDataList=usageDataList;
        this.isActiveRef=isActiveRef;
    }
    @Override
    public void onDataChange(DataSnapshot snapshot) {
        // A missing flag or a non-"true" value means no write.
        String isActive = snapshot.getValue(String.class);
        if(isActive!=null) {
            if (isActive.equalsIgnoreCase("true")) {
                // This run's usage is reported once, so the listener goes before it is added.
                isActiveRef.removeEventListener(this);
                usageDataList.child(key).addListenerForSingleValueEvent(new ResetListener(this));
            }
        }
    }
    @Override
    public void onCancelled(DatabaseError error) {
    }
}
