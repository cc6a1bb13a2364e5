package net.elrenor.gobrowserkiosklockdown.firebase;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import net.elrenor.gobrowserkiosklockdown.HomeActivity;
import net.elrenor.gobrowserkiosklockdown.R;
import net.elrenor.gobrowserkiosklockdown.database.DatabaseManager;
import net.elrenor.gobrowserkiosklockdown.pojo.DeviceDetails;
import net.elrenor.gobrowserkiosklockdown.pojo.ResponseBean;
import net.elrenor.gobrowserkiosklockdown.pojo.User;
import net.elrenor.gobrowserkiosklockdown.receiver.AdminReceiver;
import net.elrenor.gobrowserkiosklockdown.services.GPSTracker;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.PreferenceStore;

/**
 * Handles push commands picked by the "title" data field: buzz, location report, license revoke
 * and factory reset.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Static so the buzzer is still referenced after this call returns. Each new buzz releases the
     * previous player before it replaces the reference.
     */
    private static MediaPlayer sBuzzerMediaPlayer;
    protected static DatabaseManager kioskLock;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.i("Fc Token:: ",token);
        handleToken(token);
    }

    private void handleToken(String token) {

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> datum = remoteMessage.getData();
        String title = datum.get("title");
        Log.i("data", "######################## "+title+" ########################");
        // The result is unused. The call only makes sure the "app_setting" preferences are loaded.
        getSharedPreferences("app_setting", Context.MODE_PRIVATE);
        // The title must be present: a message without "title" makes this line throw.
        // "get_location" is matched case-sensitively, the other titles ignore case.
        if(title.equalsIgnoreCase("remote_buzz")){
            try {

                if (sBuzzerMediaPlayer != null) sBuzzerMediaPlayer.release();
                sBuzzerMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.buzzer6);
                sBuzzerMediaPlayer.start();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (title.equals("get_location"))
        {
            if(!AppUtils.getBooleanSetting(getApplicationContext(),"file_create",false))
            {
                AppUtils.createLogFile(getApplicationContext(),"[ "
                        + AppUtils.getCurrentTime() + " ] : Request Executing for Mobile Location");
            }
            else
            {
                AppUtils.writeLogFile("[ "
                        + AppUtils.getCurrentTime() + " ] : Request Executing for Mobile Location");
            }
            // Location defaults to empty strings. It stays empty if GPS is unavailable, since
            // fillLocation then leaves the user as it is.
            User user = new User();
            if (datum.containsKey("check_geofencing")) {
                user.CheckGeofencing = datum.get("check_geofencing");
            }
            else
            {
                // Defaults to "0" so the location request never sees a null geofencing flag.
                user.CheckGeofencing="0";
            }
            user.Latitude="";
            user.Longitude="";
            user.IMEI = AppUtils.getImei(getApplicationContext());

            fillLocation(user);
            // Order 12 is dispatched through AppUtils. The user must be filled before this point.
            AppUtils.sendOrderRequest(12,user,getApplicationContext());
        }
        else if(title.equalsIgnoreCase("revoke_license")){
            deactivateDevice(getApplicationContext(), false);
        }else if(title.equalsIgnoreCase("reset_factory")){
            // The wipe path runs only while this app is an active device admin. Without that, the
            // message is ignored.
            try {
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                if (devicePolicyManager.isAdminActive(new ComponentName(getApplicationContext(), AdminReceiver.class))) {
                    deactivateDevice(getApplicationContext(), true);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the GPS fix into the user as strings. A fix of exactly 0.0 in either coordinate is
     * reported as "0.0" for both. If GPS cannot give a location, or any exception occurs, the
     * fields are left unchanged.
     */
    public void fillLocation(User user){
        try {
            GPSTracker gps = new GPSTracker(getApplicationContext());
            // check if GPS enabled
            if (gps.canGetLocation()) {

                if(gps.getLatitude()!=0.0&&gps.getLongitude()!=0.0) {
                    double latitude = gps.getLatitude();
                    double longitude = gps.getLongitude();
                    user.Latitude = String.valueOf(latitude);
                    user.Longitude = String.valueOf(longitude);
                }
                else
                {
                    user.Latitude=String.valueOf(0.0);
                    user.Longitude = String.valueOf(0.0);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Asks the server to deactivate this device. Only after status 1 does the device either wipe
     * itself or reset every local setting to its default and restart the home screen.
     */
    private void deactivateDevice(Context context, final boolean isFactoryReset) {
        final DeviceDetails deviceDetails = AppUtils.getDeviceDetails(context);
        final String activationCode = AppUtils.getStringSetting(context, "activation_code", "");
        StringRequest deactivateRequest = new StringRequest(Request.Method.POST,
                AppUtils.SERVER_URL + "deactive_device.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Gson gson = new Gson();
                            ResponseBean responseBean = gson.fromJson(response, ResponseBean.class);
                            if (responseBean != null) {
                                if (responseBean.getStatus() == 1) {
                                    try {
                                        // With a factory reset, wipeData(0) runs and the method
                                        // returns, so no local reset happens. If the wipe throws,
                                        // execution falls through to the local reset below.
                                        if (isFactoryReset) {
                                            DevicePolicyManager devicePolicyManager = (DevicePolicyManager)
                                                    context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                                            devicePolicyManager.wipeData(0);
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    AppUtils.getStringSetting(context, "activation_code", "");
                                    AppUtils.saveIntSetting(context, "activation_status", 0);
                                    AppUtils.saveStringSetting(context, "upgrade_status", "0");
                                    // Clearing the activation code marks the device as not
                                    // activated for the other readers of this setting.
                                    AppUtils.saveStringSetting(context, "activation_code", "");
                                    AppUtils.saveStringSetting(context, "activation_expire_date", "");
                                    AppUtils.saveIntSetting(context, "activation_trail_status", 0);
                                    AppUtils.saveBooleanSetting(context, "screen_timeout", false);
                                    AppUtils.saveBooleanSetting(context, "enable_full_screen", false);
                                    AppUtils.saveStringSetting(context, "home_screen_orientation", "System Default Orientation");

                                    Spanned msg = Html.fromHtml(responseBean.getMsg());
                                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

                                    // The shared static DatabaseManager is replaced with a fresh
                                    // one and opened before it is cleared.
                                    kioskLock = new DatabaseManager(context);
                                    kioskLock.open();

                                    if (kioskLock != null) {
                                        // The kiosk password goes back to "0000", and all
                                        // websites, link settings and admin messages are deleted.
                                        kioskLock.updatePassword("0000");
                                        kioskLock.deleteAllWebsites();
                                        kioskLock.deleteAllLinkSettings();
                                        kioskLock.deleteAdminMessages();
                                        kioskLock.close();
                                    }


                                    // These names are also the preference keys, so they must match
                                    // the keys used where the toggles are read.
                                    final String[] settingNames = {"Wifi Setting", "Bluetooth Setting",
                                            "Mobile Data Setting"};
                                    AppUtils.saveBooleanSetting(context, settingNames[0].toString(), false);
                                    AppUtils.saveBooleanSetting(context, settingNames[1].toString(), false);
                                    AppUtils.saveBooleanSetting(context, settingNames[2].toString(), false);

                                    AppUtils.saveStringSetting(context, "select_setting", "");
                                    AppUtils.saveStringSetting(context, "image_path", "");
                                    AppUtils.saveStringSetting(context, "fill_type", "");
                                    AppUtils.saveBooleanSetting(context, "enable_brandng", true);
                                    AppUtils.saveStringSetting(context, "gobrowser_admin", "GoBrowser");
                                    AppUtils.saveIntSetting(context, "strPrimaryColor", android.graphics.Color.parseColor("#125688"));
                                    AppUtils.saveIntSetting(context, "blocked_status", 5);
                                    AppUtils.saveIntSetting(context, "setting_drawer", 26);
                                    AppUtils.saveBooleanSetting(context, "singleurlmode", false);
                                    AppUtils.saveBooleanSetting(context, "IdlePageTimeOut", false);
                                    AppUtils.saveIntSetting(context, "timeout", 0);
                                    AppUtils.saveBooleanSetting(context, "fullscreenmode", false);
                                    AppUtils.saveBooleanSetting(context, "alwayshidetoolbar", false);
                                    AppUtils.saveBooleanSetting(context, "showtoolbaronswipedown", false);
                                    AppUtils.saveStringSetting(context, "orientation", "Portrait");
                                    AppUtils.saveBooleanSetting(context, "screensaver", false);
                                    AppUtils.saveIntSetting(context, "screensaver_timeout", 0);
                                    AppUtils.saveBooleanSetting(context, "homeicon", false);
                                    AppUtils.saveBooleanSetting(context, "showrestartapp", false);
                                    AppUtils.saveBooleanSetting(context, "clearcookies", false);
                                    AppUtils.saveBooleanSetting(context, "clearforms", false);
                                    AppUtils.saveBooleanSetting(context, "reloadonnetworkconnect", false);
                                    AppUtils.saveIntSetting(context, "delayed_load_on_startup", 0);
                                    AppUtils.saveBooleanSetting(context, "enableblacklist", false);
                                    AppUtils.saveStringSetting(context, "black_list_urls", "");

                                    PreferenceStore.getInstance(context).setWebLaunchFirstTime(true);
                                    PreferenceStore.getInstance(context).setBootCompleted(true);
                                    PreferenceStore.getInstance(context).setSingleUrl(false);
                                    PreferenceStore.getInstance(context).setExpiryDate(0);
                                    PreferenceStore.getInstance(context).setExpDialogSingleUrl(false);
                                    PreferenceStore.getInstance(context).setGracePeriod(false);

                                    // CLEAR_TASK with NEW_TASK drops the existing task, so
                                    // HomeActivity restarts with the reset settings. NEW_TASK is
                                    // required to start an activity from a service context.
                                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    context.startActivity(intent);

                                } else if (responseBean.getStatus() == 0) {
                                    // Status 0 shows the server message with its HTML rendered.
                                    // Any other status shows the raw text.
                                    Spanned msg = Html.fromHtml(responseBean.getMsg());
                                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(context, responseBean.getMsg(), Toast.LENGTH_LONG).show();
                                }

                            } else {
                                // A reply that parses to null, for example an empty body, shows
                                // the generic activation-failure message.
                                Toast.makeText(context, getString(R.string.message_of_activation_fail_from_server_dialog), Toast.LENGTH_LONG).show();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            // Network errors are dropped silently. Unlike the location request, no toast is shown.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("activated_code", activationCode);
                params.put("imei", deviceDetails.getImeiId());
                params.put("wifi_mac", deviceDetails.getMacId());
                params.put("product_type", "2");
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        // One attempt only, as in the location request.
        deactivateRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(deactivateRequest);
        AppUtils.stopWhenFinished(requestQueue);

    }
}
