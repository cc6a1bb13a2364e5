/*
 * Robolectric tests of single-URL mode, entered from HomeActivity. home() seeds activation, the
 * activation code for the device's own cloud node, the mode flag and the first-web-launch flag,
 * binds the lock service, and builds HomeActivity. In the tests with the flag set, home starts the
 * SingleModeProgressBar splash, which the helpers push to its end through reflection. In the
 * not-upgraded test with the flag clear, home starts WebViewActivity and the ExpServiceSingleURL
 * limit service, whose timer task is then run by hand. The timers of the monitor and limit
 * services are stopped after each test.
 */
package net.elrenor.gobrowserkiosklockdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import net.elrenor.gobrowserkiosklockdown.customview.NumberProgressBar;
import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;
import net.elrenor.gobrowserkiosklockdown.services.ExpServiceSingleURL;
import net.elrenor.gobrowserkiosklockdown.services.MonitorLockService;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.TimerTask;

/** Single-URL mode (one website) and its two-minute limit when the app is not upgraded. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {JobSupport.NullStateWebView.class, JobSupport.AtNameResources.class})
public class SingleUrlModeTest {
    // The two service fields are kept so that stopTimers can stop their timers. limit is set only
    // in the two-minute test.
    private Application app;
    private MonitorLockService monitor;
    private ExpServiceSingleURL limit;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        JobSupport.startFirebase();
        JobSupport.server();
        // An installed app always has its signing certificate (a test build is not release-signed).
        JobSupport.signedBuild(true);
        // Usage access is granted, so that path does not block the home screen from starting.
        JobSupport.usageAccess(AppOpsManager.MODE_ALLOWED);
        // A fresh start: the process has counted no websites yet.
        FirebaseSettingsSync.websiteCount = 0;
    }

    @After
    public void stopTimers() throws Exception {
        // Both services are passed even when a test never set one.
        for (Object service : new Object[] {monitor, limit}) JobSupport.stopTimer(service);
    }

    /** Activated on its own cloud node (no whitelist: the default site is the one website), single-URL mode on. */
    private ActivityController<HomeActivity> home(boolean upgraded, String code, boolean firstWebLaunch) {
        JobSupport.activated(app, upgraded);
        AppUtils.saveStringSetting(app, "activation_code", code);
        AppUtils.saveBooleanSetting(app, "singleurlmode", true);
        PreferenceStore.getInstance(app).setWebLaunchFirstTime(firstWebLaunch);
        // The bound lock service is kept in the field so that its timer can be stopped after the
        // test.
        monitor = JobSupport.lockServiceBound();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        return home;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SingleModeProgressBar splash() {
        // The home screen must have started the splash next. It is built with that exact intent so
        // that its extras match.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SingleModeProgressBar.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SingleModeProgressBar.class, next).setup().get();
    }

    /** Runs the 20 s splash forward: its counting thread stops, the bar is moved to the end. */
    private void finishSplash(SingleModeProgressBar splash) throws Exception {
        Field count = SingleModeProgressBar.class.getDeclaredField("progressCount");
        count.setAccessible(true);
        // Setting the private counter to 100 ends the splash's counting thread. The short sleep
        // gives that thread time to notice.
        count.setInt(splash, 100);
        Thread.sleep(300);
        idle();
        NumberProgressBar bar = splash.findViewById(R.id.numberProgressbar);
        // The bar is moved to its end directly, as the finished count would have done, and idle
        // lets the follow-up work run.
        bar.incrementProgressBy(100);
        idle();
    }

    // Asserts that the next started activity is the browser and returns its intent for reading
    // extras or building the screen.
    private static Intent startedBrowser(Application app) {
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), browser.getComponent().getClassName());
        return browser;
    }

    @Test
    public void splashOpensTheOneSite() throws Exception {
        home(true, "P1SINGLEOPEN", true);
        SingleModeProgressBar splash = splash();
        // Starts queued earlier are cleared, so the start seen after the splash is the browser's.
        shadowOf(app).clearNextStartedActivities();
        finishSplash(splash);
        assertTrue(splash.isFinishing());
        assertTrue(JobSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        // The one website arrives as an extra on the browser intent.
        assertEquals("http://www.kioskhome.example", startedBrowser(app).getStringExtra("www.elrenor.net"));
    }

    @Test
    public void adminReachesSettingsFromTheSplash() throws Exception {
        home(true, "P1SINGLEADMIN", true);
        SingleModeProgressBar splash = splash();
        View screen = splash.getWindow().getDecorView();
        // Five taps on the middle of the splash open the admin password dialog.
        for (int i = 0; i < 5; i++) {
            // Taps on the middle of the splash (the action bar at the top takes its own touches).
            splash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, screen.getWidth() / 2, screen.getHeight() / 2, 0));
            splash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, screen.getWidth() / 2, screen.getHeight() / 2, 0));
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.EditText_Password)).setText("0000");
        dialog.findViewById(R.id.btnGoToAdminSettings).performClick();
        // The "entering admin" label shows at once. The settings screen only starts once the
        // splash ends.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.txtEnteringAdmin).getVisibility());
        finishSplash(splash);
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notUpgradedSingleUrlModeEndsAfterTwoMinutesWithUpgradeOffer() throws Exception {
        ActivityController<HomeActivity> home = home(false, "P1SINGLELIMIT", false);
        // With first-web-launch off, home starts the browser directly with no splash.
        assertTrue(JobSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent browserIntent = startedBrowser(app);
        Intent limitIntent;
        // Other started services are skipped until the limit service's intent is found, or the
        // queue runs out.
        do {
            limitIntent = shadowOf(app).getNextStartedService();
        } while (limitIntent != null && !ExpServiceSingleURL.class.getName().equals(limitIntent.getComponent().getClassName()));
        assertNotNull("the limit service is started", limitIntent);
        // Home is paused because the browser is now in front. Its later resume is what shows the
        // upgrade offer.
        home.pause();
        WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, browserIntent).setup().get();

        limit = Robolectric.buildService(ExpServiceSingleURL.class, limitIntent).create().get();
        Thread.sleep(300);
        idle();
        // Created, the service has not yet turned the mode off.
        assertTrue("no tick before two minutes", AppUtils.getBooleanSetting(app, "singleurlmode", false));

        // The two minutes pass: the service's timer task runs.
        Class<?> task = Class.forName(ExpServiceSingleURL.class.getName() + "$SingleUrlTask");
        Constructor<?> constructor = task.getDeclaredConstructor(ExpServiceSingleURL.class);
        constructor.setAccessible(true);
        ((TimerTask) constructor.newInstance(limit)).run();
        idle();
        // The tick turns single-URL mode off and finishes the open browser.
        assertFalse(AppUtils.getBooleanSetting(app, "singleurlmode", false));
        assertTrue(browser.isFinishing());

        home.resume();
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("To access SingleUrl mode feature, Upgrade to Pro", shadowOf(upgrade).getMessage().toString());
    }
}
