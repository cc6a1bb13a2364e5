/*
 * Holds Samsung Knox restriction switches (home screen, safe mode, factory reset, USB, recent
 * apps, multi-user, OTA updates, SD card, power-off, app install and uninstall, status bar) as
 * public booleans with bean accessors, all starting false. Construction needs a Context and fills
 * two values from the environment: whether the manufacturer string is Samsung, and whether the
 * stored enableKnox setting is on. The other switches stay false until setters or direct field
 * writes change them.
 */
package net.elrenor.gobrowserkiosklockdown.pojo;

import android.content.Context;
import android.os.Build;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

import net.elrenor.gobrowserkiosklockdown.util.AppUtils;

@IgnoreExtraProperties
public class SamsungKNOX implements Serializable {

    public boolean isSamsungDevice= false,disableOtherHomeScreen = false,disableSafeMode = false,disableFactoryReset=false,disableUSB=false,disableRecentApps=false,allowMultiUser=false,disableOTAUpdates=false,disableSDCard=false,disablePowerOff=false,disableAppInstall=false,disableAppUninstall = false;
    /**
     * Declared on its own line but behaves like the flags above, except that the constructor
     * always replaces enableKnox.
     */
    public boolean disableStatusBar = false,enableKnox = false;

    /**
     * This is the only constructor, so every instance needs a Context.
     */
    public SamsungKNOX(Context context){
        // Compares Build.MANUFACTURER ignoring case, so "Samsung" and "SAMSUNG" both match; any
        // other value leaves the flag false.
        if(Build.MANUFACTURER.equalsIgnoreCase("samsung"))
            isSamsungDevice = true;

        // Reads the "enableKnox" setting with false passed as the fallback. The if/else only
        // copies that boolean, so enableKnox ends up equal to the returned value.
        if(!AppUtils.getBooleanSetting(context,"enableKnox",false))
            enableKnox = false;
        else
            enableKnox = true;

    }

    public boolean isAllowMultiUser() {
        return allowMultiUser;
    }

    public boolean isDisableAppInstall() {
        return disableAppInstall;
    }

    public boolean isDisableAppUninstall() {
        return disableAppUninstall;
    }

    public boolean isDisableFactoryReset() {
        return disableFactoryReset;
    }

    public boolean isDisableOTAUpdates() {
        return disableOTAUpdates;
    }

    public boolean isDisableOtherHomeScreen() {
        return disableOtherHomeScreen;
    }

    public boolean isDisablePowerOff() {
        return disablePowerOff;
    }

    public boolean isDisableRecentApps() {
        return disableRecentApps;
    }

    public boolean isDisableSDCard() {
        return disableSDCard;
    }

    public boolean isDisableSafeMode() {
        return disableSafeMode;
    }

    public boolean isDisableStatusBar() {
        return disableStatusBar;
    }

    public boolean isDisableUSB() {
        return disableUSB;
    }

    public boolean isEnableKnox() {
        return enableKnox;
    }

    public boolean isSamsungDevice() {
        return isSamsungDevice;
    }

    public void setAllowMultiUser(boolean allowMultiUser) {
        this.allowMultiUser = allowMultiUser;
    }

    public void setDisableAppInstall(boolean disableAppInstall) {
        this.disableAppInstall = disableAppInstall;
    }

    public void setDisableAppUninstall(boolean disableAppUninstall) {
        this.disableAppUninstall = disableAppUninstall;
    }

    public void setDisableFactoryReset(boolean disableFactoryReset) {
        this.disableFactoryReset = disableFactoryReset;
    }

    public void setDisableOTAUpdates(boolean disableOTAUpdates) {
        this.disableOTAUpdates = disableOTAUpdates;
    }

    public void setDisableOtherHomeScreen(boolean disableOtherHomeScreen) {
        this.disableOtherHomeScreen = disableOtherHomeScreen;
    }

    public void setDisablePowerOff(boolean disablePowerOff) {
        this.disablePowerOff = disablePowerOff;
    }

    public void setDisableRecentApps(boolean disableRecentApps) {
        this.disableRecentApps = disableRecentApps;
    }

    public void setDisableSDCard(boolean disableSDCard) {
        this.disableSDCard = disableSDCard;
    }

    public void setDisableSafeMode(boolean disableSafeMode) {
        this.disableSafeMode = disableSafeMode;
    }

    public void setDisableStatusBar(boolean disableStatusBar) {
        this.disableStatusBar = disableStatusBar;
    }

    public void setDisableUSB(boolean disableUSB) {
        this.disableUSB = disableUSB;
    }

    public void setEnableKnox(boolean enableKnox) {
        this.enableKnox = enableKnox;
    }

    /**
     * The setter name drops the field's "is" prefix, so the accessors expose a property named
     * samsungDevice while the public field is named isSamsungDevice.
     */
    public void setSamsungDevice(boolean samsungDevice) {
        isSamsungDevice = samsungDevice;
    }
}
