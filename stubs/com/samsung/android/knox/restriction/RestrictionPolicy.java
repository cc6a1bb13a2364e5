// Stand-in for the Samsung Knox SDK's RestrictionPolicy (part of Samsung devices, not served by any registry):
// records each restriction it is given (true = allowed / available). Only the members the app calls, and a
// getter for each.
package com.samsung.android.knox.restriction;

/**
 * Every setter here only stores the flag and returns true, with no permission check and no effect
 * on the device, unlike Knox, where a caller without the required Knox permission gets a
 * SecurityException.
 */
public class RestrictionPolicy {
    private boolean factoryResetAllowed = true;
    private boolean otaUpgradeAllowed = true;
    private boolean powerOffAllowed = true;
    private boolean safeModeAllowed = true;
    private boolean usbKiesAvailable = true;
    private boolean sdCardEnabled = true;
    private boolean usbMassStorageEnabled = true;
    private boolean usbMediaPlayerAvailable = true;
    private boolean usbHostStorageAllowed = true;

    public boolean allowFactoryReset(boolean allow) {
        factoryResetAllowed = allow;
        return true;
    }

    public boolean isFactoryResetAllowed() {
        return factoryResetAllowed;
    }

    public boolean allowOTAUpgrade(boolean allow) {
        otaUpgradeAllowed = allow;
        return true;
    }

    public boolean isOTAUpgradeAllowed() {
        return otaUpgradeAllowed;
    }

    public boolean allowPowerOff(boolean allow) {
        powerOffAllowed = allow;
        return true;
    }

    public boolean isPowerOffAllowed() {
        return powerOffAllowed;
    }

    public boolean allowSafeMode(boolean allow) {
        safeModeAllowed = allow;
        return true;
    }

    public boolean isSafeModeAllowed() {
        return safeModeAllowed;
    }

    public boolean setUsbKiesAvailability(boolean enable) {
        usbKiesAvailable = enable;
        return true;
    }

    public boolean isUsbKiesAvailable() {
        return usbKiesAvailable;
    }

    public boolean setSdCardState(boolean enable) {
        sdCardEnabled = enable;
        return true;
    }

    public boolean isSdCardEnabled() {
        return sdCardEnabled;
    }

    public boolean setUsbMassStorage(boolean enable) {
        usbMassStorageEnabled = enable;
        return true;
    }

    public boolean isUsbMassStorageEnabled() {
        return usbMassStorageEnabled;
    }

    public boolean setUsbMediaPlayerAvailability(boolean enable) {
        usbMediaPlayerAvailable = enable;
        return true;
    }

    public boolean isUsbMediaPlayerAvailable() {
        return usbMediaPlayerAvailable;
    }

    public boolean allowUsbHostStorage(boolean allow) {
        usbHostStorageAllowed = allow;
        return true;
    }

    public boolean isUsbHostStorageAllowed() {
        return usbHostStorageAllowed;
    }
}
