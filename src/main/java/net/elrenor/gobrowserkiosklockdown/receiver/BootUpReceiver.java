/*
 * Runs startup work for the kiosk when the device finishes booting. On the boot-completed action
 * it marks the boot in PreferenceStore and starts cloud sync through HomeActivity. When an
 * activation expiry date is stored and single-URL mode is on, it also starts ExpService. For every
 * broadcast, boot or not, it then reads the exit flag from the "app_setting" preferences and logs
 * it.
 */
package net.elrenor.gobrowserkiosklockdown.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import net.elrenor.gobrowserkiosklockdown.HomeActivity;
import net.elrenor.gobrowserkiosklockdown.R;
import net.elrenor.gobrowserkiosklockdown.WebViewActivity;
import net.elrenor.gobrowserkiosklockdown.services.ExpService;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.PreferenceStore;

public class BootUpReceiver extends BroadcastReceiver {
    /**
     * Static, so every receiver instance shares it; each onReceive reassigns it before reading.
     */
    private static SharedPreferences prefs;

    private String logTag;
    Context context;
    String websiteAddress;
    String elrenorId;
    String subdomainName;

    public BootUpReceiver() {
        // handleMessage reads context, websiteAddress, elrenorId and subdomainName from fields,
        // and context is assigned only in onReceive.
        new Handler(){
            @Override
            public void handleMessage(Message msg) {
                PackageManager manager = context.getPackageManager();

                try {
                    // msg.obj.toString() throws when obj is null, which the catch below absorbs
                    // without starting anything.
                    String pkgName=msg.obj.toString();
                    Intent homeIntent = new Intent(context, WebViewActivity.class);
                    homeIntent.putExtra("www.elrenor.net",websiteAddress);
                    homeIntent.putExtra("elrenor",elrenorId);
                    homeIntent.putExtra("subdomain",subdomainName);
                    // A context that is not an Activity can only start an activity with
                    // FLAG_ACTIVITY_NEW_TASK.
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(homeIntent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        logTag = BootUpReceiver.class.getSimpleName();
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        // Saved in the field so the constructor's handler and later steps see the same context.
        this.context = context;
        // Only the boot-completed action runs the startup work; any other action skips straight to
        // the preference read and log.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {

            PreferenceStore.getInstance(this.context).setBootCompleted(true);


            HomeActivity.startCloudSync(this.context);

            try {
                // An empty default means no stored expiry date, and both a null and a blank value
                // skip starting ExpService.
                String exp_date = AppUtils.getStringSetting(this.context, "activation_expire_date", "");
                if(exp_date!=null && !exp_date.trim().isEmpty()) {
                    boolean isSingleMode = AppUtils.getBooleanSetting(this.context, "singleurlmode", false);
                    if (isSingleMode) {
                        Intent mainIntent = new Intent(this.context, ExpService.class);
                        this.context.startService(mainIntent);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // MODE_PRIVATE limits the file to this app's user ID.
        prefs = context.getSharedPreferences("app_setting", Context.MODE_PRIVATE);
        boolean isAppDisable = prefs.getBoolean(context.getString(R.string.pref_keyvalue_exit), false);

        Log.i(logTag, "isAppDisable  [" + isAppDisable + "]");
    }
}
