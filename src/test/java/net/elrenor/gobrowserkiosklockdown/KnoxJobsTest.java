/*
 * Robolectric tests that make the device report itself as Samsung, store an upgraded activation,
 * give each test a fresh Firebase node holding the Knox settings, and then drive the Knox settings
 * screen reached through the settings hub. Most tests check three places after a click: the Knox
 * managers from EnterpriseDeviceManager, the local settings from AppUtils, and the cloud node read
 * back through JobSupport.cloudValue. Setup order matters: the manufacturer and licence state are
 * written before any activity is built, and the static manufacturer is put back after each test.
 */
package net.elrenor.gobrowserkiosklockdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import net.elrenor.gobrowserkiosklockdown.pojo.HardwareKeys;
import net.elrenor.gobrowserkiosklockdown.pojo.SamsungKNOX;
import net.elrenor.gobrowserkiosklockdown.receiver.AdminReceiver;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Samsung Knox settings, reached from the settings hub on a Samsung device. */
@RunWith(RobolectricTestRunner.class)
public class KnoxJobsTest {
    /**
     * Read when the test instance is built, before samsungDevice overwrites the static field, so
     * restoreMaker can put the real value back for the next test class in the same JVM.
     */
    private final String maker = Build.MANUFACTURER;
    private Application app;
    private ActivityController<ActivitySamsungKnoxSettings> controller;
    private PreferenceFragment screen;
    private DatabaseReference cloud;

    @Before
    public void samsungDevice() {
        // Build.MANUFACTURER is a static field, so it must be changed before any activity is
        // created; otherwise the hub and the permission checklist would see the original maker.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        app = RuntimeEnvironment.getApplication();
        JobSupport.activated(app, true);
        // Each test its own cloud node (the Firebase replacement keeps its data for the whole JVM).
        String code = "P5KNOX" + UUID.randomUUID();
        // Replaces the code that activated() stored, so the app's own cloud path uses the same
        // random code that the reference below is built from.
        AppUtils.saveStringSetting(app, "activation_code", code);
        // Path: code / deviceId-wlanMac / samsung_knox. The app has to compute this same path, or
        // the asserts on cloud children would read empty nodes.
        cloud = FirebaseDatabase.getInstance().getReference(code)
                .child(AppUtils.getDeviceId(app) + "-" + AppUtils.getWlanMacAddress()).child("samsung_knox");
        // The Knox node an activated device sends to the cloud settings (SendDeviceDetails).
        cloud.setValue(new SamsungKNOX(app));
        // Written after the parent so that the parent's setValue cannot replace this child.
        cloud.child("hardware_keys").setValue(new HardwareKeys());
        // An installed app is signed (Robolectric's package has no signatures): the website build.
        JobSupport.signedBuild(true);
    }

    @After
    public void restoreMaker() {
        // Restores the maker captured in the field, so later tests in the JVM see the real value.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
    }

    @Test
    public void activateKnoxAsksForDeviceAdminFirstThenShowsTheLicenceRefusal() {
        openKnoxFromTheHub();
        JobSupport.clickRow(screen, "enableKnox");
        AlertDialog adminDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no admin active, the first tap on enableKnox shows a dialog, and its positive
        // button should start the add-device-admin request checked below.
        adminDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());

        // The admin is made active before the result is delivered, so the screen sees a granted
        // admin when it handles RESULT_OK.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, null);
        idle();
        assertEquals(app.getString(R.string.err_license_null_params), ShadowToast.getTextOfLatestToast());
        // Activation ends in the licence error, so the stored setting and the checkbox both have
        // to stay off.
        assertFalse(AppUtils.getBooleanSetting(app, "enableKnox", false));
        assertFalse(((CheckBoxPreference) screen.findPreference("enableKnox")).isChecked());
    }

    @Test
    public void eachLockdownPolicyReachesTheDeviceAndIsSavedLocallyAndInTheCloud() {
        AppUtils.saveBooleanSetting(app, "enableKnox", true);
        openKnoxFromTheHub();
        RestrictionPolicy restrictions = device().getRestrictionPolicy();
        // LinkedHashMap fixes the order of clicks. A null check means the policy has no
        // device-side state to read, so only the local and cloud values are checked for it.
        Map<String, BooleanSupplier> blocked = new LinkedHashMap<>();
        blocked.put("disableOtherHomeScreen", () ->
                app.getPackageName().equals(CustomDeviceManager.getInstance().getProKioskManager().getHomeActivity()));
        blocked.put("disableSafeMode", () -> !restrictions.isSafeModeAllowed());
        blocked.put("disableFactoryReset", () -> !restrictions.isFactoryResetAllowed());
        blocked.put("disableUSB", () -> !restrictions.isUsbKiesAvailable() && !restrictions.isUsbMassStorageEnabled()
                && !restrictions.isUsbMediaPlayerAvailable() && !restrictions.isUsbHostStorageAllowed());
        blocked.put("disableRecentApps", null);
        blocked.put("disableOTAUpdates", () -> !restrictions.isOTAUpgradeAllowed());
        blocked.put("disableSDCard", () -> !restrictions.isSdCardEnabled());
        blocked.put("disableStatusBar", () -> device().getKioskMode().isStatusBarHidden());
        blocked.put("disablePowerOff", () -> !restrictions.isPowerOffAllowed());
        // Installation and uninstallation mode 0 counts as blocked here.
        blocked.put("disableAppInstall", () -> device().getApplicationPolicy().getApplicationInstallationMode() == 0);
        blocked.put("disableAppUninstall", () -> device().getApplicationPolicy().getApplicationUninstallationMode() == 0);

        for (Map.Entry<String, BooleanSupplier> policy : blocked.entrySet()) {
            String key = policy.getKey();
            // Every policy starts off, so the first tap must turn it on and the second must turn
            // it off. The default passed to getBooleanSetting is !on, so a missing value fails.
            // For example, with on=true the default is false, and the assert passes only if true
            // was stored.
            for (boolean on : new boolean[]{true, false}) {
                JobSupport.clickRow(screen, key);
                if (policy.getValue() != null) assertEquals(key, on, policy.getValue().getAsBoolean());
                assertEquals(key, on, AppUtils.getBooleanSetting(app, key, !on));
                // cloudValue returns a Boolean from the snapshot, which is compared with the
                // autoboxed flag.
                assertEquals(key, on, JobSupport.cloudValue(cloud.child(key)));
            }
        }
    }

    @Test
    public void blockHardwareKeysBlocksTheTickedKeysOfTheSeven() {
        AppUtils.saveBooleanSetting(app, "enableKnox", true);
        openKnoxFromTheHub();
        JobSupport.clickRow(screen, "disableHardwareKeys");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        int[] boxes = {R.id.chkDisableHome, R.id.chkDisableBack, R.id.chkDisableVolumeUp, R.id.chkDisableVolumeDown,
                R.id.chkDisablePower, R.id.chkDisableHeadsetHook, R.id.chkDisableRecent};
        for (int box : boxes) {
            ((CheckBox) dialog.findViewById(box)).setChecked(box == R.id.chkDisableHome || box == R.id.chkDisablePower);
        }
        dialog.findViewById(R.id.btnOk).performClick();
        idle();

        assertEquals(new HashSet<>(Arrays.asList(KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_POWER)),
                new HashSet<>(device().getKioskMode().getBlockedHardwareKeys()));
        // The cloud mirror stores one flag per key, ticked or not, so an unticked key must read
        // false and not stay absent.
        assertEquals(true, JobSupport.cloudValue(cloud.child("hardware_keys").child("blockHome")));
        assertEquals(false, JobSupport.cloudValue(cloud.child("hardware_keys").child("blockBack")));
    }

    @Test
    public void policyChangedInTheCloudIsAppliedTickedAndSavedAfterAReturnToTheScreen() {
        AppUtils.saveBooleanSetting(app, "enableKnox", true);
        openKnoxFromTheHub();
        // A full stop and restart cycle makes the screen resume again, and the cloud write below
        // has to be picked up after that return.
        controller.pause().stop().restart().start().resume();
        idle();

        // The Firebase replacement delivers the change on the main looper, so idle() runs before
        // the asserts.
        cloud.child("disableSafeMode").setValue(true);
        idle();
        assertFalse(device().getRestrictionPolicy().isSafeModeAllowed());
        assertTrue(((CheckBoxPreference) screen.findPreference("disableSafeMode")).isChecked());
        assertTrue(AppUtils.getBooleanSetting(app, "disableSafeMode", false));

        // A node that holds only the key the screen has just sent: the other policies keep their state.
        cloud.setValue(null);
        idle();
        // After the node is emptied, a local click on another policy must not reset safe mode,
        // which stays blocked on the device and in the local settings.
        JobSupport.clickRow(screen, "disableRecentApps");
        idle();
        assertTrue(AppUtils.getBooleanSetting(app, "disableRecentApps", false));
        assertFalse(device().getRestrictionPolicy().isSafeModeAllowed());
        assertTrue(AppUtils.getBooleanSetting(app, "disableSafeMode", false));
    }

    @Test
    public void deactivateKnoxLiftsTheBlockedKeysAndShowsTheLicenceRefusal() {
        AppUtils.saveBooleanSetting(app, "enableKnox", true);
        openKnoxFromTheHub();
        // Keys are blocked straight on the device, not through the screen, so the test shows that
        // deactivating lifts any blocked key.
        device().getKioskMode().allowHardwareKeys(Arrays.asList(KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_BACK), false);
        JobSupport.clickRow(screen, "enableKnox");
        idle();
        // Deactivation must leave the blocked-key list empty, and it still ends in the licence
        // error toast.
        assertTrue(device().getKioskMode().getBlockedHardwareKeys().isEmpty());
        assertEquals(app.getString(R.string.err_license_null_params), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstRunKnoxCardAsksForDeviceAdminThenMarksTheLicenceRefusal() {
        // setup() runs create, start and resume, so the Knox card's visibility reflects the
        // Samsung maker set in samsungDevice.
        PermissionInfoActivity checklist = Robolectric.buildActivity(PermissionInfoActivity.class).setup().get();
        assertEquals(View.VISIBLE, checklist.findViewById(R.id.cvSamsungKnox).getVisibility());
        checklist.findViewById(R.id.btnActiveSamsungKNOX).performClick();
        // With no device admin, the first press only shows this toast and asks for admin.
        assertEquals("Activate Device Admin to use Samsung KNOX features", ShadowToast.getTextOfLatestToast());

        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        // A second press with the admin active goes on to activation, which fails with the licence
        // error.
        checklist.findViewById(R.id.btnActiveSamsungKNOX).performClick();
        idle();
        assertEquals(app.getString(R.string.err_license_null_params), ShadowToast.getTextOfLatestToast());
        ImageView mark = checklist.findViewById(R.id.imgGreenSamsungKNOX);
        // The drawable is identified by the resource id it was created from, so the mark must be
        // the error icon.
        assertEquals(R.drawable.ic_error, shadowOf(mark.getDrawable()).getCreatedFromResId());
        assertFalse(AppUtils.getBooleanSetting(app, "enableKnox", false));
    }

    /** The hub offers the Knox row on a Samsung device; tapping it opens the Knox settings. */
    private void openKnoxFromTheHub() {
        SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Lets work posted during setup run before the fragment is looked up.
        idle();
        PreferenceFragment hubScreen = (PreferenceFragment) hub.getFragmentManager().findFragmentById(android.R.id.content);
        Preference row = hubScreen.findPreference(hub.getString(R.string.pref_key_samsung_knox_settings));
        assertNotNull(row);
        // Calls the row's click listener directly; the activity it starts is captured by the
        // shadow, not launched.
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        Intent started = shadowOf(hub).getNextStartedActivity();
        assertEquals(ActivitySamsungKnoxSettings.class.getName(), started.getComponent().getClassName());
        // Built from the captured intent, so any extras the hub put on it reach the Knox activity.
        controller = Robolectric.buildActivity(ActivitySamsungKnoxSettings.class, started).setup();
        idle();
        screen = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    private EnterpriseDeviceManager device() {
        // Fetched again on each call, so the lambdas read the device state at assertion time.
        return EnterpriseDeviceManager.getInstance(app);
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, where the Firebase replacement and the screens
        // post their work.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
