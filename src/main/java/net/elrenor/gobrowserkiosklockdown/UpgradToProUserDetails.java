/*
 * Collects business contact details to request a pro upgrade from the server, or takes an
 * activation code and activates the device directly. onCreate binds the form and three tappable
 * texts: the proceed button validates the email and calls upgradeToPro, while the activation-code
 * text opens a dialog that may refresh the push token before calling activateDevice. Both requests
 * are Volley POSTs to AppUtils.SERVER_URL, and each shows a non-cancelable progress dialog that
 * its own listeners dismiss. A successful activation writes status, code and expiry into settings,
 * restarts settings sync, reconciles the expiry services and finishes the activity. The
 * deviceToken field and the stored "device_token" setting are shared between onResume and the
 * activation dialog.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.PreferenceStore;
import net.elrenor.gobrowserkiosklockdown.util.ThemeManager;
import net.elrenor.gobrowserkiosklockdown.pojo.DeviceDetails;
import net.elrenor.gobrowserkiosklockdown.pojo.ResponseBean;
import net.elrenor.gobrowserkiosklockdown.services.CheckExpireService;
import net.elrenor.gobrowserkiosklockdown.services.ExpService;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradToProUserDetails extends AppCompatActivity {

    ActionBar actionBar;
    /**
     * Set to the newest instance in onCreate so other code can reach the live screen; nothing in
     * this class clears it.
     */
    public static UpgradToProUserDetails instance;
    Button proceedButton;
    /**
     * Loaded once in onCreate. Every activation request parameter is read from it, and the
     * activation dialog may write a fresh token into it before sending.
     */
    DeviceDetails deviceDetails;
    /**
     * Each request has its own spinner field, so a listener dismisses only the dialog of its own
     * request; each call creates a new dialog and overwrites the field.
     */
    ProgressDialog requestProgressDialog;
    ProgressDialog activationProgressDialog;
    TextView infoText, activationCodeText, troubleUpgradingText;
    TextInputEditText orgNameInput, yourNameInput, emailInput, phoneInput;
    /**
     * Holds the last push token fetched. It is normalised to an empty string when none is
     * available, so storing it never writes null.
     */
    String deviceToken = "";
    /**
     * Shows a full-width code-entry dialog that the user can only close through its buttons. OK
     * checks the network and rejects a blank code, fills in a missing push token, then sends the
     * code to activateDevice.
     */
    private void showActivationDialog()
    {
        final Dialog dialog = new Dialog(UpgradToProUserDetails.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.activate_app_dialog);

        // Copies the dialog's current window attributes and widens them to the screen width;
        // height still follows the content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.setCancelable(false);
        dialog.show();
        dialog.getWindow().setAttributes(lp);
        final EditText codeInput = dialog.findViewById(R.id.editActivateCode);
        Button btnOk = dialog.findViewById(R.id.btnOk);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before any checks, so a failed check leaves the user to
                // reopen it and type the code again.
                dialog.dismiss();
                boolean result = AppUtils.isNetworkAvailable(getApplicationContext());
                if (!result) {
                    // Without a network the request is never built, and this server-failure
                    // message is shown instead.
                    showErrorDialog(getString(R.string.message_of_activation_fail_from_server_dialog));
                } else {
                    String codeValue = codeInput.getText().toString().trim();
                    if (codeValue.isEmpty()) {
                        Toast.makeText(getApplicationContext(), "You can not leave this empty", Toast.LENGTH_LONG).show();
                    } else {
                        String firebaseToken = deviceDetails.getDeviceToken();
                        // A token is fetched only when the device details carry none. An existing
                        // token is sent as is, without being refreshed here.
                        if (firebaseToken.isEmpty()) {
                            deviceToken = FirebaseInstanceId.getInstance().getToken();
                            // getToken can return null or empty while registration is pending.
                            // Both cases store "" and leave deviceDetails unchanged.
                            if (TextUtils.isEmpty(deviceToken)) {
                                deviceToken = "";
                                AppUtils.saveStringSetting(getApplicationContext(),"device_token","");
                            } else {
                                AppUtils.saveStringSetting(getApplicationContext(),"device_token",deviceToken);
                                deviceDetails.setDeviceToken(deviceToken);
                            }
                        }
                        activateDevice(codeValue);
                    }
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    /**
     * Matches a running service by fully qualified class name. It returns false when no entry in
     * the ActivityManager list has the same name.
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
     * Shows a non-cancelable info dialog whose underlined text opens an email chooser with the
     * recipient pre-filled. The close button only dismisses the dialog.
     */
    private void showOtherUserInfoDialog()
    {
        final Dialog dialog = new Dialog(UpgradToProUserDetails.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.other_user_info_dialog);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.setCancelable(false);
        dialog.show();

        dialog.getWindow().setAttributes(lp);
        TextView sendEmailTxtView = dialog.findViewById(R.id.txtSendEmail);
        sendEmailTxtView.setPaintFlags(sendEmailTxtView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        sendEmailTxtView.setText("sales@vendor.example");
        Button btnClose = dialog.findViewById(R.id.btnClosePopup);

        sendEmailTxtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String[] recipients = {"sales@vendor.example"};
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("message/rfc822");
                email.putExtra(Intent.EXTRA_EMAIL, recipients);
                // createChooser throws ActivityNotFoundException when no app handles the
                // message/rfc822 send intent; the user gets a short toast instead of a crash.
                try {
                    startActivity(Intent.createChooser(email, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(UpgradToProUserDetails.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    /**
     * Same layout handling as the info dialog. Only the email text and the close button get click
     * listeners; the underlined phone text is shown but does nothing when tapped.
     */
    private void showTroubleUpgradingDialog()
    {
        final Dialog dialog = new Dialog(UpgradToProUserDetails.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.trouble_upgrading);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.setCancelable(false);
        dialog.show();

        dialog.getWindow().setAttributes(lp);
        TextView sendEmailTxtView = dialog.findViewById(R.id.txtSendEmail);
        TextView callSupportTxtView = dialog.findViewById(R.id.txtCallSupport);
        Button btnClose = dialog.findViewById(R.id.btnClosePopup);

        sendEmailTxtView.setPaintFlags(sendEmailTxtView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        sendEmailTxtView.setText("sales@vendor.example");

        callSupportTxtView.setPaintFlags(callSupportTxtView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        callSupportTxtView.setText("+1-(555) 010-0199");

        sendEmailTxtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String[] recipients = {"sales@vendor.example"};
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("message/rfc822");
                email.putExtra(Intent.EXTRA_EMAIL, recipients);
                try {
                    startActivity(Intent.createChooser(email, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(UpgradToProUserDetails.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    /**
     * POSTs the code and the device snapshot for activation. The spinner is shown before the
     * request is queued, and both listeners dismiss it. Any exception while building or queueing
     * is only printed, which can leave the spinner showing.
     */
    public void activateDevice(String activationCode)
    {
        try {
            StringRequest request = new StringRequest(Request.Method.POST, AppUtils.SERVER_URL + "realtime_activated_device.php", new Response.Listener<String>() {
                @Override
                public void onResponse(final String response) {
                    // The isShowing guard plus try/catch keeps a late response from crashing if
                    // the dialog or its window is already gone.
                    if (activationProgressDialog.isShowing()) {
                        try {
                            activationProgressDialog.dismiss();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                    try {
                        // Gson returns null for an empty body, which leads to the
                        // could-not-connect branch below. Malformed JSON throws and falls through
                        // to the outer catch, which shows nothing.
                        ResponseBean bean = new Gson().fromJson(response, ResponseBean.class);
                        if (bean != null) {
                            // Status 1 or 2 both count as success. Status 4 means an expired
                            // support plan. Any other status shows the server's own message,
                            // rendered as HTML.
                            if (bean.getStatus() == 1 || bean.getStatus() == 2) {
                                AppUtils.saveIntSetting(getApplicationContext(), "activation_status", 1);
                                AppUtils.saveStringSetting(getApplicationContext(), "upgrade_status", "1");
                                AppUtils.saveStringSetting(getApplicationContext(), "activation_code", activationCode);

                                // Existing listeners are removed before sync is set up again from
                                // the new activation code, so listeners tied to the old setup do
                                // not stay attached alongside the new ones.
                                FirebaseSettingsSync.getInstance().removeAllListeners();
                                FirebaseSettingsSync.getInstance().initFromActivationCode();
                                HomeActivity.sendDeviceDetails(getApplicationContext());
                                AppUtils.saveStringSetting(getApplicationContext(), "activation_expire_date", bean.getExpDate());
                                AppUtils.saveIntSetting(getApplicationContext(), "activation_trail_status", bean.getIsTrial());
                                AppUtils.saveBooleanSetting(getApplicationContext(), "suport_plan_expire", false);

                                Spanned sp = Html.fromHtml(bean.getMsg());
                                Toast.makeText(getApplicationContext(), sp, Toast.LENGTH_LONG).show();

                                // The old expiry checker is stopped here. ExpService may be
                                // started below, depending on the stored expiry.
                                if (isServiceRunning(CheckExpireService.class)) {
                                    stopService(new Intent(getBaseContext(), CheckExpireService.class));
                                }
                                try {
                                    // The expiry is read back from settings as epoch milliseconds.
                                    // When the value is blank, or the read returns null, only the
                                    // subscription report can run and no expiry service is
                                    // started.
                                    String expDate = AppUtils.getStringSetting(getApplicationContext(), "activation_expire_date", "");
                                    if (expDate != null) {
                                        if (!expDate.trim().isEmpty()) {
                                            // For example, a stored "1000" is far below the
                                            // current time in milliseconds, so upgrade_status goes
                                            // back to "0" and ExpService is not started. A
                                            // non-numeric value makes Long.valueOf throw, and the
                                            // catch below skips this whole block.
                                            if (Long.valueOf(expDate) < System.currentTimeMillis()) {
                                                AppUtils.saveStringSetting(getApplicationContext(), "upgrade_status", "0");
                                            } else {
                                                if (bean.getIs_subscribe() == 1) {
                                                    HomeActivity.sendDeviceDetails(getApplicationContext());
                                                }
                                                Intent service = new Intent(getApplicationContext(), ExpService.class);
                                                startService(service);
                                            }
                                        } else {
                                            if (bean.getIs_subscribe() == 1) {
                                                HomeActivity.sendDeviceDetails(getApplicationContext());
                                            }
                                        }
                                    } else {
                                        if (bean.getIs_subscribe() == 1) {
                                            HomeActivity.sendDeviceDetails(getApplicationContext());
                                        }
                                    }
                                }catch ( Exception exception){
                                    exception.printStackTrace();
                                }
                                //Upgrade To Pro
                                PreferenceStore.getInstance(getApplicationContext()).setActByCode(true);

                                // Closing the screen is the only success feedback besides the
                                // toast; the user returns to whatever activity started this one.
                                finish();
                            } else if(bean.getStatus()==4){
                                // Status 4 does not change any stored activation setting.
                                Toast.makeText(getApplicationContext(),"Your Support Plan is expired.",Toast.LENGTH_SHORT).show();
                            }else {
                                showErrorDialog(bean.getMsg());
                            }
                        } else {
                            // The activation status is only marked as 0 when nothing could be
                            // parsed. Non-success statuses that do parse leave it unchanged.
                            AppUtils.saveIntSetting(getApplicationContext(), "activation_status", 0);
                            showErrorDialog(getString(R.string.toast_could_not_connect));
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (activationProgressDialog.isShowing())
                    {
                        try {
                            activationProgressDialog.dismiss();
                        }
                        catch (Exception exception)
                        {
                            exception.printStackTrace();
                        }
                    }
                    // Any transport failure, including a timeout or an HTTP error status, resets
                    // the activation status to 0 and shows the generic could-not-connect dialog.
                    AppUtils.saveIntSetting(getApplicationContext(),"activation_status",0);
                    showErrorDialog(getString(R.string.toast_could_not_connect));
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("activated_code", activationCode);
                    params.put("os", deviceDetails.getMobileOsVersion());
                    params.put("device_model", deviceDetails.getMobileModel());
                    params.put("imei", deviceDetails.getImeiId());
                    params.put("wifi_mac", deviceDetails.getMacId());
                    params.put("ipaddress",deviceDetails.getIp());
                    params.put("extra_info", deviceDetails.getEmailId());
                    params.put("device_token", deviceDetails.getDeviceToken());
                    params.put("version_code", deviceDetails.getAppVersionCode());
                    params.put("version_name", deviceDetails.getAppVersionName());
                    params.put("product_type","2");
                    return params;
                }
            };
            activationProgressDialog = new ProgressDialog(this);
            activationProgressDialog.setMessage("Loading ...");
            activationProgressDialog.setCancelable(false);
            activationProgressDialog.setIndeterminate(true);
            activationProgressDialog.show();
            RequestQueue queue = Volley.newRequestQueue(this);
            // The retry policy has a zero timeout and zero retries, so each attempt is sent once
            // and any failure goes straight to the error listener.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(request);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    /**
     * Sends the contact details with the device IMEI for a pro-upgrade request. Only the email is
     * validated before this call; the other fields may be empty strings.
     */
    public void upgradeToPro(final String email, final String orgName, final String personName, final String contactNo) {
        final String imei = AppUtils.getImei(getApplicationContext());
        StringRequest businessUserRegisterRequest = new StringRequest(Request.Method.POST, AppUtils.SERVER_URL + "activated-device/upgradetoprouser", new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                // Volley delivers responses on the main thread after this method returns, so
                // requestProgressDialog has been assigned by the time this runs.
                if (requestProgressDialog.isShowing()) {
                    try {
                        requestProgressDialog.dismiss();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                Log.i("TAG", "Result Response: " + response);
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    // The status is compared as a string, so both "100" and the number 100 in the
                    // JSON match. The next screen opens only for that value.
                    if (status.equalsIgnoreCase("100")) {
                        Intent otpIntent = new Intent(UpgradToProUserDetails.this, UpgradeToProActivity.class);
                        startActivity(otpIntent);
                    }
                    // The server message is toasted whatever the status. A missing "status" key
                    // throws JSONException, which skips both the screen change and the toast.
                    if (json.has("msg")) {
                        Toast.makeText(getApplicationContext(), json.getString("msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (requestProgressDialog.isShowing()) {
                    try {
                        requestProgressDialog.dismiss();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                Toast.makeText(getApplicationContext(), R.string.toast_could_not_connect, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> arguments = new HashMap<>();
                arguments.put("imeiormac", imei);
                arguments.put("organization_name", orgName);
                arguments.put("person_name", personName);
                arguments.put("email", email);
                arguments.put("conatct_no", contactNo);
                arguments.put("product_type","2");
                return arguments;
            }
        };
        // The spinner is created after queueing; this is safe only because delivery is posted to
        // the main thread and runs after this method finishes.
        RequestQueue queue = Volley.newRequestQueue(this);
        businessUserRegisterRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(businessUserRegisterRequest);
        requestProgressDialog = new ProgressDialog(UpgradToProUserDetails.this);
        requestProgressDialog.setMessage("Loading...");
        requestProgressDialog.setCancelable(false);
        requestProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        requestProgressDialog.show();
    }
    /**
     * Renders the message as HTML, so it can show both server-supplied messages and string
     * resources. Tapping OK or outside the dialog dismisses it.
     */
    public void showErrorDialog(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(UpgradToProUserDetails.this);
        builder.setMessage(Html.fromHtml(message));
        builder.setCancelable(true);
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgread_to_pro_user_details);
        // Other code can reach the live screen through this static field.
        UpgradToProUserDetails.instance = this;

        // The screen is kept awake unless the "screen_timeout" setting is true; a missing setting
        // counts as false.
        boolean screenTimeout = AppUtils.getBooleanSetting(getApplicationContext(), "screen_timeout", false);
        if (!screenTimeout) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The stored theme and status bar colour are applied after the layout has already been
        // inflated.
        setTheme(AppUtils.APP_THEME_RES);
        new ThemeManager(UpgradToProUserDetails.this);

        ThemeManager.applyStatusBarColor(getWindow(), actionBar);


        proceedButton = findViewById(R.id.btnProceed);
        deviceDetails = AppUtils.getDeviceDetails(getApplicationContext());
        infoText = findViewById(R.id.txtInfo);
        activationCodeText = findViewById(R.id.txtActCode);
        troubleUpgradingText = findViewById(R.id.txtTroubleUpgrading);
        orgNameInput = findViewById(R.id.edtTxtOrgName);
        yourNameInput = findViewById(R.id.edtTxtYourName);
        emailInput = findViewById(R.id.edtTxtEmailAddress);
        phoneInput = findViewById(R.id.edtTxtPhoneNo);

        // A stored colour of 0 counts as unset, and the fixed default colour is used instead.
        int colorValue = AppUtils.getIntSetting(UpgradToProUserDetails.this, "strPrimaryColor", 0);
        if (colorValue != 0) {
            proceedButton.setBackgroundColor(colorValue);
        } else {

            proceedButton.setBackgroundColor(Color.parseColor("#125688"));
        }
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String emailValue= emailInput.getText().toString().trim();
                String orgValue= orgNameInput.getText().toString().trim();
                String pnameValue= yourNameInput.getText().toString().trim();
                String phoneValue= phoneInput.getText().toString().trim();
                if (emailValue.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Please enter email address.", Toast.LENGTH_LONG).show();

                } else if (!emailValue.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}")) {
                    Toast.makeText(getApplicationContext(), "Please enter valid email address.", Toast.LENGTH_LONG).show();

                }else{
                    upgradeToPro(emailValue,orgValue,pnameValue,phoneValue);
                }
            }
        });

        infoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               showOtherUserInfoDialog();
            }
        });
        activationCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActivationDialog();
            }
        });
        troubleUpgradingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTroubleUpgradingDialog();
            }
        });
    }

    /**
     * The Up arrow behaves like Back. Every item, including unknown ones, is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==android.R.id.home) {
            onBackPressed();
            return true;
        }else {
            return true;
        }
    }
    /**
     * The push token is fetched again on each resume and stored, even when empty, so the
     * "device_token" setting follows the latest value. deviceDetails is not updated here, so
     * activation still relies on the dialog's fallback. Settings sync is initialised again each
     * time the screen returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        deviceToken = FirebaseInstanceId.getInstance().getToken();

        if (TextUtils.isEmpty(deviceToken)) {
            deviceToken = "";
            AppUtils.saveStringSetting(getApplicationContext(),"device_token","");
        } else {
            AppUtils.saveStringSetting(getApplicationContext(), "device_token", deviceToken);
        }
        FirebaseSettingsSync.getInstance().init(UpgradToProUserDetails.this);
    }
}
