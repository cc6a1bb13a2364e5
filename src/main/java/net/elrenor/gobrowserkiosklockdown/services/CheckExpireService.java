/*
 * Periodically re-confirms the device's activation with the server while the app has not been told
 * to exit. A Timer fires every two hours, and its task moves onto the main thread through the
 * Handler. DeviceTokenFetcher then fills in the Firebase token, and checkActivation posts the
 * device details with Volley. A success status stores the activation data in settings. When the
 * returned expiry is empty, missing or still in the future, the service stops itself and
 * broadcasts "expiry_process"; an expiry already past leaves the timer running for the next check.
 */
package net.elrenor.gobrowserkiosklockdown.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.elrenor.gobrowserkiosklockdown.R;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.pojo.DeviceDetails;
import net.elrenor.gobrowserkiosklockdown.pojo.ResponseBean;

public class CheckExpireService extends Service {
    String logTag = "ExpireService";
    /**
     * The service is constructed on the main thread, so this Handler is tied to it and runnables
     * posted from the Timer thread run on the main thread, where the settings reads, Toasts and
     * broadcasts happen.
     */
    private Handler handler= new Handler();

    private Timer timer = null;

    public CheckExpireService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {
        if (timer != null){
            timer.cancel();
        }else {
            timer = new Timer();
        }
        // A delay of 0 runs the first check immediately, and the period 1000*60*120 is 7,200,000
        // ms. Fixed rate means a late run is followed by catch-up runs to hold the schedule.
        timer.scheduleAtFixedRate(new ExpiryCheckTask(), 0, 1000 *60*120);//call every 2 hour
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null){
            timer.cancel();
        }
    }

    class ExpiryCheckTask extends TimerTask{

        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    /**
                     * If app exit flag is set to true, we are not checking expiry
                     */
                    SharedPreferences settings = getSharedPreferences("app_setting", MODE_PRIVATE);
                    // The exit flag is read from the "app_setting" preferences under a key from
                    // string resources. When it is true this tick does nothing, but the timer
                    // keeps firing.
                    boolean exitApp = settings.getBoolean(getString(R.string.pref_keyvalue_exit), false);
                    if(!exitApp)
                    new DeviceTokenFetcher().execute(getApplicationContext());

                }
            });
        }
    }
    /**
     * Builds a single form POST carrying the stored activation code and the device details. The
     * outcome is handled only in the listeners, so the method returns before the server answers.
     */
    private void checkActivation(final DeviceDetails details, final Context context) {

        // Read once here and captured by both getParams and the success listener, so the code
        // written back on success is the one that was sent.
        final String optkey= AppUtils.getStringSetting(context, "activation_code", "");

        /**
         * Checking activation code
         *
         */

        StringRequest request = new StringRequest(Request.Method.POST,
                AppUtils.SERVER_URL + "realtime_activated_device.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {


                        ResponseBean bean = new ResponseBean();
                        Gson gson = new Gson();
                        // Gson maps the JSON body onto ResponseBean. Malformed JSON throws and
                        // lands in the outer catch, and an empty body yields null, which the else
                        // branch logs.
                        try { bean=gson.fromJson(response, ResponseBean.class);
                            if(bean!=null) {
                                Log.i(logTag,bean.getStatus()+"Status");
                                // Statuses 1 and 2 are both treated as a confirmed activation; any
                                // other status only logs and leaves the stored settings unchanged.
                                switch (bean.getStatus()) {
                                    case 1:
                                    case 2: {

                                        Log.i(logTag,"Successfully insrted");

                                        AppUtils.saveIntSetting(getApplicationContext(),
                                                "activation_status",1);

                                        AppUtils.saveStringSetting(getApplicationContext(),
                                                "upgrade_status","1");

                                        AppUtils.saveStringSetting(getApplicationContext(), "activation_code", optkey);
                                        // The expiry is stored exactly as received, but the checks
                                        // below read it as epoch milliseconds. A non-numeric value
                                        // therefore makes Long.valueOf throw into the outer catch
                                        // after these saves have already happened.
                                        AppUtils.saveStringSetting(getApplicationContext(), "activation_expire_date", bean.getExpDate());
                                        AppUtils.saveIntSetting(getApplicationContext(),"activation_trail_status", bean.getIsTrial());



                                        String expDate = bean.getExpDate();
                                        long curDate=System.currentTimeMillis();

                                        // Three outcomes stop the checking: a null expiry, an
                                        // empty one, or one later than now. With now at 1,000 and
                                        // an expiry of 5,000 the service stops and broadcasts;
                                        // with an expiry of 500 nothing happens here and the next
                                        // tick checks again.
                                        if(expDate!=null){
                                            if(expDate.trim().isEmpty()){
                                                // Stopping this class ends the running instance,
                                                // whose onDestroy cancels the timer.
                                                stopService(new Intent(getBaseContext(), CheckExpireService.class));

                                                Intent intent = new Intent();
                                                intent.setAction("expiry_process");
                                                sendBroadcast(intent);
                                            }else{
                                                if(Long.valueOf(expDate)>curDate) {

                                                    stopService(new Intent(getBaseContext(), CheckExpireService.class));

                                                    Intent intent = new Intent();
                                                    intent.setAction("expiry_process");
                                                    sendBroadcast(intent);
                                                }
                                            }
                                        }else{
                                            stopService(new Intent(getBaseContext(), CheckExpireService.class));

                                            Intent intent = new Intent();
                                            intent.setAction("expiry_process");
                                            sendBroadcast(intent);
                                        }



                                        // Reads the stored expiry back after the save above. If it
                                        // lies before now, upgrade_status is set to "0",
                                        // overriding the "1" written earlier in this branch.
                                        try {
                                            String preExpDate=AppUtils.getStringSetting(getApplicationContext(),
                                                    "activation_expire_date", "");
                                            if(preExpDate!=null && !preExpDate.trim().isEmpty()) {
                                                long preDate = Long.valueOf(preExpDate);
                                                if(preDate<curDate) {
                                                    AppUtils.saveStringSetting(getApplicationContext(),
                                                            "upgrade_status","0");
                                                }
                                            }


                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    }
                                    default: {


                                        Log.i(logTag,"Successfully Not inserted");
                                        break;
                                    }

                                }


                            }else{
                                Log.i(logTag,"Server response null");
                            }

                        }catch(Exception ex)
                        {  ex.printStackTrace();
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any network or server error only shows a Toast; settings are untouched
                        // and the next timer tick tries again.
                        Toast.makeText(context, R.string.toast_could_not_connect,
                                Toast.LENGTH_LONG).show();

                    }
                }) {
            @Override
            protected Map<String, String> getParams() {

                // Volley sends these as the form-encoded POST body. product_type is fixed at "2",
                // and extra_info carries the value of getEmailId.
                Map<String, String> parmas = new HashMap<String, String>();
                parmas.put("activated_code", optkey);
                parmas.put("os", details.getMobileOsVersion());
                parmas.put("device_model", details.getMobileModel());
                parmas.put("imei", details.getImeiId());
                parmas.put("wifi_mac", details.getMacId());
                parmas.put("ipaddress",details.getIp() );
                parmas.put("extra_info", details.getEmailId());


                parmas.put("device_token", details.getDeviceToken());
                parmas.put("version_code", details.getAppVersionCode());
                parmas.put("version_name", details.getAppVersionName());


                parmas.put("product_type", "2");

                return parmas;
            }
        };

        // A new RequestQueue is created for each check. The retry policy has a maximum retry count
        // of 0, so a failed request is not retried and goes straight to the error listener.
        RequestQueue queue = Volley.newRequestQueue(context);
        request.setRetryPolicy(new DefaultRetryPolicy(0,0, 1.0f));
        queue.add(request);
    }
    /**
     * Makes sure the device details carry a push token before the activation check. A missing
     * token is fetched from FirebaseInstanceId; an empty result is stored as "" and the check
     * still runs with the empty token. Any exception skips the check for this tick.
     */
    private class DeviceTokenFetcher {
        String token;
        public void execute(Context context) {
            try{
                DeviceDetails details = AppUtils.getDeviceDetails(getApplicationContext());
                String optkey= AppUtils.getStringSetting(getApplicationContext(), "activation_code", "");

                if(details.getDeviceToken().isEmpty()) {
                    token = FirebaseInstanceId.getInstance().getToken();
                    if (TextUtils.isEmpty(token)) {
                        token = "";
                        AppUtils.saveStringSetting(context, "device_token", "");
                    } else {
                        AppUtils.saveStringSetting(context, "device_token", token);
                        details.setDeviceToken(token);
                    }
                }

                checkActivation(details,context);

            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

}
