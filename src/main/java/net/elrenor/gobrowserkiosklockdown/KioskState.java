package net.elrenor.gobrowserkiosklockdown;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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

public class KioskState extends Fragment implements BlockListener.BlockEvents {

    EditText addressField;
    MenuItem bookmarkItem;
    public static String homeUrl = "https://www.google.com";
    public static String extraUrl = "GOBROWSER.EXTRA_URL";
    public static int subdomainFlag;
    public static String tag = "WebViewActivity";
    public static boolean swipeDownToolbarEnabled;
    public static KioskState current;
    public DatabaseManager dbHelper;
    public static LayoutInflater inflater;
    public NumberProgressBar progressBar;
    public TextView accessDeniedText, disabledSiteText;
    public LinearLayout toolbarLayout;
    public ImageView backButton, forwardButton, refreshButton, screensaverView;
    public int locationEnabled, recordAudioEnabled, clearCacheEnabled,
            pageId;
    public WebSettings webSettings;
    public static ActionBar actionBar;
    public ArrayList<String> blockedUrls;
    public ValueCallback<Uri[]> fileChooserCallback;
    public String cameraPhotoPath;
    public ValueCallback<Uri> uploadCallback;
    public static WebView webView;
    public long idleTimeout = 0;

    public Boolean showHomeIcon = false, showRestartIcon = false, showBookmarkList = false;

    public BlockListener networkReceiver = new BlockListener();
    public Handler idleHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
        }
    };

    TabLayout tabLayout = null;
    int tabPosition = 0;

    // Reloads the current page once the idle timeout has passed
    public Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i("data", "run: User Inactivity");
            if (!AppUtils.isInternetConnected(getActivity())) {
                Toast.makeText(getActivity(), R.string.toast_nointernet_connection, Toast.LENGTH_LONG).show();
            } else {
                String url = webView.getUrl();
                Log.i(tag, "Web View Refresh Url [" + url + "]");
                hostActivity.enabled = true;
                loadPage(url);
                restartIdleTimer();
            }
        }
    };

    public static WebViewActivity hostActivity;

    public KioskState() {
    }

    public void trimInputs() {
        this.accessDeniedText.getText().toString().trim();
        this.disabledSiteText.getText().toString().trim();
    }

    public void updateBookmarkIcon(String str) {
        String str2 = "links";
        String stringSetting = AppUtils.getStringSetting(getActivity(), str2, null);
        if (stringSetting != null) {
            if (((ArrayList) new Gson().fromJson(stringSetting, new TypeToken<ArrayList<String>>() {
            }.getType())).contains(str)) {
                this.bookmarkItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_bookmark_black_24dp));
            } else {
                this.bookmarkItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_bookmark_border_black_24dp));
            }
        } else {
            this.bookmarkItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_bookmark_border_black_24dp));
        }
    }

    public boolean isBlocked(String str) {
        String str2 = tag;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("checkURL to block[");
        stringBuilder.append(str);
        stringBuilder.append("]");
        Log.i(str2, stringBuilder.toString());
        Iterator it = this.blockedUrls.iterator();
        while (it.hasNext()) {
            if (str.toLowerCase().contains(((String) it.next()).toLowerCase())) {
                return true;
            }
        }
        String str3 = tag;
        StringBuilder stringBuilder2 = new StringBuilder();
        stringBuilder2.append("checkURL to block status[");
        stringBuilder2.append(false);
        stringBuilder2.append("]");
        Log.i(str3, stringBuilder2.toString());
        return false;
    }

    public String addHttpPrefix(String str) {
        if (str.contains("http")) {
            return str;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("http://");
        stringBuilder.append(str);
        return stringBuilder.toString();
    }

    public String toWwwUrl(String str) {
        if (str.contains("www")) {
            return str;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("www.");
        String str2 = "://";
        stringBuilder.append(str.contains(str2) ? str.substring(str.indexOf(str2) + str2.length()) : str);
        str = stringBuilder.toString();
        StringBuilder stringBuilder2 = new StringBuilder();
        stringBuilder2.append("http://");
        stringBuilder2.append(str);
        return stringBuilder2.toString();
    }

    public File createImageFile() throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("img_");
        stringBuilder.append(new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()));
        stringBuilder.append("_");
        return File.createTempFile(stringBuilder.toString(), ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
    }

    public void openPage(Bundle bundle, String url) {


        Cursor pageCursor = this.dbHelper.getWebsiteByLink(url);
        if (pageCursor != null && pageCursor.getCount() > 0) {
            pageCursor.moveToFirst();
            this.pageId = pageCursor.getInt(pageCursor.getColumnIndex("_id"));
        }
        Cursor webCursor = this.dbHelper.getLinkSettingsByWebsiteId(this.pageId);
        if (webCursor != null && webCursor.getCount() > 0) {
            webCursor.moveToFirst();
            this.locationEnabled = webCursor.getInt(2);
            this.recordAudioEnabled = webCursor.getInt(3);
            this.clearCacheEnabled = webCursor.getInt(4);
        }
        webView.setWebViewClient(new WebViewClient());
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
        webView.setInitialScale(1);
        this.webSettings = webView.getSettings();
        webView.setScrollBarStyle(33554432);
        webView.setScrollbarFadingEnabled(false);

        this.webSettings.setDomStorageEnabled(true);
        this.webSettings.setAllowFileAccess(true);
        this.webSettings.setAllowFileAccessFromFileURLs(false);
        this.webSettings.setAllowUniversalAccessFromFileURLs(false);
        this.webSettings.setPluginState(WebSettings.PluginState.ON);
        this.webSettings.setSupportMultipleWindows(false);
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (AppUtils.getBooleanSetting(getContext(), "showzoomwebpage", true)) {
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
        }
        if (this.recordAudioEnabled == 1) {
            String userAgentString = webView.getSettings().getUserAgentString();
            String str = webView.getSettings().getUserAgentString().substring(userAgentString.indexOf("("), userAgentString.indexOf(")") + 1);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("onCreate: ");
            stringBuilder.append(str);
            Log.i("useragent", stringBuilder.toString());
            String replace = webView.getSettings().getUserAgentString().replace(str, "(X11; U; Linux x86_64; en-CA)");
            webView.getSettings().setUserAgentString(replace);
            StringBuilder stringBuilder2 = new StringBuilder();
            stringBuilder2.append("onCreate: ");
            stringBuilder2.append(replace);
            Log.i("useragent1", stringBuilder2.toString());
        }
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        getActivity().setTheme(AppUtils.APP_THEME_RES);
        new ThemeManager(getContext());
        ThemeManager.applyStatusBarColor(getActivity().getWindow(), actionBar);
        actionBar.setTitle("GoBrowser");
        try {
            if (AppUtils.getBooleanSetting(getActivity(), "fullscreenmode", false)) {
                getActivity().getWindow().addFlags(1024);
                actionBar.hide();
            }
            if (AppUtils.getBooleanSetting(getActivity(), "alwayshidetoolbar", false)) {
                actionBar.hide();
            }
            AppUtils.getBooleanSetting(getActivity(), "showtoolbaronswipedown", false);
        } catch (Exception e) {
            e.getMessage();
        }
        if (AppUtils.getStringSetting(getActivity(), "orientation", "Portrait").equalsIgnoreCase("Landscape")) {
            getActivity().setRequestedOrientation(0);
        } else if (AppUtils.getStringSetting(getActivity(), "orientation", "Portrait").equalsIgnoreCase("Reverse Landscape")) {
            getActivity().setRequestedOrientation(8);
        } else if (AppUtils.getStringSetting(getActivity(), "orientation", "Portrait").equalsIgnoreCase("Portrait")) {
            getActivity().setRequestedOrientation(1);
        } else if (AppUtils.getStringSetting(getActivity(), "orientation", "Portrait").equalsIgnoreCase("Reverse Portrait")) {
            getActivity().setRequestedOrientation(9);
        }
        if (AppUtils.getBooleanSetting(getActivity(), "clearcookies", false)) {
            CookieSyncManager.createInstance(getActivity());
            CookieManager.getInstance().removeAllCookie();
            webView.getSettings().setSavePassword(false);
        }
        if (AppUtils.getBooleanSetting(getActivity(), "clearforms", false)) {
            webView.getSettings().setSaveFormData(false);
            webView.clearFormData();
        }
        if (AppUtils.getBooleanSetting(getActivity(), "IdlePageTimeOut", false) && AppUtils.getIntSetting(getActivity(), "timeout", 0) != 0) {
            this.idleTimeout = (long) (AppUtils.getIntSetting(getActivity(), "timeout", 0) * 60 * 1000);
        }
        if (AppUtils.getBooleanSetting(getActivity(), "screensaver", false) && AppUtils.getIntSetting(getActivity(), "screensaver_timeout", 0) != 0) {
            AppUtils.getIntSetting(getActivity(), "screensaver_timeout", 0);
        }
        if (AppUtils.getBooleanSetting(getActivity(), "enableblacklist", false) && !AppUtils.getStringSetting(getActivity(), "black_list_urls", "").equals("")) {
            String stringSetting = AppUtils.getStringSetting(getActivity(), "black_list_urls", "");
            if (stringSetting.contains(",")) {
                for (String str2 : stringSetting.split(",")) {
                    if (Patterns.WEB_URL.matcher(str2).matches()) {
                        this.blockedUrls.add(str2);
                    }
                }
            } else {
                this.blockedUrls.add(stringSetting);
            }
        }
        int i = this.clearCacheEnabled;
        if (i == 1) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000")));
            CookieManager.getInstance().removeAllCookie();
            WebSettings settings = webView.getSettings();
            webView.getSettings();
            settings.setCacheMode(2);
            webView.getSettings().setAppCacheEnabled(false);
            webView.clearHistory();
            webView.clearCache(true);
            webView.clearFormData();
            webView.getSettings().setSavePassword(false);
            webView.getSettings().setSaveFormData(false);
            WebViewDatabase.getInstance(getActivity()).clearFormData();
        }
        if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION") != 0 && ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_COARSE_LOCATION") != 0 && this.locationEnabled == 1) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 10);
        }
        if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.RECORD_AUDIO") != 0 && this.recordAudioEnabled == 1) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.RECORD_AUDIO"}, 11);
        }
        if (AppUtils.isNetworkConnected(getActivity())) {
            if (!isBlocked(toWwwUrl(url))) {
                if (bundle == null) {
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
        getActivity().getIntent().removeExtra("www.elrenor.net");
    }

    @Override
    public void onNetworkChanged(boolean z) {
        if (z && AppUtils.getBooleanSetting(getActivity(), "reloadonnetworkconnect", false)) {
            String url = webView.getUrl();
            if (url != null) {
                String str = tag;
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("Web View Refresh Url [");
                stringBuilder.append(url);
                stringBuilder.append("]");
                Log.i(str, stringBuilder.toString());
                hostActivity.enabled = true;
                loadPage(url);
                return;
            }
            Toast.makeText(getActivity(), "Access denied [ " + extraUrl + " ]", Toast.LENGTH_SHORT).show();
        }
    }

    public void registerNetworkReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(this.networkReceiver, intentFilter);
    }

    public void restartIdleTimer() {
        this.idleHandler.removeCallbacks(this.idleRunnable);
        long j = this.idleTimeout;
        if (j != 0) {
            this.idleHandler.postDelayed(this.idleRunnable, j);
        }
    }

    public void setNetworkListener(BlockListener.BlockEvents blockEvents) {
        BlockListener.listener = blockEvents;
    }

    public void showAccessDenied() {
        String macAddress2 = AppUtils.getWlanMacAddress();
        String stringSetting = AppUtils.getStringSetting(getActivity(), "activation_code", "");
        String deviceId = AppUtils.getDeviceId(getActivity());
        if (deviceId != null) {
            loadDeniedPage(deviceId, macAddress2, stringSetting);
        } else {
            loadDeniedPage("XXXXXXXXXXXXXXX", macAddress2, stringSetting);
        }
        this.progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        this.screensaverView.setVisibility(View.VISIBLE);
        this.accessDeniedText.setVisibility(View.VISIBLE);
        this.disabledSiteText.setVisibility(View.VISIBLE);
    }

    public void showAuthDialog(Context context, WebView webView, HttpAuthHandler httpAuthHandler) {
        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflate = inflater.inflate(R.layout.basic_auth_signin, null);
        TextView textView = (TextView) inflate.findViewById(R.id.titleurl);
        EditText editText = (EditText) inflate.findViewById(R.id.username);
        EditText editText2 = (EditText) inflate.findViewById(R.id.password);
        textView.setText(extraUrl);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(inflate);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                httpAuthHandler.cancel();
            }
        });
        builder.setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                String obj = editText.getText().toString();
                String obj2 = editText2.getText().toString();
                httpAuthHandler.proceed(obj, obj2);
            }
        });
        AlertDialog create = builder.create();
        create.getWindow().setSoftInputMode(5);
        create.show();
    }

    public void stopIdleTimer() {
        this.idleHandler.removeCallbacks(this.idleRunnable);
    }

    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        setHasOptionsMenu(true);
    }

    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        if (Build.VERSION.SDK_INT >= 21) {
            Uri[] uriArr = null;
            if (i2 != -1 || i != 100) {
                uriArr = null;
            } else if (this.fileChooserCallback == null) {
                return;
            } else {
                if (intent == null || intent.getData() == null) {
                    String str = this.cameraPhotoPath;
                    if (str != null) {
                        uriArr = new Uri[]{Uri.parse(str)};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        uriArr = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            this.fileChooserCallback.onReceiveValue(uriArr);
            this.fileChooserCallback = null;
        } else if (i == 100) {
            if (this.uploadCallback == null) {
                return;
            }
            Uri uri = (intent == null || i2 != -1) ? null : intent.getData();
            this.uploadCallback.onReceiveValue(uri);
            this.uploadCallback = null;
        }
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setRetainInstance(true);
    }

    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        final WebView.HitTestResult hitTestResult = webView.getHitTestResult();
        if (AppUtils.getBooleanSetting(getContext(), "DownloadImage", AppUtils.DEFAULT_DOWNLOAD_IMAGE)) {
            if (hitTestResult.getType() == 5 || hitTestResult.getType() == 8) {
                contextMenu.setHeaderTitle("Download Image From Below");
                contextMenu.add(0, 1, 0, "Save - Download Image").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        String extra = hitTestResult.getExtra();
                        if (URLUtil.isValidUrl(extra)) {
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(extra));
                            request.allowScanningByMediaScanner();
                            if (extra != null) {
                                String str = "/";
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Gobrowser/" + extra.substring(extra.lastIndexOf(str) + 1));
                                request.setNotificationVisibility(1);
                                DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService("download");
                                String str2 = "Download Failed.";
                                if (downloadManager != null) {
                                    downloadManager.enqueue(request);
                                    str2 = "Image Downloaded Successfully.";
                                    Toast.makeText(getActivity(), str2, 1).show();
                                } else {
                                    Toast.makeText(getActivity(), str2, 1).show();
                                }
                            } else {
                                Toast.makeText(getActivity(), "Invalid Url Download Failed.", 1).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), "Sorry.. Something Went Wrong.", 1).show();
                        }
                        return false;
                    }
                });
            }
        } else {
            Toast.makeText(getActivity(), "Enabled download option.", Toast.LENGTH_LONG).show();
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_webview, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
        this.bookmarkItem = menu.findItem(R.id.bookmark_icon);
        if (AppUtils.getBooleanSetting(getActivity(), "homeicon", false)) {
            this.showHomeIcon = Boolean.valueOf(true);
        }
        if (AppUtils.getBooleanSetting(getActivity(), "showrestartapp", false)) {
            this.showRestartIcon = Boolean.valueOf(true);
        }
        if (AppUtils.getBooleanSetting(getActivity(), "enablebookmarklist", false)) {
            this.showBookmarkList = Boolean.valueOf(true);
        }
        updateBookmarkIcon(extraUrl);
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, final Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_web, viewGroup, false);

        this.progressBar = (NumberProgressBar) inflate.findViewById(R.id.progressBar);
        this.accessDeniedText = (TextView) inflate.findViewById(R.id.access_denied);
        this.disabledSiteText = (TextView) inflate.findViewById(R.id.disable_website);
        this.addressField = (EditText) inflate.findViewById(R.id.ed_web_address);
        this.toolbarLayout = (LinearLayout) inflate.findViewById(R.id.linearbar);
        this.backButton = (ImageView) inflate.findViewById(R.id.btn_back);
        this.forwardButton = (ImageView) inflate.findViewById(R.id.btn_forward);
        this.refreshButton = (ImageView) inflate.findViewById(R.id.refresh_settings);

        hostActivity = (WebViewActivity) getActivity();

        tabLayout = hostActivity.tabLayout;
        tabPosition = tabLayout.getSelectedTabPosition();
        int primaryColor = AppUtils.getIntSetting(getContext(), "strPrimaryColor", 0);
        if (primaryColor != 0) {
            this.toolbarLayout.setBackgroundColor(primaryColor);
        } else {
            this.toolbarLayout.setBackgroundColor(Color.parseColor("#125688"));
        }

        this.addressField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (keyEvent.getAction() != 0 || i != 66) {
                    return false;
                }
                hostActivity.enabled = true;
                String obj = addressField.getText().toString();
                if (!obj.equalsIgnoreCase("")) {
                    tabPosition = tabLayout.getSelectedTabPosition();
                    openPage(bundle, addHttpPrefix(obj));
                }
                return true;
            }
        });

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
                if (!AppUtils.isInternetConnected(getActivity())) {
                    Toast.makeText(getActivity(), R.string.toast_nointernet_connection, Toast.LENGTH_LONG).show();
                } else {
                    webView.reload();
                }
            }
        });

        trimInputs();
        this.dbHelper = new DatabaseManager(getActivity());
        this.dbHelper.open();

        if (!AppUtils.getBooleanSetting(getContext(), "showtabs", false)) {
            addressField.setFocusable(false);
        }

        if (!AppUtils.getBooleanSetting(getActivity(), "screen_timeout", false)) {
            getActivity().getWindow().addFlags(128);
        }

        this.blockedUrls = new ArrayList<>();
        if (!AppUtils.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity(), R.string.toast_nointernet_connection, Toast.LENGTH_LONG).show();
        }
        screensaverView = (ImageView) inflate.findViewById(R.id.screensaver);
        webView = (WebView) inflate.findViewById(R.id.activity_main_webview);


        Log.e("loadwebpage", "setupViewPager: " + "www.vendor.example");

        if (getActivity().getIntent().getStringExtra("www.elrenor.net") != null) {
            extraUrl = getActivity().getIntent().getStringExtra("www.elrenor.net");
            getActivity().getIntent().getStringExtra("elrenor");
            subdomainFlag = getActivity().getIntent().getIntExtra("subdomain", 0);
            this.addressField.setText(extraUrl);
            openPage(bundle, extraUrl);
        } else {
            progressBar.setVisibility(View.GONE);
        }

        String str = tag;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("is subdomain enable [");
        stringBuilder.append(subdomainFlag);
        stringBuilder.append("]");
        Log.i(str, stringBuilder.toString());


        getActivity().setProgressBarIndeterminateVisibility(true);
        getActivity().setProgressBarVisibility(true);
        setNetworkListener(this);
        registerNetworkReceiver();
        return inflate;
    }

    public void onDestroy() {
        super.onDestroy();
        if (this.networkReceiver != null) {
            getActivity().unregisterReceiver(this.networkReceiver);
        }
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            getActivity().finish();
            return true;
        } else if (itemId == R.id.bookmark_icon) {
            String str = "links";
            String stringSetting = AppUtils.getStringSetting(getActivity(), str, null);
            String obj = this.addressField.getText().toString();
            if (stringSetting != null) {
                ArrayList arrayList = (ArrayList) new Gson().fromJson(stringSetting, new TypeToken<ArrayList<String>>() {
                }.getType());
                if (arrayList.contains(obj)) {
                    menuItem.setIcon(R.drawable.ic_bookmark_border_black_24dp);
                    arrayList.remove(obj);
                    AppUtils.saveStringSetting(getActivity(), str, new Gson().toJson(arrayList));
                    Toast.makeText(getActivity(), "Bookmark remove", Toast.LENGTH_SHORT).show();
                    // Firebase: remove URL from bookmarks
                    FirebaseSettingsSync.getInstance().removeBookmarkUrl(obj);
                } else {
                    menuItem.setIcon(R.drawable.ic_bookmark_black_24dp);
                    arrayList.add(obj);
                    AppUtils.saveStringSetting(getActivity(), str, new Gson().toJson(arrayList));
                    Toast.makeText(getActivity(), "Bookmark", Toast.LENGTH_SHORT).show();
                    // Firebase: add URL to bookmarks
                    FirebaseSettingsSync.getInstance().addBookmarkUrl(obj);
                }
            } else {
                ArrayList arrayList2 = new ArrayList();
                menuItem.setIcon(R.drawable.ic_bookmark_black_24dp);
                arrayList2.add(obj);
                AppUtils.saveStringSetting(getActivity(), str, new Gson().toJson(arrayList2));
                Toast.makeText(getActivity(), "Bookmark", Toast.LENGTH_SHORT).show();
                // Firebase: add URL to bookmarks
                FirebaseSettingsSync.getInstance().addBookmarkUrl(obj);
            }
            return true;
        } else if (itemId == R.id.home_icon) {
            hostActivity.enabled = true;
            loadPage(extraUrl);
            return true;
        } else if (itemId != R.id.restart_app) {
            return super.onOptionsItemSelected(menuItem);
        } else {

            Intent intent = new Intent(getActivity(), HomeActivity.class);
            intent.addFlags(268468224);
            intent.addFlags(65536);
            intent.addFlags(1140850688);

            startActivity(intent);
            return true;
        }

    }

    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.home_icon);
        MenuItem findItem2 = menu.findItem(R.id.restart_app);
        MenuItem findItem3 = menu.findItem(R.id.bookmark_icon);
        if (this.showHomeIcon.booleanValue()) {
            findItem.setVisible(true);
        } else {
            findItem.setVisible(false);
        }
        if (this.showRestartIcon.booleanValue()) {
            findItem2.setVisible(true);
        } else {
            findItem2.setVisible(false);
        }
        if (this.showBookmarkList.booleanValue()) {
            findItem3.setVisible(true);
        } else {
            findItem3.setVisible(false);
        }
    }

    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        if (i == 10) {
            if (iArr.length <= 0 || iArr[0] != 0) {
                Toast.makeText(getActivity(), getString(R.string.required_permission_denied), Toast.LENGTH_SHORT).show();
            }
        } else if (i != 11) {
            return;
        }
        if (iArr.length <= 0 || iArr[0] != 0) {
            Toast.makeText(getActivity(), getString(R.string.required_permission_denied), Toast.LENGTH_SHORT).show();
        }
    }

    public void onResume() {
        super.onResume();
        restartIdleTimer();
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        webView.saveState(bundle);
    }

    public void onStart() {
        super.onStart();
        current = this;
        swipeDownToolbarEnabled = true;
    }

    public void onStop() {
        super.onStop();
        stopIdleTimer();
        swipeDownToolbarEnabled = false;
    }

    // Called by ToolbarInterceptLayout: a swipe down shows the hidden toolbar for about 3 s.
    public void showToolbar() {
        actionBar.show();
    }

    public void hideToolbar() {
        actionBar.hide();
    }

    public void onViewStateRestored(Bundle bundle) {
        super.onViewStateRestored(bundle);
        webView.restoreState(bundle);
    }

    public String subdomainFromUrl(String str) {
        Matcher matcher = Pattern.compile("^(?:https?:\\/\\/)?(?:[^@\\n]+@)?(?:www\\.)?([^:\\/\\n]+)").matcher(str);
        matcher.find();
        String str2 = "";
        try {
            str2 = matcher.group(1);
            String str3 = tag;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("subDomainFromUrl. Original URL [");
            stringBuilder.append(str);
            stringBuilder.append("]");
            Log.i(str3, stringBuilder.toString());
            String str4 = tag;
            StringBuilder stringBuilder2 = new StringBuilder();
            stringBuilder2.append("subDomainFromUrl. Subdomain [");
            stringBuilder2.append(str2);
            stringBuilder2.append("]");
            Log.i(str4, stringBuilder2.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str2;
    }

    String imageUrl = "";

    public void loadDeniedPage(String str, String str2, String str3) {
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        Query imgRef = root.child(str3).child(str + "-" + str2).child("Setting").child("denied_page").child("accessDeniedImage");

        Query txtRef = root.child(str3).child(str + "-" + str2).child("Setting").child("denied_page");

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
                if (post != null && post.getAccessDeniedTitle() != null && post.getAccessDeniedMessage() != null) {
                    msg1 = post.getAccessDeniedTitle();
                    msg = post.getAccessDeniedMessage();

                }

                accessDeniedText.setText(msg1);
                disabledSiteText.setText(msg);
            }
        });

    }

    public void loadPage(String str) {
        if (str.startsWith("mailto:") || str.startsWith("tel:")) {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(str)));
            return;
        }
        this.progressBar.setProgress(0);
        this.progressBar.setVisibility(View.VISIBLE);
        this.webSettings = webView.getSettings();
        this.webSettings.setJavaScriptEnabled(true);
        this.webSettings.setAppCacheMaxSize(5242880L);
        this.webSettings.setAppCachePath(getActivity().getCacheDir().getAbsolutePath());
        this.webSettings.setAllowFileAccess(true);
        this.webSettings.setAppCacheEnabled(true);
        this.webSettings.setCacheMode(-1);
        this.webSettings.setGeolocationEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
            this.webSettings.setMixedContentMode(0);
            webView.setLayerType(2, null);
        } else if (Build.VERSION.SDK_INT >= 19) {
            webView.setLayerType(2, null);
        } else if (Build.VERSION.SDK_INT < 19) {
            webView.setLayerType(1, null);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            public void onGeolocationPermissionsShowPrompt(String str, GeolocationPermissions.Callback callback) {
                if (locationEnabled == 1) {
                    callback.invoke(str, true, false);
                }
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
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

            public void onProgressChanged(WebView webView, int i) {
                if (getActivity() != null) {
                    getActivity().setProgress(i * 100);
                    progressBar.setProgress(i);
                    getActivity().setProgressBarVisibility(true);
                    if (i == 100) {
                        getActivity().setProgressBarIndeterminateVisibility(false);
                        getActivity().setProgressBarVisibility(false);
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
                ValueCallback<Uri[]> valueCallback2 = fileChooserCallback;
                if (valueCallback2 != null) {
                    valueCallback2.onReceiveValue(null);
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
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("file:");
                        stringBuilder.append(file.getAbsolutePath());
                        cameraPhotoPath = stringBuilder.toString();
                        intent.putExtra("output", Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(getActivity(), "net.elrenor.gobrowserkiosklockdown.provider", file) : Uri.fromFile(file));
                    } else {
                        intent = null;
                    }
                }
                Intent intent2 = new Intent("android.intent.action.GET_CONTENT");
                intent2.addCategory("android.intent.category.OPENABLE");
                intent2.setType("*/*");
                Intent[] intentArr = intent != null ? new Intent[]{intent} : new Intent[0];
                Intent intent3 = new Intent("android.intent.action.CHOOSER");
                intent3.putExtra("android.intent.extra.INTENT", intent2);
                intent3.putExtra("android.intent.extra.TITLE", "File Chooser");
                intent3.putExtra("android.intent.extra.INITIAL_INTENTS", intentArr);
                startActivityForResult(intent3, 100);
                return true;
            }
        });
        if (AppUtils.getBooleanSetting(getContext(), "downloadpdf", AppUtils.DEFAULT_DOWNLOAD_PDF)) {
            webView.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView webView, String str) {
                    if (str.endsWith(".pdf")) {
                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(str)));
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

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                backButton.setEnabled(webView.canGoBack());
                forwardButton.setEnabled(webView.canGoForward());

                String titletxt = view.getTitle();
                if (!titletxt.equalsIgnoreCase("")) {
                    TextView tab = (TextView) tabLayout.getTabAt(tabPosition).getCustomView().findViewById(0);
                    tab.setText(titletxt);
                    addressField.setText(view.getUrl());
                }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                String titletxt = view.getTitle();
                if (!titletxt.equalsIgnoreCase("")) {
                    TextView tab = (TextView) tabLayout.getTabAt(tabPosition).getCustomView().findViewById(0);
                    tab.setText(titletxt);
                }

                String str = tag;
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("onPageStarted [");
                stringBuilder.append(url);
                stringBuilder.append("]");
                Log.i(str, stringBuilder.toString());
            }

            public void onReceivedError(WebView webView, int i, String str, String str2) {
                super.onReceivedError(webView, i, str, str2);
            }

            public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String str, String str2) {
                showAuthDialog(getActivity(), webView, httpAuthHandler);
            }

            public void onReceivedSslError(WebView webView, final SslErrorHandler sslErrorHandler, SslError sslError) {
                try {
                    Log.i("CHECK", "onReceivedSslError");
                    androidx.appcompat.app.AlertDialog create = new androidx.appcompat.app.AlertDialog.Builder(getActivity()).create();
                    String str = "Certificate error.";
                    switch (sslError.getPrimaryError()) {
                        case 0:
                            str = "The certificate is not yet valid.";
                            break;
                        case 1:
                            str = "The certificate has expired.";
                            break;
                        case 2:
                            str = "The certificate Hostname mismatch.";
                            break;
                        case 3:
                            str = "The certificate authority is not trusted.";
                            break;
                    }
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(str);
                    stringBuilder.append(" Page will not displayed. Please Check the Page url.");
                    str = stringBuilder.toString();
                    create.setTitle("SSL Certificate Error");
                    create.setMessage(str);
                    create.setButton(-1, "Proceed", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            sslErrorHandler.proceed();
                        }
                    });
                    create.setButton(-2, "Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            sslErrorHandler.cancel();
                        }
                    });
                    create.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public boolean shouldOverrideUrlLoading(WebView webView, String str) {
                if (isBlocked(str)) {
                    showAccessDenied();
                    return true;
                }
                if (str.endsWith(".pdf") && AppUtils.getBooleanSetting(getContext(), "downloadpdf", AppUtils.DEFAULT_DOWNLOAD_PDF)) {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse(str)));
                    return true;
                }

                if (subdomainFlag != 1) {
                    Log.i("WebViewActivity", "shouldOverrideUrlLoading: " + extraUrl);
                    String subdomainFromUrl = subdomainFromUrl(extraUrl);
                    if (str.contains(subdomainFromUrl)) {
                        if (str.contains(extraUrl)) {
                            hostActivity.enabled = true;
                            loadPage(str);
                            return true;
                        } else {
                            showAccessDenied();
                            return true;
                        }
                    } else {
                        loadPage(str);
                        return false;
                    }
                }

                loadPage(str);
                return false;
            }
        });

        if (hostActivity.enabled) {
            webView.loadUrl(str);
            hostActivity.enabled = false;
        } else {
            progressBar.setVisibility(View.GONE);
        }

    }

}
