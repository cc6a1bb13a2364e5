/*
 * Keeps a kiosk device's settings in step, both ways, with a Firebase Realtime Database tree at
 * activation code / "appId-deviceId" / Setting, Browser_Setting and App_setting. The setter
 * methods write single string values under those three references. The listener methods attach
 * value or child listeners to the same nodes, and on a change they save the value locally through
 * AppUtils, schedule or cancel alarms, register receivers, and update the screen the static
 * activity currently shows. All of this hangs off static state: database, the three references,
 * the listener handles and activity. getInstance must therefore run before init, and init must run
 * before any setter or listener. initFromActivationCode and syncFromFirebase copy settings from a
 * top-level device node to the activation path and then start the listeners; removeAllListeners
 * and resetActivation take them down again.
 */
package net.elrenor.gobrowserkiosklockdown.firebase;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.elrenor.gobrowserkiosklockdown.BrowserSettingActivity;
import net.elrenor.gobrowserkiosklockdown.ChangeMainScreenActivity;
import net.elrenor.gobrowserkiosklockdown.CustomizeLookFeelActivity;
import net.elrenor.gobrowserkiosklockdown.HomeActivity;
import net.elrenor.gobrowserkiosklockdown.ManageWebsitesActivity;
import net.elrenor.gobrowserkiosklockdown.PowerBatteryActivity;
import net.elrenor.gobrowserkiosklockdown.R;
import net.elrenor.gobrowserkiosklockdown.ScheduledSetting;
import net.elrenor.gobrowserkiosklockdown.SingleModeProgressBar;
import net.elrenor.gobrowserkiosklockdown.WebViewActivity;
import net.elrenor.gobrowserkiosklockdown.adapter.ManageWebsiteAdapter;
import net.elrenor.gobrowserkiosklockdown.customview.SeekbarCustom;
import net.elrenor.gobrowserkiosklockdown.util.AlarmScheduler;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.ImageFileUtils;
import net.elrenor.gobrowserkiosklockdown.pojo.AccesDeniedDetails;
import net.elrenor.gobrowserkiosklockdown.database.DatabaseManager;
import net.elrenor.gobrowserkiosklockdown.pojo.WebsiteNames;
import net.elrenor.gobrowserkiosklockdown.receiver.MyAlarmReceiver;
import net.elrenor.gobrowserkiosklockdown.receiver.PlugInControlReceiver;

/**
 * Callers reach a single shared object through getInstance, but nearly all state is static, so
 * every instance would see the same references, listener handles and activity anyway.
 */
public class FirebaseSettingsSync {

    /**
     * The three identifiers make up the database path activationCode / appId-deviceId. They are
     * re-read from AppUtils in init, initFromActivationCode, syncFromFirebase and
     * listenScreenshotRequest, so they follow whatever the local settings held at the last of
     * those calls.
     */
    public static String activationCode;
    public static String appId;
    public static String deviceId;
    /**
     * The database root, set by init; resetActivation uses it to delete this device's whole
     * subtree under the activation code.
     */
    public static DatabaseReference rootRef;
    /**
     * Assigned again on every getInstance call, which is why getInstance has to come before init
     * and the other methods that use it.
     */
    public static FirebaseDatabase database;
    /**
     * The Setting node holds chat status, the schedule subtree, the screenshot request flag and
     * the access-denied page text.
     */
    public static DatabaseReference settingRef;
    /**
     * The top-level "appId-deviceId" node, read once by initFromActivationCode and removed by
     * syncFromFirebase after its contents are copied under the activation code.
     */
    public static DatabaseReference tempRef;
    /**
     * Points at activation code / appId-deviceId while syncFromFirebase copies the pending
     * snapshot's three setting groups into it.
     */
    public static DatabaseReference restoreRef;
    /**
     * Browser_Setting holds browser switches, the tab, timeout and screensaver nodes, brightness,
     * the blacklist, the bookmarks and the whitelist of sites.
     */
    public static DatabaseReference browserSettingRef;
    /**
     * App_setting holds home screen look-and-feel values and the wallpaper subtree;
     * listenAppSettings reads the whole node on every change.
     */
    public static DatabaseReference appSettingRef;
    /**
     * Setting/Screenshot, a "true"/"false" string flag; setting it to "true" asks the device to
     * capture and upload its screen.
     */
    public static DatabaseReference screenshotRef;
    public static FirebaseSettingsSync instance;
    /**
     * Set only by init. Most UI updates in this class check its runtime type with instanceof to
     * decide which screen's static views or preference fragment to touch, and it also serves as
     * the Context for settings, alarms and receivers.
     */
    public static Activity activity;
    /**
     * Connect and disconnect each use their own receiver object. Android's unregisterReceiver
     * drops a receiver from all of its filters, so a shared object would be lost from both when
     * one of the schedules is switched off.
     */
    PlugInControlReceiver plugInReceiver = new PlugInControlReceiver();
    PlugInControlReceiver plugOutReceiver = new PlugInControlReceiver();
    /**
     * The listener handles are kept so that removeAllListeners can detach each one from the same
     * path it was added to.
     */
    public static ValueEventListener appSettingListener;
    public static ValueEventListener sleepListener,
            wakeUpListener,
            chatStatusListener,
            rebootListener,
            appRestartListener,
            powerConnectListener,
            powerDisconnectListener,
            alwaysWakeListener,
            screenshotListener,
            brightnessListener;
    public static ChildEventListener browserSettingsListener, whitelistListener;
    /**
     * Number of websites listed, set by loadWebsites and countWebsites; single-URL mode checks it
     * before it opens a site.
     */
    public static int websiteCount;
    /**
     * screenshotUrl is filled by uploadScreenshot and written to Setting/screenshotImageUrl;
     * screenshotPath is the local file path of the last capture.
     */
    public static String screenshotUrl = "";
    public static String screenshotPath = "";
    /**
     * Both are created in init, from a Cognito credentials provider; uploadScreenshot uses
     * transferUtility to send captures to the bucket.
     */
    public static TransferUtility transferUtility;
    public static AmazonS3Client s3Client;

    /**
     * Attaches logging to an S3 upload. State changes and percentage progress are logged, and a
     * failed progress calculation shows a toast on the current activity.
     */
    private void addTransferListener(TransferObserver observer) {
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {

                Log.i("onStateChanged: ", "State Change" + state);
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                int progress = 0;

                try {
                    // Multiplying by 100 before dividing keeps integer precision: 512 of 2048
                    // bytes gives 51200 / 2048 = 25. If bytesTotal is 0, long division throws
                    // ArithmeticException, so the toast appears and progress stays 0.
                    progress = (int) (bytesCurrent * 100L / bytesTotal);

                } catch (Exception e) {
                    Toast.makeText(activity, "Update failed. Please select image again.", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

                Log.i("onProgressChanged: ", "Progress in %" + progress);
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.i("error", "error");
            }

        });
    }

    /**
     * Turns an "HH:mm" string into epoch milliseconds for that clock time today, in the default
     * time zone. It returns 0 for null or for text that SimpleDateFormat cannot parse. A time
     * earlier than now still yields today's instant, because this method does not move it to the
     * next day.
     */
    public static long parseTimeToMillis(String timeString) {
        if (timeString == null) return 0;

        try {
            // Parsing first makes input that is not time-shaped, such as "abc", throw
            // ParseException, which the catch turns into 0 before the substring and parseInt steps
            // run.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            Date date = sdf.parse(timeString);
            long timeInMillis = date.getTime();

            // Extract minutes
            String minuteString = timeString.substring(timeString.lastIndexOf(":") + 1);

            // Extract hours
            String hourString = timeString.substring(0, timeString.indexOf(':'));

            // Hours come from the text before the first colon and minutes from the text after the
            // last one. For "07:30" the calendar becomes today at 07:30:00.000; seconds and
            // milliseconds are zeroed so the instant falls exactly on the minute.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourString));
            calendar.set(Calendar.MINUTE, Integer.parseInt(minuteString));
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Date todayAtTime = calendar.getTime();

            SimpleDateFormat recheckFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            Date recheckedTime = recheckFormat.parse(timeString);

            // The result is the calendar's instant for today, not the parsed Date, which
            // SimpleDateFormat places on the epoch day.
            return recheckedTime != null ? todayAtTime.getTime() : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Creates the shared object on first use and refreshes the static database reference on every
     * call, so init, which dereferences database, needs at least one getInstance call before it.
     */
    public static FirebaseSettingsSync getInstance(){
        if(instance == null){
            instance = new FirebaseSettingsSync();
        }
        database = FirebaseDatabase.getInstance();
        return instance;
    }

    public Activity getActivity(){
        return activity;
    }

    /**
     * Only writes the value; listenBrightness sees it come back from the database and applies it
     * to the system brightness and the local setting.
     */
    public static void setBrightnessPercentage(String value){
        browserSettingRef.child("Brightness").child("Brightness_Percentage").setValue(value);
    }

    /**
     * The wallpaper setters write under App_setting/homescreenWallpaper; listenAppSettings reads
     * the image URL, type and fill type there and updates the home screen or the wallpaper screen.
     */
    public static void setWallpaperUrl(String imageUrl){
        appSettingRef.child("homescreenWallpaper").child("wallpaperImage").setValue(imageUrl);
    }

    public static void setWallpaperType(String wallpaperType){
        appSettingRef.child("homescreenWallpaper").child("wallpaperType").setValue(wallpaperType);
    }
    public static void setWallpaperFill(String fillType){
        appSettingRef.child("homescreenWallpaper").child("fillType").setValue(fillType);
    }

    /**
     * Watches Setting/schedule/schedule_app_restart, a node holding an "isenable" flag plus named
     * time children. A time child whose value differs from the locally saved copy is saved and
     * scheduled as an alarm through MyAlarmReceiver. Once the loop is done, an isenable of "false"
     * cancels the alarms for every time key in the snapshot.
     */
    public void listenAppRestartSchedule(){
        appRestartListener = settingRef.child("schedule").child("schedule_app_restart").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Collects the time keys seen in this snapshot so that a disabled schedule cancels
                // exactly these alarms.
                ArrayList<String> firebaseTimeFields = new ArrayList<>();

                for (DataSnapshot ds : snapshot.getChildren()){
                    String value = ds.getValue(String.class);
                    String key = ds.getKey();

                    // The local default "0" means the key was never saved, so the first time a key
                    // is seen it counts as changed, unless its value is itself "0".
                    String timeFromSharedPreferences = AppUtils.getStringSetting(activity,key, "0");
                    // The flag is saved locally but is not a time, so it skips parsing and
                    // scheduling; a null key is routed the same way.
                    if (null == key || key.equalsIgnoreCase("isenable")){
                        AppUtils.saveStringSetting(activity,key, value);
                        continue;
                    }
                    long parsedTimeToMillis = FirebaseSettingsSync.parseTimeToMillis(value);
                    firebaseTimeFields.add(key);
                    // Every data event delivers the whole node, so the comparison with the saved
                    // copy stops unchanged times from being scheduled again on each event. The
                    // comparison ignores case.
                    if (!timeFromSharedPreferences.equalsIgnoreCase(value)){
                        AppUtils.saveStringSetting(activity,key, value);
                        AppUtils.saveDefaultStringSetting(activity, key, value);
                        Intent intent = new Intent(activity, MyAlarmReceiver.class);
                        intent.putExtra("schedule", key);
                        intent.putExtra("timeString", value);
                        // The cast keeps the low 32 bits of the millisecond clock, so alarms
                        // scheduled in different milliseconds get different request codes.
                        int uniqueRequestCode = (int) System.currentTimeMillis();
                        // The schedule name is the key up to its first underscore: a key "abc_1"
                        // gives "abc". A time key without an underscore makes substring(0, -1)
                        // throw StringIndexOutOfBoundsException.
                        String schedule = key.substring(0, key.indexOf('_'));
                        AlarmScheduler.scheduleAlarm(activity, intent, uniqueRequestCode, parsedTimeToMillis, schedule);
                        updateScheduleSummary(key, value);
                    }
                }

                // The check runs after the loop, so a snapshot that changes a time and also says
                // "false" first schedules that alarm and then cancels it. The flag must be exactly
                // "false", ignoring case; a missing flag leaves the alarms alone.
                String isEnable = snapshot.child("isenable").getValue(String.class);

                if (snapshot.child("isenable").getKey() != null && isEnable != null && isEnable.equalsIgnoreCase("false")){
                    cancelDisabledAlarms(firebaseTimeFields);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Writes one named time under the app-restart node; the listener above schedules it once the
     * value differs from the local copy.
     */
    public void setAppRestartSchedule(String key, String time) {
        settingRef.child("schedule").child("schedule_app_restart").child(key).setValue(time);
    }

    public void setAppRestartEnabled(String status) {
        settingRef.child("schedule").child("schedule_app_restart").child("isenable").setValue(status);

    }

    /**
     * Mirrors Setting/schedule/schedule_power_connect, a "true"/"false" string. "true" registers
     * plugInReceiver for the power-connected broadcast and ticks the matching checkbox; anything
     * else unregisters it and clears the checkbox.
     */
    public void listenPowerConnect(){
        powerConnectListener = settingRef.child("schedule").child("schedule_power_connect").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // value will be true or false
                String status = snapshot.getValue(String.class);
                // A missing node reads as null and changes nothing.
                if (status != null){
                    // Boolean.parseBoolean accepts only "true", in any case; "yes", "1" or "" all
                    // count as false.
                    boolean isPowerConnectEnabled = Boolean.parseBoolean(status);
                    AppUtils.saveBooleanSetting(activity, "schedule_power_connect", isPowerConnectEnabled);
                    if (isPowerConnectEnabled){
                        IntentFilter intentFilterConnect = new IntentFilter();
                        intentFilterConnect.addAction("android.intent.action.ACTION_POWER_CONNECTED");
                        activity.registerReceiver(plugInReceiver, intentFilterConnect);
                        applyCheckBoxSchedule("schedule_power_connect", "true");
                    } else {
                        // unregisterReceiver throws IllegalArgumentException when the receiver is
                        // not registered, for example when the first value seen after start-up is
                        // "false". The exception is caught, so the checkbox is still cleared.
                        try {
                            activity.unregisterReceiver(plugInReceiver);
                        } catch (IllegalArgumentException e){
                            e.printStackTrace();
                        }

                        applyCheckBoxSchedule("schedule_power_connect", "false");
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Only writes the node; registering or unregistering the receiver happens when
     * listenPowerConnect receives the value back from the database.
     */
    public void setPowerConnectSchedule(String status){
        boolean defaultFlag = AppUtils.getBooleanSetting(activity, "schedule_power_connect", AppUtils.POWER_CONNECT_OFF);
        settingRef.child("schedule").child("schedule_power_connect").setValue(status);
    }

    /**
     * Same flow as listenPowerConnect, with plugOutReceiver and the power-disconnected broadcast,
     * on Setting/schedule/schedule_power_disconnect.
     */
    public void listenPowerDisconnect(){
        powerDisconnectListener = settingRef.child("schedule").child("schedule_power_disconnect").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // value will be true or false
                String status = snapshot.getValue(String.class);
                if (status != null){
                    boolean isPowerConnectEnabled = Boolean.parseBoolean(status);
                    AppUtils.saveBooleanSetting(activity, "schedule_power_disconnect", isPowerConnectEnabled);
                    if (isPowerConnectEnabled){
                        IntentFilter intentFilterDisconnect = new IntentFilter();
                        intentFilterDisconnect.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
                        activity.registerReceiver(plugOutReceiver, intentFilterDisconnect);
                        applyCheckBoxSchedule("schedule_power_disconnect", "true");
                    } else {
                        try {
                            activity.unregisterReceiver(plugOutReceiver);
                        } catch (IllegalArgumentException e){
                            e.printStackTrace();
                        }
                        applyCheckBoxSchedule("schedule_power_disconnect", "false");
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Writes the disconnect flag; listenPowerDisconnect acts on it.
     */
    public void setPowerDisconnectSchedule(String status){
        settingRef.child("schedule").child("schedule_power_disconnect").setValue(status);
    }

    /**
     * Mirrors Setting/schedule/schedule_always_wake_up onto the keep-screen-on window flag. The
     * local setting key is "schedule_always_wakeup", spelled differently from the database node
     * and from the checkbox key "schedule_always_wake_up".
     */
    public void listenAlwaysWakeUp(){
        alwaysWakeListener = settingRef.child("schedule").child("schedule_always_wake_up").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // value will be true or false
                String status = snapshot.getValue(String.class);
                if (status != null){
                    boolean isAlwaysWakeEnabled = Boolean.parseBoolean(status);
                    AppUtils.saveBooleanSetting(activity, "schedule_always_wakeup", isAlwaysWakeEnabled);
                    if (isAlwaysWakeEnabled){
                        // The flag applies to the window of the activity held at this moment, not
                        // to the device as a whole.
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        applyCheckBoxSchedule("schedule_always_wake_up", "true");
                    } else {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        applyCheckBoxSchedule("schedule_always_wake_up", "false");
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Writes the always-wake flag; listenAlwaysWakeUp applies it to the window.
     */
    public void setAlwaysWakeUp(String status){
        settingRef.child("schedule").child("schedule_always_wake_up").setValue(status);
    }

    /**
     * Same time-and-isenable handling as listenAppRestartSchedule, on
     * Setting/schedule/schedule_reboot.
     */
    public void listenReboot(){
        rebootListener = settingRef.child("schedule").child("schedule_reboot").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                ArrayList<String> firebaseTimeFields = new ArrayList<>();

                for (DataSnapshot ds : snapshot.getChildren()){
                    String value = ds.getValue(String.class);
                    String key = ds.getKey();

                    String timeFromSharedPreferences = AppUtils.getStringSetting(activity,key, "0");
                    if (null == key || key.equalsIgnoreCase("isenable")){
                        AppUtils.saveStringSetting(activity,key, value);
                        continue;
                    }
                    long parsedTimeToMillis = FirebaseSettingsSync.parseTimeToMillis(value);
                    firebaseTimeFields.add(key);
                    if (!timeFromSharedPreferences.equalsIgnoreCase(value)){
                        AppUtils.saveStringSetting(activity,key, value);
                        AppUtils.saveDefaultStringSetting(activity, key, value);
                        Intent intent = new Intent(activity, MyAlarmReceiver.class);
                        intent.putExtra("schedule", key);
                        intent.putExtra("timeString", value);
                        int uniqueRequestCode = (int) System.currentTimeMillis();
                        String schedule = key.substring(0, key.indexOf('_'));
                        AlarmScheduler.scheduleAlarm(activity, intent, uniqueRequestCode, parsedTimeToMillis, schedule);
                        updateScheduleSummary(key, value);
                    }
                }

                String isEnable = snapshot.child("isenable").getValue(String.class);

                if (snapshot.child("isenable").getKey() != null && isEnable != null && isEnable.equalsIgnoreCase("false")){
                    cancelDisabledAlarms(firebaseTimeFields);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Writes one named reboot time; listenReboot schedules it when it differs from the saved copy.
     */
    public void setRebootSchedule(String key, String time){
        settingRef.child("schedule").child("schedule_reboot").child(key).setValue(time);
    }

    public void setRebootEnabled(String status){
        settingRef.child("schedule").child("schedule_reboot").child("isenable").setValue(status);
    }

    /**
     * Same time-and-isenable handling as listenAppRestartSchedule, on
     * Setting/schedule/schedule_wake_up.
     */
    public void listenWakeUpSchedule(){
        wakeUpListener = settingRef.child("schedule").child("schedule_wake_up").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                ArrayList<String> firebaseTimeFields = new ArrayList<>();

                for (DataSnapshot ds : snapshot.getChildren()){
                    String value = ds.getValue(String.class);
                    String key = ds.getKey();

                    String timeFromSharedPreferences = AppUtils.getStringSetting(activity,key, "0");
                    if (null == key || key.equalsIgnoreCase("isenable")){
                        AppUtils.saveStringSetting(activity,key, value);
                        continue;
                    }
                    long parsedTimeToMillis = FirebaseSettingsSync.parseTimeToMillis(value);
                    firebaseTimeFields.add(key);
                    if (!timeFromSharedPreferences.equalsIgnoreCase(value)){
                        AppUtils.saveStringSetting(activity,key, value);
                        AppUtils.saveDefaultStringSetting(activity, key, value);
                        Intent intent = new Intent(activity, MyAlarmReceiver.class);
                        intent.putExtra("schedule", key);
                        intent.putExtra("timeString", value);
                        int uniqueRequestCode = (int) System.currentTimeMillis();
                        String schedule = key.substring(0, key.indexOf('_'));
                        AlarmScheduler.scheduleAlarm(activity, intent, uniqueRequestCode, parsedTimeToMillis, schedule);
                        updateScheduleSummary(key, value);
                    }
                }

                String isEnable = snapshot.child("isenable").getValue(String.class);

                if (snapshot.child("isenable").getKey() != null && isEnable != null && isEnable.equalsIgnoreCase("false")){
                    cancelDisabledAlarms(firebaseTimeFields);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Cancels the alarm for each given time key. A key whose local copy is still the default "0"
     * was never scheduled here and is skipped. The others are cancelled with an intent carrying
     * the same schedule and timeString extras that were set when the alarm was scheduled.
     */
    public void cancelDisabledAlarms(ArrayList<String> firebaseTimeFields){
        for (int i = 0; i < firebaseTimeFields.size(); i++){
            String timeFromSharedPreferences = AppUtils.getStringSetting(getActivity(),firebaseTimeFields.get(i), "0");
            if (timeFromSharedPreferences.equalsIgnoreCase("0")){
                continue;
            }
            Intent intent = new Intent(activity, MyAlarmReceiver.class);
            intent.putExtra("schedule", firebaseTimeFields.get(i));
            intent.putExtra("timeString", timeFromSharedPreferences);
            AlarmScheduler.cancelAllAlarms(activity, intent, firebaseTimeFields.get(i));
        }
    }

    /**
     * Writes one named wake-up time; listenWakeUpSchedule schedules it.
     */
    public void setWakeUpSchedule(String key, String time){
        settingRef.child("schedule").child("schedule_wake_up").child(key).setValue(time);

    }

    public void setWakeUpEnabled(String status) {
        settingRef.child("schedule").child("schedule_wake_up").child("isenable").setValue(status);
    }

    /**
     * Same time-and-isenable handling as listenAppRestartSchedule, on
     * Setting/schedule/schedule_sleep.
     */
    public void listenSleepSchedule(){
        sleepListener = settingRef.child("schedule").child("schedule_sleep").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                ArrayList<String> firebaseTimeFields = new ArrayList<>();

                for (DataSnapshot ds : snapshot.getChildren()){
                    String value = ds.getValue(String.class);
                    String key = ds.getKey();

                    String timeFromSharedPreferences = AppUtils.getStringSetting(activity,key, "0");
                    if (null == key || key.equalsIgnoreCase("isenable")){
                        AppUtils.saveStringSetting(activity,key, value);
                        continue;
                    }
                    long parsedTimeToMillis = FirebaseSettingsSync.parseTimeToMillis(value);
                    firebaseTimeFields.add(key);
                    if (!timeFromSharedPreferences.equalsIgnoreCase(value)){
                        AppUtils.saveStringSetting(activity,key, value);
                        AppUtils.saveDefaultStringSetting(activity, key, value);
                        Intent intent = new Intent(activity, MyAlarmReceiver.class);
                        intent.putExtra("schedule", key);
                        intent.putExtra("timeString", value);
                        int uniqueRequestCode = (int) System.currentTimeMillis();
                        String schedule = key.substring(0, key.indexOf('_'));
                        AlarmScheduler.scheduleAlarm(activity, intent, uniqueRequestCode, parsedTimeToMillis, schedule);
                        updateScheduleSummary(key, value);
                    }
                }

                String isEnable = snapshot.child("isenable").getValue(String.class);

                if (snapshot.child("isenable").getKey() != null && isEnable != null && isEnable.equalsIgnoreCase("false")){
                    cancelDisabledAlarms(firebaseTimeFields);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Writes one named sleep time; listenSleepSchedule schedules it.
     */
    public void setSleepSchedule(String key, String time){
        settingRef.child("schedule").child("schedule_sleep").child(key).setValue(time);

    }

    public void setSleepEnabled(String status) {
        settingRef.child("schedule").child("schedule_sleep").child("isenable").setValue(status);
    }

    /* With an activation code, the settings stored under the device key are read once and moved
    under the activation code; without one, the database goes offline and default settings are written */

    public void initFromActivationCode(){

        // An activation code of "" (the default when none is saved) selects the offline branch
        // below.
        activationCode = AppUtils.getStringSetting(activity,"activation_code", "");
        appId = AppUtils.getDeviceId(activity);
        deviceId = AppUtils.getWlanMacAddress();
        if (!activationCode.equalsIgnoreCase("")){
            // Reads the top-level "appId-deviceId" node once and keeps its whole contents as the
            // pending snapshot.
            tempRef = database.getReference(appId +"-"+ deviceId);
            tempRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // pendingSnapshot must be set before syncFromFirebase runs, because that
                    // method copies its children.
                    pendingSnapshot = snapshot;
                    // purgeOutstandingWrites drops local writes not yet sent to the server, and
                    // goOnline reconnects, so the copy made next goes to the server on a fresh
                    // queue.
                    database.purgeOutstandingWrites();
                    database.goOnline();
                    syncFromFirebase();

                }

                @Override
                public void onCancelled(DatabaseError databaseError) { }
            });

        } else {

            // With the connection off, the default values written next go to the client's local
            // cache and write queue, and listenBrowserSettings receives them from that cache.
            database.goOffline();
            settingRef = database.getReference(activationCode).child(appId +"-"+ deviceId).child("Setting");
            browserSettingRef = database.getReference(activationCode).child(appId +"-"+ deviceId).child("Browser_Setting");
            appSettingRef = database.getReference(activationCode).child(appId +"-"+ deviceId).child("App_setting");
            // Writing the defaults before attaching the browser listener means its child-added
            // events apply the default browser values locally right away.
            writeDefaultSettings();
            listenBrowserSettings();
        }

        // This runs on both branches. On the activation branch the three references are still the
        // ones init built, because syncFromFirebase replaces them only later, in its completion
        // callback, so init must have run first.
        settingRef.keepSynced(true);
        browserSettingRef.keepSynced(true);
        appSettingRef.keepSynced(true);

    }

    /**
     * Holds the single read taken by initFromActivationCode; it is null until that read completes,
     * and syncFromFirebase dereferences it.
     */
    DataSnapshot pendingSnapshot = null;

    // Copies the pending settings under the activation code, removes the temporary copy and starts all listeners
    public void syncFromFirebase(){

        // The activation code is re-read; an empty code does nothing.
        activationCode = AppUtils.getStringSetting(activity, "activation_code","");
        if (!activationCode.equalsIgnoreCase("")){
            appId = AppUtils.getDeviceId(activity);
            deviceId = AppUtils.getWlanMacAddress();
            // A blank appId stops before any write, so no node with a malformed key is created.
            if (appId == null || appId.trim().isEmpty()) return;

            restoreRef = database.getReference(activationCode).child(appId + "-" + deviceId);
            // Each group of the pending snapshot is copied as a plain value tree. A group missing
            // from the snapshot reads as null, and setValue(null) deletes that group at the
            // destination. Only the third write is awaited before the callback continues.
            restoreRef.child("Setting").setValue(pendingSnapshot.child("Setting").getValue());
            restoreRef.child("App_setting").setValue(pendingSnapshot.child("App_setting").getValue());
            restoreRef.child("Browser_Setting").setValue(pendingSnapshot.child("Browser_Setting").getValue())
                    .addOnCompleteListener(task -> {

                        // addOnCompleteListener runs whether the write succeeded or failed; the
                        // temporary node is then deleted and the references move to the activation
                        // path.
                        database.purgeOutstandingWrites();
                        tempRef.removeValue();

                        settingRef = database.getReference(activationCode)
                                .child(appId +"-"+ deviceId).child("Setting");
                        browserSettingRef = database.getReference(activationCode)
                                .child(appId +"-"+ deviceId).child("Browser_Setting");
                        appSettingRef = database.getReference(activationCode)
                                .child(appId +"-"+ deviceId).child("App_setting");

                        // The listeners are attached only after the references point at the copied
                        // data, so their first events carry the restored settings.
                        listenSleepSchedule();
                        // Deletes every bookmark child whose value is exactly "dummy".
                        removeBookmarkUrl("dummy");

                        listenWakeUpSchedule();
                        listenReboot();
                        listenAppRestartSchedule();
                        listenAlwaysWakeUp();
                        listenPowerConnect();
                        listenPowerDisconnect();
                        listenAppSettings();
                        listenScreenshotRequest();
                        listenChatStatus();
                        listenBrowserSettings();
                        listenBrightness();

                        // The usage monitor gets the current activity before it is started, and it
                        // starts last, after all setting listeners are in place.
                        UsageMonitor.getInstance().setContext(activity);
                        UsageMonitor.getInstance().start();
                    });

        }
    }

    /*   ========    Firebase Initialise     ===================
    This method is used to initialise Firebase database, and based on activation status,
    online or offline flag is set */

    public void init(Activity context) {
        // Every later UI update and every settings read or write through AppUtils uses this
        // activity.
        activity = context;
        activationCode = "";
        // deviceId is the WLAN MAC address and appId the AppUtils device id; joined with "-" they
        // form this device's node key.
        deviceId = AppUtils.getWlanMacAddress();
        activationCode = AppUtils.getStringSetting(context,"activation_code", "");

        appId = AppUtils.getDeviceId(context);
        // A status of 0, which is also the default when none is saved, keeps the database offline;
        // any other value connects it.
        int activationStatus = AppUtils.getIntSetting(context,"activation_status", 0);

        rootRef = database.getReference();
        if (activationStatus == 0){
            database.goOffline();
        } else {
            database.goOnline();
        }

        // References are built from whatever activation code is saved now; initFromActivationCode
        // and syncFromFirebase rebuild them when activation changes the path.
        settingRef = database.getReference(activationCode)
                .child(appId +"-"+ deviceId).child("Setting");
        browserSettingRef = database.getReference(activationCode)
                .child(appId +"-"+ deviceId).child("Browser_Setting");
        appSettingRef = database.getReference(activationCode)
                .child(appId +"-"+ deviceId).child("App_setting");

        // keepSynced makes the client keep these nodes current in its local cache even while no
        // listener is attached.
        settingRef.keepSynced(true);
        browserSettingRef.keepSynced(true);
        appSettingRef.keepSynced(true);


        // The Cognito identity pool supplies AWS credentials in the US_EAST_2 region. initS3Client
        // must finish before TransferUtility is built, because the utility takes s3Client.
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(getActivity(), AppUtils.IDENTITY_POOL_ID, Regions.US_EAST_2);
        initS3Client(credentialsProvider);
        transferUtility = new TransferUtility(s3Client, context);
    }

    /**
     * Builds the S3 client from the credentials provider and pins it to US_EAST_2, the same region
     * as the provider.
     */
    private void initS3Client(CognitoCachingCredentialsProvider credentialsProvider) {
        // Create an S3 client
        s3Client = new AmazonS3Client(credentialsProvider);

        // Set the region of the S3 client
        Region region = Region.getRegion(Regions.US_EAST_2);
        s3Client.setRegion(region);
    }

    // Writes the default values of all settings to Firebase
    public void writeDefaultSettings(){

        // Flags are written as the strings "true"/"false" rather than booleans, because the
        // listeners read most of them with getValue(String.class).
        settingRef.child("Chat_Status").setValue("false");
        settingRef.child("DataUsage").setValue("false");
        // Schedule nodes get only their isenable flag and no time children, so the schedule
        // listeners have nothing to schedule until a time is written.
        settingRef.child("schedule").child("schedule_wake_up").child("isenable").setValue("false");
        settingRef.child("schedule").child("schedule_sleep").child("isenable").setValue("false");
        settingRef.child("schedule").child("schedule_app_restart").child("isenable").setValue("false");
        settingRef.child("schedule").child("schedule_always_wake_up").setValue("false");
        settingRef.child("schedule").child("schedule_power_disconnect").setValue("false");
        settingRef.child("schedule").child("schedule_power_connect").setValue("false");
        settingRef.child("schedule").child("schedule_reboot").child("isenable").setValue("false");
        settingRef.child("Screenshot").setValue("false");
        // The access-denied title and message default to the app's string resources and are
        // written as two separate children of denied_page.
        String title = activity.getResources().getString(R.string.textview_text_gobrowser_access_denied);
        String message = activity.getResources().getString(R.string.textview_text_gobrowser_disable_website);
        AccesDeniedDetails deniedPageDetails = new AccesDeniedDetails(title, message);
        settingRef.child("denied_page").child("accessDeniedTitle").setValue(deniedPageDetails.getAccessDeniedTitle());
        settingRef.child("denied_page").child("accessDeniedMessage").setValue(deniedPageDetails.getAccessDeniedMessage());

        browserSettingRef.child("BatterySaving").setValue("false");
        browserSettingRef.child("fullscreenmode").setValue("false");
        browserSettingRef.child("alwayshidetoolbar").setValue("false");
        browserSettingRef.child("DownloadImage").setValue("false");
        browserSettingRef.child("PdfViewer").setValue("false");
        browserSettingRef.child("Brightness").child("isenable").setValue("false");
        // The current system brightness, converted to a percentage by getScreenBrightness, becomes
        // both the local brightness_percent and the stored Brightness_Percentage, so syncing does
        // not change the screen.
        AppUtils.saveIntSetting(activity, "brightness_percent", getScreenBrightness());
        browserSettingRef.child("Brightness").child("Brightness_Percentage")
                .setValue(String.valueOf(getScreenBrightness()));
        browserSettingRef.child("showtoolbaronswipedown").setValue("false");
        browserSettingRef.child("showzoomwebpage").setValue("false");
        browserSettingRef.child("IdlePageTimeOut").child("isenable").setValue("false");
        browserSettingRef.child("browserOrientation").setValue("Portrait");
        browserSettingRef.child("Screensaver").child("isenable").setValue("false");
        browserSettingRef.child("homeicon").setValue("false");
        browserSettingRef.child("showrestartapp").setValue("false");
        browserSettingRef.child("clearcookies").setValue("false");
        browserSettingRef.child("clearforms").setValue("false");
        browserSettingRef.child("reloadonnetworkconnect").setValue("false");
        // "0" reaches handleSettingChange as a numeric string and is saved as a delay of 0.
        browserSettingRef.child("delayloadonstartup").setValue("0");
        browserSettingRef.child("singleurlmode").setValue("false");
        browserSettingRef.child("showtabs").setValue("false");
        browserSettingRef.child("addtabs").child("isenable").setValue("false");
        browserSettingRef.child("closetabs").setValue("false");
        browserSettingRef.child("enableblacklist").child("isenable").setValue("false");
        browserSettingRef.child("enablebookmarklist").child("isenable").setValue("false");
        // The whitelist starts as an empty string, not a node with children, so loadWebsites'
        // query finds no entries and handleSettingChange takes none of its branches for it.
        browserSettingRef.child("whitelist").setValue("");
        browserSettingRef.child("hideUrl").setValue("false");

        appSettingRef.child("system_screen_timeout").setValue("false");
        appSettingRef.child("enable_fullscreen").setValue("false");
        appSettingRef.child("standalonemode").setValue("false");
        // These values match the cases in listenAppSettings. "None" and "Fill" are handled
        // wallpaper values, icon "100" gives index 1, font "100" gives index 3, "Black" gives
        // color index 0, spacing and taps "5" sit at the bottom of the accepted 5–50 range, and
        // notification "26" lies inside 1–50.
        appSettingRef.child("screen_orientation").setValue("System Default Orientation");
        appSettingRef.child("homescreen_title").setValue("GoBrowser");
        appSettingRef.child("customizeIcon").setValue("100");
        appSettingRef.child("spacingbetweenIcons").setValue("5");
        appSettingRef.child("fontsize").setValue("100");
        appSettingRef.child("fontcolor").setValue("Black");
        appSettingRef.child("numberofTaps").setValue("5");
        appSettingRef.child("notificationSetting").setValue("26");
        appSettingRef.child("homescreenWallpaper").child("wallpaperType").setValue("None");
        appSettingRef.child("homescreenWallpaper").child("fillType").setValue("Fill");
        appSettingRef.child("homescreenWallpaper").child("wallpaperImage").setValue("");


    }

    /**
     * Mirrors Setting/Chat_Status. The local enable_chat_mode flag is saved on any non-null value,
     * and the chat menu item is shown or hidden only while the current activity is HomeActivity
     * and its static options menu exists.
     */
    public void listenChatStatus(){
        chatStatusListener = settingRef.child("Chat_Status").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Menu optionsMenu  = HomeActivity.optionsMenu;
                String status = snapshot.getValue(String.class);
                if (status != null){
                    // Only exact lower-case "true" turns chat on; "TRUE" or any other text turns
                    // it off.
                    if (status.equals("true")){
                        if (activity instanceof HomeActivity){
                            if (optionsMenu != null){
                                optionsMenu.findItem(R.id.chat_mode).setVisible(true);
                            }
                        }
                        AppUtils.saveBooleanSetting(activity, "enable_chat_mode", true);
                    } else {
                        if (activity instanceof HomeActivity){
                            if (optionsMenu != null){
                                optionsMenu.findItem(R.id.chat_mode).setVisible(false);
                            }
                        }
                        AppUtils.saveBooleanSetting(activity, "enable_chat_mode", false);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


    /*
    This method is invoked when a browser setting child is added or changed
     */
    public void handleSettingChange(DataSnapshot snapShot) {
        // A local variable with the same value as the static field, because
        // getInstance().getActivity() returns that field.
        Activity activity = getInstance().getActivity();

        // For a node with children, toString() gives the map's text, such as "{isenable=true,
        // timeout=30}", which matches neither "true" nor "false"; such nodes are handled by the
        // children branch and the per-key branches below.
        String value = snapShot.getValue().toString();
        String key = snapShot.getKey();
        // Plain boolean children are stored under their own key, or under the key the screens
        // read for the four nodes named otherwise, and pushed to the matching preference.
        String settingKey = key.equals("Screensaver") ? "screensaver" : key.equals("PdfViewer") ? "downloadpdf"
                : key.equals("Brightness") ? "enable_power_saving" : key.equals("BatterySaving") ? "enable_battery" : key;
        // For example, "showtabs" = "true" saves showtabs = true and ticks the showtabs switch.
        // "PdfViewer" = "false" saves downloadpdf = false, but the preference update still uses
        // the node key "PdfViewer".
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")){
            if (value.equalsIgnoreCase("true")){
                AppUtils.saveBooleanSetting(activity, settingKey, true);
                applyBrowserPreference(key, value);
            }
            else {
                AppUtils.saveBooleanSetting(activity, settingKey, false);
                applyBrowserPreference(key, value);
            }
        }
        // Nodes with children, except the whitelist, are treated as having an "isenable" flag.
        // That flag decides the boolean stored for the node, and each such node must contain
        // "isenable".
        if (snapShot.hasChildren() && !(snapShot.getKey().equalsIgnoreCase("whitelist"))){
            // getValue().toString() throws NullPointerException when a node with children has no
            // isenable child, which is why each such node must carry that flag.
            String isEnable = snapShot.child("isenable").getValue().toString();
            if (isEnable.equalsIgnoreCase("true")){
                AppUtils.saveBooleanSetting(activity, settingKey, true);
                applyBrowserPreference(key, isEnable);
            }
            else {
                AppUtils.saveBooleanSetting(activity, settingKey, false);
                applyBrowserPreference(key, isEnable);
            }
        }

        // IdlePageTimeOut carries isenable and a timeout string. "true" enables the timeout box
        // when the browser settings screen is open. A timeout of "30" is saved as the integer 30
        // and shown, "" saves 0, and non-numeric text makes parseInt throw NumberFormatException.
        if (key.equalsIgnoreCase("IdlePageTimeOut")){
            //Idle Page timeout
            String isIdlePageTimeout = snapShot.child("isenable").getValue(String.class);
            if (isIdlePageTimeout.equalsIgnoreCase("true")){
                if (activity instanceof BrowserSettingActivity) {
                    // The fragment is found by its tag, so the browser settings screen must have
                    // added it under "BrowserSettingsFragment" before this runs.
                    PreferenceFragment fragment = (BrowserSettingActivity.BrowserSettingsFragment) activity.getFragmentManager().findFragmentByTag("BrowserSettingsFragment");
                    EditTextPreference textPreference = (EditTextPreference) fragment.findPreference("timeout");
                    if (textPreference != null) {
                        textPreference.setEnabled(true);
                    }
                }
            }

            String timeout = snapShot.child("timeout").getValue(String.class);
            if (timeout != null){
                if(!timeout.equals("")){
                    AppUtils.saveIntSetting(activity, "timeout", Integer.parseInt(timeout));
                    applyBrowserPreference("timeout", timeout);
                } else {
                    AppUtils.saveIntSetting(activity, "timeout", 0);
                }
            }
        }

        // The orientation string is stored under the local key "orientation" and shown in the
        // preference with the same key.
        if (key.equalsIgnoreCase("browserOrientation")){
            //Browser Orientation
            String orientation = snapShot.getValue(String.class);
            if (orientation != null){
                AppUtils.saveStringSetting(activity, "orientation", orientation);
                applyBrowserPreference("orientation", orientation);
            }
        }

        // Same pattern as the idle timeout: isenable unlocks the screensaver_timeout box, and the
        // timeout is saved as an int, or 0 when empty.
        if (key.equalsIgnoreCase("Screensaver")){
            //Screensaver
            String isScreensaverEnable = snapShot.child("isenable").getValue(String.class);
            if (isScreensaverEnable.equalsIgnoreCase("true")){
                if (activity instanceof BrowserSettingActivity){
                    PreferenceFragment fragment = (BrowserSettingActivity.BrowserSettingsFragment) activity.getFragmentManager().findFragmentByTag("BrowserSettingsFragment");
                    EditTextPreference textPreference = (EditTextPreference) fragment.findPreference("screensaver_timeout");
                    if (textPreference != null){
                        textPreference.setEnabled(true);
                    }
                }

            }

            String screensaverTimeout = snapShot.child("screensaver_timeout").getValue(String.class);
            if (screensaverTimeout != null){
                if(!screensaverTimeout.equals("")){
                    AppUtils.saveIntSetting(activity, "screensaver_timeout", Integer.parseInt(screensaverTimeout));
                    applyBrowserPreference("screensaver_timeout", screensaverTimeout);
                } else {
                    AppUtils.saveIntSetting(activity, "screensaver_timeout", 0);
                }
            }
        }

        // Builds a JSON array of the non-empty bookmark children, in database order, and saves the
        // whole array under "links" each time one is added. Two bookmarks "a" and "b" end as
        // ["a","b"]. When bookmarkUrl is "" or holds only empty strings, "links" is left
        // untouched.
        if (key.equalsIgnoreCase("enablebookmarklist")){
            ArrayList urlList = new ArrayList<>();
            for (DataSnapshot ds : snapShot.child("bookmarkUrl").getChildren()) {
                ds.getKey();
                String bookmarkUrl = ds.getValue(String.class);
                Log.i("value2", "onDataChange: " + bookmarkUrl);

                if (bookmarkUrl != null && !bookmarkUrl.equals("")) {
                    urlList.add(bookmarkUrl);
                    Log.i("linkList", "onDataChange: " + urlList);

                    String linkList = new com.google.gson.Gson().toJson(urlList);
                    AppUtils.saveStringSetting(activity, "links", linkList);
                }
            }

        }

        // An empty delay saves 0; otherwise the number is saved as delayed_load_on_startup and
        // shown under the preference key "delayloadonstartup".
        if (key.equalsIgnoreCase("delayloadonstartup")){
            // Delayed load on startup
            String delayLoad = snapShot.getValue(String.class);
            if (delayLoad != null){
                if(!delayLoad.equals("")){
                    AppUtils.saveIntSetting(activity, "delayed_load_on_startup", Integer.parseInt(delayLoad));
                    applyBrowserPreference("delayloadonstartup", delayLoad);
                } else {
                    AppUtils.saveIntSetting(activity, "delayed_load_on_startup", 0);
                }
            }
        }

        // isenable unlocks the numberoftabs box, and the count is saved as allowed_browser_tabs;
        // setAddTabsEnabled writes "0" when switching on, which saves 0 here.
        if (key.equalsIgnoreCase("addtabs")){
            //add Tabs
            String isAddTabsEnabled = snapShot.child("isenable").getValue(String.class);
            if (isAddTabsEnabled.equalsIgnoreCase("true")){
                if (activity instanceof BrowserSettingActivity){
                    PreferenceFragment fragment = (BrowserSettingActivity.BrowserSettingsFragment) activity.getFragmentManager().findFragmentByTag("BrowserSettingsFragment");
                    EditTextPreference textPreference = (EditTextPreference) fragment.findPreference("numberoftabs");
                    if (textPreference != null){
                        textPreference.setEnabled(true);
                    }
                }
            }
            String addTabs = snapShot.child("numberoftabs").getValue(String.class);
            if (addTabs != null){
                if(!addTabs.equals("")){
                    AppUtils.saveIntSetting(activity, "allowed_browser_tabs", Integer.parseInt(addTabs));
                    applyBrowserPreference("numberoftabs", addTabs);
                } else {
                    AppUtils.saveIntSetting(activity, "allowed_browser_tabs", 0);
                }
            }
        }

        // The blacklist string is checked against Patterns.WEB_URL only to show a toast; valid or
        // not, it is saved as black_list_urls and shown in the preference. An empty or missing
        // list changes nothing.
        if (key.equalsIgnoreCase("enableblacklist")){
            String isBlackListEnable = snapShot.child("isenable").getValue(String.class);
            if (isBlackListEnable.equalsIgnoreCase("true")){
                if (activity instanceof BrowserSettingActivity){
                    PreferenceFragment fragment = (BrowserSettingActivity.BrowserSettingsFragment) activity.getFragmentManager().findFragmentByTag("BrowserSettingsFragment");
                    EditTextPreference textPreference = (EditTextPreference) fragment.findPreference("blacklistUrl");
                    if (textPreference != null){
                        textPreference.setEnabled(true);
                    }
                }
            }
            String blackList = snapShot.child("blacklistUrl").getValue(String.class);
            if (blackList != null && !blackList.equals("")){
                if (blackList.contains(",")){
                    // The parts are not trimmed, so any space next to a comma stays in the part
                    // that is checked.
                    String[] parts = blackList.split(",");
                    Log.i("data", "onPreferenceChange: " + parts.length);
                    // Check each part against valid url and if it doesn't match show toast
                    boolean isInvalidUrl = false;
                    for (String part : parts) {
                        if (!Patterns.WEB_URL.matcher(part).matches()) {
                            isInvalidUrl = true;
                        }
                    }
                    if (isInvalidUrl){
                        Toast.makeText(activity, "Please Enter Valid Urls",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (!Patterns.WEB_URL.matcher(blackList).matches()) {
                        Toast.makeText(activity, "Please Enter Valid Url",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                AppUtils.saveStringSetting(activity, "black_list_urls", blackList);
                applyBrowserPreference("blacklistUrl", blackList);
            }
        }

    }

    /**
     * Builds the list of websites shown on the current screen: the default site unless the user
     * deleted it, then an optional peripheral-settings entry, then the whitelist entries as the
     * child listener reports them. The one list object is captured by both listeners, so later
     * whitelist events keep changing the same list and rendering it again.
     */
    public void loadWebsites(){
        ArrayList websiteList = new ArrayList();
        /*
        Setting Default WebsiteList
         */
        Activity activity = getInstance().getActivity();

        // The default site's per-site switches are copied from the global location, audio/video
        // and incognito settings as "1"/"0"; its Firebase key is "default", so whitelist events
        // never match it.
        if(!AppUtils.getBooleanSetting(activity,"default_web_delete", false)) {
            WebsiteNames websiteNames = new WebsiteNames();
            websiteNames.setWebsiteName("http://www.kioskhome.example");
            websiteNames.setWebsiteDisplay("GoKiosk Lockdown");
            websiteNames.setWebsiteProtocol(String.valueOf(0));
            websiteNames.setFirebaseKey("default");
            if(AppUtils.getBooleanSetting(activity,"location_setting", false)){
                websiteNames.setLocationSettings("1");
            } else {
                websiteNames.setLocationSettings("0");
            }
            if(AppUtils.getBooleanSetting(activity,"audio_video_settings", false)){
                websiteNames.setAvSettings("1");
            } else {
                websiteNames.setAvSettings("0");
            }
            if(AppUtils.getBooleanSetting(activity,"enable_incognito_mode", false)){
                websiteNames.setIncognitoMode("1");
            } else {
                websiteNames.setIncognitoMode("0");
            }
            // Enabled this website for subdomain functionality
            websiteNames.setSubdomain(String.valueOf(1));
            websiteList.add(websiteNames);

            Log.e("size", "---" + websiteList.size());
        }

        // At this point the count is 1 with the default site and 0 without it.
        websiteCount = websiteList.size();

        // The peripheral entry has only a display name; updateWebsiteList skips it during updates
        // and removes it for the manage-websites screen.
        if (AppUtils.isPeripheralEnabled(activity)){
            WebsiteNames peripheralSettings = new WebsiteNames();
            peripheralSettings.setWebsiteDisplay(activity.getString(R.string.activity_title_periheralsetting));
            websiteList.add(peripheralSettings);
        }


        String whitelist = "whitelist";
        // Firebase orders missing values first, then booleans, numbers and strings. Starting at
        // the string "0" keeps children whose avSettings string sorts at or after "0", such as "0"
        // and "1", and drops children without an avSettings child.
        Query whitelistOrderBy = browserSettingRef.child(whitelist).orderByChild("avSettings").startAt("0");
        whitelistOrderBy.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Log.e("query", snapshot.toString());

                // With no matching whitelist children, updateWebsiteList gets a null-valued
                // snapshot; it skips the database and list changes and just renders the default
                // and peripheral entries.
                if(snapshot.getValue() == null) {
                    updateWebsiteList(websiteList, snapshot, "add");
                    return;
                }

                // The count adds the matching whitelist children to the entries the list holds
                // when this runs, taking off one for the peripheral entry, which is not a website.
                int size = (int) snapshot.getChildrenCount();
                if (AppUtils.isPeripheralEnabled(FirebaseSettingsSync.activity)) {
                    websiteCount = size + websiteList.size() - 1;
                } else {
                    websiteCount = size + websiteList.size();
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // The previous whitelist listener is removed so that repeated calls do not stack listeners
        // that each add to their own list.
        if (whitelistListener != null){
            browserSettingRef.child(whitelist).removeEventListener(whitelistListener);
        }

        // onChildAdded fires once for every existing whitelist child when the listener is attached
        // and then for new ones, so the initial entries arrive through the "add" path too.
        whitelistListener = browserSettingRef.child("whitelist").addChildEventListener(new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                updateWebsiteList(websiteList, dataSnapshot, "add");
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                updateWebsiteList(websiteList, dataSnapshot, "update");
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                updateWebsiteList(websiteList, dataSnapshot, "delete");
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) { }

            @Override
            public void onCancelled(DatabaseError databaseError) { }
        });

    }

    /**
     * Counts the websites loadWebsites lists (the default site unless deleted, plus the whitelist)
     * into websiteCount, then runs the given task. Single-URL mode checks this count before it
     * opens its one site.
     */
    public void countWebsites(final Runnable then) {
        // The default site counts as 1 unless it was deleted. With it present and 4 matching
        // whitelist children, websiteCount becomes 5 before the task runs; if the read is
        // cancelled, the task does not run.
        final int defaultSites = AppUtils.getBooleanSetting(activity, "default_web_delete", false) ? 0 : 1;
        browserSettingRef.child("whitelist").orderByChild("avSettings").startAt("0")
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                websiteCount = defaultSites + (int) snapshot.getChildrenCount();
                then.run();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Applies one whitelist event to the local website database and to the shared list, then
     * renders the list on whichever of the three screens is current. A null-valued snapshot skips
     * straight to rendering.
     */
    public void updateWebsiteList(ArrayList<WebsiteNames> websiteList, DataSnapshot dataSnapshot, String action) {

        if (dataSnapshot.getValue() != null) {
            WebsiteNames websiteNames = dataSnapshot.getValue(WebsiteNames.class);

            // The browser reads each site's own switches from the local database, by link.
            DatabaseManager databaseManager = new DatabaseManager(activity);
            // The database is opened and closed around each single save or delete.
            databaseManager.open();
            if (action.equalsIgnoreCase("delete")) {
                databaseManager.deleteWebsite(websiteNames.getWebsiteName());
            } else {
                databaseManager.saveWebsiteSettings(websiteNames);
            }
            databaseManager.close();

            // Stored entries carry no key, because addWhitelistEntry clears it before pushing, so
            // the child's key is copied in to let later update and delete events find the entry.
            if (action.equalsIgnoreCase("add")) {
                websiteNames.setFirebaseKey(dataSnapshot.getKey());
                websiteList.add(websiteNames);
            }

            if (action.equalsIgnoreCase("update")) {

                // The entry whose Firebase key equals the changed child's key is replaced by the
                // new data, with the key copied in again.
                for (int i = 0; i < websiteList.size(); i++) {

                    if(websiteList.get(i).getWebsiteDisplay().equalsIgnoreCase("Peripheral Settings")) {
                        continue;
                    }

                    if (dataSnapshot.getKey().equalsIgnoreCase(websiteList.get(i).getFirebaseKey())) {
                        websiteNames.setFirebaseKey(dataSnapshot.getKey());
                        websiteList.set(i, websiteNames);
                    }

                }
            }

            if (action.equalsIgnoreCase("delete")) {

                // Push keys are unique under whitelist, so at most one entry matches the removed
                // child.
                for (int i = 0; i < websiteList.size(); i++) {
                    if (dataSnapshot.getKey().equalsIgnoreCase(websiteList.get(i).getFirebaseKey())) {
                        websiteList.remove(i);
                    }
                }

            }
        }
        // For the manage-websites screen, the peripheral entry, found by its localized title, is
        // removed from the shared list itself, so later renders on any screen no longer include
        // it. A new adapter is then set on the static list view.
        if (activity instanceof ManageWebsitesActivity){

            for (int i=0; i<websiteList.size(); i++){

                if (websiteList.get(i).getWebsiteDisplay()
                        .equalsIgnoreCase(activity.getString(R.string.activity_title_periheralsetting))){
                    websiteList.remove(i);
                }

            }

            ManageWebsitesActivity.adapter = new ManageWebsiteAdapter(activity, R.layout.app_list_websites,
                    websiteList);
            ManageWebsitesActivity.listView.setAdapter(ManageWebsitesActivity.adapter);
        }

        // In single-URL mode the first list entry is opened in WebViewActivity. The list must not
        // be empty, and its subdomain must be a numeric string; the default site stores "1".
        if (activity instanceof SingleModeProgressBar){
            if (AppUtils.getBooleanSetting(activity, "singleurlmode", false)){
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("www.elrenor.net", websiteList.get(0).getWebsiteName());
                intent.putExtra("elrenor", websiteList.get(0).getWebsiteDisplay());
                intent.putExtra("subdomain", Integer.parseInt(websiteList.get(0).getSubdomain()));
                activity.startActivity(intent);
            }

        }

        // The setting hint is shown only when the list is empty. In single-URL mode the first
        // entry opens on each call; otherwise the grid gets a new adapter over the current list.
        if (activity instanceof HomeActivity){
            if (websiteList.size() >= 1){

                HomeActivity.settingHintLayout.setVisibility(View.GONE);

            } else {

                HomeActivity.settingHintLayout.setVisibility(View.VISIBLE);

            }
            if(AppUtils.getBooleanSetting(activity, "singleurlmode", false)){
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("www.elrenor.net", websiteList.get(0).getWebsiteName());
                intent.putExtra("elrenor", websiteList.get(0).getWebsiteDisplay());
                intent.putExtra("subdomain", Integer.parseInt(websiteList.get(0).getSubdomain()));
                activity.startActivity(intent);
            } else {
                HomeActivity.appAdapter = new HomeActivity().new WebsiteGridAdapter(activity.getApplicationContext(), websiteList, activity);
                HomeActivity.appsGrid.setAdapter(HomeActivity.appAdapter);
                HomeActivity.appAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads the whole App_setting node on each change. Each value present is saved locally under
     * its own key, pushed to the look-and-feel preference through applyLookFeelPreference, and,
     * for wallpapers, applied to the static views of the home or wallpaper screen.
     */
    public void listenAppSettings(){

        appSettingListener = appSettingRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                Activity activity = FirebaseSettingsSync.getInstance().getActivity();

                // An empty or missing node changes nothing locally.
                if (dataSnapshot.hasChildren()){

                    // Comparing through toString() accepts both a stored boolean and the string
                    // "true".
                    Object enableFullScreen = dataSnapshot.child("enable_fullscreen").getValue();
                    if (enableFullScreen != null){
                        applyLookFeelPreference("enable_full_screen", enableFullScreen);
                        if (enableFullScreen.toString().equalsIgnoreCase("true")){
                            AppUtils.saveBooleanSetting(activity, "enable_full_screen", true);
                        } else {
                            AppUtils.saveBooleanSetting(activity, "enable_full_screen", false);
                        }
                    }

                    Object systemScreenTimeOut = dataSnapshot.child("system_screen_timeout").getValue();
                    if (systemScreenTimeOut != null){
                        applyLookFeelPreference("customize_home_screen_timeout", systemScreenTimeOut);
                        if (systemScreenTimeOut.toString().equalsIgnoreCase("true")){
                            AppUtils.saveBooleanSetting(activity, "screen_timeout", true);
                        } else {
                            AppUtils.saveBooleanSetting(activity, "screen_timeout", false);
                        }
                    }

                    Object stAlone = dataSnapshot.child("standalonemode").getValue();
                    if (stAlone != null){
                        applyLookFeelPreference("standalonekey", stAlone);
                        if (stAlone.toString().equalsIgnoreCase("true")){
                            AppUtils.saveBooleanSetting(activity, "enable_stand_alone_mode", true);
                        } else {
                            AppUtils.saveBooleanSetting(activity, "enable_stand_alone_mode", false);
                        }
                    }

                    String screenOrientation = dataSnapshot.child("screen_orientation").getValue(String.class);
                    if (screenOrientation != null){
                        AppUtils.saveStringSetting(activity, "home_screen_orientation", screenOrientation);
                        applyLookFeelPreference("homescreen_orientation", screenOrientation);
                    }

                    String hsTitle = dataSnapshot.child("homescreen_title").getValue(String.class);
                    if (hsTitle != null){
                        AppUtils.saveStringSetting(activity, "gobrowser_admin", hsTitle);
                        applyLookFeelPreference("homescreen_title", hsTitle);
                    }

                    // Value is 50, 100, 200, 400 or a custom size
                    Object iconSize = dataSnapshot.child("customizeIcon").getValue();
                    if (iconSize != null){
                        // The casts assume the size is stored as a string; a numeric value would
                        // throw ClassCastException. The same value is saved under both
                        // icon_size_dp and icon_size.
                        AppUtils.saveStringSetting(activity, "icon_size_dp", (String)iconSize);
                        AppUtils.saveStringSetting(activity, "icon_size", (String)iconSize);
                        applyLookFeelPreference("customize_icon_size", iconSize);

                        // Save default index value on UI
                        if (!((String)iconSize).equalsIgnoreCase("")){
                            if (((String)iconSize).equalsIgnoreCase("50")){
                                CustomizeLookFeelActivity.iconSizeIndex = 0;
                            } else if (((String)iconSize).equalsIgnoreCase("100")){
                                CustomizeLookFeelActivity.iconSizeIndex = 1;
                            } else if (((String)iconSize).equalsIgnoreCase("200")){
                                CustomizeLookFeelActivity.iconSizeIndex = 2;
                            } else if (((String)iconSize).equalsIgnoreCase("400")){
                                CustomizeLookFeelActivity.iconSizeIndex = 3;
                            } else if (iconSize == iconSize){
                                CustomizeLookFeelActivity.iconSizeIndex = 4;
                            }
                        }

                    }

                    String spacingBetweenIcons = (String)dataSnapshot.child("spacingbetweenIcons").getValue();
                    if (spacingBetweenIcons != null){
                        // Only spacings from 5 to 50 inclusive are saved and shown; "60" is
                        // ignored and the previous local value stays. Non-numeric text throws
                        // NumberFormatException.
                        if (Integer.parseInt(spacingBetweenIcons) >= 5 && Integer.parseInt(spacingBetweenIcons) <= 50){
                            AppUtils.saveStringSetting(activity,"spacing_between_icon", spacingBetweenIcons);
                            applyLookFeelPreference("customize_spacing_between_icon", spacingBetweenIcons);
                        }
                    }

                    String fontSize = dataSnapshot.child("fontsize").getValue(String.class);
                    if (fontSize != null){
                        AppUtils.saveStringSetting(activity, "text_size", fontSize);
                        AppUtils.saveStringSetting(activity, "text_size_sp", fontSize);
                        applyLookFeelPreference("customize_font_size", fontSize);

                        // Empty or "Same as Icon Size" gives index 0; "50", "75" and "100" give 1,
                        // 2 and 3; anything else gives 4, the custom choice.
                        if (fontSize.equals("")){
                            CustomizeLookFeelActivity.fontSizeIndex = 0;
                        } else if (fontSize.equals("Same as Icon Size")){
                            CustomizeLookFeelActivity.fontSizeIndex = 0;
                        } else if (fontSize.equals("50")){
                            CustomizeLookFeelActivity.fontSizeIndex = 1;
                        } else if (fontSize.equals("75")){
                            CustomizeLookFeelActivity.fontSizeIndex = 2;
                        } else if (fontSize.equals("100")){
                            CustomizeLookFeelActivity.fontSizeIndex = 3;
                        } else {
                            CustomizeLookFeelActivity.fontSizeIndex = 4;
                        }
                    }

                    String fontColor = dataSnapshot.child("fontcolor").getValue(String.class);
                    if (fontColor != null){
                        AppUtils.saveStringSetting(activity, "text_color", fontColor);
                        applyLookFeelPreference("customize_font_color", fontColor);

                        // Each known color name sets its index from 0 (Black) to 10 (Yellow); an
                        // unknown name leaves the previous index in place.
                        if (fontColor.equals("Black")){
                            CustomizeLookFeelActivity.fontColorIndex = 0;
                        }
                        if (fontColor.equals("Blue")){
                            CustomizeLookFeelActivity.fontColorIndex = 1;
                        }
                        if (fontColor.equals("Cyan")){
                            CustomizeLookFeelActivity.fontColorIndex = 2;
                        }
                        if (fontColor.equals("Dark Grey")){
                            CustomizeLookFeelActivity.fontColorIndex = 3;
                        }
                        if (fontColor.equals("Grey")){
                            CustomizeLookFeelActivity.fontColorIndex = 4;
                        }
                        if (fontColor.equals("Light Grey")){
                            CustomizeLookFeelActivity.fontColorIndex = 5;
                        }
                        if (fontColor.equals("Green")){
                            CustomizeLookFeelActivity.fontColorIndex = 6;
                        }
                        if (fontColor.equals("Magenta")){
                            CustomizeLookFeelActivity.fontColorIndex = 7;
                        }
                        if (fontColor.equals("Red")){
                            CustomizeLookFeelActivity.fontColorIndex = 8;
                        }
                        if (fontColor.equals("White")){
                            CustomizeLookFeelActivity.fontColorIndex = 9;
                        }
                        if (fontColor.equals("Yellow")){
                            CustomizeLookFeelActivity.fontColorIndex = 10;
                        }
                    }

                    String numberOfTaps = (String)dataSnapshot.child("numberofTaps").getValue();
                    if (numberOfTaps != null){
                        // Tap counts from 5 to 50 inclusive are saved as the integer
                        // blocked_status; values outside that range are ignored.
                        if (Integer.parseInt(numberOfTaps) >= 5 && Integer.parseInt(numberOfTaps) <= 50){
                            AppUtils.saveIntSetting(activity,"blocked_status", Integer.parseInt(numberOfTaps));
                            applyLookFeelPreference("customize_taps", numberOfTaps);
                        }
                    }


                    String notificationSetting = (String)dataSnapshot.child("notificationSetting").getValue();
                    if (notificationSetting != null) {
                        // Values from 1 to 50 inclusive are saved as the integer setting_drawer.
                        if (Integer.parseInt(notificationSetting) >= 1 && Integer.parseInt(notificationSetting) <= 50) {
                            AppUtils.saveIntSetting(activity,"setting_drawer", Integer.parseInt(notificationSetting));
                            applyLookFeelPreference("advance_setting", notificationSetting);
                        }
                    }

                    String wallpaperType = dataSnapshot.child("homescreenWallpaper").child("wallpaperType").getValue(String.class);
                    if (wallpaperType != null){

                        // The three wallpaper types map to the local select_setting values.
                        // "System Wallpaper" and "None" also clear image_url, so a stored custom
                        // image does not reappear later.
                        if (wallpaperType.equals("System Wallpaper")){
                            AppUtils.saveStringSetting(activity, "select_setting", "system_wallpaper");
                            AppUtils.saveStringSetting(activity,"image_url", "");
                        } else if (wallpaperType.equals("Set Wallpaper")){
                            AppUtils.saveStringSetting(activity, "select_setting", "set_wallpaper");
                        } else if (wallpaperType.equals("None")){
                            AppUtils.saveStringSetting(activity, "select_setting", "no_wallpaper");
                            AppUtils.saveStringSetting(activity,"image_url", "");
                        }

                        if (activity instanceof ChangeMainScreenActivity){
                            if (wallpaperType.equals("System Wallpaper")){

                                ChangeMainScreenActivity.systemRadio.setChecked(true);
                                // The system wallpaper is set through post so it runs on the image
                                // view's message queue. The static home-screen view is updated
                                // even from the wallpaper screen, so that view must already exist.
                                Drawable systemWallpaper = WallpaperManager.getInstance(activity).getDrawable();
                                HomeActivity.backgroundImage.setVisibility(View.VISIBLE);
                                HomeActivity.backgroundImage.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        HomeActivity.backgroundImage.setImageDrawable(systemWallpaper);
                                    }
                                });
                            } else if (wallpaperType.equals("Set Wallpaper")){
                                ChangeMainScreenActivity.customRadio.setChecked(true);
                            } else if (wallpaperType.equals("None")){
                                ChangeMainScreenActivity.noneRadio.setChecked(true);
                            }
                        } else if (activity instanceof HomeActivity){
                            if (wallpaperType.equals("System Wallpaper")){
                                Drawable systemWallpaper = WallpaperManager.getInstance(activity).getDrawable();
                                HomeActivity.backgroundImage.setVisibility(View.VISIBLE);
                                HomeActivity.backgroundImage.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        HomeActivity.backgroundImage.setImageDrawable(systemWallpaper);
                                    }
                                });
                            } else if (wallpaperType.equals("Set Wallpaper")){
                                HomeActivity.backgroundImage.setVisibility(View.VISIBLE);
                            } else if (wallpaperType.equals("None")){
                                HomeActivity.backgroundImage.setVisibility(View.GONE);
                            }
                        }

                    }

                    String wallpaperImage = dataSnapshot.child("homescreenWallpaper").child("wallpaperImage").getValue(String.class);
                    // Uses wallpaperType from above, which must be present whenever an image is;
                    // writeDefaultSettings writes both. The image is loaded with Glide into the
                    // wallpaper preview, and into the home background only when the type is "Set
                    // Wallpaper".
                    if (wallpaperImage != null && !wallpaperImage.equals("")){
                        AppUtils.saveStringSetting(activity, "image_url", wallpaperImage);
                        if (activity instanceof ChangeMainScreenActivity){
                            Glide.with(activity).load(wallpaperImage).into(ChangeMainScreenActivity.wallpaperView);
                            if (wallpaperType.equals("Set Wallpaper")){
                                HomeActivity.backgroundImage.setVisibility(View.VISIBLE);
                                Glide.with(activity).load(wallpaperImage).into(HomeActivity.backgroundImage);
                            }
                        } else if (activity instanceof HomeActivity){
                            if (wallpaperType.equals("Set Wallpaper")){
                                HomeActivity.backgroundImage.setVisibility(View.VISIBLE);
                                Glide.with(activity).load(wallpaperImage).into(HomeActivity.backgroundImage);
                            }
                        }

                    }

                    // On the wallpaper screen the fill type sets the label and the choice index
                    // (Fill 0, Center 1). On the home screen, unless the type is "None", Fill
                    // stretches the image to the view with FIT_XY, and Center shows it unscaled in
                    // the middle.
                    String fillType = dataSnapshot.child("homescreenWallpaper").child("fillType").getValue(String.class);
                    if (fillType != null){
                        AppUtils.saveStringSetting(activity, "fill_type", fillType);
                        if (activity instanceof ChangeMainScreenActivity){
                            ChangeMainScreenActivity.fillTypeText.setText(fillType);

                            if (fillType.equals("Fill")){
                                ChangeMainScreenActivity.fillTypeIndex = 0;
                            } else if (fillType.equals("Center")){
                                ChangeMainScreenActivity.fillTypeIndex = 1;
                            }


                        } else if (activity instanceof HomeActivity){
                            // Fill, Center

                            if (!wallpaperType.equals("None")){
                                if (fillType.equals("Fill")){
                                    HomeActivity.backgroundImage.setVisibility(View.VISIBLE);
                                    HomeActivity.backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
                                } else if (fillType.equals("Center")){
                                    HomeActivity.backgroundImage.setVisibility(View.VISIBLE);
                                    HomeActivity.backgroundImage.setScaleType(ImageView.ScaleType.CENTER);
                                }
                            }

                        }

                    }


                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Pushes a synced value into the look-and-feel preference screen when it is current. The
     * preference is tried as a checkbox first; a ClassCastException moves on to a list preference,
     * and a second exception to setting the default value and summary text. For example,
     * ("customize_taps", "7") ends with the summary "Tap 7 times in homescreen to enter GoBrowser
     * Settings".
     */
    public void applyLookFeelPreference(String key, Object value) {
        // parseBoolean gives false for any non-boolean text, but checked is used only by the
        // checkbox path.
        boolean checked = Boolean.parseBoolean(value.toString());
        String text = String.valueOf(value);
        if (activity instanceof CustomizeLookFeelActivity){
            PreferenceFragment fragment = (CustomizeLookFeelActivity.LookFeelFragment) activity.getFragmentManager().findFragmentByTag("CustomizeLookFeel");

            try {
                CheckBoxPreference preference = (CheckBoxPreference) fragment.findPreference(key);
                if (preference != null){
                    preference.setChecked(checked);
                }
            } catch (Exception e1){
                try {
                    ListPreference preference = (ListPreference) fragment.findPreference(key);
                    if (preference != null){
                        preference.setValue(text);
                        preference.setSummary(text);
                    }
                }
                catch (Exception e2){
                    //Put All Summaries here
                    if (fragment != null){
                        Preference preference = fragment.findPreference(key);

                        if (preference != null){
                            // Boolean values have no summary text, so they skip this block.
                            if (!(value.toString().equalsIgnoreCase("true") || value.toString().equalsIgnoreCase("false"))){

                                preference.setDefaultValue(text);

                                if (key.equals("customize_taps")){
                                    preference.setSummary("Tap " + text + " times in homescreen to enter GoBrowser Settings");
                                } else if (key.equals("advance_setting")){

                                } else if (key.equals("customize_font_color")){
                                    preference.setSummary("Application's Title Color: " + text);
                                } else if (key.equals("customize_font_size")){

                                    if (text.equals("Same as Icon Size")){
                                        preference.setSummary("Application's Font Size: Same as Icon Size");
                                    }else if (text.equals("50")){
                                        preference.setSummary("Application's Font Size: Small (" + text + "%)");
                                    } else if (text.equals("75")){
                                        preference.setSummary("Application's Font Size: Medium (" + text + "%)");
                                    } else if (text.equals("100")){
                                        preference.setSummary("Application's Font Size: Large (" + text + "%)");
                                    }else{
                                        preference.setSummary("Application's Font Size: Custom (" + text + "%)");
                                    }

                                } else if (key.equals("customize_spacing_between_icon")){
                                    preference.setSummary(text + " pixel");
                                } else if (key.equals("homescreen_title")){
                                    preference.setSummary("Title: " + text);
                                } else if (key.equals("customize_icon_size")){
                                    if (text.equals("50")){
                                        preference.setSummary("Application's Icon Size: Small (" + text + "%)");
                                    } else if (text.equals("100")) {
                                        preference.setSummary("Application's Icon Size: Medium (" + text + "%)");
                                    } else if (text.equals("200")) {
                                        preference.setSummary("Application's Icon Size: Large (" + text + "%)");
                                    } else if (text.equals("400")) {
                                        preference.setSummary("Application's Icon Size: Extra Large (" + text + "%)");
                                    }else{
                                        preference.setSummary("Application's Icon Size: Custom (" + text + "%)");
                                    }

                                }

                            }
                        }

                    }
                    e2.printStackTrace();
                }
            }
        }
    }

    /*     ========   Remove listeners ==========================

      */
    public void removeAllListeners(){

        // Each handle is removed from the same path it was attached to; screenshotRef is set only
        // by listenScreenshotRequest. The one-off reads in loadWebsites and countWebsites are not
        // tracked here.
        if (brightnessListener != null){
            browserSettingRef.child("Brightness").child("Brightness_Percentage").removeEventListener(brightnessListener);
        }

        if (browserSettingsListener != null){
            browserSettingRef.removeEventListener(browserSettingsListener);
        }
        if (whitelistListener != null){
            browserSettingRef.child("whitelist").removeEventListener(whitelistListener);
        }

        if (chatStatusListener != null){
            settingRef.child("Chat_Status").removeEventListener(chatStatusListener);
        }

        if (appSettingListener != null){
            appSettingRef.removeEventListener(appSettingListener);
        }

        if (sleepListener != null){
            settingRef.child("schedule").child("schedule_sleep").removeEventListener(sleepListener);
        }

        if (wakeUpListener != null){
            settingRef.child("schedule").child("schedule_wake_up").removeEventListener(wakeUpListener);
        }

        if (rebootListener != null){
            settingRef.child("schedule").child("schedule_reboot").removeEventListener(rebootListener);
        }

        if (appRestartListener != null){
            settingRef.child("schedule").child("schedule_app_restart").removeEventListener(appRestartListener);
        }

        if (powerConnectListener != null){
            settingRef.child("schedule").child("schedule_power_connect").removeEventListener(powerConnectListener);
        }

        if (powerDisconnectListener != null){
            settingRef.child("schedule").child("schedule_power_disconnect").removeEventListener(powerDisconnectListener);
        }

        if (alwaysWakeListener != null){
            settingRef.child("schedule").child("schedule_always_wake_up").removeEventListener(alwaysWakeListener);
        }

        if (screenshotListener != null){
            screenshotRef.removeEventListener(screenshotListener);
        }
    }

    /**
     * Stops listening, clears local settings, and deletes this device's node under the activation
     * code. The delete uses the static activationCode, which still holds the old code because
     * clearPreferences does not touch static fields. If the activation status read after clearing
     * is 0, also the default, initFromActivationCode runs again with the now-empty saved code.
     */
    public void resetActivation() {

        removeAllListeners();

        AppUtils.clearPreferences(activity);

        // delete this device's data under the activation code
        FirebaseSettingsSync.database.purgeOutstandingWrites();
        FirebaseSettingsSync.rootRef.child(activationCode).child(appId +"-"+ deviceId).removeValue();
        int activationStatus = AppUtils.getIntSetting(activity,"activation_status", 0);
        if (activationStatus == 0){
            initFromActivationCode();
        }
    }

    /**
     * Pushes a synced browser value into the browser settings screen when it is current, trying
     * the preference as a switch, then as a list, then as an edit text.
     */
    public void applyBrowserPreference(String key, Object value) {
        // First try the value as a switch, then as a list, and finally as an edit text preference
        boolean checked = Boolean.parseBoolean(value.toString());
        String text = String.valueOf(value);

        if (activity instanceof BrowserSettingActivity){
            PreferenceFragment fragment = (BrowserSettingActivity.BrowserSettingsFragment) activity.getFragmentManager().findFragmentByTag("BrowserSettingsFragment");

            try {
                SwitchPreference preference = (SwitchPreference) fragment.findPreference(key);
                if (preference != null){
                    preference.setChecked(checked);
                }
            } catch (Exception e1){
                try {
                    ListPreference preference = (ListPreference) fragment.findPreference(key);
                    if (preference != null){
                        preference.setValue(text);
                        preference.setSummary(text);
                    }
                }
                catch (Exception e2){

                    EditTextPreference preference = (EditTextPreference) fragment.findPreference(key);

                    if (preference != null){
                        // For an edit text preference a boolean value enables or disables the
                        // field, and any other value becomes its text: ("timeout", "30") puts 30
                        // in the box.
                        if (value.toString().equalsIgnoreCase("true") || value.toString().equalsIgnoreCase("false")){
                            preference.setEnabled(checked);
                        } else {
                            preference.setText(value.toString());
                        }
                    }
                    e2.printStackTrace();
                }
            }
        }
    }



    /**
     * Shows the raw time string, such as "07:30", as the summary of the schedule preference with
     * the same key; the key must match a preference in the schedule fragment.
     */
    public void updateScheduleSummary(String key, String value) {

        if (activity instanceof ScheduledSetting){
            PreferenceFragment fragment = (ScheduledSetting.ScheduleFragment) activity.getFragmentManager().findFragmentByTag("ScheduledSettingFragment");
            Preference innerSettings = fragment.findPreference(key);
            innerSettings.setSummary(value);
        }

    }


    /**
     * Ticks or clears the schedule checkbox with that key when the schedule screen is current; a
     * key with no matching preference is ignored.
     */
    public void applyCheckBoxSchedule(String key, String value) {

        if (activity instanceof ScheduledSetting){

            boolean booleanValue = Boolean.parseBoolean(value);

            PreferenceFragment fragment = (ScheduledSetting.ScheduleFragment) activity.getFragmentManager().findFragmentByTag("ScheduledSettingFragment");
            CheckBoxPreference preference = (CheckBoxPreference) fragment.findPreference(key);

            if (preference != null){
                preference.setChecked(booleanValue);
            }
        }

    }

    /*     ========   Browser Settings ===================

    Write browser setting values to Firebase
     */
    public void setBrowserOrientation(String orientation){
        // The browser setters only write under Browser_Setting; listenBrowserSettings and
        // handleSettingChange turn the written values into local settings and preference updates.
        browserSettingRef.child("browserOrientation").setValue(orientation);
    }

    public void setZoomWebPage(String status){
        browserSettingRef.child("showzoomwebpage").setValue(status);
    }

    public void setIdleTimeout(String timeout){
        browserSettingRef.child("IdlePageTimeOut").child("timeout").setValue(timeout);
    }

    public void setClearCookies(String status){
        browserSettingRef.child("clearcookies").setValue(status);
    }

    public void setClearForms(String status){
        browserSettingRef.child("clearforms").setValue(status);
    }

    public void setReloadOnNetworkConnect(String status){
        browserSettingRef.child("reloadonnetworkconnect").setValue(status);
    }

    public void setDelayLoadOnStartup(String time){
        browserSettingRef.child("delayloadonstartup").setValue(time);
    }

    public void setShowToolbarOnSwipeDown(String status){
        browserSettingRef.child("showtoolbaronswipedown").setValue(status);
    }

    public void setAlwaysHideToolbar(String status){
        browserSettingRef.child("alwayshidetoolbar").setValue(status);
    }

    public void setShowTabs(String status){
        browserSettingRef.child("showtabs").setValue(status);
    }

    public void setScreensaverTimeout(String timeout){
        browserSettingRef.child("Screensaver").child("screensaver_timeout").setValue(timeout);
    }

    /**
     * Switching the screensaver on also clears its timeout to "", which handleSettingChange saves
     * locally as 0 until a timeout is written.
     */
    public void setScreensaverEnabled(String status) {
        browserSettingRef.child("Screensaver").child("isenable").setValue(status);
        if (status.equals("true")) {
            browserSettingRef.child("Screensaver").child("screensaver_timeout").setValue("");
        }
    }

    public void setSingleURLMode(String status) {
        browserSettingRef.child("singleurlmode").setValue(status);
    }

    public void setAddTabsCount(String tabsCount) {
        browserSettingRef.child("addtabs").child("numberoftabs").setValue(tabsCount);
    }

    /**
     * Switching extra tabs on resets the allowed tab count to "0".
     */
    public void setAddTabsEnabled(String status) {
        browserSettingRef.child("addtabs").child("isenable").setValue(status);
        if (status.equals("true")) {
            browserSettingRef.child("addtabs").child("numberoftabs").setValue("0");
        }
    }

    public void setCloseTabs(String status) {
        browserSettingRef.child("closetabs").setValue(status);
    }

    /**
     * Switching the idle timeout on clears its value to "", which is saved locally as 0.
     */
    public void setIdleTimeoutEnabled(String status) {
        browserSettingRef.child("IdlePageTimeOut").child("isenable").setValue(status);
        if (status.equals("true")) {
            browserSettingRef.child("IdlePageTimeOut").child("timeout").setValue("");
        }
    }

    public void setFullscreenMode(String status) {
        browserSettingRef.child("fullscreenmode").setValue(status);
    }

    public void setBrightnessEnabled(String status){
        browserSettingRef.child("Brightness").child("isenable").setValue(status);
    }

    public void setPdfViewer(String status) {
        browserSettingRef.child("PdfViewer").setValue(status);
    }

    public void setDownloadImage(String status) {
        browserSettingRef.child("DownloadImage").setValue(status);
    }

    public void setShowRestartApp(String status) {
        browserSettingRef.child("showrestartapp").setValue(status);
    }

    /**
     * Switching the blacklist on clears its URL string. handleSettingChange ignores an empty list,
     * so the previous local black_list_urls stays until a new list is written.
     */
    public void setBlacklistEnabled(String status) {
        browserSettingRef.child("enableblacklist").child("isenable").setValue(status);
        if (status.equals("true")) {
            browserSettingRef.child("enableblacklist").child("blacklistUrl").setValue("");
        }
    }

    /**
     * Switching bookmarks on replaces every bookmark child with an empty string, so no links are
     * rebuilt from that node.
     */
    public void setBookmarkListEnabled(String status) {
        browserSettingRef.child("enablebookmarklist").child("isenable").setValue(status);
        if (status.equals("true")) {
            browserSettingRef.child("enablebookmarklist").child("bookmarkUrl").setValue("");
        }
    }

    public void setBlacklistUrl(String value) {
        browserSettingRef.child("enableblacklist").child("blacklistUrl").setValue(value);
    }

    /**
     * push() creates a new child with a unique, time-ordered key, so bookmarks keep the order they
     * were added in.
     */
    public void addBookmarkUrl(String value){
        browserSettingRef.child("enablebookmarklist").child("bookmarkUrl")
                .push().setValue(value);
    }

    /**
     * The key is taken out of the object before writing, so it is stored as the child's name
     * rather than as a field. This clears the key on the caller's object, and the object must
     * arrive with a key.
     */
    public void updateWhitelistEntry(WebsiteNames whitelistData) {
        String key = whitelistData.getFirebaseKey();
        whitelistData.setFirebaseKey(null);
        browserSettingRef.child("whitelist").child(key).setValue(whitelistData);
    }

    /**
     * Reads the bookmark children once and deletes each one whose value equals url; a bookmark
     * node that is a plain string has no children and changes nothing.
     */
    public void removeBookmarkUrl(String url) {
        Query bookmarksQuery = browserSettingRef.child("enablebookmarklist").child("bookmarkUrl");

        bookmarksQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot bookmarkSnapshot: dataSnapshot.getChildren()) {

                    String key = bookmarkSnapshot.getKey();
                    String bookmarkUrl = bookmarkSnapshot.getValue(String.class);

                    if (bookmarkUrl.equals(url)) {
                        browserSettingRef.child("enablebookmarklist").child("bookmarkUrl").child(key).getRef().removeValue();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    public void setStandaloneMode(String status) {
        appSettingRef.child("standalonemode").setValue(status);
    }

    /**
     * Replaces any earlier browser-settings listener. onChildAdded fires for every existing child
     * when the listener is attached, so every stored browser setting is applied once at start and
     * again on each change. Removed children are ignored, so local values stay as they were.
     */
    public void listenBrowserSettings() {

        if (browserSettingsListener != null){
            browserSettingRef.removeEventListener(browserSettingsListener);
        }

        browserSettingsListener = browserSettingRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                handleSettingChange(snapshot);
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                handleSettingChange(snapshot);
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {

            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    public void setHideUrl(String status){
        browserSettingRef.child("hideUrl").setValue(status);
    }
    public void setHomeIcon(String status){
        browserSettingRef.child("homeicon").setValue(status);
    }

    /*     ======== App Setting Settings ===========================
    Set enable or disable things in GoBrowser application
     */

    public void setNotificationSetting(String status){
        appSettingRef.child("notificationSetting").setValue(status);
    }

    /**
     * Watches Setting/Screenshot once an activation code is saved. A null appId is replaced with a
     * fixed placeholder so the path can still be built.
     */
    public void listenScreenshotRequest() {
        activationCode = "";
        deviceId = AppUtils.getWlanMacAddress();
        activationCode = AppUtils.getStringSetting(activity,"activation_code", "");
        appId = AppUtils.getDeviceId(activity);

        if (!activationCode.equalsIgnoreCase("")) {
            if (appId == null) {
                appId = "XXXXXXXXXXXXXXX";
            }

            FirebaseStorage.getInstance().getReference().child(activationCode)
                    .child(appId + "-" + deviceId).child("Setting").child("Screenshot");

            // The flag node is kept synced so that requests are seen as soon as the server sends
            // them.
            screenshotRef = settingRef.child("Screenshot");
            screenshotRef.keepSynced(true);
            screenshotListener = screenshotRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                        if (dataSnapshot.getValue(String.class) != null) {

                            // A "true" request captures the screen, stores it through MediaStore,
                            // resolves its file path, processes it, uploads it, records the URL
                            // and writes "false" back. Writing "false" fires this listener again
                            // and does nothing, and the next "true" triggers a new capture.
                            if (dataSnapshot.getValue().toString().equalsIgnoreCase("true")) {

                                Bitmap weblayoutBitmap = captureScreen();
                                Uri weblayoutUri = saveBitmapToUri(activity, weblayoutBitmap);
                                // If MediaStore refused the image, the URI is null,
                                // getRealPathFromUri returns "", and the empty path leads to the
                                // toast branch below.
                                File weblayoutImage = new File(getRealPathFromUri(weblayoutUri));
                                Log.i("SS", "takescreenshot: " + weblayoutImage);

                                ImageFileUtils.processImageFile(getActivity(), weblayoutImage);
                                screenshotPath = weblayoutImage.toString();
                                if (!screenshotPath.equals("")) {

                                    uploadScreenshot(screenshotPath);

                                    // uploadScreenshot computes screenshotUrl from the upload key
                                    // as soon as the transfer is queued, so the URL is written
                                    // here without waiting for the transfer to finish.
                                    settingRef.child("screenshotImageUrl").setValue(screenshotUrl);
                                    screenshotRef.setValue("false");
                                }else {
                                    Toast.makeText(activity, "Upload error image", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Screenshot Error", databaseError.toString());
                }
            });
        }
    }

    /**
     * Returns the DATA column for the URI, or an empty string when there is no URI, resolver or row.
     */
    public String getRealPathFromUri(Uri contentUri) {
        String result = "";

        if(contentUri != null && activity.getContentResolver() != null) {
            Cursor cursor = activity.getContentResolver().query(contentUri, null, null, null, null);
            if(cursor != null) {
                // The DATA column of the first row holds the file path; the cursor is closed once
                // it has been read.
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                result = cursor.getString(idx);
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Captures the whole window's root view through its drawing cache. createBitmap copies the
     * cache before caching is turned off, because turning it off releases the cached bitmap.
     */
    public Bitmap captureScreen() {
        View rootView = activity.findViewById(android.R.id.content).getRootView();
        rootView.setDrawingCacheEnabled(true);
        rootView.buildDrawingCache(true);
        Bitmap screenshot = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);
        return screenshot;
    }

    /**
     * The JPEG written to the byte stream is not used. insertImage stores the bitmap itself and
     * returns its content URI, or null when the insert fails.
     */
    public Uri saveBitmapToUri(Context context, Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "Title", null);
        Log.i("SSS", "getImageUri: " + path);
        return path == null ? null : Uri.parse(path);
    }

    /**
     * Uploads the file to the bucket under activationCode/appId-deviceId/"Screenshot Image_" plus
     * the file name. A path ending in "123.jpg" for code C, app A and device D gives the key
     * "C/A-D/Screenshot Image_123.jpg", and the public URL is BASE_URL followed by that key.
     */
    private void uploadScreenshot(String screenshotPath){

        final File file = new File(screenshotPath);
        String[] parts = screenshotPath.split("/");
        String fileName = parts[parts.length-1];
        String key = activationCode + "/" + appId + "-" + deviceId + "/" + "Screenshot Image_" + fileName;
        // The upload runs asynchronously inside TransferUtility, and the observer only reports
        // progress.
        TransferObserver observer = transferUtility.upload(AppUtils.BUCKET_NAME, key, file);
        addTransferListener(observer);

        screenshotUrl = AppUtils.BASE_URL + key;


    }

    public void setHomescreenTitle(String title){
        appSettingRef.child("homescreen_title").setValue(title);
    }

    public void setScreenOrientation(String orientation) {
        appSettingRef.child("screen_orientation").setValue(orientation);
    }

    public void setFontSize(String status) {
        appSettingRef.child("fontsize").setValue(status);
    }

    public void setFontColor(String status){
        appSettingRef.child("fontcolor").setValue(status);
    }

    public void setCustomizeIcon(String status){
        appSettingRef.child("customizeIcon").setValue(status);
    }

    public void setSpacingBetweenIcons(String status){
        appSettingRef.child("spacingbetweenIcons").setValue(status);
    }

    public void setFullscreen(String status){
        appSettingRef.child("enable_fullscreen").setValue(status);
    }

    public void setSystemScreenTimeout(String status){
        appSettingRef.child("system_screen_timeout").setValue(status);
    }

    public void setNumberOfTaps(String status){
        appSettingRef.child("numberofTaps").setValue(status);
    }

    /**
     * Applies Browser_Setting/Brightness/Brightness_Percentage to the system brightness. Values
     * below 20 are raised to 20, and the percentage is scaled to the 0–255 system range: 50 gives
     * 50 / 100 × 255 = 127.5, stored as 127; 10 becomes 20 and gives 51.
     */
    public void listenBrightness(){

        brightnessListener = browserSettingRef.child("Brightness").child("Brightness_Percentage").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                if (snapshot.getValue() != null){
                    // The value goes into a float so that dividing by 100 keeps its fraction; with
                    // int division every value below 100 would become 0.
                    float progressChanged = Integer.parseInt(snapshot.getValue(String.class));

                    if (progressChanged <= 20) {
                        progressChanged = 20;
                    }

                    AppUtils.saveIntSetting(activity, "brightness_percent", (int) progressChanged);
                    // Writing system brightness requires the WRITE_SETTINGS permission; without it
                    // Settings.System.putInt throws SecurityException.
                    android.provider.Settings.System.putInt(activity.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, (int) (progressChanged / 100 * 255));

                    if (activity instanceof PowerBatteryActivity){
                        SeekbarCustom.valueText.setText((int) progressChanged + " %");
                        // The seek listener is detached while the progress is set from code, so
                        // this update is not handled as a user change, and then it is attached
                        // again.
                        SeekbarCustom.seekBar.setOnSeekBarChangeListener(null);
                        SeekbarCustom.seekBar.setProgress((int) progressChanged);
                        SeekbarCustom.attachSeekListener();
                    }

                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Converts the system brightness from 0–255 to a whole percentage: 128 gives 50.19, returned
     * as 50. A missing setting returns 0.
     */
    public int getScreenBrightness() {
        int result = 0;
        try {
            result = Settings.System.getInt(activity.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
            float brightness = (result / (float) 255) * 100;
            return (int) brightness;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * Deletes the entry by its key; loadWebsites' child listener then removes it from the local
     * database and the shown list.
     */
    public void removeWhitelistEntry(WebsiteNames website) {
        String key = website.getFirebaseKey();
        browserSettingRef.child("whitelist").child(key).removeValue();
    }

    /**
     * The key is cleared so it is not stored as a field; push() makes a new unique key, which
     * loadWebsites' child listener copies back into the entry when it is added.
     */
    public void addWhitelistEntry(WebsiteNames newWhitelist) {
        newWhitelist.setFirebaseKey(null);
        browserSettingRef.child("whitelist").push().setValue(newWhitelist);
    }
}
