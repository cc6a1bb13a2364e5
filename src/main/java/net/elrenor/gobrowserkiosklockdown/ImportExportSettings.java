/*
 * Exports the kiosk's settings to a local file or a cloud service, and imports them from a file
 * and activates the device, on a preference screen. The fragment's click handlers check
 * permissions and the stored activation code, then write the file through SettingsFile, start
 * other activities, or send package-limited broadcasts. The activity's receiver handles those
 * broadcasts. A file import asks the user to finish the activation code, then activateDevice posts
 * it and, on success, writes the imported JSON into the database and preferences. A cloud QR
 * export posts the settings, broadcasts the returned cloud ID and shows it after
 * ActivityViewQRCloudID returns. Static fields assigned in onCreate carry the running activity,
 * database and progress dialog to the fragment and to the helper instances.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.elrenor.gobrowserkiosklockdown.database.DatabaseManager;
import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.SettingsFile;
import net.elrenor.gobrowserkiosklockdown.util.ThemeManager;
import net.elrenor.gobrowserkiosklockdown.pojo.DeviceDetails;
import net.elrenor.gobrowserkiosklockdown.pojo.ResponseBean;
import net.elrenor.gobrowserkiosklockdown.pojo.WebsiteNames;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the import/export preference fragment and holds the network, dialog and import logic that
 * the fragment and the broadcast receiver call into.
 */
public class ImportExportSettings extends AppCompatActivity {
    /**
     * Set to the running activity in onCreate, so the fragment and instances created with new
     * share one context for toasts, dialogs, broadcasts and preferences.
     */
    static Context appContext;
    /**
     * Opened in onCreate, closed in onPause and reopened in onResume; every write path below
     * reopens it first if it is closed, because network callbacks can arrive while the activity is
     * paused.
     */
    protected static DatabaseManager settingsDatabase;
    /**
     * Assigned in onCreate so a successful import can finish the running screen after it starts
     * HomeActivity.
     */
    public static ImportExportSettings instance;
    /**
     * Loaded from the activation_code preference in onCreate; uploadSettingsFile uses it as the
     * first segment of the upload key.
     */
    public static String activationCode;
    /**
     * Filled from the WLAN MAC address in onCreate and used in the upload key after the serial.
     */
    public static String deviceId;
    /**
     * Filled in onCreate from AppUtils.getDeviceId, with a fixed fallback string when that returns
     * null, so the upload key never contains "null".
     */
    public static String deviceSerial;
    /**
     * Built in onCreate from s3Client, so uploadSettingsFile only works after an activity instance
     * has been created.
     */
    static TransferUtility transferUtility;
    ActionBar actionBar;
    /**
     * The fragment passes this activity to the permission checks and requests, so the results
     * arrive in this class's onRequestPermissionsResult.
     */
    static Activity activity;
    ThemeManager statusBarHelper;
    AmazonS3Client s3Client;
    public static LayoutInflater inflater;
    /**
     * Intent extra key for the cloud ID, shared with ActivityViewQRCloudID and read back from its
     * result in onActivityResult.
     */
    public static String cloudIdExtra = "cloud_id";
    public static String isFromCidQrExtra = "is_from_cid_qr";
    /**
     * Broadcast action sent by exportToCloud after the server returns a cloud ID; the receiver
     * reacts by opening the QR screen.
     */
    public static String gotoViewQrAction = "goto_view_qr";
    /**
     * Broadcast action that carries the contents of a settings file to the receiver, from either
     * the fragment or the read-permission result.
     */
    public static String importFromStorageAction = "import_from_storage";
    /**
     * Shared by activateDevice and exportToCloud; each one replaces it with a new dialog before
     * queuing its request, and that request's listeners dismiss whichever dialog is current.
     */
    static ProgressDialog progressDialog;
    private static String TAG = "ImportExportSettings";
    /**
     * Runs on the main thread for the two actions registered in onCreate, so it can open dialogs
     * and activities directly.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // QR branch: the cloud ID is forwarded to ActivityViewQRCloudID and flagged as coming
            // from the cloud ID QR flow.
            if (intent.getAction().equals(gotoViewQrAction)) {

                // Reads the key "cloud_id", the same key exportToCloud writes and the value of
                // cloudIdExtra.
                String cloudId = intent.getStringExtra("cloud_id");
                Intent newIntent = new Intent(appContext, ActivityViewQRCloudID.class);
                newIntent.putExtra(cloudIdExtra, cloudId);
                newIntent.putExtra(isFromCidQrExtra, true);

                // Request code 200 is matched in onActivityResult, which shows the cloud ID dialog
                // only when the result code is 201.
                startActivityForResult(newIntent, 200);

            } else if (intent.getAction().equals(importFromStorageAction)) {

                // A null extra does nothing; the string "0" is the marker this code treats as
                // "settings file not found".
                String settings = intent.getStringExtra("settings_json");
                if (null != settings) {
                    if (settings.equals("0")) {
                        Toast.makeText(appContext, getString(R.string.settings_file_not_found), Toast.LENGTH_LONG).show();
                    } else {
                        try {
                            // Invalid JSON throws JSONException, which the catch below turns into
                            // the generic "something went wrong" message.
                            JSONObject settingsjson = new JSONObject(settings);
                            // Activation needs the server, so without a connection the user gets
                            // the activation-failure message before any code is requested.
                            if (AppUtils.isInternetConnected(appContext)) {
                                // org.json getString throws when the key is missing, which lands
                                // in the catch; only a blank value reaches the
                                // activation-code-not-found message below.
                                final String activationCode = settingsjson.getString("activation_code");
                                if (null != activationCode) {
                                    if (!activationCode.trim().isEmpty()) {
                                        // Import continues only after the user types the hidden
                                        // tail of this code in showActivationCodeDialog, which
                                        // then calls activateDevice with the parsed JSON.
                                        AlertDialog alertDialog = showActivationCodeDialog(activationCode, settingsjson);
                                        alertDialog.setCanceledOnTouchOutside(false);
                                        alertDialog.show();
                                    } else {

                                        SettingsActivity.showMessageDialog(appContext.getString(R.string.activation_code_not_found), appContext);
                                    }
                                } else {
                                    SettingsActivity.showMessageDialog(appContext.getString(R.string.activation_code_not_found), appContext);
                                }
                            } else {
                                SettingsActivity.showMessageDialog(getString(R.string.message_of_activation_fail_from_server_dialog), appContext);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            SettingsActivity.showMessageDialog(getString(R.string.something_went_wrong), appContext);
                        }
                    }
                }
            }
        }
    };
    /**
     * Single-launch guard shared by every instance: an action sets it false before starting, and
     * the fragment's onResume, the export listeners and the activation error listener set it back
     * to true.
     */
    static boolean requestAllowed = true;

    /**
     * Preference screen with five actions: export to a file, export to the cloud, export to the
     * cloud with a QR code, import from a file and import from the cloud.
     */
    public static class ImportExportPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

        Preference exportFilePref;
        Preference exportCloudPref;
        Preference exportCloudQrPref;
        Preference importFilePref;
        Preference importCloudPref;


        /**
         * Builds, without showing, a non-cancelable dialog that shows the sales email address;
         * tapping the address closes the dialog and opens an email chooser.
         */
        public static AlertDialog showContactSalesDialog(final Activity activity) {
            inflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);

            View customView = inflater.inflate(R.layout.dialog_contact_sales,
                    (ViewGroup) activity.findViewById(R.id.root));

            final TextView txtEmailAddress = customView.findViewById(R.id.txtEmailAddress);
            // A stored primary color of 0 means none has been set, so a fixed default color is
            // used instead; importing branding stores this value.
            int primaryColor = AppUtils.getIntSetting(activity, "strPrimaryColor", 0);
            if (primaryColor != 0) {
                txtEmailAddress.setTextColor(primaryColor);
            } else {
                txtEmailAddress.setTextColor(Color.parseColor("#125688"));
            }
            // Adds the underline flag to the existing paint flags, so the address looks like a
            // link.
            txtEmailAddress.setPaintFlags(txtEmailAddress.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            txtEmailAddress.setText("sales@vendor.example");

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Contact Sales");
            builder.setView(customView);
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            final AlertDialog alertDialog = builder.create();
            // Keeps the soft keyboard open while the dialog is shown.
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);

            txtEmailAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses the dialog before starting the chooser, so it is gone when the
                    // user returns.
                    alertDialog.dismiss();
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"sales@vendor.example"});
                    try {
                        // When no app can handle the send intent the exception is caught and a
                        // toast is shown instead.
                        activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_LONG).show();
                    }
                }
            });

            return alertDialog;
        }


        /**
         * Returns an unshown rationale dialog builder; pressing OK requests write permission with
         * code 100 or read permission with code 300, which onRequestPermissionsResult matches to
         * resume the export or import.
         */
        public AlertDialog.Builder showStoragePermissionDialog(String dialogMessage, final Activity activity, final boolean writeStorage) {

            AlertDialog.Builder ad = new AlertDialog.Builder(activity);

            ad.setTitle(getString(R.string.app_name)).setMessage(dialogMessage);
            ad.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    if (writeStorage) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                100);
                    } else {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                300);
                    }

                }
            });

            return ad;

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Loads the screen from XML; each key looked up below must exist there, because the
            // listener is attached without a null check.
            addPreferencesFromResource(R.xml.import_export_settings);
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference(getString(R.string.pref_key_import_export_settings));

            exportFilePref = findPreference(getString(R.string.pref_key_export_file));
            exportFilePref.setOnPreferenceClickListener(this);

            exportCloudPref = findPreference(getString(R.string.pref_key_export_cloud));
            exportCloudPref.setOnPreferenceClickListener(this);

            exportCloudQrPref = findPreference(getString(R.string.pref_key_export_cloud_qr));
            exportCloudQrPref.setOnPreferenceClickListener(this);

            importFilePref = findPreference(getString(R.string.pref_key_import_file));
            importFilePref.setOnPreferenceClickListener(this);

            importCloudPref = findPreference(getString(R.string.pref_key_import_cloud));
            importCloudPref.setOnPreferenceClickListener(this);


        }

        @Override
        public boolean onPreferenceClick(android.preference.Preference pref) {

            if (pref.getKey().equals(getString(R.string.pref_key_export_file))) {

                // Without write permission, the file export is deferred: the permission result for
                // code 100 runs it later in the activity.
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Show an explanation to the user
                        AlertDialog.Builder ad = showStoragePermissionDialog(appContext.getString(R.string.write_storage_permission), activity, true);
                        ad.show();

                    } else {

                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                100);

                    }
                    // No file is written on this click; a grant arrives in
                    // onRequestPermissionsResult, which checks the activation code again and
                    // saves.
                    return false;
                } else {


                    // Defaults to an empty string, so a blank result means the app has not been
                    // activated and the file export is refused.
                    String activationCode = AppUtils.getStringSetting(appContext, "activation_code", "");

                    if (activationCode != null) {
                        if (!activationCode.trim().isEmpty()) {
                            // A separate instance is used only to call saveSettings; that method
                            // takes its context as a parameter and passes the running activity's
                            // context, so its toasts and the overwrite dialog appear on the live
                            // screen.
                            ImportExportSettings importExport = new ImportExportSettings();
                            importExport.saveSettings(false, appContext);
                        } else {

                            // Show an explanation to the user
                            SettingsActivity.showMessageDialog(appContext.getString(R.string.please_activate_app), appContext);
                        }
                    } else {

                        // Show an explanation to the user
                        SettingsActivity.showMessageDialog(appContext.getString(R.string.please_activate_app), appContext);
                    }
                }
            } else if (pref.getKey().equals(getString(R.string.pref_key_export_cloud))) {

                // Cloud export runs in ActivityExportToCloud; requestAllowed blocks repeat taps
                // until this fragment resumes again.
                String activationCode = AppUtils.getStringSetting(appContext, "activation_code", "");
                if (activationCode != null) {
                    if (!activationCode.trim().isEmpty()) {

                        if (requestAllowed) {
                            requestAllowed = false;
                            Intent intent = new Intent(getActivity(), ActivityExportToCloud.class);
                            // NEW_TASK is set because the activity is started from the fragment's
                            // host through a plain intent; the guard flag was cleared just before.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivity().startActivity(intent);
                        }

                    } else {

                        // Show an explanation to the user
                        SettingsActivity.showMessageDialog(appContext.getString(R.string.please_activate_app), appContext);
                    }
                } else {

                    // A null activation code shows the contact-sales dialog, while an empty one
                    // gets the please-activate message.
                    AlertDialog alertDialog = showContactSalesDialog(activity);
                    alertDialog.show();
                }
            } else if (pref.getKey().equals(getString(R.string.pref_key_export_cloud_qr))) {

                // QR export: needs an activation code and a connection; it posts the settings
                // directly rather than opening another screen.
                String activationCode = AppUtils.getStringSetting(appContext, "activation_code", "");

                if (activationCode != null) {
                    if (!activationCode.trim().isEmpty()) {
                        if (AppUtils.isInternetConnected(appContext)) {
                            if (requestAllowed) {
                                requestAllowed = false;
                                ImportExportSettings importExport = new ImportExportSettings();
                                // CloudExportStarter is a non-static inner class, so it needs an
                                // outer ImportExportSettings instance to be created; its start
                                // builds the settings JSON and calls exportToCloud.
                                importExport.new CloudExportStarter().start();
                            }
                        } else {
                            SettingsActivity.showMessageDialog(getString(R.string.message_of_activation_fail_from_server_dialog), appContext);
                        }
                    } else {

                        // Show an explanation to the user
                        SettingsActivity.showMessageDialog(appContext.getString(R.string.please_activate_app), appContext);
                    }

                } else {

                    AlertDialog alertDialog = showContactSalesDialog(activity);
                    alertDialog.show();
                }
            } else if (pref.getKey().equals(getString(R.string.pref_key_import_file))) {

                // The same deferral pattern for reading: without read permission, the import
                // resumes from the code 300 permission result.
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        // Show an explanation to the user
                        AlertDialog.Builder ad = showStoragePermissionDialog(getString(R.string.read_storage_permission), activity, false);
                        ad.show();

                    } else {

                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                300);

                    }
                    return false;
                } else {


                    // The file contents are broadcast instead of parsed here, so this path and the
                    // permission-result path both end in the receiver's single import handler.
                    String settings = new SettingsFile().readSettingsFile();
                    Intent settingsBroadcast = new Intent();
                    settingsBroadcast.putExtra("settings_json", settings);
                    settingsBroadcast.setAction(importFromStorageAction);
                    // Restricting the broadcast to this package matches the receiver, which is
                    // registered as not exported.
                    settingsBroadcast.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(settingsBroadcast);

                }
            } else if (pref.getKey().equals(getString(R.string.pref_key_import_cloud))) {
                // Cloud import runs in ActivityImportOrExportSettings; the false extra selects its
                // import mode.
                if (requestAllowed) {
                    requestAllowed = false;
                    Intent importCloudActivity = new Intent(appContext, ActivityImportOrExportSettings.class);
                    importCloudActivity.putExtra("is_from_export", false);
                    importCloudActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(importCloudActivity);
                }
            }
            return true;
        }

        /**
         * Coming back to the screen after a launched activity reopens the guard, so the user can
         * start another action.
         */
        @Override
        public void onResume() {
            super.onResume();
            requestAllowed = true;
        }


    }

    /**
     * Uses the same region as the Cognito identity pool configured in onCreate.
     */
    private void initS3Client(CognitoCachingCredentialsProvider credentialsProvider) {
        s3Client = new AmazonS3Client(credentialsProvider);
        s3Client.setRegion(Region.getRegion(Regions.US_EAST_2));
    }

    /**
     * Only failures have an effect: they are logged with the tag "error". State changes are
     * ignored, and the progress handler catches its own exceptions, including division by zero
     * when bytesTotal is 0.
     */
    private static void attachTransferListener(TransferObserver observer) {
        observer.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                try {
                    long percentage = bytesCurrent / bytesTotal;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.e("error", ex.getMessage());
            }

        });
    }

    /**
     * The upload key is activationCode/deviceSerial-deviceId/ImportExportFileSetting_ followed by
     * the file name. For example, "/sdcard/kiosk/settings.json" with code AB12, serial S9 and id
     * M1 becomes "AB12/S9-M1/ImportExportFileSetting_settings.json". The static fields must
     * already be filled by onCreate.
     */
    public static void uploadSettingsFile(String filepath) {

        File settingsFile = new File(filepath);
        String[] pathParts = filepath.split("/");
        TransferObserver observer = transferUtility.upload(AppUtils.BUCKET_NAME,
                activationCode + "/" + deviceSerial + "-" + deviceId + "/" + "ImportExportFileSetting_" + pathParts[pathParts.length - 1], settingsFile);
        attachTransferListener(observer);
    }

    /**
     * Builds a non-cancelable, untitled dialog showing the cloud ID. The first button copies the
     * bare ID, without the "Cloud ID: " prefix, to the clipboard and closes the dialog; the second
     * button only closes it.
     */
    public Dialog buildCloudIdDialog(Context context, String cloudId) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.custom_cloud_id_dialog);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        TextView txtMessage = dialog.findViewById(R.id.txtMessage);
        final TextView txtCloudId = dialog.findViewById(R.id.txtCloudId);
        Button copyToClipBoard = dialog.findViewById(R.id.btn_red);
        Button btnCancel = dialog.findViewById(R.id.btn_grey);
        // The same primary-color rule as the contact-sales dialog: 0 falls back to the fixed
        // default for the title and the copy button.
        int primaryColor = AppUtils.getIntSetting(context, "strPrimaryColor", 0);
        if (primaryColor != 0) {
            txtTitle.setBackgroundColor(primaryColor);
            copyToClipBoard.setBackgroundColor(primaryColor);
        } else {
            txtTitle.setBackgroundColor(Color.parseColor("#125688"));
            copyToClipBoard.setBackgroundColor(Color.parseColor("#125688"));
        }


        txtTitle.setText(getString(R.string.pref_title_export_cloud));
        txtMessage.setText(getString(R.string.settings_exported_to_cloud));
        txtCloudId.setText("Cloud ID: " + cloudId);
        copyToClipBoard.setText(getString(R.string.copy_to_clip_board));
        btnCancel.setText(getString(R.string.cancel));

        copyToClipBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Uses this instance's system service; the dialog is built from onActivityResult
                // on the running activity, which has a context.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", cloudId);
                clipboard.setPrimaryClip(clip);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }


    /**
     * Posts the activation code and device details to the activation endpoint. Status 1 or 2 marks
     * the app activated, applies every section of settingsjson and restarts at HomeActivity;
     * status 4 shows the expired-plan dialog; any other status shows the server's message.
     */
    public void activateDevice(
            final String activationCode, final JSONObject settingsjson) {



        // Device details are read once here; getParams reads them later, when Volley builds the
        // form body.
        final DeviceDetails mDeviceDetails = AppUtils.getDeviceDetails(appContext);
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                AppUtils.SERVER_URL + "realtime_activated_device.php",
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The progress dialog is dismissed before the result is handled; a failing
                        // dismiss is only logged, so the response is still processed.
                        if (progressDialog.isShowing()) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        try {

                            Gson gson = new Gson();
                            // An unparseable body throws and reaches the outer catch; Gson returns
                            // null for an empty body, which takes the "server response null"
                            // branch.
                            final ResponseBean responseBean = gson.fromJson(response, ResponseBean.class);
                            if (responseBean != null) {
                                Log.i(TAG, responseBean.getStatus() + "Status");
                                // Statuses 1 and 2 are handled identically as successful
                                // activation.
                                switch (responseBean.getStatus()) {
                                    case 1:
                                    case 2:
                                        AppUtils.applyIntSetting(appContext, "activation_status", 1);
                                        AppUtils.saveStringSetting(appContext, "upgrade_status", "1");
                                        // An activation code that is already stored is kept; the
                                        // imported code is saved only when none exists.
                                        if (AppUtils.getStringSetting(appContext, "activation_code", "").equals("")) {
                                            AppUtils.saveStringSetting(appContext, "activation_code", activationCode);
                                        }
                                        AppUtils.saveStringSetting(appContext, "activation_expire_date", responseBean.getExpDate());
                                        AppUtils.applyIntSetting(appContext, "activation_trail_status", responseBean.getIsTrial());
                                        // The server message is rendered as HTML before it is
                                        // shown in the toast.
                                        Spanned spannedMsg = Html.fromHtml(responseBean.getMsg());
                                        Toast.makeText(appContext, spannedMsg, Toast.LENGTH_LONG).show();



                                        // When the file lists websites, all existing websites and
                                        // link settings are deleted first, so the import replaces
                                        // the list rather than merging it. A file without the key
                                        // keeps the current list.
                                        if (settingsjson.has("allowed_websites")) {
                                            JSONArray websites = settingsjson.getJSONArray("allowed_websites");
                                            if (null != settingsDatabase) {
                                                if (!settingsDatabase.isOpen()) {
                                                    settingsDatabase.open();
                                                }
                                                settingsDatabase.deleteAllWebsites();
                                                settingsDatabase.deleteAllLinkSettings();
                                            }
                                            for (int i = 0; i < websites.length(); i++) {

                                                JSONObject linkSettings = websites.getJSONObject(i);

                                                // subdomain, protocol, startup, websitelink and
                                                // websitename are required; a missing key throws to
                                                // the outer catch, which leaves every setting
                                                // already written in place.
                                                int subDomain = linkSettings.getInt("subdomain");
                                                int websiteProtocol = linkSettings.getInt("protocol");
                                                int startUpLink = linkSettings.getInt("startup");
                                                String websitelink = linkSettings.getString("websitelink");
                                                String websitedisplayName = linkSettings.getString("websitename");
                                                String iconpath = "";
                                                if (linkSettings.has("iconpath")) {
                                                    iconpath = linkSettings.getString("iconpath");
                                                }
                                                WebsiteNames websiteNames = new WebsiteNames();
                                                // Protocol and subdomain are read as ints but stored
                                                // as strings on WebsiteNames.
                                                websiteNames.setWebsiteProtocol(String.valueOf(websiteProtocol));
                                                websiteNames.setSubdomain(String.valueOf(subDomain));
                                                websiteNames.setWebsiteDisplay(websitedisplayName);
                                                websiteNames.setWebsiteName(websitelink);
                                                websiteNames.setIconImagePath(iconpath);

                                                // The three per-link options are optional in the
                                                // file and default to 0 when absent.
                                                int locationSetting = 0;
                                                if (linkSettings.has("location_setting")) {
                                                    locationSetting = linkSettings.getInt("location_setting");
                                                }

                                                int audioVideoSetting = 0;
                                                if (linkSettings.has("audiovideo_setting")) {
                                                    audioVideoSetting = linkSettings.getInt("audiovideo_setting");
                                                }

                                                int incognitoMode = 0;
                                                if (linkSettings.has("incognito_mode")) {
                                                    incognitoMode = linkSettings.getInt("incognito_mode");
                                                }

                                                if (null != settingsDatabase) {
                                                    if (!settingsDatabase.isOpen()) {
                                                        settingsDatabase.open();
                                                    }
                                                    // The new website's row id links the link-settings
                                                    // row to it; the settings are inserted right after
                                                    // the website so the id is known.
                                                    int id = (int) settingsDatabase.insertWebsite(websiteNames);
                                                    settingsDatabase.insertLinkSettings(id, locationSetting, audioVideoSetting, incognitoMode);
                                                }
                                            }
                                        }

                                        // admin_password is required; it replaces the stored admin
                                        // password.
                                        String password = settingsjson.getString("admin_password");
                                        if (null != settingsDatabase) {
                                            if (!settingsDatabase.isOpen()) {
                                                settingsDatabase.open();
                                            }
                                            settingsDatabase.updatePassword(password);
                                        }

                                        // Each element writes the same preference keys, so when
                                        // the array has several entries the last one wins.
                                        JSONArray browserSettings = settingsjson.getJSONArray("browser_setting");
                                        for (int i = 0; i < browserSettings.length(); i++) {
                                            JSONObject jsonObject = browserSettings.getJSONObject(i);
                                            boolean single_url_mode = jsonObject.getBoolean("single_url_mode");
                                            boolean idle_page_time_out = jsonObject.getBoolean("idle_page_time_out");
                                            int timeout = jsonObject.getInt("timeout");
                                            boolean full_screen_mode = jsonObject.getBoolean("full_screen_mode");
                                            boolean always_hide_toolbar = jsonObject.getBoolean("always_hide_toolbar");
                                            boolean show_toolbar = jsonObject.getBoolean("show_toolbar");
                                            String orientation = jsonObject.getString("orientation");
                                            boolean screen_saver = jsonObject.getBoolean("screensaver");
                                            int screen_saver_timeout = jsonObject.getInt("screensaver_timeout");
                                            boolean home_icon = jsonObject.getBoolean("home_icon");
                                            boolean restart_app = jsonObject.getBoolean("restart_app");
                                            boolean clear_cookies = jsonObject.getBoolean("clear_cookies");
                                            boolean clear_forms = jsonObject.getBoolean("clear_forms");
                                            boolean reload_on_network = jsonObject.getBoolean("reload_on_network");
                                            int delayLoadStartup = jsonObject.getInt("delayed_load_on_startup");
                                            boolean enableBlacklist = jsonObject.getBoolean("enable_blacklist");
                                            String blackListUrls = jsonObject.getString("blacklisturls");

                                            AppUtils.saveBooleanSetting(appContext, "singleurlmode", single_url_mode);
                                            AppUtils.saveBooleanSetting(appContext, "IdlePageTimeOut", idle_page_time_out);
                                            AppUtils.applyIntSetting(appContext, "timeout", timeout);
                                            AppUtils.saveBooleanSetting(appContext, "fullscreenmode", full_screen_mode);
                                            AppUtils.saveBooleanSetting(appContext, "alwayshidetoolbar", always_hide_toolbar);
                                            AppUtils.saveBooleanSetting(appContext, "showtoolbaronswipedown", show_toolbar);
                                            AppUtils.saveStringSetting(appContext, "orientation", orientation);
                                            AppUtils.saveBooleanSetting(appContext, "screensaver", screen_saver);
                                            AppUtils.applyIntSetting(appContext, "screensaver_timeout", screen_saver_timeout);
                                            AppUtils.saveBooleanSetting(appContext, "homeicon", home_icon);
                                            AppUtils.saveBooleanSetting(appContext, "showrestartapp", restart_app);
                                            AppUtils.saveBooleanSetting(appContext, "clearcookies", clear_cookies);
                                            AppUtils.saveBooleanSetting(appContext, "clearforms", clear_forms);
                                            AppUtils.saveBooleanSetting(appContext, "reloadonnetworkconnect", reload_on_network);
                                            AppUtils.applyIntSetting(appContext, "delayed_load_on_startup", delayLoadStartup);
                                            AppUtils.saveBooleanSetting(appContext, "enableblacklist", enableBlacklist);
                                            AppUtils.saveStringSetting(appContext, "black_list_urls", blackListUrls);
                                            // optString returns an empty string for a missing key,
                                            // so the saved bookmark links change only when the
                                            // file holds a non-empty value; the key is read as
                                            // spelled.
                                            if (!jsonObject.optString("bookmarlisturls").isEmpty()) {
                                                AppUtils.saveStringSetting(appContext, "links", jsonObject.getString("bookmarlisturls"));
                                            }

                                        }

                                        // Peripheral toggles are stored under their display
                                        // labels, which serve as the preference keys.
                                        JSONArray peripheralSettings = settingsjson.getJSONArray("peripheral_settings");
                                        for (int i = 0; i < peripheralSettings.length(); i++) {
                                            JSONObject jsonObject = peripheralSettings.getJSONObject(i);
                                            boolean wifi = jsonObject.getBoolean("wifi");
                                            boolean bluetooth = jsonObject.getBoolean("bluetooth");
                                            boolean mobiledata = jsonObject.getBoolean("mobiledata");
                                            String[] peripheralArray = new String[]{"Wifi Setting", "Bluetooth Setting", "Mobile Data Setting"};
                                            AppUtils.saveBooleanSetting(appContext, peripheralArray[0], wifi);
                                            AppUtils.saveBooleanSetting(appContext, peripheralArray[1], bluetooth);
                                            AppUtils.saveBooleanSetting(appContext, peripheralArray[2], mobiledata);
                                        }

                                        // Both flags are required top-level booleans;
                                        // screen_timeout is also what onCreate reads to decide
                                        // whether to keep the screen on.
                                        boolean screenTimeout = settingsjson.getBoolean("use_system_screen_timeout");
                                        AppUtils.saveBooleanSetting(appContext, "screen_timeout", screenTimeout);
                                        boolean fullScreen = settingsjson.getBoolean("enable_full_screen");
                                        AppUtils.saveBooleanSetting(appContext, "enable_full_screen", fullScreen);


                                        // Optional: without the key, the current home screen
                                        // orientation is kept.
                                        if (settingsjson.has("homescreen_orientation")) {
                                            String orientation = settingsjson.getString("homescreen_orientation");
                                            AppUtils.saveStringSetting(appContext, "home_screen_orientation", orientation);
                                        }

                                        // The stored wallpaper values come from the array's first
                                        // element; an empty array leaves them unchanged.
                                        JSONArray homeScreenWallpaper = settingsjson.getJSONArray("homescreen_wallpaper");
                                        for (int i = 0; i < homeScreenWallpaper.length(); i++) {
                                            JSONObject jsonObject = homeScreenWallpaper.getJSONObject(0);
                                            String wallpaper = jsonObject.getString("systemWallpaper");
                                            String wallpaperPath = jsonObject.getString("path");
                                            String wallpaperPosition = jsonObject.getString("fillType");

                                            AppUtils.saveStringSetting(appContext, "select_setting", wallpaper);
                                            AppUtils.saveStringSetting(appContext, "image_path", wallpaperPath);
                                            AppUtils.saveStringSetting(appContext, "fill_type", wallpaperPosition);
                                        }


                                        // Branding is taken from the first entry of
                                        // branding_status. backgroundColor must be a color string
                                        // Color.parseColor accepts, such as "#FF0000", otherwise
                                        // the exception reaches the outer catch; the parsed int
                                        // becomes strPrimaryColor, which the dialogs above use.
                                        JSONObject brandingJson = settingsjson.getJSONArray("branding_status").getJSONObject(0);
                                        boolean status = brandingJson.getBoolean("status");
                                        String backgroundColor = brandingJson.getString("backgroundColor");
                                        String brandingText = brandingJson.getString("homeScreenTitle");

                                        AppUtils.saveBooleanSetting(appContext,"enable_brandng",status);
                                        AppUtils.saveStringSetting(appContext,"gobrowser_admin",brandingText);
                                        AppUtils.saveIntSetting(appContext,"strPrimaryColor",Color.parseColor(backgroundColor));

                                        // Both counts are required ints, stored under
                                        // setting_drawer and blocked_status.
                                        int drawerLimit = settingsjson.getInt("notification_drawer_limit");
                                        AppUtils.applyIntSetting(appContext,"setting_drawer",drawerLimit);
                                        int numberTaps = settingsjson.getInt("number_of_taps");
                                        AppUtils.applyIntSetting(appContext,"blocked_status",numberTaps);


                                        // The import ends by opening HomeActivity in a new task
                                        // and finishing the saved instance, so the user leaves
                                        // this screen with the imported settings in effect.
                                        Intent intent = new Intent(appContext, HomeActivity.class);
                                        setResult(Activity.RESULT_OK);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                        appContext.startActivity(intent);
                                        if (null != instance) {
                                            instance.finish();
                                        }


                                        break;
                                    // Status 4 delegates to ActivateAppActivity's expired-plan
                                    // dialog, shown over this activity.
                                    case 4:
                                        ActivateAppActivity activateAppActivity = new ActivateAppActivity();
                                        AlertDialog alertDialog = activateAppActivity.createSupportPlanExpiredDialog(ImportExportSettings.this, appContext);
                                        alertDialog.setCanceledOnTouchOutside(false);
                                        alertDialog.show();
                                        break;

                                    // Any other status, including 0 and 3, shows the server's
                                    // message as-is.
                                    default:
                                        Log.i(TAG, "Successfully Not inserted");
                                        SettingsActivity.showMessageDialog(responseBean.getMsg().toString(), appContext);
                                        break;
                                }
                            } else {
                                // With no parsed response the app is marked not activated before
                                // the failure message is shown.
                                Log.i(TAG, "Server response null");

                                AppUtils.applyIntSetting(appContext, "activation_status", 0);
                                SettingsActivity.showMessageDialog(getString(R.string.message_of_activation_fail_from_server_dialog), appContext);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            SettingsActivity.showMessageDialog(appContext.getString(R.string.something_went_wrong), appContext);
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Reopens the single-launch guard so the user can retry after a network
                        // error.
                        requestAllowed = true;
                        if (progressDialog.isShowing()) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        Log.i(TAG, "Server response null");

                        SettingsActivity.showMessageDialog(appContext.getString(R.string.something_went_wrong), appContext);

                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("activated_code", activationCode);
                params.put("os", mDeviceDetails.getMobileOsVersion());
                params.put("device_model", mDeviceDetails.getMobileModel());
                params.put("imei", mDeviceDetails.getImeiId());
                params.put("wifi_mac", mDeviceDetails.getMacId());
                params.put("ipaddress", mDeviceDetails.getIp());
                params.put("extra_info", mDeviceDetails.getEmailId());
                params.put("device_token",  mDeviceDetails.getDeviceToken());
                params.put("version_code", mDeviceDetails.getAppVersionCode());
                params.put("version_name", mDeviceDetails.getAppVersionName());

                params.put("product_type", "2");

                return params;
            }
        };

        // Created and shown before the request is queued, so the listeners always find a dialog to
        // dismiss.
        progressDialog = new ProgressDialog(appContext);
        progressDialog.setTitle(getString(R.string.import_from_file));
        progressDialog.setMessage(getString(R.string.activation_in_progress));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        RequestQueue requestQueue = Volley.newRequestQueue(appContext);
        // Arguments are the timeout in ms, the retry count and the backoff multiplier; with 0
        // retries the activation is sent once.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,0,1.0f));
        requestQueue.add(stringRequest);
        AppUtils.stopWhenFinished(requestQueue);

    }

    /**
     * Posts the current settings JSON with the stored activation code. On status 1 the returned
     * cloud ID is recorded in the cloud history and broadcast to open the QR screen; on status 0
     * the server message is shown.
     */
    public void exportToCloud(final JSONObject settingsJson) {

        final String activationCode = AppUtils.getStringSetting(appContext, "activation_code", "");

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                AppUtils.SERVER_URL + "app-cloud-settings/create",
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Any response reopens the single-launch guard that the QR export click
                        // closed.
                        requestAllowed = true;

                        if (progressDialog.isShowing()) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        try {

                            JSONObject responseJson = new JSONObject(response);

                            int status = responseJson.getInt("status");
                            String msg = responseJson.getString("message");
                            if (status == 1) {
                                String cloudId = responseJson.getString("cloud_id");
                                Log.i(TAG, "Successfully inserted");
                                if (null != settingsDatabase) {
                                    if (!settingsDatabase.isOpen()) {
                                        settingsDatabase.open();
                                    }
                                    // Stores the cloud ID in the history table with the value "1"
                                    // for this export.
                                    settingsDatabase.insertOrUpdateCloudHistory(cloudId, "1");
                                }

                                Intent intent = new Intent();
                                intent.putExtra("cloud_id", cloudId);
                                intent.setAction(gotoViewQrAction);
                                intent.setPackage(appContext.getPackageName());
                                // The receiver opens ActivityViewQRCloudID with this ID; the cloud
                                // ID dialog follows from onActivityResult.
                                appContext.sendBroadcast(intent);

                            } else if (responseJson.getInt("status") == 0) {
                                Log.i(TAG, "Successfully Not");
                                SettingsActivity.showMessageDialog(msg, appContext);

                            }

                        } catch (Exception e) {
                            // A response that cannot be parsed is only logged; the user sees no
                            // message, and any status other than 0 or 1 is ignored the same way.
                            e.printStackTrace();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestAllowed = true;
                        if (progressDialog.isShowing()) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        Log.i(TAG, "Server response null");
                        SettingsActivity.showMessageDialog(appContext.getString(R.string.something_went_wrong), appContext);

                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // The settings travel as one JSON string field; the device IMEI is sent as the
                // reference, and type "1" is sent with product_type "2".
                Map<String, String> params = new HashMap<String, String>();
                params.put("activation_code", activationCode);
                params.put("settings_file", settingsJson.toString());
                params.put("reference", AppUtils.getImei(appContext));
                params.put("type", "1");
                params.put("product_type", "2");

                return params;
            }
        };
        progressDialog = new ProgressDialog(appContext);
        progressDialog.setTitle(appContext.getString(R.string.export_settings_and_generate_cid));
        progressDialog.setMessage(appContext.getString(R.string.exporting_settings_to_cid_qr));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        RequestQueue requestQueue = Volley.newRequestQueue(appContext);
        // Volley's default timeout with 0 retries, so an export is never posted twice.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,0,1.0f));
        requestQueue.add(stringRequest);
        AppUtils.stopWhenFinished(requestQueue);

    }

    /**
     * Shown when saveSettings finds an existing file; Overwrite calls saveSettings again with
     * overwriting enabled, and Cancel leaves the file unchanged.
     */
    public void showOverwriteDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.file_already_exist))
                .setMessage(context.getString(R.string.overwrite_message))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.overwrite), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ImportExportSettings.this.saveSettings(true, context);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Builds, without showing, a dialog that displays all but the last three characters of the
     * code; the user must type those three. For example, "ABCD1234" shows "ABCD1" and expects
     * "234". The code must be at least three characters long, or substring throws.
     */
    public AlertDialog showActivationCodeDialog(final String activationCode, final JSONObject settingsJson) {
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View customView = inflater.inflate(R.layout.dialog_act_code_last_digits,
                (ViewGroup) findViewById(R.id.root));

        final EditText txtCode = customView.findViewById(R.id.edtTxtLastActCode);
        TextView txtActCode = customView.findViewById(R.id.txtActivationCode);
        // The user has to type the last three characters of the code
        String visiblePart = activationCode.substring(0, activationCode.length() - 3);
        final String lastCharacters = activationCode.substring(activationCode.length() - 3);
        txtActCode.setText(visiblePart);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.complete_activation_code));
        builder.setView(customView);
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String lastDigits = txtCode.getText().toString();
                        // Exact, case-sensitive match. On success, activation runs only if a
                        // connection is still available; on failure a toast is shown and a fresh
                        // dialog is built and shown, so the user can retry until they cancel.
                        if (lastDigits.equals(lastCharacters)) {
                            dialog.dismiss();
                            if (AppUtils.isInternetConnected(appContext)) {
                                ActivationStarter activationStarter = new ActivationStarter();
                                activationStarter.start(activationCode, settingsJson);
                            } else {
                                SettingsActivity.showMessageDialog(getString(R.string.message_of_activation_fail_from_server_dialog), appContext);

                            }
                        } else {
                            Toast.makeText(ImportExportSettings.this.getApplication(), getString(R.string.invalid_activation_code), Toast.LENGTH_SHORT).show();
                            AlertDialog alertDialog = showActivationCodeDialog(activationCode, settingsJson);
                            alertDialog.setCanceledOnTouchOutside(false);
                            alertDialog.show();
                        }
                    }
                });

        Log.i(TAG, "returning builder!");
        // The keyboard is forced open so the user can type the missing characters right away.
        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        );

        return alertDialog;
    }

    /**
     * Thin wrapper that runs activateDevice on the outer activity instance with the verified code
     * and the parsed settings.
     */
    private class ActivationStarter {
        public void start(String activationCode, JSONObject settingsjson) {
            activateDevice(activationCode, settingsjson);
        }
    }

    /**
     * Builds the settings JSON from the current stored settings and posts it through
     * exportToCloud.
     */
    private class CloudExportStarter {
        public void start() {
            JSONObject settingsJson = AppUtils.buildSettingsJson(appContext);
            exportToCloud(settingsJson);
        }
    }

    /**
     * Writes the current settings JSON to the settings file. Status 1 means saved; status 2 means
     * the file exists and overwriting was not enabled, so the overwrite dialog is shown; any other
     * status shows an error toast.
     */
    public void saveSettings(boolean enableOverwrite, Context context) {
        JSONObject settingsJson = AppUtils.buildSettingsJson(context);
        SettingsFile settingsFile = new SettingsFile();
        int status = settingsFile.writeSettingsFile(settingsJson.toString(), enableOverwrite);
        if (status == 1) {
            Toast.makeText(context, context.getString(R.string.settings_saved_successfully), Toast.LENGTH_SHORT).show();
        } else if (status == 2) {
            showOverwriteDialog(context);
        } else {
            Toast.makeText(context, context.getString(R.string.some_error_occurred), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 200) {

            if (resultCode == 201) {
                // The QR screen returns the cloud ID under the same extra key used to open it.
                String cloudId = data.getStringExtra(cloudIdExtra);
                Dialog cloudIdDialog = buildCloudIdDialog(appContext, cloudId);
                cloudIdDialog.show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the database, S3 client, static fields and receiver must be set up
        // before the fragment's clicks or any broadcast can use them.
        super.onCreate(savedInstanceState);

        // Keep the screen on unless the system screen timeout is used
        if(!AppUtils.getBooleanSetting(getApplicationContext(),"screen_timeout",false)){
            // The screen stays on unless the imported or saved setting chooses the system timeout.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Opening this screen always records user mode 1 and turns admin mode off.
        AppUtils.applyIntSetting(getApplicationContext(), "user_mode", 1);
        AppUtils.saveBooleanSetting(getApplicationContext(), "admin_mode", false);
        settingsDatabase = new DatabaseManager(this.getApplicationContext());
        settingsDatabase.open();
        ImportExportSettings.instance = this;
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Cognito credentials come from the configured identity pool in the same region that
        // initS3Client sets, and feed both the S3 client and TransferUtility.
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                getApplicationContext(),
                AppUtils.IDENTITY_POOL_ID, Regions.US_EAST_2);
        initS3Client(credentialsProvider);
        transferUtility = new TransferUtility(s3Client, getApplicationContext());

        actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTheme(AppUtils.APP_THEME_RES);
        statusBarHelper = new ThemeManager(this);
        ThemeManager.applyStatusBarColor(getWindow(), actionBar);
        setTitle(R.string.pref_title_import_export_setting);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // appContext and activity point to this instance from here on; the preference lookup
        // further down reads appContext, so it must come after this assignment.
        appContext = this;
        activity = this;
        getFragmentManager().beginTransaction().replace(android.R.id.content,
                new ImportExportPreferenceFragment()).commit();

        // ACTION_VIEW is also registered, but the receiver acts only on the two custom actions.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_VIEW);
        intentFilter.addAction(gotoViewQrAction);
        intentFilter.addAction(importFromStorageAction);
        // Not exported, so only this app's own broadcasts, which set their package, reach the
        // receiver; onDestroy unregisters it.
        registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        // Refreshed each time the activity is created, so upload keys use the currently stored
        // activation code and device identifiers.
        activationCode = "";
        deviceId = AppUtils.getWlanMacAddress();
        activationCode = AppUtils.getStringSetting(appContext, "activation_code", "");
        deviceSerial = AppUtils.getDeviceId(appContext);
        // Falls back to a fixed string so the upload key always has a serial segment.
        if (deviceSerial == null) {
            deviceSerial = "XXXXXXXXXXXXXXX";
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                Log.i(TAG, "Back Pressed");
                onBackPressed();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return true;
    }

    @Override
    public void onPause() {
        // Closes the database while the screen is not visible; onResume reopens it, and the
        // network callbacks reopen it if they run in between.
        super.onPause();
        if (settingsDatabase != null) {
            settingsDatabase.close();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    String activationCode = AppUtils.getStringSetting(appContext, "activation_code", "");

                    if (activationCode != null) {
                        if (!activationCode.trim().isEmpty()) {
                            saveSettings(false, appContext);
                        } else {

                            // Show an explanation to the user
                            SettingsActivity.showMessageDialog(appContext.getString(R.string.please_activate_app), appContext);
                        }
                    } else {
                        // Show an explanation to the user
                        SettingsActivity.showMessageDialog(appContext.getString(R.string.please_activate_app), appContext);
                    }

                } else {

                    // A denied write permission only produces a toast; the export is not retried.
                    Toast.makeText(getApplicationContext(), getString(R.string.required_permission_denied), Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 300: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    String settings = new SettingsFile().readSettingsFile();
                    Intent settingsBroadcast = new Intent();
                    settingsBroadcast.putExtra("settings_json", settings);
                    settingsBroadcast.setAction(importFromStorageAction);
                    settingsBroadcast.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(settingsBroadcast);

                } else {

                    // A denied read permission only produces a toast; nothing is imported.
                    Toast.makeText(getApplicationContext(), getString(R.string.required_permission_denied), Toast.LENGTH_LONG).show();
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (settingsDatabase != null) {
            if (!settingsDatabase.isOpen()) {
                settingsDatabase.open();
            }
        }
        FirebaseSettingsSync.getInstance().init(this);
    }
}
