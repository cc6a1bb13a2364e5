/*
 * Checks that LauncherUtil answers from the package manager's preferred HOME activity rather than
 * from which launchers are installed. A second launcher is registered with a MAIN/HOME/DEFAULT
 * filter and made preferred, so isDefaultHome is false and its package is reported. Then its
 * preference is cleared and one for this app's HomeActivity is added, and both answers flip to
 * this app.
 */
package net.elrenor.gobrowserkiosklockdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import net.elrenor.gobrowserkiosklockdown.util.LauncherUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherUtilTest {

    @Test
    public void defaultHomeFollowsThePreferredHomeActivity() {
        Application app = RuntimeEnvironment.getApplication();
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);

        ComponentName other = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        // Registers the activity and its filter with the shadow package manager, so the preference
        // points at a component it knows.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, home);
        app.getPackageManager().addPreferredActivity(home, 0, null, other);
        assertFalse(LauncherUtil.isDefaultHome(app));
        assertEquals("com.example.launcher", LauncherUtil.getDefaultHomePackage(app));

        ComponentName ours = new ComponentName(app, "net.elrenor.gobrowserkiosklockdown.HomeActivity");
        // Cleared first, so the other launcher's preference no longer answers for the same filter.
        app.getPackageManager().clearPackagePreferredActivities("com.example.launcher");
        app.getPackageManager().addPreferredActivity(home, 0, null, ours);
        assertTrue(LauncherUtil.isDefaultHome(app));
        assertEquals(app.getPackageName(), LauncherUtil.getDefaultHomePackage(app));
    }
}
