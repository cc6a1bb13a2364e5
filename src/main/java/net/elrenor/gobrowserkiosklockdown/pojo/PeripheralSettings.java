/*
 * Holds three boolean switches for the Wi-Fi, Bluetooth and mobile-data settings, plus free-text
 * status strings for Wi-Fi and Bluetooth, all reachable through public fields and accessors. Three
 * constructors cover empty, flags-only and flags-with-status creation.
 */
package net.elrenor.gobrowserkiosklockdown.pojo;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

@IgnoreExtraProperties
public class PeripheralSettings implements Serializable {
    public boolean wifiSettings = false,bluetoothSettings=false,mobileDataSettings = false;
    /**
     * Both status strings start empty rather than null, so after the no-arg or three-argument
     * constructor they read as "".
     */
    public String wifiStatus = "",bluetoothStatus="";

    public PeripheralSettings(){

    }

    public String getBluetoothStatus() {
        return bluetoothStatus;
    }

    public String getWifiStatus() {
        return wifiStatus;
    }

    public boolean isBluetoothSettings() {
        return bluetoothSettings;
    }

    public boolean isMobileDataSettings() {
        return mobileDataSettings;
    }

    public boolean isWifiSettings() {
        return wifiSettings;
    }

    public void setBluetoothSettings(boolean bluetoothSettings) {
        this.bluetoothSettings = bluetoothSettings;
    }

    public void setBluetoothStatus(String bluetoothStatus) {
        this.bluetoothStatus = bluetoothStatus;
    }

    public void setMobileDataSettings(boolean mobileDataSettings) {
        this.mobileDataSettings = mobileDataSettings;
    }

    public void setWifiSettings(boolean wifiSettings) {
        this.wifiSettings = wifiSettings;
    }

    public void setWifiStatus(String wifiStatus) {
        this.wifiStatus = wifiStatus;
    }
    /**
     * Sets only the three flags; wifiStatus and bluetoothStatus keep their empty-string initial
     * values.
     */
    public PeripheralSettings(boolean wifiSettings,boolean bluetoothSettings,boolean mobileDataSettings){
        this.wifiSettings = wifiSettings;
        this.bluetoothSettings = bluetoothSettings;
        this.mobileDataSettings = mobileDataSettings;
    }
    /**
     * Argument order is Wi-Fi, Bluetooth, mobile data, then Wi-Fi status and Bluetooth status;
     * neighbouring arguments of the same type can be swapped without a compile error.
     */
    public PeripheralSettings(boolean wifiSettings,boolean bluetoothSettings,boolean mobileDataSettings,String wifiStatus,String bluetoothStatus){
        this.wifiSettings = wifiSettings;
        this.bluetoothSettings = bluetoothSettings;
        this.mobileDataSettings = mobileDataSettings;
        this.wifiStatus = wifiStatus;
        this.bluetoothStatus = bluetoothStatus;
    }
}
