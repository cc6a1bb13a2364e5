/*
 * Runs the admin settings screen. onCreate opens the DatabaseManager and fills static fields
 * (context, instance, device-policy handles), then swaps in SettingsFragment, which shows or hides
 * rows by manufacturer, signature flag and upgrade_status and sends every tap through
 * onPreferenceClick. Taps open other screens or run the flows kept here: exit tears down admin,
 * services and the home component; deactivation POSTs with Volley, parses a ResponseBean with Gson
 * and on status 1 wipes license data and stored settings; reset writes the same defaults locally.
 * The static appContext must be set before any dialog or request runs.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import net.elrenor.gobrowserkiosklockdown.database.DatabaseManager;
import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.PreferenceStore;
import net.elrenor.gobrowserkiosklockdown.util.ThemeManager;
import net.elrenor.gobrowserkiosklockdown.pojo.DeviceDetails;
import net.elrenor.gobrowserkiosklockdown.pojo.HardwareKeys;
import net.elrenor.gobrowserkiosklockdown.pojo.ResponseBean;
import net.elrenor.gobrowserkiosklockdown.pojo.SamsungKNOX;
import net.elrenor.gobrowserkiosklockdown.receiver.AdminReceiver;
import net.elrenor.gobrowserkiosklockdown.services.CheckExpireService;
import net.elrenor.gobrowserkiosklockdown.services.ExpService;
import net.elrenor.gobrowserkiosklockdown.services.ExpServiceSingleURL;
import net.elrenor.gobrowserkiosklockdown.services.MonitorLockService;

public class SettingsActivity extends AppCompatActivity {
    private static String logTag = "UserSettings";
    /**
     * Assigned only in SettingsFragment.onCreate, from the "app_setting" file. showExitDialog
     * writes the exit flag through it, so that dialog needs the fragment to have been created
     * first.
     */
    private static SharedPreferences prefs;
    /**
     * Set to the running activity in onCreate. The contact-sales dialog is built on it when reset
     * is tapped on a free device.
     */
    static Activity activity;
    /**
     * Set to this activity in onCreate and read by the static dialogs, the Volley callbacks and
     * the fragment. An AlertDialog needs an activity context to attach its window, so this must
     * hold a live activity when any of them run.
     */
    static Context appContext;
    public static LayoutInflater layoutInflater;
    /**
     * One progress dialog shared by the deactivation and version-check requests. Each request
     * builds a new one before queuing, and its callbacks dismiss whichever instance is current at
     * that moment.
     */
    static ProgressDialog progressDialog;
    /**
     * Set in onCreate. showResetDialog finishes this instance, not the object the method was
     * called on.
     */
    public static SettingsActivity instance = null;
    /**
     * Filled in onCreate together with adminComponent. The scheduling row, its explanation dialog
     * and onActivityResult all call isAdminActive with these two, so both must be set before the
     * fragment gets a tap.
     */
    public static DevicePolicyManager devicePolicyManager;
    public static ComponentName adminComponent;
    public ActionBar actionBar;

    /**
     * Created and opened in onCreate. The deactivation and reset flows reopen it if it was closed,
     * then reset the password and clear the websites, link settings and admin messages.
     */
    protected static DatabaseManager kioskController;

    public static String[] requiredPermissions = {"android.permission.READ_PHONE_STATE", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.GET_ACCOUNTS", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.RECORD_AUDIO", "android.permission.CAMERA"};

    /**
     * Shows a non-cancelable confirmation; only the positive button does work. That listener runs
     * the whole teardown inside one try block, so an exception at any step prints the trace and
     * skips every step after it, including the stored exit flag and the home launch.
     */
    public static void showExitDialog(final Context context) {
        Log.i(logTag, "Launch Dialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Title text is hard-coded, while the message comes from string resources.
        builder.setTitle("Exit GoBrowser");
        builder.setMessage(context.getString(R.string.exit_dialog_msg));
        builder.setCancelable(false);
        // Cancel only closes the dialog; nothing in the kiosk state changes.
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.setPositiveButton(R.string.exit_gokiosk,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {

                            // Device admin is dropped first. The ternary makes the check false
                            // when the service is null, and removeActiveAdmin runs only while the
                            // admin is active, so an inactive admin is left alone.
                            DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                            ComponentName mAdminName = new ComponentName(context, AdminReceiver.class);

                            if (mDPM != null ? mDPM.isAdminActive(mAdminName) : false) {
                                mDPM.removeActiveAdmin(new ComponentName(context, AdminReceiver.class));
                            }
                            // Passing false to applyKnoxFlags is the exit path's call to lift the
                            // Knox flags; the flags themselves live in
                            // ActivitySamsungKnoxSettings.
                            ActivitySamsungKnoxSettings.applyKnoxFlags(false, context);
                            // Each of the three services is stopped only when isServiceRunning
                            // finds its class among the running services.
                            if (isServiceRunning(ExpService.class, context))
                                context.stopService(new Intent(context, ExpService.class));
                            if (isServiceRunning(CheckExpireService.class, context))
                                context.stopService(new Intent(context, CheckExpireService.class));

                            if (isServiceRunning(ExpServiceSingleURL.class, context))
                                context.stopService(new Intent(context, ExpServiceSingleURL.class));

                            // The Knox listeners are removed before any Knox node is rewritten
                            // below.
                            ActivitySamsungKnoxSettings.SamsungKnoxPreferences.removeKnoxListeners();

                            // The activation code is read through the static appContext, not the
                            // context argument, so this step also depends on onCreate having run.
                            String strActivationCode = AppUtils.getStringSetting(appContext, "activation_code", "");
                            FirebaseDatabase database = FirebaseDatabase.getInstance();

                            // The Knox and hardware-key nodes are overwritten with freshly built
                            // SamsungKNOX and HardwareKeys objects only when all five conditions
                            // hold: a non-blank code, a non-blank device id, upgrade_status "1", a
                            // SIGNATURE_INVALID flag and is_subscribe 1. Example: code ABC and id
                            // 123 write to ABC/123-<mac>/samsung_knox and to its hardware_keys
                            // child.
                            if (strActivationCode != null && !strActivationCode.trim().isEmpty()) {
                                String imeiId = AppUtils.getDeviceId(context);
                                String macId = AppUtils.getWlanMacAddress();
                                if (imeiId != null && !imeiId.trim().isEmpty()) {
                                    if (AppUtils.getStringSetting(appContext, "upgrade_status", "0").equalsIgnoreCase("1")) {
                                        int flag = AppUtils.checkSignature(appContext);
                                        if (flag == AppUtils.SIGNATURE_INVALID) {
                                            boolean isSubscribed = (AppUtils.getIntSetting(appContext, "is_subscribe", 0) == 1);
                                            if (isSubscribed) {
                                                DatabaseReference ref = database.getReference(strActivationCode).child(imeiId + "-" + macId).child("samsung_knox");
                                                DatabaseReference hardKeyRef = ref.child("hardware_keys");
                                                SamsungKNOX knox = new SamsungKNOX(context);
                                                HardwareKeys keys = new HardwareKeys();
                                                ref.setValue(knox);
                                                hardKeyRef.setValue(keys);
                                            }
                                        }
                                    }
                                }
                            }
                            // The overlay is removed, then the exit flag is written with commit.
                            // commit writes synchronously, and the process is ended a few steps
                            // later, so an asynchronous apply could be cut off before reaching
                            // disk.
                            HomeActivity.removeOverlayView(context);
                            SettingsActivity.prefs.edit().putBoolean(context.getString(R.string.pref_keyvalue_exit), true).commit();

                            PackageManager pm = context.getPackageManager();
                            // Disabling the HomeActivity component and clearing this package's
                            // preferred activities stop this app from answering the home action.
                            // The home intent that follows then goes to another launcher.
                            pm.setComponentEnabledSetting(new ComponentName(context, HomeActivity.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

                            pm.clearPackagePreferredActivities(context.getPackageName());
                            Log.i("FireBase", "Exit Key User Setting [" + prefs.getBoolean(context.getString(R.string.pref_keyvalue_exit), false) + " ]");

                            // The home intent carries FLAG_ACTIVITY_NEW_TASK because the passed
                            // context need not be an activity.
                            Intent startIntent = new Intent(Intent.ACTION_MAIN);
                            startIntent.addCategory(Intent.CATEGORY_HOME);
                            startIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(startIntent);
                            // The lock monitor is stopped after the home screen is launched.
                            context.stopService(new Intent(context, MonitorLockService.class));

                            // The onboarding screen is finished only when its static instance is
                            // set. System.exit ends the whole process once the flag is saved.
                            if (OnboardActivity.instance != null)
                                OnboardActivity.finishOnboarding();

                            PreferenceStore.getInstance(appContext).setWebLaunchFirstTime(true);
                            dialog.dismiss();
                            System.exit(0);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Holds the preference rows that a successful deactivation updates. It is a non-static inner
     * class, so callers first need a SettingsActivity object and build it with new
     * SettingsActivity().new DeactivationHelper(...).
     */
    private class DeactivationHelper {

        Preference peripheralPref;
        Preference changePasswordPref;
        Preference deactivatePref;
        Preference upgradePref;
        Preference schedulingPref;


        /**
         * The chatPref argument is accepted but not stored. The scheduling row is disabled at
         * construction, before any server reply arrives.
         */
        private DeactivationHelper(Preference peripheralPref, Preference changePasswordPref, Preference deactivatePref, Preference upgradePref, CheckBoxPreference chatPref, Preference schedulingPref) {
            this.peripheralPref = peripheralPref;
            this.changePasswordPref = changePasswordPref;
            this.deactivatePref = deactivatePref;
            this.upgradePref = upgradePref;
            this.schedulingPref = schedulingPref;
            this.schedulingPref.setEnabled(false);
        }

        /**
         * Queues the deactivation request, then calls resetActivation right away. The sync reset
         * therefore happens whether the server later reports success, failure or a network error.
         */
        public void run() {
            deactivateDevice(peripheralPref, changePasswordPref, deactivatePref, upgradePref, schedulingPref);
            FirebaseSettingsSync.getInstance().resetActivation();
        }
    }

    // Deactivates the device license on the server and resets all settings on success
    private void deactivateDevice(final Preference peripheralPref, final Preference changePasswordPref, final Preference deactivatePref, final Preference upgradePref, final Preference schedulingPref) {
        final String activationCode = AppUtils.getStringSetting(appContext, "activation_code", "");
        final DeviceDetails mDeviceDetails = AppUtils.getDeviceDetails(SettingsActivity.appContext);
        // Volley delivers both callbacks on the main thread. Each one dismisses the shared
        // progress dialog before doing anything else.
        StringRequest stringrequest = new StringRequest(Request.Method.POST, AppUtils.SERVER_URL + "deactive_device.php", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                // isShowing guards the dismiss, and the try block keeps a dismiss on a closed
                // window from stopping the parse.
                if (progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // The reply is parsed into a ResponseBean. A null result, such as from an
                    // empty body, leads to the failure dialog below. A malformed body makes Gson
                    // throw, and the outer catch only prints the trace, so no message appears.
                    ResponseBean mResponseBean = new Gson().fromJson(response, ResponseBean.class);
                    if (mResponseBean != null) {
                        Log.i(logTag, mResponseBean.getStatus() + "Status");
                        // Status 1 is success. Status 0 toasts the server message, and any other
                        // status shows it in a dialog.
                        if (mResponseBean.getStatus() == 1) {
                            // The Firebase removal runs before activation_code is cleared further
                            // down, because the node path is built from the stored code. Reversing
                            // the order would lose the code the path needs.
                            String strActivationCode = AppUtils.getStringSetting(appContext, "activation_code", "");
                            String imeiId = AppUtils.getDeviceId(appContext);
                            String macId = AppUtils.getWlanMacAddress();
                            if (imeiId != null && !imeiId.trim().isEmpty()) {
                                boolean isSubscribed = (AppUtils.getIntSetting(appContext, "is_subscribe", 0) == 1);
                                // Firebase is touched only for subscribed devices with a device
                                // id. The node under the code and device id plus MAC is removed, the
                                // database client is taken offline and the Knox listeners are
                                // dropped.
                                if (isSubscribed) {
                                    FirebaseDatabase database = FirebaseDatabase.getInstance();
                                    DatabaseReference ref = database.getReference(strActivationCode).child(imeiId + "-" + macId);
                                    ref.removeValue();
                                    database.goOffline();
                                    ActivitySamsungKnoxSettings.SamsungKnoxPreferences.removeKnoxListeners();
                                }
                            }
                            Log.i(logTag, "Successfully inserted");

                            // Clears the activated-by-code flag, re-arms the first web launch and
                            // ends the grace period. Each step fetches the store again through
                            // getInstance.
                            PreferenceStore prefs = PreferenceStore.getInstance(SettingsActivity.this);
                            prefs.setActByCode(false);


                            PreferenceStore prefss = PreferenceStore.getInstance(appContext);
                            prefss.setWebLaunchFirstTime(true);

                            PreferenceStore prefsss = PreferenceStore.getInstance(appContext);
                            prefsss.setGracePeriod(false);

                            // License fields go back to the unactivated state: status 0, upgrade
                            // "0", blank code and expiry date, and trial status 0.
                            AppUtils.saveIntSetting(appContext, "activation_status", 0);
                            AppUtils.saveStringSetting(appContext, "upgrade_status", "0");
                            AppUtils.saveStringSetting(appContext, "activation_code", "");
                            AppUtils.saveStringSetting(appContext, "activation_expire_date", "");
                            AppUtils.saveIntSetting(appContext, "activation_trail_status", 0);

                            // From here on, the success path writes the same keys and values that
                            // showResetDialog writes; neither list is built from the other.
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "screen_timeout", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "enable_full_screen", false);
                            AppUtils.saveStringSetting(SettingsActivity.appContext, "home_screen_orientation", "System Default Orientation");

                            // The server message may contain HTML, so it is rendered with
                            // Html.fromHtml before the toast shows it.
                            Spanned msg = Html.fromHtml(mResponseBean.getMsg());

                            Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show();
                            // The rows are switched to the free state in place. Any row passed as
                            // null is skipped.
                            if (upgradePref != null) {
                                upgradePref.setTitle("Activate Pro Version");
                                upgradePref.setSummary("Enter Activation Code to Upgrade to Pro Version");
                            }

                            if (peripheralPref != null) {
                                peripheralPref.setEnabled(false);
                                peripheralPref.setSummary("(Pro Feature) Wifi, Bluetooth and Mobile Data");
                            }

                            if (changePasswordPref != null) {
                                changePasswordPref.setEnabled(false);
                                changePasswordPref.setSummary("(Pro Feature) Change Password Required to Enter into Admin Menu");
                            }

                            if (deactivatePref != null) {
                                deactivatePref.setEnabled(false);
                                deactivatePref.setSummary("Product Not Licensed");
                            }
                            if (schedulingPref != null) {
                                schedulingPref.setEnabled(false);
                                schedulingPref.setSummary("Scheduled device sleep and wake up");
                            }

                            // kioskController is static and is opened in onCreate. It is reopened
                            // here if it was closed, because the updates below need an open
                            // database.
                            if (kioskController != null) {
                                if (!kioskController.isOpen()) {
                                    kioskController.open();
                                }
                                kioskController.updatePassword("0000");
                                kioskController.deleteAllWebsites();
                                kioskController.deleteAllLinkSettings();
                                kioskController.deleteAdminMessages();
                            }
                            // The three peripheral toggles are stored under their display labels,
                            // used as keys.
                            String[] permissions = {"Wifi Setting", "Bluetooth Setting", "Mobile Data Setting"};
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, permissions[0], false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, permissions[1], false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, permissions[2], false);

                            // select_setting gets "no_wallpaper" only if upgrade_status reads "1"
                            // at this point; otherwise it gets an empty value.
                            if (AppUtils.getStringSetting(appContext, "upgrade_status", "0").equalsIgnoreCase("1"))
                                AppUtils.saveStringSetting(SettingsActivity.appContext, "select_setting", "no_wallpaper");
                            else
                                AppUtils.saveStringSetting(SettingsActivity.appContext, "select_setting", "");
                            AppUtils.saveStringSetting(SettingsActivity.appContext, "image_path", "");
                            AppUtils.saveStringSetting(SettingsActivity.appContext, "fill_type", "");
                            // The remaining keys are written one at a time. Some take their
                            // defaults from AppUtils constants (DEFAULT_DOWNLOAD_PDF,
                            // DEFAULT_ENABLE_BATTERY and others) rather than literals, so those
                            // defaults change with AppUtils.
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "enable_brandng", true);
                            AppUtils.saveStringSetting(SettingsActivity.appContext, "gobrowser_admin", "GoBrowser");
                            AppUtils.saveIntSetting(SettingsActivity.appContext, "strPrimaryColor", Color.parseColor("#125688"));
                            AppUtils.saveIntSetting(SettingsActivity.appContext, "blocked_status", 5);
                            AppUtils.saveIntSetting(SettingsActivity.appContext, "setting_drawer", 26);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "singleurlmode", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "IdlePageTimeOut", false);
                            AppUtils.saveIntSetting(SettingsActivity.appContext, "timeout", 0);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "fullscreenmode", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "alwayshidetoolbar", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "showtoolbaronswipedown", false);
                            AppUtils.saveStringSetting(SettingsActivity.appContext, "orientation", "Portrait");
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "screensaver", false);
                            AppUtils.saveIntSetting(SettingsActivity.appContext, "screensaver_timeout", 0);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "homeicon", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "showrestartapp", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "clearcookies", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "clearforms", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "reloadonnetworkconnect", false);
                            AppUtils.saveIntSetting(SettingsActivity.appContext, "delayed_load_on_startup", 0);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "enableblacklist", false);
                            AppUtils.saveStringSetting(SettingsActivity.appContext, "black_list_urls", "");
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "downloadpdf", AppUtils.DEFAULT_DOWNLOAD_PDF);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "showtabs", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "addtabs", false);
                            AppUtils.saveIntSetting(SettingsActivity.appContext, "allowed_browser_tabs", 0);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "enable_battery", AppUtils.DEFAULT_ENABLE_BATTERY);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "enable_power_saving", AppUtils.DEFAULT_ENABLE_POWER_SAVING);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "enablebookmarklist", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "hideUrl", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "hideUrl", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "DownloadImage", AppUtils.DEFAULT_DOWNLOAD_IMAGE);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "enableKnox", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "disableOtherHomeScreen", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "disableSafeMode", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "disableFactoryReset", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "disableUSB", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "disableRecentApps", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "allowMultiUser", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "disableOTAUpdates", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "disableStatusBar", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "disableSDCard", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "disablePowerOff", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "disableAppInstall", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "disableAppUninstall", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "schedule_wake_up", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "schedule_sleep", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "schedule_app_restart", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "schedule_always_wakeup", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "schedule_power_disconnect", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "schedule_power_connect", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "schedule_reboot", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "enable_stand_alone_mode", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "showzoomwebpage", false);
                            AppUtils.saveBooleanSetting(SettingsActivity.appContext, "default_web_delete", false);
                            AppUtils.saveIntSetting(SettingsActivity.appContext, "start_once_only", 0);

                        } else if (mResponseBean.getStatus() == 0) {
                            Spanned msg = Html.fromHtml(mResponseBean.getMsg());
                            Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show();
                        } else {
                            Log.i(logTag, "Successfully Not inserted");
                            // Any status other than 0 or 1 shows the server text in a dismissable
                            // dialog.
                            showMessageDialog(mResponseBean.getMsg(), appContext);
                        }

                    } else {
                        // Reached when Gson returns null. The generic failure string is shown
                        // instead of a server message.
                        Log.i(logTag, "Server response null");
                        showMessageDialog(appContext.getString(R.string.message_of_activation_fail_from_server_dialog), appContext);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // A network error or timeout only dismisses the progress dialog. No message is shown
            // and no setting changes.
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("activated_code", activationCode);
                params.put("imei", mDeviceDetails.getImeiId());
                params.put("wifi_mac", mDeviceDetails.getMacId());
                params.put("product_type", "2");
                params.put("os", mDeviceDetails.getMobileOsVersion());

                return params;
            }
        };
        // The progress dialog is indeterminate and non-cancelable, so only one of the two
        // callbacks can close it.
        progressDialog = new ProgressDialog(appContext);
        progressDialog.setMessage("Loading ...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        // A new RequestQueue is created on every call and stopped when its request finishes.
        // DefaultRetryPolicy(0, 0, 1.0f) allows zero retries, so the POST is attempted once.
        RequestQueue queue = Volley.newRequestQueue(appContext);
        stringrequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0f));
        queue.add(stringrequest);
        AppUtils.stopWhenFinished(queue);
    }

    /**
     * Walks every entry ActivityManager reports and compares the fully qualified class name.
     * Returns true on the first match and false when nothing matches or the list is empty. On
     * newer Android versions the list holds only the caller's own services, which covers the
     * services checked here.
     */
    private static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows msg, rendered from HTML, in a cancelable dialog. Its single button is labeled OK and
     * cancels the dialog. context must be an activity for the dialog window to attach.
     */
    public static void showMessageDialog(String msg, Context context) {
        Log.i(logTag, "Launch Dialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(Html.fromHtml(msg));
        builder.setCancelable(true);
        builder.setCancelable(true);
        builder.setNegativeButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Works like showMessageDialog but always uses the static appContext. That lets the
     * version-check callbacks call it without a context of their own.
     */
    public static void showMessage(String msg) {
        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(SettingsActivity.appContext);
        alert.setMessage(Html.fromHtml(msg));
        alert.setCancelable(true);
        alert.setNegativeButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alert.create().show();
    }

    // **********************************
    // Launch Dialog to confirm resetting all settings to defaults
    // **********************************
    public void showResetDialog() {
        // The listener reads only static state (appContext, kioskController, instance). So calling
        // this on a SettingsActivity made with new, as the fragment does, still uses the running
        // screen's context.
        AlertDialog alert = new AlertDialog.Builder(
                appContext)
                .setTitle(
                        appContext.getString(R.string.reset_settings_title))
                .setMessage(
                        appContext.getString(R.string.reset_settings_message))
                .setCancelable(false)
                .setPositiveButton(
                        appContext.getString(R.string.reset),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The dialog is dismissed before the writes begin, so a slow write
                                // does not keep it on screen.
                                dialog.dismiss();

                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "screen_timeout", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "enable_full_screen", false);
                                AppUtils.saveStringSetting(SettingsActivity.appContext, "home_screen_orientation", "System Default Orientation");

                                if (kioskController != null) {
                                    if (!kioskController.isOpen()) {
                                        kioskController.open();
                                    }
                                    kioskController.updatePassword("0000");
                                    kioskController.deleteAllWebsites();
                                    kioskController.deleteAllLinkSettings();
                                    kioskController.deleteAdminMessages();
                                    // Only subscribed devices push the device details and the
                                    // reset password to the server.
                                    if (AppUtils.getIntSetting(appContext, "is_subscribe", 0) == 1) {
                                        HomeActivity.sendDeviceDetails(appContext);
                                        HomeActivity.sendPasswordUpdate(appContext, "0000");

                                    }

                                }
                                String[] permissions = {"Wifi Setting", "Bluetooth Setting", "Mobile Data Setting"};
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, permissions[0], false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, permissions[1], false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, permissions[2], false);
                                // Same wallpaper rule as in the deactivation path: "no_wallpaper"
                                // only while upgrade_status is "1".
                                if (AppUtils.getStringSetting(appContext, "upgrade_status", "0").equalsIgnoreCase("1"))
                                    AppUtils.saveStringSetting(SettingsActivity.appContext, "select_setting", "no_wallpaper");
                                else
                                    AppUtils.saveStringSetting(SettingsActivity.appContext, "select_setting", "");
                                // writeDefaultSettings is triggered partway through the local
                                // writes. What it sends is decided inside FirebaseSettingsSync,
                                // not by the keys saved after it.
                                FirebaseSettingsSync.getInstance().writeDefaultSettings();
                                AppUtils.saveStringSetting(SettingsActivity.appContext, "image_path", "");
                                AppUtils.saveStringSetting(SettingsActivity.appContext, "fill_type", "");
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "enable_brandng", true);
                                AppUtils.saveStringSetting(SettingsActivity.appContext, "gobrowser_admin", "GoBrowser");
                                AppUtils.saveIntSetting(SettingsActivity.appContext, "strPrimaryColor", Color.parseColor("#125688"));
                                AppUtils.saveIntSetting(SettingsActivity.appContext, "blocked_status", 5);
                                AppUtils.saveIntSetting(SettingsActivity.appContext, "setting_drawer", 26);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "singleurlmode", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "IdlePageTimeOut", false);
                                AppUtils.saveIntSetting(SettingsActivity.appContext, "timeout", 0);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "fullscreenmode", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "alwayshidetoolbar", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "showtoolbaronswipedown", false);
                                AppUtils.saveStringSetting(SettingsActivity.appContext, "orientation", "Portrait");
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "screensaver", false);
                                AppUtils.saveIntSetting(SettingsActivity.appContext, "screensaver_timeout", 0);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "homeicon", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "showrestartapp", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "clearcookies", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "clearforms", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "reloadonnetworkconnect", false);
                                AppUtils.saveIntSetting(SettingsActivity.appContext, "delayed_load_on_startup", 0);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "enableblacklist", false);
                                AppUtils.saveStringSetting(SettingsActivity.appContext, "black_list_urls", "");
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "downloadpdf", AppUtils.DEFAULT_DOWNLOAD_PDF);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "showtabs", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "addtabs", false);
                                AppUtils.saveIntSetting(SettingsActivity.appContext, "allowed_browser_tabs", 0);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "enable_battery", AppUtils.DEFAULT_ENABLE_BATTERY);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "enable_power_saving", AppUtils.DEFAULT_ENABLE_POWER_SAVING);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "enablebookmarklist", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "hideUrl", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "hideUrl", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "DownloadImage", AppUtils.DEFAULT_DOWNLOAD_IMAGE);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "enableKnox", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "disableOtherHomeScreen", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "disableSafeMode", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "disableFactoryReset", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "disableUSB", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "disableRecentApps", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "allowMultiUser", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "disableOTAUpdates", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "disableStatusBar", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "disableSDCard", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "disablePowerOff", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "disableAppInstall", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "disableAppUninstall", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "schedule_wake_up", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "schedule_sleep", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "schedule_app_restart", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "schedule_always_wakeup", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "schedule_power_disconnect", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "schedule_power_connect", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "schedule_reboot", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "enable_stand_alone_mode", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "showzoomwebpage", false);
                                AppUtils.saveBooleanSetting(SettingsActivity.appContext, "default_web_delete", false);
                                AppUtils.saveIntSetting(SettingsActivity.appContext, "start_once_only", 0);


                                // After the reset, HomeActivity is started in a new task and the
                                // running settings screen, found through the static instance, is
                                // finished. If instance is null, only the launch happens.
                                Intent i = new Intent(appContext, HomeActivity.class);
                                setResult(RESULT_OK);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                appContext.startActivity(i);


                                Activity act = SettingsActivity.instance;
                                if (act != null) {
                                    act.finish();
                                }

                            }
                        })
                .setNegativeButton(appContext.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Cancel leaves every setting as it was.
                                dialog.dismiss();
                            }
                        }).show();
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Settings Fragment
    // ///////////////////////////////////////////////////////////////////////////////////////////
    @SuppressLint("ValidFragment")
    public static class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

        /**
         * Rows are looked up in onCreate and onResume and shared by the click handler. Several are
         * looked up again on some branches, so a later lookup replaces an earlier one.
         */
        Preference manageWebsitesPref;
        Preference importExportPref;
        Preference upgradePref, changePasswordPref, customizePref,
                resetPref, knoxPref, permissionsPref, supportEmailPref, openSystemSettingPref,
                ratePref, otherGoBrowserPref, exitPref, deactivatePref, checkVersionPref,
                compNamePref, uninstallPref, schedulingPref, peripheralPref;
        PreferenceCategory aboutCategory;
        PreferenceScreen screen;
        /**
         * Static, so the latest lookup is shared across fragment instances. The row is removed
         * from the screen in onCreate but its object is still passed to DeactivationHelper.
         */
        public static CheckBoxPreference chatModePref;
        public boolean isSamsung = false;
        String activationCode;
        FirebaseDatabase database;
        DatabaseReference chatStatusRef;
        ValueEventListener chatStatusListener;
        /**
         * One-shot guard against double taps. Most click branches check it and clear it before
         * launching a screen; onResume and both version-check callbacks set it back to true.
         */
        boolean clickEnabled = true;
        String imeiId, macId;
        /**
         * Read once when the fragment object is created; it decides whether the Knox row stays.
         */
        String manufacturer = Build.MANUFACTURER;

        /**
         * Loads the preference XML, attaches listeners and then sets visibility in three passes:
         * manufacturer decides the Knox row, the signature flag picks between the rate and
         * check-version rows, and upgrade_status picks the pro or free state of the upgrade,
         * peripheral, password, scheduling and deactivate rows. Last, if a code and device id are
         * stored, it listens to Firebase for the chat status.
         */
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.i(logTag, "In Fragment");

            addPreferencesFromResource(R.xml.user_settings);
            // Sets the static prefs that showExitDialog uses. The file name must match the one
            // read by other code that checks the exit flag.
            SettingsActivity.prefs = getActivity().getSharedPreferences("app_setting", Context.MODE_PRIVATE);


            aboutCategory = (PreferenceCategory) findPreference(getString(R.string.pref_category_about));


            // findPreference returns null for a key missing from the XML, and the unguarded calls
            // that follow would then throw. Every key used here must exist in user_settings.
            manageWebsitesPref = findPreference(getString(R.string.pref_key_manage_websites));
            manageWebsitesPref.setOnPreferenceClickListener(this);

            importExportPref = findPreference(getString(R.string.pref_key_import_exportsetting));
            importExportPref.setOnPreferenceClickListener(this);

            otherGoBrowserPref = findPreference(getString(R.string.pref_key_other_gobrowser));
            otherGoBrowserPref.setOnPreferenceClickListener(this);


            ratePref = findPreference(getString(R.string.pref_key_rate_us));
            ratePref.setOnPreferenceClickListener(this);


            // screen is the root the chat, import/export and Knox rows are removed from. The rate
            // and check-version rows are removed from aboutCategory instead.
            screen = (PreferenceScreen) this.findPreference(getString(R.string.pref_key_preference_screen));


            upgradePref = findPreference(getString(R.string.pref_key_upgrade_to_pro));
            upgradePref.setOnPreferenceClickListener(this);

            changePasswordPref = findPreference(getString(R.string.pref_key_change_password));

            customizePref = findPreference(getString(R.string.pref_key_customize_look_feel));
            customizePref.setOnPreferenceClickListener(this);

            resetPref = findPreference(getString(R.string.pref_key_reset_settings));
            resetPref.setOnPreferenceClickListener(this);


            knoxPref = findPreference(getString(R.string.pref_key_samsung_knox_settings));

            schedulingPref = findPreference(getString(R.string.pref_key_scheduling));
            schedulingPref.setEnabled(true);


            // The chat row and the import/export row are taken off the screen, but chatModePref
            // keeps its object and gets a listener.
            chatModePref = (CheckBoxPreference) findPreference(getString(R.string.chat_mode));
            AppUtils.getBooleanSetting(getActivity(), "enable_chat_mode", false);
            screen.removePreference(chatModePref);
            screen.removePreference(importExportPref);

            // Writes enable_chat_mode from the new value and returns false. Returning false tells
            // the framework to leave the checkbox's own state unchanged, so the stored setting is
            // the only record.
            chatModePref .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean chatEnabled = (Boolean) newValue;
                    if(chatEnabled){
                        AppUtils.saveBooleanSetting(getActivity(), "enable_chat_mode", true);
                    }else{
                        AppUtils.saveBooleanSetting(getActivity(), "enable_chat_mode", false);
                    }
                    return false;
                }
            });


            // A blank or non-matching Build.MANUFACTURER removes the Knox row. Only a
            // case-insensitive match on the manufacturer name in the code keeps the row, enables
            // it and gives it a click listener.
            if (manufacturer != null && !manufacturer.trim().isEmpty()) {
                if (manufacturer.equalsIgnoreCase("samsung"))
                    isSamsung = true;
                else {
                    screen.removePreference(knoxPref);
                    isSamsung = false;
                }
            } else {
                isSamsung = false;
                screen.removePreference(knoxPref);
            }

            if (isSamsung) {
                knoxPref.setEnabled(true);
                knoxPref.setOnPreferenceClickListener(this);
                knoxPref.setSummary(getString(R.string.pref_summary_samsung_knox_settings));
            }

            schedulingPref = findPreference(getString(R.string.pref_key_scheduling));
            // The scheduling row is disabled again here; only the pro branch below turns it back
            // on.
            schedulingPref.setEnabled(false);
            schedulingPref.setOnPreferenceClickListener(this);

            permissionsPref = findPreference(getString(R.string.pref_key_setup_gokiosk_permissions));
            permissionsPref.setOnPreferenceClickListener(this);

            checkVersionPref = findPreference(getString(R.string.pref_key_check_for_new_version));
            // Three outcomes. SIGNATURE_VALID keeps the rate row and drops check-version.
            // SIGNATURE_INVALID does the reverse. Any other flag drops the rate row and leaves
            // check-version visible but without a click listener, so taps on it do nothing.
            int signatureFlag = AppUtils.checkSignature(getActivity());
            ratePref = findPreference(getString(R.string.pref_key_rate_us));
            if (signatureFlag == AppUtils.SIGNATURE_VALID) {
                ratePref.setOnPreferenceClickListener(this);
                aboutCategory.removePreference(checkVersionPref);
            } else if (signatureFlag == AppUtils.SIGNATURE_INVALID) {
                aboutCategory.removePreference(ratePref);
                checkVersionPref.setOnPreferenceClickListener(this);
            } else aboutCategory.removePreference(ratePref);
            // Uses exact equals("1"), while other checks use equalsIgnoreCase; for a digit both
            // give the same result.
            boolean isUpgrade = AppUtils.getStringSetting(getActivity(), "upgrade_status", "0").equals("1");

            // Pro branch: peripheral, scheduling and change-password become clickable, and the
            // "(Pro Feature) " prefix is stripped from the peripheral summary. The deactivate row
            // is usable only with SIGNATURE_INVALID; with any other flag it stays disabled with a
            // summary explaining why.
            if (isUpgrade) {
                peripheralPref = findPreference(getString(R.string.pref_key_peripheral_setting));
                peripheralPref.setSummary(getString(R.string.pref_summary_peripheral_settings).replace("(Pro Feature) ", ""));
                peripheralPref.setEnabled(true);
                peripheralPref.setOnPreferenceClickListener(this);
                chatModePref = (CheckBoxPreference) findPreference(getString(R.string.chat_mode));
                schedulingPref = findPreference(getString(R.string.pref_key_scheduling));
                schedulingPref.setEnabled(true);
                schedulingPref.setOnPreferenceClickListener(this);
                changePasswordPref.setEnabled(true);
                changePasswordPref.setOnPreferenceClickListener(this);
                changePasswordPref.setSummary("Change Password Required to Enter into Admin Menu");
                if (signatureFlag == AppUtils.SIGNATURE_INVALID) {
                    String activationCode = AppUtils.getStringSetting(getActivity(), "activation_code", "");
                    upgradePref.setTitle(getString(R.string.pref_upgraded_to_pro));
                    upgradePref.setSummary("License Activated with " + activationCode);
                    deactivatePref = findPreference(getString(R.string.pref_key_deactivate_license));
                    deactivatePref.setOnPreferenceClickListener(this);
                    deactivatePref.setEnabled(true);
                    deactivatePref.setSummary("Press to Deactivate Device License");
                } else {
                    upgradePref.setTitle(getString(R.string.pref_upgraded_to_pro));
                    deactivatePref = findPreference(getString(R.string.pref_key_deactivate_license));
                    deactivatePref.setEnabled(false);
                    deactivatePref.setSummary("Available Only For Website Customer");
                }

            } else {
                // Free branch: with SIGNATURE_VALID only the upgrade row's title and summary
                // change. Peripheral, password and deactivate rows are disabled, and the
                // deactivate listener is attached but cannot fire while the row is disabled.
                if (signatureFlag == AppUtils.SIGNATURE_VALID) {
                    upgradePref.setTitle(getString(R.string.pref_upgraded_to_pro));
                    upgradePref.setSummary(getString(R.string.pref_summary_upgrade_to_pro_play));
                }

                peripheralPref = findPreference(getString(R.string.pref_key_peripheral_setting));
                peripheralPref.setEnabled(false);
                changePasswordPref.setEnabled(false);
                chatModePref = (CheckBoxPreference) findPreference(getString(R.string.chat_mode));

                deactivatePref = findPreference(getString(R.string.pref_key_deactivate_license));
                deactivatePref.setOnPreferenceClickListener(this);
                deactivatePref.setEnabled(false);
            }


            // Exit, uninstall, support, app-info and system-settings rows get listeners on every
            // branch.
            exitPref = findPreference(getString(R.string.pref_key_exit));
            exitPref.setOnPreferenceClickListener(this);

            uninstallPref = findPreference(getString(R.string.pref_uninstall));
            uninstallPref.setOnPreferenceClickListener(this);

            supportEmailPref = findPreference(getString(R.string.pref_key_support_email));
            supportEmailPref.setOnPreferenceClickListener(this);

            compNamePref = findPreference(getString(R.string.pref_key_comp_name));
            compNamePref.setOnPreferenceClickListener(this);


            openSystemSettingPref = findPreference(getString(R.string.pref_key_open_systemsetting));
            openSystemSettingPref.setOnPreferenceClickListener(this);


            // Shows version name and code, for example "App Version : 2.1, 45". A
            // NameNotFoundException only prints the trace and leaves the summary as set in the
            // XML.
            try {
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                String verName = pInfo.versionName;
                int verCode = pInfo.versionCode;
                compNamePref.setSummary("App Version : " + verName + ", " + verCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The chat listener is attached only when the stored code and device id are both
            // non-blank. It listens at <code>/<id>-<mac>/Setting/Chat_Status until onDestroy.
            activationCode = AppUtils.getStringSetting(getActivity(), "activation_code", "");
            if (activationCode != null && !activationCode.trim().isEmpty()) {
                imeiId = AppUtils.getDeviceId(getActivity());
                macId = AppUtils.getWlanMacAddress();
                if (imeiId != null && !imeiId.trim().isEmpty()) {
                    database = FirebaseDatabase.getInstance();
                    chatStatusRef = database.getReference(activationCode).child(imeiId + "-" + macId).child("Setting");
                    chatStatusListener = chatStatusRef.child("Chat_Status")
                            .addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // The node is read as a String. "true" saves enable_chat_mode
                                    // as true, any other text saves false, and a missing node
                                    // (null) changes nothing. Example: "TRUE" saves false, because
                                    // equals is case-sensitive.
                                    String chatMode = dataSnapshot.getValue(String.class);
                                    if (chatMode != null) {
                                        if (chatMode.equals("true"))
                                            AppUtils.saveBooleanSetting(appContext, "enable_chat_mode", true);
                                        else
                                            AppUtils.saveBooleanSetting(appContext, "enable_chat_mode", false);
                                    }

                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                }
            }
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (chatStatusListener != null) chatStatusRef.child("Chat_Status").removeEventListener(chatStatusListener);
        }

        /**
         * Accepts every change by returning true, so the framework stores the new value.
         */
        @Override
        public boolean onPreferenceChange(final Preference preference, Object newValue) {
            Log.i(logTag, "onPreferenceChange");
            SettingsActivity.prefs.edit();


            return true;
        }

        /**
         * Each tap runs through a chain of independent key checks, and at most one matches a given
         * key. Deactivate, rate, other-app, reset, change-password, exit and support-email skip
         * the clickEnabled guard; the other branches use it. Returns true except when scheduling
         * is tapped without active device admin.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The signature flag is computed again on every tap, because the upgrade and reset
            // branches depend on it.
            int  signatureFlag = AppUtils.checkSignature(SettingsActivity.appContext);
            Log.i(logTag, "pring pref click >> " + preference.getKey());

            if (preference.getKey().equals(
                    getString(R.string.pref_key_upgrade_to_pro))) {
                // With SIGNATURE_VALID, a stored activation code opens ActivateAppActivity.
                // Without a code, upgrade_status other than "1" opens UpgradToProUserDetails and
                // "1" opens UpgradeToProActivity. SIGNATURE_INVALID always opens
                // ActivateAppActivity. Any other flag opens nothing, yet clickEnabled stays false
                // until onResume.
                if (clickEnabled) {
                    clickEnabled = false;
                    if (signatureFlag == AppUtils.SIGNATURE_VALID) {

                        if (activationCode != null && !activationCode.trim().isEmpty()) {
                            Intent i = new Intent(getActivity(), ActivateAppActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivity().startActivity(i);
                        } else {
                            if (!AppUtils.getStringSetting(getActivity(), "upgrade_status", "0").equalsIgnoreCase("1")) {
                                Intent i = new Intent(getActivity(), UpgradToProUserDetails.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getActivity().startActivity(i);
                            } else {
                                Intent upgradeIntent = new Intent(getActivity(), UpgradeToProActivity.class);
                                upgradeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getActivity().startActivity(upgradeIntent);

                            }
                        }
                    } else if (signatureFlag == AppUtils.SIGNATURE_INVALID) {
                        Intent i = new Intent(getActivity(), ActivateAppActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(i);
                    }
                }
            }

            if (preference.getKey().equals(
                    getString(R.string.pref_key_import_exportsetting))) {
                if (clickEnabled) {
                    clickEnabled = false;
                    Intent i = new Intent(getActivity(), ImportExportSettings.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(i);

                }
            }

            if (preference.getKey().equals(
                    getString(R.string.pref_key_peripheral_setting))) {
                if (clickEnabled) {
                    clickEnabled = false;
                    Intent i = new Intent(getActivity(), AllowedSettingsActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(i);
                }
            }
            // Deactivation goes through a confirmation dialog that a tap outside cannot close.
            // Only its positive button starts the request.
            if (preference.getKey().equals(
                    getString(R.string.pref_key_deactivate_license))) {
                AlertDialog alerError = createDeactivateDialog();
                alerError.setCanceledOnTouchOutside(false);
                alerError.show();


            }


            if (preference.getKey().equals(
                    getString(R.string.pref_key_manage_websites))) {
                if (clickEnabled) {
                    clickEnabled = false;
                    Intent i = new Intent(getActivity(), BrowserSettingActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }


            if (preference.getKey().equals(
                    getString(R.string.pref_key_customize_look_feel))) {
                // This screen finishes after opening the look-and-feel editor, so backing out of
                // that editor does not return here.
                if (clickEnabled) {
                    clickEnabled = false;
                    Intent i = new Intent(getActivity(), CustomizeLookFeelActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(i);
                    getActivity().finish();
                }
            }

            if (preference.getKey().equals(
                    getString(R.string.pref_key_setup_gokiosk_permissions))) {
                if (clickEnabled) {
                    // The permissions screen is started without FLAG_ACTIVITY_NEW_TASK, unlike
                    // most screens opened here.
                    clickEnabled = false;
                    Intent i = new Intent(getActivity(), GoBrowserPermissionSetting.class);
                    getActivity().startActivity(i);
                }
            }

            if (preference.getKey().equals(
                    getString(R.string.pref_key_samsung_knox_settings))) {
                if (clickEnabled) {
                    clickEnabled = false;

                    Intent intent = new Intent(getActivity(), ActivitySamsungKnoxSettings.class);
                    startActivity(intent);
                }
            }


            if (preference.getKey().equals(
                    getString(R.string.pref_key_scheduling))) {
                // Without active device admin, the explanation dialog is shown and false is
                // returned. The admin request it triggers comes back through onActivityResult with
                // code 102.
                boolean active = devicePolicyManager.isAdminActive(adminComponent);
                if (!active) {
                    AlertDialog scheduleDialog = createScheduleDialog();
                    scheduleDialog.setCanceledOnTouchOutside(false);
                    scheduleDialog.show();

                    return false;
                } else {
                    if (clickEnabled) {
                        clickEnabled = false;
                        Intent i = new Intent(getActivity(), ScheduledSetting.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(i);
                    }
                }
            }

            if (preference.getKey().equals(
                    getString(R.string.pref_key_rate_us))) {
                // Tries the store app's URI scheme first, then the web listing. tryStartActivity
                // reports whether any activity accepted the intent, and the toast appears only
                // when both attempts fail.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id="
                        + "net.elrenor.gobrowserkiosklockdown"));
                if (tryStartActivity(intent)) {
                    // Market was launched by the Intent
                } else {
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="
                            + "net.elrenor.gobrowserkiosklockdown"));
                    if (tryStartActivity(intent)) {
                        // Market was launched by the Intent
                    } else {
                        Toast.makeText(
                                getActivity(),
                                "Could not open Android market, please install the market app.",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
            if (preference.getKey().equals(getString(R.string.pref_key_check_for_new_version))) {
                if (clickEnabled) {
                    clickEnabled = false;
                    // The version check returns clickEnabled to true in both of its callbacks, so
                    // the row can be tapped again once a reply or an error arrives.
                    new VersionChecker().start();
                }
            }

            // Reset needs SIGNATURE_VALID. Pro devices get the reset confirmation and free devices
            // the contact-sales dialog; any other flag does nothing. The confirmation is built
            // through a SettingsActivity made with new, which works because showResetDialog reads
            // only static fields.
            if (preference.getKey().equals(getString(R.string.pref_key_reset_settings))) {
                if (signatureFlag == AppUtils.SIGNATURE_VALID) {
                    if (AppUtils.getStringSetting(getActivity(), "upgrade_status", "0").equalsIgnoreCase("1")) {
                        SettingsActivity s = new SettingsActivity();
                        s.showResetDialog();
                    } else {
                        showContactSalesDialog(activity).show();
                    }
                }
            }

            // Change password opens its screen on every tap; there is no clickEnabled guard.
            if (preference.getKey().equals(getString(R.string.pref_key_change_password))) {
                Intent in = new Intent(getActivity(), ChangePasswordActivity.class);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(in);

            }
            if (preference.getKey().equals(getString(R.string.pref_key_exit))) {
                showExitDialog(getActivity());
            }
            // Device admin is removed first, because Android will not uninstall an app whose
            // device admin is still active. With internet, deactivation is queued and the
            // uninstall prompt opens at once, without waiting for the reply. Offline, only the
            // admin removal happens and clickEnabled stays false until onResume.
            if (preference.getKey().equals(getString(R.string.pref_uninstall))) {
                if (clickEnabled) {
                    clickEnabled = false;
                    try {
                        DevicePolicyManager mDPM = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
                        ComponentName mAdminName = new ComponentName(getActivity(), AdminReceiver.class);

                        if (mDPM != null ? mDPM.isAdminActive(mAdminName) : false) {
                            mDPM.removeActiveAdmin(new ComponentName(getActivity(), AdminReceiver.class));
                        }
                        boolean isConnected = AppUtils.isInternetConnected(appContext);
                        if (isConnected) {
                            SettingsActivity r = new SettingsActivity();
                            r.new DeactivationHelper(peripheralPref, changePasswordPref, deactivatePref, upgradePref, chatModePref, schedulingPref).run();
                            final Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE,
                                    Uri.fromParts("package", "net.elrenor.gobrowserkiosklockdown", null));
                            startActivity(intent);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (preference.getKey().equals(getString(R.string.pref_key_support_email))) {
                AppUtils.sendSupportEmail(getActivity());
            }
            // Opens the system settings once per resume, guarded by clickEnabled.
            if (preference.getKey().equals(getString(R.string.pref_key_open_systemsetting))) {
                Log.i("System Setting", "Setting");

                if (clickEnabled) {
                    clickEnabled = false;
                    openSystemSettings();
                }

            }
            if (preference.getKey().equals(getString(R.string.pref_key_comp_name))) {
                if (clickEnabled) {
                    clickEnabled = false;
                    final Intent intent = new Intent(getActivity(), AppInfoActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(intent);
                }
            }

            // Same two-step store launch as the rate row, but for the other package named in the
            // URIs.
            if (preference.getKey().equals(getString(R.string.pref_key_other_gobrowser))) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id="
                        + "net.elrenor.enterprisedevicekiosklockdown"));
                if (tryStartActivity(intent)) {
                    // Market was launched by the Intent
                } else {
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="
                            + "net.elrenor.enterprisedevicekiosklockdown"));
                    if (tryStartActivity(intent)) {
                        // Market was launched by the Intent
                    } else {
                        Toast.makeText(
                                getActivity(),
                                "Could not open Android market, please install the market app.",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
            return true;
        }


        /**
         * Started for a result with request code 0, which onActivityResult ignores.
         */
        void openSystemSettings() {
            Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(intent, 0);
        }


        /**
         * Reads the current version code from AppUtils and passes it to checkVersion.
         */
        class VersionChecker {

            void start() {
                String currentVid = AppUtils.getAppVersionCode(SettingsActivity.appContext);
                checkVersion(currentVid);
            }
        }


        /**
         * POSTs current_vid. Status 100 opens the update dialog and any other status shows the
         * server message. A null or failed parse or a network error shows the generic failure text.
         * Both callbacks re-enable clicks and dismiss the shared progress dialog first.
         */
        private void checkVersion(final String currentVid) {

            StringRequest stringrequest = new StringRequest(Request.Method.POST, AppUtils.SERVER_URL + "check_version.php", new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    Log.i("onResponse: ", "==" + response);
                    clickEnabled = true;
                    if (progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Gson gson = new Gson();
                    ResponseBean responseBean = new ResponseBean();
                    try {
                        // A body that isn't JSON, such as an error page, throws here and lands in
                        // the catch, which shows the generic failure text.
                        responseBean = gson.fromJson(response, ResponseBean.class);
                        if (responseBean != null) {
                            if (responseBean.getStatus() == 100) {
                                AppUtils.showUpdateDialog(appContext, responseBean.getMsg());

                            } else {
                                showMessage(responseBean.getMsg());
                            }
                        } else {
                            showMessage(appContext.getString(R.string.message_of_activation_fail_from_server_dialog));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showMessage(appContext.getString(R.string.message_of_activation_fail_from_server_dialog));
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    clickEnabled = true;
                    if (progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    showMessage(appContext.getString(R.string.message_of_activation_fail_from_server_dialog));
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("current_vid", currentVid);

                    return params;
                }
            };
            // Same request setup as deactivateDevice: a non-cancelable progress dialog, a new
            // queue stopped when its request finishes and a single attempt with no retries.
            progressDialog = new ProgressDialog(appContext);
            progressDialog.setMessage("Loading ...");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            RequestQueue queue = Volley.newRequestQueue(appContext);
            stringrequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0f));
            queue.add(stringrequest);
            AppUtils.stopWhenFinished(queue);

        }

        /**
         * Inflates the deactivate layout with no parent, so its root layout parameters are not
         * applied. The positive button runs DeactivationHelper only when connected; otherwise it
         * shows the failure dialog.
         */
        private AlertDialog createDeactivateDialog() {
            layoutInflater = (LayoutInflater) SettingsActivity.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.dialog_deactivate_license, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);

            builder.setView(view);
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });

            builder.setPositiveButton(getString(R.string.deactivate_text), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {

                    if (AppUtils.isInternetConnected(SettingsActivity.appContext)) {
                        // The fragment's current row fields are passed in, so the rows on screen
                        // change if the server reports success.
                        DeactivationHelper r = new SettingsActivity().new DeactivationHelper(peripheralPref, changePasswordPref, deactivatePref, upgradePref, chatModePref, schedulingPref);
                        r.run();
                    } else {
                        showMessageDialog(getString(R.string.message_of_activation_fail_from_server_dialog), SettingsActivity.appContext);
                    }

                }
            });
            AlertDialog alertDialog = builder.create();
            // Keeps the soft keyboard shown while the dialog is open.
            alertDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            return alertDialog;
        }

        /**
         * Builds the dialog but does not show it; the caller shows it. The address text is
         * underlined and colored with strPrimaryColor, where 0 means unset and "#125688" is used
         * instead.
         */
        public AlertDialog showContactSalesDialog(final Activity context) {
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = layoutInflater.inflate(R.layout.dialog_contact_sales,
                    context.findViewById(R.id.root));

            final TextView email = layout.findViewById(R.id.txtEmailAddress);

            email.setPaintFlags(email.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            email.setText("sales@kioskvendor.example");
            int colorStart = AppUtils.getIntSetting(context, "strPrimaryColor", 0);
            if (colorStart != 0)
                email.setTextColor(colorStart);
            else
                email.setTextColor(Color.parseColor("#125688"));

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Contact Sales");
            builder.setView(layout);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            final AlertDialog alertDialog = builder.create();
            alertDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            // The dialog can be closed only with OK or by tapping the address.
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);

            email.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the address closes the dialog, then opens a mail chooser for
                    // message/rfc822 with the address already filled in. If no activity can handle
                    // it, ActivityNotFoundException is caught and a toast is shown.
                    alertDialog.dismiss();
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"sales@kioskvendor.example"});
                    try {
                        context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_LONG).show();
                    }
                }
            });
            return alertDialog;
        }

        /**
         * Explains why device admin is needed. OK requests admin with request code 102, but only
         * if it is still inactive when pressed.
         */
        private AlertDialog createScheduleDialog() {
            layoutInflater = (LayoutInflater) SettingsActivity.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.dialog_active_schedule, null, false);
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);

            builder.setView(view);

            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    boolean active = devicePolicyManager.isAdminActive(adminComponent);

                    if (!active) {
                        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Administrator description");
                        // The request is started from the fragment, so the result comes back to
                        // this fragment's onActivityResult.
                        startActivityForResult(intent, 102);
                    }
                }
            });
            AlertDialog alertDialog = builder.create();
            Window window = alertDialog.getWindow();
            // getWindow is null-checked here before the keyboard mode is set.
            if (window != null)
                window.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            return alertDialog;
        }

        @Override
        public void onActivityResult(int requestCode,
                                     int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // Only code 102 is handled. If admin is now active the scheduling screen opens;
            // otherwise nothing happens and the user must tap the row again.
            switch (requestCode) {
                case 102:
                    boolean active = devicePolicyManager.isAdminActive(adminComponent);

                    if (active) {
                        Intent i = new Intent(getActivity(), ScheduledSetting.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(i);
                    }

                    break;
            }

        }

        /**
         * Returns false only for ActivityNotFoundException; any other exception reaches the
         * caller.
         */
        public boolean tryStartActivity(Intent intent) {
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                return false;
            }

            return true;
        }


        /**
         * Sets clickEnabled back to true. On pro devices it looks up the rows again and applies
         * their pro state from the stored values at every resume; free devices keep what onCreate
         * set.
         */
        @Override
        public void onResume() {
            super.onResume();
            clickEnabled = true;

            if (AppUtils.getStringSetting(getActivity(), "upgrade_status", "0").equalsIgnoreCase("1")) {
                int signatureFlag = AppUtils.checkSignature(getActivity());
                upgradePref = findPreference(getString(R.string.pref_key_upgrade_to_pro));
                upgradePref.setOnPreferenceClickListener(this);

                peripheralPref = findPreference(getString(R.string.pref_key_peripheral_setting));
                peripheralPref.setOnPreferenceClickListener(this);

                chatModePref = (CheckBoxPreference) findPreference(getString(R.string.chat_mode));

                changePasswordPref = findPreference(getString(R.string.pref_key_change_password));
                changePasswordPref.setOnPreferenceClickListener(this);

                schedulingPref = findPreference(getString(R.string.pref_key_scheduling));
                schedulingPref.setOnPreferenceClickListener(this);

                // SIGNATURE_INVALID enables deactivation and shows the stored code. Any other flag
                // disables it with an explanatory summary.
                if (signatureFlag == AppUtils.SIGNATURE_INVALID) {
                    String activationCode = AppUtils.getStringSetting(SettingsActivity.appContext, "activation_code", "");

                    upgradePref.setTitle(getString(R.string.pref_upgraded_to_pro));
                    upgradePref.setSummary("License Activated with " + activationCode);

                    deactivatePref = findPreference(getString(R.string.pref_key_deactivate_license));
                    deactivatePref.setOnPreferenceClickListener(this);
                    deactivatePref.setEnabled(true);
                    deactivatePref.setSummary("Press to Deactivate Device License");
                } else {
                    upgradePref.setTitle(getString(R.string.pref_upgraded_to_pro));
                    upgradePref.setSummary("License Activated");
                    deactivatePref = findPreference(getString(R.string.pref_key_deactivate_license));
                    deactivatePref.setEnabled(false);
                    deactivatePref.setSummary("Available only for Website Customer");
                }
                // If the store says the license was activated by code, deactivation is enabled and
                // the code is shown, overriding the branch above.
                PreferenceStore prefs = PreferenceStore.getInstance(getActivity());
                if (prefs.isActByCode()) {
                    String activationCode = AppUtils.getStringSetting(SettingsActivity.appContext, "activation_code", "");
                    upgradePref.setTitle(getString(R.string.pref_upgraded_to_pro));
                    upgradePref.setSummary("License Activated with " + activationCode);

                    deactivatePref = findPreference(getString(R.string.pref_key_deactivate_license));
                    deactivatePref.setOnPreferenceClickListener(this);
                    deactivatePref.setEnabled(true);
                    deactivatePref.setSummary("Press to Deactivate Device License");
                }

                // The peripheral, password and scheduling rows end up enabled on every pro resume,
                // whatever the signature flag.
                peripheralPref.setSummary(getString(R.string.pref_summary_peripheral_settings).replace("(Pro Feature) ", ""));
                changePasswordPref.setSummary("Change Password Required to Enter into Admin Menu");
                peripheralPref.setEnabled(true);
                changePasswordPref.setEnabled(true);
                schedulingPref.setEnabled(true);
            }
        }
    }

    /**
     * The up arrow calls onBackPressed. Every item is reported as handled, including ones not
     * matched here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

        }
        return true;
    }

    /**
     * The static fields (kioskController, instance, device-policy handles, layoutInflater,
     * appContext, activity) are all assigned before the fragment transaction, because the
     * fragment, its dialogs and the request callbacks read them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.user_setting_activity);
        kioskController = new DatabaseManager(getApplicationContext());

        kioskController.open();
        instance = this;
        devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, AdminReceiver.class);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        this.setTheme(AppUtils.APP_THEME_RES);
        ThemeManager themeManager = new ThemeManager(SettingsActivity.this);
        ThemeManager.applyStatusBarColor(getWindow(), actionBar);

        // The screen is kept on unless screen_timeout is stored as true.
        if (AppUtils.getBooleanSetting(getApplicationContext(), "screen_timeout", false) == false) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        appContext = this;
        activity = this;

        // commit is asynchronous, so SettingsFragment.onCreate, and with it
        // SettingsActivity.prefs, runs only after this method returns.
        this.getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    // **********************************
    // When the back button is pressed, go back to the home screen.
    // **********************************
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back does not finish this screen. It starts HomeActivity in a new task and consumes the
        // key; all other keys get the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Log.i(logTag, "Back Pressed");
                Intent i = new Intent(SettingsActivity.this, HomeActivity.class);
                setResult(RESULT_OK);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * On every resume it applies keep-screen-on, the theme and the status bar color again, then
     * initializes settings sync with this activity. The keep-on flag is only ever added, so
     * setting screen_timeout to true does not clear it from this window.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (AppUtils.getBooleanSetting(getApplicationContext(), "screen_timeout", false) == false) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        this.setTheme(AppUtils.APP_THEME_RES);
        ThemeManager themeManager = new ThemeManager(SettingsActivity.this);
        ThemeManager.applyStatusBarColor(getWindow(), actionBar);

        FirebaseSettingsSync.getInstance().init(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
