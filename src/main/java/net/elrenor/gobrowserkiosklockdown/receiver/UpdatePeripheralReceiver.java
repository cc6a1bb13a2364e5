/*
 * Rebuilds the peripheral settings from local preferences and replaces the
 * activationId/deviceId/peripheral_settings node in Firebase, then starts cloud sync. This runs
 * only on the PERIPHERAL_SETTINGS action, when an activation code and device id are stored.
 */
package net.elrenor.gobrowserkiosklockdown.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import net.elrenor.gobrowserkiosklockdown.HomeActivity;
import net.elrenor.gobrowserkiosklockdown.pojo.PeripheralSettings;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.PreferenceStore;

public class UpdatePeripheralReceiver extends BroadcastReceiver {
    FirebaseDatabase database;
    DatabaseReference peripheralRef;
    Context context;

    /**
     * Each if/else copies a boolean setting, defaulting to false when it is unset, and the
     * statuses are PreferenceStore's strings as stored. SendDeviceDetails builds the same object
     * the same way.
     */
    public PeripheralSettings buildPeripheralSettings(Context applicationContext)
    {
        PeripheralSettings peripheralSettings = new PeripheralSettings();
        if (AppUtils.getBooleanSetting(applicationContext, "Wifi Setting", false)) {
            peripheralSettings.setWifiSettings(true);
        } else {
            peripheralSettings.setWifiSettings(false);
        }

        if (AppUtils.getBooleanSetting(applicationContext, "Bluetooth Setting", false)) {
            peripheralSettings.setBluetoothSettings(true);
        } else {
            peripheralSettings.setBluetoothSettings(false);
        }

        if (AppUtils.getBooleanSetting(applicationContext, "Mobile Data Setting", false)) {
            peripheralSettings.setMobileDataSettings(true);
        } else {
            peripheralSettings.setMobileDataSettings(false);
        }

        String wifi_status = PreferenceStore.getInstance(applicationContext).getWifiStatus();
        String bluetooth_status = PreferenceStore.getInstance(applicationContext).getBluetoothStatus();
        peripheralSettings.setWifiStatus(wifi_status);
        peripheralSettings.setBluetoothStatus(bluetooth_status);


        return peripheralSettings;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Saved so the device id lookup and the cloud sync use the same context.
        this.context = context;
        String action = intent.getAction();
        if (action!=null && action.equalsIgnoreCase("net.elrenor.gobrowserkiosklockdown.PERIPHERAL_SETTINGS"))
        {
            String activationId = AppUtils.getStringSetting(context,"activation_code","");
            if (activationId!=null && !activationId.trim().isEmpty()){
            // The device id already includes the MAC, giving the same node key form that
            // UpdatePassword uses.
            String device_id = AppUtils.getDeviceIdWithMac(this.context);
            String mac_address = AppUtils.getWlanMacAddress();
            if(device_id!=null && !device_id.trim().isEmpty()) {
                database = FirebaseDatabase.getInstance();
                peripheralRef = database.getReference(activationId).child(device_id).child("peripheral_settings");
                PeripheralSettings peripheralSettings = buildPeripheralSettings(context);
                // setValue replaces the whole peripheral_settings node, so any field this object
                // does not carry is removed there.
                peripheralRef.setValue(peripheralSettings);
                HomeActivity.startCloudSync(this.context);
            }
        }
    }
    }
}
