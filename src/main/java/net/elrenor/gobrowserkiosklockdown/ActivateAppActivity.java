/*
 * Lets the user enter a license activation code, sends it with the device details to the server,
 * and switches the screen between the code-entry and activated layouts. Every activation path goes
 * through ActivationHandler.activate: the OK button, the token button, the reactivation dialog and
 * the support-plan status check. That method refreshes the device token and calls checkActivation,
 * which posts the form with Volley. On a success status, checkActivation writes the activation
 * settings, updates the views and starts or stops the expiry services. onCreate must run first
 * because it binds the views, loads the stored code and device details, and sets the static
 * context the message dialog uses; onResume refreshes the stored device token and the expiry rows
 * each time the screen returns.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.ThemeManager;
import net.elrenor.gobrowserkiosklockdown.pojo.DeviceDetails;
import net.elrenor.gobrowserkiosklockdown.pojo.ResponseBean;
import net.elrenor.gobrowserkiosklockdown.services.CheckExpireService;
import net.elrenor.gobrowserkiosklockdown.services.ExpService;

/**
 * Activity for entering, checking and re-activating the license activation code.
 */
@SuppressWarnings("deprecation")
public class ActivateAppActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static copy of this activity as a Context, set in onCreate; showMessageDialog is static and
     * builds its dialog from it, so it cannot be used before onCreate has run.
     */
    static Context appContext;
    /**
     * Activity handed to createSupportPlanExpiredDialog from the response listener; also set in
     * onCreate.
     */
    static Activity activity;
    LinearLayout linearActivationCode;
    LinearLayout linearDeviceToken;
    LinearLayout linearActivated;
    LinearLayout linearDeactivate;
    LinearLayout linearReActivate;
    LinearLayout linearTrialExpire;
    LinearLayout linearEmail;

    /**
     * Device details loaded once in onCreate; getParams reads its fields when the request is sent,
     * and ActivationHandler writes a freshly fetched token into it.
     */
    DeviceDetails device;

    EditText editActivationCode;
    TextView textViewEmailId;
    TextView textViewActivationcode;
    TextView textViewIMEI;
    TextView textViewModel;
    TextView textViewMacId;
    TextView textViewIp;

    Button btnOk;
    Button btnCancel;
    Button btnDeactivate;
    Button btnDeviceToken;
    Button btnReActivate;

    /**
     * Progress dialog created anew by each checkActivation call; both Volley listeners dismiss it.
     */
    ProgressDialog dialog;
    String log_tag = "ActivateAppActivity";
    /**
     * Code shown in the activated layout; loaded from settings in onCreate and replaced by
     * ActivationHandler.activate before each request.
     */
    String activationCode = "";
    /**
     * Last token read from Firebase, or "" when none was available.
     */
    String deviceToken = "";
    ActionBar actionBar;
    ThemeManager themeHelper;

    public LayoutInflater layoutInflater;
    /**
     * Holds the reactivation dialog opened from onClick; that dialog's Cancel button dismisses
     * this field, so it must be assigned before the dialog is shown.
     */
    public AlertDialog alertDialog;

    /**
     * Shows the reactivation rows and button only when the expiry time, in epoch milliseconds like
     * currentTimeMillis, is already past. For example, S_exp_date 5000 with Current 9000 shows
     * them, while S_exp_date 9000 with Current 5000 hides them; an expiry equal to the current
     * time counts as not expired.
     */
    private void setExpiryVisibility(long S_exp_date) {

        long Current = System.currentTimeMillis();

        Log.i(log_tag, "Current Miliseonds [" + Current + " ]");

        if (S_exp_date < Current) {

            linearReActivate.setVisibility(View.VISIBLE);
            linearTrialExpire.setVisibility(View.VISIBLE);
            btnReActivate.setVisibility(View.VISIBLE);
            return;
        }

        linearReActivate.setVisibility(View.GONE);
        linearTrialExpire.setVisibility(View.GONE);
        btnReActivate.setVisibility(View.GONE);

        return;

    }

    /**
     * Scans the running services and matches them by fully qualified class name; used so that
     * CheckExpireService is stopped only when an instance is found.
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
     * Renders the message as HTML, so server messages containing tags display formatted; the
     * dialog closes with its single OK button, with back, or with an outside touch.
     */
    public static void showMessageDialog(String message) {

        Log.i("", "Launch Dialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setMessage(Html.fromHtml(message));
        builder.setCancelable(true);
        builder.setNegativeButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog mainDialog = builder.create();
        mainDialog.show();
    }

    /**
     * Posts the code and device details to the activation endpoint and acts on the JSON status.
     * Status 1 or 2 saves the activation and shows the activated layout, status 4 opens the
     * support-plan dialog, and any other status shows the server's message. A null parse result or
     * a network error resets activation_status to 0 and shows the could-not-connect message.
     */
    public void checkActivation(final String code) {

        Log.i("SERVER_CHECKACTIVATION==", "https://app.vendor.example/realtime_activated_device.php");

        try {

            StringRequest stringRequest = new StringRequest(Request.Method.POST, AppUtils.SERVER_URL + "realtime_activated_device.php", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    // The progress dialog is dismissed first so every branch below starts without
                    // it; an exception from dismiss is only printed.
                    if (dialog.isShowing()) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    try {

                        Gson gson = new Gson();
                        // Malformed text that makes fromJson throw goes to the outer catch and is
                        // only printed, so the user sees no message in that case.
                        ResponseBean responseObject = gson.fromJson(response, ResponseBean.class);

                        if (responseObject != null) {
                            switch (responseObject.getStatus()) {

                                case 1:
                                case 2: {

                                    // Saved before showActivatedState and the settings below, so
                                    // the stored code matches the one the server just accepted.
                                    AppUtils.saveStringSetting(getApplicationContext(), "activation_code", code);
                                    // The previous status is read before status 1 is written
                                    // below. Device details are therefore sent, and Firebase sync
                                    // seeded from the code, only on the change from not activated
                                    // to activated, not on every re-check.
                                    if (AppUtils.getIntSetting(appContext, "activation_status", 0) == 0) {
                                        HomeActivity.sendDeviceDetails(getApplicationContext());
                                        FirebaseSettingsSync.getInstance().initFromActivationCode();
                                    }
                                    AppUtils.saveIntSetting(getApplicationContext(), "activation_status", 1);
                                    AppUtils.saveStringSetting(getApplicationContext(), "upgrade_status", "1");
                                    // The expiry string from the server is stored as received;
                                    // later reads parse it with Long.valueOf as epoch
                                    // milliseconds.
                                    AppUtils.saveStringSetting(getApplicationContext(), "activation_expire_date", responseObject.getExpDate());
                                    AppUtils.saveIntSetting(getApplicationContext(), "activation_trail_status", responseObject.getIsTrial());
                                    AppUtils.saveBooleanSetting(getApplicationContext(), "suport_plan_expire", false);
                                    // The server message is rendered as HTML for the toast.
                                    Spanned spanned = Html.fromHtml(responseObject.getMsg());

                                    Toast.makeText(getApplicationContext(), spanned, Toast.LENGTH_LONG).show();

                                    linearActivationCode.setVisibility(View.GONE);
                                    showActivatedState();
                                    // A running expiry checker is stopped once a valid activation
                                    // is received.
                                    if (isServiceRunning(CheckExpireService.class)) {
                                        Intent intent = new Intent(ActivateAppActivity.this.getBaseContext(),
                                                CheckExpireService.class);
                                        stopService(intent);
                                    }

                                    // Only on devices whose Build.MANUFACTURER matches (ignoring
                                    // case) does the manufacturer-specific settings screen open,
                                    // with the ActiveApp extra set. NO_HISTORY keeps that screen
                                    // off the back stack once the user leaves it.
                                    if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                                        Intent knoxIntent = new Intent(getApplicationContext(), ActivitySamsungKnoxSettings.class);
                                        knoxIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        knoxIntent.putExtra("ActiveApp", true);
                                        startActivity(knoxIntent);
                                    }

                                    try {
                                        String strExpDate = AppUtils.getStringSetting(getApplicationContext(), "activation_expire_date", "");

                                        // The expiry is read back from settings; an empty value
                                        // means there is no expiry check, and only a subscribed
                                        // device sends its details again.
                                        if (strExpDate != null && !strExpDate.trim().isEmpty()) {
                                            long exp_date = Long.valueOf(strExpDate);

                                            long Current = System.currentTimeMillis();

                                            // A past expiry replaces the upgrade_status of "1"
                                            // saved above with "0", while a future one starts
                                            // ExpService; for example, exp_date 5000 with Current
                                            // 9000 stores "0" and starts nothing.
                                            if (exp_date < Current) {
                                                AppUtils.saveStringSetting(getApplicationContext(), "upgrade_status", "0");
                                            } else {
                                                if (responseObject.getIs_subscribe() == 1) {
                                                    HomeActivity.sendDeviceDetails(getApplicationContext());
                                                }
                                                Intent intent = new Intent(appContext, ExpService.class);
                                                startService(intent);
                                            }
                                        } else {
                                            if (responseObject.getIs_subscribe() == 1) {
                                                HomeActivity.sendDeviceDetails(getApplicationContext());
                                            }
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    break;
                                }

                                // Status 4 opens the blocking support-plan dialog, built from the
                                // static activity and context set in onCreate.
                                case 4: {

                                    AlertDialog dataManagerPasswordDialog = createSupportPlanExpiredDialog(
                                            activity, appContext);
                                    dataManagerPasswordDialog.setCanceledOnTouchOutside(false);
                                    dataManagerPasswordDialog.show();

                                    break;
                                }

                                default: {
                                    // Any status other than 1, 2 or 4 shows the server's message
                                    // as HTML.
                                    ActivateAppActivity.showMessageDialog(responseObject.getMsg());
                                    break;

                                }

                            }
                        } else {

                            // A null result from fromJson, as an empty body gives, is treated like
                            // a network failure.
                            AppUtils.saveIntSetting(getApplicationContext(), "activation_status", 0);

                            ActivateAppActivity.showMessageDialog(getString(R.string.toast_could_not_connect));

                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (dialog.isShowing()) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Any Volley error, including a timeout, marks the device as not activated.
                    AppUtils.saveIntSetting(getApplicationContext(), "activation_status", 0);

                    ActivateAppActivity.showMessageDialog(getString(R.string.toast_could_not_connect));
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // The form fields are built when Volley sends the request, so values set on
                    // device before queueing, such as the token from ActivationHandler, are
                    // included. The email id travels as extra_info, and product_type is fixed at
                    // "2".
                    Map<String, String> values = new HashMap<String, String>();
                    values.put("activated_code", code);

                    values.put("os", device.getMobileOsVersion());
                    values.put("device_model", device.getMobileModel());
                    values.put("imei", device.getImeiId());
                    values.put("wifi_mac", device.getMacId());
                    values.put("ipaddress", device.getIp());
                    values.put("extra_info", device.getEmailId());
                    values.put("device_token", device.getDeviceToken());
                    values.put("version_code", device.getAppVersionCode());
                    values.put("version_name", device.getAppVersionName());
                    values.put("product_type", "2");
                    return values;
                }

            };

            // The non-cancelable progress dialog is shown before the request is queued, so the
            // user cannot start a second request until a listener dismisses it.
            dialog = new ProgressDialog(ActivateAppActivity.this);
            dialog.setMessage("Loading ...");
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);

            dialog.show();

            // A new request queue is created on each call.
            RequestQueue requestQueue = Volley.newRequestQueue(ActivateAppActivity.this);
            // Max retries is 0, so a failed attempt goes straight to the error listener without a
            // second try.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1f));
            requestQueue.add(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Single entry point for activation, used by the OK button, the token button, the reactivation
     * dialog and the support-plan status check.
     */
    public class ActivationHandler {
        public void activate(String code) {

            // Stored first so showActivatedState shows this code after a successful response.
            activationCode = code;

            // fetch a Firebase token when no device token is stored yet
            if (AppUtils.getDeviceDetails(getApplicationContext()).getDeviceToken().isEmpty()) {
                // getToken can return null while no token is available yet; the null is normalized
                // to "" and the empty value is saved, and only a real token is written into device
                // for getParams.
                deviceToken = FirebaseInstanceId.getInstance().getToken();
                if (TextUtils.isEmpty(deviceToken)) {
                    deviceToken = "";
                    AppUtils.saveStringSetting(getApplicationContext(), "device_token", "");
                } else {
                    AppUtils.saveStringSetting(getApplicationContext(), "device_token", deviceToken);
                    device.setDeviceToken(deviceToken);
                }
            }


            // Runs even when no token was obtained, in which case the request carries whatever
            // token device already holds.
            checkActivation(code);
        }
    }

    /**
     * Builds the support-plan-expired dialog with Contact, Cancel and Check Status buttons; back
     * and outside touches are ignored, so only its buttons close it.
     */
    public AlertDialog createSupportPlanExpiredDialog(final Activity activity, final Context context) {
        LayoutInflater factory = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View textEntryView = factory.inflate(
                R.layout.dialog_support_plan_is_expired,
                (ViewGroup) activity.findViewById(R.id.root));

        final Button btnContact = textEntryView.findViewById(R.id.btnContact);
        final Button btnCancel = textEntryView.findViewById(R.id.btnCancel);
        final Button btnCheckStatus = textEntryView.findViewById(R.id.btnCheckStatus);

        // A value of 0 means no primary color is stored, and then one fixed fallback color is
        // applied to all three buttons.
        int nPrimaryColor = AppUtils.getIntSetting(activity, "strPrimaryColor", 0);

        if (nPrimaryColor != 0) {
            btnContact.setBackgroundColor(nPrimaryColor);
            btnCancel.setBackgroundColor(nPrimaryColor);
            btnCheckStatus.setBackgroundColor(nPrimaryColor);
        } else {
            btnContact.setBackgroundColor(Color.parseColor("#125688"));
            btnCancel.setBackgroundColor(Color.parseColor("#125688"));
            btnCheckStatus.setBackgroundColor(Color.parseColor("#125688"));
        }

        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                activity);

        alertBuilder.setView(textEntryView);
        final AlertDialog dialog = alertBuilder.create();
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        btnContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Opens a mail chooser addressed to a fixed recipient; when no mail app exists,
                // ActivityNotFoundException is caught and a toast is shown instead.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                        "sales@vendor.example"
                });
                try {
                    activity.startActivity(Intent.createChooser(intent, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(activity,
                            "There are no email clients installed.",
                            Toast.LENGTH_LONG).show();
                }

            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        btnCheckStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before activation is re-run, which opens its own progress dialog.
                dialog.dismiss();

                // Prefers the stored code and falls back to the entry field; if both are empty, an
                // empty code is still sent, and a repeated status 4 opens this dialog again.
                String strActivationCode = AppUtils.getStringSetting(context, "activation_code", "");

                if (strActivationCode.trim().isEmpty()) {
                    strActivationCode = editActivationCode.getText().toString().trim();
                }
                ActivationHandler handler = new ActivationHandler();
                handler.activate(strActivationCode);
            }
        });

        return dialog;

    }


    /**
     * Unlike showMessageDialog, the message here is shown as plain text, not parsed as HTML.
     */
    public void showConfirmDialog(String title, String message) {
        Log.i(log_tag, "Launch Dialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }

                });
        AlertDialog mainDialog = builder.create();
        mainDialog.show();
    }

    /**
     * Reuses the home-title layout as a code-entry dialog, prefilled with the code currently shown
     * in the activated view and limited to number input. The cursor is placed after the text so
     * the user can keep or replace the code.
     */
    public AlertDialog createActivationCodeDialog() {
        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View titleEntryView = layoutInflater.inflate(
                R.layout.dialog_homesccreen_title_change,
                (ViewGroup) findViewById(R.id.root_home_title));
        final EditText editText = titleEntryView
                .findViewById(R.id.editHomeName);
        String data = textViewActivationcode.getText().toString();
        TextInputLayout inputLayout = titleEntryView.findViewById(R.id.input_layout_editWebSite);
        editText.setText(data);
        editText.setSelection(editText.getText().length());
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputLayout.setHint("Use this activation code or enter new activation code");

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                ActivateAppActivity.this);
        alertBuilder.setTitle("Enter Activation Code");
        alertBuilder.setView(titleEntryView);
        alertBuilder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        alertDialog.dismiss();
                    }
                });
        alertBuilder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String mTitle = editText.getText().toString();
                        // An empty entry only shows a toast; the dialog still closes, since
                        // AlertDialog dismisses itself after a button listener runs.
                        if (!mTitle.isEmpty()) {

                            ActivationHandler handler = new ActivationHandler();
                            handler.activate(mTitle);

                        } else {
                            Toast.makeText(ActivateAppActivity.this,
                                    "You can not leave this empty.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        final AlertDialog dialog = alertBuilder.create();
        // The soft keyboard is requested as soon as the dialog window opens.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return dialog;

    }

    /**
     * Fills the activated layout from activationCode and the device details loaded in onCreate,
     * hiding the email row when no email is stored. The reactivation rows follow the stored expiry
     * and are hidden when none is stored.
     */
    public void showActivatedState() {
        linearActivated.setVisibility(View.VISIBLE);
        linearDeviceToken.setVisibility(View.VISIBLE);
        linearDeactivate.setVisibility(View.VISIBLE);

        textViewActivationcode.setText(activationCode);
        textViewIMEI.setText(device.getImeiId());
        textViewModel.setText(device.getMobileModel());
        textViewMacId.setText(device.getMacId());
        textViewIp.setText(device.getIp());
        if (device.getEmailId().isEmpty()) {
            linearEmail.setVisibility(View.GONE);
        } else {
            textViewEmailId.setText(device.getEmailId());
        }

        String strExpDate = AppUtils.getStringSetting(getApplicationContext(), "activation_expire_date", "");

        if (strExpDate != null && !strExpDate.trim().isEmpty()) {
            long exp_date = Long.valueOf(strExpDate);
            setExpiryVisibility(exp_date);
        } else {
            linearReActivate.setVisibility(View.GONE);
            linearTrialExpire.setVisibility(View.GONE);
            btnReActivate.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnOk:
                // Each action that contacts the server first checks connectivity and otherwise
                // shows the activation-failure message.
                if (AppUtils.isInternetConnected(getApplicationContext())) {
                    String strActivationCode = editActivationCode.getText()
                            .toString().trim();
                    if (strActivationCode.isEmpty()) {
                        Toast.makeText(this, "You can not leave this empty",
                                Toast.LENGTH_LONG).show();
                    } else {
                        ActivationHandler handler = new ActivationHandler();
                        handler.activate(strActivationCode);
                    }

                } else {
                    showMessageDialog(getString(R.string.message_of_activation_fail_from_server_dialog));
                }
                break;
            case R.id.btnDeviceToken:

                if (AppUtils.isInternetConnected(getApplicationContext())) {

                    // Re-sends the code already shown in the activated layout, which refreshes the
                    // device token through ActivationHandler; an empty code there only shows a
                    // toast.
                    String strActivationCode = textViewActivationcode.getText()
                            .toString();
                    if (strActivationCode.isEmpty()) {
                        Toast.makeText(this,
                                "Something went wrong. Please try after some time.",
                                Toast.LENGTH_LONG).show();
                    } else {
                        ActivationHandler handler = new ActivationHandler();
                        handler.activate(strActivationCode);
                    }
                } else {
                    showMessageDialog(getString(R.string.message_of_activation_fail_from_server_dialog));
                }
                break;

            case R.id.btnCancel:
                finish();
                break;
            case R.id.btnDeactivate:
                if (AppUtils.isInternetConnected(getApplicationContext())) {
                    showConfirmDialog(
                            getString(R.string.title_of_deactivate_device_dialog),
                            "Are you sure? You want to deactivate the device.\n\nPlease confirm, if you would like to de-activate the license?");
                } else {
                    showMessageDialog(getString(R.string.message_of_activation_fail_from_server_dialog));
                }
                break;
            case R.id.btnReActivateLicense:
                if (AppUtils.isInternetConnected(getApplicationContext())) {
                    // Assigned to the field before show because the dialog's Cancel listener
                    // dismisses alertDialog.
                    alertDialog = createActivationCodeDialog();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                } else {
                    showMessageDialog(getString(R.string.message_of_activation_fail_from_server_dialog));
                }
                break;

            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_app);

        setTitle(R.string.title_activity_activation);

        // The static references are set before any dialog can open, since showMessageDialog and
        // the status-4 branch read them.
        appContext = this;
        activity = this;

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTheme(AppUtils.APP_THEME_RES);

        themeHelper = new ThemeManager(this);
        ThemeManager.applyStatusBarColor(getWindow(), actionBar);

        // Keeps the screen on unless screen_timeout is stored as true; a missing setting counts as
        // false.
        if (AppUtils.getBooleanSetting(getApplicationContext(), "screen_timeout", false) == false) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        linearActivationCode = findViewById(R.id.linearActivationCode);
        linearDeviceToken = findViewById(R.id.linearDeviceToken);
        linearActivated = findViewById(R.id.linearActivated);
        linearEmail = findViewById(R.id.linearEmail);
        linearDeactivate = findViewById(R.id.linearDeactivate);
        linearReActivate = findViewById(R.id.linearReActivate);
        linearTrialExpire = findViewById(R.id.linearTrialExpire);

        editActivationCode = findViewById(R.id.editActivateCode);
        btnOk = findViewById(R.id.btnOk);
        btnCancel = findViewById(R.id.btnCancel);
        btnDeactivate = findViewById(R.id.btnDeactivate);
        btnDeviceToken = findViewById(R.id.btnDeviceToken);
        btnReActivate = findViewById(R.id.btnReActivateLicense);

        // Fetch previous data
        activationCode = AppUtils.getStringSetting(getApplicationContext(), "activation_code", "");

        textViewActivationcode = findViewById(R.id.textViewActivationcode);
        textViewIMEI = findViewById(R.id.textViewIMEI);
        textViewModel = findViewById(R.id.textViewModel);
        textViewMacId = findViewById(R.id.textViewMacId);
        textViewIp = findViewById(R.id.textViewIp);
        textViewEmailId = findViewById(R.id.textViewEmailId);
        // Fetch Device Details
        device = AppUtils.getDeviceDetails(getApplicationContext());

        // Check if Application is already activated (by activation code)
        if (AppUtils.getIntSetting(getApplicationContext(), "activation_status", 0) == 1) {
            // Show UI for activated state
            linearActivationCode.setVisibility(View.GONE);
            // A stored status of 1 skips code entry: the entry row is hidden and the activated
            // layout is filled from settings.
            showActivatedState();
        }

        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnDeactivate.setOnClickListener(this);
        btnDeviceToken.setOnClickListener(this);
        btnReActivate.setOnClickListener(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, so every menu selection counts as handled here.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1) {
                    int nPermForPhone = grantResults[0];
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // refresh the stored device token from Firebase
        deviceToken = FirebaseInstanceId.getInstance().getToken();
        Log.i(log_tag, "Device Token [" + deviceToken + " ]");
        // On each resume the stored device_token setting is overwritten with the current Firebase
        // token, or with "" when getToken returns null or empty, so a token that became available
        // later is stored.
        if (TextUtils.isEmpty(deviceToken)) {
            deviceToken = "";
            AppUtils.saveStringSetting(getApplicationContext(), "device_token", "");
        } else {
            AppUtils.saveStringSetting(getApplicationContext(), "device_token", deviceToken);
        }
        Log.i(log_tag, "Device Token [" + (AppUtils.getStringSetting(getApplicationContext(), "device_token", "")) + " ]");


        // The expiry rows are re-evaluated on each resume, so a license that expired while the
        // screen was in the background now shows the reactivation option.
        String strExpDate = AppUtils.getStringSetting(getApplicationContext(), "activation_expire_date", "");

        if (strExpDate != null && !strExpDate.trim().isEmpty()) {
            long exp_date = Long.valueOf(strExpDate);
            setExpiryVisibility(exp_date);
        } else {
            linearReActivate.setVisibility(View.GONE);
            linearTrialExpire.setVisibility(View.GONE);
            btnReActivate.setVisibility(View.GONE);
        }

        // Firebase settings sync is initialized with this activity on every resume.
        FirebaseSettingsSync.getInstance().init(this);
    }
}
