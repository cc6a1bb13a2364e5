/*
 * Reads and writes the app's flags, counters and status strings in one private SharedPreferences
 * file, through a single shared instance. getInstance turns the given context into its application
 * context and builds a new store only when that context differs from the one held, so callers in
 * one process share one preferences handle. Every setter saves with apply(), which updates the
 * in-memory values at once and writes to disk in the background, so a getter called right after a
 * setter already sees the new value.
 */
package net.elrenor.gobrowserkiosklockdown.util;

import android.content.Context;
import android.content.SharedPreferences;

import net.elrenor.gobrowserkiosklockdown.R;

/**
 * App state kept in a preference file of its own, apart from "app_setting", so
 * AppUtils.clearPreferences leaves it alone.
 */
public class PreferenceStore {

    private static final String PREF_NAME = "preference_store";

    private static final String KEY_BOOT_COMPLETED = "boot_completed";
    private static final String KEY_WEB_LAUNCH_FIRST_TIME = "web_launch_first_time";
    private static final String KEY_EXP_DIALOG_SINGLE_URL = "exp_dialog_single_url";
    private static final String KEY_SINGLE_URL = "single_url";
    private static final String KEY_EXPIRY_DATE = "expiry_date";
    private static final String KEY_GRACE_PERIOD = "grace_period";
    private static final String KEY_ACT_BY_CODE = "act_by_code";
    private static final String KEY_WIFI_STATUS = "wifi_status";
    private static final String KEY_BLUETOOTH_STATUS = "bluetooth_status";
    private static final String KEY_WIFI_MAC = "wifi_mac";

    /**
     * Shared by all callers; it is assigned only inside the synchronized getInstance.
     */
    private static PreferenceStore instance;

    /**
     * Held so getInstance can compare it with the next caller's application context, and so the
     * status getters can read their default strings from resources.
     */
    private final Context context;
    private final SharedPreferences preferences;

    private PreferenceStore(Context appContext) {
        this.context = appContext;
        this.preferences = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance per application context; a new application (a new process) gets a new one.
     */
    public static synchronized PreferenceStore getInstance(Context context) {
        // Uses the given context itself when it has no application context, so a store is still
        // opened.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // An identity comparison: a different application context object replaces the instance, so
        // a later caller never keeps a store bound to an old context.
        if (instance == null || instance.context != appContext) {
            instance = new PreferenceStore(appContext);
        }
        return instance;
    }

    public boolean isBootCompleted() {
        return preferences.getBoolean(KEY_BOOT_COMPLETED, false);
    }

    public void setBootCompleted(boolean bootCompleted) {
        preferences.edit().putBoolean(KEY_BOOT_COMPLETED, bootCompleted).apply();
    }

    /**
     * True until single-URL mode has been started once through SingleModeProgressBar.
     */
    public boolean isWebLaunchFirstTime() {
        // Defaults to true, so a fresh install or an emptied file counts as not yet launched.
        return preferences.getBoolean(KEY_WEB_LAUNCH_FIRST_TIME, true);
    }

    public void setWebLaunchFirstTime(boolean firstTime) {
        preferences.edit().putBoolean(KEY_WEB_LAUNCH_FIRST_TIME, firstTime).apply();
    }

    public boolean isExpDialogSingleUrl() {
        return preferences.getBoolean(KEY_EXP_DIALOG_SINGLE_URL, false);
    }

    public void setExpDialogSingleUrl(boolean show) {
        preferences.edit().putBoolean(KEY_EXP_DIALOG_SINGLE_URL, show).apply();
    }

    public void setSingleUrl(boolean singleUrl) {
        preferences.edit().putBoolean(KEY_SINGLE_URL, singleUrl).apply();
    }

    /**
     * Despite the name, ExpService keeps here the number of checks run after expiry.
     */
    public int getExpiryDate() {
        // Reads 0 until a count has first been stored.
        return preferences.getInt(KEY_EXPIRY_DATE, 0);
    }

    public void setExpiryDate(int count) {
        preferences.edit().putInt(KEY_EXPIRY_DATE, count).apply();
    }

    public boolean isGracePeriod() {
        return preferences.getBoolean(KEY_GRACE_PERIOD, false);
    }

    public void setGracePeriod(boolean gracePeriod) {
        preferences.edit().putBoolean(KEY_GRACE_PERIOD, gracePeriod).apply();
    }

    public boolean isActByCode() {
        return preferences.getBoolean(KEY_ACT_BY_CODE, false);
    }

    public void setActByCode(boolean actByCode) {
        preferences.edit().putBoolean(KEY_ACT_BY_CODE, actByCode).apply();
    }

    /**
     * The stored text is one of the pref_summary_* strings; Don't Care when nothing is stored.
     */
    public String getWifiStatus() {
        // The default is looked up in resources on every call, so it follows the current locale; a
        // stored value comes back exactly as it was saved and is not re-translated.
        return preferences.getString(KEY_WIFI_STATUS, context.getString(R.string.pref_summary_dont_care));
    }

    public void setWifiStatus(String status) {
        preferences.edit().putString(KEY_WIFI_STATUS, status).apply();
    }

    public String getBluetoothStatus() {
        return preferences.getString(KEY_BLUETOOTH_STATUS, context.getString(R.string.pref_summary_dont_care));
    }

    public void setBluetoothStatus(String status) {
        preferences.edit().putString(KEY_BLUETOOTH_STATUS, status).apply();
    }

    public String getWifiMac() {
        // An empty string rather than null when no address is saved, so callers can test isEmpty
        // without a null check.
        return preferences.getString(KEY_WIFI_MAC, "");
    }

    public void setWifiMac(String mac) {
        preferences.edit().putString(KEY_WIFI_MAC, mac).apply();
    }
}
