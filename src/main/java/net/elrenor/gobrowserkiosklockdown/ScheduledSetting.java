/*
 * Shows a settings screen for a kiosk device's scheduled wake-up, sleep, app restart and reboot,
 * plus always-wake and power connect/disconnect toggles, and keeps each toggle in step with a
 * local boolean setting and a Firebase Realtime Database node. The activity hosts
 * ScheduleFragment, which loads the preferences and sets their starting state from the saved
 * flags. On each user change the fragment saves the flag, updates the dependent day or time
 * entries, and passes the value as the string "true" or "false" to FirebaseSettingsSync. When an
 * activation code and device id are stored, the fragment also listens on four remote isenable
 * nodes and copies their values into the checkboxes. The fragment fills the static reference and
 * listener fields, and the activity's onDestroy reads them to detach.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;
import net.elrenor.gobrowserkiosklockdown.receiver.PlugInControlReceiver;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.ThemeManager;

/**
 * Hosts ScheduleFragment as the whole content view and owns the teardown of the remote listeners
 * the fragment attaches.
 */
public class ScheduledSetting extends AppCompatActivity {

    /**
     * Static so the fragment can assign them and the activity can detach listeners from the same
     * node in onDestroy; they outlive any single activity instance.
     */
    static FirebaseDatabase database;
    static DatabaseReference scheduleRef;
    /**
     * Each listener is kept when it is attached so onDestroy can pass the same object back to
     * removeEventListener; a later fragment overwrites the stored one.
     */
    public static ValueEventListener wakeListener;
    public static ValueEventListener sleepListener;
    public static ValueEventListener appRestartListener;
    public static ValueEventListener rebootListener;

    /**
     * Set back to null in onDestroy, so reading it after the activity is gone yields null.
     */
    public static Context context;
    /**
     * Filled in by the fragment's onCreate; the code and device values together name the remote
     * node for this device.
     */
    public static String activationCode;
    public static String macAddress;
    public static String deviceId;
    public ActionBar actionBar;


    ThemeManager themeManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The static context holds this activity and is used by the fragment to read the
        // activation code and device id; it is set before a restored fragment is created.
        context = this;
        super.onCreate(savedInstanceState);
        setTitle(R.string.scheduled_setting_activity);
        actionBar = getSupportActionBar();
        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTheme(AppUtils.APP_THEME_RES);
        themeManager = new ThemeManager(this);

        // Apply status bar coloring
        ThemeManager.applyStatusBarColor(getWindow(), actionBar);
        // The fragment is added only on first creation; after a configuration change the fragment
        // manager restores the existing one, and adding another here would stack a second copy
        // over it.
        if (savedInstanceState == null) getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new ScheduleFragment(), "ScheduledSettingFragment")
                .commit();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping the static reference lets the destroyed activity be garbage collected.
        context = null;
        // A listener field is only set after scheduleRef has been assigned, so scheduleRef is
        // non-null here whenever the check passes. Each child path must match the one used when
        // the listener was added, or the remove call targets a different node and the listener
        // stays attached.
        if (wakeListener != null) {
            scheduleRef.child("schedule_wake_up").child("isenable").removeEventListener(wakeListener);
        }
        if (sleepListener != null) {
            scheduleRef.child("schedule_sleep").child("isenable").removeEventListener(sleepListener);
        }
        if (appRestartListener != null) {
            scheduleRef.child("schedule_app_restart").child("isenable").removeEventListener(appRestartListener);
        }
        if (rebootListener != null) {
            scheduleRef.child("schedule_reboot").child("isenable").removeEventListener(rebootListener);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // Up in the action bar behaves like the Back key, closing this screen.
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                onBackPressed();
                return true;
        }
        // Items other than Up are also reported as handled, so no other menu handler receives
        // them.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs every time the activity comes to the foreground, not only on first creation.
        FirebaseSettingsSync.getInstance().init(this);
    }

    /**
     * Builds the preference screen, wires one change listener per checkbox, and optionally mirrors
     * the remote schedule flags into the UI. Plain preferences that depend on a checkbox are
     * enabled only while that checkbox is checked.
     */
    static public class ScheduleFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
        CheckBoxPreference wakeUpCheckbox;
        Preference sundayWakePref;
        Preference mondayWakePref;
        Preference tuesdayWakePref;
        Preference wednesdayWakePref;
        Preference thursdayWakePref;
        Preference fridayWakePref;
        Preference saturdayWakePref;
        CheckBoxPreference sleepCheckbox;

        PlugInControlReceiver plugInControlReceiver = new PlugInControlReceiver();
        CheckBoxPreference alwaysWakeCheckbox;
        CheckBoxPreference powerDisconnectCheckbox;
        CheckBoxPreference powerConnectCheckbox;
        Preference sleepSundayPref;
        Preference sleepMondayPref;
        Preference sleepTuesdayPref;
        Preference sleepWednesdayPref;
        Preference sleepThursdayPref;
        Preference sleepFridayPref;
        Preference sleepSaturdayPref;
        CheckBoxPreference appRestartCheckbox;
        Preference restartTimePref;
        CheckBoxPreference rebootCheckbox;
        Preference rebootSundayPref;
        Preference rebootMondayPref;
        Preference rebootTuesdayPref;
        Preference rebootWednesdayPref;
        Preference rebootThursdayPref;
        Preference rebootFridayPref;
        Preference rebootSaturdayPref;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The XML must be inflated before any findPreference call, because findPreference
            // searches only preferences already in the hierarchy.
            addPreferencesFromResource(R.xml.scheduled_setting);

            // Each key must exist in R.xml.scheduled_setting; a missing key makes findPreference
            // return null and the next line throws a NullPointerException.
            wakeUpCheckbox = (CheckBoxPreference) findPreference(getString(R.string.scheduled_wakeup_key));
            // The shared click listener returns false, so the click stays unconsumed and the
            // framework's default click handling still runs.
            wakeUpCheckbox.setOnPreferenceClickListener(this);

            sundayWakePref = findPreference(getString(R.string.sunday_key));
            sundayWakePref.setOnPreferenceClickListener(this);

            mondayWakePref = findPreference(getString(R.string.monday_key));
            mondayWakePref.setOnPreferenceClickListener(this);

            tuesdayWakePref = findPreference(getString(R.string.tuesday_key));
            tuesdayWakePref.setOnPreferenceClickListener(this);

            wednesdayWakePref = findPreference(getString(R.string.wednesday_key));
            wednesdayWakePref.setOnPreferenceClickListener(this);

            thursdayWakePref = findPreference(getString(R.string.thursday_key));
            thursdayWakePref.setOnPreferenceClickListener(this);

            fridayWakePref = findPreference(getString(R.string.friday_key));
            fridayWakePref.setOnPreferenceClickListener(this);

            saturdayWakePref = findPreference(getString(R.string.saturday_key));
            saturdayWakePref.setOnPreferenceClickListener(this);

            sleepCheckbox = (CheckBoxPreference) findPreference(getString(R.string.schedule_sleep_key));
            sleepCheckbox.setOnPreferenceClickListener(this);

            sleepSundayPref = findPreference(getString(R.string.sleep_sunday_key));
            sleepSundayPref.setOnPreferenceClickListener(this);

            sleepMondayPref = findPreference(getString(R.string.sleep_monday_key));
            sleepMondayPref.setOnPreferenceClickListener(this);

            sleepTuesdayPref = findPreference(getString(R.string.sleep_tuesday_key));
            sleepTuesdayPref.setOnPreferenceClickListener(this);

            sleepWednesdayPref = findPreference(getString(R.string.sleep_wednesday_key));
            sleepWednesdayPref.setOnPreferenceClickListener(this);

            sleepThursdayPref = findPreference(getString(R.string.sleep_thursday_key));
            sleepThursdayPref.setOnPreferenceClickListener(this);

            sleepFridayPref = findPreference(getString(R.string.sleep_friday_key));
            sleepFridayPref.setOnPreferenceClickListener(this);

            sleepSaturdayPref = findPreference(getString(R.string.sleep_saturday_key));
            sleepSaturdayPref.setOnPreferenceClickListener(this);

            appRestartCheckbox = (CheckBoxPreference) findPreference(getString(R.string.schedule_app_restart_key));
            appRestartCheckbox.setOnPreferenceClickListener(this);

            restartTimePref = findPreference(getString(R.string.restart_time_key_schedule_app));
            restartTimePref.setOnPreferenceClickListener(this);

            alwaysWakeCheckbox = (CheckBoxPreference) findPreference(getString(R.string.schedule_always_wake_device_key));
            alwaysWakeCheckbox.setOnPreferenceClickListener(this);

            powerDisconnectCheckbox = (CheckBoxPreference) findPreference(getString(R.string.sleep_on_power_disconnect_key));
            powerDisconnectCheckbox.setOnPreferenceClickListener(this);

            powerConnectCheckbox = (CheckBoxPreference) findPreference(getString(R.string.sleep_on_power_connect_key));
            powerConnectCheckbox.setOnPreferenceClickListener(this);

            rebootCheckbox = (CheckBoxPreference) findPreference(getString(R.string.schedule_reboot_key));
            rebootCheckbox.setOnPreferenceClickListener(this);

            rebootSundayPref = findPreference(getString(R.string.reboot_sunday_key));
            rebootSundayPref.setOnPreferenceClickListener(this);

            rebootMondayPref = findPreference(getString(R.string.reboot_monday_key));
            rebootMondayPref.setOnPreferenceClickListener(this);

            rebootTuesdayPref = findPreference(getString(R.string.reboot_tuesday_key));
            rebootTuesdayPref.setOnPreferenceClickListener(this);

            rebootWednesdayPref = findPreference(getString(R.string.reboot_wednesday_key));
            rebootWednesdayPref.setOnPreferenceClickListener(this);

            rebootThursdayPref =  findPreference(getString(R.string.reboot_thursday_key));
            rebootThursdayPref.setOnPreferenceClickListener(this);

            rebootFridayPref = findPreference(getString(R.string.reboot_friday_key));
            rebootFridayPref.setOnPreferenceClickListener(this);

            rebootSaturdayPref = findPreference(getString(R.string.reboot_saturday_key));
            rebootSaturdayPref.setOnPreferenceClickListener(this);

            // Starting state needs both the saved flag and the checkbox's own checked state. For
            // example, a saved flag of false forces the group off even if the checkbox is checked,
            // while a flag of true with the checkbox unchecked also ends up off.
            if (AppUtils.getBooleanSetting(getActivity(), "schedule_wake_up",   false)) {
                setWakeUpEnabled(wakeUpCheckbox.isChecked());
            } else {
                setWakeUpEnabled(false);
            }
            if (AppUtils.getBooleanSetting(getActivity(), "schedule_sleep",   false)) {
                setSleepEnabled(sleepCheckbox.isChecked());
            } else {
                setSleepEnabled(false);
            }

            if (AppUtils.getBooleanSetting(getActivity(), "schedule_app_restart", false)) {
                setRestartEnabled(appRestartCheckbox.isChecked());
            } else {
                setRestartEnabled(false);
            }

            // These three toggles have no dependent entries, so only their checked state follows
            // the saved flag; they are enabled only on the true branch.
            if (AppUtils.getBooleanSetting(getActivity(), "schedule_always_wakeup", false)) {
                alwaysWakeCheckbox.setEnabled(true);
                alwaysWakeCheckbox.setChecked(true);
            } else {
                alwaysWakeCheckbox.setChecked(false);
            }

            if (AppUtils.getBooleanSetting(getActivity(), "schedule_power_disconnect", false)) {
                powerDisconnectCheckbox.setEnabled(true);
                powerDisconnectCheckbox.setChecked(true);
            } else {
                powerDisconnectCheckbox.setChecked(false);
            }

            if (AppUtils.getBooleanSetting(getActivity(), "schedule_power_connect", false)) {
                powerConnectCheckbox.setEnabled(true);
                powerConnectCheckbox.setChecked(true);
            } else {
                powerConnectCheckbox.setChecked(false);
            }

            if (AppUtils.getBooleanSetting(getActivity(), "schedule_reboot", false)) {
                setRebootEnabled(rebootCheckbox.isChecked());
            } else {
                setRebootEnabled(false);
            }

            // Called with the state the earlier calls already set: a flag of false unchecks the
            // box, so the box reads false here and the group stays off.
            setRestartEnabled(appRestartCheckbox.isChecked());
            setRebootEnabled(rebootCheckbox.isChecked());

            // Returning false tells the framework not to apply the new value itself; the listener
            // applies it instead through setWakeUpEnabled, which calls setChecked. The order is:
            // save the local flag, update the checkbox and the day entries, then send the value to
            // FirebaseSettingsSync.
            wakeUpCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A CheckBoxPreference delivers its new state as a Boolean, which this cast
                    // expects.
                    boolean isChecked = (Boolean) newValue;
                    AppUtils.saveBooleanSetting(getActivity(), "schedule_wake_up",  isChecked);
                    setWakeUpEnabled(isChecked);
                    FirebaseSettingsSync.getInstance().setWakeUpEnabled(String.valueOf(isChecked));
                    return false;
                }
            });




            // Same pattern as wake-up: save the flag, set the checkbox and the seven sleep day
            // entries, then sync the value as a string.
            sleepCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isChecked = (Boolean) newValue;
                    AppUtils.saveBooleanSetting(getActivity(), "schedule_sleep",   isChecked);
                    setSleepEnabled(isChecked);
                    FirebaseSettingsSync.getInstance().setSleepEnabled(String.valueOf(isChecked));
                    return false;
                }
            });

            // Same pattern for app restart; only the single restart-time entry depends on this
            // checkbox.
            appRestartCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isChecked = (Boolean) newValue;
                    AppUtils.saveBooleanSetting(getActivity(), "schedule_app_restart",   isChecked);
                    setRestartEnabled(isChecked);
                    FirebaseSettingsSync.getInstance().setAppRestartEnabled(String.valueOf(isChecked));
                    return false;
                }
            });

            // With no dependent entries, this listener sets the checked state itself because it
            // returns false. It sends the value to FirebaseSettingsSync before saving the local
            // flag.
            alwaysWakeCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isChecked = (Boolean) newValue;

                        if (isChecked) {
                            alwaysWakeCheckbox.setEnabled(true);
                            alwaysWakeCheckbox.setChecked(true);
                            FirebaseSettingsSync.getInstance().setAlwaysWakeUp("true");
                        } else {
                            alwaysWakeCheckbox.setChecked(false);
                            FirebaseSettingsSync.getInstance().setAlwaysWakeUp("false");
                        }

                    AppUtils.saveBooleanSetting(getActivity(), "schedule_always_wakeup",   isChecked);
                    return false;
                }
            });

            // Same handling as always-wake: set the checked state directly, send "true" or
            // "false", then save the local flag.
            powerDisconnectCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isChecked = (Boolean) newValue;
                    if (isChecked) {
                        powerDisconnectCheckbox.setEnabled(true);
                        powerDisconnectCheckbox.setChecked(true);
                        FirebaseSettingsSync.getInstance().setPowerDisconnectSchedule("true");
                    } else {
                        powerDisconnectCheckbox.setChecked(false);
                        FirebaseSettingsSync.getInstance().setPowerDisconnectSchedule("false");
                    }
                    AppUtils.saveBooleanSetting(getActivity(), "schedule_power_disconnect",   isChecked);

                    return false;
                }
            });

            // Same handling as the power-disconnect toggle, for the power-connect flag.
            powerConnectCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isChecked = (Boolean) newValue;

                        if (isChecked) {
                            powerConnectCheckbox.setEnabled(true);
                            powerConnectCheckbox.setChecked(true);
                            FirebaseSettingsSync.getInstance().setPowerConnectSchedule("true");
                        } else {
                            powerConnectCheckbox.setChecked(false);
                            FirebaseSettingsSync.getInstance().setPowerConnectSchedule("false");
                        }

                    AppUtils.saveBooleanSetting(getActivity(), "schedule_power_connect",   isChecked);
                    return false;
                }
            });

            // Same pattern as wake-up, driving the seven reboot day entries through
            // setRebootEnabled.
            rebootCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isChecked = (Boolean) newValue;

                    AppUtils.saveBooleanSetting(getActivity(), "schedule_reboot",   isChecked);
                    setRebootEnabled(isChecked);
                    FirebaseSettingsSync.getInstance().setRebootEnabled(String.valueOf(isChecked));
                    return false;
                }
            });





            // Uses the static context the activity set before this fragment was created. With a
            // blank or missing activation code, no remote node is resolved and no listeners are
            // attached, so the screen works from local flags only.
            activationCode = AppUtils.getStringSetting(context,"activation_code","");
            if (activationCode != null && !activationCode.trim().isEmpty()) {
                // Stored in static fields so they remain readable after this method returns.
                deviceId = AppUtils.getDeviceId(context);
                macAddress = AppUtils.getWlanMacAddress();
                // A blank device id would give a path segment that starts with "-", so no
                // listeners are attached in that case.
                if (deviceId != null && !deviceId.trim().isEmpty()) {
                    // Gets the default database instance; the reference below is built from the
                    // values read above.
                    database = FirebaseDatabase.getInstance();
                    // The remote path is activationCode / deviceId-macAddress / Setting /
                    // schedule. For example, code "A1", device id "tab" and MAC "X" give
                    // A1/tab-X/Setting/schedule, so the same activation code and device pair
                    // always map to the same node.
                    scheduleRef = database.getReference(activationCode).child(deviceId+"-"+macAddress).child("Setting").child("schedule");

                    // Keep the checkboxes in sync with the remote schedule settings

                    scheduleRef.child("schedule_wake_up").child("isenable").addValueEventListener(wakeListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // Reads the node as a String, so a value stored as the text "true"
                            // checks the box, and any other text, for example "false" or "TRUE",
                            // clears it. The listener sends the current value once when it is
                            // attached and again on each remote change.
                            String isEnable = snapshot.getValue(String.class);
                            // A null value means the node does not exist yet; the UI is then left
                            // in its local state instead of being switched off.
                            if(isEnable != null) {
                                if(isEnable.equals("true")) {
                                    // setChecked does not call the preference's change listener,
                                    // so a remote update does not save the local flag or send the
                                    // value back to Firebase. Unlike setWakeUpEnabled, this never
                                    // changes whether the checkbox itself is enabled.
                                    wakeUpCheckbox.setChecked(true);
                                    sundayWakePref.setEnabled(true);
                                    mondayWakePref.setEnabled(true);
                                    tuesdayWakePref.setEnabled(true);
                                    wednesdayWakePref.setEnabled(true);
                                    thursdayWakePref.setEnabled(true);
                                    fridayWakePref.setEnabled(true);
                                    saturdayWakePref.setEnabled(true);
                                } else {
                                    wakeUpCheckbox.setChecked(false);
                                    sundayWakePref.setEnabled(false);
                                    mondayWakePref.setEnabled(false);
                                    tuesdayWakePref.setEnabled(false);
                                    wednesdayWakePref.setEnabled(false);
                                    thursdayWakePref.setEnabled(false);
                                    fridayWakePref.setEnabled(false);
                                    saturdayWakePref.setEnabled(false);
                                }
                            }
                        }

                        // An error such as a denied read is ignored, and the checkboxes keep
                        // whatever state they already have.
                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
                    // Mirrors the remote sleep flag into the sleep checkbox and its seven day
                    // entries, using the same "true" and null rules as the wake-up listener.
                    scheduleRef.child("schedule_sleep").child("isenable").addValueEventListener(sleepListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            String isEnable = snapshot.getValue(String.class);
                            if(isEnable != null) {
                                if(isEnable.equals("true")) {
                                    sleepCheckbox.setChecked(true);
                                    sleepSundayPref.setEnabled(true);
                                    sleepMondayPref.setEnabled(true);
                                    sleepTuesdayPref.setEnabled(true);
                                    sleepWednesdayPref.setEnabled(true);
                                    sleepThursdayPref.setEnabled(true);
                                    sleepFridayPref.setEnabled(true);
                                    sleepSaturdayPref.setEnabled(true);
                                } else {
                                    sleepCheckbox.setChecked(false);
                                    sleepSundayPref.setEnabled(false);
                                    sleepMondayPref.setEnabled(false);
                                    sleepTuesdayPref.setEnabled(false);
                                    sleepWednesdayPref.setEnabled(false);
                                    sleepThursdayPref.setEnabled(false);
                                    sleepFridayPref.setEnabled(false);
                                    sleepSaturdayPref.setEnabled(false);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
                    // Mirrors the remote app-restart flag into the restart checkbox and the
                    // restart-time entry.
                    scheduleRef.child("schedule_app_restart").child("isenable").addValueEventListener(appRestartListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            String isEnable = snapshot.getValue(String.class);
                            if(isEnable != null) {
                                if(isEnable.equals("true")) {
                                    appRestartCheckbox.setChecked(true);
                                    restartTimePref.setEnabled(true);
                                } else {
                                    appRestartCheckbox.setChecked(false);
                                    restartTimePref.setEnabled(false);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
                    // Mirrors the remote reboot flag into the reboot checkbox and its seven day
                    // entries; the day order differs from the other groups, but all seven are
                    // covered.
                    scheduleRef.child("schedule_reboot").child("isenable").addValueEventListener(rebootListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            String isEnable = snapshot.getValue(String.class);
                            if(isEnable != null) {
                                if(isEnable.equals("true")) {
                                    rebootCheckbox.setChecked(true);
                                    rebootSundayPref.setEnabled(true);
                                    rebootMondayPref.setEnabled(true);
                                    rebootTuesdayPref.setEnabled(true);
                                    rebootWednesdayPref.setEnabled(true);
                                    rebootSaturdayPref.setEnabled(true);
                                    rebootFridayPref.setEnabled(true);
                                    rebootThursdayPref.setEnabled(true);
                                } else {
                                    rebootCheckbox.setChecked(false);
                                    rebootSundayPref.setEnabled(false);
                                    rebootMondayPref.setEnabled(false);
                                    rebootTuesdayPref.setEnabled(false);
                                    rebootWednesdayPref.setEnabled(false);
                                    rebootSaturdayPref.setEnabled(false);
                                    rebootFridayPref.setEnabled(false);
                                    rebootThursdayPref.setEnabled(false);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
                }
            }
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Returning false leaves every click unconsumed, so the preference's default click
            // behavior still follows.
            return false;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return false;
        }

        /**
         * True enables and checks the wake-up checkbox and enables all seven day entries. False
         * unchecks it and disables the days, but leaves the checkbox enabled so the user can turn
         * it back on. A null argument throws when it is unboxed.
         */
        public void setWakeUpEnabled(Boolean enable) {
            if (enable) {
                wakeUpCheckbox.setEnabled(true);
                wakeUpCheckbox.setChecked(true);

                sundayWakePref.setEnabled(true);
                mondayWakePref.setEnabled(true);
                tuesdayWakePref.setEnabled(true);
                wednesdayWakePref.setEnabled(true);
                thursdayWakePref.setEnabled(true);
                fridayWakePref.setEnabled(true);
                saturdayWakePref.setEnabled(true);
            } else {
                wakeUpCheckbox.setChecked(false);

                sundayWakePref.setEnabled(false);
                mondayWakePref.setEnabled(false);
                tuesdayWakePref.setEnabled(false);
                wednesdayWakePref.setEnabled(false);
                thursdayWakePref.setEnabled(false);
                fridayWakePref.setEnabled(false);
                saturdayWakePref.setEnabled(false);
            }
        }

        /**
         * Same contract as setWakeUpEnabled, applied to the reboot checkbox and its seven day
         * entries.
         */
        public void setRebootEnabled(Boolean enable) {
            if (enable) {
                rebootCheckbox.setEnabled(true);
                rebootCheckbox.setChecked(true);

                rebootSundayPref.setEnabled(true);
                rebootMondayPref.setEnabled(true);
                rebootTuesdayPref.setEnabled(true);
                rebootWednesdayPref.setEnabled(true);
                rebootSaturdayPref.setEnabled(true);
                rebootFridayPref.setEnabled(true);
                rebootThursdayPref.setEnabled(true);
            } else {
                rebootCheckbox.setChecked(false);

                rebootSundayPref.setEnabled(false);
                rebootMondayPref.setEnabled(false);
                rebootTuesdayPref.setEnabled(false);
                rebootWednesdayPref.setEnabled(false);
                rebootSaturdayPref.setEnabled(false);
                rebootFridayPref.setEnabled(false);
                rebootThursdayPref.setEnabled(false);
            }
        }

        /**
         * Same contract as setWakeUpEnabled, applied to the sleep checkbox and its seven day
         * entries.
         */
        public void setSleepEnabled(Boolean enable) {
            if (enable) {
                sleepCheckbox.setEnabled(true);
                sleepCheckbox.setChecked(true);

                sleepSundayPref.setEnabled(true);
                sleepMondayPref.setEnabled(true);
                sleepTuesdayPref.setEnabled(true);
                sleepWednesdayPref.setEnabled(true);
                sleepThursdayPref.setEnabled(true);
                sleepFridayPref.setEnabled(true);
                sleepSaturdayPref.setEnabled(true);
            } else {
                sleepCheckbox.setChecked(false);

                sleepSundayPref.setEnabled(false);
                sleepMondayPref.setEnabled(false);
                sleepTuesdayPref.setEnabled(false);
                sleepWednesdayPref.setEnabled(false);
                sleepThursdayPref.setEnabled(false);
                sleepFridayPref.setEnabled(false);
                sleepSaturdayPref.setEnabled(false);
            }
        }

        /**
         * Same contract for app restart, where the single restart-time entry is the only dependent
         * preference.
         */
        public void setRestartEnabled(Boolean enable) {
            if (enable) {
                appRestartCheckbox.setEnabled(true);
                appRestartCheckbox.setChecked(true);

                restartTimePref.setEnabled(true);
            } else {
                appRestartCheckbox.setChecked(false);

                restartTimePref.setEnabled(false);
            }
        }
    }
}
