/*
 * Tests the kiosk browser screen by building WebViewActivity with the same intent the home grid
 * sends, then driving the WebView client, address bar, menu, tabs and timers directly. The shadows
 * declared here give the WebView device-like focus, layout and restore behaviour, and give the
 * screensaver a wallpaper. setUp starts Firebase and gives each test a fresh activation code, so
 * cloud paths written by one test are not seen by the next. The static helpers open the page, seed
 * per-site grants, run the main looper and read the last URL loaded into the current tab's
 * WebView.
 */
package net.elrenor.gobrowserkiosklockdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.FirebaseDatabase;

import net.elrenor.gobrowserkiosklockdown.database.DatabaseManager;
import net.elrenor.gobrowserkiosklockdown.pojo.WebsiteNames;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The kiosk browser, opened with the intent the home screen builds when a site is tapped. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BrowserJobsTest.DeviceWebView.class, BrowserJobsTest.PlainWallpaper.class})
public class BrowserJobsTest {
    static final String SITE = "https://www.example.com/shop";

    /**
     * A device's WebView takes restoreState(null) (nothing saved yet) and returns null, and is laid out and
     * focused like any view; Robolectric's throws on the first and stays 0x0 and unfocused.
     */
    @Implements(WebView.class)
    public static class DeviceWebView extends ShadowWebView {
        /**
         * Robolectric injects the real WebView here, so the reflector calls below can run View's
         * own code on it.
         */
        @RealObject
        WebView view;

        @Implementation
        protected WebBackForwardList restoreState(Bundle state) {
            // A null bundle returns null, as on a device, and skips the shadow; any saved bundle
            // still goes through ShadowWebView's restoreState.
            return state == null ? null : super.restoreState(state);
        }

        @Implementation
        public boolean requestFocus(int direction, Rect previouslyFocused) {
            // PlainView's method is @Direct, so this runs View's framework requestFocus on the
            // real view instead of ShadowWebView's, which lets web.requestFocus() return true in
            // the address-bar test.
            return reflector(PlainView.class, view).requestFocus(direction, previouslyFocused);
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // Runs View's own setFrame, so the WebView gets real bounds from layout and the pager
            // page has a size once open() lets a frame pass.
            return reflector(PlainView.class, view).setFrame(left, top, right, bottom);
        }
    }

    // Reflector interface over View: each @Direct method calls the framework implementation and
    // bypasses any installed shadow.
    @ForType(View.class)
    interface PlainView {
        @Direct
        boolean requestFocus(int direction, Rect previouslyFocused);

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    /**
     * Robolectric 4.18.1's own WallpaperManager shadow names a class that the SDK 35 jar lacks, so the
     * screensaver gets its wallpaper from this one.
     */
    @Implements(WallpaperManager.class)
    public static class PlainWallpaper {
        @Implementation
        protected Drawable getDrawable() {
            // Any non-null drawable serves; the screensaver dialog only needs something to show.
            return new ColorDrawable(Color.BLUE);
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Firebase is started before any test or activity reaches FirebaseDatabase.getInstance().
        JobSupport.startFirebase();
        // The nanoTime suffix gives each test its own activation code, so the denied page written
        // under one code is not read by a later test.
        AppUtils.saveStringSetting(app, "activation_code", "P2WEB" + System.nanoTime());
    }

    /** The intent HomeActivity's grid builds for a tapped site (HomeActivity.WebsiteGridAdapter). */
    static WebViewActivity open(String url, int subdomain) {
        // The extras use the keys the home grid uses: the URL, the display name and the subdomain
        // flag, where 0 keeps navigation inside the site's host and 1 allows others.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        intent.putExtra("www.elrenor.net", url);
        intent.putExtra("elrenor", "Example");
        intent.putExtra("subdomain", subdomain);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() takes the activity through create, start, resume and visible, so the WebView
        // exists and has started loading before the method returns.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // Lets the next frame lay out the pager's page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    /** The per-site row an import of settings leaves (location, audio/video, incognito). */
    static void siteGrants(String url, int location, int audioVideo, int incognito) {
        // Writes straight to the app's own database, as an import would, before the activity is
        // built and reads it.
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        db.open();
        WebsiteNames site = new WebsiteNames();
        site.setWebsiteName(url);
        site.setWebsiteDisplay("Example");
        site.setSubdomain("0");
        site.setWebsiteProtocol("0");
        // The link settings row is keyed by the website row's id, which insertWebsite returns as a
        // long and is cast to int; the three ints are passed in the order location, audio/video,
        // incognito.
        db.insertLinkSettings((int) db.insertWebsite(site), location, audioVideo, incognito);
    }

    static void idle() {
        // Runs every main-looper task already due without moving the clock forward, unlike
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String loaded() {
        // KioskState.webView is the current tab's WebView, so after a new tab or a fresh open()
        // this reads that view's last URL.
        return shadowOf(KioskState.webView).getLastLoadedUrl();
    }

    @Test
    public void opensTheSiteWithTheBrowserSettingsApplied() {
        AppUtils.saveBooleanSetting(app, "fullscreenmode", true);
        AppUtils.saveStringSetting(app, "orientation", "Landscape");
        AppUtils.saveBooleanSetting(app, "hideUrl", true);
        // Grants audio/video for SITE only; location and incognito stay off.
        siteGrants(SITE, 0, 1, 0);
        WebViewActivity activity = open(SITE, 0);

        assertEquals(SITE, loaded());
        WebSettings settings = KioskState.webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.supportZoom() && settings.getBuiltInZoomControls());
        // The user agent is expected to carry a desktop Linux token instead of the stock mobile
        // one.
        assertTrue(settings.getUserAgentString(), settings.getUserAgentString().contains("(X11; U; Linux x86_64; en-CA)"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(activity.getSupportActionBar().isShowing());
        // The hideUrl setting is expected to leave the address field INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ed_web_address).getVisibility());
    }

    @Test
    public void blacklistedSiteShowsTheDeniedPageFromTheCloud() {
        AppUtils.saveBooleanSetting(app, "enableblacklist", true);
        AppUtils.saveStringSetting(app, "black_list_urls", "casino.example.org");
        Map<String, Object> page = new HashMap<>();
        page.put("accessDeniedTitle", "Not here");
        page.put("accessDeniedMessage", "Ask the front desk");
        page.put("accessDeniedImage", "http://127.0.0.1:9/denied.png");
        // Written under activation code / device id-MAC / Setting / denied_page, the node the
        // browser is expected to read its denied-page text and image from.
        FirebaseDatabase.getInstance().getReference(AppUtils.getStringSetting(app, "activation_code", ""))
                .child(AppUtils.getDeviceId(app) + "-" + AppUtils.getWlanMacAddress())
                .child("Setting").child("denied_page").setValue(page);

        open(SITE, 1);
        KioskState browser = KioskState.current;
        // true means the client handled the URL itself, so the WebView loads nothing new and
        // loaded() stays at SITE.
        assertTrue(shadowOf(KioskState.webView).getWebViewClient().shouldOverrideUrlLoading(KioskState.webView, "https://casino.example.org/"));
        idle();
        // The denied page replaces the WebView on screen, hiding it, while the last loaded URL
        // stays the allowed site.
        assertEquals(SITE, loaded());
        assertEquals(View.GONE, KioskState.webView.getVisibility());
        assertEquals(View.VISIBLE, browser.accessDeniedText.getVisibility());
        assertEquals("Not here", browser.accessDeniedText.getText().toString());
        assertEquals("Ask the front desk", browser.disabledSiteText.getText().toString());
        assertEquals("http://127.0.0.1:9/denied.png", browser.imageUrl);

        // Opened straight away, without www and with a path, the blacklisted site is denied too.
        open("https://casino.example.org/games", 1);
        idle();
        // The URL is matched on its host, so casino.example.org with a path is still caught and
        // never loaded.
        assertFalse(loaded().contains("casino"));
        assertEquals(View.GONE, KioskState.webView.getVisibility());
        assertEquals("Not here", KioskState.current.accessDeniedText.getText().toString());
    }

    @Test
    public void withoutSubdomainsOnlyLinksInsideTheSiteOpen() {
        open(SITE, 0);
        KioskState browser = KioskState.current;
        WebViewClient client = shadowOf(KioskState.webView).getWebViewClient();

        // Same host as SITE, so the client loads it itself and returns true; the view stays
        // visible.
        assertTrue(client.shouldOverrideUrlLoading(KioskState.webView, SITE + "/cart"));
        assertEquals(SITE + "/cart", loaded());
        assertEquals(View.VISIBLE, KioskState.webView.getVisibility());

        assertTrue(client.shouldOverrideUrlLoading(KioskState.webView, "https://news.example.com/"));
        idle();
        assertEquals(SITE + "/cart", loaded());
        assertEquals(View.GONE, KioskState.webView.getVisibility());
        // No denied page was written for this code, so the default title is shown.
        assertEquals("Access Denied", browser.accessDeniedText.getText().toString());
    }

    @Test
    public void addressBarNavigationAndTheOptionsMenu() {
        AppUtils.saveBooleanSetting(app, "showtabs", true);
        WebViewActivity activity = open(SITE, 1);
        // Not activated: the address bar takes input but no tab strip shows.
        assertEquals(View.GONE, activity.findViewById(R.id.horizontalscroll).getVisibility());
        EditText address = activity.findViewById(R.id.ed_web_address);
        assertTrue(address.isFocusable());
        address.setText("www.example.net");
        address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("http://www.example.net", loaded());
        WebView web = KioskState.webView;
        // onPageFinished writes the finished URL back into the address field.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        assertEquals("http://www.example.net", address.getText().toString());

        // The user's tap on the page focuses it (a device's WebView is focusable in touch mode).
        web.setFocusableInTouchMode(true);
        assertTrue(web.requestFocus());
        // Two history entries let back reach SITE and forward return to the typed address.
        shadowOf(web).pushEntryToHistory(SITE);
        shadowOf(web).pushEntryToHistory("http://www.example.net");
        activity.findViewById(R.id.btn_back).performClick();
        assertEquals(SITE, web.getUrl());
        activity.findViewById(R.id.btn_forward).performClick();
        assertEquals("http://www.example.net", web.getUrl());
        activity.findViewById(R.id.refresh_settings).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // The bookmark item toggles: the first tap adds the current URL to the links setting, the
        // second removes it, each with its own toast.
        shadowOf(activity).clickMenuItem(R.id.bookmark_icon);
        assertEquals("Bookmark", ShadowToast.getTextOfLatestToast());
        assertTrue(AppUtils.getStringSetting(app, "links", "").contains("http://www.example.net"));
        shadowOf(activity).clickMenuItem(R.id.bookmark_icon);
        assertEquals("Bookmark remove", ShadowToast.getTextOfLatestToast());
        assertFalse(AppUtils.getStringSetting(app, "links", "").contains("http://www.example.net"));

        shadowOf(activity).clickMenuItem(R.id.home_icon);
        // Home goes back to the URL the activity was opened with.
        assertEquals(SITE, loaded());
        shadowOf(activity).clickMenuItem(R.id.restart_app);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
        // The restart clears the task so no browser stays under the new home screen.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void tabsOpenUpToTheAllowedNumberFollowTheirPagesAndClose() {
        JobSupport.activated(app, true);
        AppUtils.saveBooleanSetting(app, "showtabs", true);
        // A limit of 2 counts the opening page as tab 0, so of the two taps below only the first
        // adds a tab.
        AppUtils.saveIntSetting(app, "allowed_browser_tabs", 2);
        WebViewActivity activity = open(SITE, 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.horizontalscroll).getVisibility());
        TabLayout tabs = activity.tabLayout;
        WebView first = KioskState.webView;

        activity.findViewById(R.id.add_button).performClick();
        idle();
        activity.findViewById(R.id.add_button).performClick();
        idle();
        assertEquals(2, tabs.getTabCount());
        assertEquals(1, tabs.getSelectedTabPosition());

        // After the add, KioskState.current and KioskState.webView point at the new tab's state
        // and WebView.
        KioskState second = KioskState.current;
        EditText address = second.addressField;
        address.setText("www.example.net");
        address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(KioskState.webView).getWebViewClient().onPageFinished(KioskState.webView, KioskState.webView.getUrl());
        // Each tab's title follows the URL its own WebView finished, so both clients are called.
        shadowOf(first).getWebViewClient().onPageFinished(first, first.getUrl());
        assertEquals(SITE, title(tabs, 0));
        assertEquals("http://www.example.net", title(tabs, 1));

        tabs.getTabAt(1).getCustomView().findViewById(WebViewActivity.closeButtonId).performClick();
        idle();
        assertEquals(1, tabs.getTabCount());
        // With one tab left, its close button is hidden, so the last tab cannot be closed.
        assertEquals(View.GONE, tabs.getTabAt(0).getCustomView().findViewById(WebViewActivity.closeButtonId).getVisibility());
    }

    private static String title(TabLayout tabs, int i) {
        // Reads a tab's title from the TextView inside its custom view, found by WebViewActivity's
        // id.
        return ((TextView) tabs.getTabAt(i).getCustomView().findViewById(WebViewActivity.textViewId)).getText().toString();
    }

    @Test
    public void screensaverIdleReloadAndReloadOnReconnect() {
        AppUtils.saveBooleanSetting(app, "screensaver", true);
        // With these timeouts one idle minute shows the screensaver, and a second minute, two in
        // all, brings the idle reload.
        AppUtils.saveIntSetting(app, "screensaver_timeout", 1);
        AppUtils.saveBooleanSetting(app, "IdlePageTimeOut", true);
        AppUtils.saveIntSetting(app, "timeout", 2);
        AppUtils.saveBooleanSetting(app, "reloadonnetworkconnect", true);
        open(SITE, 1);
        WebView web = KioskState.webView;
        // Moves the WebView's current URL to /page2, so the idle reload can be told apart from the
        // first load.
        shadowOf(web).pushEntryToHistory(SITE + "/page2");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Dialog saver = ShadowDialog.getLatestDialog();
        assertTrue(saver.isShowing());
        // Tapping the screensaver view dismisses the dialog.
        saver.findViewById(R.id.screensaverPop).performClick();
        assertFalse(saver.isShowing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(SITE + "/page2", loaded());

        shadowOf(web).pushEntryToHistory(SITE + "/page3");
        // The connectivity broadcast makes the browser reload the current URL, now /page3.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(SITE + "/page3", loaded());
    }
}
