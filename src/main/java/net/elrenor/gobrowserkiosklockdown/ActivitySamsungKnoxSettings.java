/*
 * Shows and applies the Samsung Knox lockdown settings of the kiosk app. The activity hosts a
 * preference fragment whose checkboxes call Knox policy APIs and store each choice as a boolean
 * app setting. Turning Knox on first asks for device-admin rights if they are missing, then
 * requests the Knox license; a broadcast receiver registered in the fragment's onCreate hears the
 * license result and switches the screen between its active and inactive states. When an
 * activation code and device id are stored, changes are also written to a Firebase Realtime
 * Database node, provided the upgrade status setting is "1". Two value listeners on that node push
 * cloud changes back into the checkboxes, the Knox policies and the stored settings; they live in
 * static fields and are attached in onStart and detached in onStop, but only on devices whose
 * manufacturer reports samsung.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.samsung.android.knox.multiuser.MultiUserManager;

import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.LicenseKeys;
import net.elrenor.gobrowserkiosklockdown.util.ThemeManager;
import net.elrenor.gobrowserkiosklockdown.pojo.HardwareKeyDetails;
import net.elrenor.gobrowserkiosklockdown.receiver.AdminReceiver;

/**
 * Hosts SamsungKnoxPreferences as its whole content. It also offers applyKnoxFlags, a static
 * helper that needs no activity instance, only a context.
 */
public class ActivitySamsungKnoxSettings extends AppCompatActivity
{

    /**
     * Set in onCreate and read by the static fragment class for settings, inflaters, dialogs and
     * progress dialogs, so it always holds the most recently created activity.
     */
    static Context activityContext;
    /**
     * Shared inflater: onCreate fills it from the layout inflater service, and buildAdminDialog
     * replaces it with one taken from activityContext before inflating the admin dialog.
     */
    public static LayoutInflater inflater;
    /**
     * Log tag used by every Knox policy wrapper in the fragment when it catches an exception; the
     * license receiver logs under its own tag instead.
     */
    public static String LOG_TAG = "SAMSUNG_KNOX";
    ActionBar actionBar;
    ThemeManager themer;

    /**
     * Writes the same value to enableKnox and to all twelve restriction keys in one pass, so a
     * call with false leaves every stored Knox flag off, the hidden multi-user one included. It
     * only touches stored settings; no Knox policy is called here, so device restrictions are
     * changed by the fragment's own wrapper methods.
     */
    public static void applyKnoxFlags(boolean flag,Context _context)
    {
        AppUtils.saveBooleanSetting(_context, "enableKnox", flag);
        AppUtils.saveBooleanSetting(_context, "disableOtherHomeScreen", flag);
        AppUtils.saveBooleanSetting(_context, "disableSafeMode", flag);
        AppUtils.saveBooleanSetting(_context, "disableFactoryReset", flag);
        AppUtils.saveBooleanSetting(_context, "disableUSB", flag);
        AppUtils.saveBooleanSetting(_context, "disableRecentApps", flag);
        AppUtils.saveBooleanSetting(_context, "allowMultiUser", flag);
        AppUtils.saveBooleanSetting(_context, "disableOTAUpdates", flag);
        AppUtils.saveBooleanSetting(_context, "disableSDCard", flag);
        AppUtils.saveBooleanSetting(_context, "disableStatusBar", flag);
        AppUtils.saveBooleanSetting(_context, "disablePowerOff", flag);
        AppUtils.saveBooleanSetting(_context, "disableAppInstall", flag);
        AppUtils.saveBooleanSetting(_context, "disableAppUninstall", flag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // activityContext has to be assigned before the fragment is created at the end of this
        // method, because the fragment's onCreate reads settings and builds dialogs through it.
        super.onCreate(savedInstanceState);
        activityContext = this;

        actionBar = getSupportActionBar();
        // The up arrow enabled here reaches onOptionsItemSelected as android.R.id.home, which
        // treats it as a back press.
        if (actionBar != null) { actionBar.setTitle(R.string.activity_title_samsung_knox_settings); actionBar.setDisplayHomeAsUpEnabled(true); }

        // Theme resource comes from AppUtils, so this screen uses the same theme as the rest of
        // the app.
        setTheme(AppUtils.APP_THEME_RES);
        themer = new ThemeManager(this);
        ThemeManager.applyStatusBarColor(getWindow(), actionBar);

        //Checking for Screen Time Out
        boolean timeout = AppUtils.getBooleanSetting(getApplicationContext(), "screen_timeout", false);
        // screen_timeout defaults to false, so the screen is kept on unless that setting is
        // explicitly stored as true.
        if(!timeout)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The framework fragment manager is used because PreferenceFragment is a framework
        // fragment; replace puts a fresh fragment over the whole content area each time the
        // activity is created.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SamsungKnoxPreferences()).commit();
    }
    /**
     * Owns all Knox state of the screen: it loads the checkboxes from XML, restores them from
     * stored settings, turns user changes into Knox policy calls, and keeps stored settings and
     * the cloud node in step. It is both click listener and change listener for every entry;
     * clicks matter only for the hardware-keys entry, while changes drive everything else.
     */
    public static class SamsungKnoxPreferences extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener
    {
        /**
         * Fallback for missing int extras in license broadcasts. Because it is not 0, a broadcast
         * without an error code is treated as a failure and, matching no listed code, reaches the
         * default message branch.
         */
        private int defaultErrorCode = -1;
        FirebaseDatabase database;
        /**
         * Static so removeKnoxListeners and addKnoxListeners can reach the node without a fragment
         * instance. It is only set when an activation code and a device id exist; both static
         * methods check it for null first.
         */
        public static DatabaseReference knoxRef;
        /**
         * Child node hardware_keys under knoxRef, holding one boolean per key name such as
         * blockHome or blockPower.
         */
        public static DatabaseReference hardwareKeysRef;
        PreferenceScreen knoxScreen;
        CheckBoxPreference enableKnoxPref, disableHomePref, disableSafeModePref, disableFactoryResetPref, disableUsbPref,
                disableRecentAppsPref, allowMultiUserPref, disableOtaPref, disableSdCardPref;
        CheckBoxPreference disableStatusBarPref, disablePowerOffPref, disableAppInstallPref, disableAppUninstallPref;
        /**
         * knoxVersion is the Knox API level read once in onCreate; the license receiver compares
         * it with 22 to decide whether the legacy license must be activated too. The
         * ProgressDialog field below starts as null.
         */
        Preference hardwareKeysPref; int knoxVersion;
        /**
         * progressDialog is created right before each activation or deactivation request; it is
         * closed by the license receiver when a result broadcast arrives, by activateKnox, or by
         * deactivateKnox on an exception.
         */
        DevicePolicyManager devicePolicyManager; ComponentName adminComponent; ProgressDialog progressDialog = null;
        /**
         * Both listeners are created in onCreate and attached or detached by the static add and
         * remove methods; a newly created fragment overwrites both fields, so only the latest
         * fragment's listeners are tracked.
         */
        public static ValueEventListener knoxSettingsListener, hardwareKeysListener;

        /**
         * Handles license results from both the newer and the legacy Knox license managers; the
         * two actions carry differently named extras, and only the legacy branch knows codes 206
         * and 207. Every broadcast first closes the progress dialog, then on success updates the
         * enabled state, summaries and stored flag, and on failure shows a localized toast and
         * logs the same text.
         */
        BroadcastReceiver knoxLicenseReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                int errorCode;
                // Closed before any other check so the modal progress dialog never stays up, even
                // when the intent turns out to be unusable.
                if ((progressDialog != null) && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
                // A null intent or a null action only produces a toast; nothing else changes.
                if (intent == null)
                {
                    showResourceToast(context, R.string.no_intent);
                    return;
                }
                String action = intent.getAction();
                if (action == null)
                {
                    showResourceToast(context, R.string.no_intent_action);
                }
                else if (action.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS"))
                {
                    // An error code of 0 means success; the assignment inside the condition keeps
                    // the code for the failure switch below.
                    if ((errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", defaultErrorCode)) == 0)
                    { //Operation is successful
                        // The result type separates activation from deactivation; any other result
                        // value is ignored without a message.
                        int result = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE",
                                defaultErrorCode);
                        if (result == 800) // activation is done.
                        {
                            // On Knox API levels below 22 the legacy license is activated as well
                            // once the newer key has succeeded; its own outcome arrives later as a
                            // LICENSE_STATUS broadcast.
                            if (knoxVersion < 22) activateLicense();
                            AppUtils.saveBooleanSetting(getActivity(), "enableKnox", true);
                            setKnoxEnabledState(true);
                            setSummariesActive();
                            Log.i("SampleLicenseReceiver", context.getString(R.string.license_key_activated_successfully));
                        }
                        else if (result == 802) // deactivation is done.
                        {
                            try
                            {
                                // Every hardware key Knox currently blocks is unblocked before the
                                // flags are cleared, because key blocking is device state that
                                // clearing stored settings would not undo; a failure is only
                                // printed and the reset continues.
                                KioskMode manager = EnterpriseDeviceManager.getInstance(getActivity()).getKioskMode();
                                manager.allowHardwareKeys(manager.getBlockedHardwareKeys(), true);
                            }
                            catch (Exception e) {e.printStackTrace();}
                            // Reset order: stored master flag, then disabled entries, unchecked
                            // toggles, inactive summaries, and finally all stored restriction
                            // flags cleared through applyKnoxFlags.
                            AppUtils.saveBooleanSetting(getActivity(), "enableKnox", false);
                            setKnoxEnabledState(false);
                            setAllToggles(false);
                            setSummariesInactive();
                            applyKnoxFlags(false, getActivity());
                        }
                    }
                    else
                    { //Operation has failed
                        // Each known error code selects a localized string shown as a toast and
                        // logged; codes not listed take the default branch, which builds its own
                        // message.
                        int resourceId;
                        switch (errorCode) {
                            case 101: {
                                resourceId = R.string.err_license_null_params;
                                break;
                            }
                            case 201: {
                                resourceId = R.string.err_licence_invalid_license;
                                break;
                            }
                            case 203: {
                                resourceId = R.string.err_license_licence_terminated;
                                break;
                            }
                            case 204: {
                                resourceId = R.string.err_license_invalid_package_name;
                                break;
                            }
                            case 205: {
                                resourceId = R.string.err_license_not_current_date;
                                break;
                            }
                            case 301: {
                                resourceId = R.string.err_license_internal;
                                break;
                            }
                            case 102: {
                                resourceId = R.string.err_license_unknown;
                                break;
                            }
                            case 401: {
                                resourceId = R.string.err_license_internal_server;
                                break;
                            }
                            case 601: {
                                resourceId = R.string.err_license_user_disagrees_license_agreement;
                                break;
                            }
                            case 501: {
                                resourceId = R.string.err_license_network_disconnected;
                                break;
                            }
                            case 502: {
                                resourceId = R.string.err_license_network_general;
                                break;
                            }
                            default: {
                                // For unknown codes the raw number and the status extra, which may
                                // be null, are formatted into a generic message; the early return
                                // skips the shared toast below so the message is shown only once.
                                String status = intent.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
                                String text = context.getResources().getString(R.string.err_license_code_unknown,
                                        Integer.toString(errorCode), status);
                                showToast(context, text);
                                Log.i("SampleLicenseReceiver", text);
                                return;
                            }
                        }
                        showResourceToast(context, resourceId);
                        Log.i("SampleLicenseReceiver", context.getString(resourceId));
                    }
                }
                else if (action.equals("com.samsung.android.knox.intent.action.LICENSE_STATUS"))
                {
                    // The legacy broadcast carries no result type, so any success here marks Knox
                    // as enabled; this branch never performs the deactivation reset.
                    if ((errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", defaultErrorCode)) == 0)
                    {
                        // Same success steps as the newer branch, without the extra legacy
                        // activation.
                        AppUtils.saveBooleanSetting(getActivity(), "enableKnox", true);
                        setKnoxEnabledState(true);
                        setSummariesActive();
                    }
                    else
                    {
                        int resourceId;
                        switch (errorCode) {
                            case 101: {
                                resourceId = R.string.err_license_null_params;
                                break;
                            }
                            case 201: {
                                resourceId = R.string.err_licence_invalid_license;
                                break;
                            }
                            case 203: {
                                resourceId = R.string.err_license_licence_terminated;
                                break;
                            }
                            case 204: {
                                resourceId = R.string.err_license_invalid_package_name;
                                break;
                            }
                            case 205: {
                                resourceId = R.string.err_license_not_current_date;
                                break;
                            }
                            // Codes 206 and 207 appear only in the legacy branch; the newer branch
                            // sends them to its default message.
                            case 206: {
                                resourceId = R.string.err_license_sig_mismatch;
                                break;
                            }
                            case 301: {
                                resourceId = R.string.err_license_internal;
                                break;
                            }
                            case 102: {
                                resourceId = R.string.err_license_unknown;
                                break;
                            }
                            case 401: {
                                resourceId = R.string.err_license_internal_server;
                                break;
                            }
                            case 207: {
                                resourceId = R.string.err_license_ver_code_mismatch;
                                break;
                            }
                            case 601: {
                                resourceId = R.string.err_license_user_disagrees_license_agreement;
                                break;
                            }
                            case 501: {
                                resourceId = R.string.err_license_network_disconnected;
                                break;
                            }
                            case 502: {
                                resourceId = R.string.err_license_network_general;
                                break;
                            }
                            default: {
                                String status = intent.getStringExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS");
                                String text = context.getResources().getString(R.string.err_license_code_unknown,
                                        Integer.toString(errorCode), status);
                                showToast(context, text);
                                Log.i("SampleLicenseReceiver", text);
                                return;
                            }
                        }
                        showResourceToast(context, resourceId);
                        Log.i("SampleLicenseReceiver", context.getString(resourceId));
                    }
                }
            }
        };

        /**
         * Looks up a string resource and shows it briefly; every mapped license error goes through
         * here.
         */
        private void showResourceToast(Context context, int resId) {
            String localizedStr = context.getResources().getString(resId);
            Toast.makeText(context, localizedStr, Toast.LENGTH_SHORT).show();
        }
        /**
         * Shows an already formatted message, used only for license codes without their own
         * resource.
         */
        private void showToast(Context context, String msg) {

            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }

        /**
         * Setup order matters: preferences are inflated, cloud references built, checkboxes found
         * and restored, change listeners attached, the license receiver registered, and finally
         * both cloud listeners created; attaching those listeners is left to onStart.
         */
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // The XML must be inflated before any findPreference call below, otherwise every
            // lookup returns null.
            addPreferencesFromResource(R.xml.samsung_knox_settings);
            // The cloud references are built only when both an activation code and a device id
            // exist; otherwise knoxRef and hardwareKeysRef keep whatever static values they
            // already had.
            String activationCode = AppUtils.getStringSetting(activityContext, "activation_code", "");
            if (activationCode != null && !activationCode.trim().isEmpty())
            {
                String deviceId = AppUtils.getDeviceId(activityContext), macAddress = AppUtils.getWlanMacAddress();
                if (deviceId != null && !deviceId.trim().isEmpty())
                {
                    database = FirebaseDatabase.getInstance();
                    // Node path is activation code, then deviceId-macAddress, then samsung_knox;
                    // for code A, device d and MAC m the node is A/d-m/samsung_knox. String
                    // concatenation turns a null MAC into the text null.
                    knoxRef = database.getReference(activationCode).child(deviceId+"-"+ macAddress).child("samsung_knox");
                    hardwareKeysRef = knoxRef.child("hardware_keys");
                }
            }

            // Static Knox call that needs no context; the value is only read by the license
            // receiver.
            knoxVersion = EnterpriseDeviceManager.getAPILevel();
            devicePolicyManager = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
            // Admin component used to check device-admin status before activation and sent with
            // the add-admin request.
            adminComponent = new ComponentName(getActivity(), AdminReceiver.class);

            //Get references to all the preferences
            knoxScreen = (PreferenceScreen) findPreference(getString(R.string.pref_key_main_PreferenceScreen));
            // Every entry gets this fragment as click listener here; change listeners are attached
            // only after the initial checked states have been restored further down.
            enableKnoxPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_enable_knox));
            enableKnoxPref.setOnPreferenceClickListener(this);
            disableHomePref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_disable_other_home));
            disableHomePref.setOnPreferenceClickListener(this);
            disableSafeModePref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_disable_safe_mode));
            disableSafeModePref.setOnPreferenceClickListener(this);
            disableFactoryResetPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_disable_factory_reset));
            disableFactoryResetPref.setOnPreferenceClickListener(this);
            disableUsbPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_disable_usb));
            disableUsbPref.setOnPreferenceClickListener(this);
            disableRecentAppsPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_disable_wipe_recent));
            disableRecentAppsPref.setOnPreferenceClickListener(this);
            allowMultiUserPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_allow_multi_user));
            allowMultiUserPref.setOnPreferenceClickListener(this);
            // The multi-user checkbox is taken off the screen but still referenced: its stored
            // value is restored and it keeps a change listener, while setAllToggles and
            // setKnoxEnabledState skip it.
            knoxScreen.removePreference(allowMultiUserPref);
            disableOtaPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_disable_ota_updates));
            disableOtaPref.setOnPreferenceClickListener(this);
            disableSdCardPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_disable_sd_card));
            disableSdCardPref.setOnPreferenceClickListener(this);
            disableStatusBarPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_disable_status_bar));
            disableStatusBarPref.setOnPreferenceClickListener(this);
            hardwareKeysPref = findPreference(getString(R.string.pref_key_disable_hardware_keys));
            hardwareKeysPref.setOnPreferenceClickListener(this);
            disablePowerOffPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_disable_power_off));
            disablePowerOffPref.setOnPreferenceClickListener(this);
            disableAppInstallPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_disable_app_install));
            disableAppInstallPref.setOnPreferenceClickListener(this);
            disableAppUninstallPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_disable_app_uninstall));
            disableAppUninstallPref.setOnPreferenceClickListener(this);

            final MultiUserManager policy = EnterpriseDeviceManager.getInstance(getActivity()).getMultiUserManager();
            policy.multipleUsersAllowed();
            //Check all the boxes which have been enabled
            if(AppUtils.getBooleanSetting(getActivity(), "enableKnox", false) == false)
            {
                // With Knox off every toggle is disabled, unchecked and shows the inactive
                // summary; with Knox on each checkbox is restored from its stored key, each
                // defaulting to false. Only the UI is set here, no Knox policy is applied.
                setKnoxEnabledState(false);
                setAllToggles(false);
                setSummariesInactive();
            }
            else
            {
                setKnoxEnabledState(true);
                // Each restore pairs one stored key with one checkbox; a key that was never stored
                // reads false and leaves the box unchecked.
                if(AppUtils.getBooleanSetting(getActivity(), "disableOtherHomeScreen", false) == false)
                    disableHomePref.setChecked(false);
                else
                    disableHomePref.setChecked(true);
                if(AppUtils.getBooleanSetting(getActivity(), "disableSafeMode", false) == false)
                    disableSafeModePref.setChecked(false);
                else
                    disableSafeModePref.setChecked(true);
                if(AppUtils.getBooleanSetting(getActivity(), "disableFactoryReset", false) == false)
                    disableFactoryResetPref.setChecked(false);
                else
                    disableFactoryResetPref.setChecked(true);
                if(AppUtils.getBooleanSetting(getActivity(), "disableUSB", false) == false)
                    disableUsbPref.setChecked(false);
                else
                    disableUsbPref.setChecked(true);
                if(AppUtils.getBooleanSetting(getActivity(), "disableRecentApps", false) == false)
                    disableRecentAppsPref.setChecked(false);
                else
                    disableRecentAppsPref.setChecked(true);
                if(AppUtils.getBooleanSetting(getActivity(), "allowMultiUser", false) == false)
                    allowMultiUserPref.setChecked(false);
                else
                    allowMultiUserPref.setChecked(true);
                if(AppUtils.getBooleanSetting(getActivity(), "disableOTAUpdates", false) == false)
                    disableOtaPref.setChecked(false);
                else
                    disableOtaPref.setChecked(true);
                if(AppUtils.getBooleanSetting(getActivity(), "disableStatusBar", false) == false)
                    disableStatusBarPref.setChecked(false);
                else
                    disableStatusBarPref.setChecked(true);
                if(AppUtils.getBooleanSetting(getActivity(), "disableSDCard", false) == false)
                    disableSdCardPref.setChecked(false);
                else
                    disableSdCardPref.setChecked(true);
                if(AppUtils.getBooleanSetting(getActivity(), "disablePowerOff", false) == false)
                    disablePowerOffPref.setChecked(false);
                else
                    disablePowerOffPref.setChecked(true);
                if(AppUtils.getBooleanSetting(getActivity(), "disableAppInstall", false) == false)
                    disableAppInstallPref.setChecked(false);
                else
                    disableAppInstallPref.setChecked(true);
                if(AppUtils.getBooleanSetting(getActivity(), "disableAppUninstall", false) == false)
                    disableAppUninstallPref.setChecked(false);
                else
                    disableAppUninstallPref.setChecked(true);
            }

            //Set a listener on the preferences which can be modifed
            enableKnoxPref.setOnPreferenceChangeListener(this);
            // Change listeners go on every checkbox, the hidden multi-user one included; the
            // hardware-keys entry is a plain preference and reacts to clicks only.
            disableHomePref.setOnPreferenceChangeListener(this);
            disableSafeModePref.setOnPreferenceChangeListener(this);
            disableFactoryResetPref.setOnPreferenceChangeListener(this);
            disableUsbPref.setOnPreferenceChangeListener(this);
            disableRecentAppsPref.setOnPreferenceChangeListener(this);
            allowMultiUserPref.setOnPreferenceChangeListener(this);
            disableOtaPref.setOnPreferenceChangeListener(this);
            disableSdCardPref.setOnPreferenceChangeListener(this);
            disableStatusBarPref.setOnPreferenceChangeListener(this);
            disablePowerOffPref.setOnPreferenceChangeListener(this);
            disableAppInstallPref.setOnPreferenceChangeListener(this);
            disableAppUninstallPref.setOnPreferenceChangeListener(this);

            //Registering receiver for knox license features
            IntentFilter intentFilter = new IntentFilter();
            // Both license actions share one receiver, which tells them apart by action; it is
            // registered with the activity here and unregistered in onDestroy, so results arrive
            // as long as the fragment exists.
            intentFilter.addAction("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");
            intentFilter.addAction("com.samsung.android.knox.intent.action.LICENSE_STATUS");
            getActivity().registerReceiver(knoxLicenseReceiver, intentFilter);

            // Firebase calls this with the whole samsung_knox node when it changes and once on
            // attach. A node without disableRecentApps is ignored entirely; every other key is
            // read through cloudOrLocal, and for each the checkbox, the Knox policy and the stored
            // setting are updated. Example: the cloud holds disableRecentApps true and lacks
            // disableUSB, which is stored true, so recent tasks are wiped and all four USB
            // restrictions are applied. setChecked from code does not fire the change listener, so
            // these updates are not written back to the cloud.
            knoxSettingsListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // Presence of disableRecentApps stands for the whole node; the guard also lets
                    // the next line read it without a fallback.
                    if (snapshot.child("disableRecentApps").getValue() == null) return;
                    // A true value wipes recent tasks again on every update of the node, not just
                    // when the value flips.
                    if (snapshot.child("disableRecentApps").getValue().toString().equalsIgnoreCase("true"))
                    {
                        disableRecentAppsPref.setChecked(true);
                        clearRecentApps();
                    }
                    else
                        disableRecentAppsPref.setChecked(false);
                    // The home activity is set or cleared on every update, so a true value
                    // reasserts this app as kiosk home each time the node changes.
                    if (cloudOrLocal(snapshot, "disableOtherHomeScreen").equalsIgnoreCase("true"))
                    {
                        disableHomePref.setChecked(true);
                        blockHomeScreenChange();
                    }
                    else
                    {
                        disableHomePref.setChecked(false);
                        unblockHomeScreenChange();
                    }
                    // Safe mode, factory reset, OTA, SD card and power off all follow the same
                    // pattern: the checkbox shows the disable flag and the Knox call receives its
                    // inverse as allow.
                    if (cloudOrLocal(snapshot, "disableSafeMode").equalsIgnoreCase("true"))
                    {
                        disableSafeModePref.setChecked(true);
                        setSafeModeAllowed(false);
                    }
                    else
                    {
                        disableSafeModePref.setChecked(false);
                        setSafeModeAllowed(true);
                    }
                    if (cloudOrLocal(snapshot, "disableFactoryReset").equalsIgnoreCase("true"))
                    {
                        disableFactoryResetPref.setChecked(true);
                        setFactoryResetAllowed(false);
                    }
                    else
                    {
                        disableFactoryResetPref.setChecked(false);
                        setFactoryResetAllowed(true);
                    }
                    // USB is one flag in the cloud but four Knox restrictions: connection, mass
                    // storage, media player and host storage, always switched together.
                    if (cloudOrLocal(snapshot, "disableUSB").equalsIgnoreCase("true"))
                    {
                        disableUsbPref.setChecked(true);
                        setUsbConnectionAllowed(false);
                        setUsbDataAllowed(false);
                        setUsbMtpAllowed(false);
                        setUsbHostAllowed(false);
                    }
                    else
                    {
                        disableUsbPref.setChecked(false);
                        setUsbConnectionAllowed(true);
                        setUsbDataAllowed(true);
                        setUsbMtpAllowed(true);
                        setUsbHostAllowed(true);
                    }
                    if (cloudOrLocal(snapshot, "disableOTAUpdates").equalsIgnoreCase("true"))
                    {
                        disableOtaPref.setChecked(true);
                        setOtaUpdatesAllowed(false);
                    }
                    else
                    {
                        disableOtaPref.setChecked(false);
                        setOtaUpdatesAllowed(true);
                    }
                    if (cloudOrLocal(snapshot, "disableSDCard").equalsIgnoreCase("true"))
                    {
                        disableSdCardPref.setChecked(true);
                        setSdCardAllowed(false);
                    }
                    else
                    {
                        disableSdCardPref.setChecked(false);
                        setSdCardAllowed(true);
                    }
                    if (cloudOrLocal(snapshot, "disablePowerOff").equalsIgnoreCase("true"))
                    {
                        disablePowerOffPref.setChecked(true);
                        setPowerOffAllowed(false);
                    }
                    else
                    {
                        disablePowerOffPref.setChecked(false);
                        setPowerOffAllowed(true);
                    }
                    // Status bar, app install and app uninstall take the flag directly as blocked,
                    // so no inversion happens for these three.
                    if (cloudOrLocal(snapshot, "disableStatusBar").equalsIgnoreCase("true"))
                    {
                        disableStatusBarPref.setChecked(true);
                        setStatusBarBlocked(true);
                    }
                    else
                    {
                        disableStatusBarPref.setChecked(false);
                        setStatusBarBlocked(false);
                    }
                    if (cloudOrLocal(snapshot, "disableAppInstall").equalsIgnoreCase("true"))
                    {
                        disableAppInstallPref.setChecked(true);
                        setAppInstallBlocked(true);
                    }
                    else
                    {
                        disableAppInstallPref.setChecked(false);
                        setAppInstallBlocked(false);
                    }
                    if (cloudOrLocal(snapshot, "disableAppUninstall").equalsIgnoreCase("true"))
                    {
                        disableAppUninstallPref.setChecked(true);
                        setAppUninstallBlocked(true);
                    }
                    else
                    {
                        disableAppUninstallPref.setChecked(false);
                        setAppUninstallBlocked(false);
                    }
                    // Persists all eleven synced keys after the policies are applied; through
                    // cloudOrLocal an absent key is rewritten with its current stored value.
                    // enableKnox and allowMultiUser are not part of this sync.
                    for (String key : new String[]{"disableRecentApps", "disableOtherHomeScreen", "disableSafeMode", "disableFactoryReset", "disableUSB",
                            "disableOTAUpdates", "disableSDCard", "disablePowerOff", "disableStatusBar", "disableAppInstall", "disableAppUninstall"})
                        AppUtils.saveBooleanSetting(getActivity(), key, cloudOrLocal(snapshot, key).equalsIgnoreCase("true"));
                }
                // Read failures are ignored; checkboxes, policies and stored settings stay as they
                // were.
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            // Mirrors the hardware_keys node into Knox kiosk key blocking. Keys whose value is
            // true go into the enable list, which is passed with allow false and is therefore
            // blocked; the others are passed with allow true. Example: blockHome true and the
            // other six false blocks only KEYCODE_HOME and unblocks back, both volume keys, power,
            // headset hook and app switch.
            hardwareKeysListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // Only blockHome is checked for presence; the other six children are read
                    // without a null check.
                    if (snapshot.child("blockHome").getValue() == null) return;
                    List<Integer> enable = new ArrayList<>();
                    List<Integer> disable = new ArrayList<>();
                    if (snapshot.child("blockHome").getValue().toString().equalsIgnoreCase("true")) enable.add(KeyEvent.KEYCODE_HOME);
                    else disable.add(KeyEvent.KEYCODE_HOME);
                    if (snapshot.child("blockBack").getValue().toString().equalsIgnoreCase("true")) enable.add(KeyEvent.KEYCODE_BACK);
                    else disable.add(KeyEvent.KEYCODE_BACK);
                    if (snapshot.child("blockVolumeUp").getValue().toString().equalsIgnoreCase("true")) enable.add(KeyEvent.KEYCODE_VOLUME_UP);
                    else disable.add(KeyEvent.KEYCODE_VOLUME_UP);
                    if (snapshot.child("blockVolumeDown").getValue().toString().equalsIgnoreCase("true")) enable.add(KeyEvent.KEYCODE_VOLUME_DOWN);
                    else disable.add(KeyEvent.KEYCODE_VOLUME_DOWN);
                    if (snapshot.child("blockPower").getValue().toString().equalsIgnoreCase("true")) enable.add(KeyEvent.KEYCODE_POWER);
                    else disable.add(KeyEvent.KEYCODE_POWER);
                    if (snapshot.child("blockHeadsetHook").getValue().toString().equalsIgnoreCase("true"))
                        enable.add(KeyEvent.KEYCODE_HEADSETHOOK);
                    else disable.add(KeyEvent.KEYCODE_HEADSETHOOK);
                    if (snapshot.child("blockRecent").getValue().toString().equalsIgnoreCase("true")) enable.add(KeyEvent.KEYCODE_APP_SWITCH);
                    else disable.add(KeyEvent.KEYCODE_APP_SWITCH);
                    // Both Knox calls share one try, so an exception in the blocking call also
                    // skips the unblocking call.
                    try {
                        KioskMode manager = EnterpriseDeviceManager.getInstance(getActivity()).getKioskMode();
                        manager.allowHardwareKeys(enable, false);
                        manager.allowHardwareKeys(disable, true);
                    }catch (Exception e) {e.printStackTrace(); }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
        }

        // A key the cloud node lacks (the screen sends one key at a time) keeps its local value.
        private String cloudOrLocal(DataSnapshot snapshot, String key)
        {
            // Example: for a key the cloud lacks that is stored true the result is "true"; a key
            // never stored falls back to false and yields "false".
            Object value = snapshot.child(key).getValue();
            return value != null ? value.toString() : String.valueOf(AppUtils.getBooleanSetting(getActivity(), key, false));
        }

        /**
         * Writes each key's status as a boolean child of db, and only when the upgrade status
         * setting equals "1"; a null or empty list writes nothing. Example: blockPower unchecked
         * becomes hardware_keys/blockPower = false. With hardwareKeysListener attached, Firebase
         * then delivers the new node and the same blocks are applied again.
         */
        public static void uploadHardwareKeys(DatabaseReference db, ArrayList<HardwareKeyDetails> hardwareKeys)
        {
            if (!AppUtils.getStringSetting(activityContext, "upgrade_status", "0").equalsIgnoreCase("1")) return;
            if (hardwareKeys != null && hardwareKeys.size() > 0) {
                for (int i = 0; i < hardwareKeys.size(); i++) {
                    db.child(hardwareKeys.get(i).getKey()).setValue(hardwareKeys.get(i).isStatus());
                }
            }
        }

        /**
         * Static so it can be used without a fragment; on non-Samsung devices, or while a listener
         * or reference is null, it does nothing.
         */
        public static void removeKnoxListeners()
        {
            // Manufacturer is compared ignoring case, so samsung and Samsung both match.
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung"))
            {
                if (knoxSettingsListener != null && knoxRef != null) knoxRef.removeEventListener(knoxSettingsListener);
                if (hardwareKeysListener != null && hardwareKeysRef != null) hardwareKeysRef.removeEventListener(hardwareKeysListener);
            }
        }

        /**
         * Attaching a value listener makes Firebase deliver the current node right away, so both
         * listeners re-apply cloud policies every time this runs.
         */
        public static void addKnoxListeners()
        {
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung"))
            {
                if (knoxSettingsListener != null && knoxRef != null) knoxRef.addValueEventListener(knoxSettingsListener);
                if (hardwareKeysListener != null && hardwareKeysRef != null) hardwareKeysRef.addValueEventListener(hardwareKeysListener);
            }
        }

        /**
         * Activates the legacy license with the stored signature; the outcome arrives as a
         * LICENSE_STATUS broadcast for knoxLicenseReceiver, and an exception is only printed.
         */
        private void activateLicense()
        {
            try
            {
                EnterpriseLicenseManager sdkManager = EnterpriseLicenseManager.getInstance(getActivity());
                sdkManager.activateLicense(LicenseKeys.licenseSignature);
            }
            catch (Exception e) { e.printStackTrace(); }
        }

        /**
         * Requests the newer Knox license, then the legacy one, then attaches the cloud listeners;
         * license results arrive later through knoxLicenseReceiver. The caller must have created
         * progressDialog, since it is dismissed here without a null check.
         */
        private void activateKnox()
        {
            try
            {
                KnoxEnterpriseLicenseManager sdkManager = KnoxEnterpriseLicenseManager.getInstance(getActivity());
                sdkManager.activateLicense(LicenseKeys.licenseKey);
                activateLicense();
                // Listeners are attached right after the requests, without waiting for the license
                // result.
                addKnoxListeners();
            }
            catch (Exception e) { e.printStackTrace(); }
            progressDialog.dismiss();
        }

        /**
         * Requests license deactivation and detaches the cloud listeners. On success the progress
         * dialog stays up until the deactivation broadcast reaches knoxLicenseReceiver; only an
         * exception closes it here.
         */
        private void deactivateKnox()
        {
            try
            {
                KnoxEnterpriseLicenseManager sdkManager = KnoxEnterpriseLicenseManager.getInstance(getActivity());
                EnterpriseLicenseManager.getInstance(getActivity());
                // The result comes back as a KNOX_LICENSE_STATUS broadcast, whose deactivation
                // branch performs the reset of keys, toggles and stored flags.
                sdkManager.deActivateLicense(LicenseKeys.licenseKey);
                removeKnoxListeners();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                progressDialog.dismiss();
            }
        }

        /**
         * Explains device-admin activation. Pressing OK starts the system add-admin screen with
         * request code 102 when the admin is not yet active, and onActivityResult resumes
         * activation from there; if the admin is already active, OK just closes the dialog.
         */
        private AlertDialog buildAdminDialog()
        {
            inflater = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View alertDialogView = inflater.inflate(R.layout.dialog_active_device_admin, null, false);
            AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
            builder.setView(alertDialogView);
            //Set Ok button
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    //We should activate the admin first
                    if(!devicePolicyManager.isAdminActive(adminComponent))
                    {
                        // The request code 102 must match the check in onActivityResult, or the
                        // admin result is ignored.
                        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Administrator description");
                        startActivityForResult(intent, 102);
                    }
                }
            });
            AlertDialog alertDialog = builder.create();
            Window window = alertDialog.getWindow();
            // Keeps the soft keyboard shown while the dialog is up; the window can be null, hence
            // the check.
            if(window != null)
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            return alertDialog;


        }

        /**
         * Writes one flag under knoxRef with the preference key as child name, only when the
         * upgrade status setting equals "1"; with knoxSettingsListener attached, the changed node
         * is then delivered back to this screen.
         */
        public void syncSettingToCloud(String key, boolean flag)
        {
            if (!AppUtils.getStringSetting(activityContext, "upgrade_status", "0").equalsIgnoreCase("1")) return;
            knoxRef.child(key).setValue(flag);
        }

        /**
         * Makes this app the Knox Pro Kiosk home activity. Any exception is logged and gives
         * false; otherwise true, whatever setHomeActivity itself reports.
         */
        public boolean blockHomeScreenChange()
        {
            boolean result = false;
            String pkgName = "net.elrenor.gobrowserkiosklockdown";

            try
            {
                ApplicationPolicy applicationPolicy = EnterpriseDeviceManager.getInstance(getActivity()).getApplicationPolicy();
                CustomDeviceManager.getInstance().getProKioskManager().setHomeActivity(pkgName);
                result = true;
            }
            catch (Exception se)
            {
                Log.i(LOG_TAG, "SecurityException: "+se);
                return false;
            }
			return result;
        }

        /**
         * Clears the kiosk home activity by passing null; like blockHomeScreenChange it returns
         * true whenever no exception occurs.
         */
        public boolean unblockHomeScreenChange()
        {
            boolean result = false;
            String pkgName = "net.elrenor.gobrowserkiosklockdown";
            try
            {
                ApplicationPolicy applicationPolicy = EnterpriseDeviceManager.getInstance(getActivity()).getApplicationPolicy();
                CustomDeviceManager.getInstance().getProKioskManager().setHomeActivity(null);
                result = true;
            }
            catch (Exception se)
            {
				Log.i(LOG_TAG, "SecurityException: "+se);
                return false;
            }
			return result;
        }

        /**
         * Wipes the recent tasks list once through Knox kiosk mode and returns Knox's result. No
         * lasting restriction is set, so the recent-apps flag only triggers a wipe when it is
         * turned on or when a cloud update carries it as true.
         */
        public boolean clearRecentApps()
		{
            boolean result = false;
            try
            {
                KioskMode manager = EnterpriseDeviceManager.getInstance(getActivity()).getKioskMode();
                result = manager.wipeRecentTasks();
            }
            catch (Exception se)
            {
                Log.i(LOG_TAG, "SecurityException: "+se);
                return false;
            }
			return result;
        }

        /*
   * Allows/Disallows secondary users on the devices
   *
   * @param allow param takes boolean value either true or false
   */
        public boolean setMultiUserAllowed(boolean allow)
        {
            boolean result = false;
            try
            {
                MultiUserManager policy = EnterpriseDeviceManager.getInstance(getActivity()).getMultiUserManager();
                policy.multipleUsersAllowed();
                // Returns Knox's answer for allowMultipleUsers; only the hidden multi-user
                // checkbox calls this method.
                result = policy.allowMultipleUsers(allow);
            }
            catch (Exception se)
            {
                Log.i(LOG_TAG, "SecurityException: "+se);
                return false;
            }
			return result;
        }

        /**
         * Allow/Disallow data access over USB.
         *
         * @param allow param takes boolean value either true or false
         */
        public boolean setUsbDataAllowed(boolean allow)
        {
            boolean result = false;
            try
            {
                // Each restriction wrapper has the same shape: one Knox call whose boolean is
                // returned, and on any exception a log line and false, so callers learn whether it
                // worked but not why.
                result = EnterpriseDeviceManager.getInstance(getActivity()).getRestrictionPolicy().setUsbMassStorage(allow);
            }
            catch (Exception se)
            {
                Log.i(LOG_TAG, "SecurityException: "+se);
                return false;
            }
            return result;
        }

        /**
         * Allow/Disallow MTP connection over USB
         *
         * @param allow param takes boolean value either true or false
         */
        public boolean setUsbMtpAllowed(boolean allow)
        {
            boolean result = false;
            try
            {
                // Media player availability over USB; one of the four calls tied to the single USB
                // checkbox.
                result = EnterpriseDeviceManager.getInstance(getActivity()).getRestrictionPolicy().setUsbMediaPlayerAvailability(allow);
            }
            catch (Exception se)
            {
                Log.i(LOG_TAG, "SecurityException: "+se);
                return false;
            }
            return result;
        }

        /**
         * Allows or blocks USB host storage through Knox; the last of the four USB restrictions,
         * returning false on any exception.
         */
        public boolean setUsbHostAllowed(boolean allow)
        {
            boolean result = false;
            try
            {
                result = EnterpriseDeviceManager.getInstance(getActivity()).getRestrictionPolicy().allowUsbHostStorage(allow);
            }
            catch (Exception se)
            {
                Log.i(LOG_TAG, "SecurityException: "+se);
                return false;
            }
            return result;
        }

        /**
         * Disable/enable factory reset.
         *
         * @param allow param takes boolean value either true or false
         */
        public boolean setFactoryResetAllowed(boolean allow)
        {
            boolean result = false;
            try
            {
                // Called with the inverse of the factory reset checkbox, so a checked box passes
                // false.
                result = EnterpriseDeviceManager.getInstance(getActivity()).getRestrictionPolicy().allowFactoryReset(allow);
            }
            catch (Exception se)
            {
                Log.i(LOG_TAG, "SecurityException: "+se);
                return false;
            }
            return result;
        }

        /**
         * Disable/enable safe mode.
         *
         * @param allow param takes boolean value either true or false
         */
        public boolean setSafeModeAllowed(boolean allow)
        {
            boolean result = false;
            try
            {
                result = EnterpriseDeviceManager.getInstance(getActivity()).getRestrictionPolicy().allowSafeMode(allow);
            }
            catch (Exception se)
            {
                // Logged at error level, unlike the other wrappers, which log at info level.
                Log.e(LOG_TAG, "SecurityException: "+se);
                return false;
            }
            return result;
        }

        /**
         * Allow/Disallow use of computer connecting to this phone over USB.
         *
         * @param allow param takes boolean value either true or false
         */
        public boolean setUsbConnectionAllowed(boolean allow)
        {
            boolean result = false;
            try
            {
                // Desktop connection over USB; the first of the four USB calls made by the USB
                // checkbox and by the cloud listener.
                result = EnterpriseDeviceManager.getInstance(getActivity()).getRestrictionPolicy().setUsbKiesAvailability(allow);
            }
            catch (Exception se)
            {
                Log.i(LOG_TAG, "SecurityException: "+se);
                return false;
            }
            return result;
        }

        /**
         * Blocks app installation.
         *
         * @param blocked param takes boolean value either true or false
         */
        public boolean setAppInstallBlocked(boolean blocked)
        {
            boolean result = false;
            try
            {
                // blocked picks one of the two installation modes; the result is Knox's answer for
                // the mode actually set.
                ApplicationPolicy applicationPolicy = EnterpriseDeviceManager.getInstance(getActivity()).getApplicationPolicy();
                if (blocked) {
                    result = applicationPolicy.setApplicationInstallationMode(ApplicationPolicy.APPLICATION_INSTALLATION_MODE_DISALLOW);
                } else {
                    result = applicationPolicy.setApplicationInstallationMode(ApplicationPolicy.APPLICATION_INSTALLATION_MODE_ALLOW);
                }
            }
            catch (Exception se)
            {
                Log.i(LOG_TAG, "SecurityException: "+se);
                return false;
            }
            return result;
        }

        /**
         * Set uninstallation blocked.
         *
         * @param blocked param takes boolean value either true or false
         */
        public boolean setAppUninstallBlocked(boolean blocked)
        {
            boolean result = false;
            try
            {
                // Same pattern as installation blocking, using the uninstallation modes.
                ApplicationPolicy applicationPolicy = EnterpriseDeviceManager.getInstance(getActivity()).getApplicationPolicy();
                if (blocked) {
                    result = applicationPolicy.setApplicationUninstallationMode(ApplicationPolicy.APPLICATION_UNINSTALLATION_MODE_DISALLOW);
                } else {
                    result = applicationPolicy.setApplicationUninstallationMode(ApplicationPolicy.APPLICATION_UNINSTALLATION_MODE_ALLOW);
                }
            }
            catch (Exception se)
            {
                Log.i(LOG_TAG, "SecurityException: "+se);
                return false;
            }
            return result;
        }

        /**
         * Set power off blocked.
         *
         * @param allow param takes boolean value either true or false
         */
        public boolean setPowerOffAllowed(boolean allow)
        {
            boolean result = false;
            try
            {
                // Called with the inverse of the power off checkbox; this wrapper logs without the
                // exception text.
                result = EnterpriseDeviceManager.getInstance(getActivity()).getRestrictionPolicy().allowPowerOff(allow);
            }
            catch (Exception se)
            {
                Log.i(LOG_TAG,"SecurityException");
                return false;
            }
            return result;
        }

        /**
         * Disable/enable use of sd card.
         *
         * @param allow param takes boolean value either true or false
         */
        public boolean setSdCardAllowed(boolean allow)
        {
            boolean result = false;

            try
            {
                // allow goes straight to setSdCardState, so true turns the SD card on and false
                // off.
                result = EnterpriseDeviceManager.getInstance(getActivity()).getRestrictionPolicy().setSdCardState(allow);
            }
            catch (Exception se)
            {
                Log.i(LOG_TAG,"SecurityException: "+se);
                return false;
            }

            return result;
        }

        /**
         * Allow/Disallow ota updates.
         *
         * @param allow param takes boolean value either true or false
         */
        public boolean setOtaUpdatesAllowed(boolean allow)
        {
            boolean result = false;
            try
            {
                // Called with the inverse of the OTA checkbox, so a checked box passes false.
                result = EnterpriseDeviceManager.getInstance(getActivity()).getRestrictionPolicy().allowOTAUpgrade(allow);
            }
            catch (Exception se)
            {
                Log.i(LOG_TAG, "SecurityException: "+se);
                return false;
            }

            return result;
        }

        /**
         * Enable/disable status bar.
         *
         * @param blocked param takes boolean value either true or false
         */
        public boolean setStatusBarBlocked(boolean blocked)
        {
            boolean result = false;
            try
            {
                KioskMode manager = EnterpriseDeviceManager.getInstance(getActivity()).getKioskMode();
                // blocked goes straight to hideStatusBar, so true hides the status bar.
                result = manager.hideStatusBar(blocked);
            }
            catch (Exception se)
            {
                Log.i(LOG_TAG,"SecurityException: "+se);
                return false;
            }
            return result;
        }

        /**
         * Builds the hardware-key dialog with one checkbox per supported key, prechecked from the
         * keys Knox currently blocks. OK applies the new selection to Knox and uploads it; Cancel
         * only closes. Returns null when no inflater is available, and onPreferenceClick then
         * shows nothing.
         */
        public AlertDialog buildHardwareKeysDialog(Activity activity)
        {
            List<Integer> keyCodes;

            //To get the list of blocked keycodes
            KioskMode manager = EnterpriseDeviceManager.getInstance(getActivity()).getKioskMode();
            // Read before inflating so the checkboxes start from the device's real state, not from
            // stored settings or the cloud.
            keyCodes = manager.getBlockedHardwareKeys();

            LayoutInflater alertInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(alertInflater != null)
            {
                View alertDialogView = alertInflater.inflate(R.layout.dialog_knox_hardware_button,
                        activity.findViewById(R.id.root));
                final CheckBox homeCheckbox = alertDialogView.findViewById(R.id.chkDisableHome);
                final CheckBox backCheckbox = alertDialogView.findViewById(R.id.chkDisableBack);
                final CheckBox volumeUpCheckbox = alertDialogView.findViewById(R.id.chkDisableVolumeUp);
                final CheckBox volumeDownCheckbox = alertDialogView.findViewById(R.id.chkDisableVolumeDown);
                final CheckBox powerCheckbox = alertDialogView.findViewById(R.id.chkDisablePower);
                final CheckBox headsetHookCheckbox = alertDialogView.findViewById(R.id.chkDisableHeadsetHook);
                final CheckBox recentAppCheckbox = alertDialogView.findViewById(R.id.chkDisableRecent);
                Button okButton = alertDialogView.findViewById(R.id.btnOk);
                Button cancel = alertDialogView.findViewById(R.id.btnCancel);
                // A stored primary color of 0 counts as unset, and both buttons then use the fixed
                // default color.
                int primaryColor = AppUtils.getIntSetting(activity, "strPrimaryColor", 0);
                if (primaryColor != 0)
                {
                    okButton.setBackgroundColor(primaryColor);
                    cancel.setBackgroundColor(primaryColor);
                }
                else
                {
                    okButton.setBackgroundColor(Color.parseColor("#125688"));
                    cancel.setBackgroundColor(Color.parseColor("#125688"));
                }

                // Key codes other than the seven handled keys are ignored; a code listed twice
                // just checks the same box again.
                for(int i=0;i<keyCodes.size();i++)
                {
                    if(keyCodes.get(i) == KeyEvent.KEYCODE_HOME)
                        homeCheckbox.setChecked(true);
                    else if(keyCodes.get(i) == KeyEvent.KEYCODE_BACK)
                        backCheckbox.setChecked(true);
                    else if(keyCodes.get(i) == KeyEvent.KEYCODE_VOLUME_UP)
                        volumeUpCheckbox.setChecked(true);
                    else if(keyCodes.get(i) == KeyEvent.KEYCODE_VOLUME_DOWN)
                        volumeDownCheckbox.setChecked(true);
                    else if(keyCodes.get(i) == KeyEvent.KEYCODE_POWER)
                        powerCheckbox.setChecked(true);
                    else if(keyCodes.get(i) == KeyEvent.KEYCODE_HEADSETHOOK)
                        headsetHookCheckbox.setChecked(true);
                    else if(keyCodes.get(i) == KeyEvent.KEYCODE_APP_SWITCH)
                        recentAppCheckbox.setChecked(true);
                }
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setView(alertDialogView);

                //Creating an alert dialog
                final AlertDialog alertDialog = alert.create();
                // Not cancelable, so only the two buttons close the dialog.
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                cancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                okButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view)
                    {
                        alertDialog.dismiss();
                        // Every key lands in exactly one list, checked keys to block and unchecked
                        // keys to allow, so all seven keys get an explicit state.
                        ArrayList<HardwareKeyDetails> hardwareKeys = new ArrayList<>();
                        KioskMode manager = EnterpriseDeviceManager.getInstance(getActivity()).getKioskMode();
                        List<Integer> enable = new ArrayList<>();
                        List<Integer> disable = new ArrayList<>();

                        if(homeCheckbox.isChecked())
                            enable.add(KeyEvent.KEYCODE_HOME);
                        else
                            disable.add(KeyEvent.KEYCODE_HOME);
                        if(backCheckbox.isChecked())
                            enable.add(KeyEvent.KEYCODE_BACK);
                        else
                            disable.add(KeyEvent.KEYCODE_BACK);
                        if(volumeUpCheckbox.isChecked())
                            enable.add(KeyEvent.KEYCODE_VOLUME_UP);
                        else
                            disable.add(KeyEvent.KEYCODE_VOLUME_UP);
                        if(volumeDownCheckbox.isChecked())
                            enable.add(KeyEvent.KEYCODE_VOLUME_DOWN);
                        else
                            disable.add(KeyEvent.KEYCODE_VOLUME_DOWN);
                        if(powerCheckbox.isChecked())
                            enable.add(KeyEvent.KEYCODE_POWER);
                        else
                            disable.add(KeyEvent.KEYCODE_POWER);
                        if(headsetHookCheckbox.isChecked())
                            enable.add(KeyEvent.KEYCODE_HEADSETHOOK);
                        else
                            disable.add(KeyEvent.KEYCODE_HEADSETHOOK);
                        if(recentAppCheckbox.isChecked())
                            enable.add(KeyEvent.KEYCODE_APP_SWITCH);
                        else
                            disable.add(KeyEvent.KEYCODE_APP_SWITCH);

                        // Names must match the children read by hardwareKeysListener, for example
                        // blockRecent for KEYCODE_APP_SWITCH.
                        hardwareKeys.add(new HardwareKeyDetails("blockHome", homeCheckbox.isChecked()));
                        hardwareKeys.add(new HardwareKeyDetails("blockBack", backCheckbox.isChecked()));
                        hardwareKeys.add(new HardwareKeyDetails("blockVolumeUp", volumeUpCheckbox.isChecked()));
                        hardwareKeys.add(new HardwareKeyDetails("blockVolumeDown", volumeDownCheckbox.isChecked()));
                        hardwareKeys.add(new HardwareKeyDetails("blockPower", powerCheckbox.isChecked()));
                        hardwareKeys.add(new HardwareKeyDetails("blockHeadsetHook", headsetHookCheckbox.isChecked()));
                        hardwareKeys.add(new HardwareKeyDetails("blockRecent", recentAppCheckbox.isChecked()));
                        // Uploaded before the local Knox calls; the upload itself is skipped
                        // unless the upgrade status setting equals "1", but the local blocks below
                        // are applied either way.
                        uploadHardwareKeys(hardwareKeysRef, hardwareKeys);

						// allow false blocks the checked keys, allow true unblocks the rest.
						manager.allowHardwareKeys(enable, false);
						manager.allowHardwareKeys(disable, true);

                    }
                });
                return alertDialog;
            }
            return null;
        }

        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            // Only the hardware-keys entry reacts to a click; returning true marks every click as
            // handled.
            if(preference.getKey().equals(getString(R.string.pref_key_disable_hardware_keys)))
            {
                AlertDialog dialog = buildHardwareKeysDialog(getActivity());
                if(dialog != null)
                {
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            }
            return true;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value)
        {
            // Each branch stores the new value under the preference's key, applies the matching
            // Knox restriction and sets the checkbox explicitly; after the cloud sync, returning
            // true lets the framework keep the new value too. Example: checking the power off box
            // stores true, calls setPowerOffAllowed(false), checks the box and writes true to the
            // cloud node.
            final String key = preference.getKey();
            boolean enable = (Boolean) value;
            // Same preference looked up again by key and cast, so the branches can call setChecked
            // on it.
            final CheckBoxPreference checkbox = (CheckBoxPreference) findPreference(key);
            if(key.equalsIgnoreCase(getString(R.string.pref_key_enable_knox)))
            {
                // Turning Knox off first unblocks all hardware keys, then requests deactivation.
                // Returning false keeps the box checked until the license broadcast resets the
                // screen, and nothing is synced to the cloud on this path.
                if(enable == false)
                {
                    progressDialog = new ProgressDialog(activityContext);
                    progressDialog.setMessage("Deactivating Samsung KNOX...");
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();

					try
					{
					  KioskMode manager = EnterpriseDeviceManager.getInstance(getActivity()).getKioskMode();
					  manager.allowHardwareKeys(manager.getBlockedHardwareKeys(), true);
					}
					catch (Exception e) {e.printStackTrace();}
                    deactivateKnox();
                    AppUtils.saveBooleanSetting(getActivity(), key, enable);
                    return false;
                }

                // Without device-admin rights activation is deferred: the dialog leads to the
                // system request and onActivityResult resumes it; returning false keeps the box
                // unchecked meanwhile.
                if(!devicePolicyManager.isAdminActive(adminComponent))
                {
                    AlertDialog alertDialog = buildAdminDialog();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                    return false;
                }
                // Admin is active: show the blocking progress and request activation; this path
                // falls through to the cloud sync and returns true, so the box is checked before
                // the license result arrives.
                progressDialog = new ProgressDialog(activityContext);
                progressDialog.setMessage("Activating Samsung KNOX...");
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
                activateKnox();
            }
            else if(key.equalsIgnoreCase(getString(R.string.pref_key_disable_other_home)))
            {
                AppUtils.saveBooleanSetting(getActivity(), key, enable);
				if(enable)
				{
				    blockHomeScreenChange();
				    checkbox.setChecked(true);
				}
				else
				{
				    unblockHomeScreenChange();
				    checkbox.setChecked(false);
				}
            }
			else if(key.equalsIgnoreCase(getString(R.string.pref_key_disable_safe_mode)))
			{
				AppUtils.saveBooleanSetting(getActivity(), key, enable);
				if(enable)
					{
					     checkbox.setChecked(true);
					     // Only the safe-mode branch checks the Knox result and shows a toast when
					     // the restriction could not be set.
					     boolean result = setSafeModeAllowed(false);
					     if(!result)
					       Toast.makeText(getActivity().getApplicationContext(), getString(R.string.pref_key_message),
							   Toast.LENGTH_SHORT).show();
					}
					else
					{
					     setSafeModeAllowed(true);
					     checkbox.setChecked(false);
					}
			}
            else if(key.equalsIgnoreCase(getString(R.string.pref_key_disable_factory_reset)))
            {
                AppUtils.saveBooleanSetting(getActivity(), key, enable);
                if(enable)
                {
                    setFactoryResetAllowed(false);
                    checkbox.setChecked(true);
                }
                else
                {
                    setFactoryResetAllowed(true);
                    checkbox.setChecked(false);
                }
            }
            else if(key.equalsIgnoreCase(getString(R.string.pref_key_disable_usb)))
            {
                AppUtils.saveBooleanSetting(getActivity(), key, enable);
                if(enable)
                {
                    // The USB branch switches the same four restrictions as the cloud listener,
                    // all off when checked and all on when unchecked.
                    setUsbConnectionAllowed(false);
                    setUsbDataAllowed(false);
                    setUsbMtpAllowed(false);
                    setUsbHostAllowed(false);
                    checkbox.setChecked(true);
                }
                else
                {
                    setUsbConnectionAllowed(true);
                    setUsbDataAllowed(true);
                    setUsbMtpAllowed(true);
                    setUsbHostAllowed(true);
                    checkbox.setChecked(false);
                }
            }
            else if(key.equalsIgnoreCase(getString(R.string.pref_key_disable_wipe_recent)))
            {
                AppUtils.saveBooleanSetting(getActivity(), key, enable);
                if(enable)
                {
                    // Recent apps has no off action: unchecking only updates the stored flag and
                    // the box.
                    clearRecentApps();
                    checkbox.setChecked(true);
                }
                else
                {
                    checkbox.setChecked(false);
                }
            }
            else if(key.equalsIgnoreCase(getString(R.string.pref_key_allow_multi_user)))
            {
                AppUtils.saveBooleanSetting(getActivity(), key, enable);
                if(enable)
                {
                    // Here the checkbox means allow, so checked passes true, unlike the disable
                    // checkboxes.
                    setMultiUserAllowed(true);
                    checkbox.setChecked(true);
                }
                else
                {
                    setMultiUserAllowed(false);
                    checkbox.setChecked(false);
                }
            }
            else if(key.equalsIgnoreCase(getString(R.string.pref_key_disable_ota_updates)))
            {
                AppUtils.saveBooleanSetting(getActivity(), key, enable);
                if(enable)
                {
                    setOtaUpdatesAllowed(false);
                    checkbox.setChecked(true);
                }
                else
                {
                    setOtaUpdatesAllowed(true);
                    checkbox.setChecked(false);
                }
            }
            else if(key.equalsIgnoreCase(getString(R.string.pref_key_disable_sd_card)))
            {
                AppUtils.saveBooleanSetting(getActivity(), key, enable);
                if(enable)
                {
                    setSdCardAllowed(false);
                    checkbox.setChecked(true);
                }
                else
                {
                    setSdCardAllowed(true);
                    checkbox.setChecked(false);
                }
            }
            else if(key.equalsIgnoreCase(getString(R.string.pref_key_disable_status_bar)))
            {
                AppUtils.saveBooleanSetting(getActivity(), key, enable);
                if(enable)
                {
                    setStatusBarBlocked(true);
                    checkbox.setChecked(true);
                }
                else
                {
                    setStatusBarBlocked(false);
                    checkbox.setChecked(false);
                }
            }
            else if(key.equalsIgnoreCase(getString(R.string.pref_key_disable_power_off)))
            {
                AppUtils.saveBooleanSetting(getActivity(), key, enable);
                if(enable)
                {
                    setPowerOffAllowed(false);
                    checkbox.setChecked(true);
                }
                else
                {
                    setPowerOffAllowed(true);
                    checkbox.setChecked(false);
                }
            }
            else if(key.equalsIgnoreCase(getString(R.string.pref_key_disable_app_install)))
            {
                AppUtils.saveBooleanSetting(getActivity(), key, enable);
                if(enable)
                {
                    setAppInstallBlocked(true);
                    checkbox.setChecked(true);
                }
                else
                {
                    setAppInstallBlocked(false);
                    checkbox.setChecked(false);
                }
            }
            else if(key.equalsIgnoreCase(getString(R.string.pref_key_disable_app_uninstall)))
            {
                AppUtils.saveBooleanSetting(getActivity(), key, enable);
                if(enable)
                {
                    setAppUninstallBlocked(true);
                    checkbox.setChecked(true);
                }
                else
                {
                    setAppUninstallBlocked(false);
                    checkbox.setChecked(false);
                }
            }
            else
            {
                // Fallback for any other key: the value is stored and mirrored in the box without
                // a Knox call.
                AppUtils.saveBooleanSetting(getActivity(), key, enable);
                if(enable)
                    checkbox.setChecked(true); //Fall back
                else
                    checkbox.setChecked(false); //Fall back
            }
            // Reached by every branch except Knox deactivation and the missing-admin case, which
            // return earlier.
            syncSettingToCloud(key, enable); //CLOUD
            return true;
        }

        /**
         * Sets the checked state of the master box and all visible restriction toggles; the
         * removed multi-user box is left alone, and hardware keys is not a checkbox.
         */
        public void setAllToggles(boolean isEnable)
        {
            enableKnoxPref.setChecked(isEnable);
            disableHomePref.setChecked(isEnable);
            disableSafeModePref.setChecked(isEnable);
            disableFactoryResetPref.setChecked(isEnable);
            disableUsbPref.setChecked(isEnable);
            disableRecentAppsPref.setChecked(isEnable);
            disableOtaPref.setChecked(isEnable);
            disableSdCardPref.setChecked(isEnable);
            disableStatusBarPref.setChecked(isEnable);
            disablePowerOffPref.setChecked(isEnable);
            disableAppInstallPref.setChecked(isEnable);
            disableAppUninstallPref.setChecked(isEnable);
        }
        /**
         * Checks the master box to match and enables or disables each restriction entry, hardware
         * keys included, so nothing can be changed while Knox is off.
         */
        public void setKnoxEnabledState(boolean enabled)
        {
            enableKnoxPref.setChecked(enabled);
            disableHomePref.setEnabled(enabled);
            disableSafeModePref.setEnabled(enabled);
            disableFactoryResetPref.setEnabled(enabled);
            disableUsbPref.setEnabled(enabled);
            disableRecentAppsPref.setEnabled(enabled);
            disableOtaPref.setEnabled(enabled);
            disableSdCardPref.setEnabled(enabled);
            disableStatusBarPref.setEnabled(enabled);
            hardwareKeysPref.setEnabled(enabled);
            disablePowerOffPref.setEnabled(enabled);
            disableAppInstallPref.setEnabled(enabled);
            disableAppUninstallPref.setEnabled(enabled);
        }

        /**
         * Summaries shown while Knox is active; the master entry then describes deactivation.
         */
        public void setSummariesActive()
        {
            enableKnoxPref.setSummary(getString(R.string.pref_summary_deactivate_samsung_knox));
            disableHomePref.setSummary(getString(R.string.pref_summary_disable_other_home));
            disableSafeModePref.setSummary(getString(R.string.pref_summary_disable_safe_mode));
            disableFactoryResetPref.setSummary(getString(R.string.pref_summary_disable_factory_reset));
            disableUsbPref.setSummary(getString(R.string.pref_summary_disable_usb));
            disableRecentAppsPref.setSummary(getString(R.string.pref_summary_wipe_recent_apps));
            disableOtaPref.setSummary(getString(R.string.pref_summary_disable_ota_updates));
            disableSdCardPref.setSummary(getString(R.string.pref_summary_disable_sd_card));
            disableStatusBarPref.setSummary(getString(R.string.pref_summary_disable_status_bar));
            hardwareKeysPref.setSummary(getString(R.string.pref_summary_disable_hardware_keys));
            disablePowerOffPref.setSummary(getString(R.string.pref_summary_disable_power_off));
            disableAppInstallPref.setSummary(getString(R.string.pref_summary_disable_app_install));
            disableAppUninstallPref.setSummary(getString(R.string.pref_summary_disable_app_uninstall));
        }

        /**
         * While inactive every restriction entry shows the same summary text, and the master entry
         * shows its activation text.
         */
        public void setSummariesInactive()
        {
            enableKnoxPref.setSummary(getString(R.string.pref_summary_samsung_knox));
            disableHomePref.setSummary(getString(R.string.pref_summary_samsung_KNOX_enabled));
            disableSafeModePref.setSummary(getString(R.string.pref_summary_samsung_KNOX_enabled));
            disableFactoryResetPref.setSummary(getString(R.string.pref_summary_samsung_KNOX_enabled));
            disableUsbPref.setSummary(getString(R.string.pref_summary_samsung_KNOX_enabled));
            disableRecentAppsPref.setSummary(getString(R.string.pref_summary_samsung_KNOX_enabled));
            disableOtaPref.setSummary(getString(R.string.pref_summary_samsung_KNOX_enabled));
            disableSdCardPref.setSummary(getString(R.string.pref_summary_samsung_KNOX_enabled));
            disableStatusBarPref.setSummary(getString(R.string.pref_summary_samsung_KNOX_enabled));
            hardwareKeysPref.setSummary(getString(R.string.pref_summary_samsung_KNOX_enabled));
            disablePowerOffPref.setSummary(getString(R.string.pref_summary_samsung_KNOX_enabled));
            disableAppInstallPref.setSummary(getString(R.string.pref_summary_samsung_KNOX_enabled));
            disableAppUninstallPref.setSummary(getString(R.string.pref_summary_samsung_KNOX_enabled));
        }

        @Override
        public void onResume()
        {
            super.onResume();
        }

        @Override
        public void onStop()
        {
            // Paired with onStart, so the cloud listeners are detached whenever this screen stops
            // and attached again when it starts.
            super.onStop();
            removeKnoxListeners();
        }

        @Override
        public void onStart()
        {
            super.onStart();
            // Attaching here makes Firebase deliver both nodes at once, which re-applies cloud
            // settings each time the screen becomes visible.
            addKnoxListeners();
        }

        @Override
        public void onDestroy()
        {
            super.onDestroy();
            // Unregisters the receiver registered in onCreate so the destroyed fragment no longer
            // handles license broadcasts.
            if(knoxLicenseReceiver != null)
                getActivity().unregisterReceiver(knoxLicenseReceiver);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // 102 is the request code used by buildAdminDialog for the add-admin screen.
            if (requestCode == 102) // Result of the device admin request
            {
                // Admin granted: run the same activation steps as onPreferenceChange; otherwise
                // the stored master flag and its box are turned off.
                if (devicePolicyManager.isAdminActive(adminComponent)) {
                    progressDialog = new ProgressDialog(activityContext);
                    progressDialog.setMessage("Activating Samsung KNOX...");
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();
                    activateKnox();
                } else {
                    //Admin was not granted, revert the Enable Knox toggle
                    AppUtils.saveBooleanSetting(getActivity(), "enableKnox", false);
                    enableKnoxPref.setChecked(false);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the up arrow is handled, acting like a back press; true is returned for every item,
        // so no other menu handling runs.
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }
}
