/*
 * Tests how the app works with its realtime database node, its chat screen and push commands,
 * against a local database and an AppServer that records the forms posted to the location server.
 * setUp starts Firebase, marks the app activated as a store build and gives each test a new
 * activation code; the device's node is that code plus the device id with MAC. Tests write console
 * values with set(), run the main looper so listeners fire, then read the node back through read()
 * or check settings, views and toasts. home() must build and bind the lock service before
 * HomeActivity starts, and tearDown destroys it. MediaStand answers the media store authority with
 * files named by picture id, so chat and screenshot uploads have real images to send.
 */
package net.elrenor.gobrowserkiosklockdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;

import net.elrenor.gobrowserkiosklockdown.firebase.MyFirebaseMessagingService;
import net.elrenor.gobrowserkiosklockdown.receiver.AdminReceiver;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import appserver.AppServer;

/** The device's node in the realtime database, chat with the admin and push commands. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    /**
     * The local server from JobSupport; its posted list holds every form sent to the location
     * server.
     */
    private AppServer server;
    private Application app;
    private String node;
    /**
     * Kept so tearDown can destroy the service home() created.
     */
    private ServiceController<MonitorLockService> lockService;

    @Before
    public void setUp() throws Exception {
        server = JobSupport.server();
        app = RuntimeEnvironment.getApplication();
        JobSupport.startFirebase();
        JobSupport.activated(app, true);
        // A store build (the package has no signatures under Robolectric).
        JobSupport.signedBuild(false);
        // A code of its own keeps this class's device node apart from other classes' listeners.
        String code = "CLOUD" + System.nanoTime();
        AppUtils.saveStringSetting(app, "activation_code", code);
        // Every device path below hangs off this node, such as node + "/device_details".
        node = code + "/" + AppUtils.getDeviceIdWithMac(app);
    }

    // Device details go up under the device's node; the console's password and status requests come back.
    @Test
    public void deviceDetailsGoUpUnderOneDeviceNode() throws Exception {
        // Boot is marked complete before home() builds the screen.
        PreferenceStore.getInstance(app).setBootCompleted(true);
        home();
        placeDevice();
        // Sticky, so the battery level can be read back later; level 57 of scale 100 is reported
        // as "57".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("KioskNet");
        // An RSSI of -50 is expected to be reported as a signal of "100".
        shadowOf(wifi).setRssi(-50);
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Carrier");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        // Both writes go to the database from the calling thread; idle() lets their callbacks run
        // before the reads.
        HomeActivity.sendDeviceDetails(app);
        AppUtils.saveBooleanSetting(app, "Wifi Setting", true);
        HomeActivity.sendPeripheralSettings(app);
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, Object> details = (Map<String, Object>) read(node + "/device_details");
        assertEquals("57", details.get("batteryPercentage"));
        assertTrue(String.valueOf(details.get("wifiName")).contains("KioskNet"));
        assertEquals("100", details.get("wifiSignal"));
        assertEquals("192.168.1.20", details.get("ipAddress"));
        assertEquals("Carrier", details.get("mobileNetworkName"));
        // These come from the last known GPS fix set by placeDevice().
        assertEquals("12.5", details.get("locationLatitude"));
        assertEquals("77.25", details.get("locationLongitude"));
        assertEquals("Online", details.get("deviceStatus"));
        // No password has been set, so the device reports 0000.
        assertEquals("0000", details.get("adminPassword"));
        assertEquals(true, read(node + "/peripheral_settings/wifiSettings"));

        // The console sets a new kiosk password and marks the device Offline: the device takes the
        // password and answers Online.
        FirebaseDatabase.getInstance().getReference(node + "/device_details/adminPassword").setValue("4321");
        FirebaseDatabase.getInstance().getReference(node + "/device_details/deviceStatus").setValue("Offline");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4321", HomeActivity.websiteStore.getPassword());
        assertEquals("4321", read(node + "/device_details/adminPendingPassword"));
        assertEquals("Online", read(node + "/device_details/deviceStatus"));
    }

    // Browser settings set by the console land under the keys the screens read.
    @Test
    public void remoteBrowserSettingsLandUnderTheKeysTheScreensRead() throws Exception {
        home();
        // Console browser settings are written as strings; the screens read them as booleans and
        // ints under other keys.
        String browser = node + "/Browser_Setting/";
        set(browser + "Screensaver/isenable", "true");
        set(browser + "Screensaver/screensaver_timeout", "30");
        set(browser + "PdfViewer", "true");
        set(browser + "BatterySaving", "true");
        set(browser + "Brightness/isenable", "true");
        set(browser + "Brightness/Brightness_Percentage", "60");
        set(browser + "IdlePageTimeOut/isenable", "true");
        set(browser + "IdlePageTimeOut/timeout", "120");
        set(browser + "fullscreenmode", "true");
        set(browser + "enablebookmarklist/isenable", "true");
        set(browser + "enablebookmarklist/bookmarkUrl/b1", "https://news.example");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppUtils.getBooleanSetting(app, "screensaver", false));
        assertEquals(30, AppUtils.getIntSetting(app, "screensaver_timeout", 0));
        assertTrue(AppUtils.getBooleanSetting(app, "downloadpdf", false));
        assertTrue(AppUtils.getBooleanSetting(app, "enable_battery", false));
        assertTrue(AppUtils.getBooleanSetting(app, "enable_power_saving", false));
        assertEquals(60, AppUtils.getIntSetting(app, "brightness_percent", 0));
        // 60 percent brightness becomes the system value 60 * 255 / 100 = 153.
        assertEquals(153, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(120, AppUtils.getIntSetting(app, "timeout", 0));
        assertTrue(AppUtils.getBooleanSetting(app, "fullscreenmode", false));
        // The bookmark map under bookmarkUrl is stored as a JSON array of its URLs.
        assertEquals("[\"https://news.example\"]", AppUtils.getStringSetting(app, "links", ""));
    }

    // Look & feel, wallpaper, keep screen on, chat on/off, peripherals and the whitelist from the console.
    @Test
    public void remoteHomeSettingsChatPeripheralsAndWhitelistReachTheHomeScreen() throws Exception {
        PreferenceStore.getInstance(app).setBootCompleted(true);
        HomeActivity home = home();
        // The node's peripheral settings are written first, so the console write below is a change
        // the listener sees.
        HomeActivity.sendPeripheralSettings(app);
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, Object> look = new HashMap<>();
        look.put("homescreen_title", "Lobby");
        look.put("fontcolor", "Red");
        look.put("numberofTaps", "7");
        Map<String, Object> wallpaper = new HashMap<>();
        wallpaper.put("wallpaperType", "None");
        wallpaper.put("fillType", "Fill");
        look.put("homescreenWallpaper", wallpaper);
        // Written as one map under App_setting; a wallpaper type of None is expected to become
        // no_wallpaper and hide the background image.
        FirebaseDatabase.getInstance().getReference(node + "/App_setting").setValue(look);
        set(node + "/Setting/schedule/schedule_always_wake_up", "true");
        set(node + "/Setting/Chat_Status", "true");
        set(node + "/peripheral_settings/wifiSettings", true);
        Map<String, Object> site = new HashMap<>();
        site.put("websiteName", "https://shop.example");
        site.put("websiteDisplay", "Shop");
        site.put("websiteProtocol", "0");
        site.put("subdomain", "1");
        site.put("avSettings", "0");
        site.put("locationSettings", "0");
        site.put("incognitoMode", "0");
        // push() adds the site under a generated key, as the console does for each whitelist
        // entry.
        FirebaseDatabase.getInstance().getReference(node + "/Browser_Setting/whitelist").push().setValue(site);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Lobby", AppUtils.getStringSetting(app, "gobrowser_admin", ""));
        assertEquals("Red", AppUtils.getStringSetting(app, "text_color", ""));
        assertEquals(7, AppUtils.getIntSetting(app, "blocked_status", 0));
        assertEquals("no_wallpaper", AppUtils.getStringSetting(app, "select_setting", ""));
        assertEquals(View.GONE, HomeActivity.backgroundImage.getVisibility());
        // schedule_always_wake_up keeps the home window's screen on.
        assertTrue((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(AppUtils.getBooleanSetting(app, "enable_chat_mode", false));
        assertTrue(HomeActivity.optionsMenu.findItem(R.id.chat_mode).isVisible());
        assertTrue(AppUtils.getBooleanSetting(app, "Wifi Setting", false));
        List<String> labels = new ArrayList<>();
        ListAdapter grid = HomeActivity.appsGrid.getAdapter();
        // Builds each grid cell to read its label; both the whitelisted site and the peripheral
        // settings entry must appear.
        for (int i = 0; i < grid.getCount(); i++) {
            labels.add(((TextView) grid.getView(i, null, HomeActivity.appsGrid).findViewById(R.id.grid_app_label)).getText().toString());
        }
        assertTrue(labels.toString(), labels.contains("Shop") && labels.contains(home.getString(R.string.activity_title_periheralsetting)));
    }

    // The console asks for a screenshot; it is uploaded and its address written back.
    @Test
    public void remoteScreenshotIsUploadedAndItsAddressWritten() throws Exception {
        // Registers MediaStand under the media store authority, so the screenshot can be written
        // and read through the content resolver.
        MediaStand.install();
        home();
        // Three seconds let the home screen's start-up tasks finish before the request arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        set(node + "/Setting/Screenshot", "true");
        shadowOf(Looper.getMainLooper()).idle();

        String url = (String) read(node + "/Setting/screenshotImageUrl");
        assertTrue(url, url.startsWith(AppUtils.BASE_URL + node + "/Screenshot Image_"));
        // The object key is the URL with BASE_URL removed; the upload is looked for as a file with
        // that key under files/s3/<bucket>.
        File uploaded = new File(app.getFilesDir(), "s3/" + AppUtils.BUCKET_NAME + "/" + url.substring(AppUtils.BASE_URL.length()));
        assertTrue(JobSupport.idleUntil(uploaded::exists));
        // Once done, the device sets the Screenshot flag back to "false", so a later true is a new
        // request.
        assertEquals("false", read(node + "/Setting/Screenshot"));
    }

    // The console asks for the data usage; the usage since start is added to today's figure.
    @Test
    public void dataUsageIsAddedUnderToday() throws Exception {
        // The day key uses the dd-MM-yyyy format, matching the node the device adds to.
        String today = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(new Date());
        FirebaseDatabase.getInstance().getReference(node + "/usageDataList/" + today).setValue(100L);
        // Traffic counters start at zero before the home screen takes its baseline.
        ReflectionHelpers.setStaticField(ShadowTrafficStats.class, "totalRxBytes", 0);
        ReflectionHelpers.setStaticField(ShadowTrafficStats.class, "totalTxBytes", 0);
        home();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // 50 KiB received plus 20 KiB sent after the baseline is 70 KiB.
        ReflectionHelpers.setStaticField(ShadowTrafficStats.class, "totalRxBytes", 50 * 1024);
        ReflectionHelpers.setStaticField(ShadowTrafficStats.class, "totalTxBytes", 20 * 1024);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        set(node + "/Setting/DataUsage", "true");
        shadowOf(Looper.getMainLooper()).idle();
        // The 70 KiB are added to the stored 100, so the day reads 170.
        assertEquals(170L, read(node + "/usageDataList/" + today));
        assertEquals("false", read(node + "/Setting/DataUsage"));
        // Asked again while the app runs: this run's usage is not added a second time.
        set(node + "/Setting/DataUsage", "true");
        shadowOf(Looper.getMainLooper()).idle();
        // The second request leaves 170, since this run's usage is counted only once.
        assertEquals(170L, read(node + "/usageDataList/" + today));
    }

    // Chat from the home menu: the conversation, a text, a gallery image and a camera photo; an image opens full view.
    @Test
    public void chatShowsTheConversationAndSendsTextGalleryImageAndPhoto() throws Exception {
        MediaStand.install();
        // Storage permissions let the gallery and camera paths run without asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Map<String, Object> said = new HashMap<>();
        said.put("message", "Hello from the office");
        said.put("type", "admin");
        said.put("time", "Mon, Dec 14 At 09:00 AM");
        // An admin line already in the history, which the chat screen shows with an Admin label.
        FirebaseDatabase.getInstance().getReference(node + "/Chat_History/a1").setValue(said);
        HomeActivity home = home();
        set(node + "/Setting/Chat_Status", "true");
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(home).clickMenuItem(R.id.chat_mode);
        // The chat screen is built from the intent the menu click started.
        ChatAdminActivity chat = Robolectric.buildActivity(ChatAdminActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(ChatAdminActivity.chatLayout).contains("Hello from the office"));
        assertTrue(texts(ChatAdminActivity.chatLayout).contains(" Admin "));

        ChatAdminActivity.messageArea.setText("Screen 3 is frozen");
        ChatAdminActivity.sendButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(ChatAdminActivity.chatLayout).contains("Screen 3 is frozen"));

        ChatAdminActivity.chatAddButton.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Picture 7 has a file in MediaStand, so its path is found and it is uploaded as
        // User_7.jpg.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(MediaStand.picture(app, "7")));
        // A gallery entry with no file path (data column empty) is not sent, and the chat stays open.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "8")));
        ChatAdminActivity.cameraAddButton.performClick();
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera result carries its bitmap in the data extra.
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();

        List<String> images = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        // Each history entry must carry a time; only non-admin text messages are collected.
        for (Object entry : ((Map<String, Object>) read(node + "/Chat_History")).values()) {
            Map<String, Object> m = (Map<String, Object>) entry;
            if (m.get("image") != null) images.add((String) m.get("image"));
            if (m.get("message") != null && !"admin".equals(m.get("type"))) messages.add((String) m.get("message"));
            assertNotNull(m.get("time"));
        }
        assertEquals(Arrays.asList("Screen 3 is frozen"), messages);
        // Sorting puts the Chat_Images URL before the GoBrowser one, since C sorts before G, which
        // fixes the indices below.
        Collections.sort(images);
        assertEquals(2, images.size());
        assertEquals(AppUtils.BASE_URL + node + "/Chat_Images/User_7.jpg", images.get(0));
        assertTrue(images.get(1), images.get(1).startsWith(AppUtils.BASE_URL + node + "/GoBrowser/User_IMG"));
        // Uploads run off the main thread, so each file is waited for with idleUntil.
        for (String image : images) {
            File uploaded = new File(app.getFilesDir(), "s3/" + AppUtils.BUCKET_NAME + "/" + image.substring(AppUtils.BASE_URL.length()));
            assertTrue(image, JobSupport.idleUntil(uploaded::exists));
        }

        ImageView shown = null;
        // Takes the last ImageView in the chat, one of the two sent images.
        for (int i = 0; i < ChatAdminActivity.chatLayout.getChildCount(); i++) {
            if (ChatAdminActivity.chatLayout.getChildAt(i) instanceof ImageView) shown = (ImageView) ChatAdminActivity.chatLayout.getChildAt(i);
        }
        shown.performClick();
        Intent full = shadowOf(chat).getNextStartedActivity();
        assertEquals(FullViewImage.class.getName(), full.getComponent().getClassName());
        // The full view gets the tapped image's URL in its imageUrl extra.
        assertTrue(images.contains(full.getStringExtra("imageUrl")));
        assertNotNull(Robolectric.buildActivity(FullViewImage.class, full).setup().get().findViewById(R.id.imageset));
    }

    // Without storage permission the camera asks first; once granted, the camera opens.
    @Test
    public void chatCameraOpensOnceStoragePermissionIsGranted() throws Exception {
        // Storage permission is not granted here, so the camera button must ask first.
        ChatAdminActivity chat = Robolectric.buildActivity(ChatAdminActivity.class).setup().get();
        ChatAdminActivity.cameraAddButton.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(chat).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Feeding the granted result back makes the activity go on to open the camera.
        chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(chat).getNextStartedActivityForResult().intent.getAction());
    }

    // remote_buzz plays the buzzer; get_location sends the position to the location server.
    @Test
    public void pushBuzzPlaysAndGetLocationReportsThePosition() throws Exception {
        MediaPlayer[] created = {null};
        // Every source reports a 1000 ms duration with no preparation delay, so the buzzer can
        // start playing at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Keeps the player the service creates, so the test can check that it plays.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        fcm.onMessageReceived(push("remote_buzz"));
        assertTrue(created[0].isPlaying());

        placeDevice();
        String code = AppUtils.getStringSetting(app, "activation_code", "");
        RemoteMessage location = push("get_location");
        // The flag is added to the push's data and is expected to reach the posted form.
        location.getData().put("check_geofencing", "1");
        // The number of Volley dispatcher threads before the request, so the check at the end sees
        // this request's queue stop.
        long queues = volleyThreads();
        fcm.onMessageReceived(location);
        // The post is made off the main thread; idleUntil waits until a form for this activation
        // code has arrived.
        assertTrue(JobSupport.idleUntil(() -> postedFor(code) != null));
        Map<String, String> form = postedFor(code);
        assertEquals("12.5", form.get("lat"));
        assertEquals("77.25", form.get("log"));
        assertEquals("1", form.get("check_geofencing"));
        assertEquals(AppUtils.getImei(app), form.get("imei"));
        // The request's queue stops once the request is done.
        assertTrue(JobSupport.idleUntil(() -> volleyThreads() <= queues));
    }

    private static long volleyThreads() {
        // Counts live threads that are Volley NetworkDispatchers, one set for each running request
        // queue.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    // revoke_license and reset_factory ask the licence server first; it refuses, so nothing is reset or wiped.
    @Test
    public void pushRevokeAndFactoryResetAskTheServerWhichRefuses() throws Exception {
        DevicePolicyManager policy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // An active admin lets a wipe be called, so getWipeCalledTimes of 0 shows the refusal
        // stopped it.
        shadowOf(policy).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        String code = AppUtils.getStringSetting(app, "activation_code", "");

        String refusal = "This device could not be deactivated.";
        fcm.onMessageReceived(push("revoke_license"));
        assertTrue(JobSupport.idleUntil(() -> refusal.equals(ShadowToast.getTextOfLatestToast())));
        // Clears the first toast, so the second wait passes only on the factory reset's own
        // refusal.
        ShadowToast.reset();
        fcm.onMessageReceived(push("reset_factory"));
        assertTrue(JobSupport.idleUntil(() -> refusal.equals(ShadowToast.getTextOfLatestToast())));
        // Activation status 1 and the unchanged code show the licence was kept.
        assertEquals(1, AppUtils.getIntSetting(app, "activation_status", 0));
        assertEquals(code, AppUtils.getStringSetting(app, "activation_code", ""));
        assertEquals(0, shadowOf(policy).getWipeCalledTimes());
    }

    /** The form the location server was sent for this activation code, if any. */
    private Map<String, String> postedFor(String code) {
        // Scans while holding the list's own lock; the first form with a matching activation_code
        // is returned, and null lets idleUntil keep waiting.
        synchronized (server.posted) {
            for (Map<String, String> form : server.posted) if (code.equals(form.get("activation_code"))) return form;
        }
        return null;
    }

    /** The device's GPS knows where it is. */
    private void placeDevice() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS enabled and a last known fix of 12.5, 77.25, tests expect those figures in the
        // device details and location form.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.5);
        here.setLongitude(77.25);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    private static RemoteMessage push(String title) {
        Bundle data = new Bundle();
        // The title value selects the command the messaging service runs.
        data.putString("title", title);
        return new RemoteMessage(data);
    }

    private static void set(String path, Object value) {
        // setValue only queues the write; callers run the main looper before checking its effects.
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    private static List<String> texts(ViewGroup group) {
        // Only direct TextView children are read; views nested deeper are skipped.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) out.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return out;
    }

    /** Stands in for the system's media store: each picture is a file named by its id. */
    public static class MediaStand extends ContentProvider {
        /**
         * Static and starting at 100, so ids given to inserted pictures, 101 and up, never clash
         * with the ids 7 and 8 the chat test uses.
         */
        private static int lastId = 100;

        static void install() {
            Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
        }

        /** A picture already in the gallery, by id. */
        static Uri picture(Context context, String id) throws Exception {
            // A 16x16 PNG is written under the .jpg name the provider looks up by id.
            try (FileOutputStream out = new FileOutputStream(file(context, id))) {
                Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        }

        static File file(Context context, String id) {
            // All pictures live in cache/media, one file per id; mkdirs is harmless when the
            // folder exists.
            File dir = new File(context.getCacheDir(), "media");
            dir.mkdirs();
            return new File(dir, id + ".jpg");
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Each insert takes the next id, so a second insert in the same run gets 102.
            Uri picture = Uri.withAppendedPath(uri, String.valueOf(++lastId));
            File file = file(getContext(), picture.getLastPathSegment());
            // Registers the stream for the new URI on the shadow resolver, so openOutputStream on
            // it writes into that id's file.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(picture, () -> {
                try {
                    return new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
            return picture;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the id's file in the mode asked for; a missing file makes open throw
            // FileNotFoundException.
            return ParcelFileDescriptor.open(file(getContext(), uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row with only the DATA column: the file's path, or null when no file exists for
            // that id.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            File file = file(getContext(), uri.getLastPathSegment());
            cursor.addRow(new Object[]{file.exists() ? file.getPath() : null});
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Each update and delete reports one row changed without touching any file.
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }

    @After
    public void tearDown() {
        // Null when the test never called home().
        if (lockService != null) lockService.destroy();
    }

    /** The home screen, with the lock service it binds to at start. */
    private HomeActivity home() {
        // The service is created first so its LockBinder can be handed to HomeActivity's
        // bindService call.
        lockService = Robolectric.buildService(MonitorLockService.class).create();
        // Robolectric hands this binder to any bindService call for MonitorLockService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MonitorLockService.class),
                lockService.get().new LockBinder());
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    static Object read(String path) {
        // JobSupport reads the current value at the path, so callers cast it to the shape they
        // wrote.
        return JobSupport.cloudValue(FirebaseDatabase.getInstance().getReference(path));
    }
}
