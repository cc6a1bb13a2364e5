// Stand-in for the Samsung Knox SDK's EnterpriseLicenseManager, the backwards-compatible key (part of Samsung
// devices, not served by any registry). Activating a key needs Samsung's licence server, which can't be had
// here: every request is refused, answered as the SDK answers, with the LICENSE_STATUS broadcast to the app
// carrying a non-zero error code (no key given: null params; else: network disconnected). Only the members the
// app calls.
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

public class EnterpriseLicenseManager {
    public static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.LICENSE_STATUS";
    public static final String EXTRA_LICENSE_ERROR_CODE = "com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE";
    public static final String EXTRA_LICENSE_RESULT_TYPE = "com.samsung.android.knox.intent.extra.LICENSE_RESULT_TYPE";
    public static final String EXTRA_LICENSE_STATUS = "com.samsung.android.knox.intent.extra.LICENSE_STATUS";
    public static final int ERROR_NULL_PARAMS = 101;
    public static final int ERROR_NETWORK_DISCONNECTED = 501;
    public static final int LICENSE_RESULT_TYPE_ACTIVATION = 800;

    private final Context context;

    private EnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        return new EnterpriseLicenseManager(context.getApplicationContext());
    }

    public void activateLicense(String licenseKey) {
        Intent intent = new Intent(ACTION_LICENSE_STATUS);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_LICENSE_ERROR_CODE,
                licenseKey == null || licenseKey.isEmpty() ? ERROR_NULL_PARAMS : ERROR_NETWORK_DISCONNECTED);
        intent.putExtra(EXTRA_LICENSE_RESULT_TYPE, LICENSE_RESULT_TYPE_ACTIVATION);
        intent.putExtra(EXTRA_LICENSE_STATUS, "fail");
        context.sendBroadcast(intent);
    }
}
