/*
 * Enforces the stored Wi-Fi preference on every broadcast it receives. It turns Wi-Fi on for the
 * always-on value and off for the always-off value. The don't-care value, or any other value,
 * leaves Wi-Fi as it is.
 */
package net.elrenor.gobrowserkiosklockdown.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import net.elrenor.gobrowserkiosklockdown.R;
import net.elrenor.gobrowserkiosklockdown.util.PreferenceStore;

public class WifiStateReceiver extends BroadcastReceiver {

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        // Uses the application context, and returns without doing anything if no WifiManager is
        // available.
        WifiManager wifi_manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifi_manager==null)
            return;

        boolean wifiEnabled = wifi_manager.isWifiEnabled();
        String wifiPreference = PreferenceStore.getInstance(context).getWifiStatus();
        // Compared case-insensitively against string resources, so the stored status must match
        // one of those texts.
        if(wifiPreference.equalsIgnoreCase(context.getString(R.string.pref_summary_always_on)))
        {
            // setWifiEnabled is called only when the current state differs from the wanted one.
            if(!wifiEnabled) wifi_manager.setWifiEnabled(true);
        }
        else if(wifiPreference.equalsIgnoreCase(context.getString(R.string.pref_summary_always_off)))
        {
            if(wifiEnabled) wifi_manager.setWifiEnabled(false);
        }
        else if(wifiPreference.equalsIgnoreCase(context.getString(R.string.pref_summary_dont_care)))
        {

        }
    }
}
