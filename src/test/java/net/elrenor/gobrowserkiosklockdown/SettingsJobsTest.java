/*
 * Robolectric tests that drive the settings hub and its sub-screens the way a user reaches them.
 * Each test seeds preferences through AppUtils and JobSupport, builds SettingsActivity or a
 * sub-screen, and taps rows through the shared helpers. It then checks the started Intent, the
 * latest dialog or toast, the saved setting, and the value mirrored under the device's cloud node.
 * Most steps end by draining the main looper so that posted work and dialogs settle before the
 * asserts. Static state is shared across tests: SettingsActivity.kioskController,
 * SettingsActivity.progressDialog, AppUtils.SERVER_URL and the JobSupport server.
 */
package net.elrenor.gobrowserkiosklockdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import net.elrenor.gobrowserkiosklockdown.customview.SeekbarCustom;
import net.elrenor.gobrowserkiosklockdown.database.DatabaseManager;
import net.elrenor.gobrowserkiosklockdown.receiver.AdminReceiver;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The settings hub and its plain sub-screens, each job from where the user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Robolectric's application context, used for every setting read, every system service and
     * every started-activity check.
     */
    private Context app;

    /**
     * Every test starts from the same baseline: not release-signed, manufacturer "Google", and
     * screen_timeout on. Tests that need the pro-only rows change these themselves.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("Google");
        // Unsigned is the default here. The upgrade test shows that its pro conditions (signed,
        // activated, another manufacturer) bring the check-for-new-version row and drop rate-us.
        JobSupport.signedBuild(false);
        AppUtils.saveBooleanSetting(app, "screen_timeout", true);
    }

    // ---------------------------------------------------------------- 1. the hub

    @Test
    public void hubRowsOpenTheirScreens() {
        // Activated and upgraded, so the rows for peripheral settings and password change are
        // enabled and can be opened.
        JobSupport.activated(app, true);
        ActivityController<SettingsActivity> hub = hub();
        PreferenceFragment f = fragment(hub.get());
        // Each call taps one row and reads back the component it launched. The hub is paused and
        // resumed between rows, so every row is tapped on a screen that has just returned to the
        // front.
        assertEquals(BrowserSettingActivity.class.getName(), open(hub, f, R.string.pref_key_manage_websites).getComponent().getClassName());
        assertEquals(AllowedSettingsActivity.class.getName(), open(hub, f, R.string.pref_key_peripheral_setting).getComponent().getClassName());
        assertEquals(ChangePasswordActivity.class.getName(), open(hub, f, R.string.pref_key_change_password).getComponent().getClassName());
        assertEquals(GoBrowserPermissionSetting.class.getName(), open(hub, f, R.string.pref_key_setup_gokiosk_permissions).getComponent().getClassName());
        // The system settings row starts the platform settings action, not a component of this
        // app.
        assertEquals(Settings.ACTION_SETTINGS, open(hub, f, R.string.pref_key_open_systemsetting).getAction());
        // The support row starts an outer intent that carries the mail intent under EXTRA_INTENT,
        // which is the chooser form. Only the inner intent holds the recipient list.
        Intent mail = open(hub, f, R.string.pref_key_support_email).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@kiosk.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // The summary joins the installed versionName and the version code. Robolectric's package
        // info gives code 1 here.
        assertEquals("App Version : " + versionName() + ", 1", pref(f, R.string.pref_key_comp_name).getSummary().toString());
        // The intent from the row is handed straight to AppInfoActivity, so the screen is checked
        // as if the row had opened it.
        Activity info = Robolectric.buildActivity(AppInfoActivity.class, open(hub, f, R.string.pref_key_comp_name)).setup().get();
        assertEquals("Version Code : 1", ((TextView) info.findViewById(R.id.txtAppInfoVersionCode)).getText().toString());
    }

    /**
     * The same hub is checked twice, first in the setUp state and then with activation, signing
     * and the manufacturer all changed.
     */
    @Test
    public void hubRowsFollowUpgradeSignatureAndMaker() {
        // Setup state only: not activated, unsigned, manufacturer "Google".
        ActivityController<SettingsActivity> freeHub = hub();
        PreferenceFragment free = fragment(freeHub.get());
        // The four paid rows are shown but disabled, not removed. Knox settings and
        // check-for-new-version are removed entirely.
        for (int key : new int[]{R.string.pref_key_peripheral_setting, R.string.pref_key_change_password,
                R.string.pref_key_scheduling, R.string.pref_key_deactivate_license}) {
            assertFalse(pref(free, key).isEnabled());
        }
        assertNull(pref(free, R.string.pref_key_samsung_knox_settings));
        assertNotNull(pref(free, R.string.pref_key_rate_us));
        assertNull(pref(free, R.string.pref_key_check_for_new_version));
        // On the free hub the upgrade row leads to the sales details screen.
        assertEquals(UpgradToProUserDetails.class.getName(), open(freeHub, free, R.string.pref_key_upgrade_to_pro).getComponent().getClassName());

        JobSupport.activated(app, true);
        JobSupport.signedBuild(true);
        ShadowBuild.setManufacturer("samsung");
        // A new hub is built, so its rows are laid out under the changed conditions.
        ActivityController<SettingsActivity> hub = hub();
        PreferenceFragment pro = fragment(hub.get());
        assertTrue(pref(pro, R.string.pref_key_deactivate_license).isEnabled());
        assertNull(pref(pro, R.string.pref_key_rate_us));
        assertNotNull(pref(pro, R.string.pref_key_check_for_new_version));
        // Once activated and signed, the same upgrade row leads to the activation screen instead.
        assertEquals(ActivateAppActivity.class.getName(), open(hub, pro, R.string.pref_key_upgrade_to_pro).getComponent().getClassName());
        assertEquals(ActivitySamsungKnoxSettings.class.getName(),
                open(hub, pro, R.string.pref_key_samsung_knox_settings).getComponent().getClassName());
    }

    /**
     * Reset on an upgraded app: non-default values are written first so that each restore can be
     * seen.
     */
    @Test
    public void resetRestoresTheDefaultsOnPro() {
        JobSupport.activated(app, true);
        AppUtils.saveBooleanSetting(app, "fullscreenmode", true);
        AppUtils.saveIntSetting(app, "blocked_status", 9);
        AppUtils.saveIntSetting(app, "strPrimaryColor", android.graphics.Color.RED);
        ActivityController<SettingsActivity> hub = hub();
        // The password is changed before the reset so that its return to 0000 proves the reset
        // touched the password store as well.
        SettingsActivity.kioskController.updatePassword("1234");
        JobSupport.clickPref(fragment(hub.get()), R.string.pref_key_reset_settings);
        // The reset first asks for confirmation. Only the positive button does the work, and idle
        // lets the posted steps finish.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(AppUtils.getBooleanSetting(app, "fullscreenmode", true));
        // blocked_status (the home-screen tap count, also set in the checklist test) returns to 5
        // from the seeded 9.
        assertEquals(5, AppUtils.getIntSetting(app, "blocked_status", 0));
        assertEquals(android.graphics.Color.parseColor("#125688"), AppUtils.getIntSetting(app, "strPrimaryColor", 0));
        assertEquals("0000", SettingsActivity.kioskController.getPassword());
        // After resetting, the hub starts HomeActivity and finishes itself, so the user lands on
        // the kiosk home screen.
        assertEquals(HomeActivity.class.getName(), shadowOf(hub.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(hub.get().isFinishing());
    }

    /**
     * Without activation the reset row shows a sales dialog and writes nothing, so the seeded
     * fullscreenmode stays true.
     */
    @Test
    public void resetOffersContactSalesOnFree() {
        AppUtils.saveBooleanSetting(app, "fullscreenmode", true);
        JobSupport.clickPref(fragment(hub().get()), R.string.pref_key_reset_settings);
        assertEquals("Contact Sales", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(AppUtils.getBooleanSetting(app, "fullscreenmode", false));
    }

    /**
     * The uninstall row both removes this app's device admin and starts the platform uninstall for
     * its own package.
     */
    @Test
    public void uninstallRemovesTheAdminAndAsksToUninstall() throws Exception {
        JobSupport.server();
        JobSupport.activated(app, true);
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The admin must be active beforehand, so the later assertFalse shows that the row removed
        // it.
        shadowOf(dpm).setActiveAdmin(admin);
        ActivityController<SettingsActivity> hub = hub();
        Intent uninstall = open(hub, fragment(hub.get()), R.string.pref_uninstall);
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals(app.getPackageName(), uninstall.getData().getSchemeSpecificPart());
        assertFalse(dpm.isAdminActive(admin));
        // The row shows the static progress dialog while it contacts the server. idleUntil returns
        // true once the dialog is hidden.
        assertTrue(JobSupport.idleUntil(() -> !SettingsActivity.progressDialog.isShowing()));
    }

    /**
     * Check-for-new-version is tried against four server answers, each ending in a different
     * dialog.
     */
    @Test
    public void checkForNewVersionAsksTheServer() throws Exception {
        JobSupport.server();
        // Signing is enough to show the row here, since this test never activates.
        JobSupport.signedBuild(true);
        PreferenceFragment f = fragment(hub().get());
        JobSupport.clickPref(f, R.string.pref_key_check_for_new_version);
        assertTrue(JobSupport.idleUntil(() -> !SettingsActivity.progressDialog.isShowing()));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The fake server reports version 2.0 while the installed code is 1, so an update offer
        // with an Update button appears.
        assertEquals("Version 2.0 is available. Update now?", shadowOf(offer).getMessage().toString());
        assertEquals("Update", offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // The installed versionCode is raised to 2, so the same server answer now reads as up to
        // date.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        JobSupport.clickPref(f, R.string.pref_key_check_for_new_version);
        assertTrue(JobSupport.idleUntil(() -> !SettingsActivity.progressDialog.isShowing()));
        assertEquals("You have the latest version.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A reply that is not JSON produces the generic server-failure message rather than a
        // crash.
        AppUtils.SERVER_URL = JobSupport.server().url() + "registration.php?"; // answers with an HTML page, not JSON
        JobSupport.clickPref(f, R.string.pref_key_check_for_new_version);
        assertTrue(JobSupport.idleUntil(() -> !SettingsActivity.progressDialog.isShowing()));
        assertEquals(app.getString(R.string.message_of_activation_fail_from_server_dialog),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Port 1 on the loopback address refuses the connection. A network failure falls into the
        // same failure message.
        AppUtils.SERVER_URL = "http://127.0.0.1:1/";
        JobSupport.clickPref(f, R.string.pref_key_check_for_new_version);
        assertTrue(JobSupport.idleUntil(() -> !SettingsActivity.progressDialog.isShowing()));
        assertEquals(app.getString(R.string.message_of_activation_fail_from_server_dialog),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // JobSupport.server() is called again after SERVER_URL was pointed elsewhere.
        JobSupport.server();
    }

    /**
     * Deactivation is tried twice: once with no network, and once with the network up against a
     * server that refuses.
     */
    @Test
    public void deactivateLicenceIsRefusedByTheLicenceServer() throws Exception {
        JobSupport.server();
        JobSupport.activated(app, true);
        JobSupport.signedBuild(true);
        PreferenceFragment f = fragment(hub().get());
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both wifi and mobile are marked disconnected, so the app sees no connection at all.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(network).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        JobSupport.clickPref(f, R.string.pref_key_deactivate_license);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // With no network the failure dialog appears and the stored activation code is kept.
        assertEquals(app.getString(R.string.message_of_activation_fail_from_server_dialog),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("TESTCODE123", AppUtils.getStringSetting(app, "activation_code", ""));

        // With wifi connected the request reaches the server, and its refusal is reported by a
        // toast rather than a dialog.
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        JobSupport.clickPref(f, R.string.pref_key_deactivate_license);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(JobSupport.idleUntil(() -> !SettingsActivity.progressDialog.isShowing()));
        assertEquals("This device could not be deactivated.", ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- 2. browser, PDF and power settings

    @Test
    public void browserSettingsAreSavedAndSentToTheCloud() {
        JobSupport.activated(app, true);
        ActivityController<SettingsActivity> hub = hub();
        ActivityController<BrowserSettingActivity> browser = Robolectric.buildActivity(BrowserSettingActivity.class,
                open(hub, fragment(hub.get()), R.string.pref_key_manage_websites)).setup();
        // The browser screen adds its fragment under a tag, not at android.R.id.content as the
        // other screens do.
        PreferenceFragment f = (PreferenceFragment) browser.get().getFragmentManager().findFragmentByTag("BrowserSettingsFragment");
        change(f, R.string.pref_key_full_screen_mode, true);
        change(f, R.string.pref_key_browser_orientation, "Landscape");
        change(f, R.string.pref_key_timeout, "45");
        // The over-range timeout is rejected by the change listener, so the earlier 45 is still
        // saved (see the timeout assert).
        change(f, R.string.pref_key_timeout, "99999999999"); // more than an int holds: refused, not a crash
        // The same over-range value for tabs produces the toast checked next, and
        // allowed_browser_tabs stays at its default of 0.
        change(f, R.string.pref_key_allow_no_of_tabs, "99999999999");
        assertEquals("Please Enter Valid Number", ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppUtils.getIntSetting(app, "allowed_browser_tabs", 0));
        assertTrue(AppUtils.getBooleanSetting(app, "fullscreenmode", false));
        assertEquals("Landscape", AppUtils.getStringSetting(app, "orientation", ""));
        assertEquals(45, AppUtils.getIntSetting(app, "timeout", 0));
        // Cloud values are read back as strings, so a saved boolean appears as "true" and the int
        // timeout as "45".
        assertEquals("true", cloud("Browser_Setting/fullscreenmode"));
        assertEquals("Landscape", cloud("Browser_Setting/browserOrientation"));
        assertEquals("45", cloud("Browser_Setting/IdlePageTimeOut/timeout"));

        // The PDF screen is opened from its row on the browser fragment. Enabling the viewer saves
        // downloadpdf and enables the download row.
        Activity pdf = Robolectric.buildActivity(Pdfviewerpreference.class, open(browser, f, R.string.pref_key_pdfviewer)).setup().get();
        change(pdf.getFragmentManager().findFragmentById(android.R.id.content), R.string.pref_key_allowpdf_viewer, true);
        assertTrue(AppUtils.getBooleanSetting(app, "downloadpdf", false));
        assertTrue(pref((PreferenceFragment) pdf.getFragmentManager().findFragmentById(android.R.id.content), R.string.pref_key_allowpdf_download).isEnabled());
        assertEquals("true", cloud("Browser_Setting/PdfViewer"));

        // The power screen works the same way: turning power saving on enables the brightness row
        // and is mirrored under Brightness/isenable.
        Activity power = Robolectric.buildActivity(PowerBatteryActivity.class, open(browser, f, R.string.pref_key_powerbattery)).setup().get();
        PreferenceFragment pf = (PreferenceFragment) power.getFragmentManager().findFragmentById(android.R.id.content);
        change(pf, R.string.pref_key_enable_power, true);
        assertTrue(AppUtils.getBooleanSetting(app, "enable_power_saving", false));
        assertTrue(pref(pf, R.string.pref_key_default_brightness).isEnabled());
        assertEquals("true", cloud("Browser_Setting/Brightness/isenable"));
        // SeekbarCustom holds its bar in a static field. The stop-tracking callback is called
        // directly because a real drag does not happen here.
        SeekbarCustom.seekBar.setProgress(60);
        shadowOf(SeekbarCustom.seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(SeekbarCustom.seekBar);
        // The percentage is scaled to the system range 0..255: 60 * 255 / 100 = 153. The raw
        // percentage 60 is saved and mirrored as well.
        assertEquals(153, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        assertEquals(60, AppUtils.getIntSetting(app, "brightness_percent", 0));
        assertEquals("60", cloud("Browser_Setting/Brightness/Brightness_Percentage"));

        // The power screen opened again, turned and left leaves no cloud listener behind.
        long listeners = JobSupport.listeners(PowerBatteryActivity.class);
        // A full create, recreate and destroy cycle must add no listeners of PowerBatteryActivity
        // to the cloud.
        ActivityController<PowerBatteryActivity> again = Robolectric.buildActivity(PowerBatteryActivity.class).setup();
        again.recreate();
        again.pause().stop().destroy();
        assertEquals(listeners, JobSupport.listeners(PowerBatteryActivity.class));
    }

    /**
     * The blacklist screen is opened directly, without the hub.
     */
    @Test
    public void blacklistTakesOnlyValidUrls() {
        JobSupport.activated(app, true);
        Activity browser = Robolectric.buildActivity(BrowserSettingActivity.class).setup().get();
        PreferenceFragment f = (PreferenceFragment) browser.getFragmentManager().findFragmentByTag("BrowserSettingsFragment");
        change(f, R.string.pref_key_enable_blacklist, true);
        // One bad entry rejects the whole comma-separated list. Nothing is stored locally or in
        // the cloud, and both read back as empty.
        change(f, R.string.pref_key_blacklist_urls, "bad.example.com,not a url");
        assertEquals("Please Enter Valid Urls", ShadowToast.getTextOfLatestToast());
        assertEquals("", AppUtils.getStringSetting(app, "black_list_urls", ""));
        assertEquals("", cloud("Browser_Setting/enableblacklist/blacklistUrl"));

        // A list in which every entry is valid is stored and mirrored exactly as typed.
        change(f, R.string.pref_key_blacklist_urls, "bad.example.com,games.example.org");
        assertEquals("bad.example.com,games.example.org", AppUtils.getStringSetting(app, "black_list_urls", ""));
        assertEquals("bad.example.com,games.example.org", cloud("Browser_Setting/enableblacklist/blacklistUrl"));
    }

    /**
     * Without activation the browser extras are disabled, while full screen mode stays usable.
     */
    @Test
    public void browserExtrasNeedActivation() {
        Activity browser = Robolectric.buildActivity(BrowserSettingActivity.class).setup().get();
        PreferenceFragment f = (PreferenceFragment) browser.getFragmentManager().findFragmentByTag("BrowserSettingsFragment");
        for (int key : new int[]{R.string.pref_key_tabs, R.string.pref_key_enable_downloadlist, R.string.pref_key_pdfviewer,
                R.string.pref_key_powerbattery, R.string.pref_key_zoom_page}) {
            assertFalse(pref(f, key).isEnabled());
        }
        assertTrue(pref(f, R.string.pref_key_full_screen_mode).isEnabled());
    }

    // ---------------------------------------------------------------- 3. change admin password

    @Test
    public void changeAdminPasswordChecksEachField() {
        // Each attempt returns the toast text, which shows which check failed first.
        JobSupport.activated(app, true);
        ActivityController<SettingsActivity> hub = hub();
        Activity screen = Robolectric.buildActivity(ChangePasswordActivity.class,
                open(hub, fragment(hub.get()), R.string.pref_key_change_password)).setup().get();
        // The old password 9999 does not match the stored default 0000, so the check fails before
        // the new fields are looked at.
        assertEquals(app.getString(R.string.password_donot_match), typePasswords(screen, "9999", "1234", "1234"));
        assertEquals(app.getString(R.string.error_invalid_newpassword), typePasswords(screen, "0000", "", ""));
        assertEquals(app.getString(R.string.error_invalid_confirmpassword), typePasswords(screen, "0000", "1234", ""));
        // A 16-character new password is rejected for its length even though both entries match.
        assertEquals(app.getString(R.string.password_lenght_error), typePasswords(screen, "0000", "1234567890123456", "1234567890123456"));
        assertEquals(app.getString(R.string.error_password_dotmatch), typePasswords(screen, "0000", "1234", "4321"));
        // While any check fails, the screen stays open.
        assertFalse(screen.isFinishing());

        // Only a fully valid entry finishes the screen. The new password is then read back from
        // the local database, not from preferences.
        assertEquals(app.getString(R.string.password_change_sucess), typePasswords(screen, "0000", "1234", "1234"));
        assertTrue(screen.isFinishing());
        DatabaseManager store = new DatabaseManager(app);
        store.open();
        assertEquals("1234", store.getPassword());
        store.close();
    }

    // ---------------------------------------------------------------- 4. peripheral settings

    @Test
    public void peripheralSettingsAreChosenThenOpenedFromHome() {
        // Before anything is chosen, the home peripheral list is empty.
        JobSupport.activated(app, true);
        assertEquals(0, ((ListView) Robolectric.buildActivity(PeripheralSettingsActivity.class).setup().get().findViewById(R.id.list)).getAdapter().getCount());
        ActivityController<SettingsActivity> hub = hub();
        Activity allowed = Robolectric.buildActivity(AllowedSettingsActivity.class,
                open(hub, fragment(hub.get()), R.string.pref_key_peripheral_setting)).setup().get();
        ListView rows = allowed.findViewById(R.id.list);
        // The tapped positions are positions on the chooser screen. The home list that follows
        // orders its rows differently.
        shadowOf(rows).performItemClick(0); // Bluetooth
        shadowOf(rows).performItemClick(2); // Wi-Fi
        // Saving writes one boolean per peripheral. The unchosen mobile data option is stored as
        // false, not left at the true default.
        allowed.findViewById(R.id.buttonSave).performClick();
        assertTrue(allowed.isFinishing());
        assertTrue(AppUtils.getBooleanSetting(app, "Bluetooth Setting", false));
        assertTrue(AppUtils.getBooleanSetting(app, "Wifi Setting", false));
        assertFalse(AppUtils.getBooleanSetting(app, "Mobile Data Setting", true));
        assertTrue(AppUtils.isPeripheralEnabled(app));

        Activity home = Robolectric.buildActivity(PeripheralSettingsActivity.class).setup().get();
        ListView list = home.findViewById(R.id.list);
        // On the home list the third row is disabled. The first row opens the Wi-Fi picker and the
        // second opens the Bluetooth settings.
        assertFalse(list.getAdapter().isEnabled(2));
        shadowOf(list).performItemClick(0);
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(home).getNextStartedActivity().getAction());
        shadowOf(list).performItemClick(1);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }

    // ---------------------------------------------------------------- 5. permissions and security checklist

    @Test
    public void permissionSetupActivatesTheDeviceAdmin() {
        // The permission screen is opened from the hub without activation, so this row does not
        // need an upgrade.
        ActivityController<SettingsActivity> hub = hub();
        Activity setup = Robolectric.buildActivity(GoBrowserPermissionSetting.class,
                open(hub, fragment(hub.get()), R.string.pref_key_setup_gokiosk_permissions)).setup().get();
        PreferenceFragment f = (PreferenceFragment) setup.getFragmentManager().findFragmentById(android.R.id.content);
        Preference admin = pref(f, R.string.pref_active_device_admin);
        JobSupport.clickPref(f, R.string.pref_active_device_admin);
        // Tapping the admin row only asks the platform for device admin. The admin is marked
        // active by hand afterwards.
        Intent request = shadowOf(setup).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        // The result is delivered with request code 102. The row then shows as checked and is
        // disabled, so it cannot be tapped again.
        f.onActivityResult(102, Activity.RESULT_OK, null);
        assertTrue(((android.preference.CheckBoxPreference) admin).isChecked());
        assertFalse(admin.isEnabled());
    }

    @Test
    public void securityChecklistSetsTheTapCount() {
        Activity checklist = Robolectric.buildActivity(SecurityCheckListActivity.class).setup().get();
        PreferenceFragment f = (PreferenceFragment) checklist.getFragmentManager().findFragmentById(android.R.id.content);
        // 60 taps is rejected with a toast. Reading back with default 5 shows that 60 was not
        // stored.
        tapCount(f, "60");
        assertEquals("Please Enter valid Number of Taps.", ShadowToast.getTextOfLatestToast());
        assertEquals(5, AppUtils.getIntSetting(app, "blocked_status", 5));
        // 7 is accepted, saved as blocked_status, and written into the row's summary.
        tapCount(f, "7");
        assertEquals(7, AppUtils.getIntSetting(app, "blocked_status", 0));
        assertEquals("Tap 7 times in homescreen to enter GoBrowser Settings",
                pref(f, R.string.pref_key_customize_number_of_taps).getSummary().toString());
    }

    // ---------------------------------------------------------------- helpers

    private String versionName() {
        // This is the versionName that Robolectric holds for this package, the same value the hub
        // puts in its summary.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName;
    }

    /**
     * Builds the hub through setup() and drains the main looper, so work posted during creation
     * has run before the caller looks at rows.
     */
    private static ActivityController<SettingsActivity> hub() {
        ActivityController<SettingsActivity> hub = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        return hub;
    }

    private static PreferenceFragment fragment(Activity activity) {
        // Most screens add their preference fragment at android.R.id.content. The browser screen
        // is found by tag instead.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static Preference pref(PreferenceFragment f, int key) {
        // Resolves the key from its string resource. The result is null when the fragment removed
        // or never added that row.
        return f.findPreference(f.getString(key));
    }

    /** Taps the row, returns what it started, and brings the screen back as the user returning does. */
    private static Intent open(ActivityController<?> hub, PreferenceFragment f, int key) {
        JobSupport.clickPref(f, key);
        // Reads the next start from the application shadow, so starts made by any activity are
        // seen. The result is null if the row started nothing.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Pausing and resuming brings the screen back as a user returning from the opened screen
        // would.
        hub.pause().resume();
        return started;
    }

    /** A switch, list or text entry changed by the user: the framework calls the change listener first. */
    private static void change(android.app.Fragment fragment, int key, Object value) {
        Preference p = pref((PreferenceFragment) fragment, key);
        // The value is applied only when the listener accepts it, as the framework does. The value
        // must be a Boolean for a switch and a String for a list or text entry, and the preference
        // must have a change listener.
        if (p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) {
            if (p instanceof android.preference.TwoStatePreference) ((android.preference.TwoStatePreference) p).setChecked((Boolean) value);
            else if (p instanceof android.preference.ListPreference) ((android.preference.ListPreference) p).setValue((String) value);
            else if (p instanceof android.preference.EditTextPreference) ((android.preference.EditTextPreference) p).setText((String) value);
        }
        // Draining the looper lets toasts and cloud writes posted by the listener land before the
        // caller asserts.
        idle();
    }

    /**
     * Fills the three password fields, presses OK and returns the newest toast text.
     */
    private static String typePasswords(Activity screen, String old, String fresh, String again) {
        ((EditText) screen.findViewById(R.id.pref_EditText_Oldpassword)).setText(old);
        ((EditText) screen.findViewById(R.id.pref_EditText_Newpassword)).setText(fresh);
        ((EditText) screen.findViewById(R.id.pref_EditText_Confirmpassword)).setText(again);
        screen.findViewById(R.id.prefPasswordButtonOk).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static void tapCount(PreferenceFragment f, String taps) {
        // The tap-count dialog reuses the layout with the EditText_Password field for its number.
        JobSupport.clickPref(f, R.string.pref_key_customize_number_of_taps);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = dialog.findViewById(R.id.EditText_Password);
        input.setText(taps);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The value under this device's cloud settings node, as the Firebase replacement holds it. */
    private Object cloud(String path) {
        // The device's cloud node is the activation code, then deviceId-MAC as one child. Each
        // part of the slash path descends one more level.
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference(AppUtils.getStringSetting(app, "activation_code", ""))
                .child(AppUtils.getDeviceId(app) + "-" + AppUtils.getWlanMacAddress());
        for (String part : path.split("/")) ref = ref.child(part);
        return JobSupport.cloudValue(ref);
    }

    /**
     * Runs everything queued on the main looper now. Callers use it after any tap whose effects
     * are posted.
     */
    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
