/*
 * Shows a checklist of the permissions the kiosk needs (device admin, usage access, drawing over
 * other apps, modifying system settings and, on Samsung devices only, a Knox license) and marks
 * each one with a green check when granted or an error icon when not. onCreate reads each grant
 * state once and hides a card's message and button when that permission is already held. Each
 * button opens the matching system screen with startActivityForResult, and onActivityResult
 * re-checks that permission by request code and updates the same views. Knox activation is
 * asynchronous: licenseReceiver, registered in onCreate and unregistered in onDestroy, reports the
 * outcome and stores the enableKnox flag. Several buttons share the canClick flag, which only
 * onResume resets.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;
import net.elrenor.gobrowserkiosklockdown.receiver.AdminReceiver;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.LicenseKeys;
import net.elrenor.gobrowserkiosklockdown.util.ThemeManager;

public class PermissionInfoActivity extends AppCompatActivity implements View.OnClickListener {

    CardView cardAllowUsageAccess;
    CardView cardAdminPermission;
    CardView cardPermitDrawing;
    CardView cardSamsungKnox;
    CardView cardSystemSetting;

    /**
     * Knox API level, read only on Samsung devices in onCreate and left at 0 elsewhere; the
     * receiver compares it against 22 to decide whether the older SDK license must also be
     * activated.
     */
    int knoxVersion;
    /**
     * One-shot guard shared by the device admin, usage access, drawing, system setting and
     * complete setup buttons; cleared on the first accepted tap and restored only in onResume, so
     * a second tap before leaving and returning to the screen does nothing.
     */
    boolean canClick = true;
    /**
     * Spinner shown by the Knox button and dismissed by licenseReceiver when any license broadcast
     * arrives; null until the Knox button is first used with device admin active.
     */
    ProgressDialog progressDialog = null;

    /**
     * Fallback for missing int extras in the license broadcasts; -1 is neither 0 nor a mapped
     * code, so a broadcast without an error code ends in the unknown-code message.
     */
    private int defaultErrorCode = -1;

    ImageView imgGreenDeviceAdmin;
    ImageView imgGreenModifySetting;
    ImageView imgGreenPermitDrawing;
    ImageView imgGreenSamsungKnox;
    ImageView imgGreenUsageAccess;

    TextView adminMessage;
    TextView btnActiveDeviceAdmin;
    TextView btnAllowUsageAccess;
    TextView btnCompleteSetup;
    TextView btnActiveSamsungKnox;
    TextView btnSystemSetting;
    TextView btnPermitDrawing;
    TextView drawingMessage;
    TextView knoxMessage;
    TextView modifySettingMessage;
    TextView setupMessage;
    TextView usageAccessMessage;

    /**
     * Static inflater, set in onCreate and set again in createDeviceAdminDialog before each use.
     */
    public static LayoutInflater inflater = null;
    /**
     * Static reference to this activity, assigned in onCreate and used as the context for
     * permission checks, dialogs and toasts throughout the class.
     */
    private static ContextWrapper appContext;


    public ActionBar actionBar;
    ThemeManager themeHelper;

    /**
     * Identifies AdminReceiver as this app's device admin component; every isAdminActive check and
     * the add-admin intent use this same value.
     */
    ComponentName adminComponent;
    DevicePolicyManager devicePolicyManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout inflates with it.
        setTheme(AppUtils.APP_THEME_RES);
        setContentView(R.layout.activity_permission_info);
        appContext = this;
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle("GoBrowser Permissions");
        }

        themeHelper = new ThemeManager(this);
        ThemeManager.applyStatusBarColor(getWindow(),actionBar);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cardAllowUsageAccess = findViewById(R.id.CVAllowUsageAccess);
        cardPermitDrawing = findViewById(R.id.CVPermitDrawing);
        cardSamsungKnox = findViewById(R.id.cvSamsungKnox);
        cardAdminPermission = findViewById(R.id.adminpermission);
        cardSystemSetting = findViewById(R.id.SystemSettingPermission);
        usageAccessMessage = findViewById(R.id.txtMsgAllowUsageAccess);
        drawingMessage = findViewById(R.id.txtMsgPermitDrawing);
        setupMessage = findViewById(R.id.txtMsgSetUpGoKiosk);
        adminMessage = findViewById(R.id.txtMsgActiveDeviceAdmin);
        knoxMessage = findViewById(R.id.txtMsgActiveSamsungKNOX);
        modifySettingMessage = findViewById(R.id.txtModifySetting);

        imgGreenUsageAccess = findViewById(R.id.imgGreenUsageAccess);
        imgGreenPermitDrawing = findViewById(R.id.imgGreenPermitDrawing);
        imgGreenDeviceAdmin = findViewById(R.id.imgGreenDeviceAdmin);
        imgGreenSamsungKnox = findViewById(R.id.imgGreenSamsungKNOX);
        imgGreenModifySetting = findViewById(R.id.imgGreenModifySetting);

        btnAllowUsageAccess = findViewById(R.id.btnAllowUsageAccess);
        btnPermitDrawing = findViewById(R.id.btnPermitDrawing);
        btnCompleteSetup = findViewById(R.id.btnCompleteSetup);
        btnActiveDeviceAdmin = findViewById(R.id.btnActiveDeviceAdmin);
        btnActiveSamsungKnox = findViewById(R.id.btnActiveSamsungKNOX);
        btnSystemSetting = findViewById(R.id.btnSystemSetting);

        btnAllowUsageAccess.setOnClickListener(this);
        btnPermitDrawing.setOnClickListener(this);
        btnCompleteSetup.setOnClickListener(this);
        btnActiveDeviceAdmin.setOnClickListener(this);
        btnActiveSamsungKnox.setOnClickListener(this);
        btnSystemSetting.setOnClickListener(this);

        // Apply Dynamic Color
        int primaryColor = AppUtils.getIntSetting(this,
                "strPrimaryColor", 0);
        // A stored value of 0 is treated as "no colour chosen", so every button falls back to the
        // fixed blue; a saved colour that is exactly 0 therefore can never be applied.
        if (primaryColor != 0) {
            btnAllowUsageAccess.setTextColor(primaryColor);
            btnPermitDrawing.setTextColor(primaryColor);
            btnActiveDeviceAdmin.setTextColor(primaryColor);
            btnActiveSamsungKnox.setTextColor(primaryColor);
            btnCompleteSetup.setTextColor(primaryColor);
            btnSystemSetting.setTextColor(primaryColor);
        } else {
            btnAllowUsageAccess.setTextColor(Color.parseColor("#125688"));
            btnPermitDrawing.setTextColor(Color.parseColor("#125688"));
            btnActiveDeviceAdmin.setTextColor(Color.parseColor("#125688"));
            btnActiveSamsungKnox.setTextColor(Color.parseColor("#125688"));
            btnCompleteSetup.setTextColor(Color.parseColor("#125688"));
            btnSystemSetting.setTextColor(Color.parseColor("#125688"));
        }

        // The Knox card appears only when the manufacturer string equals "samsung" ignoring case;
        // a null or blank manufacturer hides it, and knoxVersion is queried only on the Samsung
        // path because it calls into the Knox SDK.
        if (Build.MANUFACTURER == null || Build.MANUFACTURER.trim().isEmpty()) {
            cardSamsungKnox.setVisibility(View.GONE);
        } else {
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                knoxVersion = EnterpriseDeviceManager.getAPILevel();
                cardSamsungKnox.setVisibility(View.VISIBLE);
                // enableKnox is written by licenseReceiver after a successful activation, so once
                // set the card shows as done on later visits without querying the license again.
                boolean enableKnox = AppUtils.getBooleanSetting(this,
                        "enableKnox", false);
                if (enableKnox) {
                    knoxMessage.setVisibility(View.GONE);
                    imgGreenSamsungKnox.setVisibility(View.VISIBLE);
                    btnActiveSamsungKnox.setVisibility(View.GONE);
                }
            } else {
                cardSamsungKnox.setVisibility(View.GONE);
            }
        }

        String html = "Please be sure to choose <b>Always</b> button after you select <b>GoBrowser</b>.<br><br>" +
                "Or if there is no <b>Always</b> button then<br><br>" +
                "check <b>&ldquo;Use by default for this action&ldquo;</b> checkbox and after that select <b>GoBrowser</b>.";
        // Uses the single-argument Html.fromHtml, which renders the bold tags and line breaks of
        // the instruction text.
        setupMessage.setText(Html.fromHtml(html));

        devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, AdminReceiver.class);

        if (AppUtils.checkSignature(getApplicationContext()) == AppUtils.SIGNATURE_VALID) {
            cardAdminPermission.setVisibility(View.VISIBLE);
        } else {
            cardAdminPermission.setVisibility(View.VISIBLE);
        }

        // Device admin state is read only here and in onActivityResult case 1; granting it
        // elsewhere while this screen is open is not reflected until the activity is recreated.
        if (devicePolicyManager.isAdminActive(adminComponent)) {
            adminMessage.setVisibility(View.GONE);
            imgGreenDeviceAdmin.setVisibility(View.VISIBLE);
            btnActiveDeviceAdmin.setVisibility(View.GONE);
        }

        // Below Lollipop both the usage access and drawing cards are hidden outright, and the
        // complete setup button skips those checks on such devices too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            boolean hasUsageAccess = AppUtils.hasUsageAccess(appContext);
            boolean canDrawOverlays = HomeActivity.canDrawOverlays(appContext);
            if (hasUsageAccess) {
                usageAccessMessage.setVisibility(View.GONE);
                imgGreenUsageAccess.setVisibility(View.VISIBLE);
                btnAllowUsageAccess.setVisibility(View.GONE);
            }
            if (canDrawOverlays) {
                drawingMessage.setVisibility(View.GONE);
                imgGreenPermitDrawing.setVisibility(View.VISIBLE);
                btnPermitDrawing.setVisibility(View.GONE);
            }
        } else {
            cardAllowUsageAccess.setVisibility(View.GONE);
            cardPermitDrawing.setVisibility(View.GONE);
        }

        // Modify-settings is checked only from Marshmallow on; older devices hide the card and
        // complete setup skips that requirement.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean canWriteSettings = HomeActivity.canWriteSettings(appContext);
            if (canWriteSettings) {
                modifySettingMessage.setVisibility(View.GONE);
                imgGreenModifySetting.setVisibility(View.VISIBLE);
                btnSystemSetting.setVisibility(View.GONE);
            }
        } else {
            cardSystemSetting.setVisibility(View.GONE);
        }

        // Both the newer KNOX_LICENSE_STATUS action and the older LICENSE_STATUS action are
        // received, because licenseReceiver handles results from both license managers.
        IntentFilter licenseFilter = new IntentFilter();
        licenseFilter.addAction("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");
        licenseFilter.addAction("com.samsung.android.knox.intent.action.LICENSE_STATUS");
        registerReceiver(licenseReceiver, licenseFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call at the end of onCreate, so the receiver lives
        // exactly as long as this activity.
        if (licenseReceiver != null) {
            unregisterReceiver(licenseReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from a system settings screen or dialog resumes this activity, which is what
        // re-enables the buttons guarded by canClick.
        canClick = true;
        // Firebase settings sync is initialised on every resume, not just on creation.
        FirebaseSettingsSync.getInstance().init(this);
    }

    /**
     * Activates the older EnterpriseLicenseManager license with the stored signature; called only
     * from licenseReceiver after a successful KNOX_LICENSE_STATUS result of type 800 on a Knox API
     * level below 22. Exceptions are printed and otherwise ignored.
     */
    private void activateKnoxSdk() {
        try {
            EnterpriseLicenseManager.getInstance(this).activateLicense(LicenseKeys.licenseSignature);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts Knox license activation with the stored key; the result arrives later as a
     * KNOX_LICENSE_STATUS broadcast. If the call throws, the exception is only printed, no
     * broadcast comes, and the progress dialog stays until the user cancels it.
     */
    private void activateKnoxLicense() {
        try {
            KnoxEnterpriseLicenseManager.getInstance(this).activateLicense(LicenseKeys.licenseKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the explanation dialog for device admin. Its only button, OK, launches the system
     * add-admin screen with request code 1, handled in onActivityResult; if admin is already
     * active, OK simply closes the dialog. The caller makes it non-cancelable, so OK is the only
     * way out.
     */
    private AlertDialog createDeviceAdminDialog() {
        inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_device_admin, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (!devicePolicyManager.isAdminActive(adminComponent)) {
                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Administrator description");
                    startActivityForResult(intent, 1);
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return alertDialog;
    }

    /**
     * Resolves the string resource through the given context before showing it, so the receiver
     * can pass its own context.
     */
    private void showToast(Context context, int resourceId) {
        Toast.makeText(context, context.getResources().getString(resourceId), Toast.LENGTH_SHORT).show();
    }

    private void showToastText(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * resultCode is ignored: each case asks the system again whether the permission is now held
     * and sets the card to done or error from that answer.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // onActivityResult already runs on the main thread, so runOnUiThread here executes
                // the block immediately.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On refusal the error icon is shown but the message and button stay
                        // visible so the user can try again.
                        if (!devicePolicyManager.isAdminActive(adminComponent)) {
                            imgGreenDeviceAdmin.setVisibility(View.VISIBLE);
                            imgGreenDeviceAdmin.setImageResource(R.drawable.ic_error);
                            return;
                        }
                        adminMessage.setVisibility(View.GONE);
                        imgGreenDeviceAdmin.setVisibility(View.VISIBLE);
                        btnActiveDeviceAdmin.setVisibility(View.GONE);
                        imgGreenDeviceAdmin.setImageResource(R.drawable.ic_checked_green);
                    }
                });

                break;
            // Request code 101 comes from the usage access button.
            case 101:
                if (AppUtils.hasUsageAccess(appContext)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            usageAccessMessage.setVisibility(View.GONE);
                            imgGreenUsageAccess.setVisibility(View.VISIBLE);
                            btnAllowUsageAccess.setVisibility(View.GONE);
                            imgGreenUsageAccess.setImageResource(R.drawable.ic_checked_green);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imgGreenUsageAccess.setVisibility(View.VISIBLE);
                            imgGreenUsageAccess.setImageResource(R.drawable.ic_error);
                        }
                    });
                }
                break;
            // Request code 103 comes from the system setting button.
            case 103:
                if (HomeActivity.canWriteSettings(appContext)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            modifySettingMessage.setVisibility(View.GONE);
                            imgGreenModifySetting.setVisibility(View.VISIBLE);
                            btnSystemSetting.setVisibility(View.GONE);
                            imgGreenModifySetting.setImageResource(R.drawable.ic_checked_green);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imgGreenModifySetting.setVisibility(View.VISIBLE);
                            imgGreenModifySetting.setImageResource(R.drawable.ic_error);
                        }
                    });
                }

                break;
            // Request code 105 comes from the drawing-over-apps button.
            case 105:
                if (HomeActivity.canDrawOverlays(appContext)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            drawingMessage.setVisibility(View.GONE);
                            imgGreenPermitDrawing.setVisibility(View.VISIBLE);
                            btnPermitDrawing.setVisibility(View.GONE);
                            imgGreenPermitDrawing.setImageResource(R.drawable.ic_checked_green);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imgGreenPermitDrawing.setVisibility(View.VISIBLE);
                            imgGreenPermitDrawing.setImageResource(R.drawable.ic_error);
                        }
                    });
                }

                break;
            default:
                break;
        }
    }

    /**
     * Handles license activation results: on success it marks the Knox card done and saves
     * enableKnox; on failure it shows the error icon, keeps the button for a retry, and toasts and
     * logs a message chosen from the error code.
     */
    BroadcastReceiver licenseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dismissed before any other check, so every broadcast, even a malformed one, ends the
            // spinner.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (intent == null) {
                showToast(context, R.string.no_intent);
                return;
            }
            String strAction = intent.getAction();
            if (strAction == null) {
                showToast(context, R.string.no_intent_action);
            } else if (strAction.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {
                // Both extras default to -1 when absent, which sends a missing error code to the
                // unknown-code branch.
                int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", defaultErrorCode);
                int resultType = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", defaultErrorCode);
                if (errorCode == 0) {
                    // On success of type 800 with Knox API level below 22, the older SDK license
                    // is activated as well; its result comes back as a LICENSE_STATUS broadcast
                    // and is handled by the second branch below.
                    if (resultType == 800 && knoxVersion < 22) {
                        activateKnoxSdk();
                    }
                    // Persisting the flag lets onCreate show Knox as done on later launches
                    // without a new broadcast.
                    AppUtils.saveBooleanSetting(PermissionInfoActivity.this,
                            "enableKnox", true);
                    knoxMessage.setVisibility(View.GONE);
                    imgGreenSamsungKnox.setVisibility(View.VISIBLE);
                    btnActiveSamsungKnox.setVisibility(View.GONE);
                    imgGreenSamsungKnox.setImageResource(R.drawable.ic_checked_green);
                    Log.i("SampleLicenseReceiver", context.getString(R.string.license_key_activated_successfully));
                    return;
                }

                // The button and message are left visible so the user can retry activation.
                imgGreenSamsungKnox.setVisibility(View.VISIBLE);
                imgGreenSamsungKnox.setImageResource(R.drawable.ic_error);
                int errorDesc;
                // Maps known codes to string resources, for example 501 becomes
                // err_license_network_disconnected, which is then toasted and logged after the
                // switch.
                switch (errorCode) {
                    case 101:
                        errorDesc = R.string.err_license_null_params;
                        break;
                    case 102:
                        errorDesc = R.string.err_license_unknown;
                        break;
                    case 201:
                        errorDesc = R.string.err_licence_invalid_license;
                        break;
                    case 203:
                        errorDesc = R.string.err_license_licence_terminated;
                        break;
                    case 204:
                        errorDesc = R.string.err_license_invalid_package_name;
                        break;
                    case 205:
                        errorDesc = R.string.err_license_not_current_date;
                        break;
                    case 301:
                        errorDesc = R.string.err_license_internal;
                        break;
                    case 401:
                        errorDesc = R.string.err_license_internal_server;
                        break;
                    case 501:
                        errorDesc = R.string.err_license_network_disconnected;
                        break;
                    case 502:
                        errorDesc = R.string.err_license_network_general;
                        break;
                    case 601:
                        errorDesc = R.string.err_license_user_disagrees_license_agreement;
                        break;
                    default:
                        // Unmapped codes, including the -1 fallback, are formatted into
                        // err_license_code_unknown together with the status extra, which may be
                        // null; returning here skips the shared toast below.
                        String status = intent.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
                        String msg = context.getResources().getString(R.string.err_license_code_unknown,
                                Integer.toString(errorCode), status);
                        showToastText(context, msg);
                        Log.i("SampleLicenseReceiver", msg);
                        return;
                }
                showToast(context, errorDesc);
                Log.i("SampleLicenseReceiver", context.getString(errorDesc));
            } else if (strAction.equals("com.samsung.android.knox.intent.action.LICENSE_STATUS")) {
                int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", defaultErrorCode);
                if (errorCode == 0) {
                    knoxMessage.setVisibility(View.GONE);
                    imgGreenSamsungKnox.setVisibility(View.VISIBLE);
                    btnActiveSamsungKnox.setVisibility(View.GONE);
                    imgGreenSamsungKnox.setImageResource(R.drawable.ic_checked_green);
                    AppUtils.saveBooleanSetting(PermissionInfoActivity.this,
                            "enableKnox", true);
                    Log.i("SampleLicenseReceiver", context.getString(R.string.backwards_compatible_key_activated_succesfully));
                    return;
                }
                imgGreenSamsungKnox.setVisibility(View.VISIBLE);
                imgGreenSamsungKnox.setImageResource(R.drawable.ic_error);
                int errorDesc;
                switch (errorCode) {
                    case 101:
                        errorDesc = R.string.err_license_null_params;
                        break;
                    case 102:
                        errorDesc = R.string.err_license_unknown;
                        break;
                    case 201:
                        errorDesc = R.string.err_licence_invalid_license;
                        break;
                    case 203:
                        errorDesc = R.string.err_license_licence_terminated;
                        break;
                    case 204:
                        errorDesc = R.string.err_license_invalid_package_name;
                        break;
                    case 205:
                        errorDesc = R.string.err_license_not_current_date;
                        break;
                    case 206:
                        errorDesc = R.string.err_license_sig_mismatch;
                        break;
                    case 207:
                        errorDesc = R.string.err_license_ver_code_mismatch;
                        break;
                    case 301:
                        errorDesc = R.string.err_license_internal;
                        break;
                    case 401:
                        errorDesc = R.string.err_license_internal_server;
                        break;
                    case 501:
                        errorDesc = R.string.err_license_network_disconnected;
                        break;
                    case 502:
                        errorDesc = R.string.err_license_network_general;
                        break;
                    case 601:
                        errorDesc = R.string.err_license_user_disagrees_license_agreement;
                        break;
                    default:
                        String status = intent.getStringExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS");
                        String msg = context.getResources().getString(R.string.err_license_code_unknown,
                                Integer.toString(errorCode), status);
                        showToastText(context, msg);
                        Log.i("SampleLicenseReceiver", msg);
                        return;
                }
                showToast(context, errorDesc);
                Log.i("SampleLicenseReceiver", context.getString(errorDesc));
            }
        }
    };

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; every case returns, so no case falls through to the
        // next.
        switch (view.getId()) {
            case R.id.btnActiveDeviceAdmin:
                // The dialog is non-cancelable and canClick stays false until the next onResume,
                // which stops repeated taps from stacking dialogs.
                if (canClick) {
                    canClick = false;
                    AlertDialog alertDialog = createDeviceAdminDialog();
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                    return;
                }
                return;
            case R.id.btnActiveSamsungKNOX:
                // Knox activation is offered only after device admin is active; otherwise a long
                // toast explains the order and the flag is left untouched.
                if (devicePolicyManager.isAdminActive(adminComponent)) {
                    progressDialog = new ProgressDialog(appContext);
                    progressDialog.setMessage("Activating Samsung KNOX...");
                    // Cancelable so the user can close the spinner if no license broadcast ever
                    // arrives.
                    progressDialog.setCancelable(true);
                    progressDialog.setCanceledOnTouchOutside(true);
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();
                    activateKnoxLicense();
                    return;
                }
                Toast.makeText(appContext, "Activate Device Admin to use Samsung KNOX features", Toast.LENGTH_LONG).show();
                return;
            case R.id.btnAllowUsageAccess:
                if (canClick) {
                    canClick = false;
                    // If the permission is already granted or the device is below Lollipop,
                    // nothing opens, yet canClick has still been cleared and stays false until the
                    // next onResume.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !AppUtils.hasUsageAccess(appContext)) {
                        startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 101);
                        return;
                    }
                    return;
                }
                return;
            case R.id.btnCompleteSetup:
                // Requirements are checked in a fixed order (modify settings on Marshmallow and
                // later, then usage access, then drawing over apps on Lollipop and later), and the
                // first missing one gets an error icon and a toast before returning. For example,
                // with modify settings granted but no usage access, the usage card shows the error
                // and the overlay check is never reached. Device admin and Knox are not required
                // here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean canWriteSettings = HomeActivity.canWriteSettings(appContext);
                    if (!canWriteSettings) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imgGreenModifySetting.setVisibility(View.VISIBLE);
                                imgGreenModifySetting.setImageResource(R.drawable.ic_error);
                            }
                        });
                    }
                    if (!canWriteSettings) {
                        Toast.makeText(getApplicationContext(), "Please enable Modification Permission to continue", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    boolean hasUsageAccess = AppUtils.hasUsageAccess(appContext);
                    boolean canDrawOverlays = HomeActivity.canDrawOverlays(appContext);
                    if (!hasUsageAccess) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imgGreenUsageAccess.setVisibility(View.VISIBLE);
                                imgGreenUsageAccess.setImageResource(R.drawable.ic_error);
                            }
                        });
                    }
                    if (!hasUsageAccess) {
                        Toast.makeText(getApplicationContext(), "Please enable Usage Access Permission to continue", Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasUsageAccess) {
                        if (!canDrawOverlays) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imgGreenPermitDrawing.setVisibility(View.VISIBLE);
                                    imgGreenPermitDrawing.setImageResource(R.drawable.ic_error);
                                }
                            });
                        }
                        if (!canDrawOverlays) {
                            Toast.makeText(getApplicationContext(), "Please enable Permit Drawing Over Other Apps Permission to continue", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
                // Reached only when every applicable requirement holds; canClick prevents starting
                // the next activity twice, and finish removes this screen from the back stack.
                if (canClick) {
                    canClick = false;
                    startActivity(new Intent(this, OnboardActivity.class));
                    finish();
                    return;
                }
                return;
            case R.id.btnPermitDrawing:
                if (canClick) {
                    canClick = false;
                    // The package URI opens this app's own overlay permission page instead of the
                    // full list.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !HomeActivity.canDrawOverlays(appContext)) {
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName())), 105);
                        return;
                    }
                    return;
                }
                return;
            case R.id.btnSystemSetting:
                if (canClick) {
                    canClick = false;
                    // The package URI opens this app's own modify-settings page; the result
                    // returns with request code 103.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !HomeActivity.canWriteSettings(appContext)) {
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                Uri.parse("package:" + getPackageName())), 103);
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }
}
