// Stand-in for the Samsung Knox SDK's KnoxEnterpriseLicenseManager (part of Samsung devices, not served by any
// registry). Activating or deactivating a key needs Samsung's licence server, which can't be had here: every
// request is refused, answered as the SDK answers, with the KNOX_LICENSE_STATUS broadcast to the app carrying
// a non-zero error code (no key given: null params; else: network disconnected). Only the members the app calls.
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

public class KnoxEnterpriseLicenseManager {
    public static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";
    public static final String EXTRA_LICENSE_ERROR_CODE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE";
    public static final String EXTRA_LICENSE_RESULT_TYPE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE";
    public static final String EXTRA_LICENSE_STATUS = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS";
    public static final int ERROR_NULL_PARAMS = 101;
    public static final int ERROR_NETWORK_DISCONNECTED = 501;
    public static final int LICENSE_RESULT_TYPE_ACTIVATION = 800;
    public static final int LICENSE_RESULT_TYPE_DEACTIVATION = 802;

    private final Context context;

    private KnoxEnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return new KnoxEnterpriseLicenseManager(context.getApplicationContext());
    }

    public void activateLicense(String licenseKey) {
        refuse(licenseKey, LICENSE_RESULT_TYPE_ACTIVATION);
    }

    public void deActivateLicense(String licenseKey) {
        refuse(licenseKey, LICENSE_RESULT_TYPE_DEACTIVATION);
    }

    private void refuse(String licenseKey, int resultType) {
        Intent intent = new Intent(ACTION_LICENSE_STATUS);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_LICENSE_ERROR_CODE,
                licenseKey == null || licenseKey.isEmpty() ? ERROR_NULL_PARAMS : ERROR_NETWORK_DISCONNECTED);
        intent.putExtra(EXTRA_LICENSE_RESULT_TYPE, resultType);
        intent.putExtra(EXTRA_LICENSE_STATUS, "fail");
        context.sendBroadcast(intent);
    }
}
