/*
 * Hosts a preference screen for power saving inside an activity and keeps its power-saving
 * checkbox in step with both local settings and a Firebase Realtime Database node. The activity
 * applies the theme, enables up navigation and swaps in PowerSettingsFragment. The fragment loads
 * the XML preferences, seeds the checkbox from the stored enable_power_saving flag, and ties the
 * brightness preference's enabled state to it. User toggles are saved locally and pushed through
 * FirebaseSettingsSync, while remote changes under Brightness/isenable update the same widgets, so
 * either side can change the state; listeners attached in onCreate are removed in onDestroy.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.ThemeManager;

public class PowerBatteryActivity extends AppCompatActivity {

    /**
     * Static handle assigned in the fragment's onCreate, so it always points at the most recently
     * created fragment and stays set after the activity is gone until another fragment replaces
     * it.
     */
    public static PowerSettingsFragment fragment;
    ThemeManager themeHelper;
    ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so it applies to the views the activity
        // creates.
        setTheme(AppUtils.APP_THEME_RES);
        super.onCreate(savedInstanceState);
        setTitle("Power/Battery Saving Setting");

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        themeHelper = new ThemeManager(this);

        ThemeManager.applyStatusBarColor(getWindow(), actionBar);

        // The fragment replaces the activity's root content view, so no layout file is inflated
        // here; every onCreate adds a fresh fragment instance.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new PowerSettingsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow behaves like the back button; every item returns true, marking it handled.
        switch (id) {
            case android.R.id.home:
                onBackPressed();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @SuppressLint("ValidFragment")
    public static class PowerSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

        /**
         * Static so the anonymous listeners below can reach the current checkboxes; both are
         * reassigned each time a fragment is created.
         */
        public static CheckBoxPreference powerCheckBox;
        public static CheckBoxPreference batteryCheckBox;
        PreferenceCategory category;
        Preference brightnessPref;
        Preference batteryDialogPref;

        public String activationCode;
        public String deviceId;
        public String macAddress;
        FirebaseDatabase database;
        DatabaseReference settingsRef;
        ValueEventListener batteryListener, brightnessListener;

        @SuppressLint("NewApi")
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.powe_battery_setting);

            // Publishes this instance through the activity's static field.
            fragment = this;

            powerCheckBox = (CheckBoxPreference) findPreference(getString(R.string.pref_key_enable_power));
            batteryCheckBox = (CheckBoxPreference) findPreference(getString(R.string.pref_key_enable_battery));
            brightnessPref = findPreference(getString(R.string.pref_key_default_brightness));
            batteryDialogPref = findPreference(getString(R.string.pref_key_dialog_battery));

            powerCheckBox.setEnabled(true);

            category = (PreferenceCategory) findPreference(getString(R.string.pref_key_preference_screen_category));
            PreferenceScreen screen = (PreferenceScreen) findPreference(getString(R.string.preference_screen_power_battery));

            // The initial state comes from the locally stored flag, defaulting to
            // AppUtils.DEFAULT_ENABLE_POWER_SAVING; the brightness preference is usable only while
            // power saving is on.
            if (AppUtils.getBooleanSetting(getActivity(), "enable_power_saving", AppUtils.DEFAULT_ENABLE_POWER_SAVING)) {
                powerCheckBox.setChecked(true);
                brightnessPref.setEnabled(true);
            } else {
                powerCheckBox.setChecked(false);
                brightnessPref.setEnabled(false);
            }

            // The battery options are always hidden
            category.removePreference(batteryCheckBox);
            category.removePreference(batteryDialogPref);

            AppUtils.getBooleanSetting(getActivity(), "enable_battery", AppUtils.DEFAULT_ENABLE_BATTERY);

            batteryDialogPref.setOnPreferenceClickListener(this);

            if (powerCheckBox != null) {
                // Returning false stops the framework from toggling or persisting the value
                // itself; the listener instead saves enable_power_saving through AppUtils, sets
                // the checkbox, toggles brightness and sends the state to FirebaseSettingsSync as
                // the string "true" or "false".
                powerCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // newValue is the Boolean the checkbox would take, for example true when
                        // an unchecked box is tapped.
                        boolean enabled = (boolean) newValue;
                        if (enabled == true) {
                            AppUtils.saveBooleanSetting(getActivity(), "enable_power_saving", enabled);
                            powerCheckBox.setChecked(true);
                            brightnessPref.setEnabled(true);
                            FirebaseSettingsSync.getInstance().setBrightnessEnabled("true");
                        } else {
                            AppUtils.saveBooleanSetting(getActivity(), "enable_power_saving", enabled);
                            powerCheckBox.setChecked(false);
                            brightnessPref.setEnabled(false);
                            FirebaseSettingsSync.getInstance().setBrightnessEnabled("false");
                        }
                        return false;
                    }
                });
            }


            // Same pattern for the battery flag: the value is saved under enable_battery, and
            // because the listener returns false the checkbox itself is left unchanged.
            if (batteryCheckBox != null) {
                batteryCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean enabled = (boolean) newValue;
                        if (enabled == true) {
                            AppUtils.saveBooleanSetting(getActivity(), "enable_battery", enabled);
                        } else {
                            AppUtils.saveBooleanSetting(getActivity(), "enable_battery", enabled);
                        }

                        return false;
                    }
                });
            }


            // Remote sync is set up only when an activation code is stored and the device id is
            // non-blank; otherwise no listeners are attached and settingsRef stays null, which
            // onDestroy checks.
            activationCode = AppUtils.getStringSetting(getActivity(), "activation_code", "");
            if (activationCode != null && !activationCode.trim().isEmpty() ) {
                deviceId = AppUtils.getDeviceId(getActivity());
                macAddress = AppUtils.getWlanMacAddress();

                if (deviceId != null && !deviceId.trim().isEmpty() ) {
                    database = FirebaseDatabase.getInstance();
                    // The settings node path is activationCode / deviceId-macAddress /
                    // Browser_Setting.
                    settingsRef = database.getReference(activationCode).child(deviceId + "-" + macAddress).child("Browser_Setting");

                    // Keeping the listener in a field lets onDestroy detach it from the same child
                    // path.
                    settingsRef.child("BatterySaving").addValueEventListener(batteryListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            final String value = dataSnapshot.getValue(String.class);
                            if (value != null) {
                                if (value.equals("true")) {
                                } else {
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                    // Remote Brightness/isenable drives the checkbox: "true" checks it and enables
                    // brightness, and any other non-null string unchecks it and disables
                    // brightness. A missing node (null) leaves both widgets as they are. The
                    // listener fires once with the current value when attached and again on every
                    // change, and it does not write to local settings.
                    settingsRef.child("Brightness").child("isenable").addValueEventListener(brightnessListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            final String value = dataSnapshot.getValue(String.class);
                            if (value != null) {
                                if (value.equals("true")) {
                                    powerCheckBox.setChecked(true);
                                    brightnessPref.setEnabled(true);
                                } else {
                                    powerCheckBox.setChecked(false);
                                    brightnessPref.setEnabled(false);
                                }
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
        public boolean onPreferenceClick(Preference preference) {

            if (preference.getKey().equals(getString(R.string.pref_key_dialog_battery))) {

            }
            // Returning false lets the default click handling continue.
            return false;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Passes the current activity to FirebaseSettingsSync.init every time the fragment
            // comes back to the foreground.
            FirebaseSettingsSync.getInstance().init(getActivity());
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // settingsRef is null when sync was never set up, and then there are no listeners to
            // remove; detaching by the same child path and listener object stops callbacks into a
            // destroyed fragment.
            if (settingsRef != null) {
                settingsRef.child("BatterySaving").removeEventListener(batteryListener);
                settingsRef.child("Brightness").child("isenable").removeEventListener(brightnessListener);
            }
        }
    }

}
