/*
 * Watches the locally stored activation expiry every twelve hours and reacts with broadcasts as it
 * nears or passes. Each tick moves from the Timer thread to the main thread through the Handler
 * and reads "activation_expire_date" as epoch milliseconds. In the last day it warns non-trial
 * users who are not in single-URL mode. Once the expiry has passed, trial devices get
 * "trial_expire" at every tick, while other devices go through a counted grace period kept in
 * PreferenceStore. When that period runs out and the device is online, ExpServiceTokenFetcher and
 * checkActivation ask the server again, which can refresh the expiry, stop CheckExpireService or
 * confirm the expiry.
 */
package net.elrenor.gobrowserkiosklockdown.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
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
import net.elrenor.gobrowserkiosklockdown.util.PreferenceStore;
import net.elrenor.gobrowserkiosklockdown.pojo.DeviceDetails;
import net.elrenor.gobrowserkiosklockdown.pojo.ResponseBean;

public class ExpService extends Service {

    String logTag = "ExpService";
    /**
     * Tied to the main looper because the service is constructed on the main thread, so the expiry
     * logic never runs on the Timer thread.
     */
    private Handler handler= new Handler();
    private Timer timer = null;

    public ExpService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        if (timer != null){
            timer.cancel();
        }else {
            timer = new Timer();
        }
        // Runs once at start, then every 1000*60*60*12 = 43,200,000 ms, which is twelve hours. The
        // grace-period counting below is measured in these ticks.
        timer.scheduleAtFixedRate(new ExpiryTask(), 0,
                 1000 *60*60*12);

    }

    @Override
    public void onDestroy() { 
        super.onDestroy();
        if (timer != null){
            timer.cancel();
        }
    }
    class ExpiryTask extends TimerTask {

        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    try {

                         //Get expire date from Preference Settings.
                        String expireDate = AppUtils.getStringSetting(getApplicationContext(),
                                "activation_expire_date", "");

                        // An empty or missing expiry means there is nothing to check, so the tick
                        // ends without any broadcast.
                        if(expireDate!=null && !expireDate.trim().isEmpty()){

                            long expDate = Long.valueOf(expireDate);
                            long currDate = System.currentTimeMillis();
                            //Within the last day before expiry
                            if (currDate >= expDate-(1 * 24 * 3600 * 1000) && currDate <= expDate) {

                                int trailStatus = AppUtils.getIntSetting(getApplicationContext(), "activation_trail_status",0);

                                // Status 0 is the non-trial case here, matching the trial test on
                                // 1 below; trial devices get no advance warning.
                                if(trailStatus==0) {
                                    boolean singleurlmode =AppUtils.getBooleanSetting(getApplicationContext(), "singleurlmode",false);
                                    // In single-URL mode the warning is suppressed;
                                    // ExpServiceSingleURL clears that mode.
                                    if(!singleurlmode)
                                    {
                                        //Notify that expiry is near
                                        Intent intent = new Intent();

                                        intent.putExtra("expiry_day", "day_before");
                                        intent.setAction("trial_nearto_expire");
                                        sendBroadcast(intent);
                                    }
                                }
                            }else if(currDate>=expDate) {

                                int trailStatus = AppUtils.getIntSetting(getApplicationContext(), "activation_trail_status",0);

                                // A trial device is told it has expired at every tick past the
                                // expiry, with no grace period.
                                if(trailStatus==1){
                                    Intent intent = new Intent();
                                    intent.setAction("trial_expire");
                                    sendBroadcast(intent);
                                }else {
                                    // getExpiryDate holds a count of expired ticks, not a date. It
                                    // is read once and incremented before the branches below,
                                    // which compare against the old value.
                                    int expDateCount = PreferenceStore.getInstance(getApplicationContext()).getExpiryDate();

                                    PreferenceStore.getInstance(getApplicationContext()).setExpiryDate(expDateCount + 1);

                                    // On the first expired tick the count goes from 0 to 1, the
                                    // grace flag is set and an "expire_day" warning is broadcast.
                                    // Counts 1 and 2 only increment.
                                    if (expDateCount == 0) {
                                        PreferenceStore.getInstance(getApplicationContext()).setGracePeriod(true);
                                        Intent intent = new Intent();

                                        intent.putExtra("expiry_day", "expire_day");
                                        intent.setAction("trial_nearto_expire");
                                        sendBroadcast(intent);

                                    } else if (expDateCount > 2) {

                                        // Reached when the stored count is 3, the fourth expired
                                        // tick, about 36 hours after the first at twelve-hour
                                        // spacing. The count just written as 4 is reset to 0 and
                                        // the grace flag is cleared. If the recheck does not move
                                        // the expiry, the cycle starts again with a new warning.
                                        PreferenceStore.getInstance(getApplicationContext()).setGracePeriod(false);
                                        PreferenceStore.getInstance(getApplicationContext()).setExpiryDate(0);
                                        //Without a connection stay expired, otherwise check the activation again
                                        boolean ping =AppUtils.isInternetConnected(getApplicationContext());
                                        if(!ping) {
                                            Intent intent = new Intent();
                                            intent.setAction("trial_expire");
                                            sendBroadcast(intent);
                                        }else {
                                            // The server check runs asynchronously, and its
                                            // listener decides the outcome.
                                            new ExpServiceTokenFetcher().execute(getApplicationContext());
                                        }

                                    }
                                }
                            }
                        }
                    }catch (NumberFormatException e) {
                        // Only a non-numeric stored expiry is caught here; it is logged and the
                        // tick ends.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Uses the same token step as CheckExpireService. A missing token is fetched from
     * FirebaseInstanceId and saved, an empty result is saved as "", and checkActivation runs
     * either way unless an exception is thrown first.
     */
    private class ExpServiceTokenFetcher {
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
    /**
     * Posts the stored activation code and the device details as a single form request. The
     * outcome arrives later in the listeners, and the success path writes back the code that was
     * sent plus the server's expiry and trial flag.
     */
    private void checkActivation(final DeviceDetails details, final Context context) {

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




                                try { Gson gson = new Gson();
                                    ResponseBean  bean = new ResponseBean();
                                    bean=gson.fromJson(response, ResponseBean.class);
                                    if(bean!=null) {
                                        // Statuses 1 and 2 both count as an active activation. Any
                                        // other value only logs, leaving the device in its current
                                        // expired or grace state.
                                        switch (bean.getStatus()) {
                                            case 1:
                                            case 2: {

                                                AppUtils.saveIntSetting(getApplicationContext(),
                                                        "activation_status",1);
                                                AppUtils.saveStringSetting(getApplicationContext(),
                                                        "upgrade_status","1");
                                                AppUtils.saveStringSetting(getApplicationContext(), "activation_code", optkey);
                                                AppUtils.saveStringSetting(getApplicationContext(), "activation_expire_date", bean.getExpDate());
                                                AppUtils.saveIntSetting(getApplicationContext(),
                                                        "activation_trail_status", bean.getIsTrial());

                                                String expDate = bean.getExpDate();
                                                long curDate=System.currentTimeMillis();

                                                // A null, empty or future expiry stops
                                                // CheckExpireService and broadcasts
                                                // "expiry_process", but only if that service is
                                                // running, so repeated checks do not broadcast
                                                // again. A past expiry broadcasts "trial_expire"
                                                // whatever the trial status. With now at 1,000, an
                                                // expiry of 500 gives "trial_expire" and 5,000 gives
                                                // the stop branch.
                                                if(expDate!=null){
                                                    if(expDate.trim().isEmpty()){
                                                        if(isServiceRunning(CheckExpireService.class)) {
                                                            stopService(new Intent(getBaseContext(), CheckExpireService.class));

                                                            Intent intent = new Intent();
                                                            intent.setAction("expiry_process");
                                                            sendBroadcast(intent);
                                                        }
                                                    }else{
                                                        // Long.valueOf throws on a non-numeric expiry, and
                                                        // the outer catch logs it after the settings above
                                                        // were saved.
                                                        if(Long.valueOf(expDate)>curDate) {
                                                            if(isServiceRunning(CheckExpireService.class)) {
                                                                stopService(new Intent(getBaseContext(), CheckExpireService.class));

                                                                Intent intent = new Intent();
                                                                intent.setAction("expiry_process");
                                                                sendBroadcast(intent);
                                                            }
                                                        }else{
                                                            Intent intent = new Intent();
                                                            intent.setAction("trial_expire");
                                                            sendBroadcast(intent);
                                                        }
                                                    }
                                                }else{
                                                    if(isServiceRunning(CheckExpireService.class)) {
                                                        stopService(new Intent(getBaseContext(), CheckExpireService.class));

                                                        Intent intent = new Intent();
                                                        intent.setAction("expiry_process");
                                                        sendBroadcast(intent);
                                                    }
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
                                // A connection failure only shows a Toast. The grace counter was
                                // reset before this request, so the next ticks start a new grace
                                // cycle.
                                Toast.makeText(context, R.string.toast_could_not_connect,
                                        Toast.LENGTH_LONG).show();

                            }
                        }) {
                    @Override
                    protected Map<String, String> getParams() {

                        // Sent as the form-encoded POST body. product_type is fixed at "2", and
                        // extra_info carries getEmailId.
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

                RequestQueue queue = Volley.newRequestQueue(context);
                // A fresh queue is made for each check, and the policy's maximum retry count of 0
                // sends a single failure straight to the error listener.
                request.setRetryPolicy(new DefaultRetryPolicy(0,0, 1.0f));
                queue.add(request);


    }
    //Checks whether the given service is already running.
    private boolean isServiceRunning(Class<?> serviceClass) {
        // Matches by fully qualified class name over every running service the system reports. On
        // newer Android versions that list is limited to the caller's own services, which includes
        // this app's CheckExpireService.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
