/*
 * Robolectric tests that drive the kiosk app the way a user and the system would: first-run
 * permission screens, the home grid of allowed sites, the hidden admin entry, exit, bookmarks, the
 * lock service that pushes other apps out, and the receivers for recents, boot, Wi-Fi,
 * connectivity and shutdown. Most tests start from home(), which marks the app activated under a
 * per-test activation code, grants usage access and binds the lock service before HomeActivity is
 * built. Cloud state goes through FirebaseDatabase references under that code and the device node,
 * and read() waits for a snapshot. After each test the bound service's timer is stopped, so one
 * test's monitor does not keep firing into the next.
 */
package net.elrenor.gobrowserkiosklockdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import net.elrenor.gobrowserkiosklockdown.customview.ToolbarInterceptLayout;
import net.elrenor.gobrowserkiosklockdown.database.DatabaseManager;
import net.elrenor.gobrowserkiosklockdown.pojo.WebsiteNames;
import net.elrenor.gobrowserkiosklockdown.receiver.AdminReceiver;
import net.elrenor.gobrowserkiosklockdown.services.MonitorLockService;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.PreferenceStore;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.security.Permission;

/** First run, the kiosk home screen, the hidden admin entry, exit, and keeping other apps out. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Taken from Robolectric's runtime for each test; the settings helpers and broadcasts all go
     * through it.
     */
    private Application app;
    /**
     * Set only by home(); stopMonitor() stops its timer after the test, and the lock test destroys
     * it directly.
     */
    private MonitorLockService monitor;
    /**
     * Kept so a test can pause and resume the live home screen, which makes it rebuild its grid
     * and overlays.
     */
    private ActivityController<HomeActivity> homeController;

    /**
     * Runs before every test: Firebase is started and the local test server is up before any
     * activity reads settings or the cloud.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        JobSupport.startFirebase();
        JobSupport.server();
        // An installed app always has its signing certificate (a test build is not release-signed).
        JobSupport.signedBuild(true);
    }

    /**
     * Stops the lock service's timer after every test, so its polling does not spill into the next
     * test.
     */
    @After
    public void stopMonitor() throws Exception {
        JobSupport.stopTimer(monitor);
    }

    /** Activated, on its own cloud node, with usage access (so home asks for nothing). */
    private HomeActivity home(boolean upgraded, String code) {
        // The activation code chooses the cloud node the app reads from, so each test uses its own
        // code and gets its own data.
        JobSupport.activated(app, upgraded);
        AppUtils.saveStringSetting(app, "activation_code", code);
        // Usage access is granted before the activity is built, so home starts without sending the
        // user to a permission screen.
        JobSupport.usageAccess(AppOpsManager.MODE_ALLOWED);
        monitor = JobSupport.lockServiceBound();
        // setup() runs the activity through create, start and resume, the same path the system
        // takes.
        homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeController.get();
        // A frame passes, so the action bar builds the options menu.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        // Callers reach the grid and the menu through HomeActivity's static fields; the returned
        // instance is only needed for menus and system services.
        return home;
    }

    /**
     * Runs everything queued on the main looper right now; posted work with a later due time stays
     * queued.
     */
    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Each tap is a single ACTION_DOWN and no ACTION_UP, so the hidden entry counts down events on
     * empty grid space.
     */
    private void tapHomeScreen(int times) {
        for (int i = 0; i < times; i++) {
            // Below the last row of tiles: empty grid space.
            MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                    HomeActivity.appsGrid.getWidth() - 1, HomeActivity.appsGrid.getHeight() - 1, 0);
            // Dispatched to the grid view itself, so the event goes through the same touch path a
            // finger would take.
            HomeActivity.appsGrid.dispatchTouchEvent(down);
        }
    }

    /**
     * Needs the admin password dialog to be the latest dialog; it fills the field and presses the
     * dialog's own button.
     */
    private void enterPassword(String password) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.EditText_Password)).setText(password);
        dialog.findViewById(R.id.btnGoToAdminSettings).performClick();
    }

    @Test
    public void firstRunLeadsThroughPermissionsToKioskHome() {
        RunTimePermissionInfoActivity explainer = Robolectric.buildActivity(RunTimePermissionInfoActivity.class).setup().get();
        explainer.findViewById(R.id.btn_accept).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(explainer).getLastRequestedPermission();
        // Request code 4 is the one RunTimePermissionInfoActivity uses for its batch of runtime
        // permissions.
        assertEquals(4, request.requestCode);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and PackageManager.PERMISSION_GRANTED is 0, so every
        // requested permission reads as granted.
        explainer.onRequestPermissionsResult(4, request.requestedPermissions, new int[request.requestedPermissions.length]);
        Intent next = shadowOf(explainer).getNextStartedActivity();
        assertEquals(PermissionInfoActivity.class.getName(), next.getComponent().getClassName());
        // Cleared so later getNextStartedActivity calls only see activities started after this
        // point.
        shadowOf(app).clearNextStartedActivities();

        // With usage access and overlay drawing both refused, both grant buttons show, and the
        // toast names usage access.
        JobSupport.usageAccess(AppOpsManager.MODE_IGNORED);
        ShadowSettings.setCanDrawOverlays(false);
        PermissionInfoActivity permissions = Robolectric.buildActivity(PermissionInfoActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, permissions.findViewById(R.id.btnAllowUsageAccess).getVisibility());
        assertEquals(View.VISIBLE, permissions.findViewById(R.id.btnPermitDrawing).getVisibility());
        permissions.findViewById(R.id.btnCompleteSetup).performClick();
        assertEquals("Please enable Usage Access Permission to continue", ShadowToast.getTextOfLatestToast());
        // A refused check must not move on to the next screen.
        assertNull(shadowOf(permissions).getNextStartedActivity());

        JobSupport.usageAccess(AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
        permissions.findViewById(R.id.btnCompleteSetup).performClick();
        next = shadowOf(permissions).getNextStartedActivity();
        assertEquals(OnboardActivity.class.getName(), next.getComponent().getClassName());

        OnboardActivity onboard = Robolectric.buildActivity(OnboardActivity.class, next).setup().get();
        onboard.findViewById(R.id.buttonSetDefaultHome).performClick();
        Intent chooser = shadowOf(onboard).getNextStartedActivity();
        // The onboarding button fires a HOME intent, so the system shows its launcher chooser.
        assertTrue(chooser.hasCategory(Intent.CATEGORY_HOME));
        PackageManager pm = app.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, HomeActivity.class)));
        // HomeActivity is enabled and is the component that HOME resolves to.
        assertEquals(HomeActivity.class.getName(), pm.resolveActivity(chooser, 0).activityInfo.name);
        // HOME now resolves to this app, so the onboarding screen forwards to the home screen.
        Intent forward = shadowOf(onboard).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), forward.getComponent().getClassName());
    }

    @Test
    public void kioskHomeShowsAllowedSitesAndOpensOne() throws Exception {
        // The code is also the root of this test's node in the cloud database.
        String code = "P1HOMEGRID";
        WebsiteNames site = new WebsiteNames();
        site.setWebsiteName("https://www.example.org");
        site.setWebsiteDisplay("Example");
        site.setSubdomain("0");
        site.setAvSettings("0");
        // The site goes under code / deviceId-mac / Browser_Setting / whitelist, the node the home
        // screen reads its allowed list from.
        FirebaseDatabase.getInstance().getReference(code).child(AppUtils.getDeviceId(app) + "-" + AppUtils.getWlanMacAddress())
                .child("Browser_Setting").child("whitelist").push().setValue(site);

        // The icon size is stored as a string in dp; this is the setting that makes tiles resize
        // their icons.
        AppUtils.saveStringSetting(app, "icon_size_dp", "100");
        home(true, code);
        // Position 1 is the pushed site, as the click below shows; position 0 holds another tile,
        // which makes the count 2.
        assertTrue(JobSupport.idleUntil(() -> HomeActivity.appsGrid.getAdapter() != null
                && HomeActivity.appsGrid.getAdapter().getCount() == 2));
        // With an icon size set, drawing a tile resizes its icon and does not make the grid redraw again.
        int[] redraws = {0};
        HomeActivity.appsGrid.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        // Building a tile by hand runs the icon-resize path; with the observer registered, any
        // notifyDataSetChanged from it would raise the counter.
        View tile = HomeActivity.appsGrid.getAdapter().getView(1, null, HomeActivity.appsGrid);
        assertEquals(0, redraws[0]);
        tile.findViewById(R.id.grid_app_image).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), browser.getComponent().getClassName());
        // The URL travels to WebViewActivity in a string extra under that key.
        assertEquals("https://www.example.org", browser.getStringExtra("www.elrenor.net"));

        // With a delay set (Browser settings), the tile opens the site once the delay has passed.
        AppUtils.saveIntSetting(app, "delayed_load_on_startup", 1);
        // The current adapter is remembered so the wait below can tell when the resumed screen has
        // built a new one.
        Object shown = HomeActivity.appsGrid.getAdapter();
        // Pausing and resuming makes the screen read its settings again, which picks up the new
        // delay.
        homeController.pause().resume();
        assertTrue(JobSupport.idleUntil(() -> HomeActivity.appsGrid.getAdapter() != shown));
        tile = HomeActivity.appsGrid.getAdapter().getView(1, null, HomeActivity.appsGrid);
        tile.findViewById(R.id.grid_app_image).performClick();
        // Right after the click nothing has started yet, because of the delay.
        assertNull(shadowOf(app).getNextStartedActivity());
        // peek is used while waiting so the intent stays queued for the get on the next line.
        assertTrue(JobSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        assertEquals(WebViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
    @Test
    public void hiddenAdminEntryAsksThePassword() {
        home(true, "P1HOMEADMIN");
        // Four taps are not enough; the fifth opens the password dialog.
        tapHomeScreen(4);
        assertNull(ShadowDialog.getLatestDialog());
        tapHomeScreen(1);
        // A wrong password shows a toast and opens nothing.
        enterPassword("1234");
        assertEquals(app.getString(R.string.toast_wrongpassword), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // 0000 is the password this setup accepts, and it opens SettingsActivity.
        enterPassword("0000");
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitKioskRemovesAdminAndStopsAnsweringHome() {
        HomeActivity home = home(true, "P1HOMEEXIT");
        DevicePolicyManager dpm = home.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        // The receiver is made an active device admin, so the exit path has an admin to remove.
        shadowOf(dpm).setActiveAdmin(admin);
        // optionsMenu is set once the menu has been built, which the 50 ms idle in home() allows
        // for.
        assertTrue(HomeActivity.optionsMenu.findItem(R.id.exit_app).isVisible());
        shadowOf(home).clickMenuItem(R.id.exit_app);
        enterPassword("0000");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        SecurityManager previous = System.getSecurityManager();
        // The exit path calls System.exit; this manager turns that into a SecurityException so the
        // test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }

            // Both checkPermission overrides allow everything, so the only call that is stopped is
            // exit, and the previous manager can be set back.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }
        });
        try {
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        } finally {
            // Set back in finally, so even a failing click leaves the JVM with its normal security
            // manager.
            System.setSecurityManager(previous);
        }
        // Exit removes the device admin, disables HomeActivity so HOME stops resolving to it, and
        // records an exit flag in the app_setting preferences.
        assertFalse(dpm.isAdminActive(admin));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, HomeActivity.class)));
        assertTrue(app.getSharedPreferences("app_setting", 0).getBoolean(app.getString(R.string.pref_keyvalue_exit), false));
    }

    @Test
    public void bookmarkListOpensSavedLink() {
        // Bookmarks are kept as a JSON array string; row 0 of the list is this one link.
        AppUtils.saveStringSetting(app, "links", "[\"https://www.example.net/page\"]");
        HomeActivity home = home(true, "P1HOMEBOOK");
        // The bookmark menu item is visible when there are saved links; the item id is used as it
        // stands.
        assertTrue(HomeActivity.optionsMenu.findItem(R.id.bookmarlist).isVisible());
        shadowOf(home).clickMenuItem(R.id.bookmarlist);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.mylistview);
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.booklink).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://www.example.net/page", browser.getStringExtra("www.elrenor.net"));
    }

    @Test
    public void lockServiceBringsHomeBackOverBlockedApp() throws Exception {
        home(true, "P1HOMELOCK");
        shadowOf(app).clearNextStartedActivities();
        // The usage record below ends now, so the service sees Firefox as the latest app in the
        // foreground.
        long now = System.currentTimeMillis();
        ShadowUsageStatsManager usage = shadowOf(app.getSystemService(UsageStatsManager.class));
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("org.mozilla.firefox").setFirstTimeStamp(now - 2000).setLastTimeStamp(now).build());
        // The service's toast is the blocked-app text followed by the package name; it is polled
        // because the service checks on a timer.
        assertTrue(JobSupport.idleUntil(() -> (app.getString(R.string.toast_blocked_app) + "org.mozilla.firefox")
                .equals(ShadowToast.getTextOfLatestToast())));
        // Besides the toast, the service starts HomeActivity to put the kiosk back on top.
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());

        // A gallery app is kept out by the list's short entry "gallery".
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.vendor.gallery").setFirstTimeStamp(now).setLastTimeStamp(System.currentTimeMillis()).build());
        assertTrue(JobSupport.idleUntil(() -> (app.getString(R.string.toast_blocked_app) + "com.vendor.gallery")
                .equals(ShadowToast.getTextOfLatestToast())));

        // Once the service is destroyed it stops watching.
        monitor.onDestroy();
        Thread.sleep(1500);
        idle();
        // The reset comes after the first idle, so any toast still pending from before the destroy
        // is cleared and cannot count.
        ShadowToast.reset();
        Thread.sleep(2000);
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recentsKeyFiresHome() {
        ShadowSettings.setCanDrawOverlays(true);
        home(true, "P1HOMEKEYS");
        shadowOf(app).clearNextStartedActivities();
        // Pressing the recents key sends this broadcast with reason "recentapps"; the app answers
        // it with a HOME intent.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        idle();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // Back on home, one overlay still covers the status bar strip.
        homeController.pause().resume();
        // Overlays are views added through the window manager; counting the ToolbarInterceptLayout
        // ones shows that resuming leaves exactly one, not a second on top.
        int overlays = 0;
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            if (window instanceof ToolbarInterceptLayout) overlays++;
        }
        assertEquals(1, overlays);
    }

    @Test
    public void bootIsMarkedAndTakesTheCloudPasswordWithoutHome() throws Exception {
        // Home isn't running (after Exit it is disabled); the console holds a new kiosk password.
        HomeActivity.websiteStore = null;
        JobSupport.activated(app, true);
        AppUtils.saveStringSetting(app, "activation_code", "P1HOMEBOOT");
        DatabaseReference details = FirebaseDatabase.getInstance().getReference("P1HOMEBOOT")
                .child(AppUtils.getDeviceIdWithMac(app)).child("device_details");
        details.child("adminPassword").setValue("4321");
        // Reset first, so the later assertion shows that the boot broadcast itself set the flag.
        PreferenceStore.getInstance(app).setBootCompleted(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(PreferenceStore.getInstance(app).isBootCompleted());
        // On boot the console's password is copied to adminPendingPassword in the cloud and into
        // the local database.
        assertEquals("4321", read(details.child("adminPendingPassword")).getValue());
        DatabaseManager store = new DatabaseManager(app);
        store.open();
        assertEquals("4321", store.getPassword());
    }

    @Test
    public void wifiPolicyIsApplied() {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        // The policy is stored as the "always off" summary string, and that value is what switches
        // Wi-Fi off.
        PreferenceStore.getInstance(app).setWifiStatus(app.getString(R.string.pref_summary_always_off));
        home(true, "P1HOMEWIFI");
        // A network state change is what makes the app apply its Wi-Fi policy.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        idle();
        assertFalse(wifi.isWifiEnabled());
    }
    @Test
    public void networkChangeIsReportedToTheCloud() throws Exception {
        home(true, "P1HOMENET");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        DataSnapshot details = read(FirebaseDatabase.getInstance().getReference("P1HOMENET")
                .child(AppUtils.getDeviceId(app) + "-" + AppUtils.getWlanMacAddress()).child("device_details"));
        // Either field is accepted, since which one is written depends on the network the test
        // environment reports.
        assertTrue(details.hasChild("wifiSignal") || details.hasChild("mobileNetworkSignal"));
    }

    @Test
    public void shutdownMarksDeviceOffline() throws Exception {
        home(true, "P1HOMEOFF");
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        idle();
        // Shutdown writes "Offline" as deviceStatus under this device's details.
        assertEquals("Offline", read(FirebaseDatabase.getInstance().getReference("P1HOMEOFF")
                .child(AppUtils.getDeviceIdWithMac(app)).child("device_details").child("deviceStatus")).getValue());
    }

    /**
     * Reads one value from the database and waits for it to arrive while the looper is idled.
     */
    private static DataSnapshot read(DatabaseReference ref) throws InterruptedException {
        // A one-element array, because the anonymous listener can only write to an effectively
        // final variable.
        final DataSnapshot[] value = new DataSnapshot[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot;
            }

            // Cancellation is ignored, so a cancelled read leaves the slot null and the wait below
            // fails the test.
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        assertTrue(JobSupport.idleUntil(() -> value[0] != null));
        return value[0];
    }
}
