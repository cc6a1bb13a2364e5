package net.elrenor.gobrowserkiosklockdown.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.database.FirebaseDatabase;

import net.elrenor.gobrowserkiosklockdown.util.AppUtils;

/**
 * On shutdown, marks this device "Offline" in its device_details node; HomeActivity sets it back
 * to "Online" when it sees that value.
 */
public class ShutdownReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
            String activationCode = AppUtils.getStringSetting(context, "activation_code", "");
            if (activationCode != null && !activationCode.trim().isEmpty()) {
                String deviceKey = AppUtils.getDeviceIdWithMac(context);
                FirebaseDatabase.getInstance().getReference(activationCode).child(deviceKey)
                        .child("device_details").child("deviceStatus").setValue("Offline");
            }
        }
    }
}
