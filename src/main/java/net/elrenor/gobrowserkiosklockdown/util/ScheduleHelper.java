package net.elrenor.gobrowserkiosklockdown.util;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import net.elrenor.gobrowserkiosklockdown.receiver.AdminReceiver;

/**
 * Runs the scheduled reboot through Android's own API.
 */
public class ScheduleHelper {

    private static final String TAG = "ScheduleHelper";

    /**
     * As device owner the app reboots through DevicePolicyManager with its admin component;
     * otherwise it asks PowerManager, which only a system-signed build is allowed to do. A refusal
     * is logged and nothing else happens.
     */
    public static void runScheduledTask(Context context) {
        try {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && devicePolicyManager != null
                    && devicePolicyManager.isDeviceOwnerApp(context.getPackageName())) {
                devicePolicyManager.reboot(new ComponentName(context, AdminReceiver.class));
            } else {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                powerManager.reboot(null);
            }
        } catch (SecurityException e) {
            Log.e(TAG, "runScheduledTask: reboot not allowed: " + e.getMessage());
        }
    }
}
