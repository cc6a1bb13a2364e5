/*
 * Robolectric tests that act as a web page asking things of the browser activity, by calling the
 * clients the activity set on its WebView directly. Each test opens SITE through
 * BrowserJobsTest.open, reads the WebView from KioskState.webView and fetches the WebViewClient,
 * WebChromeClient or DownloadListener from its shadow. The tests then check the dialogs, toasts,
 * started intents and DownloadManager requests that result. Any settings or grants a test needs
 * are saved before open, so the activity sees them while it sets up the WebView, and the last test
 * shows what happens without them.
 */
package net.elrenor.gobrowserkiosklockdown;

import static net.elrenor.gobrowserkiosklockdown.BrowserJobsTest.SITE;
import static net.elrenor.gobrowserkiosklockdown.BrowserJobsTest.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import net.elrenor.gobrowserkiosklockdown.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** What a page asks of the browser (sign-in, certificates, downloads, uploads, grants). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BrowserJobsTest.DeviceWebView.class, BrowserJobsTest.PlainWallpaper.class})
public class BrowserJobsPageTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs before every test, ahead of any open(...) call.
        JobSupport.startFirebase();
    }

    @Test
    public void basicAuthAndCertificateErrorDialogs() {
        // Opening sets KioskState.webView, which the next line reads, and the client comes from
        // the shadow because the activity installed it.
        open(SITE, 1);
        WebView web = KioskState.webView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Arrays let the anonymous handler write results out; they stay null unless proceed runs,
        // so the check below proves the typed values reached the handler.
        String[] signIn = new String[2];
        client.onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                signIn[0] = user;
                signIn[1] = password;
            }
        }, "www.example.com", "Staff");
        // This dialog is a framework AlertDialog while the certificate dialog below is the
        // appcompat one; each cast must match the class the activity builds or it throws
        // ClassCastException.
        AlertDialog auth = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(SITE, ((TextView) auth.findViewById(R.id.titleurl)).getText().toString());
        ((EditText) auth.findViewById(R.id.username)).setText("kiosk");
        ((EditText) auth.findViewById(R.id.password)).setText("s3cret");
        auth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted to the main looper run before the handler's result is checked.
        BrowserJobsTest.idle();
        assertArrayEquals(new String[] {"kiosk", "s3cret"}, signIn);

        boolean[] proceeded = new boolean[1];
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        }, new SslError(SslError.SSL_EXPIRED, new SslCertificate("www.example.com", "Example CA", "2020-01-01", "2021-01-01"), SITE));
        androidx.appcompat.app.AlertDialog ssl = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The certificate has expired. Page will not displayed. Please Check the Page url.",
                ((TextView) ssl.findViewById(android.R.id.message)).getText().toString());
        ssl.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BrowserJobsTest.idle();
        assertTrue(proceeded[0]);
    }

    @Test
    public void imageAndPdfDownloads() {
        // Both download settings must be true before open; the last test shows that without them
        // the menu item and download listener are missing.
        AppUtils.saveBooleanSetting(app, "DownloadImage", true);
        AppUtils.saveBooleanSetting(app, "downloadpdf", true);
        WebViewActivity activity = open(SITE, 1);
        WebView web = KioskState.webView;
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));

        // A long press on an image: the framework builds the context menu the browser registered for.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, SITE + "/img/cat.png"));
        // createContextMenu fills this builder through the context-menu creation the WebView was
        // registered for; item id 1 is the image download, run by performIdentifierAction.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        web.createContextMenu(menu);
        menu.performIdentifierAction(1, 0);
        assertEquals("Image Downloaded Successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(Uri.parse(SITE + "/img/cat.png"), lastDownload(downloads).getUri());
        // The file keeps the last segment of the image url, cat.png, under Download/Gobrowser.
        assertTrue(lastDownload(downloads).getDestination().toString().endsWith("Download/Gobrowser/cat.png"));

        // A true result means the activity handled the pdf url itself by starting an ACTION_VIEW
        // intent, which the next lines check.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, SITE + "/menu.pdf"));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.parse(SITE + "/menu.pdf"), viewer.getData());
        // A download with type application/pdf is saved as GoBrowser.pdf, whatever the url's own
        // file name (here menu.pdf).
        shadowOf(web).getDownloadListener().onDownloadStart(SITE + "/menu.pdf", "agent", "", "application/pdf", 1000);
        assertEquals(Uri.parse(SITE + "/menu.pdf"), lastDownload(downloads).getUri());
        assertTrue(lastDownload(downloads).getDestination().toString().endsWith("Download/Gobrowser/GoBrowser.pdf"));
    }

    /** The request enqueued last (the shadow numbers requests on from earlier tests). */
    private static ShadowDownloadManager.ShadowRequest lastDownload(ShadowDownloadManager downloads) {
        // The shadow's static counter holds the id of the latest request and is not reset between
        // tests, so a fixed id such as 1 would point at an earlier test's request.
        long id = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter");
        return shadowOf(downloads.getRequest(id));
    }

    @Test
    public void fileInputGetsThePickedFile() {
        WebViewActivity activity = open(SITE, 1);
        WebView web = KioskState.webView;
        Uri[][] chosen = new Uri[1][];
        // True means the chrome client kept the callback to answer later; the lambda is the Uri[]
        // callback and the chooser params are null.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> chosen[0] = uris, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser wraps the GET_CONTENT intent in EXTRA_INTENT, so the inner intent is read
        // from there.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        Uri picked = Uri.parse("content://media/external/images/7");
        // Delivers the result as if the picker returned, so the activity passes the picked uri to
        // the kept callback as a one-element array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, chosen[0]);
    }

    @Test
    public void siteGrantsLocationMicrophoneAndIncognito() {
        // Location, microphone and incognito grants for SITE are saved before open so the activity
        // reads them when the page is set up.
        BrowserJobsTest.siteGrants(SITE, 1, 1, 1);
        open(SITE, 1);
        WebView web = KioskState.webView;
        // With the incognito grant, opening clears the cache, history and form data, shown by
        // these three checks.
        assertTrue(shadowOf(web).wasClearCacheCalled());
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        assertTrue(shadowOf(web).wasClearFormDataCalled());

        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        boolean[] location = new boolean[1];
        // The callback records the allow flag the chrome client passes for this origin.
        chrome.onGeolocationPermissionsShowPrompt("https://www.example.com/", (origin, allow, retain) -> location[0] = allow);
        assertTrue(location[0]);

        String[][] granted = new String[1][];
        // deny is left empty, so granted stays null if the request is denied rather than granted.
        chrome.onPermissionRequest(new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse("https://www.example.com/");
            }

            @Override
            public String[] getResources() {
                return new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE};
            }

            @Override
            public void grant(String[] resources) {
                granted[0] = resources;
            }

            @Override
            public void deny() {
            }
        });
        // Lets the grant, which may be posted to the main looper, run before the check.
        BrowserJobsTest.idle();
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, granted[0]);
    }

    @Test
    public void withoutGrantsOrDownloadSettingsThePageGetsNone() {
        WebViewActivity activity = open(SITE, 1);
        WebView web = KioskState.webView;
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        boolean[] asked = new boolean[1];
        // The flag is set on any call, so false shows the callback was never invoked, not merely
        // given a deny.
        chrome.onGeolocationPermissionsShowPrompt("https://www.example.com/", (origin, allow, retain) -> asked[0] = true);
        assertFalse(asked[0]);

        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, SITE + "/img/cat.png"));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        web.createContextMenu(menu);
        // Without the image download setting no item with id 1 is added, and a toast is shown
        // instead.
        assertNull(menu.findItem(1));
        assertEquals("Enabled download option.", ShadowToast.getTextOfLatestToast());

        // False leaves the pdf url to the WebView, so no viewer activity is started.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, SITE + "/menu.pdf"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // No download listener is registered when the pdf download setting is off.
        assertNull(shadowOf(web).getDownloadListener());
    }
}
