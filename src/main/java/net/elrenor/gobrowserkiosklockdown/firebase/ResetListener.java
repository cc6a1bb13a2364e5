package net.elrenor.gobrowserkiosklockdown.firebase;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

/**
 * Adds the carried usage to the stored value for the date key, then sets the flag to "false" so
 * the DataUsageListener stops adding.
 */
class ResetListener implements ValueEventListener {
    final DataUsageListener dataUsageListener;
    public ResetListener(DataUsageListener dataUsageListener) {
        this.dataUsageListener=dataUsageListener;
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        // The stored value must be a whole number, or absent (no usage yet today). Gson is not
        // involved: the database returns a Long for whole numbers.
        long receivedValue = snapshot.getValue() == null ? 0 : (Long) snapshot.getValue();
        String receivedKey = snapshot.getKey();
        // The key is compared without regard to case, although date keys contain only digits and
        // dashes.
        if(dataUsageListener.key.equalsIgnoreCase(receivedKey)){
            long dataUsage = receivedValue + dataUsageListener.bytes;
            HashMap<String, Object> map = new HashMap<>();
            map.put(dataUsageListener.key, dataUsage);
            dataUsageListener.usageDataList.updateChildren(map);
            // The DataUsageListener is already removed; the flag goes back to "false" for the
            // console.
            dataUsageListener.isActiveRef.setValue("false");
        }
    }

    @Override
    public void onCancelled(DatabaseError error) {
    }
}
