/*
 * Uploads a snapshot of this device to Firebase Realtime Database when the DEVICE_DETAILS action
 * arrives, if an activation code and device id are stored. It writes four nodes under
 * activationId/deviceId-mac: device details, Samsung KNOX data, peripheral settings, and hardware
 * keys nested inside the KNOX node, then starts cloud sync. onReceive has to set context and
 * packageManager before buildDeviceDetails runs, because that method reads both fields. The
 * builders gather values from AppUtils, PreferenceStore, GPSTracker and DatabaseManager.
 */
package net.elrenor.gobrowserkiosklockdown.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Log;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import net.elrenor.gobrowserkiosklockdown.HomeActivity;
import net.elrenor.gobrowserkiosklockdown.database.DatabaseManager;
import net.elrenor.gobrowserkiosklockdown.pojo.DeviceDetailsRealtimeDB;
import net.elrenor.gobrowserkiosklockdown.pojo.HardwareKeys;
import net.elrenor.gobrowserkiosklockdown.pojo.PeripheralSettings;
import net.elrenor.gobrowserkiosklockdown.pojo.SamsungKNOX;
import net.elrenor.gobrowserkiosklockdown.services.GPSTracker;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.PreferenceStore;

public class SendDeviceDetails extends BroadcastReceiver {
    FirebaseDatabase database;
    /**
     * hardwareKeysRef is derived from samsungKnoxRef, so its path lives inside the samsung_knox
     * node.
     */
    DatabaseReference deviceDetailsRef,samsungKnoxRef,hardwareKeysRef,peripheralSettingsRef;
    Context context;
    /**
     * Stays null until onReceive handles the DEVICE_DETAILS action; buildDeviceDetails fails
     * inside its try without it and returns an empty object.
     */
    private PackageManager packageManager = null;
    private HardwareKeys buildHardwareKeys()
    {
        return new HardwareKeys();
    }

    private SamsungKNOX buildSamsungKnox(Context applicationContext)
    {
        return new SamsungKNOX(applicationContext);
    }

    /**
     * All setters run after the data is collected, so an exception anywhere before them returns an
     * object with no fields set, and a later exception returns one that is only partly filled.
     */
    public DeviceDetailsRealtimeDB buildDeviceDetails(Context applicationContext)
    {
        DeviceDetailsRealtimeDB deviceDetails = new DeviceDetailsRealtimeDB();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(applicationContext.getPackageName(), 0);
            WifiManager wifiManager = (WifiManager) applicationContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String ipAddress = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());

            String deviceName = Build.MODEL;
            String deviceId="";
            String imei="";
            String macAddress=AppUtils.getDeviceMacId(applicationContext);
            // versionCode, not the version name, is reported as the app version.
            String appVersion=String.valueOf(packageInfo.versionCode);
            String wifiSignal=String.valueOf(AppUtils.getWifiSignalPercent(applicationContext));
            String operatingSystem= AppUtils.getAndroidVersionName();
            String mobileNetworkName=AppUtils.getNetworkOperatorName(applicationContext);
            String wifiName=AppUtils.getWifiSsid(applicationContext);
            String batteryPercentage=String.valueOf(AppUtils.getBatteryLevel(applicationContext));
            String totalMemory=AppUtils.getTotalStorageSize();
            String availableMemoryStorage=AppUtils.getAvailableStorage();
            GPSTracker gpsTracker = new GPSTracker(applicationContext);
            // Stays 0.0 unless GPSTracker can get a location and both coordinates are nonzero, so
            // a fix with either coordinate exactly 0 is reported as 0.0, 0.0.
            double latitude=0.0;
            double longitude=0.0;
            String hardware = Build.HARDWARE;
            if(gpsTracker.canGetLocation()) {
                if (gpsTracker.getLatitude() != 0.0 && gpsTracker.getLongitude() != 0.0) {
                    latitude = gpsTracker.getLatitude();
                    longitude = gpsTracker.getLongitude();
                }
            }
            String admin_password="";
            // Opens the database on the receiver's stored context, not the method argument; open
            // and close bracket the single getPassword read.
            DatabaseManager databaseManager=new DatabaseManager(this.context);
            databaseManager.open();
            admin_password = databaseManager.getPassword();
            databaseManager.close();
            deviceDetails.setDeviceName(deviceName);
            deviceDetails.setOperatingSystem(operatingSystem);
            deviceDetails.setAppVersion(appVersion);
            deviceDetails.setMacAddress(macAddress);
            deviceDetails.setIpAddress(ipAddress);
            deviceDetails.setWifiSignal(wifiSignal);
            deviceDetails.setWifiName(wifiName);
            deviceDetails.setMobileNetworkName(mobileNetworkName);
            // The mobile signal is always reported as AppUtils.STATUS_UNKNOWN.
            deviceDetails.setMobileNetworkSignal(String.valueOf(AppUtils.STATUS_UNKNOWN));
            deviceDetails.setBatteryPercentage(batteryPercentage);
            deviceDetails.setTotalMemoryStorage(totalMemory);
            deviceDetails.setAvailableMemoryStorage(availableMemoryStorage);
            deviceDetails.setLocationLatitude(String.valueOf(latitude));
            deviceDetails.setLocationLongitude(String.valueOf(longitude));
            //for device ID
            deviceId = AppUtils.getStringSetting(applicationContext,"device_token","");
            deviceDetails.setDeviceId(deviceId);
            //for imei
            imei = AppUtils.getImei(applicationContext);
            deviceDetails.setImei(imei);
            //for current Date
            String date = AppUtils.getCurrentTime();
            deviceDetails.setDate(date);

            //for current admin password
            deviceDetails.setAdminPassword(admin_password);

            // details for hardware
            deviceDetails.setHardware(hardware);
            // Every successful build marks the device "Online"; nothing here writes any other
            // status.
            deviceDetails.setDeviceStatus("Online");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceDetails;
    }

    /**
     * Each if/else copies a boolean setting, defaulting to false when it is unset, and the Wi-Fi
     * and Bluetooth statuses are the strings PreferenceStore holds. UpdatePeripheralReceiver
     * builds the same object the same way, so both writers produce the same fields.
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
        this.context = context;
        String action = intent.getAction();
        Log.i("sIntentAction==", "onReceive: "+action);
        // The action is matched case-insensitively, and a null action is ignored.
        if (action!=null && action.equalsIgnoreCase("net.elrenor.gobrowserkiosklockdown.DEVICE_DETAILS"))
        {
            packageManager = context.getPackageManager();
            String activationId = AppUtils.getStringSetting(context,"activation_code","");
            Log.i("activationId==", "onReceive: "+activationId);
            if (activationId!=null && !activationId.trim().isEmpty()){
                // The device id and the WLAN MAC are joined with "-" to form the node key; id
                // "abc" and MAC text "m" give "abc-m".
                String device_id = AppUtils.getDeviceId(this.context);
                String mac_address = AppUtils.getWlanMacAddress();
                // A blank device id writes nothing; the MAC part is not checked.
                if(device_id!=null && !device_id.trim().isEmpty()) {
                    database = FirebaseDatabase.getInstance();
                    //deviceDetails
                    deviceDetailsRef = database.getReference(activationId).child(device_id + "-" + mac_address).child("device_details");
                    //samsungKnoxRef
                    samsungKnoxRef = database.getReference(activationId).child(device_id + "-" + mac_address).child("samsung_knox");
                    //peripheralSettingsRef
                    peripheralSettingsRef = database.getReference(activationId).child(device_id + "-" + mac_address).child("peripheral_settings");
                    //hardwareKeysRef
                    hardwareKeysRef = samsungKnoxRef.child("hardware_keys");

                    // keepSynced(true) keeps the local cache of these four paths in sync with the
                    // server even when no listener is attached.
                    deviceDetailsRef.keepSynced(true);
                    samsungKnoxRef.keepSynced(true);
                    peripheralSettingsRef.keepSynced(true);
                    hardwareKeysRef.keepSynced(true);


                    DeviceDetailsRealtimeDB deviceDetails = buildDeviceDetails(context);
                    SamsungKNOX samsungKNOX = buildSamsungKnox(context);
                    PeripheralSettings peripheralSettings = buildPeripheralSettings(context);
                    HardwareKeys hardwareKeys = buildHardwareKeys();

                    // setValue replaces each node completely. Writing hardware_keys after
                    // samsung_knox matters, because the samsung_knox write replaces its whole
                    // subtree, hardware_keys included.
                    deviceDetailsRef.setValue(deviceDetails);
                    peripheralSettingsRef.setValue(peripheralSettings);
                    samsungKnoxRef.setValue(samsungKNOX);
                    hardwareKeysRef.setValue(hardwareKeys);
                    // Called after the four writes are queued; Firebase sends them asynchronously.
                    HomeActivity.startCloudSync(this.context);
                }
            }
        }
    }
}
