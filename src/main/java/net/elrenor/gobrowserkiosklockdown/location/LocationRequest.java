package net.elrenor.gobrowserkiosklockdown.location;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import net.elrenor.gobrowserkiosklockdown.R;
import net.elrenor.gobrowserkiosklockdown.pojo.AuthentAllHttpAccess;
import net.elrenor.gobrowserkiosklockdown.pojo.User;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.ResponseParser;

/**
 * Sends the device's current location to the activation server and writes a local log line. The
 * activation id and user are fixed at construction, so one instance reports one set of values.
 */
public class LocationRequest {


    public LocationRequest(int activationId, User user, Context context) {
        this.activationId = activationId;
        this.user = user;
        this.context = context;
    }

    int activationId;
    User user;
    Context context;

    /**
     * Fields of the user are copied into finals before the request is built, because getParams
     * runs later, when Volley sends the request.
     */
    private void sendLocationRequest(final User user) {
        final String imei=user.IMEI;
        final String lat=user.Latitude;
        final String longitude=user.Longitude;
        final String geoFencingValue=user.CheckGeofencing;

        // Read once here for the request body. The response handler reads the setting again, so a
        // change in between makes the two values differ.
        final String activationCode = AppUtils.getStringSetting(context, "activation_code", "");

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                AppUtils.SERVER_URL + "activated-device/getalllocation",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        // ResponseParser gets the code as it stands when the reply arrives, not
                        // the value that was sent.
                        String activationCode = AppUtils.getStringSetting(context, "activation_code", "");

                        ResponseParser responseParser = new ResponseParser(activationCode, context);
                        AuthentAllHttpAccess authentAllHttpAccess= (AuthentAllHttpAccess) responseParser.parseResponse(activationId,response);

                        // Any exception while checking the parsed result, such as a null parse
                        // result or status, is shown as the same "could not connect" toast as a
                        // network error.
                        try {

                            // Only status "100" counts as success. Any other status gives neither
                            // a log line nor a toast.
                            if (authentAllHttpAccess.getStatus().toString().equals("100")) {

                                // The first log write creates the file. After that, lines are
                                // appended, which depends on createLogFile setting the file_create
                                // flag.
                                if(!AppUtils.getBooleanSetting(context,"file_create",false))
                                {
                                    AppUtils.createLogFile(context,"[ "
                                            + AppUtils.getCurrentTime() + " ] : Request Executing for Mobile Location Successfully");
                                }
                                else
                                {
                                    AppUtils.writeLogFile("[ "
                                            + AppUtils.getCurrentTime() + " ] : Request Executing for Mobile Location Successfully");
                                }
                            }

                        } catch (Exception e) {
                            Toast.makeText(context, R.string.toast_could_not_connect, Toast.LENGTH_LONG)
                                    .show();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(context, R.string.toast_could_not_connect, Toast.LENGTH_LONG)
                        .show();
            }
        }) {

            // Built when the request is sent. CheckGeofencing must not be null here, or
            // equalsIgnoreCase throws.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // check_geofencing is sent only when the value is "1". Otherwise the key is left
                // out of the body entirely.
                if(geoFencingValue.equalsIgnoreCase("1")){
                    params.put("check_geofencing","1");
                }
                params.put("imei", imei);
                params.put("activation_code", activationCode);
                params.put("lat",lat);
                params.put("log",longitude);
                params.put("product_type", "2");
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        // A timeout of 0 and 0 retries: the request is tried once, and the outcome is left to
        // Volley's default handling of a zero timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
        AppUtils.stopWhenFinished(requestQueue);
    }
    /**
     * The start of the request is logged here. The result is logged only from the response
     * handler.
     */
    public void requestLocation() {

        if(!AppUtils.getBooleanSetting(context,"file_create",false))
        {
            AppUtils.createLogFile(context,"[ "
                    + AppUtils.getCurrentTime() + " ] : Request Executing for Mobile Location");
        }
        else
        {
            AppUtils.writeLogFile("[ "
                    + AppUtils.getCurrentTime() + " ] : Request Executing for Mobile Location");
        }
        sendLocationRequest(user);
    }
}
