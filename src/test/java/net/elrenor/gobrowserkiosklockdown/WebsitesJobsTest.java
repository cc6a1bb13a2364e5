package net.elrenor.gobrowserkiosklockdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

import net.elrenor.gobrowserkiosklockdown.pojo.WebsiteNames;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Managing the allowed websites, from Browser settings → whitelist, and browsing them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobSupport.NullStateWebView.class)
public class WebsitesJobsTest {
    private static int run;
    private Application app;
    private ActivityController<ManageWebsitesActivity> listController;
    private ManageWebsitesActivity list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        JobSupport.server();
        JobSupport.activated(app, false);
        // A cloud branch of its own for each test: the in-memory cloud lasts for the whole JVM.
        AppUtils.saveStringSetting(app, "activation_code", "SITES" + System.nanoTime() + (run++));
        ManageWebsitesActivity.adapter = null;
    }

    /** Browser settings → whitelist, as the user reaches the website list. */
    private void openWebsiteList() throws Exception {
        BrowserSettingActivity settings = Robolectric.buildActivity(BrowserSettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("BrowserSettingsFragment");
        Preference whitelist = fragment.findPreference(app.getString(R.string.pref_key_white_list_website));
        whitelist.getOnPreferenceClickListener().onPreferenceClick(whitelist);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(ManageWebsitesActivity.class.getName(), next.getComponent().getClassName());
        listController = Robolectric.buildActivity(ManageWebsitesActivity.class, next).setup();
        list = listController.get();
        waitForList("GoKiosk Lockdown");
    }

    /** Waits until the list shows exactly these names (reloads run in the background), then lets late events pass. */
    private void waitForList(String... names) throws Exception {
        String expected = String.join(",", names);
        assertTrue("list " + expected, JobSupport.idleUntil(() -> expected.equals(names(ManageWebsitesActivity.adapter))));
        Thread.sleep(300);
        assertTrue("list " + expected, JobSupport.idleUntil(() -> expected.equals(names(ManageWebsitesActivity.adapter))));
    }

    private static String names(ListAdapter adapter) {
        if (adapter == null) return null;
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(((WebsiteNames) adapter.getItem(i)).getWebsiteDisplay());
        return String.join(",", names);
    }

    private WebsiteNames site(int position) {
        return ManageWebsitesActivity.adapter.getItem(position);
    }

    /** The list's add button → address and name → the site's switches → Save, then back on the list. */
    private void addSite(String url, String name, int... switchIds) {
        list.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        Intent add = shadowOf(list).getNextStartedActivity();
        listController.pause();
        AddWebsiteActivity addScreen = Robolectric.buildActivity(AddWebsiteActivity.class, add).setup().get();
        ((EditText) addScreen.findViewById(R.id.edtAddWebsiteUrl)).setText(url);
        ((EditText) addScreen.findViewById(R.id.edtAddWebsiteName)).setText(name);
        addScreen.findViewById(R.id.btnAddWebsiteNext).performClick();
        saveSwitches(shadowOf(addScreen).getNextStartedActivity(), switchIds);
        assertTrue(addScreen.isFinishing());
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);
        listController.resume();
    }

    /** LinkSettingActivity: flips the given switches and saves. */
    private void saveSwitches(Intent intent, int... switchIds) {
        LinkSettingActivity switches = Robolectric.buildActivity(LinkSettingActivity.class, intent).setup().get();
        for (int id : switchIds) switches.findViewById(id).performClick();
        switches.findViewById(R.id.btn_save).performClick();
        assertTrue(switches.isFinishing());
    }

    private View row(int position) {
        return ManageWebsitesActivity.adapter.getView(position, null, ManageWebsitesActivity.listView);
    }

    @Test
    public void addedSitesShowInTheListAndOnTheHomeGrid() throws Exception {
        openWebsiteList();
        addSite("www.shop.example", "Shop", R.id.switch1);
        waitForList("GoKiosk Lockdown", "Shop");
        addSite("https://video.example", "Video", R.id.switch2, R.id.switch4);
        waitForList("GoKiosk Lockdown", "Shop", "Video");

        WebsiteNames shop = site(1), video = site(2);
        assertEquals("http://www.shop.example", shop.getWebsiteName());
        assertEquals("1/0/0", shop.getLocationSettings() + "/" + shop.getAvSettings() + "/" + shop.getIncognitoMode());
        assertEquals("https://video.example", video.getWebsiteName());
        assertEquals("0/1/1", video.getLocationSettings() + "/" + video.getAvSettings() + "/" + video.getIncognitoMode());

        openHome();
    }

    /** Home as an upgraded kiosk opens it (with usage access, so it asks for nothing); waits for the three tiles. */
    private ActivityController<HomeActivity> openHome() throws Exception {
        JobSupport.startFirebase();
        AppUtils.saveStringSetting(app, "upgrade_status", "1");
        JobSupport.usageAccess(AppOpsManager.MODE_ALLOWED);
        JobSupport.signedBuild(true);
        // A bound service a device would connect; Robolectric would hand home a null binder.
        JobSupport.lockServiceUnbound();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(JobSupport.idleUntil(() -> HomeActivity.appsGrid.getAdapter() != null
                && HomeActivity.appsGrid.getAdapter().getCount() == 3));
        return home;
    }

    @Test
    public void browsingEachSiteAppliesItsOwnSwitches() throws Exception {
        openWebsiteList();
        addSite("www.shop.example", "Shop", R.id.switch1);
        addSite("https://video.example", "Video", R.id.switch2, R.id.switch4);
        waitForList("GoKiosk Lockdown", "Shop", "Video");

        assertEquals("1/0/0", browse(1));
        assertEquals("0/1/1", browse(2));
        // The built-in site has none of them.
        assertEquals("0/0/0", browse(0));
    }

    /** Home → the site's tile → the browser; returns the switches KioskState read (location/audio-video/incognito). */
    private String browse(int position) throws Exception {
        ActivityController<HomeActivity> home = openHome();
        View tile = HomeActivity.appAdapter.getView(position, null, HomeActivity.appsGrid);
        tile.findViewById(R.id.grid_app_image).performClick();
        Intent browser = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), browser.getComponent().getClassName());
        WebViewActivity webActivity = Robolectric.buildActivity(WebViewActivity.class, browser).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : webActivity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof KioskState) {
                KioskState page = (KioskState) fragment;
                return page.locationEnabled + "/" + page.recordAudioEnabled + "/" + page.clearCacheEnabled;
            }
        }
        return null;
    }

    @Test
    public void editingASiteChangesOnlyThatSite() throws Exception {
        openWebsiteList();
        addSite("www.shop.example", "Shop");
        waitForList("GoKiosk Lockdown", "Shop");

        row(1).findViewById(R.id.imgEditWebsite).performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(1, edit.getIntExtra("update", 0));
        saveSwitches(edit, R.id.switch1, R.id.switch4);
        listController.pause().resume();
        assertTrue(JobSupport.idleUntil(() -> "1".equals(site(1).getLocationSettings())));
        assertEquals("Shop", site(1).getWebsiteDisplay());
        assertEquals("0/1", site(1).getAvSettings() + "/" + site(1).getIncognitoMode());
        // The built-in site keeps its own switches.
        assertEquals("0/0/0", site(0).getLocationSettings() + "/" + site(0).getAvSettings() + "/" + site(0).getIncognitoMode());
    }

    @Test
    public void deletingASiteRemovesItAfterConfirmation() throws Exception {
        openWebsiteList();
        addSite("www.shop.example", "Shop");
        waitForList("GoKiosk Lockdown", "Shop");

        row(1).findViewById(R.id.imgDeleteWebsite).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete Website", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForList("GoKiosk Lockdown");
    }

    @Test
    public void aFourthSiteIsRefusedUntilUpgraded() throws Exception {
        openWebsiteList();
        addSite("www.shop.example", "Shop");
        addSite("www.news.example", "News");
        waitForList("GoKiosk Lockdown", "Shop", "News");

        list.findViewById(R.id.fab).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Upgrade Now!!", shadowOf(upgrade).getTitle().toString());
        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UpgradeToProActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // Upgraded, the same button opens the add screen.
        AppUtils.saveStringSetting(app, "upgrade_status", "1");
        list.findViewById(R.id.fab).performClick();
        assertEquals(AddWebsiteActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theAddScreenChecksAddressAndName() {
        AddWebsiteActivity addScreen = Robolectric.buildActivity(AddWebsiteActivity.class).setup().get();
        EditText url = addScreen.findViewById(R.id.edtAddWebsiteUrl), name = addScreen.findViewById(R.id.edtAddWebsiteName);
        View next = addScreen.findViewById(R.id.btnAddWebsiteNext);

        next.performClick();
        assertEquals("Please enter the website address.", ShadowToast.getTextOfLatestToast());
        url.setText("not an address");
        next.performClick();
        assertEquals("Please enter a valid website address.", ShadowToast.getTextOfLatestToast());
        url.setText("www.shop.example");
        next.performClick();
        assertEquals("Please enter the website name.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(addScreen).getNextStartedActivity());
        assertFalse(addScreen.isFinishing());
    }
}
