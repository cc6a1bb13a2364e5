/*
 * Writes the PASSWORD extra to both adminPassword and adminPendingPassword under
 * activationId/deviceId/device_details in Firebase. This happens only when the UPDATE_PASSWORD
 * action arrives and an activation code and device id are stored.
 */
package net.elrenor.gobrowserkiosklockdown.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import net.elrenor.gobrowserkiosklockdown.util.AppUtils;

public class UpdatePassword extends BroadcastReceiver {
    FirebaseDatabase database;
    DatabaseReference deviceRef;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Matches only this exact action string, ignoring letter case.
        if (action!=null && action.equalsIgnoreCase("net.elrenor.enterprisedevicekiosklockdown.UPDATE_PASSWORD"))
        {
            String activationId = AppUtils.getStringSetting(context,"activation_code","");
            if (activationId!=null && !activationId.trim().isEmpty()){
            // getDeviceIdWithMac supplies the whole node key here, whereas SendDeviceDetails joins
            // the device id and MAC itself.
            String device_id = AppUtils.getDeviceIdWithMac(context);
                if(device_id!=null && !device_id.trim().isEmpty()) {
            // A missing extra gives null, and setValue(null) deletes the child in Firebase.
            String password = intent.getStringExtra("PASSWORD");
                    database = FirebaseDatabase.getInstance();
                    deviceRef = database.getReference(activationId).child(device_id).child("device_details");
                    // Child-level writes change only these two keys and leave the other
                    // device_details fields as they are.
                    deviceRef.child("adminPassword").setValue(password);
                    deviceRef.child("adminPendingPassword").setValue(password);
        }
                }
        }
    }
}
