// Stand-in for the Samsung Knox SDK's EnterpriseDeviceManager (the Knox SDK is part of Samsung devices and is
// not served by any registry). It plays the device: each policy object is kept for the process, so what a call
// sets is what a later getter returns. Only the members the app calls.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.multiuser.MultiUserManager;
import com.samsung.android.knox.restriction.RestrictionPolicy;

public class EnterpriseDeviceManager {
    /** Knox API level this stand-in reports (a Knox 3.x device; 22 and up needs no backwards-compatible key). */
    private static final int API_LEVEL = 33;
    private static final EnterpriseDeviceManager INSTANCE = new EnterpriseDeviceManager();

    private final ApplicationPolicy applicationPolicy = new ApplicationPolicy();
    private final KioskMode kioskMode = new KioskMode();
    private final MultiUserManager multiUserManager = new MultiUserManager();
    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();

    public static int getAPILevel() {
        return API_LEVEL;
    }

    public static EnterpriseDeviceManager getInstance(Context context) {
        return INSTANCE;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }

    public KioskMode getKioskMode() {
        return kioskMode;
    }

    public MultiUserManager getMultiUserManager() {
        return multiUserManager;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }
}
