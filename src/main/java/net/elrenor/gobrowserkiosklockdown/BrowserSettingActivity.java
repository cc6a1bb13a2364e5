/*
 * Builds the kiosk browser's settings screen and keeps each option in step with two stores: the
 * local settings read and written through AppUtils, and the FirebaseSettingsSync singleton, which
 * receives every change as a string. The activity only sets the theme, the window flags and the
 * back arrow, then places a BrowserSettingsFragment as its whole content. The fragment's onCreate
 * inflates the preference XML, copies every stored value into its widget, and then attaches one
 * change listener per option that writes the new value back to AppUtils and pushes it to
 * FirebaseSettingsSync. Two pieces of state are shared across callbacks: the static
 * activityContext, which the single URL mode dialogs are built on, and the clickEnabled flag,
 * which stops a sub-screen from being opened twice until onResume resets it.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.ThemeManager;

/**
 * Hosts the settings fragment and re-runs FirebaseSettingsSync.init on every resume, so the sync
 * singleton is set up with this activity before the user can change anything.
 */
public class BrowserSettingActivity extends AppCompatActivity {

    /**
     * Holds the most recently created instance of this activity, assigned in onCreate. The
     * fragment's single URL mode dialogs are built on it rather than on getActivity(), so it must
     * be set before the fragment is attached.
     */
    public static Context activityContext;
    ThemeManager windowHelper;
    /**
     * Kept as a field only so it can be handed to ThemeManager.applyStatusBarColor; it may be null
     * when the theme provides no action bar.
     */
    ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme resource comes from AppUtils.APP_THEME_RES and is set before super.onCreate,
        // which builds the action bar and the decor, so the whole screen is drawn with it.
        setTheme(AppUtils.APP_THEME_RES);
        super.onCreate(savedInstanceState);
        // Assigned first, before the fragment transaction below, because any dialog the fragment
        // raises uses this context.
        activityContext = this;
        setTitle(R.string.browser_setting_activity);
        actionBar = getSupportActionBar();

        // getSupportActionBar returns null when the window has no action bar, so the call below is
        // guarded.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        windowHelper = new ThemeManager(this);
        // Receives both the window and the possibly null action bar, so the status bar colour
        // follows the theme just applied.
        ThemeManager.applyStatusBarColor(getWindow(), actionBar);

        // The "screen_timeout" setting defaults to false, so on a device where it was never saved
        // the screen is kept on while settings are shown; only a stored true lets the screen time
        // out normally.
        if (!AppUtils.getBooleanSetting(getApplicationContext(), "screen_timeout", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        }

        // replace rather than add: after a configuration change the restored fragment is swapped
        // out for a fresh one instead of a second copy being stacked under android.R.id.content.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new BrowserSettingsFragment(), "BrowserSettingsFragment").commit();
    }

    /**
     * The Up arrow behaves like the back key. Every item, including ones not matched here, is
     * reported as handled by returning true.
     */
    @Override

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
        }
        return true;
    }

    /**
     * Holds all browser options. Its own onPreferenceClick serves only the website whitelist
     * entry; every other entry gets an anonymous listener set up in onCreate, and each of those
     * listeners writes to AppUtils and FirebaseSettingsSync directly.
     */
    public static class BrowserSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {


        /**
         * Numeric and text entries. Each is found by its string key, and its enabled state follows
         * the switch that governs it: idle timeout, screensaver, add tabs and blacklist.
         */
        EditTextPreference timeoutPreference, delayedLoadOnStartupPreference, blacklistUrlsPreference, screensaverTimeoutPreference, allowedBrowserTabsPreference;
        /**
         * Plain Preference entries that only open other screens when clicked; they hold no value
         * of their own.
         */
        Preference whiteListPreference, pdfViewerPreference, powerBatteryPreference;
        ListPreference browserOrientationPreference;
        /**
         * Each switch is cast from findPreference, so the XML type for each key must really be a
         * SwitchPreference, or onCreate throws ClassCastException.
         */
        SwitchPreference singleUrlModePreference, idlePageTimeoutPreference, fullScreenModePreference, hideToolbarPreference, showToolbarOnSwipeDownPreference, screensaverPreference,
                homeIconPreference, showRestartAppPreference, clearCookiesPreference, clearFormsPreference, reloadOnNetworkConnectPreference, enableBlacklistPreference;

        SwitchPreference showTabsPreference, addTabsPreference, closeTabsPreference, enableDownloadListPreference, zoomPagePreference, enableBookmarkListPreference, hideUrlPreference;
        // Guards against opening a sub-screen twice before returning to this one
        boolean clickEnabled = true;
        /**
         * Order matters here: the XML is inflated, every widget is looked up, stored values are
         * copied in, and only then are listeners attached, so the initial setChecked and setText
         * calls do not fire any of the change listeners.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Must run before any findPreference call; until it does, every lookup below returns
            // null.
            addPreferencesFromResource(R.xml.browser_setting);
            timeoutPreference = (EditTextPreference) findPreference(getString(R.string.pref_key_timeout));
            delayedLoadOnStartupPreference = (EditTextPreference) findPreference(getString(R.string.pref_key_delayed_load_on_startup));
            blacklistUrlsPreference = (EditTextPreference) findPreference(getString(R.string.pref_key_blacklist_urls));
            screensaverTimeoutPreference = (EditTextPreference) findPreference(getString(R.string.pref_key_screensaver_timeout));

            hideUrlPreference = (SwitchPreference) findPreference(getString(R.string.pref_key_enable_hide_urls));
            singleUrlModePreference = (SwitchPreference) findPreference(getString(R.string.pref_key_single_url_mode));
            idlePageTimeoutPreference = (SwitchPreference) findPreference(getString(R.string.pref_key_idle_page_timeout));
            fullScreenModePreference = (SwitchPreference) findPreference(getString(R.string.pref_key_full_screen_mode));
            hideToolbarPreference = (SwitchPreference) findPreference(getString(R.string.pref_key_hide_toolbar));
            showToolbarOnSwipeDownPreference = (SwitchPreference) findPreference(getString(R.string.pref_key_show_toolbar_on_swipe_down));
            showTabsPreference = (SwitchPreference) findPreference(getString(R.string.pref_key_tabs));

            zoomPagePreference = (SwitchPreference) findPreference(getString(R.string.pref_key_zoom_page));
            addTabsPreference = (SwitchPreference) findPreference(getString(R.string.pref_key_add_tabs));
            closeTabsPreference = (SwitchPreference) findPreference(getString(R.string.pref_key_remove_tabs));
            enableDownloadListPreference = (SwitchPreference) findPreference(getString(R.string.pref_key_enable_downloadlist));

            // Looked up without a cast, because these entries only need a click listener.
            pdfViewerPreference = findPreference(getString(R.string.pref_key_pdfviewer));
            powerBatteryPreference = findPreference(getString(R.string.pref_key_powerbattery));
            allowedBrowserTabsPreference = (EditTextPreference) findPreference(getString(R.string.pref_key_allow_no_of_tabs));

            screensaverPreference = (SwitchPreference) findPreference(getString(R.string.pref_key_screensaver));
            homeIconPreference = (SwitchPreference) findPreference(getString(R.string.pref_key_homeicon));
            showRestartAppPreference = (SwitchPreference) findPreference(getString(R.string.pref_key_show_restart_app));
            clearCookiesPreference = (SwitchPreference) findPreference(getString(R.string.pref_key_clear_cookies));
            clearFormsPreference = (SwitchPreference) findPreference(getString(R.string.pref_key_clear_forms));
            enableBookmarkListPreference = (SwitchPreference) findPreference(getString(R.string.pref_key_enable_bookmarklist));
            reloadOnNetworkConnectPreference = (SwitchPreference) findPreference(getString(R.string.pref_key_reload_on_network_connect));
            enableBlacklistPreference = (SwitchPreference) findPreference(getString(R.string.pref_key_enable_blacklist));

            browserOrientationPreference = (ListPreference) findPreference(getString(R.string.pref_key_browser_orientation));
            whiteListPreference = findPreference(getString(R.string.pref_key_white_list_website));
            // Uses the fragment's own onPreferenceClick, which checks the key again before opening
            // the website list.
            whiteListPreference.setOnPreferenceClickListener(this);


            // Clearing clickEnabled before starting the activity means a second quick tap does
            // nothing until onResume sets it back to true when the user returns here.
            pdfViewerPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if(clickEnabled){
                        clickEnabled = false;
                        Intent intent = new Intent(getActivity(), Pdfviewerpreference.class);
                        startActivity(intent);
                    }

                    return true;
                }
            });

            // Uses the same clickEnabled guard as the PDF viewer entry, so only one sub-screen can
            // be launched per visit to this screen.
            powerBatteryPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if(clickEnabled) {
                        clickEnabled = false;
                        Intent intent = new Intent(getActivity(), PowerBatteryActivity.class);
                        startActivity(intent);
                    }
                    return false;
                }
            });

            // Idle Page Time Out Enable Logic

            if (AppUtils.getBooleanSetting(getActivity(), "IdlePageTimeOut", false)) {
                // With the feature on, a stored timeout of 0 or no stored timeout is shown as "0"
                // and the field keeps whatever enabled state the XML gives it. For example, a
                // stored timeout of 30 shows "30" and the field is enabled. With the feature off,
                // the field is always disabled and shows "0", whatever the stored timeout.
                idlePageTimeoutPreference.setChecked(true);

                if (AppUtils.getIntSetting(getActivity(), "timeout", 0) != 0) {
                    int timeoutValue = AppUtils.getIntSetting(getActivity(), "timeout", 0);
                    timeoutPreference.setText(String.valueOf(timeoutValue));
                    timeoutPreference.setEnabled(true);
                } else {
                    timeoutPreference.setText("0");
                }
            } else {
                idlePageTimeoutPreference.setChecked(false);
                timeoutPreference.setEnabled(false);
                timeoutPreference.setText("0");
            }


            // Full Screen Mode Enable Logic

            if (!AppUtils.getBooleanSetting(getActivity(), "fullscreenmode", false)) {
                // This and the similar switch blocks below only copy a stored boolean into the
                // widget; every one of them defaults to false when the setting was never saved.
                fullScreenModePreference.setChecked(false);
            } else {
                fullScreenModePreference.setChecked(true);
            }

            // Always Hide Toolbar Enable Logic

            if (!AppUtils.getBooleanSetting(getActivity(), "alwayshidetoolbar", false)) {
                hideToolbarPreference.setChecked(false);
            } else {
                hideToolbarPreference.setChecked(true);
            }

            // Always Show Toolbar On Swipe Down Enable Logic

            if (!AppUtils.getBooleanSetting(getActivity(), "showtoolbaronswipedown", false)) {
                showToolbarOnSwipeDownPreference.setChecked(false);
            } else {
                showToolbarOnSwipeDownPreference.setChecked(true);
            }

            // Features disabled until the app is activated

            if (AppUtils.getIntSetting(getActivity(), "activation_status", 0) == 0) {
                // Before activation the tab, download, PDF, power and zoom entries are disabled.
                // The three tab switches are also unchecked here, but the blocks below re-read
                // "showtabs", "addtabs" and "closetabs" afterwards, so a stored true leaves a
                // switch checked even though it stays disabled.
                showTabsPreference.setChecked(false);
                addTabsPreference.setChecked(false);
                closeTabsPreference.setChecked(false);
                showTabsPreference.setEnabled(false);
                addTabsPreference.setEnabled(false);
                closeTabsPreference.setEnabled(false);
                enableDownloadListPreference.setEnabled(false);
                pdfViewerPreference.setEnabled(false);
                powerBatteryPreference.setEnabled(false);
                zoomPagePreference.setEnabled(false);

            } else {
                // Once "activation_status" is anything but 0, these entries are only enabled;
                // their checked state comes from the stored values read below.
                showTabsPreference.setEnabled(true);
                addTabsPreference.setEnabled(true);
                closeTabsPreference.setEnabled(true);
                enableDownloadListPreference.setEnabled(true);
                pdfViewerPreference.setEnabled(true);
                powerBatteryPreference.setEnabled(true);
                zoomPagePreference.setEnabled(true);
            }

            // Runs after the activation block, so for the checked state the stored value wins over
            // the reset done there.
            if (!AppUtils.getBooleanSetting(getActivity(), "showtabs", false)) {
                showTabsPreference.setChecked(false);
            } else {
                showTabsPreference.setChecked(true);

            }

            if (!AppUtils.getBooleanSetting(getActivity(), "showzoomwebpage", false)) {
                zoomPagePreference.setChecked(false);
            } else {
                zoomPagePreference.setChecked(true);
            }
            // Add Tab Logic

            if (AppUtils.getBooleanSetting(getActivity(), "addtabs", false)) {
                // Follows the same pattern as the idle timeout. For example, addtabs true with
                // allowed_browser_tabs 5 shows "5" and the field is enabled. With addtabs off, the
                // count field is disabled and shows "0".
                addTabsPreference.setChecked(true);
                if (AppUtils.getIntSetting(getActivity(), "allowed_browser_tabs", 0) != 0) {
                    int allowedTabs = AppUtils.getIntSetting(getActivity(), "allowed_browser_tabs", 0);
                    allowedBrowserTabsPreference.setText(String.valueOf(allowedTabs));
                    allowedBrowserTabsPreference.setEnabled(true);
                } else {
                    allowedBrowserTabsPreference.setText("0");
                }

            } else {
                addTabsPreference.setChecked(false);
                allowedBrowserTabsPreference.setEnabled(false);
                allowedBrowserTabsPreference.setText("0");
            }

            // Enable CloseTabs Tab Logic

            if (!AppUtils.getBooleanSetting(getActivity(), "closetabs", false)) {
                closeTabsPreference.setChecked(false);
            } else {
                closeTabsPreference.setChecked(true);
            }

            // Both summary and value read "orientation" with "Portrait" as the default; the stored
            // string must equal one of the list's entry values, or no entry appears selected.
            browserOrientationPreference.setSummary(AppUtils.getStringSetting(getActivity(), "orientation", "Portrait"));
            browserOrientationPreference.setValue(AppUtils.getStringSetting(getActivity(), "orientation", "Portrait"));

            // Screen Saver Logic

            if (AppUtils.getBooleanSetting(getActivity(), "screensaver", false)) {
                // Same pattern as the idle timeout, driven by "screensaver" and
                // "screensaver_timeout": the timeout field is enabled only when the switch is on
                // and a non-zero timeout is stored.
                screensaverPreference.setChecked(true);
                if (AppUtils.getIntSetting(getActivity(), "screensaver_timeout", 0) != 0) {
                    int screenTimeout = AppUtils.getIntSetting(getActivity(), "screensaver_timeout", 0);
                    screensaverTimeoutPreference.setText(String.valueOf(screenTimeout));
                    screensaverTimeoutPreference.setEnabled(true);
                } else {
                    screensaverTimeoutPreference.setText("0");
                }
            } else {
                screensaverPreference.setChecked(false);
                screensaverTimeoutPreference.setEnabled(false);
                screensaverTimeoutPreference.setText("0");
            }

            // Show Home Icon Logic

            if (!AppUtils.getBooleanSetting(getActivity(), "homeicon", false)) {
                homeIconPreference.setChecked(false);
            } else {
                homeIconPreference.setChecked(true);
            }

            // Show Bookmark List Logic

            if (!AppUtils.getBooleanSetting(getActivity(), "enablebookmarklist", false)) {
                enableBookmarkListPreference.setChecked(false);
            } else {
                enableBookmarkListPreference.setChecked(true);
            }

            // Hide Url  Logic

            if (!AppUtils.getBooleanSetting(getActivity(), "hideUrl", false)) {
                hideUrlPreference.setChecked(false);
            } else {
                hideUrlPreference.setChecked(true);
            }

            // Show Restart App Logic

            if (!AppUtils.getBooleanSetting(getActivity(), "showrestartapp", false)) {
                showRestartAppPreference.setChecked(false);
            } else {
                showRestartAppPreference.setChecked(true);
            }

            // Clear Cookies Logic

            if (!AppUtils.getBooleanSetting(getActivity(), "clearcookies", false)) {
                clearCookiesPreference.setChecked(false);
            } else {
                clearCookiesPreference.setChecked(true);
            }

            // Clear form Data Logic

            if (!AppUtils.getBooleanSetting(getActivity(), "clearforms", false)) {
                clearFormsPreference.setChecked(false);
            } else {
                clearFormsPreference.setChecked(true);
            }

            // Reload On Network Connect Logic

            if (!AppUtils.getBooleanSetting(getActivity(), "reloadonnetworkconnect", false)) {
                reloadOnNetworkConnectPreference.setChecked(false);
            } else {
                reloadOnNetworkConnectPreference.setChecked(true);
            }

            // delayed_load_on_startup value Logic

            if (AppUtils.getIntSetting(getActivity(), "delayed_load_on_startup",
                    0) != 0) {
                // A stored 0 and a missing value are both shown as "0"; otherwise the stored
                // number is shown as text, for example 10 becomes "10".
                delayedLoadOnStartupPreference.setText(String.valueOf(AppUtils.getIntSetting(getActivity(),
                        "delayed_load_on_startup", 0)));
            } else {
                delayedLoadOnStartupPreference.setText("0");
            }

            // Writes the stored bookmark list value to the log under the tag "blacklistUrls"; it
            // has no effect on the widgets.
            Log.i("blacklistUrls", "onCreate: "+ AppUtils.getStringSetting(getActivity(), "bookmark_list_urls",
                            ""));

            // Blacklist Urls Enable Logic

            if (AppUtils.getBooleanSetting(getActivity(), "enableblacklist", false)) {

                // When the blacklist is on, the switch is checked and the stored URL list is shown
                // and enabled. When it is off, the text is cleared and the field disabled; the
                // value saved under "black_list_urls" in AppUtils is not touched by this.
                enableBlacklistPreference.setChecked(true);

                if (!AppUtils.getStringSetting(getActivity(), "black_list_urls", "").equals("")) {
                    blacklistUrlsPreference.setText(AppUtils.getStringSetting(getActivity(),
                            "black_list_urls", ""));
                    blacklistUrlsPreference.setEnabled(true);
                }
            } else {
                enableBlacklistPreference.setChecked(false);
                blacklistUrlsPreference.setText("");
                blacklistUrlsPreference.setEnabled(false);

            }

            // Enable Download List Logic

            if (AppUtils.getBooleanSetting(getActivity(), "DownloadImage",
                    AppUtils.DEFAULT_FLAG)) {
                // "DownloadImage" is read with AppUtils.DEFAULT_FLAG as its default, which is the
                // same constant the off branch of its listener saves.
                enableDownloadListPreference.setChecked(true);
            } else {
                enableDownloadListPreference.setChecked(false);
            }

            // Single Url Mode Enable Logic

            if (!AppUtils.getBooleanSetting(getActivity(), "singleurlmode", false)) {
                // Only sets the initial state; onResume re-reads "singleurlmode" each time the
                // screen comes back, so the switch follows the stored value after the website list
                // is edited.
                singleUrlModePreference.setChecked(false);
            } else {
                singleUrlModePreference.setChecked(true);
            }
            if ( singleUrlModePreference != null) {
                singleUrlModePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // A SwitchPreference always delivers its new value as a Boolean, so this
                        // cast holds for this listener and for every switch listener below.
                        final boolean flag = (Boolean) newValue;

                        if (flag) {
                            // Single url mode needs exactly one allowed website
                            final int websiteCount = FirebaseSettingsSync.websiteCount;

                            if (websiteCount == 1) {
                                // Exactly one site: the mode is saved as true and synced before
                                // the dialog is shown; the dialog's Ok button only re-checks the
                                // switch and dismisses the dialog.
                                AppUtils.saveBooleanSetting(getActivity(), "singleurlmode", true);
                                FirebaseSettingsSync.getInstance().setSingleURLMode(String.valueOf(true));

                                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activityContext);
                                alertDialog.setTitle("GoBrowser");
                                alertDialog.setCancelable(false);
                                alertDialog.setIcon(R.drawable.ic_launcher);
                                alertDialog.setMessage(getString(R.string.message_of_single_url_mode_one_app_dialog)).setPositiveButton(
                                        "Ok", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                singleUrlModePreference.setChecked(true);

                                                dialog.dismiss();
                                            }
                                        });
                                alertDialog.show();

                            } else if (websiteCount == 0) {
                                // No sites: false is saved straight away, and nothing is sent to
                                // FirebaseSettingsSync. Because the listener still returns true,
                                // the switch shows as on until the user presses Ok, whose handler
                                // unchecks it and saves false a second time.
                                AppUtils.saveBooleanSetting(getActivity(), "singleurlmode", false);

                                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activityContext);
                                alertDialog.setTitle("GoBrowser");
                                alertDialog.setCancelable(false);
                                alertDialog.setIcon(R.drawable.ic_launcher);
                                alertDialog.setMessage(getString(R.string.messageof_single_url_select_atleast_one)).setPositiveButton(
                                        "Ok", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                singleUrlModePreference.setChecked(false);
                                                AppUtils.saveBooleanSetting(getActivity(), "singleurlmode", false);

                                            }
                                        });
                                alertDialog.show();

                            } else {
                                // Two or more sites, or any other count: this is handled like the
                                // empty case, with a different message, and is undone when Ok is
                                // pressed.
                                AppUtils.saveBooleanSetting(getActivity(), "singleurlmode", false);

                                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activityContext);
                                alertDialog.setTitle("GoBrowser");
                                alertDialog.setCancelable(false);
                                alertDialog.setIcon(R.drawable.ic_launcher);
                                alertDialog.setMessage(getString(R.string.messageof_single_url_only_one_url)).setPositiveButton(
                                        "Ok", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                singleUrlModePreference.setChecked(false);
                                                AppUtils.saveBooleanSetting(getActivity(), "singleurlmode", false);

                                            }
                                        });
                                alertDialog.show();

                            }

                        } else {

                            // Turning the mode off is never refused: false is saved, synced and
                            // shown.
                            AppUtils.saveBooleanSetting(getActivity(), "singleurlmode", flag);
                            FirebaseSettingsSync.getInstance().setSingleURLMode(String.valueOf(false));
                            singleUrlModePreference.setChecked(false);

                        }

                        // Returning true lets the preference framework apply the new value itself;
                        // in the refused cases it is the dialog's Ok handler that puts the switch
                        // back.
                        return true;
                    }
                });
            }




            // idle time out Preference Change

            if (idlePageTimeoutPreference != null) {
                idlePageTimeoutPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        // Turning this on enables the timeout field. Turning it off disables the
                        // field and blanks its text; setText does not call the change listener, so
                        // the number saved under "timeout" in AppUtils stays as it was.
                        final boolean flag = (Boolean) newValue;

                        if (flag) {
                            AppUtils.saveBooleanSetting(getActivity(), "IdlePageTimeOut", true);
                            idlePageTimeoutPreference.setChecked(true);
                            timeoutPreference.setEnabled(true);

                            // The enabled state is sent as the string "true" or "false", produced
                            // by String.valueOf; the timeout number itself is synced separately by
                            // the timeout field's listener.
                            FirebaseSettingsSync.getInstance().setIdleTimeoutEnabled(String.valueOf(true));
                        } else {
                            AppUtils.saveBooleanSetting(getActivity(), "IdlePageTimeOut", false);
                            idlePageTimeoutPreference.setChecked(false);
                            timeoutPreference.setEnabled(false);
                            timeoutPreference.setText("");

                            FirebaseSettingsSync.getInstance().setIdleTimeoutEnabled(String.valueOf(false));
                        }

                        return true;
                    }
                });
            }

            // full screen mode Preference Change

            if (fullScreenModePreference != null) {

                // Same shape as the other plain switches: save the boolean to AppUtils, mirror it
                // on the widget, then send "true" or "false" to FirebaseSettingsSync.
                fullScreenModePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        final boolean flag = (Boolean) newValue;

                        if (flag) {
                            fullScreenModePreference.setChecked(true);
                            AppUtils.saveBooleanSetting(getActivity(), "fullscreenmode", true);

                            FirebaseSettingsSync.getInstance().setFullscreenMode(String.valueOf(true));

                        } else {
                            fullScreenModePreference.setChecked(false);
                            AppUtils.saveBooleanSetting(getActivity(), "fullscreenmode", false);

                            FirebaseSettingsSync.getInstance().setFullscreenMode(String.valueOf(false));
                        }

                        return true;
                    }
                });
            }

            // alwayshidetoolbar Preference Change

            if (hideToolbarPreference != null) {
                hideToolbarPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Stored under "alwayshidetoolbar", the key onCreate reads; the key passed
                        // to AppUtils and the sync setter have to stay paired with that read, or
                        // the switch loses its state on the next visit.
                        final boolean flag = (Boolean) newValue;
                        if (flag) {
                            AppUtils.saveBooleanSetting(getActivity(), "alwayshidetoolbar", true);
                            hideToolbarPreference.setChecked(true);

                            FirebaseSettingsSync.getInstance().setAlwaysHideToolbar(String.valueOf(true));


                        } else {
                            AppUtils.saveBooleanSetting(getActivity(), "alwayshidetoolbar", false);
                            hideToolbarPreference.setChecked(false);

                            FirebaseSettingsSync.getInstance().setAlwaysHideToolbar(String.valueOf(false));

                        }
                        return true;
                    }
                });
            }

            // Show TooBar On Swipe Down Preference Change

            if (showToolbarOnSwipeDownPreference != null) {
                showToolbarOnSwipeDownPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Stored under "showtoolbaronswipedown", which is independent of
                        // "alwayshidetoolbar"; this code does not change either switch when the
                        // other one changes.
                        final boolean flag = (Boolean) newValue;
                        if (flag) {
                            AppUtils.saveBooleanSetting(getActivity(), "showtoolbaronswipedown", true);
                            showToolbarOnSwipeDownPreference.setChecked(true);

                            FirebaseSettingsSync.getInstance().setShowToolbarOnSwipeDown(String.valueOf(true));


                        } else {
                            AppUtils.saveBooleanSetting(getActivity(), "showtoolbaronswipedown", false);
                            showToolbarOnSwipeDownPreference.setChecked(false);

                            FirebaseSettingsSync.getInstance().setShowToolbarOnSwipeDown(String.valueOf(false));
                        }
                        return true;
                    }
                });
            }

            //show tab Preference Value

            if (showTabsPreference != null) {
                showTabsPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, Object newValue) {
                        // Passes flag itself to String.valueOf in both branches, which gives the
                        // same "true" or "false" strings as the literals used by the other
                        // switches.
                        final boolean flag = (Boolean) newValue;

                        if (flag) {
                            AppUtils.saveBooleanSetting(getActivity(), "showtabs", true);
                            showTabsPreference.setChecked(true);

                            FirebaseSettingsSync.getInstance().setShowTabs(String.valueOf(flag));
                        } else {
                            AppUtils.saveBooleanSetting(getActivity(), "showtabs", false);
                            showTabsPreference.setChecked(false);
                            FirebaseSettingsSync.getInstance().setShowTabs(String.valueOf(flag));

                        }
                        return true;
                    }
                });
            }


            //zoom webpage preference value
            if (zoomPagePreference != null) {
                zoomPagePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Stored under "showzoomwebpage"; onCreate disables this switch when
                        // activation_status is 0, so this listener only runs after activation.
                        final boolean flag = (Boolean) newValue;
                        if (flag) {
                            AppUtils.saveBooleanSetting(getActivity(), "showzoomwebpage", true);
                            zoomPagePreference.setChecked(true);

                            FirebaseSettingsSync.getInstance().setZoomWebPage(String.valueOf(true));

                        } else {
                            AppUtils.saveBooleanSetting(getActivity(), "showzoomwebpage", false);
                            zoomPagePreference.setChecked(false);

                            FirebaseSettingsSync.getInstance().setZoomWebPage(String.valueOf(false));

                        }
                        return true;
                    }
                });
            }

            // download list Preference Change

            if (enableDownloadListPreference != null) {
                enableDownloadListPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The stored value is AppUtils.DOWNLOAD_IMAGE_ON when turned on and
                        // AppUtils.DEFAULT_FLAG when turned off, while the sync receives the
                        // literal strings "true" and "false".
                        final boolean flag = (Boolean) newValue;

                        if (flag) {
                            AppUtils.saveBooleanSetting(getActivity(), "DownloadImage",
                                    AppUtils.DOWNLOAD_IMAGE_ON);
                            enableDownloadListPreference.setChecked(true);

                            FirebaseSettingsSync.getInstance().setDownloadImage("true");


                        } else {
                            AppUtils.saveBooleanSetting(getActivity(), "DownloadImage",
                                    AppUtils.DEFAULT_FLAG);
                            enableDownloadListPreference.setChecked(false);

                            FirebaseSettingsSync.getInstance().setDownloadImage("false");
                        }

                        // Returning false tells the framework not to apply the new value, so the
                        // setChecked calls above are what change the switch.
                        return false;
                    }
                });
            }

            // Addtabs Preference Change

            if (addTabsPreference != null) {
                addTabsPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        // Turning this on enables the tab count field. Unlike the idle and
                        // screensaver switches, turning it off only disables the field and keeps
                        // its text.
                        final boolean flag = (Boolean) newValue;

                        if (flag) {
                            AppUtils.saveBooleanSetting(getActivity(), "addtabs", true);
                            addTabsPreference.setChecked(true);
                            allowedBrowserTabsPreference.setEnabled(true);

                            FirebaseSettingsSync.getInstance().setAddTabsEnabled(String.valueOf(true));

                        } else {
                            AppUtils.saveBooleanSetting(getActivity(), "addtabs", false);
                            addTabsPreference.setChecked(false);
                            allowedBrowserTabsPreference.setEnabled(false);

                            FirebaseSettingsSync.getInstance().setAddTabsEnabled(String.valueOf(false));


                        }
                        return true;
                    }
                });
            }

            // Close tabs Preference Change

            if (closeTabsPreference != null) {
                closeTabsPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Stored under "closetabs", which onCreate reads after the activation
                        // block, so a stored true shows as checked even while the switch is
                        // disabled.
                        final boolean flag = (Boolean) newValue;
                        if (flag) {
                            AppUtils.saveBooleanSetting(getActivity(), "closetabs", true);
                            closeTabsPreference.setChecked(true);

                            FirebaseSettingsSync.getInstance().setCloseTabs(String.valueOf(true));
                        } else {
                            AppUtils.saveBooleanSetting(getActivity(), "closetabs", false);
                            closeTabsPreference.setChecked(false);

                            FirebaseSettingsSync.getInstance().setCloseTabs(String.valueOf(false));
                        }
                        return true;
                    }
                });
            }

            // Screen Saver Preference Change
            if (screensaverPreference != null) {
                screensaverPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Mirrors the idle timeout switch: on enables the screensaver timeout
                        // field; off disables it and blanks its text, while "screensaver_timeout"
                        // in AppUtils keeps its number.
                        final boolean flag = (Boolean) newValue;
                        if (flag) {
                            AppUtils.saveBooleanSetting(getActivity(), "screensaver", true);
                            screensaverPreference.setChecked(true);
                            screensaverTimeoutPreference.setEnabled(true);

                            FirebaseSettingsSync.getInstance().setScreensaverEnabled(String.valueOf(true));


                        } else {
                            AppUtils.saveBooleanSetting(getActivity(), "screensaver", false);
                            screensaverPreference.setChecked(false);
                            screensaverTimeoutPreference.setEnabled(false);
                            screensaverTimeoutPreference.setText("");

                            FirebaseSettingsSync.getInstance().setScreensaverEnabled(String.valueOf(false));
                        }

                        return true;
                    }
                });
            }

            // Show Home Icon Enable  Preference Change

            if (homeIconPreference != null) {
                homeIconPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The remaining switches down to the blacklist toggle all follow this same
                        // save, set and sync sequence, each under the key that onCreate reads for
                        // it.
                        final boolean flag = (Boolean) newValue;
                        if (flag) {
                            AppUtils.saveBooleanSetting(getActivity(), "homeicon", true);
                            homeIconPreference.setChecked(true);

                            FirebaseSettingsSync.getInstance().setHomeIcon(String.valueOf(true));

                        } else {
                            AppUtils.saveBooleanSetting(getActivity(), "homeicon", false);
                            homeIconPreference.setChecked(false);
                            FirebaseSettingsSync.getInstance().setHomeIcon(String.valueOf(false));
                        }
                        return true;
                    }
                });
            }

            // Show BookMark List  icon Enable Preference Change

            if (enableBookmarkListPreference != null) {
                enableBookmarkListPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Stored under "enablebookmarklist"; the list of bookmark URLs itself is
                        // not edited on this screen.
                        final boolean flag = (Boolean) newValue;
                        if (flag) {
                            AppUtils.saveBooleanSetting(getActivity(), "enablebookmarklist", true);
                            enableBookmarkListPreference.setChecked(true);

                            FirebaseSettingsSync.getInstance().setBookmarkListEnabled(String.valueOf(true));
                        } else {
                            AppUtils.saveBooleanSetting(getActivity(), "enablebookmarklist", false);
                            enableBookmarkListPreference.setChecked(false);
                            FirebaseSettingsSync.getInstance().setBookmarkListEnabled(String.valueOf(false));

                        }
                        return true;
                    }
                });
            }

            // Enable Hide Urls icon  Preference Change

            if (hideUrlPreference != null) {
                hideUrlPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Stored under "hideUrl"; the key is camel case, unlike most other keys
                        // here, and must match the read in onCreate exactly.
                        final boolean flag = (Boolean) newValue;
                        if (flag) {
                            AppUtils.saveBooleanSetting(getActivity(), "hideUrl", true);
                            hideUrlPreference.setChecked(true);

                            FirebaseSettingsSync.getInstance().setHideUrl(String.valueOf(true));
                        } else {
                            AppUtils.saveBooleanSetting(getActivity(), "hideUrl", false);
                            hideUrlPreference.setChecked(false);
                            FirebaseSettingsSync.getInstance().setHideUrl(String.valueOf(false));

                        }
                        return true;
                    }
                });
            }

            // Show Restart App icon Enable Preference Change

            if (showRestartAppPreference != null) {
                showRestartAppPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Stored under "showrestartapp" and synced with setShowRestartApp.
                        final boolean flag = (Boolean) newValue;
                        if (flag) {
                            AppUtils.saveBooleanSetting(getActivity(), "showrestartapp", true);
                            showRestartAppPreference.setChecked(true);

                            FirebaseSettingsSync.getInstance().setShowRestartApp(String.valueOf(true));

                        } else {
                            AppUtils.saveBooleanSetting(getActivity(), "showrestartapp", false);
                            showRestartAppPreference.setChecked(false);

                            FirebaseSettingsSync.getInstance().setShowRestartApp(String.valueOf(false));


                        }
                        return true;
                    }
                });
            }

            // Clear cookies Enable Preference Change

            if (clearCookiesPreference != null) {
                clearCookiesPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Saves only the flag under "clearcookies"; no cookies are cleared on this
                        // screen.
                        final boolean flag = (Boolean) newValue;
                        if (flag) {
                            AppUtils.saveBooleanSetting(getActivity(), "clearcookies", true);
                            clearCookiesPreference.setChecked(true);

                            FirebaseSettingsSync.getInstance().setClearCookies(String.valueOf(true));

                        } else {
                            AppUtils.saveBooleanSetting(getActivity(), "clearcookies", false);
                            clearCookiesPreference.setChecked(false);

                            FirebaseSettingsSync.getInstance().setClearCookies(String.valueOf(false));

                        }
                        return true;
                    }
                });
            }

            // Clear Form  Data Enable Preference Change

            if (clearFormsPreference != null) {
                clearFormsPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Saves only the flag under "clearforms"; no form data is cleared here.
                        final boolean flag = (Boolean) newValue;
                        if (flag) {
                            AppUtils.saveBooleanSetting(getActivity(), "clearforms", true);
                            clearFormsPreference.setChecked(true);

                            FirebaseSettingsSync.getInstance().setClearForms(String.valueOf(true));

                        } else {
                            AppUtils.saveBooleanSetting(getActivity(), "clearforms", false);
                            clearFormsPreference.setChecked(false);

                            FirebaseSettingsSync.getInstance().setClearForms(String.valueOf(false));

                        }
                        return true;
                    }
                });
            }


            // Reload On Network Connect Enable Preference Change

            if (reloadOnNetworkConnectPreference != null) {
                reloadOnNetworkConnectPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Saves the flag under "reloadonnetworkconnect"; nothing here watches the
                        // network.
                        final boolean flag = (Boolean) newValue;
                        if (flag) {
                            AppUtils.saveBooleanSetting(getActivity(), "reloadonnetworkconnect", true);
                            reloadOnNetworkConnectPreference.setChecked(true);

                            FirebaseSettingsSync.getInstance().setReloadOnNetworkConnect(String.valueOf(true));

                        } else {
                            AppUtils.saveBooleanSetting(getActivity(), "reloadonnetworkconnect", false);
                            reloadOnNetworkConnectPreference.setChecked(false);

                            FirebaseSettingsSync.getInstance().setReloadOnNetworkConnect(String.valueOf(false));

                        }
                        return true;
                    }
                });
            }


            // Blacklist urls Checkbox  Preference Change

            if (enableBlacklistPreference != null) {
                enableBlacklistPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        // Turning this on only enables the URL field; the list is validated when
                        // it is edited. Turning it off disables the field and blanks its text, but
                        // leaves "black_list_urls" in AppUtils as it was.
                        boolean flag = (Boolean) newValue;
                        if (flag) {
                            AppUtils.saveBooleanSetting(getActivity(), "enableblacklist", true);
                            enableBlacklistPreference.setChecked(true);
                            blacklistUrlsPreference.setEnabled(true);

                            FirebaseSettingsSync.getInstance().setBlacklistEnabled(String.valueOf(true));

                        } else {
                            AppUtils.saveBooleanSetting(getActivity(), "enableblacklist", false);
                            enableBlacklistPreference.setChecked(false);
                            blacklistUrlsPreference.setEnabled(false);
                            blacklistUrlsPreference.setText("");

                            FirebaseSettingsSync.getInstance().setBlacklistEnabled(String.valueOf(false));

                        }
                        return true;
                    }
                });
            }

            browserOrientationPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // The chosen entry value is always saved under "orientation". Only the four
                    // strings "Landscape", "Portrait", "Reverse Landscape" and "Reverse Portrait"
                    // are sent to FirebaseSettingsSync; any other value stays local only.
                    String prefValue = (String) newValue;
                    AppUtils.saveStringSetting(getActivity(), "orientation", prefValue);
                    browserOrientationPreference.setSummary(prefValue);


                    if (prefValue.equals("Landscape")) {
                        FirebaseSettingsSync.getInstance().setBrowserOrientation("Landscape");

                    } else if (prefValue.equals("Portrait")) {
                        FirebaseSettingsSync.getInstance().setBrowserOrientation("Portrait");

                    } else if (prefValue.equals("Reverse Landscape")) {
                        FirebaseSettingsSync.getInstance().setBrowserOrientation("Reverse Landscape");

                    } else if (prefValue.equals("Reverse Portrait")) {
                        FirebaseSettingsSync.getInstance().setBrowserOrientation("Reverse Portrait");

                    }
                    return true;
                }

            });
            // time out Preference Change

            timeoutPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // An empty entry saves 0 and is not synced. Otherwise the text is parsed as an
                    // int; for example "45" saves 45 and sends "45". Text that Integer.parseInt
                    // cannot read, such as "1.5", or a value above 2147483647, is refused with a
                    // toast and nothing is saved or sent.
                    String timeout = (String) newValue;

                    if (!timeout.equals("")) {
                        if (!saveNumberSetting("timeout", timeout)) {
                            return false;
                        }

                        FirebaseSettingsSync.getInstance().setIdleTimeout(timeout);

                    } else {
                        AppUtils.saveIntSetting(getActivity(), "timeout", 0);
                    }

                    return true;
                }
            });

            // Screen Saver Time out Preference Change

            screensaverTimeoutPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Same rules as the idle timeout, for "screensaver_timeout": an empty entry
                    // saves 0 without syncing, and digits are saved and sent unchanged as text.
                    String screensaverTimeout = (String) newValue;

                    if (!screensaverTimeout.equals("")) {
                        if (!saveNumberSetting("screensaver_timeout", screensaverTimeout)) {
                            return false;
                        }

                        FirebaseSettingsSync.getInstance().setScreensaverTimeout(screensaverTimeout);

                    } else {
                        AppUtils.saveIntSetting(getActivity(), "screensaver_timeout",
                                0);
                    }

                    return true;
                }
            });

            // Allow No Of Tabs   Preference Change

            allowedBrowserTabsPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The tab limit follows the same parse-or-zero rule; a non-empty value is sent
                    // through setAddTabsCount as the original string, not the parsed int.
                    String allowedTabs = (String) newValue;

                    if (!allowedTabs.equals("")) {
                        if (!saveNumberSetting("allowed_browser_tabs", allowedTabs)) {
                            return false;
                        }

                        FirebaseSettingsSync.getInstance().setAddTabsCount(allowedTabs);

                    } else {
                        AppUtils.saveIntSetting(getActivity(), "allowed_browser_tabs",
                                0);
                    }
                    return true;
                }
            });

            //  delayed On Browser load Timout Preference Change

            delayedLoadOnStartupPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Stored under "delayed_load_on_startup", the key onCreate reads back to
                    // display; an empty entry becomes 0, which onCreate then shows as "0".
                    String delayedLoadValue = (String) newValue;

                    if (!delayedLoadValue.equals("")) {
                        if (!saveNumberSetting("delayed_load_on_startup", delayedLoadValue)) {
                            return false;
                        }

                        FirebaseSettingsSync.getInstance()
                                .setDelayLoadOnStartup(delayedLoadValue);


                    } else {
                        AppUtils.saveIntSetting(getActivity(), "delayed_load_on_startup",
                                0);
                    }

                    return true;
                }
            });

            // blacklist urls   Preference Change

            blacklistUrlsPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A value containing a comma is split and every piece must match
                    // Patterns.WEB_URL; if any piece fails, the value is rejected with a toast and
                    // nothing is stored. For example, "a.com,,b.org" yields an empty middle piece
                    // and is rejected. "a.com," becomes just "a.com", because split drops trailing
                    // empty strings, so it is accepted.
                    String blacklistUrls = (String) newValue;
                    String[] urls;

                    if (blacklistUrls.contains(","))
                    {
                        urls= blacklistUrls.split(",");

                        Log.i("data", "onPreferenceChange: "+urls.length);

                        boolean invalidUrlFound = false;
                        for (String s : urls) {
                            if (!Patterns.WEB_URL.matcher(s).matches())
                                invalidUrlFound = true;

                        }
                        if (invalidUrlFound) {
                            Toast.makeText(getActivity(), "Please Enter Valid Urls", Toast.LENGTH_SHORT)
                                    .show();
                            return false;
                        }
                    }
                    else {
                        // Without a comma the whole text must be one URL; an empty entry also
                        // fails this match, so the list cannot be cleared by typing, only by
                        // turning the blacklist switch off.
                        if (!Patterns.WEB_URL.matcher(blacklistUrls).matches()) {
                            Toast.makeText(getActivity(), "Please Enter Valid Url", Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    }

                    // Reached only when every check passed; returning true then also lets the
                    // preference keep the entered text.
                    AppUtils.saveStringSetting(getActivity(), "black_list_urls", blacklistUrls);

                    FirebaseSettingsSync.getInstance().setBlacklistUrl(blacklistUrls);

                    return true;
                }
            });
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Compares keys because this listener is registered on the whitelist entry only, and
            // any other key is ignored. A null key would throw, so the registration has to stay
            // limited to keyed entries.
            if (preference.getKey().equals(getString(R.string.pref_key_white_list_website))) {
                if(clickEnabled) {
                    clickEnabled = false;
                    // The same clickEnabled guard as the PDF and power entries: the website list
                    // opens once, and onResume re-arms the guard.
                    Intent intent = new Intent(getActivity(), ManageWebsitesActivity.class);
                    startActivity(intent);
                }
            }
            return true;
        }

        @Override
        public void onResume() {
            // Runs on first display and every time the user comes back from a sub-screen or
            // another app.
            super.onResume();
            // Re-arms the guard cleared by the click listeners, so the sub-screens can be opened
            // again after returning here.
            clickEnabled =true;
            // Re-syncs the switch with AppUtils, because the mode may have been saved differently
            // while this fragment was in the background, for example after the website list
            // changed or a dialog saved false.
            if (AppUtils.getBooleanSetting(getActivity(), "singleurlmode", false)) {
                singleUrlModePreference.setChecked(true);
            } else {
                singleUrlModePreference.setChecked(false);
            }
        }

        @Override
        public void onStop() {
            super.onStop();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return false;
        }

        /**
         * Saves the text as an int setting. Text that Integer.parseInt cannot read, such as "1.5",
         * or a value above 2147483647, is refused with a toast and nothing is saved.
         */
        private boolean saveNumberSetting(String key, String text) {
            try {
                AppUtils.saveIntSetting(getActivity(), key, Integer.parseInt(text));
                return true;
            } catch (NumberFormatException e) {
                Toast.makeText(getActivity(), "Please Enter Valid Number", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume, before the user can interact, so the getInstance() calls made by
        // the fragment's listeners reach a singleton that has been initialised with this activity.
        FirebaseSettingsSync.getInstance().init(this);
    }

}
