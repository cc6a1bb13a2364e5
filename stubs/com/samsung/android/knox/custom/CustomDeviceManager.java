// Stand-in for the Samsung Knox Customization SDK's CustomDeviceManager (part of Samsung devices, not served by
// any registry). Only the members the app calls.
package com.samsung.android.knox.custom;

public class CustomDeviceManager {
    private static final CustomDeviceManager INSTANCE = new CustomDeviceManager();
    private final ProKioskManager proKioskManager = new ProKioskManager();

    public static CustomDeviceManager getInstance() {
        return INSTANCE;
    }

    public ProKioskManager getProKioskManager() {
        return proKioskManager;
    }
}
