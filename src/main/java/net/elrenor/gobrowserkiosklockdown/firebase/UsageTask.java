package net.elrenor.gobrowserkiosklockdown.firebase;

import android.net.TrafficStats;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;

import net.elrenor.gobrowserkiosklockdown.util.AppUtils;

/**
 * Computes traffic since UsageMonitor.start and hands it to a listener that adds it to the
 * database under today's date key.
 */
class UsageTask implements Runnable {
    final UsageMonitor usageMonitor;
    UsageTask(UsageMonitor usageMonitor) {
        this.usageMonitor=usageMonitor;
    }
    @Override
    public void run() {
        HashMap<String, String> map = new HashMap<>();
        String date = usageMonitor.getDateKey();
        long rxBytes = TrafficStats.getTotalRxBytes() - usageMonitor.rxBytesAtStart;
        long txBytes = TrafficStats.getTotalTxBytes() - usageMonitor.txBytesAtStart;
        // Each direction is divided by 1024 on its own and the remainders are dropped. For
        // example, 3000 received and 3000 sent bytes give 2 + 2 = 4.
        long dataUsages= ((rxBytes / 1024) + (txBytes / 1024));
        // This text value is put only into the local map, which is never used afterwards. The
        // listener gets the numeric dataUsages.
        String totalDataUsage= String.valueOf(dataUsages) + "MB";
        map.put(date, totalDataUsage);
        usageMonitor.activationCode=AppUtils.getStringSetting(usageMonitor.context, "activation_code", "");
        if(!usageMonitor.activationCode.equalsIgnoreCase("")){
            usageMonitor.deviceId = AppUtils.getDeviceId(usageMonitor.context);
            usageMonitor.macAddress = AppUtils.getWlanMacAddress();
            // Without a device id no database path can be built, so nothing is reported.
            if(usageMonitor.deviceId == null || usageMonitor.deviceId.trim().isEmpty()){
                return;
            }
            FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
            DatabaseReference databaseReference = firebaseDatabase.getReference();
            DatabaseReference isActiveRef = databaseReference
                    .child(usageMonitor.activationCode)
                    .child(usageMonitor.deviceId+"-"+ usageMonitor.macAddress)
                    .child("Setting")
                    .child("DataUsage");
            DatabaseReference usageDataList = databaseReference
                    .child(usageMonitor.activationCode)
                    .child(usageMonitor.deviceId+"-"+usageMonitor.macAddress)
                    .child("usageDataList");
            databaseReference.keepSynced(true);
            isActiveRef.keepSynced(true);
            usageDataList.keepSynced(true);
            // Fires now and again on every change of DataUsage, until the flag reads "true" and
            // this run's usage is added once.
            isActiveRef.addValueEventListener(new DataUsageListener(this,date,dataUsages,usageDataList,isActiveRef));

        }
    }
}
