/*
 * Shows a settings screen listing the permissions the kiosk needs (usage access, drawing over
 * other apps, modifying system settings, device admin), plus prompts to turn off USB debugging and
 * auto-updates. The activity stores itself in the static instance, then hosts PermissionFragment,
 * whose permission checks all read that context. Each checkbox mirrors a live system state:
 * granted shows checked and disabled, missing shows unchecked and enabled. A click on a missing
 * permission opens the matching system screen through startActivityForResult. onActivityResult
 * re-reads the state by request code (101, 102, 103, 105, 106), and onResume re-checks USB
 * debugging, so the list refreshes when the user returns.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;
import net.elrenor.gobrowserkiosklockdown.receiver.AdminReceiver;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.ThemeManager;

public class GoBrowserPermissionSetting extends AppCompatActivity {
    ThemeManager themeHelper;
    /**
     * Assigned in onCreate before the fragment transaction is committed. The fragment's
     * hasUsageAccess, canDrawOverlays and canWriteSettings checks pass this as their context, so
     * it must be set first.
     */
    static Context instance;
    ActionBar actionBar ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        AppUtils.getStringSetting(getApplicationContext(), "color_code", "#125688");
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTheme(AppUtils.APP_THEME_RES);
        themeHelper=new ThemeManager(this);
        ThemeManager.applyStatusBarColor(getWindow(),actionBar);
        setTitle(R.string.activity_title_setup_gokiosk_permissions);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Keeps the screen on unless the stored "screen_timeout" setting is true. That setting
        // defaults to false, so the flag is also added when nothing is stored.
        if (!AppUtils.getBooleanSetting(getApplicationContext(), "screen_timeout", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        FragmentManager mFragmentManager = getFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager
                .beginTransaction();
        PermissionFragment mPrefsFragment = new PermissionFragment();
        // The fragment replaces the window's content root, so this activity inflates no layout of
        // its own.
        mFragmentTransaction.replace(android.R.id.content, mPrefsFragment);
        mFragmentTransaction.commit();
    }


    /**
     * Treats the action bar up arrow as back. Returning true marks every menu item as handled,
     * including ones not matched here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return true;
    }


    public static class PermissionFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener,
            Preference.OnPreferenceChangeListener {

        /**
         * Root screen loaded from the XML. Rows that do not apply are removed from it rather than
         * hidden.
         */
        PreferenceScreen mainScreen;
        CheckBoxPreference usageAccessPref;
        CheckBoxPreference overlayPref;
        CheckBoxPreference writeSettingsPref;
        CheckBoxPreference adminPref;
        /**
         * Both are set in onCreate and reused by the click handler and by case 102, so admin state
         * is checked against this app's AdminReceiver in each place.
         */
        DevicePolicyManager devicePolicyManager;
        ComponentName adminComponent;
        CheckBoxPreference usbDebugPref;
        Preference autoUpdatePref;

        /**
         * The dialog is non-cancelable and has only a positive button, so the user leaves it only
         * by confirming. Confirming launches the store app's settings activity by explicit
         * component name, with FLAG_ACTIVITY_NEW_TASK, so auto-updates can be turned off there.
         */
        public static void showUpdateWarning(final Activity activity) {


            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Warning");
            builder.setMessage(R.string.disable_auto_update);
            builder.setCancelable(false);
            builder.setPositiveButton("I Understand", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    Intent intent=new Intent();
                    intent.setComponent(new ComponentName("com.android.vending", "com.google.android.finsky.activities.SettingsActivity"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            });

// Get the AlertDialog from create()
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        /**
         * Offers two ways out. Disable Now opens developer settings with request code 106; any
         * exception from that launch is caught and only printed. Disable Later unchecks the passed
         * preference, so the row can be clicked again.
         */
        public static void showUsbDebuggingWarning(final Activity activity, final CheckBoxPreference preference){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Warning");
            builder.setMessage(R.string.usb_debugging_dialog);
            builder.setCancelable(false);
            builder.setPositiveButton("Disable Now", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    try{
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivityForResult(intent,106);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }

                }
            });
            builder.setNegativeButton("Disable Later", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                   preference.setChecked(false);
                   dialog.dismiss();
                }
            });

// Get the AlertDialog from create()
            AlertDialog dialog = builder.create();
            dialog.show();
        }


        /**
         * Runs when a system screen opened from this fragment returns. The result code is ignored
         * and each case re-reads the actual permission, because the user may back out without
         * granting. A granted row becomes checked and disabled so it cannot be clicked again;
         * otherwise it stays clickable.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);


            switch (requestCode) {


                case 101: //usage access

                    if (AppUtils.hasUsageAccess(instance)) {
                        usageAccessPref.setChecked(true);
                        usageAccessPref.setEnabled(false);
                    } else {
                        usageAccessPref.setChecked(false);
                        usageAccessPref.setEnabled(true);
                    }

                    break;

                case 102://device admin permission

                    if (devicePolicyManager.isAdminActive(adminComponent)) {
                        adminPref.setEnabled(false);
                        adminPref.setChecked(true);
                    } else {
                        adminPref.setChecked(false);
                        adminPref.setEnabled(true);
                    }

                    break;

                case 103://Modifying System setting permission

                    if (HomeActivity.canWriteSettings(instance)) {
                        writeSettingsPref.setEnabled(false);
                        writeSettingsPref.setChecked(true);
                    } else {
                        writeSettingsPref.setChecked(false);
                        writeSettingsPref.setEnabled(true);
                    }

                    break;

                case 105://permit drawing over other apps permission

                    if (HomeActivity.canDrawOverlays(instance)) {
                        overlayPref.setEnabled(false);
                        overlayPref.setChecked(true);
                    } else {
                        overlayPref.setChecked(false);
                        overlayPref.setEnabled(true);
                    }

                    break;

                case 106: //disable usb debugging in developer settings
                    // While debugging is still on, the row stays unchecked. Once ADB_ENABLED reads
                    // 0 (also the default when unset), the row is removed because nothing is left
                    // to do.
                    if(Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.ADB_ENABLED, 0) == 1) {
                        usbDebugPref.setChecked(false);
                    } else {
                        mainScreen.removePreference(usbDebugPref);
                    }
                    break;

            }

        }

        /**
         * Loads the preference XML, registers this fragment as click listener on each row, then
         * sets each row from the current system state. The findPreference results are cast and
         * used directly, so every key must exist in the XML.
         */
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.setup_gobrowser_permissions);

            mainScreen=(PreferenceScreen)findPreference(getString(R.string.pref_key_main_PreferenceScreen));
            usageAccessPref = (CheckBoxPreference)findPreference(getString(R.string.pref_key_usage_access));
            usageAccessPref.setOnPreferenceClickListener(this);

            overlayPref = (CheckBoxPreference)findPreference(getString(R.string.pref_key_permit_drawing_over_other_apps));
            overlayPref.setOnPreferenceClickListener(this);

            writeSettingsPref = (CheckBoxPreference)findPreference(getString(R.string.pref_key_modify_setting));
            writeSettingsPref.setOnPreferenceClickListener(this);

            adminPref =(CheckBoxPreference)findPreference(getString(R.string.pref_active_device_admin));
            adminPref.setOnPreferenceClickListener(this);

            usbDebugPref = (CheckBoxPreference)findPreference(getString(R.string.pref_key_disable_usb_debugging));
            usbDebugPref.setOnPreferenceClickListener(this);
            // Starts unchecked. The block below either keeps it unchecked or removes the row when
            // debugging is already off.
            usbDebugPref.setChecked(false);

            if(Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.ADB_ENABLED, 0) == 1) {
                usbDebugPref.setChecked(false);
            } else {
                mainScreen.removePreference(usbDebugPref);
            }

            autoUpdatePref = findPreference(getString(R.string.pref_key_disable_auto_updates));
            // The auto-update row is kept only when checkSignature reports SIGNATURE_VALID; any
            // other result removes it from the screen.
            if(AppUtils.checkSignature(getActivity()).intValue()==AppUtils.SIGNATURE_VALID){
                autoUpdatePref.setOnPreferenceClickListener(this);
            }else{
                mainScreen.removePreference(autoUpdatePref);
            }

            devicePolicyManager = (DevicePolicyManager)getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
            adminComponent = new ComponentName(getActivity(), AdminReceiver.class);

            if (devicePolicyManager.isAdminActive(adminComponent)) {
                adminPref.setEnabled(false);
                adminPref.setChecked(true);
            } else {
                adminPref.setEnabled(true);
                adminPref.setChecked(false);
            }


            // Usage access and overlay rows are synced only from API 21. On API 21 and 22 they are
            // synced and then removed by the else branch below, because that branch runs for every
            // level under 23.
            if (Build.VERSION.SDK_INT >= 21) {

                boolean accessFlag = AppUtils.hasUsageAccess(instance);
                boolean overlayFlag = HomeActivity.canDrawOverlays(instance);

                if (accessFlag) {
                    usageAccessPref.setEnabled(false);
                    usageAccessPref.setChecked(true);
                } else {
                    usageAccessPref.setEnabled(true);
                    usageAccessPref.setChecked(false);
                }

                if (overlayFlag) {
                    overlayPref.setEnabled(false);
                    overlayPref.setChecked(true);
                } else {
                    overlayPref.setEnabled(true);
                    overlayPref.setChecked(false);
                }
            }

            // Write-settings state is read from API 23. Below that, all three runtime-permission
            // rows are removed, leaving device admin and the conditional USB and auto-update rows.
            if (Build.VERSION.SDK_INT >= 23) {
                if (HomeActivity.canWriteSettings(instance)) {
                    writeSettingsPref.setEnabled(false);
                    writeSettingsPref.setChecked(true);
                } else {
                    writeSettingsPref.setEnabled(true);
                    writeSettingsPref.setChecked(false);
                }

            } else {
                mainScreen.removePreference(usageAccessPref);
                mainScreen.removePreference(overlayPref);
                mainScreen.removePreference(writeSettingsPref);
            }

        }

        /**
         * Matches the clicked key against each known key in turn. A permission screen opens only
         * while that permission is still missing, and the request code chosen here selects the
         * case in onActivityResult. Returning true marks every click as handled.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (preference.getKey().equals(getString(R.string.pref_key_usage_access))) {
                if (Build.VERSION.SDK_INT >= 21) {
                    if (!AppUtils.hasUsageAccess(instance)) {

                        startActivityForResult(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS), 101);

                    }
                }
            }

            if (preference.getKey().equals(getString(R.string.pref_key_permit_drawing_over_other_apps))) {
                if (Build.VERSION.SDK_INT >= 21) {
                    if (!HomeActivity.canDrawOverlays(instance)) {
                        // The package: URI points the overlay settings screen at this app instead
                        // of the full app list.
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getActivity().getPackageName())), 105);
                    }
                }
            }

            if (preference.getKey().equals(getString(R.string.pref_key_modify_setting))) {

                if (Build.VERSION.SDK_INT >= 23) {
                    if (!HomeActivity.canWriteSettings(instance)) {
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS), 103);

                    }
                }

            }

            if (preference.getKey().equals(getString(R.string.pref_active_device_admin))) {


                if (!devicePolicyManager.isAdminActive(adminComponent)) {

                    // Asks the system to activate AdminReceiver as device admin; the result
                    // returns under request code 102.
                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Administrator description");
                    startActivityForResult(intent, 102);
                }
            }

            if(preference.getKey().equals(getString(R.string.pref_key_disable_usb_debugging))){

                // The warning is shown on every click; the row itself exists only while debugging
                // is on.
                showUsbDebuggingWarning(getActivity(),usbDebugPref);
            }

            if(preference.getKey().equals(getString(R.string.pref_key_disable_auto_updates))){

                showUpdateWarning(getActivity());
            }


            return true;
        }

        /**
         * Re-reads ADB_ENABLED each time the screen resumes. Turning debugging off in developer
         * settings therefore removes the row on return, independent of any result delivered for
         * code 106.
         */
        @Override
        public void onResume() {
            super.onResume();

            if(Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.ADB_ENABLED, 0) == 1) {
                usbDebugPref.setChecked(false);
            } else {
                mainScreen.removePreference(usbDebugPref);
            }
        }

        /**
         * Returning false rejects any value change passed to this listener.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return false;
        }
    }

    /**
     * Calls FirebaseSettingsSync init with this activity on every resume, not only at creation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        FirebaseSettingsSync.getInstance().init(this);
    }
}
