/*
 * Runs the kiosk home screen: a grid of allowed websites over a configurable wallpaper, with a
 * hidden tap gesture that opens an admin password dialog leading to settings or to leaving
 * lockdown. onCreate binds and starts the lock monitor service, registers receivers for licence
 * expiry, connectivity, battery and grid refresh, and starts Firebase listeners that push device
 * state up and pull the admin password and peripheral settings down. Licence state lives in shared
 * settings keys such as upgrade_status, activation_code, activation_expire_date and
 * suport_plan_expire. The Volley activation requests write those keys, and the expiry receivers
 * and onResume read them to choose which dialog to show. Many views and helpers are static fields
 * that onCreate fills, so the static methods here work only after an instance has been created.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.elrenor.gobrowserkiosklockdown.customview.CustomDialogClass;
import net.elrenor.gobrowserkiosklockdown.customview.TouchyGridView;
import net.elrenor.gobrowserkiosklockdown.customview.ToolbarInterceptLayout;
import net.elrenor.gobrowserkiosklockdown.database.DatabaseManager;
import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;
import net.elrenor.gobrowserkiosklockdown.firebase.UsageMonitor;
import net.elrenor.gobrowserkiosklockdown.pojo.DeviceDetails;
import net.elrenor.gobrowserkiosklockdown.pojo.ResponseBean;
import net.elrenor.gobrowserkiosklockdown.pojo.WebsiteNames;
import net.elrenor.gobrowserkiosklockdown.receiver.AdminReceiver;
import net.elrenor.gobrowserkiosklockdown.receiver.BlockListener;
import net.elrenor.gobrowserkiosklockdown.receiver.HomeButtonWatcher;
import net.elrenor.gobrowserkiosklockdown.receiver.SendDeviceDetails;
import net.elrenor.gobrowserkiosklockdown.receiver.ShutdownReceiver;
import net.elrenor.gobrowserkiosklockdown.receiver.UpdatePassword;
import net.elrenor.gobrowserkiosklockdown.receiver.UpdatePeripheralReceiver;
import net.elrenor.gobrowserkiosklockdown.receiver.WifiStateReceiver;
import net.elrenor.gobrowserkiosklockdown.services.CheckExpireService;
import net.elrenor.gobrowserkiosklockdown.services.ExpService;
import net.elrenor.gobrowserkiosklockdown.services.ExpServiceSingleURL;
import net.elrenor.gobrowserkiosklockdown.services.GPSTracker;
import net.elrenor.gobrowserkiosklockdown.services.MonitorLockService;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.LauncherUtil;
import net.elrenor.gobrowserkiosklockdown.util.PreferenceStore;
import net.elrenor.gobrowserkiosklockdown.util.ThemeManager;

/**
 * Serves as the lock callback for MonitorLockService, the grid's item and empty-area click
 * listener, the click listener for the two licence buttons, and the sink for BlockListener events;
 * each role is wired up in onCreate or registerReceivers.
 */
public class HomeActivity extends AppCompatActivity implements MonitorLockService.LockCallback,
        AdapterView.OnItemClickListener, TouchyGridView.OnNoItemClickListener, View.OnClickListener, BlockListener.BlockEvents {
    /**
     * Holds the usage-access check that onResume runs on API 21 and later; when it is false and
     * the setting under the key "false" is not set, the usage access dialog is shown.
     */
    public static boolean overlayPermissionGranted;
    /**
     * Created and shown in onStart when the device is not upgraded and
     * CustomDialogClass.promptEnabled is false; showTrialExpiredDialog dismisses it when
     * promptEnabled is true.
     */
    public static CustomDialogClass customDialog;
    /**
     * One-shot flag read by onResume: when true it is reset, ExpServiceSingleURL is stopped if
     * running, and the single-URL upgrade prompt is shown once.
     */
    public static boolean showSingleUrlDialog;
    public static Menu optionsMenu;
    /**
     * Last battery level written to Firebase by batteryReceiver; a write is skipped while the
     * level is unchanged. Being static, it keeps its value across instances in the same process
     * and starts at 0.
     */
    public static int lastBatteryLevel;
    public static WebsiteGridAdapter appAdapter;
    /**
     * Map key for each bookmark entry that onOptionsItemSelected appends to bookmarks.
     */
    public static String linkKey = "link";
    public static String logTag = "data";
    /**
     * Local database holding the admin password and website data; onCreate opens it,
     * refreshAppGrid reopens it if closed, and applyAdminPassword opens one lazily when this is
     * still null.
     */
    public static DatabaseManager websiteStore;
    /**
     * The strip that updateOverlay adds across the top of the screen; it is null before the first
     * add and after the overlay has been hidden.
     */
    static ToolbarInterceptLayout overlayView;
    /**
     * Layout for overlayView, rebuilt on each updateOverlay call and cleared when the overlay is
     * hidden.
     */
    public static WindowManager.LayoutParams overlayParams;
    public static WindowManager windowManager;
    public static TouchyGridView appsGrid;
    /**
     * Set to this activity in onCreate, not to the application context, so receivers, dialogs and
     * static helpers that use it hold the activity.
     */
    static Context appContext;
    public static ImageView backgroundImage;
    public static LinearLayout settingHintLayout;
    public static Button activationButton, upgradeButton;
    public static ActionBar actionBar;
    /**
     * Same object as this, set in onCreate; the dialog builders use it for inflation and as the
     * dialog context.
     */
    HomeActivity self;
    /**
     * Progress dialog that activateDevice shows before queueing its request; both Volley callbacks
     * dismiss it.
     */
    ProgressDialog loadingDialog;
    ListView bookmarkList;
    ArrayList<HashMap<String, String>> bookmarks;
    Handler handler;
    /**
     * "1" when the password dialog was opened from the exit menu item, "0" otherwise; after a
     * correct password it decides between the exit dialog and settings. countTap and onResume
     * reset it to "0".
     */
    public String exitRequested = "0";
    /**
     * When true, updateOverlay removes the top strip and clears its fields instead of adding a new
     * one.
     */
    boolean overlayHidden = false;
    /**
     * Guard against launching a second screen from a double tap: each launcher sets it false
     * before starting an activity, and onResume sets it back to true.
     */
    boolean clickEnabled = true;
    /**
     * Taps counted inside the current window by countTap; onKeyDown also increments it on Back and
     * resets it at 4, so Back presses and screen taps share this counter.
     */
    int tapCount = 0;
    /**
     * Firebase instance token cached here and stored under the device_token setting; it becomes ""
     * when the library has none yet.
     */
    String deviceToken = "";
    HomeButtonWatcher homeButtonWatcher;
    /**
     * The "app_setting" preferences file; it holds the exit flag that showExitDialog sets and that
     * onCreate, updateOverlay and onResume check.
     */
    private SharedPreferences appSettings;
    /**
     * Start time in milliseconds of the current tap window; 0 means no window has started yet. It
     * only moves when a new window starts, not on every tap.
     */
    private long lastTapTime = 0;
    private AlertDialog passwordDialog;
    private AlertDialog expiryDialog;
    private AlertDialog trialExpiredDialog;
    private AlertDialog supportExpiredDialog;
    /**
     * Bound lock monitor service; null until onServiceConnected runs and again after the service
     * disconnects, so onResume checks it before use.
     */
    private MonitorLockService monitorService;
    private ShutdownReceiver shutdownReceiver = new ShutdownReceiver();
    private BlockListener networkListener = new BlockListener();
    /**
     * On connect it registers this activity as the lock callback and starts the service's timer;
     * onResume re-registers the listener when the service is already bound.
     */
    private ServiceConnection monitorConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder returned by MonitorLockService is its LockBinder, which hands back the
            // service instance itself.
            monitorService = ((MonitorLockService.LockBinder) binder).getService();
            monitorService.setListener(HomeActivity.this);
            monitorService.startTimer();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            monitorService = null;
        }
    };
    private WifiStateReceiver connectivityReceiver = new WifiStateReceiver();
    /**
     * On the expiry_process broadcast, which checkActivation sends when a licence is valid but not
     * subscribed, this acts only if the trial-expired dialog is showing: it dismisses it, redraws
     * the background and restarts ExpService when an expiry date is stored.
     */
    private BroadcastReceiver expiryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("expiry_process")) {
                if (trialExpiredDialog != null && trialExpiredDialog.isShowing()) {
                    trialExpiredDialog.dismiss();
                    refreshBackground();
                    try {
                        String strExpDate = AppUtils.getStringSetting(getApplicationContext(), "activation_expire_date", "");
                        // An empty or missing date means there is no expiry to watch, so
                        // ExpService is not started.
                        if (strExpDate != null && !strExpDate.trim().isEmpty()) {
                            Intent expIntent = new Intent(appContext, ExpService.class);
                            startService(expIntent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    /**
     * Handles the trial_nearto_expire broadcast, whose expiry_day extra is either day_before or
     * expire_day. Offline, the warning dialog is shown at once; online, checkActivation asks the
     * server first and shows the dialog only if the server's date is still inside the warning
     * range or past.
     */
    private BroadcastReceiver trialNearExpiryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("trial_nearto_expire")) {
                if (intent.getStringExtra("expiry_day").equalsIgnoreCase("day_before")) {
                    String expMsg = getString(R.string.license_near_to_expired);
                    if (!AppUtils.isInternetConnected(getApplicationContext())) {
                        expiryDialog = createExpiryDialog(HomeActivity.this, expMsg, getResources().getDrawable(R.drawable.ic_notification));
                        expiryDialog.setCanceledOnTouchOutside(false);
                        expiryDialog.show();
                    } else {
                        checkActivation(false, expMsg, getResources().getDrawable(R.drawable.ic_notification));
                    }
                } else if (intent.getStringExtra("expiry_day").equalsIgnoreCase("expire_day")) {
                    String expMsg = getString(R.string.license_is_expired);
                    if (!AppUtils.isInternetConnected(getApplicationContext())) {
                        // Dismisses the earlier day-before warning so the expired dialog does not
                        // stack on top of it.
                        if (expiryDialog != null && expiryDialog.isShowing())
                            expiryDialog.dismiss();
                        expiryDialog = createExpiryDialog(HomeActivity.this, expMsg, getResources().getDrawable(R.drawable.license_expired));
                        expiryDialog.setCanceledOnTouchOutside(false);
                        expiryDialog.show();
                        // If single-URL mode is on, the mode is turned off and the web view
                        // closed; setExpDialogSingleUrl(true) makes the expiry dialog's OK button
                        // turn the mode back on and restart it.
                        if (AppUtils.getBooleanSetting(appContext, "singleurlmode", false)) {
                            PreferenceStore.getInstance(appContext).setExpDialogSingleUrl(true);
                            AppUtils.saveBooleanSetting(appContext, "singleurlmode", false);
                            Activity activity = WebViewActivity.instance;
                            if (activity != null) {
                                activity.finish();
                            }
                        }
                    } else {
                        checkActivation(false, expMsg, getResources().getDrawable(R.drawable.license_expired));
                    }
                }
            }
        }
    };
    /**
     * Handles the trial_expire broadcast: the stored expiry date is cleared, then single-URL mode
     * is left by restarting this activity in a fresh task, or else the trial-expired dialog is
     * shown. ExpService is stopped in both cases.
     */
    private BroadcastReceiver trialExpiredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("trial_expire")) {
                PreferenceStore.getInstance(getApplicationContext()).setExpiryDate(0);
                if (AppUtils.getBooleanSetting(appContext, "singleurlmode", false)) {
                    AppUtils.saveBooleanSetting(appContext, "singleurlmode", false);
                    if (isServiceRunning(ExpService.class))
                        stopService(new Intent(appContext, ExpService.class));
                    Intent i = new Intent(getApplicationContext(), HomeActivity.class);
                    // NEW_TASK together with CLEAR_TASK replaces the whole task, so the web view
                    // that sat above the home screen is removed as well.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    appContext.startActivity(i);
                } else {
                    showTrialExpiredDialog();
                }

                //Stop Running Service if exist
                if (isServiceRunning(ExpService.class))
                    stopService(new Intent(appContext, ExpService.class));

            }
        }
    };
    /**
     * Pushes the battery percentage to Firebase under activation code, then device id joined to
     * the Wi-Fi MAC with "-", then device_details. It writes only when the exit flag is clear,
     * boot has completed, upgrade_status is "1", is_subscribe is 1, and the support plan is
     * neither expired nor pending.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                    boolean exit = appSettings.getBoolean(getString(R.string.pref_keyvalue_exit), false);
                    boolean isBootStarted = PreferenceStore.getInstance(context).isBootCompleted();
                    if (!exit && isBootStarted) {
                        if (AppUtils.getStringSetting(getApplicationContext(), "upgrade_status", "0").equalsIgnoreCase("1")) {
                            if (AppUtils.getIntSetting(getApplicationContext(), "is_subscribe", 0) == 1) {
                                if (!AppUtils.getBooleanSetting(getApplicationContext(), "suport_plan_expire", false)) {
                                    if (!AppUtils.getBooleanSetting(getApplicationContext(), "support_plan_expire_pending", false)) {
                                        // ACTION_BATTERY_CHANGED is a sticky broadcast, so
                                        // registering delivers the current level at once. Example:
                                        // lastBatteryLevel 80 and level 79 writes 79 and stores
                                        // it; a second 79 is skipped. The level defaults to 0 when
                                        // the extra is missing.
                                        int level = intent.getIntExtra("level", 0);
                                        if (lastBatteryLevel != level) {
                                            String code = AppUtils.getStringSetting(context, "activation_code", "");
                                            if (code != null && !code.trim().isEmpty()) {
                                                String imei_no = AppUtils.getDeviceId(context);
                                                String mac = AppUtils.getWlanMacAddress();
                                                if (imei_no != null && !imei_no.trim().isEmpty()) {
                                                    // Both the activation code and the device id must be
                                                    // non-empty before a path is built; an empty code or
                                                    // id skips the write.
                                                    DatabaseReference firebaseRoot = FirebaseDatabase.getInstance().getReference(code).child(imei_no + "-" + mac).child("device_details");
                                                    firebaseRoot.child("batteryPercentage").setValue(level);
                                                    firebaseRoot.child("date").setValue(AppUtils.getCurrentTime());

                                                    lastBatteryLevel = level;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Rebuilds the grid when refresh_ui_after_add_remove arrives; startCloudSync sends it after
     * every peripheral setting change.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("refresh_ui_after_add_remove")) {
                refreshAppGrid();
            }
        }
    };

    /**
     * Each receiver registered here is unregistered in unregisterReceivers, so the two must be
     * called once each and in pairs. The last step gives this activity to BlockListener through
     * its static listener field before BlockListener is registered for connectivity changes.
     */
    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SHUTDOWN);
        this.registerReceiver(shutdownReceiver, intentFilter);

        IntentFilter filter = new IntentFilter();
        filter.addAction("trial_expire");

        this.registerReceiver(trialExpiredReceiver, filter);

        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("expiry_process");
        registerReceiver(expiryReceiver, intentFilter2);


        IntentFilter connectFilter = new IntentFilter();
        connectFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connectFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(connectivityReceiver, connectFilter);


        IntentFilter nearToExpireFilter = new IntentFilter();
        nearToExpireFilter.addAction("trial_nearto_expire");
        this.registerReceiver(trialNearExpiryReceiver, nearToExpireFilter);

        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        this.registerReceiver(batteryReceiver, batteryFilter);

        IntentFilter refreshFilter = new IntentFilter();
        refreshFilter.addAction("refresh_ui_after_add_remove");
        this.registerReceiver(refreshReceiver, refreshFilter);

        // The listener is set before registering so the first connectivity broadcast already finds
        // this activity.
        BlockListener.listener = this;
        registerReceiver(networkListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Removes the top strip only if it exists and is attached to a window, which a non-null window
     * token shows; it returns true only when removeView succeeded. overlayView itself is left set.
     */
    public static boolean removeOverlayView(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(WINDOW_SERVICE);
        boolean result = false;
        if (overlayView != null) {
            if (overlayView.getWindowToken() != null) {
                try {
                    Log.i(logTag, "resetNavigationDrawerPullDown - Successful");
                    wm.removeView(overlayView);
                    result = true;
                } catch (IllegalArgumentException e) {
                    Log.i(logTag, "resetNavigationDrawerPullDown - failed - view not found");
                }
            }
        }

        return result;
    }

    /**
     * Delivery is by class: setClass makes the broadcast explicit, so only UpdatePassword in this
     * package receives it, carrying the new password in the PASSWORD extra.
     */
    public static void sendPasswordUpdate(Context context, String password) {
        Intent i = new Intent("net.elrenor.enterprisedevicekiosklockdown.UPDATE_PASSWORD");
        i.setClass(context, UpdatePassword.class);
        i.putExtra("PASSWORD", password);
        context.sendBroadcast(i);

    }

    /**
     * Explicit broadcast to SendDeviceDetails; it carries no extras, so the receiver must read
     * what it needs itself.
     */
    public static void sendDeviceDetails(Context context) {
        Intent i = new Intent("net.elrenor.gobrowserkiosklockdown.DEVICE_DETAILS");
        i.setClass(context, SendDeviceDetails.class);
        context.sendBroadcast(i);

    }

    /**
     * Explicit broadcast to UpdatePeripheralReceiver with no extras.
     */
    public static void sendPeripheralSettings(Context context) {
        Intent i = new Intent("net.elrenor.gobrowserkiosklockdown.PERIPHERAL_SETTINGS");
        i.setClass(context, UpdatePeripheralReceiver.class);
        context.sendBroadcast(i);
    }

    /**
     * Posts its work to the UI thread so it can be called from anywhere. With upgrade_status "0"
     * it shows the default drawable centered. With "1" it hides both licence buttons and follows
     * select_setting: no_wallpaper hides the image, system_wallpaper shows the device wallpaper,
     * set_wallpaper loads image_url through Glide. Any other value leaves the image as it was.
     */
    private void refreshBackground() {

        HomeActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                String upgrade_status = AppUtils.getStringSetting(getApplicationContext(), "upgrade_status", "0");
                if (upgrade_status.equalsIgnoreCase("0")) {
                    String mDrawableName = "@drawable/" + "ic_default";
                    // The default drawable is looked up by its resource name at run time rather
                    // than through a constant.
                    int resID = getResources().getIdentifier(mDrawableName, null, getPackageName());
                    Drawable drawable = getResources().getDrawable(resID);

                    backgroundImage.setVisibility(View.VISIBLE);

                    backgroundImage.setImageDrawable(drawable);

                    backgroundImage.setScaleType(ImageView.ScaleType.CENTER);
                } else if (upgrade_status.equalsIgnoreCase("1")) {
                    activationButton.setVisibility(View.GONE);
                    upgradeButton.setVisibility(View.GONE);

                    if (AppUtils.getStringSetting(getApplicationContext(), "select_setting", "").equalsIgnoreCase("no_wallpaper")) {
                        backgroundImage.setVisibility(View.GONE);
                    } else if (AppUtils.getStringSetting(getApplicationContext(), "select_setting", "").equalsIgnoreCase("system_wallpaper")) {
                        final Drawable wallpaperDrawable = WallpaperManager.getInstance(getApplicationContext()).getDrawable();
                        backgroundImage.setVisibility(View.VISIBLE);
                        // The wallpaper drawable is read now but set on the next pass of the
                        // view's message queue.
                        backgroundImage.post(new Runnable() {
                            @Override
                            public void run() {
                                backgroundImage.setImageDrawable(wallpaperDrawable);
                            }
                        });
                        // fill_type "Center" draws the image at its own size in the middle; any
                        // other value, including empty, stretches it with FIT_XY to fill the view.
                        if (AppUtils.getStringSetting(getApplicationContext(), "fill_type", "").equalsIgnoreCase("Center")) {
                            backgroundImage.setVisibility(View.VISIBLE);
                            backgroundImage.setScaleType(ImageView.ScaleType.CENTER);
                        } else {
                            backgroundImage.setVisibility(View.VISIBLE);
                            backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        }

                    } else if (AppUtils.getStringSetting(getApplicationContext(), "select_setting", "").equalsIgnoreCase("set_wallpaper")) {
                        backgroundImage.setVisibility(View.VISIBLE);

                        com.bumptech.glide.Glide.with(HomeActivity.this)
                                .load(AppUtils.getStringSetting(HomeActivity.this, "image_url", "")).into(backgroundImage);

                        if (AppUtils.getStringSetting(getApplicationContext(), "fill_type", "").equalsIgnoreCase("Center")) {
                            backgroundImage.setVisibility(View.VISIBLE);
                            backgroundImage.setScaleType(ImageView.ScaleType.CENTER);
                        } else {
                            backgroundImage.setVisibility(View.VISIBLE);
                            backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        }

                    }
                }
            }
        });
    }

    /**
     * Uses the application context to obtain WifiManager, so no activity is held; when the service
     * is missing the call is skipped.
     */
    public static void setWifiEnabled(boolean enabled, Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null)
            wifiManager.setWifiEnabled(enabled);
    }

    /**
     * Unregisters all receiver that were initialized in registerReceivers()
     */
    private void unregisterReceivers() {
        if (shutdownReceiver != null)
            unregisterReceiver(shutdownReceiver);
        if (connectivityReceiver != null)
            unregisterReceiver(connectivityReceiver);
        if (expiryReceiver != null)
            unregisterReceiver(expiryReceiver);
        if (trialExpiredReceiver != null)
            unregisterReceiver(trialExpiredReceiver);
        if (trialNearExpiryReceiver != null)
            unregisterReceiver(trialNearExpiryReceiver);
        if (batteryReceiver != null)
            unregisterReceiver(batteryReceiver);
        if (refreshReceiver != null)
            unregisterReceiver(refreshReceiver);
        if (networkListener != null)
            unregisterReceiver(networkListener);
    }

    // Counts taps inside the given time window; the password dialog opens once the configured count is reached
    private void countTap(int delay) {
        Log.d(logTag, "Tapcount timer [" + delay + " ]");
        long currTime = System.currentTimeMillis();
        // A first tap, or one arriving after the window has run out, starts a fresh window at this
        // tap's time.
        if (lastTapTime == 0 || (currTime - lastTapTime) > delay) {
            if (lastTapTime == 0) {
                Log.d(logTag, "New time initialized");
            } else if ((currTime - lastTapTime) > delay) {
                Log.d(logTag, "timer went off! [" + (currTime - lastTapTime) + "]");
            }

            lastTapTime = currTime;
            tapCount = 1;
        } else {
            tapCount++;
            Log.d(logTag, "time [" + currTime + "]");
            Log.d(logTag, "tap count[" + tapCount + "]");
        }

        // The target count is read fresh on every tap and matched exactly; on a match the counter
        // resets to 0 while lastTapTime stays, so further taps inside the same window start
        // counting again from 1.
        if (tapCount == AppUtils.getIntSetting(getApplicationContext(), "blocked_status", 5)) {
            tapCount = 0;
            Log.i(logTag, "timer went off! [" + (currTime - lastTapTime) + "]");
            Log.i(logTag, "successful - tap in allowed duration!");
            // Gesture-opened dialogs always lead to settings, never to exit.
            exitRequested = "0";
            showPasswordDialog();
        }
    }

    /**
     * Applies the shared theme resource and then tints the status bar and action bar; actionBar
     * must already hold the current support action bar, which onResume sets just before calling
     * this.
     */
    private void applyTheme() {
        setTheme(AppUtils.APP_THEME_RES);
        ThemeManager themeManager = new ThemeManager(this);
        ThemeManager.applyStatusBarColor(getWindow(), actionBar);
    }

    /**
     * Runs only after boot has completed. Under activation code, then device id with MAC, it keeps
     * the node synced, listens for admin password and device status changes, reads the current
     * admin password once, and listens for peripheral setting changes. It then builds a GPS
     * tracker that pushes coordinates. Each call attaches new listeners and nothing here removes
     * them.
     */
    public static void startCloudSync(final Context context) {
        if (PreferenceStore.getInstance(context).isBootCompleted()) {
            String activationCode = AppUtils.getStringSetting(context, "activation_code", "");

            if (activationCode != null && !activationCode.trim().isEmpty()) {
                String macAdd = AppUtils.getWlanMacAddress();
                String imei_no = AppUtils.getDeviceIdWithMac(context);
                if (imei_no != null && !imei_no.trim().isEmpty()) {

                    // This path uses getDeviceIdWithMac, while the battery, location and network
                    // writers join getDeviceId and the MAC with "-" themselves.
                    DatabaseReference firebaseRoot = FirebaseDatabase.getInstance().getReference(activationCode).child(imei_no);
                    firebaseRoot.keepSynced(true);

                    final DatabaseReference finalDeviceDetails = firebaseRoot.child("device_details");
                    finalDeviceDetails.addChildEventListener(new ChildEventListener() {

                        @Override
                        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                        }

                        @Override
                        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                            try {
                                String key = dataSnapshot.getKey();
                                // onChildChanged fires only for changes after the first load and
                                // onChildAdded is left empty, so the value present at start is
                                // handled by the single read below.
                                if (key.equalsIgnoreCase("adminPassword")) {
                                    String strAdminPasswordTempPending = dataSnapshot.getValue().toString();
                                    if (strAdminPasswordTempPending != null && !strAdminPasswordTempPending.trim().isEmpty()) {
                                        applyAdminPassword(strAdminPasswordTempPending, context);
                                        // The password is echoed to adminPendingPassword, a
                                        // separate child; its own change event matches neither
                                        // branch here, so it does not loop.
                                        finalDeviceDetails.child("adminPendingPassword").setValue(strAdminPasswordTempPending);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                String key = dataSnapshot.getKey();
                                if (key.equalsIgnoreCase("deviceStatus")) {
                                    String strAdminPasswordTempPending = dataSnapshot.getValue().toString();
                                    // Resets an "Offline" status to "Online"; the resulting change
                                    // event carries "Online" and matches nothing, which ends the
                                    // cycle.
                                    if (strAdminPasswordTempPending.equals("Offline")) {
                                        finalDeviceDetails.child("deviceStatus").setValue("Online");

                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }

                        @Override
                        public void onChildRemoved(DataSnapshot dataSnapshot) {
                        }

                        @Override
                        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                    firebaseRoot.child("device_details").child("adminPassword").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Single read of the stored admin password at start; null or blank
                            // values are ignored, otherwise it is applied locally and echoed like
                            // the change path above.
                            String strAdminPasswordTempPending = dataSnapshot.getValue(String.class);
                            if (strAdminPasswordTempPending != null && !strAdminPasswordTempPending.trim().isEmpty()) {
                                applyAdminPassword(strAdminPasswordTempPending, context);
                                finalDeviceDetails.child("adminPendingPassword").setValue(strAdminPasswordTempPending);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });


                    // Peripheral settings are read only on change; values already present at start
                    // are not applied by this listener.
                    DatabaseReference dbRoot2 = firebaseRoot.child("peripheral_settings");

                    dbRoot2.addChildEventListener(new ChildEventListener() {

                        @Override
                        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                        }

                        @Override
                        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                            String key = dataSnapshot.getKey();
                            if (key.equalsIgnoreCase("wifiSettings")) {
                                // The three boolean switches are saved under setting names that
                                // contain spaces, which other code must read with exactly these
                                // names.
                                boolean boolValue2 = dataSnapshot.getValue(Boolean.class);
                                AppUtils.saveBooleanSetting(context, "Wifi Setting", boolValue2);
                            } else if (key.equalsIgnoreCase("bluetoothSettings")) {
                                boolean boolValue2 = dataSnapshot.getValue(Boolean.class);
                                AppUtils.saveBooleanSetting(context, "Bluetooth Setting", boolValue2);
                            } else if (key.equalsIgnoreCase("mobileDataSettings")) {
                                boolean boolValue2 = dataSnapshot.getValue(Boolean.class);
                                AppUtils.saveBooleanSetting(context, "Mobile Data Setting", boolValue2);
                            } else if (key.equalsIgnoreCase("wifiStatus")) {
                                // The status string is stored first, then compared with the
                                // always-on, always-off and don't-care string resources;
                                // don't-care leaves Wi-Fi as it is, and unknown strings change
                                // nothing.
                                String strWifiStatus = dataSnapshot.getValue(String.class);
                                PreferenceStore.getInstance(context).setWifiStatus(strWifiStatus);

                                if (strWifiStatus.equalsIgnoreCase(context.
                                        getString(R.string.pref_summary_always_on))) {
                                    setWifiEnabled(true, context);
                                } else if (strWifiStatus.equalsIgnoreCase(context.
                                        getString(R.string.pref_summary_always_off))) {
                                    setWifiEnabled(false, context);
                                } else if (strWifiStatus.equalsIgnoreCase(context.
                                        getString(R.string.pref_summary_dont_care))) {

                                }
                            } else if (key.equalsIgnoreCase("bluetoothStatus")) {
                                String strBluetoothStatus = dataSnapshot.getValue(String.class);

                                final boolean BLUETOOTH;

                                try {

                                    // A device without Bluetooth gives a null adapter; the
                                    // resulting exception is caught before the status is saved, so
                                    // nothing is stored or switched.
                                    BluetoothAdapter bluetoothadapter = BluetoothAdapter.getDefaultAdapter();
                                    BLUETOOTH = bluetoothadapter.isEnabled();

                                    PreferenceStore.getInstance(context).setBluetoothStatus(strBluetoothStatus);
                                    if (strBluetoothStatus.equalsIgnoreCase(context.
                                            getString(R.string.pref_summary_always_on))) {
                                        // The adapter is switched only when its state differs from
                                        // the requested one, so a repeated "always on" leaves an
                                        // enabled adapter alone.
                                        if (!BLUETOOTH) {
                                            bluetoothadapter.enable();
                                        }

                                    } else if (strBluetoothStatus.equalsIgnoreCase(context.
                                            getString(R.string.pref_summary_always_off))) {
                                        if (BLUETOOTH) {
                                            bluetoothadapter.disable();
                                        }

                                    } else if (strBluetoothStatus.equalsIgnoreCase(context.
                                            getString(R.string.pref_summary_dont_care))) {

                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                            }

                            // Sent after every peripheral child change, including keys that match
                            // no branch, so refreshReceiver rebuilds the grid each time.
                            Intent refreshIntent = new Intent();
                            refreshIntent.setAction("refresh_ui_after_add_remove");
                            context.sendBroadcast(refreshIntent);

                        }

                        @Override
                        public void onChildRemoved(DataSnapshot dataSnapshot) {
                        }

                        @Override
                        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            }
            // The tracker is built whether or not an activation code exists and is not kept in a
            // field; its onLocationChanged override carries the upload.
            GPSTracker gps = new GPSTracker(context) {
                @Override
                public void onLocationChanged(Location location) {
                    super.onLocationChanged(location);
                    // Location writes need boot completed, is_subscribe 1, no expired or pending
                    // support plan, and a non-empty activation code and device id; each fix writes
                    // latitude, longitude and a timestamp.
                    if (PreferenceStore.getInstance(context).isBootCompleted()) {
                        if (AppUtils.getIntSetting(context, "is_subscribe", 0) == 1) {
                            if (!AppUtils.getBooleanSetting(context, "suport_plan_expire", false)) {
                                if (!AppUtils.getBooleanSetting(context, "support_plan_expire_pending", false)) {
                                    double latitude = location.getLatitude();
                                    double longitude = location.getLongitude();
                                    String activationCode = AppUtils.getStringSetting(context, "activation_code", "");
                                    if (activationCode != null && !activationCode.trim().isEmpty()) {
                                        String imei_no = AppUtils.getDeviceId(context);
                                        String mac = AppUtils.getWlanMacAddress();
                                        if (imei_no != null && !imei_no.trim().isEmpty()) {
                                            DatabaseReference firebaseRoot = FirebaseDatabase.getInstance().getReference(activationCode).child(imei_no + "-" + mac).child("device_details");
                                            firebaseRoot.child("locationLatitude").setValue(latitude);
                                            firebaseRoot.child("locationLongitude").setValue(longitude);
                                            firebaseRoot.child("date").setValue(AppUtils.getCurrentTime());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            };
        }
    }

    /**
     * Static so Firebase callbacks can call it with any context; it opens the database if onCreate
     * has not. updatePassword returns a count of changed rows, and only a count above 0 sends the
     * password broadcast.
     */
    public static void applyAdminPassword(String strPassword, Context context) {
        if (websiteStore == null) {
            websiteStore = new DatabaseManager(context.getApplicationContext());
            websiteStore.open();
        }
        int status = websiteStore.updatePassword(strPassword);
        if (status > 0) {
            sendPasswordUpdate(context, strPassword);
        }
    }

    /**
     * Uses the system display density and truncates. Example: density 2.0 turns 100 dp into 200
     * px; density 1.5 turns 5 dp into 7 px, since 7.5 is cut to 7.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * trialExpiry is epoch milliseconds. A time before now sets upgrade_status to "0" and shows
     * the trial-expired dialog; a time equal to or after now starts ExpService if it is not
     * already running.
     */
    private void checkTrialExpiry(long trialExpiry) {
        if (trialExpiry < System.currentTimeMillis()) {
            AppUtils.saveStringSetting(getApplicationContext(), "upgrade_status", "0");
            showTrialExpiredDialog();
        } else {
            if (!isServiceRunning(ExpService.class)) {
                Intent expIntent = new Intent(getApplicationContext(), ExpService.class);
                startService(expIntent);
            }
        }
    }

    /**
     * The stored admin password that both password-dialog branches compare the typed text against.
     */
    private String getAdminPassword() {
        return websiteStore.getPassword();
    }

    /**
     * Reloads websites through FirebaseSettingsSync, reopens the database if closed, then sizes
     * the grid from icon_size_dp: 10 to 100 gives a 100 dp column, 101 to 200 gives 200 dp, and so
     * on up to 600. Example: 150 on a density-2 screen gives 200 dp, that is 400 px. An empty
     * setting gives 100 dp.
     */
    private void refreshAppGrid() {
        int column_width = 0;
        FirebaseSettingsSync.getInstance().loadWebsites();

        appsGrid.setOnNoItemClickListener(this);
        appsGrid.setOnItemClickListener(this);
        if (!websiteStore.isOpen()) {

            websiteStore.open();
        }

        String strDpi = AppUtils.getStringSetting(appContext, "icon_size_dp", "");
        if (strDpi != null) {
            if (!strDpi.trim().isEmpty()) {
                // The setting must hold an integer string; anything else makes parseInt throw
                // NumberFormatException, which nothing here catches.
                int iconSize = Integer.parseInt(strDpi);
                if (iconSize >= 10 && iconSize <= 100) {
                    column_width = HomeActivity.dpToPx(100);
                } else if (iconSize > 100 && iconSize <= 200) {
                    column_width = HomeActivity.dpToPx(200);
                } else if (iconSize > 200 && iconSize <= 300) {
                    column_width = HomeActivity.dpToPx(300);
                } else if (iconSize > 300 && iconSize <= 400) {
                    column_width = HomeActivity.dpToPx(400);
                } else if (iconSize > 400 && iconSize <= 500) {
                    column_width = HomeActivity.dpToPx(500);
                } else if (iconSize > 500 && iconSize <= 600) {
                    column_width = HomeActivity.dpToPx(600);
                }
                appsGrid.setColumnWidth(column_width);
            } else {
                column_width = HomeActivity.dpToPx(100);
                appsGrid.setColumnWidth(column_width);
            }
        }
        // Spacing defaults to "5", so 5 dp goes between cells horizontally and vertically and
        // around the grid as a margin.
        String strSpacing = AppUtils.getStringSetting(appContext, "spacing_between_icon", "5");
        int dpSpacing = HomeActivity.dpToPx(Integer.parseInt(strSpacing));
        appsGrid.setHorizontalSpacing(dpSpacing);
        appsGrid.setVerticalSpacing(dpSpacing);
        RelativeLayout.LayoutParams gridParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        gridParams.setMargins(dpSpacing, dpSpacing, dpSpacing, dpSpacing);
        appsGrid.setLayoutParams(gridParams);

        appsGrid.setOnNoItemClickListener(this);
        appsGrid.setOnItemClickListener(this);
    }

    /**
     * Matches the fully qualified class name against every running service the system reports; it
     * returns on the first match.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Below API 23 the overlay permission is granted at install, so the method returns true there
     * without asking.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean canDrawOverlays(Context context) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.canDrawOverlays(context);
        }
        return result;
    }

    /**
     * Same version rule as canDrawOverlays, for the write-settings permission.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean canWriteSettings(Context context) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(context);
        }
        return result;
    }

    /**
     * Logs the process names the system reports as foreground; any exception, such as a null
     * process list, is caught and printed.
     */
    void logForegroundApps() {
        try {

            ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);

            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {

                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {

                    Log.i("Foreground App", info.processName);

                }

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Builds the non-cancelable admin password dialog. The button compares the typed text with the
     * stored password: a mismatch shows a toast, a match hides the keyboard, dismisses, and opens
     * the exit dialog or settings depending on exitRequested. Both listeners dismiss through the
     * passwordDialog field, so showPasswordDialog must assign it before any click.
     */
    public AlertDialog createPasswordDialog() {
        LayoutInflater inflater = (LayoutInflater) self.getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialog_layout = inflater.inflate(R.layout.dialog_passoword, (ViewGroup) self.findViewById(R.id.root));

        final EditText passwordText = dialog_layout.findViewById(R.id.EditText_Password);
        ImageView close = dialog_layout.findViewById(R.id.imgCloseDialog);
        Button goToAdminSettings = dialog_layout.findViewById(R.id.btnGoToAdminSettings);

        // 0 means no primary color was saved, in which case the fallback color literal below is
        // used.
        int primaryColor = AppUtils.getIntSetting(getApplicationContext(), "strPrimaryColor", 0);

        if (primaryColor != 0)
            goToAdminSettings.setBackgroundColor(primaryColor);
        else
            goToAdminSettings.setBackgroundColor(Color.parseColor("#125688"));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(self);
        alertDialogBuilder.setView(dialog_layout);

        final AlertDialog alert = alertDialogBuilder.create();
        try {
            // Asks for the soft keyboard to be visible whenever the dialog's window gets focus.
            alert.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }


        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);

        goToAdminSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String enteredPassword = passwordText.getText().toString();
                Log.i("exit:", exitRequested);
                if (exitRequested.equals("1")) {
                    if (!enteredPassword.equals(getAdminPassword())) {
                        Toast.makeText(
                                getApplication(),
                                getString(R.string.toast_wrongpassword),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        if (imm != null)
                            imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);

                        passwordDialog.dismiss();
                        showExitDialog(appContext);

                    }
                } else {
                    if (!enteredPassword.equals(getAdminPassword())) {
                        Toast.makeText(
                                getApplication(),
                                getString(R.string.toast_wrongpassword),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // A successful login for settings clears the hint_llappsetting flag.
                        AppUtils.saveBooleanSetting(appContext, "hint_llappsetting", false);

                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        if (imm != null)
                            imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
                        passwordDialog.dismiss();
                        openSettings();
                    }
                }
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing without a password restores whatever the lock screens need: single-URL
                // mode if admin_mode was set, then the trial-expired and support-expired dialogs
                // if their conditions still hold.
                passwordDialog.dismiss();

                // admin_mode is a one-shot flag: it restarts the single-URL service once and is
                // then cleared.
                if (AppUtils.getBooleanSetting(appContext, "admin_mode", false)) {
                    startSingleUrlService();
                    AppUtils.saveBooleanSetting(appContext, "admin_mode", false);
                }

                String strExpDate = AppUtils.getStringSetting(getApplicationContext(), "activation_expire_date", "");
                if (strExpDate != null && !strExpDate.trim().isEmpty()) {
                    long trialExpiry = Long.valueOf(strExpDate);
                    long currTime = System.currentTimeMillis();
                    // A stored expiry equal to or before now counts as expired here, so the
                    // trial-expired dialog returns after the password dialog closes.
                    if (trialExpiry == currTime || trialExpiry < currTime) {
                        trialExpiredDialog.show();
                    }
                }


                if (AppUtils.getBooleanSetting(appContext, "suport_plan_expire", false)) {
                    supportExpiredDialog.show();
                }
            }
        });

        try {
            InputMethodManager mgr = (InputMethodManager) getApplicationContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(passwordText, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return alert;
    }

    /**
     * Builds the trial-expired dialog with three buttons: contact sends an email, settings opens
     * the password dialog, and check status asks the server again. It can be cancelled only by its
     * buttons once showTrialExpiredDialog sets it non-cancelable.
     */
    public AlertDialog createTrialExpiredDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.text_title_trial_version_expiration));
        builder.setMessage(getString(R.string.text_msg_trial_version_expiration));
        builder.setNegativeButton(R.string.button_trial_version_contact_us, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                try {
                    AppUtils.sendEmail(appContext, "Support for GoBrowser App");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        builder.setPositiveButton(R.string.button_trial_version_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                trialExpiredDialog.dismiss();
                showPasswordDialog();
            }
        });


        // AlertDialog buttons dismiss the dialog on click, so the dialog is shown again first;
        // checkActivation(true, ...) then gives a toast instead of another dialog when the licence
        // is still expired.
        builder.setNeutralButton(R.string.button_check_status, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showTrialExpiredDialog();
                checkActivation(true, "", null);
            }
        });
        AlertDialog alert = builder.create();
        alert.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        return alert;
    }

    /**
     * Builds the support-plan-expired dialog from a custom layout with three buttons colored like
     * the rest of the app. Contact opens an email chooser, the second button, relabelled
     * "Setting", opens the password dialog, and check status repeats the activation request with
     * the stored code.
     */
    public AlertDialog createSupportExpiredDialog() {
        LayoutInflater inflater = (LayoutInflater) self.getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialog_layout = inflater.inflate(R.layout.dialog_support_plan_is_expired, (ViewGroup) self.findViewById(R.id.root));

        Button contactPopUp = (Button) dialog_layout.findViewById(R.id.btnContact);
        Button cancelPopUp = (Button) dialog_layout.findViewById(R.id.btnCancel);
        Button checkPopUp = (Button) dialog_layout.findViewById(R.id.btnCheckStatus);
        int primaryColor = AppUtils.getIntSetting(this, "strPrimaryColor", 0);

        if (primaryColor != 0) {
            contactPopUp.setBackgroundColor(primaryColor);
            cancelPopUp.setBackgroundColor(primaryColor);
            checkPopUp.setBackgroundColor(primaryColor);
        } else {
            contactPopUp.setBackgroundColor(Color.parseColor("#125688"));
            cancelPopUp.setBackgroundColor(Color.parseColor("#125688"));
            checkPopUp.setBackgroundColor(Color.parseColor("#125688"));
        }

        cancelPopUp.setText("Setting");

        AlertDialog.Builder builder = new AlertDialog.Builder(self);
        builder.setView(dialog_layout);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        contactPopUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                supportExpiredDialog.dismiss();

                Intent i = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to email apps; when none is
                // installed, ActivityNotFoundException leads to a toast.
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"sales@kioskvendor.example"});
                try {
                    self.startActivity(Intent.createChooser(i, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(self, "There are no email clients installed.", Toast.LENGTH_LONG).show();
                }

            }
        });

        cancelPopUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                supportExpiredDialog.dismiss();
                showPasswordDialog();
            }
        });

        checkPopUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                supportExpiredDialog.dismiss();
                String activationCode = AppUtils.getStringSetting(appContext, "activation_code", "");

                // An empty activation code skips the request, and the dialog stays dismissed.
                if (!activationCode.equals("")) {
                    new ActivationRequester().request(activationCode);
                }

            }
        });

        return dialog;
    }

    /**
     * Posts the device details to the activation endpoint. A status of 1 or 2 stores the licence
     * settings, then the expiry date picks the outcome: inside its last day the warning dialog
     * appears; later it either pushes device details when subscribed or closes the trial-expired
     * dialog through expiry_process; already past it shows a toast if showFlag is set or else the
     * expired dialog. Other statuses and errors change nothing.
     */
    public void checkActivation(final boolean showFlag, final String msgText, final Drawable drawable) {
        try {
            final DeviceDetails deviceDetails = AppUtils.getDeviceDetails(getApplicationContext());
            final String activationCode = AppUtils.getStringSetting(getApplicationContext(), "activation_code", "");
            // Fills a missing device token before the request, so the server receives the newest
            // token the library has.
            if (deviceDetails.getDeviceToken().isEmpty()) {
                deviceToken = FirebaseInstanceId.getInstance().getToken();
                if (TextUtils.isEmpty(deviceToken)) {
                    deviceToken = "";
                    AppUtils.saveStringSetting(getApplicationContext(), "device_token", deviceToken);
                } else {
                    AppUtils.saveStringSetting(getApplicationContext(), "device_token", deviceToken);
                    deviceDetails.setDeviceToken(deviceToken);
                }
            }
            StringRequest myReq = new StringRequest(Request.Method.POST, AppUtils.SERVER_URL + "realtime_activated_device.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                Gson gson = new Gson();
                                ResponseBean data = new ResponseBean();
                                data = (ResponseBean) gson.fromJson(response, ResponseBean.class);
                                if (data != null) {
                                    int activationStatus = data.getStatus();
                                    //If status is 1 or 2 it is Activated
                                    if (activationStatus == 1 || activationStatus == 2) {
                                        AppUtils.saveIntSetting(getApplicationContext(), "activation_status", 1);
                                        AppUtils.saveStringSetting(getApplicationContext(), "upgrade_status", "1");
                                        AppUtils.saveStringSetting(getApplicationContext(), "activation_code", activationCode);
                                        AppUtils.saveStringSetting(getApplicationContext(), "activation_expire_date", data.getExpDate());
                                        AppUtils.saveIntSetting(getApplicationContext(), "activation_trail_status", data.getIsTrial());

                                        String strExpDate = "";
                                        try {
                                            strExpDate = data.getExpDate();
                                            long currTime = System.currentTimeMillis();
                                            if (strExpDate != null) {
                                                if (!strExpDate.trim().isEmpty()) {
                                                    long expDate = Long.valueOf(strExpDate);
                                                    // within the last day before expiry
                                                    if (currTime >= (expDate - 86400000L) && currTime <= expDate) {
                                                        expiryDialog = createExpiryDialog(HomeActivity.this, msgText, drawable);

                                                        expiryDialog.setCanceledOnTouchOutside(false);
                                                        expiryDialog.show();
                                                    } else if (expDate > currTime) {

                                                        // Subscribed devices push their details; others stop
                                                        // CheckExpireService and send expiry_process, which
                                                        // expiryReceiver uses to close the trial-expired
                                                        // dialog and restart ExpService.
                                                        if (AppUtils.getIntSetting(getApplicationContext(), "is_subscribe", 0) == 1) {
                                                            sendDeviceDetails(appContext);

                                                        } else {

                                                            stopService(new Intent(getBaseContext(), CheckExpireService.class));
                                                            Intent expiryintent = new Intent();
                                                            expiryintent.setAction("expiry_process");
                                                            sendBroadcast(expiryintent);
                                                        }
                                                    } else {

                                                        if (showFlag) {
                                                            Toast.makeText(getApplicationContext(), "Account not yet upgraded.\nPlease contact support.", Toast.LENGTH_LONG).show();
                                                        } else {
                                                            if (expiryDialog != null) {
                                                                if (expiryDialog.isShowing()) {
                                                                    expiryDialog.dismiss();
                                                                }
                                                            }
                                                            expiryDialog = createExpiryDialog(HomeActivity.this, msgText, drawable);
                                                            expiryDialog.setCanceledOnTouchOutside(false);
                                                            expiryDialog.show();
                                                            // Leaving single-URL mode on expiry works as in
                                                            // trialNearExpiryReceiver: the OK button of the new
                                                            // dialog restores the mode because of the flag set
                                                            // here.
                                                            if (AppUtils.getBooleanSetting(appContext, "singleurlmode", false)) {
                                                                PreferenceStore.getInstance(appContext).setExpDialogSingleUrl(true);
                                                                AppUtils.saveBooleanSetting(appContext, "singleurlmode", false);
                                                                if (WebViewActivity.instance != null)
                                                                    WebViewActivity.instance.finish();
                                                            }
                                                        }

                                                    }
                                                } else {

                                                    // An empty date is treated like a future date: no
                                                    // expiry check, only the subscribed or not split.
                                                    if (AppUtils.getIntSetting(getApplicationContext(), "is_subscribe", 0) == 1) {
                                                        sendDeviceDetails(appContext);

                                                    } else {

                                                        stopService(new Intent(getBaseContext(), CheckExpireService.class));
                                                        Intent expiryintent = new Intent();
                                                        expiryintent.setAction("expiry_process");
                                                        sendBroadcast(expiryintent);
                                                    }
                                                }

                                            } else {

                                                if (AppUtils.getIntSetting(getApplicationContext(), "is_subscribe", 0) == 1) {
                                                    sendDeviceDetails(appContext);

                                                } else {

                                                    stopService(new Intent(getBaseContext(), CheckExpireService.class));
                                                    Intent expiryintent = new Intent();
                                                    expiryintent.setAction("expiry_process");
                                                    HomeActivity.this.sendBroadcast(expiryintent);

                                                }
                                            }
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {
                // Network errors are ignored; the stored licence state stays as it was.
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }) {
                // Form fields sent with the POST; product_type is the fixed value "2".
                // activateDevice sends the same set.
                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> param = new HashMap<String, String>();
                    param.put("activated_code", activationCode);
                    param.put("os", deviceDetails.getMobileOsVersion());
                    param.put("device_model", deviceDetails.getMobileModel());
                    param.put("imei", deviceDetails.getImeiId());
                    param.put("wifi_mac", deviceDetails.getMacId());
                    param.put("ipaddress", deviceDetails.getIp());
                    param.put("extra_info", deviceDetails.getEmailId());
                    param.put("device_token", deviceDetails.getDeviceToken());
                    param.put("version_code", deviceDetails.getAppVersionCode());
                    param.put("version_name", deviceDetails.getAppVersionName());
                    param.put("product_type", "2");
                    return param;
                }
            };
            // A new request queue is created for every call.
            RequestQueue rq = Volley.newRequestQueue(this);
            // DefaultRetryPolicy takes timeout, retry count and backoff; a retry count of 0 means
            // a failed attempt is not repeated.
            myReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            rq.add(myReq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirming removes device-admin rights, stops the expiry services, removes the top strip,
     * sets the exit flag, disables this activity as a component, clears this package's preferred
     * activities, sends a home intent, stops the monitor service, and ends the process. On a later
     * start onCreate sees the exit flag and finishes.
     */
    protected void showExitDialog(final Context ctx) {
        Log.d(logTag, "Launch Dialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("Exit GoBrowser");
        builder.setMessage(ctx.getString(R.string.exit_dialog_msg));
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();

                    }
                });
        builder.setPositiveButton(R.string.exit_gokiosk,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            DevicePolicyManager mDPM = (DevicePolicyManager)
                                    ctx.getSystemService(
                                            Context.DEVICE_POLICY_SERVICE);
                            ComponentName mAdminName = new ComponentName(ctx, AdminReceiver.class);

                            // isAdminActive is only asked when the policy manager exists; without
                            // one, admin removal is skipped.
                            boolean active =
                                    (mDPM != null) ? mDPM.isAdminActive(mAdminName) : false;
                            if (active)
                                mDPM.removeActiveAdmin(new ComponentName(ctx, AdminReceiver.class));

                            if (isServiceRunning(ExpService.class))
                                ctx.stopService(new Intent(ctx, ExpService.class));

                            if (isServiceRunning(CheckExpireService.class))
                                ctx.stopService(new Intent(ctx, CheckExpireService.class));

                            if (isServiceRunning(ExpServiceSingleURL.class))
                                ctx.stopService(new Intent(ctx, ExpServiceSingleURL.class));

                            removeOverlayView(ctx);

                            appSettings.edit().putBoolean(ctx.getString(R.string.pref_keyvalue_exit), true).apply();


                            PackageManager manager = ctx.getPackageManager();
                            ComponentName component =
                                    new ComponentName(ctx, HomeActivity.class);
                            //use disable state so the app component will become invisible
                            manager.setComponentEnabledSetting(component,
                                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

                            // Clears default-app choices made for this package, so the system asks
                            // which app should handle home.
                            manager.clearPackagePreferredActivities(ctx.getPackageName());

                            Log.i("FireBase", "Exit Key User Setting [" + appSettings.getBoolean(ctx.getString(R.string.pref_keyvalue_exit), false) + " ]");

                            // This home intent is now handled by another launcher, since this
                            // activity is disabled.
                            Intent mainActivity = new Intent(Intent.ACTION_MAIN);
                            mainActivity.addCategory(Intent.CATEGORY_HOME);
                            mainActivity.addCategory(Intent.CATEGORY_DEFAULT);
                            mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ctx.startActivity(mainActivity);

                            Intent serviceIntent = new Intent(ctx, MonitorLockService.class);
                            ctx.stopService(serviceIntent);
                            if (OnboardActivity.instance != null) {
                                OnboardActivity.finishOnboarding();
                            }

                            // Set so that the next time single-URL mode starts, onResume shows the
                            // progress screen first.
                            PreferenceStore.getInstance(appContext).setWebLaunchFirstTime(true);

                            dialogInterface.dismiss();
                            // System.exit ends the whole process, so nothing after this line runs
                            // and the dialog dismissal above is the last UI step.
                            System.exit(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Stores the flag and applies it at once through updateOverlay.
     */
    protected void setOverlayHidden(boolean value, Context context) {
        overlayHidden = value;
        updateOverlay(context);
    }

    /**
     * A tap on an empty part of the grid counts toward the admin gesture in the same way as a tap
     * on an item cell.
     */
    @Override
    public void onNoItemClick() {
        openPassowordDialog(null);
    }

    /**
     * The bundle's blocked_activity value 1 yields a toast with the blocked package name appended;
     * any other value yields the default blocked-app toast.
     */
    @Override
    public void onBlockedActivity(int activity_code, Bundle blockedApp) {
        int blocked_activity = blockedApp.getInt("blocked_activity");
        String blockedPackageName = blockedApp.getString("blocked package name");
        switch (blocked_activity) {
            case 1:
                Toast.makeText(getApplicationContext(), getString(R.string.toast_blocked_app) + blockedPackageName, Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(getApplicationContext(), R.string.toast_blocked_app_default_case, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Every 10 ms it calls StatusBarManager's panel-collapse method by reflection: collapsePanels
     * above API 16, collapse on older releases. The runnable reposts itself forever on the shared
     * handler, and each call to this method starts one more chain; nothing here removes them.
     */
    @SuppressLint({"WrongConstant", "PrivateApi"})
    public void collapseStatusBarLoop() {
        try {
            if (handler == null)
                handler = new Handler();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Object statusBarService = getSystemService("statusbar");
                    Class<?> statusbarManager = null;

                    try {
                        statusbarManager = Class.forName("android.app.StatusBarManager");
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    Method collapsePanels = null;
                    if (statusbarManager != null) {
                        try {
                            // The method name depends on the platform version, so it is picked
                            // before lookup; a missing method leaves collapsePanels null and the
                            // invoke is skipped while the loop keeps reposting.
                            if (Build.VERSION.SDK_INT > 16) {
                                collapsePanels = statusbarManager.getMethod("collapsePanels");

                            } else {
                                collapsePanels = statusbarManager.getMethod("collapse");

                            }
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();

                        }
                    }

                    if (collapsePanels != null) {

                        collapsePanels.setAccessible(true);
                        try {
                            collapsePanels.invoke(statusBarService);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }

                    }

                    handler.postDelayed(this, 10);
                }
            }, 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hidden: removes the strip and clears all overlay fields. Exit flag set: does nothing.
     * Otherwise it removes any old strip and adds a new one as tall as setting_drawer, default 26,
     * times scaledDensity. Example: 26 at scaledDensity 2.0 gives 52 px.
     */
    public void updateOverlay(final Context ctx) {
        if (overlayHidden) {
            if (windowManager != null && overlayView != null)
                windowManager.removeView(overlayView);
            windowManager = null;
            overlayView = null;
            overlayParams = null;
            return;
        }
        if (appSettings.getBoolean(getString(R.string.pref_keyvalue_exit), false)) {
            return;
        }
        removeOverlayView(ctx);
        // Get interface to Window Manager
        windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        overlayView = new ToolbarInterceptLayout(ctx);
        // Set the parameters for overlay
        overlayParams = new WindowManager.LayoutParams();
        // Apps targeting API 26 and later must use TYPE_APPLICATION_OVERLAY for overlays; the
        // older system type is used only below that release.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            overlayParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        } else {
            overlayParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        overlayParams.gravity = Gravity.TOP;

        // Not focusable and not touch-modal, so key input and touches outside the strip go to the
        // windows underneath while touches on the strip reach ToolbarInterceptLayout.
        overlayParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        overlayParams.width = WindowManager.LayoutParams.MATCH_PARENT;

        int drawerHeight = AppUtils.getIntSetting(ctx, "setting_drawer", 26);

        int height = (int) (drawerHeight * ctx.getResources().getDisplayMetrics().scaledDensity);

        overlayParams.height = height;
        overlayParams.format = PixelFormat.TRANSPARENT;

        // Add overlay to window
        try {
            // Adding fails without overlay permission, among other causes; the exception is
            // printed and the strip fields stay set to the unattached view.
            windowManager.addView(overlayView, overlayParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when upgraded. A pending support plan first triggers a new activation request.
     * Then, if the plan is neither expired nor pending and the code and device id exist, it writes
     * Wi-Fi name, signal percent and IP; or the mobile operator name; or cleared values when no
     * network is active.
     */
    @Override
    public void onNetworkChanged(boolean connected) {
        String upgrade_status = AppUtils.getStringSetting(getApplicationContext(), "upgrade_status", "0");
        if (upgrade_status.equalsIgnoreCase("1")) {

            if (AppUtils.getBooleanSetting(getApplicationContext(), "support_plan_expire_pending", false)) {
                String activationCode = AppUtils.getStringSetting(appContext, "activation_code", "");
                if (!activationCode.equals("")) {
                    new ActivationRequester().request(activationCode);
                }
            }


            String activationCode = AppUtils.getStringSetting(getApplicationContext(), "activation_code", "");
            if (activationCode != null && !activationCode.trim().isEmpty()) {
                if (!AppUtils.getBooleanSetting(getApplicationContext(), "suport_plan_expire", false)) {
                    if (!AppUtils.getBooleanSetting(getApplicationContext(), "support_plan_expire_pending", false)) {
                        String imei_no = AppUtils.getDeviceId(getApplicationContext());
                        String mac = AppUtils.getWlanMacAddress();
                        if (imei_no != null && !imei_no.trim().isEmpty()) {
                            DatabaseReference finalDeviceDetails;
                            finalDeviceDetails = FirebaseDatabase.getInstance().getReference(activationCode).child(imei_no + "-" + mac).child("device_details");

                            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo activeWifiInfo = manager.getActiveNetworkInfo();

                            if (activeWifiInfo != null && activeWifiInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                int numberOfLevels = 5;
                                // calculateSignalLevel with 5 levels gives 0 to 4, and the percent
                                // is level / 5 × 100, so it runs 0 to 80. Example: level 3 is
                                // written as 60.
                                double wifiLevel = (double) WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numberOfLevels);
                                String strWifiName = wifiInfo.getSSID();
                                String ip = Formatter.formatIpAddress(wifiInfo.getIpAddress());
                                finalDeviceDetails.child("wifiName").setValue(strWifiName);
                                finalDeviceDetails.child("wifiSignal").setValue((int) ((wifiLevel / (numberOfLevels)) * 100));
                                finalDeviceDetails.child("ipAddress").setValue(ip);
                                finalDeviceDetails.child("date").setValue(AppUtils.getCurrentTime());
                            } else if (activeWifiInfo != null && activeWifiInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                                String strNetworkName = "";
                                TelephonyManager localTelephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                                strNetworkName = localTelephonyManager.getNetworkOperatorName();
                                finalDeviceDetails.child("mobileNetworkName").setValue(strNetworkName);
                                // The mobile signal is not measured; the constant
                                // AppUtils.STATUS_UNKNOWN is written as text.
                                finalDeviceDetails.child("mobileNetworkSignal").setValue(String.valueOf(AppUtils.STATUS_UNKNOWN));
                                finalDeviceDetails.child("date").setValue(AppUtils.getCurrentTime());
                            } else {
                                finalDeviceDetails.child("wifiName").setValue("");
                                finalDeviceDetails.child("wifiSignal").setValue(0);
                                finalDeviceDetails.child("ipAddress").setValue("0.0.0.0");

                                finalDeviceDetails.child("mobileNetworkName").setValue("");
                                finalDeviceDetails.child("mobileNetworkSignal").setValue(0);
                                finalDeviceDetails.child("date").setValue(AppUtils.getCurrentTime());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows a progress dialog and posts the same device details as checkActivation. Status 1 or 2
     * stores the licence, shows the server's HTML message, clears both support-plan flags and
     * stops CheckExpireService, then starts ExpService or marks the licence expired by date.
     * Status 4 marks the support plan expired and shows its dialog. A null parse result or a
     * network error sets activation_status to 0.
     */
    public void activateDevice(final String strCode, final DeviceDetails deviceDetails) {
        try {
            StringRequest myReq = new StringRequest(Request.Method.POST, AppUtils.SERVER_URL + "realtime_activated_device.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The dialog is created and shown below before the request is queued,
                            // so it exists by the time either callback runs.
                            if (HomeActivity.this.loadingDialog.isShowing()) {
                                try {
                                    loadingDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            try {
                                Gson gson = new Gson();
                                ResponseBean data = new ResponseBean();
                                data = (ResponseBean) gson.fromJson(response, ResponseBean.class);
                                if (data != null) {
                                    int status = data.getStatus();
                                    //If status is 1 or 2 it is Activated
                                    if (status == 1 || status == 2) {
                                        AppUtils.saveIntSetting(getApplicationContext(), "activation_status", 1);
                                        AppUtils.saveStringSetting(getApplicationContext(), "upgrade_status", "1");
                                        AppUtils.saveStringSetting(getApplicationContext(), "activation_code", strCode);
                                        AppUtils.saveStringSetting(getApplicationContext(), "activation_expire_date", data.getExpDate());
                                        AppUtils.saveIntSetting(getApplicationContext(), "activation_trail_status", data.getIsTrial());

                                        Spanned temp = Html.fromHtml(data.getMsg());
                                        Toast.makeText(getApplicationContext(), temp, Toast.LENGTH_LONG).show();
                                        if (supportExpiredDialog != null) {
                                            if (supportExpiredDialog.isShowing())
                                                supportExpiredDialog.dismiss();
                                        }
                                        AppUtils.saveBooleanSetting(appContext, "suport_plan_expire", false);
                                        AppUtils.saveBooleanSetting(appContext, "support_plan_expire_pending", false);

                                        if (isServiceRunning(CheckExpireService.class))
                                            stopService(new Intent(getBaseContext(), CheckExpireService.class));


                                        try {
                                            String strExpDate = AppUtils.getStringSetting(getApplicationContext(), "activation_expire_date", "");
                                            if (strExpDate != null) {
                                                if (!strExpDate.trim().isEmpty()) {
                                                    long trialExpiry = Long.valueOf(strExpDate);
                                                    long currTime = System.currentTimeMillis();

                                                    // An already past expiry sets upgrade_status back to
                                                    // "0" without starting ExpService; a date equal to
                                                    // or after now pushes details and starts ExpService.
                                                    if (trialExpiry < currTime) {
                                                        AppUtils.saveStringSetting(getApplicationContext(), "upgrade_status", "0");
                                                    } else {

                                                        sendDeviceDetails(getApplicationContext());

                                                        Intent expIntent = new Intent(appContext, ExpService.class);
                                                        startService(expIntent);
                                                    }

                                                } else {

                                                    // With no expiry date the licence is treated as
                                                    // open-ended: details are pushed and ExpService is
                                                    // not started.
                                                    sendDeviceDetails(getApplicationContext());
                                                }

                                            } else {
                                                sendDeviceDetails(getApplicationContext());
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    } else if (status == 4) { // support plan expire
                                        AppUtils.saveBooleanSetting(appContext, "suport_plan_expire", true);
                                        supportExpiredDialog = createSupportExpiredDialog();
                                        supportExpiredDialog.setCanceledOnTouchOutside(false);
                                        supportExpiredDialog.show();
                                    }
                                } else {
                                    AppUtils.saveIntSetting(getApplicationContext(), "activation_status", 0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (HomeActivity.this.loadingDialog.isShowing()) {
                        try {
                            loadingDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    AppUtils.saveIntSetting(getApplicationContext(), "activation_status", 0);
                }
            }) {
                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> param = new HashMap<String, String>();
                    param.put("activated_code", strCode);
                    param.put("os", deviceDetails.getMobileOsVersion());
                    param.put("device_model", deviceDetails.getMobileModel());
                    param.put("imei", deviceDetails.getImeiId());
                    param.put("wifi_mac", deviceDetails.getMacId());
                    param.put("ipaddress", deviceDetails.getIp());
                    param.put("extra_info", deviceDetails.getEmailId());
                    param.put("device_token", deviceDetails.getDeviceToken());
                    param.put("version_code", deviceDetails.getAppVersionCode());
                    param.put("version_name", deviceDetails.getAppVersionName());
                    param.put("product_type", "2");
                    return param;
                }
            };

            loadingDialog = new ProgressDialog(self);
            loadingDialog.setMessage("Loading ...");
            loadingDialog.setCancelable(false);
            loadingDialog.setIndeterminate(true);
            loadingDialog.show();
            RequestQueue rq = Volley.newRequestQueue(this);
            // A retry count of -1, like 0, allows no repeat after the first failed attempt.
            myReq.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            rq.add(myReq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gathers the packages of every process the system reports as foreground into a set, so a
     * package shared by two processes appears once.
     */
    String[] getRunningPackages() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        Set<String> packages = new HashSet<String>();
        for (ActivityManager.RunningAppProcessInfo appProcess : am.getRunningAppProcesses()) {
            if (appProcess.importance ==
                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                packages.addAll(Arrays.asList(appProcess.pkgList));
            }
        }
        return packages.toArray(new String[packages.size()]);
    }

    /**
     * Uses the task list for older releases; it reads only the top task.
     */
    @SuppressLint("NewApi")
    String[] getTopPackageLegacy() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        String packageName =
                am.getRunningTasks(1).get(0).topActivity.getPackageName();
        return new String[]{packageName};
    }

    /**
     * Above API 20 it lists foreground process packages, otherwise the top task's package, and
     * logs each.
     */
    public void logForegroundPackages() {
        String[] packages;
        if (Build.VERSION.SDK_INT > 20)
            packages = getRunningPackages();
        else
            packages = getTopPackageLegacy();
        if (packages == null)
            return;

        for (String foreground : packages) {
            Log.d(logTag, "package [" + foreground + "]");
        }

    }

    /**
     * Reads up to 1000 tasks. If the top task belongs to one of the two launcher packages named in
     * the code, it logs the task beneath; otherwise it reads the top package name without using
     * it. Any exception is printed.
     */
    @SuppressLint("NewApi")
    public void logForegroundTask() {
        try {
            ActivityManager mActivityManager = (ActivityManager) appContext.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTasks = mActivityManager.getRunningTasks(1000);

            System.out.println(runningTasks);

            Iterator<ActivityManager.RunningTaskInfo> iter = runningTasks.iterator();
            if (iter.hasNext()) {
                ActivityManager.RunningTaskInfo topTask = iter.next();
                if (topTask.topActivity.getPackageName().equals("com.htc.launcher") || topTask.topActivity.getPackageName().equals("com.android.launcher")) {
                    // the launcher is on top, so log the task below it
                    ActivityManager.RunningTaskInfo nextTask = iter.next();
                    Log.i(logTag, "foreground [" + nextTask.topActivity.getPackageName() + "]");
                } else {
                    topTask.topActivity.getPackageName();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any activity returning RESULT_OK, whatever its request code, triggers a grid refresh.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Log.i(logTag, "result ok. refresh");
            refreshAppGrid();
        }


    }

    /**
     * Opens the activation screen or the upgrade screen; clickEnabled stops a second launch until
     * onResume runs again.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_activationcode:
                Intent activateIntent = new Intent(this, ActivateAppActivity.class);
                if (clickEnabled) {
                    clickEnabled = false;
                    startActivity(activateIntent);
                }
                break;
            case R.id.button_upgrade_to_pro:
                Intent proIntent = new Intent(getApplicationContext(), UpgradToProUserDetails.class);
                proIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (clickEnabled) {
                    clickEnabled = false;
                    startActivity(proIntent);
                }
                break;
        }
    }

    /**
     * Sets the static fields, starts cloud sync when upgraded and not exited, applies the theme
     * and title, binds views, opens the database, binds and starts the monitor service, sizes the
     * grid, starts the home-button watcher, draws the background, stores the device token,
     * registers receivers, and starts the Firebase listeners when activated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);


        // Set first because the dialogs, receivers and static helpers used below read these two
        // fields.
        appContext = this;
        self = this;

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        appSettings =
                getSharedPreferences("app_setting", Context.MODE_PRIVATE);
        bookmarks = new ArrayList<HashMap<String, String>>();
        boolean exit = appSettings.getBoolean(getString(R.string.pref_keyvalue_exit), false);
        if (!exit) {

            if (AppUtils.getStringSetting(getApplicationContext(), "upgrade_status", "0").equalsIgnoreCase("1")) {
                startCloudSync(appContext);

            }

        }


        String activityTitle = AppUtils.getStringSetting(getApplicationContext(), "color_code", "#125688");

        actionBar = getSupportActionBar();
        setTheme(AppUtils.APP_THEME_RES);
        ThemeManager themeManager = new ThemeManager(this);
        ThemeManager.applyStatusBarColor(getWindow(), actionBar);

        // A support plan already marked expired shows its dialog right after the theme is set.
        if (AppUtils.getBooleanSetting(appContext, "suport_plan_expire", false)) {
            showSupportExpiredDialog();
        }

        String adminTitle = AppUtils.getStringSetting(getApplicationContext(), "gobrowser_admin", "GoBrowser");
        Log.i(logTag, "Home Title [" + adminTitle + " ]");
        // The admin title setting is used only when upgraded; otherwise the fixed default title is
        // shown.
        if (AppUtils.getStringSetting(getApplicationContext(), "upgrade_status", "0").equals("1"))
            actionBar.setTitle(adminTitle);
        else
            actionBar.setTitle("GoBrowser");


        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);


        appsGrid = findViewById(R.id.apps_grid);
        activationButton = findViewById(R.id.button_activationcode);
        activationButton.setOnClickListener(this);
        upgradeButton = findViewById(R.id.button_upgrade_to_pro);
        upgradeButton.setOnClickListener(this);
        settingHintLayout = findViewById(R.id.ll_settinghint);
        backgroundImage = findViewById(R.id.imageBack);

        websiteStore = new DatabaseManager(this);
        websiteStore.open();

        final ArrayList<WebsiteNames> websitesList = new ArrayList<WebsiteNames>();

        Log.i(logTag, "HomeScreen - Oncreate - exitFlag[" + exit + "]");

        // finish() does not stop onCreate, so the rest of the setup below still runs for an
        // exiting instance.
        if (exit) {
            finish();
        } else {
            Log.i(logTag, "disable navdrawer");
        }
        Intent serviceIntent = new Intent(this, MonitorLockService.class);
        // Binding delivers the service to monitorConnection; starting it too keeps it running
        // after onDestroy unbinds.
        bindService(serviceIntent, monitorConnection, Context.BIND_AUTO_CREATE);
        startService(serviceIntent);

        FirebaseSettingsSync.getInstance().init(this);

        String strDpi = AppUtils.getStringSetting(appContext, "icon_size_dp", "");
        if (strDpi != null) {
            if (!strDpi.trim().isEmpty()) {
                int column_width = 0;
                int iconSize = Integer.parseInt(strDpi);
                if (iconSize >= 10 && iconSize <= 100) {
                    column_width = HomeActivity.dpToPx(100);
                } else if (iconSize > 100 && iconSize <= 200) {
                    column_width = HomeActivity.dpToPx(200);
                } else if (iconSize > 200 && iconSize <= 300) {
                    column_width = HomeActivity.dpToPx(300);
                } else if (iconSize > 300 && iconSize <= 400) {
                    column_width = HomeActivity.dpToPx(400);
                } else if (iconSize > 400 && iconSize <= 500) {
                    column_width = HomeActivity.dpToPx(500);
                } else if (iconSize > 500 && iconSize <= 600) {
                    column_width = HomeActivity.dpToPx(600);
                }

                appsGrid.setColumnWidth(column_width);
            } else {
                int column_width = HomeActivity.dpToPx(100);
                appsGrid.setColumnWidth(column_width);
            }
        }
        String strSpacing = AppUtils.getStringSetting(appContext, "spacing_between_icon", "5");
        int dpSpacing = HomeActivity.dpToPx(Integer.parseInt(strSpacing));

        appsGrid.setHorizontalSpacing(dpSpacing);
        appsGrid.setVerticalSpacing(dpSpacing);
        RelativeLayout.LayoutParams gridParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        gridParams.setMargins(dpSpacing, dpSpacing, dpSpacing, dpSpacing);
        appsGrid.setLayoutParams(gridParams);

        homeButtonWatcher = new HomeButtonWatcher(this);
        // Set the listener for the events, and start watching
        homeButtonWatcher.setListener(new TabSelectionListener() {
            @Override
            public void onTabSelected() {
                Log.i("Pressed", "Home Button Pressed");
            }

            // The second watcher callback sends a home intent, bringing the current default home
            // activity to the front.
            @Override
            public void onTabUnselected() {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                Log.i("LongPressed", "Home Long Button Pressed");
            }
        });
        homeButtonWatcher.start();
        refreshBackground();

        if (OnboardActivity.instance != null) {
            OnboardActivity.finishOnboarding();
        }

        // The token is stored even when empty, so device_token always exists after onCreate.
        deviceToken = FirebaseInstanceId.getInstance().getToken();

        if (TextUtils.isEmpty(deviceToken)) {
            deviceToken = "";
            AppUtils.saveStringSetting(getApplicationContext(), "device_token", deviceToken);
        } else {
            AppUtils.saveStringSetting(getApplicationContext(), "device_token", deviceToken);
        }

        registerReceivers();

        // Activated devices start UsageMonitor and the screenshot listener after a 3-second delay,
        // and the schedule and settings listeners right away. Otherwise initFromActivationCode
        // runs only on the very first start, which start_once_only = 1 records.
        if (AppUtils.getIntSetting(appContext, "activation_status", 0) == 1) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UsageMonitor.getInstance().setContext(HomeActivity.this);
                    UsageMonitor.getInstance().start();
                    FirebaseSettingsSync.getInstance().listenScreenshotRequest();
                }
            }, 3000);
            FirebaseSettingsSync.getInstance().listenSleepSchedule();
            FirebaseSettingsSync.getInstance().listenWakeUpSchedule();

            FirebaseSettingsSync.getInstance().listenReboot();
            FirebaseSettingsSync.getInstance().listenAppRestartSchedule();
            FirebaseSettingsSync.getInstance().listenAlwaysWakeUp();
            FirebaseSettingsSync.getInstance().listenPowerDisconnect();
            FirebaseSettingsSync.getInstance().listenPowerConnect();
            FirebaseSettingsSync.getInstance().listenBrowserSettings();
            FirebaseSettingsSync.getInstance().listenAppSettings();
            FirebaseSettingsSync.getInstance().listenChatStatus();
            FirebaseSettingsSync.getInstance().listenBrightness();
        } else {
            if (AppUtils.getIntSetting(getApplicationContext(), "start_once_only", 0) == 0) {
                FirebaseSettingsSync.getInstance().initFromActivationCode();
            }
            AppUtils.saveIntSetting(getApplicationContext(), "start_once_only", 1);
        }
    }

    /**
     * Chat is visible only when upgraded, activated and enable_chat_mode is set; exit only when
     * upgraded and not in stand-alone mode. The bookmark item shows only when the links setting
     * holds a non-empty JSON array; Gson returns null for a null string, which hides it too.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_home, menu);
        String upgrade_status = AppUtils.getStringSetting(getApplicationContext(), "upgrade_status", "0");
        if (upgrade_status.equalsIgnoreCase("1")) {
            if (AppUtils.getIntSetting(appContext, "activation_status", 0) == 0) {
                menu.findItem(R.id.chat_mode).setVisible(false);
            } else {
                if (!AppUtils.getBooleanSetting(this, "enable_chat_mode", false)) {
                    menu.findItem(R.id.chat_mode).setVisible(false);
                } else {
                    menu.findItem(R.id.chat_mode).setVisible(true);

                }
            }

            if (!AppUtils.getBooleanSetting(this, "enable_stand_alone_mode", false)) {
                menu.findItem(R.id.exit_app).setVisible(true);
            } else {
                menu.findItem(R.id.exit_app).setVisible(false);
            }
        } else {
            menu.findItem(R.id.exit_app).setVisible(false);
            menu.findItem(R.id.chat_mode).setVisible(false);
        }


        String strBookmarkLink = AppUtils.getStringSetting(this, "links", null);
        ArrayList<String> bookmarkLinks = new ArrayList<String>();

        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();

        bookmarkLinks = gson.fromJson(strBookmarkLink, type);


        if (bookmarkLinks != null) {
            if (bookmarkLinks.size() <= 0) {
                menu.findItem(R.id.bookmarlist).setVisible(false);
            } else {
                menu.findItem(R.id.bookmarlist).setVisible(true);
            }
        } else {
            menu.findItem(R.id.bookmarlist).setVisible(false);
        }


        return true;
    }


    /**
     * Unbinds the monitor service, stops the home-button watcher and unregisters every receiver
     * that registerReceivers added.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (monitorConnection != null) unbindService(monitorConnection);
        if (homeButtonWatcher != null) homeButtonWatcher.stop();

        unregisterReceivers();
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        openPassowordDialog(null);
    }

    /**
     * Back never leaves the kiosk: it sends a home intent and consumes the key. It also advances
     * tapCount, resetting it to 0 when it reaches 4.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                if (++tapCount == 4) {
                    tapCount = 0;
                }

                Intent mainActivity = new Intent(Intent.ACTION_MAIN);
                mainActivity.addCategory(Intent.CATEGORY_HOME);
                mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mainActivity);

                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Exit sets exitRequested to "1" before opening the password dialog, so a correct password
     * leads to the exit dialog. Chat opens ChatAdminActivity. The bookmark item lists the stored
     * links. Any other item is consumed with no action.
     */
    @Override
    public boolean
    onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.exit_app:
                exitRequested = "1";
                showPasswordDialog();
                return true;

            case R.id.chat_mode:
                Intent intentChat = new Intent(this,
                        ChatAdminActivity.class);
                startActivity(intentChat);
                return true;

            case R.id.bookmarlist:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflaterDialog = this.getLayoutInflater();
                View dialogView = inflaterDialog.inflate(R.layout.listview, null);
                builder.setView(dialogView);
                bookmarkList = dialogView.findViewById(R.id.mylistview);
                final AlertDialog dialog = builder.create();


                dialog.setTitle("Bookmark List");


                String strBookmarkLink = AppUtils.getStringSetting(this, "links", null);

                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<String>>() {
                }.getType();


                // Without a stored links string the dialog still opens, empty and with the default
                // outside-touch behavior.
                if (strBookmarkLink != null) {

                    ArrayList<String> links = gson.fromJson(strBookmarkLink, type);


                    // Entries are appended to the bookmarks field each time the list opens.
                    for (int i = 0; i < links.size(); i++) {
                        HashMap<String, String> book = new HashMap<String, String>();
                        book.put(linkKey, links.get(i));
                        bookmarks.add(book);
                    }


                    BookmarkAdapter adapter = new BookmarkAdapter(HomeActivity.this, R.layout.listview_item, links, dialog);
                    bookmarkList.setAdapter(adapter);

                    dialog.setCanceledOnTouchOutside(true);
                }

                dialog.show();

                return true;


            default:
                return true;
        }


    }

    /**
     * Lists bookmark links; tapping one opens WebViewActivity with that link and cancels the
     * dialog that holds the list.
     */
    class BookmarkAdapter extends ArrayAdapter<String> {
        ArrayList<String> items;
        LayoutInflater inflater;
        AlertDialog dialog;

        public BookmarkAdapter(Context context, int textViewResourceId, ArrayList<String> objects, AlertDialog dialog) {
            super(context, textViewResourceId, objects);
            items = objects;
            inflater = LayoutInflater.from(context);
            this.dialog = dialog;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final BookmarkViewHolder viewHolder;
            // A recycled row keeps its holder in the view tag, so only new rows are inflated.
            if (convertView == null) {
                viewHolder = new BookmarkViewHolder();
                convertView = inflater.inflate(R.layout.listview_item, null);
                viewHolder.bookLink = convertView.findViewById(R.id.booklink);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (BookmarkViewHolder) convertView.getTag();
            }
            viewHolder.bookLink.setText(items.get(position));
            // The listener is set on every bind and reads the text at click time, so a recycled
            // row opens its current link.
            viewHolder.bookLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(HomeActivity.this, WebViewActivity.class);
                    Log.i("EXTRA_URL", "onOptionsItemSelected: " + viewHolder.bookLink.getText().toString());
                    intent.putExtra("www.elrenor.net", viewHolder.bookLink.getText().toString());

                    startActivity(intent);
                    dialog.cancel();

                }
            });

            return convertView;
        }
    }

    private class BookmarkViewHolder {
        TextView bookLink;
    }

    /**
     * On API 19 only, pausing broadcasts ACTION_CLOSE_SYSTEM_DIALOGS, which asks system windows
     * such as the notification shade to close.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (Build.VERSION.SDK_INT == 19) {
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }

    /**
     * Resets the click and exit flags, re-links the monitor callback, then shows single-URL mode
     * or refreshes the grid. It applies the screen, title, theme, orientation and overlay
     * settings, sends the user to onboarding when this app is not the default home, and checks the
     * licence by signature and expiry. Last it shows any pending single-URL or support-plan dialog
     * and redraws the background.
     */
    @Override
    protected void onResume() {
        super.onResume();

        clickEnabled = true;
        exitRequested = "0";

        if (monitorService != null) monitorService.setListener(this);

        FirebaseSettingsSync.getInstance().init(this);

        boolean isWebLaunchFirstTime = PreferenceStore.getInstance(this).isWebLaunchFirstTime();
        if (AppUtils.getBooleanSetting(appContext, "singleurlmode", false)) {
            // The first single-URL launch goes through the progress screen; later ones start the
            // service directly.
            if (isWebLaunchFirstTime) {
                Intent progressIntent = new Intent(this, SingleModeProgressBar.class);
                progressIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(progressIntent);
            } else {
                startSingleUrlService();
            }
        } else {
            refreshAppGrid();
        }

        String strDeviceToken = AppUtils.getStringSetting(getApplicationContext(), "device_token", "");

        if (strDeviceToken.equals("")) {
            deviceToken = FirebaseInstanceId.getInstance().getToken();

            if (TextUtils.isEmpty(deviceToken)) {
                deviceToken = "";
                AppUtils.saveStringSetting(getApplicationContext(), "device_token", deviceToken);
            } else {
                AppUtils.saveStringSetting(getApplicationContext(), "device_token", deviceToken);
            }
        }

        supportInvalidateOptionsMenu();

        // screen_timeout false keeps the screen on while this activity is visible; true lets the
        // system timeout apply.
        if (!AppUtils.getBooleanSetting(getApplicationContext(), "screen_timeout", false)) {
            Log.i(logTag, "Screen Timeout");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (!AppUtils.getBooleanSetting(getApplicationContext(), "enable_full_screen", false)) {
            actionBar.show();
        } else {
            actionBar.hide();
        }


        // When another app is the default home and isDefaultHome confirms it, onboarding opens
        // with NO_HISTORY unless the exit flag is set.
        if (!LauncherUtil.getDefaultHomePackage(this).equals(getPackageName())) {
            Log.d(logTag, logTag);
            boolean status = LauncherUtil.isDefaultHome(this);
            boolean exitFlag = appSettings.getBoolean(getString(R.string.pref_keyvalue_exit), false);
            Log.i(logTag, "status[" + status + "] exitFlag[" + exitFlag + "]");
            if (!status) {
                Intent i = new Intent(this, OnboardActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                if (!exitFlag) {
                    startActivity(i);
                }
            }
        } else {
            Log.d(logTag, AppUtils.getBooleanSetting(appContext, "false", false) + "Inn else Of Resume");

            if (Build.VERSION.SDK_INT >= 21) {
                overlayPermissionGranted = AppUtils.hasUsageAccess(appContext);

                // The setting stored under the key "false" suppresses the usage access dialog when
                // true.
                if (!AppUtils.getBooleanSetting(appContext, "false", false)) {
                    if (!overlayPermissionGranted) {
                        AppUtils.showUsageAccessDialog(appContext);
                    }
                }
            }
        }

        String iconSize = AppUtils.getStringSetting(appContext, "icon_size_dp", "");
        if (iconSize != null) {
            if (!iconSize.trim().isEmpty()) {
                int column_width = 0;
                int iconSizeInt = Integer.parseInt(iconSize);
                if (iconSizeInt >= 10 && iconSizeInt <= 100) {
                    column_width = HomeActivity.dpToPx(100);
                } else if (iconSizeInt > 100 && iconSizeInt <= 200) {
                    column_width = HomeActivity.dpToPx(200);
                } else if (iconSizeInt > 200 && iconSizeInt <= 300) {
                    column_width = HomeActivity.dpToPx(300);
                } else if (iconSizeInt > 300 && iconSizeInt <= 400) {
                    column_width = HomeActivity.dpToPx(400);
                } else if (iconSizeInt > 400 && iconSizeInt <= 500) {
                    column_width = HomeActivity.dpToPx(500);
                } else if (iconSizeInt > 500 && iconSizeInt <= 600) {
                    column_width = HomeActivity.dpToPx(600);
                }
                appsGrid.setColumnWidth(column_width);

            } else {
                int column_width = HomeActivity.dpToPx(100);
                appsGrid.setColumnWidth(column_width);

            }
        }

        // Unlike onCreate, the admin title is shown whenever it differs from its default, whether
        // or not the device is upgraded.
        String adminTitle = AppUtils.getStringSetting(getApplicationContext(), "gobrowser_admin", "GoBrowser");
        if (!adminTitle.equals("GoBrowser"))
            actionBar.setTitle(adminTitle);
        else
            actionBar.setTitle("GoBrowser");


        actionBar = getSupportActionBar();
        applyTheme();


        // Unknown orientation values leave the current requested orientation unchanged.
        String orientation = AppUtils.getStringSetting(appContext, "home_screen_orientation", "System Default Orientation");
        if (orientation.equalsIgnoreCase("System Default Orientation")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else if (orientation.equalsIgnoreCase("Landscape")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation.equalsIgnoreCase("Portrait")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // From API 23 the strip is added only with overlay permission; older releases add it
        // unconditionally.
        if (Build.VERSION.SDK_INT >= 23) {
            if (canDrawOverlays(appContext)) {
                updateOverlay(getApplicationContext());
            }
        } else {
            updateOverlay(getApplicationContext());
        }


        int result = AppUtils.checkSignature(getApplicationContext());
        boolean isByCode = PreferenceStore.getInstance(this).isActByCode();

        // A valid signature hides the activation button and shows the upgrade button unless
        // activation came by code. Otherwise the activation button shows and the expiry date is
        // checked: always for trials, and for non-trials only outside the grace period.
        if (result == AppUtils.SIGNATURE_VALID) {
            activationButton.setVisibility(View.GONE);
            if (isByCode)
                upgradeButton.setVisibility(View.GONE);
            else
                upgradeButton.setVisibility(View.VISIBLE);
        } else {
            activationButton.setVisibility(View.VISIBLE);
            upgradeButton.setVisibility(View.GONE);

            if (AppUtils.getIntSetting(getApplicationContext(), "activation_trail_status", 0) == 1) {
                try {
                    String strExpDate = AppUtils.getStringSetting(getApplicationContext(), "activation_expire_date", "");
                    if (strExpDate != null && !strExpDate.trim().isEmpty()) {
                        // A non-numeric stored date throws NumberFormatException, which is caught
                        // here, so no expiry check runs.
                        long trialExpiry = Long.valueOf(strExpDate);
                        checkTrialExpiry(trialExpiry);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            } else {
                if (!PreferenceStore.getInstance(getApplicationContext()).isGracePeriod()) {
                    try {
                        String strExpDate = AppUtils.getStringSetting(getApplicationContext(), "activation_expire_date", "");
                        if (strExpDate != null && !strExpDate.trim().isEmpty()) {
                            long trialExpiry = Long.valueOf(strExpDate);
                            checkTrialExpiry(trialExpiry);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                }
            }

        }

        // Shown once per flag: the flag is cleared first so later resumes skip the dialog.
        if (showSingleUrlDialog) {
            showSingleUrlDialog = false;
            if (isServiceRunning(ExpServiceSingleURL.class))
                stopService(new Intent(appContext, ExpServiceSingleURL.class));
            AlertDialog.Builder alert1 = new AlertDialog.Builder(this);
            alert1.setTitle("Thank you for trying GoBrowser");
            alert1.setMessage("To access SingleUrl mode feature, Upgrade to Pro");
            alert1.setPositiveButton("Sign up for FREE full feature trial", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent(appContext, SignUpForFreeActivity.class);
                    startActivity(intent);
                }
            });

            alert1.setNegativeButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                        }
                    });

            alert1.setCancelable(false);

            AlertDialog dialog1 = alert1.create();
            dialog1.show();
        }


        // The support-plan dialog is rebuilt on each resume while the flag is set and dismissed
        // when it is cleared.
        if (AppUtils.getBooleanSetting(appContext, "suport_plan_expire", false)) {
            showSupportExpiredDialog();
        } else {
            if (supportExpiredDialog != null) {
                if (supportExpiredDialog.isShowing())
                    supportExpiredDialog.dismiss();
            }
        }
        refreshBackground();
    }

    /**
     * Before upgrade, the CustomDialogClass prompt is shown non-cancelable unless
     * CustomDialogClass.promptEnabled is already true.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!AppUtils.getStringSetting(appContext, "upgrade_status", "0").equalsIgnoreCase("1")) {
            if (!CustomDialogClass.promptEnabled) {
                customDialog = new CustomDialogClass(this);
                customDialog.setCancelable(false);
                customDialog.show();
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * On focus loss it logs the top task and foreground apps for diagnosis. On API 26 and later
     * every focus change, gained or lost, starts another status-bar collapse chain.
     */
    @SuppressLint("NewApi")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            try {
                ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
                String packageName = am.getRunningTasks(1).get(0).topActivity.getPackageName();
                String className = am.getRunningTasks(1).get(0).topActivity.getClassName();
                Log.i(logTag, "onWindowFocusChanged packagename[" + packageName + "]class[" + className + "]");
                logForegroundTask();
                logForegroundApps();
                logForegroundPackages();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (Build.VERSION.SDK_INT >= 26) {
            collapseStatusBarLoop();
        }
    }

    /**
     * The tap window grows with the required count: up to 10 taps allow 8 s, up to 20 allow 14 s,
     * up to 30 allow 24 s, and up to 50 allow 30 s. Example: blocked_status 15 gives 15 taps
     * within 14 seconds.
     */
    public void openPassowordDialog(View v) {
        int blockedCount = AppUtils.getIntSetting(getApplicationContext(), "blocked_status", 5);
        if (blockedCount <= 10) {
            countTap(8000);
        } else if (blockedCount <= 20) {
            countTap(14000);
        } else if (blockedCount <= 30) {
            countTap(24000);
        } else if (blockedCount <= 50) {
            countTap(30000);
        }
    }

    /**
     * Builds the non-cancelable expiry dialog with the given message and icon. OK dismisses it
     * and, when setExpDialogSingleUrl(true) was set, clears that flag, turns single-URL mode back
     * on and starts it.
     */
    public AlertDialog createExpiryDialog(final Activity activity, String msg, Drawable drawable) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialog_layout = inflater.inflate(R.layout.expiry_date_dialog, (ViewGroup) activity.findViewById(R.id.root));

        Button btnOk = (Button) dialog_layout.findViewById(R.id.btnOk);
        TextView txtMsg = (TextView) dialog_layout.findViewById(R.id.txt_msg);
        ImageView imgIcon = (ImageView) dialog_layout.findViewById(R.id.img_expire);


        int primaryColor = AppUtils.getIntSetting(activity, "strPrimaryColor", 0);

        if (primaryColor != 0)
            btnOk.setBackgroundColor(primaryColor);
        else
            btnOk.setBackgroundColor(Color.parseColor("#125688"));

        txtMsg.setText(msg);
        imgIcon.setImageDrawable(drawable);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setView(dialog_layout);
        final AlertDialog dialog = alertDialogBuilder.create();
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (PreferenceStore.getInstance(appContext).isExpDialogSingleUrl()) {
                    PreferenceStore.getInstance(appContext).setExpDialogSingleUrl(false);
                    AppUtils.saveBooleanSetting(appContext, "singleurlmode", true);
                    startSingleUrlService();
                }
            }
        });
        return dialog;
    }

    public void startSingleUrlService() {
        if (AppUtils.getBooleanSetting(this, "singleurlmode", false)) {
            // After a fresh start the websites are not counted yet: count them, then check again.
            if (FirebaseSettingsSync.websiteCount == 0) {
                FirebaseSettingsSync.getInstance().countWebsites(new Runnable() {
                    @Override
                    public void run() {
                        // The callback re-enters only when counting found sites, so a zero count
                        // does not loop.
                        if (FirebaseSettingsSync.websiteCount != 0) startSingleUrlService();
                    }
                });
                return;
            }
            // Only a count of exactly one site leads on: the trial service starts when not
            // upgraded, then the websites load. Other counts do nothing here.
            if (FirebaseSettingsSync.websiteCount == 1) {

                if (AppUtils.getStringSetting(getApplicationContext(), "upgrade_status", "0").equalsIgnoreCase("0")) {
                    if (!isServiceRunning(ExpServiceSingleURL.class)) {
                        Intent expIntent = new Intent(appContext, ExpServiceSingleURL.class);
                        startService(expIntent);
                    }
                }

                FirebaseSettingsSync.getInstance().loadWebsites();
            }
        }
    }

    /**
     * Builds a new dialog on each call and assigns the field before showing, since the dialog's
     * button listeners dismiss through that field.
     */
    public void showPasswordDialog() {
        passwordDialog = createPasswordDialog();
        passwordDialog.setCanceledOnTouchOutside(false);
        passwordDialog.setCancelable(false);
        passwordDialog.show();
    }

    /**
     * Any showing support dialog is dismissed before a new one replaces the field, so two never
     * stack.
     */
    public void showSupportExpiredDialog() {
        if (supportExpiredDialog != null) {
            if (supportExpiredDialog.isShowing())
                supportExpiredDialog.dismiss();
        }
        supportExpiredDialog = createSupportExpiredDialog();
        supportExpiredDialog.setCanceledOnTouchOutside(false);
        supportExpiredDialog.setCancelable(false);
        supportExpiredDialog.show();
    }

    /**
     * Starts CheckExpireService if needed, dismisses the registration prompt and any expiry
     * dialog, clears the single-URL restore flag so no expiry OK brings the mode back, then shows
     * a new non-cancelable trial-expired dialog.
     */
    public void showTrialExpiredDialog() {

        if (!isServiceRunning(CheckExpireService.class)) {
            Intent captchaIntent = new Intent(getApplicationContext(), CheckExpireService.class);
            startService(captchaIntent);
        }

        if (CustomDialogClass.promptEnabled) {
            CustomDialogClass.promptEnabled = false;
            customDialog.dismiss();
        }

        if (expiryDialog != null) {
            if (expiryDialog.isShowing()) {
                expiryDialog.dismiss();
            }
        }

        PreferenceStore.getInstance(appContext).setExpDialogSingleUrl(false);
        trialExpiredDialog = createTrialExpiredDialog();
        trialExpiredDialog.setCanceledOnTouchOutside(false);
        trialExpiredDialog.setCancelable(false);
        trialExpiredDialog.show();

    }

    void openSettings() {
        Intent i = new Intent(this, SettingsActivity.class);

        startActivity(i);
    }

    /**
     * Fills a missing device token the same way checkActivation does, then hands the code and
     * details to activateDevice.
     */
    private class ActivationRequester {
        public void request(final String strCode) {

            final DeviceDetails deviceDetails = AppUtils.getDeviceDetails(getApplicationContext());
            if (deviceDetails.getDeviceToken().isEmpty()) {
                deviceToken = FirebaseInstanceId.getInstance().getToken();
                if (TextUtils.isEmpty(deviceToken)) {
                    deviceToken = "";
                    AppUtils.saveStringSetting(getApplicationContext(), "device_token", deviceToken);
                } else {
                    AppUtils.saveStringSetting(getApplicationContext(), "device_token", deviceToken);
                    deviceDetails.setDeviceToken(deviceToken);
                }
            }
            activateDevice(strCode, deviceDetails);
        }
    }

    /**
     * Builds each grid tile from the website list. Icon, text size and text color come from
     * settings; the Peripheral Settings tile opens the settings screen and every other tile opens
     * its site in WebViewActivity. clickEnabled is the activity's field, so a launch from here
     * also blocks the other launchers until onResume.
     */
    public class WebsiteGridAdapter extends BaseAdapter implements View.OnClickListener {
        private Context context;
        private List<WebsiteNames> websites;
        private Activity hostActivity;


        public WebsiteGridAdapter(Context context, List<WebsiteNames> websiteList, Activity hostActivity) {
            super();
            this.context = context;
            websites = websiteList;
            this.hostActivity = hostActivity;
        }

        /**
         * Same truncating density conversion as dpToPx.
         */
        public int toPx(int dp) {
            return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
        }

        @Override
        public int getCount() {
            return websites.size();
        }

        /**
         * No item object or stable id is exposed: callers get null here and 0 for every id.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new view is inflated for every position; convertView is not reused.
            View grid = layoutInflater.inflate(R.layout.home_grid_list, null);
            TextView textView = grid
                    .findViewById(R.id.grid_app_label);
            ImageView imageView = grid
                    .findViewById(R.id.grid_app_image);

            String strDpi = AppUtils.getStringSetting(context, "icon_size_dp", "");
            if (strDpi != null) {
                if (!strDpi.trim().isEmpty()) {
                    int dp = Integer.parseInt(strDpi);
                    // The icon takes 55 percent of icon_size_dp. Example: 80 becomes 44 dp, which
                    // is 88 px at density 2.0.
                    dp = (dp * 55) / 100;
                    int pixelpx = toPx(dp);

                    imageView.getLayoutParams().height = pixelpx;
                    imageView.getLayoutParams().width = pixelpx;
                    imageView.requestLayout();
                }
            }

            String strFontSize = AppUtils.getStringSetting(context, "text_size_sp", "");
            if (strFontSize != null) {
                if (!strFontSize.trim().isEmpty()) {
                    //Set Same as Icon size code
                    if (!strFontSize.equalsIgnoreCase("Same as Icon Size")) {
                        int sp = Integer.parseInt(strFontSize);
                        // Text takes 14 percent of text_size_sp in whole sp. Example: 120 gives
                        // 1680 / 100 = 16 sp.
                        sp = (sp * 14) / 100;
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
                    } else {
                        // "Same as Icon Size" derives the text from icon_size_dp instead, which
                        // must then be numeric. Example: 100 gives 14 sp.
                        int dp = Integer.parseInt(strDpi);
                        dp = (dp * 14) / 100;
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, dp);
                    }

                } else {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }
            }
            // Colors are chosen by name; an empty or unknown name falls back to black.
            String textColor = AppUtils.getStringSetting(context, "text_color", "Black");
            if (textColor.equalsIgnoreCase("")) {
                textView.setTextColor(Color.parseColor(context.getString(R.string.black)));
            } else if (textColor.equalsIgnoreCase("Black")) {
                textView.setTextColor(Color.parseColor(context.getString(R.string.black)));
            } else if (textColor.equalsIgnoreCase("Blue")) {
                textView.setTextColor(Color.parseColor(context.getString(R.string.blue)));
            } else if (textColor.equalsIgnoreCase("Cyan")) {
                textView.setTextColor(Color.parseColor(context.getString(R.string.cyan)));
            } else if (textColor.equalsIgnoreCase("Dark Grey")) {
                textView.setTextColor(Color.parseColor(context.getString(R.string.dark_grey)));
            } else if (textColor.equalsIgnoreCase("Grey")) {
                textView.setTextColor(Color.parseColor(context.getString(R.string.grey)));
            } else if (textColor.equalsIgnoreCase("Light Grey")) {
                textView.setTextColor(Color.parseColor(context.getString(R.string.light_grey_text)));
            } else if (textColor.equalsIgnoreCase("Green")) {
                textView.setTextColor(Color.parseColor(context.getString(R.string.green)));
            } else if (textColor.equalsIgnoreCase("Magenta")) {
                textView.setTextColor(Color.parseColor(context.getString(R.string.magenta)));
            } else if (textColor.equalsIgnoreCase("Red")) {
                textView.setTextColor(Color.parseColor(context.getString(R.string.red)));
            } else if (textColor.equalsIgnoreCase("White")) {
                textView.setTextColor(Color.parseColor(context.getString(R.string.white)));
            } else if (textColor.equalsIgnoreCase("Yellow")) {
                textView.setTextColor(Color.parseColor(context.getString(R.string.yellow)));
            } else {
                textView.setTextColor(Color.parseColor(context.getString(R.string.black)));
            }
            // The settings tile is recognised by its display text, not by a flag.
            if (websites.get(position).getWebsiteDisplay().equalsIgnoreCase("Peripheral Settings")) {
                textView.setText(websites.get(position).getWebsiteDisplay());

                imageView.setImageResource(R.drawable.icon_settings);

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On API 21 and later the tile does nothing without usage access; older
                        // releases open it directly.
                        if (Build.VERSION.SDK_INT >= 21) {
                            if (AppUtils.hasUsageAccess(context)) {
                                if (clickEnabled) {
                                    clickEnabled = false;
                                    Intent intent = new Intent(context, PeripheralSettingsActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                }
                            }
                        } else {
                            if (clickEnabled) {
                                clickEnabled = false;
                                Intent intent = new Intent(context, PeripheralSettingsActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        }

                    }
                });
            } else {
                textView.setText(websites.get(position).getWebsiteDisplay());
                com.bumptech.glide.RequestBuilder<Drawable> iconRequest = com.bumptech.glide.Glide.with(context)
                        .load(websites.get(position).getIconImagePath());
                iconRequest.placeholder(R.drawable.icon_accessdenied_smpl);
                iconRequest.error(R.drawable.icon_accessdenied_smpl);
                iconRequest.into(imageView);

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The delay setting is in seconds. Example: 3 becomes 3000 ms on a Timer
                        // thread, and the launch is posted back to the UI thread; clickEnabled is
                        // checked when the timer fires, not at the tap.
                        int delayTime = AppUtils.getIntSetting(context, "delayed_load_on_startup", 0);

                        if (delayTime != 0) {
                            delayTime = delayTime * 1000;
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    hostActivity.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (clickEnabled) {
                                                        clickEnabled = false;
                                                        Intent intent = new Intent(context, WebViewActivity.class);
                                                        intent.putExtra("www.elrenor.net", websites.get(position).getWebsiteName());
                                                        intent.putExtra("elrenor", websites.get(position).getWebsiteDisplay());
                                                        // The subdomain is sent as an int, so the stored
                                                        // value must be a numeric string or parseInt throws.
                                                        intent.putExtra("subdomain", Integer.parseInt(websites.get(position).getSubdomain()));
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        context.startActivity(intent);
                                                    }
                                                }
                                            });
                                }
                            }, delayTime);
                        } else {
                            if (clickEnabled) {
                                clickEnabled = false;
                                Intent intent = new Intent(context, WebViewActivity.class);
                                intent.putExtra("www.elrenor.net", websites.get(position).getWebsiteName());
                                intent.putExtra("elrenor", websites.get(position).getWebsiteDisplay());
                                intent.putExtra("subdomain", Integer.parseInt(websites.get(position).getSubdomain()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        }
                    }
                });
            }

            return grid;
        }

        /**
         * The adapter's own click handler does nothing; each tile's image view carries its own
         * listener set in getView.
         */
        @Override
        public void onClick(View v) {
        }
    }
}
