/*
 * Runs one kiosk browser tab as a fragment. It builds a WebView from stored settings, opens a
 * launch URL and keeps the user on allowed pages. onCreateView binds the views and reads the
 * launch intent. openPage then applies per-site database flags and preference settings and calls
 * loadPage, which installs the clients that check each later navigation. Blocked navigations, and
 * with the subdomain rule on any page outside the launch URL, replace the WebView with a denied
 * image and texts read from Firebase. The static webView, hostActivity and actionBar fields are
 * shared by all instances, and hostActivity.enabled is a one-shot flag that tells loadPage whether
 * to call loadUrl itself.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.elrenor.gobrowserkiosklockdown.customview.NumberProgressBar;
import net.elrenor.gobrowserkiosklockdown.database.DatabaseManager;
import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;
import net.elrenor.gobrowserkiosklockdown.pojo.AccesDeniedDetails;
import net.elrenor.gobrowserkiosklockdown.receiver.BlockListener;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.ThemeManager;

/**
 * Implements BlockListener.BlockEvents so the connectivity receiver can reach onNetworkChanged;
 * setNetworkListener installs this instance as that receiver's static listener.
 */
public class KioskState extends Fragment implements BlockListener.BlockEvents {

    /**
     * Shows the current URL; pressing Enter opens its text, and the bookmark menu item bookmarks
     * whatever it holds.
     */
    EditText addressField;
    MenuItem bookmarkItem;
    /**
     * Loaded by openPage right after the plain page client is set, before the settings and the
     * target URL are applied.
     */
    public static String homeUrl = "https://www.google.com";
    /**
     * Starts as a placeholder and is replaced by the launch intent's URL in onCreateView. It then
     * serves as the allowed base for the subdomain rule, the home-icon target, the auth dialog
     * title and the URL checked for the bookmark icon.
     */
    public static String extraUrl = "GOBROWSER.EXTRA_URL";
    /**
     * Read from the launch intent, default 0; any value other than 1 turns on the rule in
     * shouldOverrideUrlLoading that confines navigation to the launch URL.
     */
    public static int subdomainFlag;
    public static String tag = "WebViewActivity";
    /**
     * True between onStart and onStop of the most recently started instance.
     */
    public static boolean swipeDownToolbarEnabled;
    /**
     * Set in onStart, so it refers to the most recently started instance.
     */
    public static KioskState current;
    public DatabaseManager dbHelper;
    public static LayoutInflater inflater;
    public NumberProgressBar progressBar;
    public TextView accessDeniedText, disabledSiteText;
    public LinearLayout toolbarLayout;
    public ImageView backButton, forwardButton, refreshButton, screensaverView;
    /**
     * Per-site flags read from the link-settings row in openPage, where 1 means on. When no row is
     * found they keep their previous values, 0 at first. pageId is the _id of the matched website
     * row.
     */
    public int locationEnabled, recordAudioEnabled, clearCacheEnabled,
            pageId;
    public WebSettings webSettings;
    public static ActionBar actionBar;
    /**
     * Created empty in onCreateView and filled by openPage from the blacklist setting; isBlocked
     * matches its entries as case-insensitive substrings.
     */
    public ArrayList<String> blockedUrls;
    /**
     * Pending file-chooser callback on API 21 and up, answered and then cleared in
     * onActivityResult.
     */
    public ValueCallback<Uri[]> fileChooserCallback;
    /**
     * file: URI string of the temp image the camera intent writes to, used when the chooser result
     * carries no data.
     */
    public String cameraPhotoPath;
    /**
     * Single-Uri upload callback answered in onActivityResult on versions below API 21.
     */
    public ValueCallback<Uri> uploadCallback;
    public static WebView webView;
    /**
     * Idle reload delay in milliseconds; 0 turns the idle timer off.
     */
    public long idleTimeout = 0;

    /**
     * Copied from settings in onCreateOptionsMenu and applied as menu item visibility in
     * onPrepareOptionsMenu.
     */
    public Boolean showHomeIcon = false, showRestartIcon = false, showBookmarkList = false;

    /**
     * Connectivity receiver registered in onCreateView and unregistered in onDestroy; its static
     * listener is set to this fragment.
     */
    public BlockListener networkReceiver = new BlockListener();
    /**
     * Bound to the looper of the thread that creates the fragment; it is used to delay
     * idleRunnable and does nothing with messages.
     */
    public Handler idleHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
        }
    };

    /**
     * The host activity's tabs. Page callbacks write the page title into the tab at tabPosition,
     * which is refreshed when an address is submitted.
     */
    TabLayout tabLayout = null;
    int tabPosition = 0;

    // Reloads the current page once the idle timeout has passed
    public Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i("data", "run: User Inactivity");
            // When offline it only shows a toast and does not re-arm. No further idle reload then
            // happens until restartIdleTimer runs again, for example from onResume.
            if (!AppUtils.isInternetConnected(getActivity())) {
                Toast.makeText(getActivity(), R.string.toast_nointernet_connection, Toast.LENGTH_LONG).show();
            } else {
                String url = webView.getUrl();
                Log.i(tag, "Web View Refresh Url [" + url + "]");
                // Setting enabled makes loadPage call loadUrl itself; loadPage clears the flag
                // again.
                hostActivity.enabled = true;
                loadPage(url);
                // Re-arms the timer, so while online the page reloads once every idleTimeout.
                restartIdleTimer();
            }
        }
    };

    /**
     * Set in onCreateView from the host activity; its enabled field is the one-shot switch that
     * loadPage reads.
     */
    public static WebViewActivity hostActivity;

    public KioskState() {
    }

    public void trimInputs() {
        this.accessDeniedText.getText().toString().trim();
        this.disabledSiteText.getText().toString().trim();
    }

    /**
     * Parses the JSON string list stored under links with Gson and shows the filled icon when url
     * is in the list; with no stored list the outline icon is shown. It needs bookmarkItem, so it
     * has to run after onCreateOptionsMenu has found that item.
     */
    public void updateBookmarkIcon(String url) {
        String stringSetting = AppUtils.getStringSetting(getActivity(), "links", null);
        if (stringSetting != null) {
            if (((ArrayList) new Gson().fromJson(stringSetting, new TypeToken<ArrayList<String>>() {
            }.getType())).contains(url)) {
                this.bookmarkItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_bookmark_black_24dp));
            } else {
                this.bookmarkItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_bookmark_border_black_24dp));
            }
        } else {
            this.bookmarkItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_bookmark_border_black_24dp));
        }
    }

    public boolean isBlocked(String url) {
        Log.i(tag, "checkURL to block[" + url + "]");
        Iterator<String> it = this.blockedUrls.iterator();
        while (it.hasNext()) {
            if (url.toLowerCase().contains(it.next().toLowerCase())) {
                return true;
            }
        }
        Log.i(tag, "checkURL to block status[false]");
        return false;
    }

    public String addHttpPrefix(String url) {
        if (url.contains("http")) {
            return url;
        }
        return "http://" + url;
    }

    public String toWwwUrl(String url) {
        if (url.contains("www")) {
            return url;
        }
        String separator = "://";
        url = "www." + (url.contains(separator) ? url.substring(url.indexOf(separator) + separator.length()) : url);
        return "http://" + url;
    }

    /**
     * Creates an empty .jpg in the public Pictures directory. Its name is built from the current
     * date and time plus the random suffix that createTempFile adds. onShowFileChooser points the
     * camera intent at this file.
     */
    public File createImageFile() throws IOException {
        return File.createTempFile("img_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_", ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
    }

    /**
     * Applies per-site and global settings to the shared WebView and then opens url. dbHelper,
     * blockedUrls, webView, screensaverView and the text views must already exist, and
     * onCreateView sets them up before calling this. The page is loaded only when the device is
     * online, the URL is not blocked and bundle is null.
     */
    public void openPage(Bundle bundle, String url) {


        // Finds the stored website whose link equals url. When there is none, pageId keeps its
        // last value and the settings lookup below uses that.
        Cursor pageCursor = this.dbHelper.getWebsiteByLink(url);
        if (pageCursor != null && pageCursor.getCount() > 0) {
            pageCursor.moveToFirst();
            this.pageId = pageCursor.getInt(pageCursor.getColumnIndex("_id"));
        }
        // Columns 2, 3 and 4 of the settings row hold the location, audio and clear-cache flags,
        // in that order.
        Cursor webCursor = this.dbHelper.getLinkSettingsByWebsiteId(this.pageId);
        if (webCursor != null && webCursor.getCount() > 0) {
            webCursor.moveToFirst();
            this.locationEnabled = webCursor.getInt(2);
            this.recordAudioEnabled = webCursor.getInt(3);
            this.clearCacheEnabled = webCursor.getInt(4);
        }
        // Any WebViewClient keeps link navigation inside the WebView; loadPage later replaces this
        // plain one with its own.
        webView.setWebViewClient(new WebViewClient());
        // Enables the long-press menu that onCreateContextMenu builds.
        registerForContextMenu(webView);
        webView.loadUrl(homeUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSavePassword(true);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Scale 1, together with overview mode and a wide viewport, lets pages start zoomed out to
        // fit the screen width.
        webView.setInitialScale(1);
        this.webSettings = webView.getSettings();
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);

        this.webSettings.setDomStorageEnabled(true);
        this.webSettings.setAllowFileAccess(true);
        // File access stays on, but file: pages may not read other files or other origins.
        this.webSettings.setAllowFileAccessFromFileURLs(false);
        this.webSettings.setAllowUniversalAccessFromFileURLs(false);
        this.webSettings.setPluginState(WebSettings.PluginState.ON);
        this.webSettings.setSupportMultipleWindows(false);
        // The per-WebView third-party cookie switch exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (AppUtils.getBooleanSetting(getContext(), "showzoomwebpage", true)) {
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
        }
        // With the audio flag set, the first parenthesised platform segment of the user agent is
        // replaced with a desktop Linux one. For example, Mozilla/5.0 (Linux; Android 10; K)
        // AppleWebKit becomes Mozilla/5.0 (X11; U; Linux x86_64; en-CA) AppleWebKit, so sites see
        // a desktop browser.
        if (this.recordAudioEnabled == 1) {
            String userAgentString = webView.getSettings().getUserAgentString();
            String platform = webView.getSettings().getUserAgentString().substring(userAgentString.indexOf("("), userAgentString.indexOf(")") + 1);
            Log.i("useragent", "onCreate: " + platform);
            String desktopUserAgent = webView.getSettings().getUserAgentString().replace(platform, "(X11; U; Linux x86_64; en-CA)");
            webView.getSettings().setUserAgentString(desktopUserAgent);
            Log.i("useragent1", "onCreate: " + desktopUserAgent);
        }
        // Stored in the static field that showToolbar and hideToolbar use; the setTitle and hide
        // calls below rely on it being present.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        getActivity().setTheme(AppUtils.APP_THEME_RES);
        new ThemeManager(getContext());
        ThemeManager.applyStatusBarColor(getActivity().getWindow(), actionBar);
        actionBar.setTitle("GoBrowser");
        try {
            // Fullscreen mode hides both the status bar and the action bar; alwayshidetoolbar
            // hides only the action bar.
            if (AppUtils.getBooleanSetting(getActivity(), "fullscreenmode", false)) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                actionBar.hide();
            }
            if (AppUtils.getBooleanSetting(getActivity(), "alwayshidetoolbar", false)) {
                actionBar.hide();
            }
            AppUtils.getBooleanSetting(getActivity(), "showtoolbaronswipedown", false);
        } catch (Exception e) {
            e.getMessage();
        }
        // Maps the orientation setting (default Portrait, compared ignoring case) to a fixed
        // screen orientation; any other value leaves the current orientation unchanged.
        if (AppUtils.getStringSetting(getActivity(), "orientation", "Portrait").equalsIgnoreCase("Landscape")) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (AppUtils.getStringSetting(getActivity(), "orientation", "Portrait").equalsIgnoreCase("Reverse Landscape")) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else if (AppUtils.getStringSetting(getActivity(), "orientation", "Portrait").equalsIgnoreCase("Portrait")) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (AppUtils.getStringSetting(getActivity(), "orientation", "Portrait").equalsIgnoreCase("Reverse Portrait")) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        }
        // Removes all cookies and stops saving passwords for this WebView.
        if (AppUtils.getBooleanSetting(getActivity(), "clearcookies", false)) {
            CookieSyncManager.createInstance(getActivity());
            CookieManager.getInstance().removeAllCookie();
            webView.getSettings().setSavePassword(false);
        }
        if (AppUtils.getBooleanSetting(getActivity(), "clearforms", false)) {
            webView.getSettings().setSaveFormData(false);
            webView.clearFormData();
        }
        // Needs both the switch and a non-zero minute count; 5 minutes gives 5 * 60 * 1000 =
        // 300000 ms. Otherwise idleTimeout keeps its earlier value.
        if (AppUtils.getBooleanSetting(getActivity(), "IdlePageTimeOut", false) && AppUtils.getIntSetting(getActivity(), "timeout", 0) != 0) {
            this.idleTimeout = (long) (AppUtils.getIntSetting(getActivity(), "timeout", 0) * 60 * 1000);
        }
        if (AppUtils.getBooleanSetting(getActivity(), "screensaver", false) && AppUtils.getIntSetting(getActivity(), "screensaver_timeout", 0) != 0) {
            AppUtils.getIntSetting(getActivity(), "screensaver_timeout", 0);
        }
        // A comma-separated list keeps only the parts that match Patterns.WEB_URL, so a.com,b.org
        // adds both entries, while a single entry without commas is added unchecked. Entries are
        // appended on each openPage call, so repeats can pile up; this does not change what
        // isBlocked returns.
        if (AppUtils.getBooleanSetting(getActivity(), "enableblacklist", false) && !AppUtils.getStringSetting(getActivity(), "black_list_urls", "").equals("")) {
            String stringSetting = AppUtils.getStringSetting(getActivity(), "black_list_urls", "");
            if (stringSetting.contains(",")) {
                for (String blockedUrl : stringSetting.split(",")) {
                    if (Patterns.WEB_URL.matcher(blockedUrl).matches()) {
                        this.blockedUrls.add(blockedUrl);
                    }
                }
            } else {
                this.blockedUrls.add(stringSetting);
            }
        }
        // For a site with the clear-cache flag, this wipes cookies, cache, history and saved form
        // data, turns caching off and stops saving passwords and forms.
        if (this.clearCacheEnabled == 1) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000")));
            CookieManager.getInstance().removeAllCookie();
            WebSettings settings = webView.getSettings();
            webView.getSettings();
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setAppCacheEnabled(false);
            webView.clearHistory();
            webView.clearCache(true);
            webView.clearFormData();
            webView.getSettings().setSavePassword(false);
            webView.getSettings().setSaveFormData(false);
            WebViewDatabase.getInstance(getActivity()).clearFormData();
        }
        // Location is requested only when neither fine nor coarse access is granted and the site
        // flag is on. Request codes 10 and 11 are matched in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED && this.locationEnabled == 1) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 10);
        }
        if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED && this.recordAudioEnabled == 1) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.RECORD_AUDIO"}, 11);
        }
        // The blacklist is checked against the www form from toWwwUrl, while loadPage receives url
        // unchanged.
        if (AppUtils.isNetworkConnected(getActivity())) {
            if (!isBlocked(toWwwUrl(url))) {
                // bundle is the one onCreateView received, so when saved state exists nothing new
                // is loaded here and the WebView keeps its restored state.
                if (bundle == null) {
                    // hostActivity.enabled decides whether loadPage itself calls loadUrl; callers
                    // such as the address field set it first.
                    loadPage(url);
                    webView.setVisibility(View.VISIBLE);
                    this.screensaverView.setVisibility(View.GONE);
                    this.accessDeniedText.setVisibility(View.GONE);
                    this.disabledSiteText.setVisibility(View.GONE);
                }
            } else {
                showAccessDenied();
            }
        } else {
            Toast.makeText(getActivity(), R.string.toast_nointernet_connection, Toast.LENGTH_LONG).show();
        }
        // Removes the launch URL extra from the activity intent, so later reads of that intent no
        // longer find it.
        getActivity().getIntent().removeExtra("www.elrenor.net");
    }

    /**
     * Reached through BlockListener. On reconnect, with reloadonnetworkconnect on, it reloads the
     * WebView's current URL the same way the idle timer does. A disconnect, or the setting being
     * off, does nothing.
     */
    @Override
    public void onNetworkChanged(boolean connected) {
        if (connected && AppUtils.getBooleanSetting(getActivity(), "reloadonnetworkconnect", false)) {
            String url = webView.getUrl();
            if (url != null) {
                Log.i(tag, "Web View Refresh Url [" + url + "]");
                hostActivity.enabled = true;
                loadPage(url);
                return;
            }
            // The WebView has no URL yet, so the launch URL is reported instead.
            Toast.makeText(getActivity(), "Access denied [ " + extraUrl + " ]", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Registers for the CONNECTIVITY_ACTION broadcast on the host activity; onDestroy unregisters
     * it.
     */
    public void registerNetworkReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(this.networkReceiver, intentFilter);
    }

    /**
     * Cancels any pending idle reload and, when a timeout is set, schedules a new one, so each
     * call pushes the deadline back by a full idleTimeout. Called from onResume and after each
     * idle reload.
     */
    public void restartIdleTimer() {
        this.idleHandler.removeCallbacks(this.idleRunnable);
        if (this.idleTimeout != 0) {
            this.idleHandler.postDelayed(this.idleRunnable, this.idleTimeout);
        }
    }

    /**
     * Stores the listener in a static field of BlockListener, so the latest caller replaces any
     * earlier one.
     */
    public void setNetworkListener(BlockListener.BlockEvents blockEvents) {
        BlockListener.listener = blockEvents;
    }

    /**
     * Starts the Firebase reads for the denied image and texts, then shows those views in place of
     * the WebView and progress bar. When no device id is available, a fixed placeholder id is
     * used, which changes the Firebase path that is read.
     */
    public void showAccessDenied() {
        String macAddress = AppUtils.getWlanMacAddress();
        String activationCode = AppUtils.getStringSetting(getActivity(), "activation_code", "");
        String deviceId = AppUtils.getDeviceId(getActivity());
        if (deviceId != null) {
            loadDeniedPage(deviceId, macAddress, activationCode);
        } else {
            loadDeniedPage("XXXXXXXXXXXXXXX", macAddress, activationCode);
        }
        this.progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        this.screensaverView.setVisibility(View.VISIBLE);
        this.accessDeniedText.setVisibility(View.VISIBLE);
        this.disabledSiteText.setVisibility(View.VISIBLE);
    }

    /**
     * Asks for HTTP authentication credentials in a dialog. Cancel cancels the request; Sign in
     * passes the typed username and password to the handler. The dialog title shows extraUrl, not
     * the host that asked.
     */
    public void showAuthDialog(Context context, WebView webView, HttpAuthHandler httpAuthHandler) {
        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.basic_auth_signin, null);
        TextView titleText = dialogView.findViewById(R.id.titleurl);
        EditText usernameField = dialogView.findViewById(R.id.username);
        EditText passwordField = dialogView.findViewById(R.id.password);
        titleText.setText(extraUrl);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                httpAuthHandler.cancel();
            }
        });
        builder.setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                String username = usernameField.getText().toString();
                String password = passwordField.getText().toString();
                httpAuthHandler.proceed(username, password);
            }
        });
        AlertDialog dialog = builder.create();
        // Keeps the soft keyboard shown so the fields can be filled in straight away.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    /**
     * Cancels the pending idle reload without scheduling a new one; onStop calls it so no reload
     * fires while the fragment is stopped.
     */
    public void stopIdleTimer() {
        this.idleHandler.removeCallbacks(this.idleRunnable);
    }

    /**
     * setHasOptionsMenu makes the framework call this fragment's onCreateOptionsMenu,
     * onPrepareOptionsMenu and onOptionsItemSelected.
     */
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        setHasOptionsMenu(true);
    }

    /**
     * Delivers the result of the file chooser started with request code 100. On API 21 and up the
     * result stays null unless it is OK with code 100. A camera shot returns no data, so the saved
     * cameraPhotoPath is used, while a picked file uses the returned data URI. Each callback is
     * cleared after it is answered, since a WebView callback takes one value per request.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (Build.VERSION.SDK_INT >= 21) {
            Uri[] results = null;
            if (resultCode != Activity.RESULT_OK || requestCode != 100) {
                results = null;
            } else if (this.fileChooserCallback == null) {
                return;
            } else {
                if (intent == null || intent.getData() == null) {
                    if (this.cameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(this.cameraPhotoPath)};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            this.fileChooserCallback.onReceiveValue(results);
            this.fileChooserCallback = null;
        } else if (requestCode == 100) {
            if (this.uploadCallback == null) {
                return;
            }
            Uri uri = (intent == null || resultCode != Activity.RESULT_OK) ? null : intent.getData();
            this.uploadCallback.onReceiveValue(uri);
            this.uploadCallback = null;
        }
    }

    /**
     * Keeps this instance across configuration changes, so its fields, including pending callbacks
     * and settings flags, survive when the activity is recreated.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setRetainInstance(true);
    }

    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        final WebView.HitTestResult hitTestResult = webView.getHitTestResult();
        if (AppUtils.getBooleanSetting(getContext(), "DownloadImage", AppUtils.DEFAULT_DOWNLOAD_IMAGE)) {
            if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE || hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                contextMenu.setHeaderTitle("Download Image From Below");
                contextMenu.add(0, 1, 0, "Save - Download Image").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        String extra = hitTestResult.getExtra();
                        if (URLUtil.isValidUrl(extra)) {
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(extra));
                            request.allowScanningByMediaScanner();
                            if (extra != null) {
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Gobrowser/" + extra.substring(extra.lastIndexOf("/") + 1));
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                                String message = "Download Failed.";
                                if (downloadManager != null) {
                                    downloadManager.enqueue(request);
                                    message = "Image Downloaded Successfully.";
                                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getActivity(), "Invalid Url Download Failed.", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), "Sorry.. Something Went Wrong.", Toast.LENGTH_LONG).show();
                        }
                        // Returning false leaves the click unconsumed, so other menu handlers may
                        // still process it.
                        return false;
                    }
                });
            }
        } else {
            Toast.makeText(getActivity(), "Enabled download option.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Inflates the menu, keeps the bookmark item for updateBookmarkIcon and copies three
     * visibility settings into fields that onPrepareOptionsMenu applies. The bookmark icon
     * reflects extraUrl, the launch URL, rather than the page now shown.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_webview, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
        this.bookmarkItem = menu.findItem(R.id.bookmark_icon);
        if (AppUtils.getBooleanSetting(getActivity(), "homeicon", false)) {
            this.showHomeIcon = true;
        }
        if (AppUtils.getBooleanSetting(getActivity(), "showrestartapp", false)) {
            this.showRestartIcon = true;
        }
        if (AppUtils.getBooleanSetting(getActivity(), "enablebookmarklist", false)) {
            this.showBookmarkList = true;
        }
        updateBookmarkIcon(extraUrl);
    }

    /**
     * Inflates the tab view, binds its controls and listeners, then opens the launch URL from the
     * activity intent if there is one. The order matters: dbHelper, blockedUrls, webView and
     * screensaverView are set before openPage runs, and the network listener is installed last.
     */
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, final Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.fragment_web, viewGroup, false);

        this.progressBar = rootView.findViewById(R.id.progressBar);
        this.accessDeniedText = rootView.findViewById(R.id.access_denied);
        this.disabledSiteText = rootView.findViewById(R.id.disable_website);
        this.addressField = rootView.findViewById(R.id.ed_web_address);
        this.toolbarLayout = rootView.findViewById(R.id.linearbar);
        this.backButton = rootView.findViewById(R.id.btn_back);
        this.forwardButton = rootView.findViewById(R.id.btn_forward);
        this.refreshButton = rootView.findViewById(R.id.refresh_settings);

        // The host has to be a WebViewActivity; its tab layout and enabled flag are used
        // throughout this class.
        hostActivity = (WebViewActivity) getActivity();

        tabLayout = hostActivity.tabLayout;
        // Records which tab this fragment belongs to, so page callbacks write titles into that
        // tab.
        tabPosition = tabLayout.getSelectedTabPosition();
        // 0 means no colour has been saved, so a fixed default colour is used instead.
        int primaryColor = AppUtils.getIntSetting(getContext(), "strPrimaryColor", 0);
        if (primaryColor != 0) {
            this.toolbarLayout.setBackgroundColor(primaryColor);
        } else {
            this.toolbarLayout.setBackgroundColor(Color.parseColor("#125688"));
        }

        // Opens the typed address when Enter goes down, so each press acts once; other keys fall
        // through to default handling. Empty text is ignored, but the key is still consumed.
        this.addressField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_ENTER) {
                    return false;
                }
                // Set before openPage, so the loadPage call that follows loads the URL itself.
                hostActivity.enabled = true;
                String address = addressField.getText().toString();
                if (!address.equalsIgnoreCase("")) {
                    tabPosition = tabLayout.getSelectedTabPosition();
                    // bundle is the one captured from onCreateView, and openPage loads only when
                    // it is null.
                    openPage(bundle, addHttpPrefix(address));
                }
                return true;
            }
        });

        // Back and forward act only when the WebView has focus and has history in that direction.
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (webView.isFocused() && webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        this.forwardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (webView.isFocused() && webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

        this.refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Reloads only when online; otherwise it shows the no-connection toast.
                if (!AppUtils.isInternetConnected(getActivity())) {
                    Toast.makeText(getActivity(), R.string.toast_nointernet_connection, Toast.LENGTH_LONG).show();
                } else {
                    webView.reload();
                }
            }
        });

        trimInputs();
        // Opened here because openPage queries it for the site row and that site's settings.
        this.dbHelper = new DatabaseManager(getActivity());
        this.dbHelper.open();

        // Without tabs the address field cannot take focus, so it only displays URLs.
        if (!AppUtils.getBooleanSetting(getContext(), "showtabs", false)) {
            addressField.setFocusable(false);
        }

        // Unless the screen timeout setting is on, the window keeps the screen awake.
        if (!AppUtils.getBooleanSetting(getActivity(), "screen_timeout", false)) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Must exist before openPage, which appends blacklist entries to it.
        this.blockedUrls = new ArrayList<>();
        if (!AppUtils.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity(), R.string.toast_nointernet_connection, Toast.LENGTH_LONG).show();
        }
        screensaverView = rootView.findViewById(R.id.screensaver);
        // webView is static, so any instance that inflates its view replaces the WebView every
        // other instance uses.
        webView = rootView.findViewById(R.id.activity_main_webview);


        Log.e("loadwebpage", "setupViewPager: " + "www.vendor.example");

        // The launch URL comes from a string extra on the activity intent. It becomes extraUrl,
        // the allowed base, and is read together with the subdomain flag, then shown in the
        // address field and opened.
        if (getActivity().getIntent().getStringExtra("www.elrenor.net") != null) {
            extraUrl = getActivity().getIntent().getStringExtra("www.elrenor.net");
            getActivity().getIntent().getStringExtra("elrenor");
            subdomainFlag = getActivity().getIntent().getIntExtra("subdomain", 0);
            this.addressField.setText(extraUrl);
            openPage(bundle, extraUrl);
        } else {
            // There is no launch URL to load, so the progress bar is hidden.
            progressBar.setVisibility(View.GONE);
        }

        Log.i(tag, "is subdomain enable [" + subdomainFlag + "]");


        getActivity().setProgressBarIndeterminateVisibility(true);
        getActivity().setProgressBarVisibility(true);
        // The listener is set before the receiver is registered, so a broadcast that arrives
        // straight away already finds this fragment.
        setNetworkListener(this);
        registerNetworkReceiver();
        return rootView;
    }

    /**
     * Unregisters the receiver that onCreateView registered on the same activity.
     */
    public void onDestroy() {
        super.onDestroy();
        if (this.networkReceiver != null) {
            getActivity().unregisterReceiver(this.networkReceiver);
        }
    }

    /**
     * Up finishes the activity. The bookmark item adds or removes the address field's URL in the
     * JSON list under links and mirrors the change to FirebaseSettingsSync. The home item reloads
     * the launch URL, restart opens HomeActivity in a fresh task, and any other item goes to the
     * default handler.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            getActivity().finish();
            return true;
        } else if (itemId == R.id.bookmark_icon) {
            String stringSetting = AppUtils.getStringSetting(getActivity(), "links", null);
            String url = this.addressField.getText().toString();
            if (stringSetting != null) {
                ArrayList<String> links = new Gson().fromJson(stringSetting, new TypeToken<ArrayList<String>>() {
                }.getType());
                // A URL already in the list is removed, otherwise it is appended; the icon is
                // switched to match and the list is saved back as JSON.
                if (links.contains(url)) {
                    menuItem.setIcon(R.drawable.ic_bookmark_border_black_24dp);
                    links.remove(url);
                    AppUtils.saveStringSetting(getActivity(), "links", new Gson().toJson(links));
                    Toast.makeText(getActivity(), "Bookmark remove", Toast.LENGTH_SHORT).show();
                    // Firebase: remove URL from bookmarks
                    FirebaseSettingsSync.getInstance().removeBookmarkUrl(url);
                } else {
                    menuItem.setIcon(R.drawable.ic_bookmark_black_24dp);
                    links.add(url);
                    AppUtils.saveStringSetting(getActivity(), "links", new Gson().toJson(links));
                    Toast.makeText(getActivity(), "Bookmark", Toast.LENGTH_SHORT).show();
                    // Firebase: add URL to bookmarks
                    FirebaseSettingsSync.getInstance().addBookmarkUrl(url);
                }
            } else {
                // No list is stored yet, so a new one holding just this URL is saved.
                ArrayList<String> links = new ArrayList<>();
                menuItem.setIcon(R.drawable.ic_bookmark_black_24dp);
                links.add(url);
                AppUtils.saveStringSetting(getActivity(), "links", new Gson().toJson(links));
                Toast.makeText(getActivity(), "Bookmark", Toast.LENGTH_SHORT).show();
                // Firebase: add URL to bookmarks
                FirebaseSettingsSync.getInstance().addBookmarkUrl(url);
            }
            return true;
        } else if (itemId == R.id.home_icon) {
            // Set so loadPage loads the launch URL itself.
            hostActivity.enabled = true;
            loadPage(extraUrl);
            return true;
        } else if (itemId != R.id.restart_app) {
            return super.onOptionsItemSelected(menuItem);
        } else {

            // NEW_TASK with CLEAR_TASK discards the current task, so the app starts again from
            // HomeActivity with no back stack.
            Intent intent = new Intent(getActivity(), HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
            return true;
        }

    }

    /**
     * Runs before the menu is shown and applies the flags set in onCreateOptionsMenu; each item is
     * hidden unless its setting was on.
     */
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem homeItem = menu.findItem(R.id.home_icon);
        MenuItem restartItem = menu.findItem(R.id.restart_app);
        MenuItem bookmarkIconItem = menu.findItem(R.id.bookmark_icon);
        if (this.showHomeIcon) {
            homeItem.setVisible(true);
        } else {
            homeItem.setVisible(false);
        }
        if (this.showRestartIcon) {
            restartItem.setVisible(true);
        } else {
            restartItem.setVisible(false);
        }
        if (this.showBookmarkList) {
            bookmarkIconItem.setVisible(true);
        } else {
            bookmarkIconItem.setVisible(false);
        }
    }

    /**
     * Codes 10 (location) and 11 (audio) come from openPage, and any other code returns early.
     * Code 11 reaches only the shared check below. An empty grant array counts as denied.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 10) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getActivity(), getString(R.string.required_permission_denied), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode != 11) {
            return;
        }
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getActivity(), getString(R.string.required_permission_denied), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Re-arms the idle reload each time the fragment resumes.
     */
    public void onResume() {
        super.onResume();
        restartIdleTimer();
    }

    /**
     * Saves the WebView's back and forward history into the bundle; onViewStateRestored reads it
     * back.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        webView.saveState(bundle);
    }

    /**
     * Publishes this instance in the static fields while it is started; onStop clears the swipe
     * flag.
     */
    public void onStart() {
        super.onStart();
        current = this;
        swipeDownToolbarEnabled = true;
    }

    /**
     * Stops idle reloads and turns off the swipe-down toolbar while the fragment is not visible.
     */
    public void onStop() {
        super.onStop();
        stopIdleTimer();
        swipeDownToolbarEnabled = false;
    }

    // Called by ToolbarInterceptLayout: a swipe down shows the hidden toolbar for about 3 s.
    public void showToolbar() {
        actionBar.show();
    }

    /**
     * Hides the action bar stored by openPage.
     */
    public void hideToolbar() {
        actionBar.hide();
    }

    public void onViewStateRestored(Bundle bundle) {
        super.onViewStateRestored(bundle);
        webView.restoreState(bundle);
    }

    public String subdomainFromUrl(String url) {
        Matcher matcher = Pattern.compile("^(?:https?:\\/\\/)?(?:[^@\\n]+@)?(?:www\\.)?([^:\\/\\n]+)").matcher(url);
        matcher.find();
        String subdomain = "";
        try {
            subdomain = matcher.group(1);
            Log.i(tag, "subDomainFromUrl. Original URL [" + url + "]");
            Log.i(tag, "subDomainFromUrl. Subdomain [" + subdomain + "]");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return subdomain;
    }

    /**
     * Last denied-page image URL read from Firebase.
     */
    String imageUrl = "";

    /**
     * Reads the denied-page settings under activationCode, then deviceId-macAddress, then
     * Setting/denied_page in the Firebase Realtime Database. The image URL is read once. The title
     * and message use a lasting listener, so later edits in the database update the texts while it
     * stays attached.
     */
    public void loadDeniedPage(String deviceId, String macAddress, String activationCode) {
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        Query imgRef = root.child(activationCode).child(deviceId + "-" + macAddress).child("Setting").child("denied_page").child("accessDeniedImage");

        Query txtRef = root.child(activationCode).child(deviceId + "-" + macAddress).child("Setting").child("denied_page");

        imgRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting Post failed, log a message
                Log.i("Firebase error", "loadPost:onCancelled", databaseError.toException());
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String post = dataSnapshot.getValue(String.class);

                try {
                    // A stored URL is loaded into the image view with Glide; without one, the
                    // bundled denied icon is shown. Any exception is printed and otherwise
                    // ignored.
                    if (post != null) {
                        imageUrl = post;
                        Glide.with(getActivity()).load(imageUrl).into(screensaverView);
                    } else {
                        screensaverView.setImageResource(R.drawable.icon_accessdenied_smpl);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        txtRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting Post failed, log a message
                Log.i("WebViewActivity", "loadPost:onCancelled", databaseError.toException());
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                AccesDeniedDetails post = dataSnapshot.getValue(AccesDeniedDetails.class);
                String msg = "Your system administrator has disabled access to this website";
                String msg1 = "Access Denied";
                // The defaults stay unless both title and message are present; if only one is
                // present, both defaults are used.
                if (post != null && post.getAccessDeniedTitle() != null && post.getAccessDeniedMessage() != null) {
                    msg1 = post.getAccessDeniedTitle();
                    msg = post.getAccessDeniedMessage();

                }

                accessDeniedText.setText(msg1);
                disabledSiteText.setText(msg);
            }
        });

    }

    /**
     * Configures the shared WebView and installs the Chrome client, the download handling and the
     * page client that checks each navigation. It calls loadUrl itself only when
     * hostActivity.enabled is true, and then clears the flag. Otherwise it just hides the progress
     * bar, and the caller or the WebView carries on the navigation. mailto: and tel: links are
     * handed to an external app instead.
     */
    public void loadPage(String url) {
        if (url.startsWith("mailto:") || url.startsWith("tel:")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return;
        }
        this.progressBar.setProgress(0);
        this.progressBar.setVisibility(View.VISIBLE);
        this.webSettings = webView.getSettings();
        this.webSettings.setJavaScriptEnabled(true);
        // 5242880 bytes is 5 * 1024 * 1024, so the application cache in the app's cache directory
        // is capped at 5 MB.
        this.webSettings.setAppCacheMaxSize(5242880L);
        this.webSettings.setAppCachePath(getActivity().getCacheDir().getAbsolutePath());
        this.webSettings.setAllowFileAccess(true);
        this.webSettings.setAppCacheEnabled(true);
        // LOAD_DEFAULT replaces the no-cache mode that openPage sets for a clear-cache site.
        this.webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        this.webSettings.setGeolocationEnabled(true);
        // From API 19 the WebView draws with a hardware layer; older versions use a software
        // layer.
        if (Build.VERSION.SDK_INT >= 21) {
            // Lets HTTPS pages load HTTP subresources.
            this.webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT >= 19) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT < 19) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            // Grants location without remembering the grant, and only when the site's location
            // flag is 1; otherwise the callback is left unanswered.
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                if (locationEnabled == 1) {
                    callback.invoke(origin, true, false);
                }
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Runs on the UI thread and grants every requested resource when the audio flag is
                // 1; PermissionRequest.grant exists from API 21.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (recordAudioEnabled == 1) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                request.grant(request.getResources());
                            }
                        }
                    }
                });

            }

            // WebView progress runs from 0 to 100 while the activity progress scale runs to 10000,
            // hence the factor of 100. At 100 all the indicators are hidden.
            public void onProgressChanged(WebView webView, int newProgress) {
                if (getActivity() != null) {
                    getActivity().setProgress(newProgress * 100);
                    progressBar.setProgress(newProgress);
                    getActivity().setProgressBarVisibility(true);
                    if (newProgress == 100) {
                        getActivity().setProgressBarIndeterminateVisibility(false);
                        getActivity().setProgressBarVisibility(false);
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
                if (fileChooserCallback != null) {
                    fileChooserCallback.onReceiveValue(null);
                }
                fileChooserCallback = valueCallback;
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    File file = null;
                    try {
                        file = createImageFile();
                        intent.putExtra("PhotoPath", cameraPhotoPath);
                    } catch (Exception unused) {
                    }
                    if (file != null) {
                        cameraPhotoPath = "file:" + file.getAbsolutePath();
                        // From API 24 a file: URI may not be passed to another app, so a
                        // FileProvider content URI is used; older versions pass the file URI
                        // directly.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(getActivity(), "net.elrenor.gobrowserkiosklockdown.provider", file) : Uri.fromFile(file));
                    } else {
                        // No temp file could be created, so the camera option is dropped.
                        intent = null;
                    }
                }
                Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentIntent.setType("*/*");
                // The camera intent, if there is one, is added as an extra choice next to the file
                // picker.
                Intent[] initialIntents = intent != null ? new Intent[]{intent} : new Intent[0];
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);
                startActivityForResult(chooserIntent, 100);
                return true;
            }
        });
        // With PDF download on, each download the page starts is queued with DownloadManager to
        // one fixed file name under a subfolder of Downloads, and the system shows a notification
        // when it completes.
        if (AppUtils.getBooleanSetting(getContext(), "downloadpdf", AppUtils.DEFAULT_DOWNLOAD_PDF)) {
            webView.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    if (url.endsWith(".pdf")) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }
                    return false;
                }
            });

            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    //for downloading directly through download manager
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Gobrowser/GoBrowser.pdf");
                    DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                }
            });

        }

        // INVISIBLE hides the address field but keeps its space in the layout.
        if (AppUtils.getBooleanSetting(getContext(), "hideUrl", false)) {
            this.addressField.setVisibility(View.INVISIBLE);
        } else {
            this.addressField.setVisibility(View.VISIBLE);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (webView.canGoBack()) {
                    backButton.setEnabled(true);
                } else {
                    backButton.setEnabled(false);
                }
                if (webView.canGoForward()) {
                    forwardButton.setEnabled(true);
                } else {
                    forwardButton.setEnabled(false);
                }

            }
        });

        // setWebViewClient replaces any client set before, so this client handles page events and
        // URL checks after loadPage returns.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                backButton.setEnabled(webView.canGoBack());
                forwardButton.setEnabled(webView.canGoForward());

                // After each page loads, a non-empty title is written into the tab's custom view
                // (its child with id 0), and the address field is set to the final URL.
                String titletxt = view.getTitle();
                if (!titletxt.equalsIgnoreCase("")) {
                    TextView tab = tabLayout.getTabAt(tabPosition).getCustomView().findViewById(0);
                    tab.setText(titletxt);
                    addressField.setText(view.getUrl());
                }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Also copies a non-empty title into the tab as soon as a load starts.
                String titletxt = view.getTitle();
                if (!titletxt.equalsIgnoreCase("")) {
                    TextView tab = tabLayout.getTabAt(tabPosition).getCustomView().findViewById(0);
                    tab.setText(titletxt);
                }

                Log.i(tag, "onPageStarted [" + url + "]");
            }

            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
            }

            public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String host, String realm) {
                // Passes the request to showAuthDialog, which completes or cancels it through the
                // handler.
                showAuthDialog(getActivity(), webView, httpAuthHandler);
            }

            // Shows the primary certificate error in a dialog; Proceed continues loading despite
            // the error, and Cancel stops the load. Error codes not listed here keep the generic
            // text.
            public void onReceivedSslError(WebView webView, final SslErrorHandler sslErrorHandler, SslError sslError) {
                try {
                    Log.i("CHECK", "onReceivedSslError");
                    androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity()).create();
                    String message = "Certificate error.";
                    switch (sslError.getPrimaryError()) {
                        case SslError.SSL_NOTYETVALID:
                            message = "The certificate is not yet valid.";
                            break;
                        case SslError.SSL_EXPIRED:
                            message = "The certificate has expired.";
                            break;
                        case SslError.SSL_IDMISMATCH:
                            message = "The certificate Hostname mismatch.";
                            break;
                        case SslError.SSL_UNTRUSTED:
                            message = "The certificate authority is not trusted.";
                            break;
                    }
                    message = message + " Page will not displayed. Please Check the Page url.";
                    dialog.setTitle("SSL Certificate Error");
                    dialog.setMessage(message);
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Proceed", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            sslErrorHandler.proceed();
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            sslErrorHandler.cancel();
                        }
                    });
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Checks run in this order: the blocked list, then the PDF hand-off, then the
            // launch-URL rule. Returning true means this code has handled the URL; returning false
            // lets the WebView load it.
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (isBlocked(url)) {
                    showAccessDenied();
                    return true;
                }
                if (url.endsWith(".pdf") && AppUtils.getBooleanSetting(getContext(), "downloadpdf", AppUtils.DEFAULT_DOWNLOAD_PDF)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }

                if (subdomainFlag != 1) {
                    Log.i("WebViewActivity", "shouldOverrideUrlLoading: " + extraUrl);
                    String subdomainFromUrl = subdomainFromUrl(extraUrl);
                    if (url.contains(subdomainFromUrl)) {
                        if (url.contains(extraUrl)) {
                            hostActivity.enabled = true;
                            loadPage(url);
                            return true;
                        } else {
                            showAccessDenied();
                            return true;
                        }
                    } else {
                        // loadPage runs with enabled false, so it only reinstalls the clients and
                        // hides the progress bar; returning false lets the WebView navigate by
                        // itself.
                        loadPage(url);
                        return false;
                    }
                }

                // With subdomainFlag set to 1, any unblocked URL that is not a PDF hand-off
                // reaches this point and is loaded the same way.
                loadPage(url);
                return false;
            }
        });

        // One-shot switch: a caller that set enabled gets an explicit loadUrl, and the flag is
        // cleared so that later loadPage calls, such as those from shouldOverrideUrlLoading, do
        // not load again unless the flag is set anew.
        if (hostActivity.enabled) {
            webView.loadUrl(url);
            hostActivity.enabled = false;
        } else {
            progressBar.setVisibility(View.GONE);
        }

    }

}
