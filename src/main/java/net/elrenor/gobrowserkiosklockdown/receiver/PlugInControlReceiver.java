/*
 * Locks the screen at once through DevicePolicyManager for any broadcast it receives, whatever the
 * action, and works only while the app is an active device admin.
 */
package net.elrenor.gobrowserkiosklockdown.receiver;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlugInControlReceiver extends BroadcastReceiver {
    DevicePolicyManager devicePolicyManager;
    @Override
    public void onReceive(Context context, Intent intent) {
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        devicePolicyManager.lockNow();
    }
}
