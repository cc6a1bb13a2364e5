package net.elrenor.gobrowserkiosklockdown.receiver;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin component of the app (policies in xml/device_admin). The screens only activate and
 * remove it through DevicePolicyManager with this class's ComponentName; it needs no callbacks.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
