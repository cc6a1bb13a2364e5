/*
 * Lets the user send this device's kiosk settings to a server, or pull them back, under a cloud
 * ID. The ID comes from typing, a QR scan or a tap on the local history list. The intent extra
 * "is_from_export" picks the mode, and the button label then steers onClick to exportCloudSettings
 * or importCloudSettings, each a single Volley POST. Export uploads the JSON from
 * AppUtils.buildSettingsJson and records the ID in history. Import fetches a settings object and
 * asks the user to complete its activation code, and only then does activateDevice register the
 * device and write every imported setting to preferences and the database before opening
 * HomeActivity. The isReady flag blocks repeated taps, and because onPause closes settingsDb, each
 * use of it outside onCreate reopens it first.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.iid.FirebaseInstanceId;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.elrenor.gobrowserkiosklockdown.adapter.HistoryAdapter;
import net.elrenor.gobrowserkiosklockdown.database.DatabaseManager;
import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.PreferenceStore;
import net.elrenor.gobrowserkiosklockdown.util.ThemeManager;
import net.elrenor.gobrowserkiosklockdown.pojo.DeviceDetails;
import net.elrenor.gobrowserkiosklockdown.pojo.EntitiesCloudHistory;
import net.elrenor.gobrowserkiosklockdown.pojo.ResponseBean;
import net.elrenor.gobrowserkiosklockdown.pojo.WebsiteNames;
import net.elrenor.gobrowserkiosklockdown.services.CheckExpireService;
import net.elrenor.gobrowserkiosklockdown.services.ExpService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Imports device settings from the cloud or exports them to the cloud by cloud ID.
 */
public class ActivityImportOrExportSettings extends AppCompatActivity implements View.OnClickListener {

    /**
     * Kept as a field so onResume can recolour the status bar against the same action bar after it
     * reapplies the theme.
     */
    ActionBar actionBar;
    Context context;
    /**
     * The one place every action reads the cloud ID from. It is filled by typing, by a tap on a
     * history row or by the scanner result, and the export and import success handlers read it
     * again when they save history.
     */
    EditText cloudIdInput;
    /**
     * The label of importExportButton, set in onCreate from isFromExport, is what onClick compares
     * to choose between exporting and importing.
     */
    Button importExportButton, scanQrButton, cancelButton, showQrButton;
    TextView titleText, clearHistoryText;
    /**
     * Request code for the scanner activity, matched in onActivityResult. The camera permission
     * request uses the separate literal 1002.
     */
    public static int REQUEST_CODE_SCAN = 1001;
    /**
     * Static handle to the most recently created instance, set in onCreate, so the success path of
     * activateDevice can finish this screen after it starts HomeActivity.
     */
    public static ActivityImportOrExportSettings instance;
    protected DatabaseManager settingsDb;
    /**
     * Static and reassigned in onCreate and in showActivationCodeDialog, so it holds the inflater
     * fetched by the latest of those calls.
     */
    public static LayoutInflater inflater;
    ThemeManager themeHelper;
    private static String TAG = "ExportSettings";
    /**
     * Filled in activateDevice only when the stored device details carry no token. It is left
     * empty when Firebase returns none.
     */
    String deviceToken = "";
    /**
     * After loadHistory runs, holds the last entry added. Because rows are read backwards, that
     * entry is the first row in cursor order.
     */
    EntitiesCloudHistory lastHistory;
    /**
     * Guard against repeated taps. Export, Scan QR and Show QR set it to false before they start.
     * The export callbacks and the import error path set it back to true, and onResume resets it
     * when the user returns from another screen.
     */
    boolean isReady = true;
    /**
     * True means export mode, false means import mode. It is read once from the launching intent
     * in onCreate.
     */
    boolean isFromExport = false;
    private HistoryAdapter historyAdapter;
    /**
     * Backing list for the history adapter. onCreate replaces it with the list from loadHistory,
     * and clearing the history empties it in place.
     */
    private ArrayList<EntitiesCloudHistory> historyItems = new ArrayList<>();
    RecyclerView historyList;



    /**
     * Wires the views, opens the database for the history list and sets the screen up for export
     * or import according to the launching intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_settings);

        context = this;
        instance = this;

        // A missing extra defaults to false, so the screen opens in import mode.
        isFromExport = getIntent().getBooleanExtra("is_from_export", false);

        // Opened here so loadHistory at the end of onCreate can read the cloud history. onPause
        // closes it and onResume reopens it.
        settingsDb = new DatabaseManager(getApplicationContext());
        settingsDb.open();

        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        /**
         * Keep the screen on unless the system screen timeout is used
         */
        boolean screenTimeout = AppUtils.getBooleanSetting(getApplicationContext(), "screen_timeout", false);
        // When "screen_timeout" is true the system timeout applies. The keep-screen-on flag is
        // added only when that setting is false or was never saved, since the default is false.
        if(!screenTimeout){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Each time this screen opens it stores user mode 1 and clears the admin flag.
        AppUtils.saveIntSetting(getApplicationContext(), "user_mode", 1);
        AppUtils.saveBooleanSetting(getApplicationContext(), "admin_mode", false);


        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The app theme is applied and the status bar is coloured against the action bar. onResume
        // repeats both steps.
        setTheme(AppUtils.APP_THEME_RES);
        themeHelper = new ThemeManager(this);
        ThemeManager.applyStatusBarColor(getWindow(), actionBar);

        cloudIdInput = findViewById(R.id.edtTxtCloudID);
        titleText = findViewById(R.id.txtTitle);
        clearHistoryText = findViewById(R.id.txtClearHistory);

        // Underlines the whole clear-history label, from index 0 to its length, so it reads as a
        // link. Taps reach onClick through the listener set below.
        SpannableString content = new SpannableString(getString(R.string.clear_history));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

        clearHistoryText.setText(content);

        historyList = findViewById(R.id.listHistory);

        importExportButton = findViewById(R.id.btnImportExport);
        scanQrButton = findViewById(R.id.btnScanQR);
        showQrButton = findViewById(R.id.btnShowQR);
        cancelButton = findViewById(R.id.btnCancel);

          /* attach the listener to the buttons */
        importExportButton.setOnClickListener(this);
        scanQrButton.setOnClickListener(this);
        showQrButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        clearHistoryText.setOnClickListener(this);

        // These labels also mark the mode. onClick compares the button text with the exact strings
        // "Export" and "Import", so changing these literals means changing those checks as well.
        if(isFromExport){
            titleText.setText("Export Settings");
            importExportButton.setText("Export");
        }else{
            titleText.setText("Import Settings");
            importExportButton.setText("Import");
        }

        // A first adapter over the still-empty list gives the RecyclerView an adapter at once. It
        // is replaced below after the history is loaded.
        historyAdapter = new HistoryAdapter(historyItems);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        historyList.setLayoutManager(layoutManager);
        historyList.setItemAnimator(new DefaultItemAnimator());
        historyList.setAdapter(historyAdapter);

        // loadHistory returns a new list, so historyItems is reassigned before the clickable
        // adapter is built over it. The click callback indexes the same list by position and
        // copies that row's cloud ID into the input field, ready for either action.
        historyItems = loadHistory();
        historyAdapter = new HistoryAdapter(context, historyItems, new ColorClickListener() {
            @Override
            public void onColorClick(View v, int position) {
                String cloudID =  historyItems.get(position).getCloudId();
                cloudIdInput.setText(cloudID);
            }
        });
        historyList.setAdapter(historyAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The app comes back here from the scanner or the QR screen, and this is what re-arms the
        // isReady guard those buttons cleared.
        isReady = true;
        setTheme(AppUtils.APP_THEME_RES);
        themeHelper = new ThemeManager(this);
        ThemeManager.applyStatusBarColor(getWindow(), actionBar);

        // Reopens the database that onPause closed, so later clicks and callbacks find it open.
        if(settingsDb != null){
            if (!settingsDb.isOpen()) {
                    settingsDb.open();
            }
        }

        // Firebase settings sync is initialised again with this activity on each resume.
        FirebaseSettingsSync.getInstance().init(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The field is filled only after a successful scanner return that carries data. A
        // cancelled scan keeps the current text. A missing "cloud_id" extra gives null, which
        // setText shows as an empty field.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_SCAN) {
                if (data != null) {
                    String cloudId = data.getStringExtra("cloud_id");
                    cloudIdInput.setText(cloudId);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here and sent to onBackPressed, so the default key handling
        // never sees it. All other keys follow the normal path.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i(TAG, "Back Pressed");
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The home (up) arrow acts as back. Every menu item, handled or not, reports true.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the reopen in onResume. A network callback that arrives while the activity is
        // paused reopens the database itself before writing to it.
        if (settingsDb != null) {
            settingsDb.close();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches each tap by view ID. The import/export, scan and show-QR branches check their
        // preconditions (a non-empty trimmed ID, a network connection, camera permission) before
        // anything starts.
        switch (v.getId()) {
            case R.id.btnImportExport: {
                // Export branch. The ID is trimmed and an empty one is rejected with a toast.
                // Without a connection the server-failure message is shown. Once the first tap
                // sets isReady to false, further taps do nothing until a callback sets it back.
                if (importExportButton.getText().toString().equals("Export")) {
                    String cloudId = cloudIdInput.getText().toString().trim();
                    if (!cloudId.trim().isEmpty()) {
                        if (AppUtils.isInternetConnected(context)) {
                            if (isReady) {
                                isReady = false;
                                exportCloudSettings(cloudId);
                            }
                        } else {
                            SettingsActivity.showMessageDialog(getString(R.string.message_of_activation_fail_from_server_dialog), context);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.enter_cid_or_select), Toast.LENGTH_LONG).show();
                    }
                } else if (importExportButton.getText().toString().equals("Import")) {
                    String cloudId = cloudIdInput.getText().toString().trim();
                    if (!cloudId.trim().isEmpty()) {
                        if (AppUtils.isInternetConnected(context)) {
                            importCloudSettings(cloudId);
                        } else {
                            SettingsActivity.showMessageDialog(getString(R.string.message_of_activation_fail_from_server_dialog), context);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.enter_cid_or_select), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.btnScanQR: {
                // Camera permission flow. If permission is missing, the app's rationale dialog is
                // shown when the system says one is due. Otherwise the permission is requested
                // directly under code 1002, and the answer arrives in onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        androidx.appcompat.app.AlertDialog.Builder builder = createCameraPermissionDialog(this);
                        builder.show();
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1002);
                    }
                } else {
                    // With permission already held, the scanner opens for a result under
                    // REQUEST_CODE_SCAN. isReady stays false until onResume runs on the way back.
                    if (isReady) {
                        isReady = false;
                        Intent intent = new Intent(this, ScannerActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_SCAN);
                    }
                }
                break;
            }
            case R.id.btnShowQR: {
                // Show QR needs a non-empty ID and a connection, like export. It passes the
                // trimmed ID, with false for the QR-source extra, to ActivityViewQRCloudID.
                String cloudId = cloudIdInput.getText().toString().trim();
                if (!cloudId.trim().isEmpty()) {
                    if (AppUtils.isInternetConnected(context)) {
                        if (isReady) {
                            isReady = false;
                            Intent intent = new Intent(this, ActivityViewQRCloudID.class);
                            intent.putExtra(ImportExportSettings.cloudIdExtra, cloudId);
                            intent.putExtra(ImportExportSettings.isFromCidQrExtra, false);
                            startActivity(intent);
                        }
                    } else {
                        SettingsActivity.showMessageDialog(getString(R.string.message_of_activation_fail_from_server_dialog), context);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.enter_cid_or_select), Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.btnCancel: {
                // Cancel closes this screen without touching settings or history.
                finish();
                break;
            }
            case R.id.txtClearHistory: {
                // Clearing is offered only when the in-memory list has rows. With nothing loaded,
                // a toast says no data was found.
                if(historyItems != null && historyItems.size() > 0){
                    showClearHistoryDialog(context);
                }else{
                    Toast.makeText(context, getString(R.string.no_any_data_found), Toast.LENGTH_LONG).show();
                }
                break;
            }

        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // A grant for the camera request (from onClick or from the rationale dialog) opens the
            // scanner at once. A denial, or an empty result array from a cancelled request, shows
            // a toast instead.
            case 1002: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, ScannerActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_SCAN);
                } else {
                    Toast.makeText(this, getString(R.string.required_permission_denied), Toast.LENGTH_SHORT).show();
                }
            }
        }
        // The superclass call runs for every request code, after this class has handled 1002.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns the builder without showing it, so the caller decides when to show it. Its OK button
     * dismisses the dialog and sends the same 1002 camera request.
     */
    public androidx.appcompat.app.AlertDialog.Builder createCameraPermissionDialog(Context context) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.camera_permission));
        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions(ActivityImportOrExportSettings.this, new String[]{Manifest.permission.CAMERA}, 1002);
                    }
                });
        return builder;
    }


    /**
     * Posts the cloud ID with type 2 to the import endpoint. On status 1 it records the ID in
     * history and opens the activation-code prompt for the returned settings. Nothing is applied
     * to the device until activateDevice succeeds.
     */
    public void importCloudSettings(final String cloudId) {
        try {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(getString(R.string.pref_title_import_cloud));
            progressDialog.setMessage(getString(R.string.importing_settings));
            // A non-cancellable, indeterminate progress dialog. Each callback dismisses it inside
            // its own try, because dismissing can throw when the window has already gone.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            String url = AppUtils.SERVER_URL + "app-cloud-settings/import";
            Request<String> strReq = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        if (progressDialog.isShowing()) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // A body that is not JSON, or that lacks status, message, settings_file or
                        // activation_code, throws into the catch below, which shows the generic
                        // error dialog.
                        JSONObject jsonObject = new JSONObject(response);
                        Log.i(TAG, jsonObject.optInt("status") + "Status");
                        int status = jsonObject.getInt("status");
                        String msg = jsonObject.getString("message");

                        // Only status 1 continues. Any other status shows the server's own
                        // message.
                        if (status == 1) {
                            Log.i(TAG, "Successfully inserted");
                            if (settingsDb != null) {
                                if (!settingsDb.isOpen()) {
                                    settingsDb.open();
                                }
                                // History type "2" marks an import, the same value as the type
                                // field sent in the request. The export path records "1".
                                settingsDb.insertOrUpdateCloudHistory(cloudIdInput.getText().toString(), "2");
                            }
                            // The settings object travels with the prompt and reaches
                            // activateDevice unchanged once the user types the right final
                            // characters.
                            JSONObject settingsObject = jsonObject.getJSONObject("settings_file");

                            String activationCode = settingsObject.getString("activation_code");
                            // A code that is empty or only whitespace cannot be completed, so a
                            // not-found message is shown instead of the prompt.
                            if (activationCode != null) {
                                if (!activationCode.trim().isEmpty()) {
                                    AlertDialog dialog = showActivationCodeDialog(activationCode, settingsObject);
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.show();
                                } else {
                                    SettingsActivity.showMessageDialog(context.getString(R.string.activation_code_not_found), context);
                                }
                            } else {
                                SettingsActivity.showMessageDialog(context.getString(R.string.activation_code_not_found), context);
                            }

                        } else {
                            Log.i(TAG, "Successfully Not");
                            SettingsActivity.showMessageDialog(msg, context);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        SettingsActivity.showMessageDialog(getString(R.string.something_went_wrong), context);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network or HTTP error re-arms isReady, closes the progress dialog and
                    // shows the generic error.
                    isReady = true;
                    if (progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    SettingsActivity.showMessageDialog(getString(R.string.something_went_wrong), context);
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Form fields of the request. Type 2 selects import. The value "2" for
                    // product_type is sent by all three requests in this class.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("cloud_id", cloudId);
                    params.put("type", "2");
                    params.put("product_type", "2");
                    return params;
                }
            };
            // A new request queue is created for each call. The retry policy keeps Volley's
            // default timeout but allows zero retries, so one timeout goes straight to the error
            // listener.
            RequestQueue requestQueue = Volley.newRequestQueue(this);
            strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 1.0F));
            requestQueue.add(strReq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a snapshot of the current settings with AppUtils.buildSettingsJson before the request
     * is built, then posts it under the cloud ID with type 1. Settings changed after the tap are
     * not included.
     */
    public void exportCloudSettings(final String cloudId) {
        try {
            AppUtils.getStringSetting(getApplicationContext(), "activation_code", "");
            // If building the JSON throws, nothing is shown and the catch at the end resets
            // isReady.
            JSONObject settingsObject = AppUtils.buildSettingsJson(context);
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(getString(R.string.pref_title_export_cloud));
            progressDialog.setMessage(getString(R.string.exporting_your_device_settngs));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            String url = AppUtils.SERVER_URL + "app-cloud-settings/update";
            Request<String> strReq = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // isReady is reset before anything else, so every response, including one that
                    // fails to parse, allows the next export.
                    isReady = true;
                    try {
                        if (progressDialog.isShowing()) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        JSONObject jsonObject = new JSONObject(response);
                        Log.i(TAG, jsonObject.toString() + "Status");
                        int status = jsonObject.getInt("status");
                        String msg = jsonObject.getString("message");

                        // Status 1 records the ID as an export and shows the dialog that can copy
                        // the ID. Status 0 shows the server message. Any other status, or a parse
                        // failure caught below, only closes the progress dialog.
                        if (status == 1) {
                            Log.i(TAG, "Successfully inserted");
                            if (settingsDb != null) {
                                if (!settingsDb.isOpen()) {
                                    settingsDb.open();
                                }
                                settingsDb.insertOrUpdateCloudHistory(cloudIdInput.getText().toString(), "1");
                            }

                            // The dialog shows the field's untrimmed text, which may differ from
                            // the trimmed cloudId that was sent.
                            Dialog dialog = createCloudIdDialog(context, cloudIdInput.getText().toString());
                            dialog.show();

                        } else if (jsonObject.getInt("status") == 0) {
                            Log.i(TAG, "Successfully Not");
                            SettingsActivity.showMessageDialog(msg, context);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    isReady = true;
                    if (progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Log.i(TAG, "Server response null");
                    SettingsActivity.showMessageDialog(getString(R.string.something_went_wrong), context);
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("cloud_id", cloudId);
                    // The whole settings JSON goes as one string field. settingsObject is captured
                    // from the enclosing method, so it has to stay effectively final.
                    params.put("settings_file", settingsObject.toString());
                    params.put("type", "1");
                    params.put("product_type", "2");
                    return params;
                }
            };
            RequestQueue requestQueue = Volley.newRequestQueue(this);
            strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 1.0F));
            requestQueue.add(strReq);
        } catch (Exception e) {
            e.printStackTrace();
            isReady = true;
        }
    }

    /**
     * Builds a non-cancellable dialog with no title over a transparent window background, so the
     * custom layout supplies its own shape. Only its two buttons close it.
     */
    public Dialog createCloudIdDialog(Context context, final String cloudId) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.custom_cloud_id_dialog);

        TextView titleTextView = dialog.findViewById(R.id.txtTitle);
        TextView messageTextView = dialog.findViewById(R.id.txtMessage);
        TextView cloudIdTextView = dialog.findViewById(R.id.txtCloudId);

        Button redButton = dialog.findViewById(R.id.btn_red);
        Button cancelButton = dialog.findViewById(R.id.btn_grey);

        // A stored branding colour tints the title and the main button, where 0 means no colour
        // was saved. Without one, a fixed fallback colour is used. activateDevice writes this key
        // from the imported branding background.
        int primaryColor = AppUtils.getIntSetting(context, "strPrimaryColor", 0);
        if (primaryColor != 0) {
            titleTextView.setBackgroundColor(primaryColor);
            redButton.setBackgroundColor(primaryColor);
        } else {
            titleTextView.setBackgroundColor(Color.parseColor("#125688"));
            redButton.setBackgroundColor(Color.parseColor("#125688"));
        }

        titleTextView.setText(getString(R.string.pref_title_export_cloud));
        messageTextView.setText(getString(R.string.settings_exported_to_cloud));
        // The visible text carries a "Cloud ID: " prefix. The clipboard receives only the bare ID.
        cloudIdTextView.setText("Cloud ID: " + cloudId);
        redButton.setText(getString(R.string.copy_to_clip_board));
        cancelButton.setText(getString(R.string.cancel));

        // The dialog is dismissed first, then the bare cloud ID is put on the clipboard as plain
        // text.
        redButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", cloudId);
                clipboard.setPrimaryClip(clip);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Splits the code so that all but the last three characters are shown and the user must type
     * those three. For example, "ABCD1234" shows "ABCD1" and expects "234". A code shorter than
     * three characters makes substring throw, and the catch in the import callback turns that into
     * the generic error dialog.
     */
    public AlertDialog showActivationCodeDialog(final String activationCode, final JSONObject settingsObject) {

        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_act_code_last_digits, (ViewGroup) findViewById(R.id.root));
        final EditText inputText = layout.findViewById(R.id.edtTxtLastActCode);
        final TextView txtActCode = layout.findViewById(R.id.txtActivationCode);
        final int charCount = 3;
        final String actCode = activationCode.substring(0, activationCode.length() - charCount);
        final String lastCharacters = activationCode.substring(activationCode.length() - charCount);
        txtActCode.setText(actCode);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.complete_activation_code));
        builder.setView(layout);
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }
        );
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The comparison is exact and case-sensitive, with no trimming. Only a
                        // match moves on to activation, and only when a network connection is
                        // present.
                        if (inputText.getText().toString().equals(lastCharacters)) {
                            dialog.dismiss();
                            if (AppUtils.isInternetConnected(context)) {
                                activateDevice(settingsObject, activationCode);
                            } else {
                                SettingsActivity.showMessageDialog(getString(R.string.message_of_activation_fail_from_server_dialog), context);
                            }
                        } else {
                            Toast.makeText(getApplication(), getString(R.string.invalid_activation_code), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        Log.i(TAG, "returning builder!");
        final AlertDialog dialog = builder.create();
        // The soft keyboard is asked to show as soon as the dialog appears, so the user can type
        // the missing characters straight away.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return dialog;
    }


    /**
     * Registers the device with the completed activation code. On success it stores the activation
     * state, stops or starts the expiry services and applies the imported settings object piece by
     * piece to the database and preferences, then opens HomeActivity.
     */
    public void activateDevice(final JSONObject object, final String activatedCode) {
        DeviceDetails deviceDetails = AppUtils.getDeviceDetails(context);
        try {

            // A Firebase token is fetched only when the device details have none. A null or empty
            // token is saved as an empty string and the details keep their empty value. A real
            // token is saved and copied into the details before the request is built.
            if (deviceDetails.getDeviceToken().isEmpty()) {
                FirebaseInstanceId firebaseToken = FirebaseInstanceId.getInstance();
                deviceToken = firebaseToken.getToken();
                if (TextUtils.isEmpty(deviceToken)) {
                    deviceToken = "";
                    AppUtils.saveStringSetting(getApplicationContext(), "device_token", "");
                } else {
                    AppUtils.saveStringSetting(getApplicationContext(), "device_token", deviceToken);
                    deviceDetails.setDeviceToken(deviceToken);
                }
            }

            final ProgressDialog progressDialog;
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(getString(R.string.pref_title_import_file));
            progressDialog.setMessage(getString(R.string.activation_in_progress));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            String url = AppUtils.SERVER_URL + "realtime_activated_device.php";
            // A final copy lets the anonymous request subclass read the device details inside
            // getParams.
            final DeviceDetails finalDeviceDetails = deviceDetails;
            Request<String> strReq = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        Gson gson = new Gson();
                        // Gson maps the body onto ResponseBean. An empty body yields null, which
                        // the else branch treats as a failed activation. Malformed JSON throws,
                        // and the outer catch only logs it.
                        ResponseBean responseBean = gson.fromJson(response, ResponseBean.class);
                        if (responseBean != null) {
                            Log.i(TAG, responseBean.getStatus() + "Status");

                            // Status 1 and status 2 run the same activation and import steps.
                            // Status 4 shows the support-plan-expired dialog. Any other status
                            // shows the server's message.
                            switch (responseBean.getStatus()) {
                                case 1:
                                    // Activation state is written first, so it stays saved even if
                                    // applying the imported settings later throws partway through.
                                    AppUtils.saveIntSetting(getApplicationContext(), "activation_status", 1);
                                    AppUtils.saveStringSetting(getApplicationContext(), "upgrade_status", "1");
                                    AppUtils.saveStringSetting(getApplicationContext(), "activation_code", activatedCode);

                                    FirebaseSettingsSync.getInstance().initFromActivationCode();
                                    HomeActivity.sendDeviceDetails(getApplicationContext());

                                    AppUtils.saveStringSetting(getApplicationContext(), "activation_expire_date", responseBean.getExpDate());
                                    AppUtils.saveIntSetting(getApplicationContext(), "activation_trail_status", responseBean.getIsTrial());
                                    AppUtils.saveBooleanSetting(getApplicationContext(), "suport_plan_expire", false);

                                    // The server message may contain HTML, so Html.fromHtml
                                    // renders it into the toast.
                                    Spanned spanned = Html.fromHtml(responseBean.getMsg());
                                    Toast.makeText(getApplicationContext(), spanned, Toast.LENGTH_LONG).show();
                                    // CheckExpireService is stopped if it is running, before the
                                    // expiry check below decides whether ExpService starts.
                                    if (isServiceRunning(CheckExpireService.class)) {
                                        Intent serviceIntent = new Intent(getBaseContext(), CheckExpireService.class);
                                        stopService(serviceIntent);
                                    }

                                    try {
                                        // The expiry date is read back from the preference just
                                        // written and parsed as epoch milliseconds. A stored value
                                        // below System.currentTimeMillis() sets upgrade_status
                                        // back to "0" and starts no service, while a later value
                                        // starts ExpService. A non-numeric value throws
                                        // NumberFormatException, which is caught here so the
                                        // import continues.
                                        String strDateTemp = AppUtils.getStringSetting(getApplicationContext(), "activation_expire_date", "");
                                        if (strDateTemp != null) {
                                            if (!strDateTemp.trim().isEmpty()) {
                                                Long strDate = Long.valueOf(strDateTemp);
                                                //Check If activation code is expired or not.
                                                if (strDate < System.currentTimeMillis()) {
                                                    AppUtils.saveStringSetting(getApplicationContext(), "upgrade_status", "0");
                                                } else {
                                                    // When is_subscribe is 1, device details are sent
                                                    // once more, on top of the send made right after
                                                    // activation. An empty or missing date takes the
                                                    // same send and skips the expiry service.
                                                    if (responseBean.getIs_subscribe() == 1) {
                                                        HomeActivity.sendDeviceDetails(getApplicationContext());
                                                    }
                                                    //Start checking the activation expiry.
                                                    Intent serviceIntent = new Intent(getApplicationContext(), ExpService.class);
                                                    startService(serviceIntent);
                                                }
                                            } else {
                                                if (responseBean.getIs_subscribe() == 1) {
                                                    HomeActivity.sendDeviceDetails(getApplicationContext());
                                                }
                                            }
                                        } else {
                                            if (responseBean.getIs_subscribe() == 1) {
                                                HomeActivity.sendDeviceDetails(getApplicationContext());
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // The activation-code flag is set for later screens. finish()
                                    // only schedules closing, so everything below still runs on
                                    // the main thread before the activity goes away.
                                    PreferenceStore.getInstance(getApplicationContext()).setActByCode(true);
                                    finish();

                                    // When allowed_websites is present, the website and
                                    // link-setting tables are emptied and rebuilt from it. When it
                                    // is absent, both tables keep their current rows.
                                    if (object.has("allowed_websites")) {

                                        JSONArray jsonArray = object.getJSONArray("allowed_websites");
                                        if (settingsDb != null) {
                                            if (!settingsDb.isOpen()) {
                                                settingsDb.open();
                                            }
                                            settingsDb.deleteAllWebsites();
                                            settingsDb.deleteAllLinkSettings();
                                        }
                                        for (int j = 0; j < jsonArray.length(); j++) {

                                            JSONObject sdkName = jsonArray.getJSONObject(j);
                                            // subdomain, protocol, startup, websitelink and
                                            // websitename are required. A missing one throws, the
                                            // outer catch stops the rest of the import, and
                                            // earlier writes stay in place.
                                            int subDomain = sdkName.getInt("subdomain");
                                            int protocol = sdkName.getInt("protocol");
                                            int startUp = sdkName.getInt("startup");
                                            String webLink = sdkName.getString("websitelink");
                                            String webName = sdkName.getString("websitename");
                                            String webIcon = "";
                                            if (sdkName.has("iconpath")) {
                                                webIcon = sdkName.getString("iconpath");
                                            }

                                            WebsiteNames sdkNames = new WebsiteNames();
                                            sdkNames.setWebsiteProtocol(String.valueOf(protocol));
                                            sdkNames.setSubdomain(String.valueOf(subDomain));
                                            sdkNames.setWebsiteDisplay(webName);
                                            sdkNames.setWebsiteName(webLink);
                                            sdkNames.setIconImagePath(webIcon);

                                            // Per-site location, audio/video and incognito options
                                            // default to 0 when their keys are absent.
                                            int location = 0;
                                            int audioVideo = 0;
                                            int isIncognito = 0;
                                            if (sdkName.has("location_setting")) {
                                                location = sdkName.getInt("location_setting");
                                            }
                                            if (sdkName.has("audiovideo_setting")) {
                                                audioVideo = sdkName.getInt("audiovideo_setting");
                                            }
                                            if (sdkName.has("incognito_mode")) {
                                                isIncognito = sdkName.getInt("incognito_mode");
                                            }

                                            long websiteId = 0;
                                            if (settingsDb != null) {
                                                if (!settingsDb.isOpen()) {
                                                    settingsDb.open();
                                                }
                                                // The row ID returned by insertWebsite links the
                                                // per-site settings row to it. It is narrowed to int
                                                // for insertLinkSettings.
                                                websiteId = settingsDb.insertWebsite(sdkNames);
                                                settingsDb.insertLinkSettings((int) websiteId, location, audioVideo, isIncognito);
                                            }
                                        }
                                    }

                                    // admin_password is required, and its value replaces the
                                    // stored admin password.
                                    String adminPassword = object.getString("admin_password");

                                    if (settingsDb != null) {
                                        if (!settingsDb.isOpen()) {
                                            settingsDb.open();
                                        }
                                        settingsDb.updatePassword(adminPassword);
                                    }

                                    JSONArray settingsArray = object.getJSONArray("browser_setting");

                                    // Every entry in browser_setting writes to the same preference
                                    // keys, so with several entries the values of the last one
                                    // remain. An empty array leaves them unchanged.
                                    for (int j = 0; j < settingsArray.length(); j++) {

                                        JSONObject browserObject = settingsArray.getJSONObject(j);
                                        boolean singleUrlMode = browserObject.getBoolean("single_url_mode");
                                        boolean idlePageTimeOut = browserObject.getBoolean("idle_page_time_out");
                                        int timeOut = browserObject.getInt("timeout");
                                        boolean fullScreenMode = browserObject.getBoolean("full_screen_mode");
                                        boolean alwaysHideToolbar = browserObject.getBoolean("always_hide_toolbar");
                                        boolean showToolBarOnSwipeDown = browserObject.getBoolean("show_toolbar");
                                        String orientation = browserObject.getString("orientation");
                                        boolean screenSaver = browserObject.getBoolean("screensaver");
                                        int screenSaverTimeOut = browserObject.getInt("screensaver_timeout");
                                        boolean showHomeIcon = browserObject.getBoolean("home_icon");
                                        boolean showRestartButton = browserObject.getBoolean("restart_app");
                                        boolean clearCookies = browserObject.getBoolean("clear_cookies");
                                        boolean clearForms = browserObject.getBoolean("clear_forms");
                                        boolean reloadOnNetworkConnected = browserObject.getBoolean("reload_on_network");
                                        int delayedLoad = browserObject.getInt("delayed_load_on_startup");
                                        boolean enableBlackList = browserObject.getBoolean("enable_blacklist");
                                        String blackListUrlText = browserObject.getString("blacklisturls");

                                        AppUtils.saveBooleanSetting(context, "singleurlmode", singleUrlMode);
                                        AppUtils.saveBooleanSetting(context, "IdlePageTimeOut", idlePageTimeOut);
                                        AppUtils.saveIntSetting(context, "timeout", timeOut);
                                        AppUtils.saveBooleanSetting(context, "fullscreenmode", fullScreenMode);
                                        AppUtils.saveBooleanSetting(context, "alwayshidetoolbar", alwaysHideToolbar);
                                        AppUtils.saveBooleanSetting(context, "showtoolbaronswipedown", showToolBarOnSwipeDown);
                                        AppUtils.saveStringSetting(context, "orientation", orientation);
                                        AppUtils.saveBooleanSetting(context, "screensaver", screenSaver);
                                        AppUtils.saveIntSetting(context, "screensaver_timeout", screenSaverTimeOut);
                                        AppUtils.saveBooleanSetting(context, "homeicon", showHomeIcon);
                                        AppUtils.saveBooleanSetting(context, "showrestartapp", showRestartButton);
                                        AppUtils.saveBooleanSetting(context, "clearcookies", clearCookies);
                                        AppUtils.saveBooleanSetting(context, "clearforms", clearForms);
                                        AppUtils.saveBooleanSetting(context, "reloadonnetworkconnect", reloadOnNetworkConnected);
                                        AppUtils.saveIntSetting(context, "delayed_load_on_startup", delayedLoad);
                                        AppUtils.saveBooleanSetting(context, "enableblacklist", enableBlackList);
                                        AppUtils.saveStringSetting(context, "black_list_urls", blackListUrlText);
                                        // Bookmarks are overwritten only when bookmarlisturls is
                                        // present and not empty. optString returns an empty string
                                        // for a missing key, so the previous "links" value is
                                        // kept.
                                        if (!browserObject.optString("bookmarlisturls").isEmpty()) {
                                            AppUtils.saveStringSetting(context, "links", browserObject.getString("bookmarlisturls"));
                                        }
                                    }


                                    JSONArray settingsPeriferalArray = object.getJSONArray("peripheral_settings");

                                    for (int j = 0; j < settingsPeriferalArray.length(); j++) {
                                        JSONObject browserPeriferalObject = settingsPeriferalArray.getJSONObject(j);
                                        boolean wifi = browserPeriferalObject.getBoolean("wifi");
                                        boolean bluetooth = browserPeriferalObject.getBoolean("bluetooth");
                                        boolean mobileData = browserPeriferalObject.getBoolean("mobiledata");

                                        // The peripheral toggles are stored under these fixed
                                        // strings, which serve as preference keys.
                                        String[] permissions = new String[]{
                                                "Wifi Setting",
                                                "Bluetooth Setting",
                                                "Mobile Data Setting"
                                        };

                                        AppUtils.saveBooleanSetting(context, permissions[0], wifi);
                                        AppUtils.saveBooleanSetting(context, permissions[1], bluetooth);
                                        AppUtils.saveBooleanSetting(context, permissions[2], mobileData);
                                    }


                                    // "screen_timeout" is the key onCreate reads to decide whether
                                    // to keep the screen on, so the imported value takes effect
                                    // the next time an activity reads it.
                                    boolean systemTimeOut = object.getBoolean("use_system_screen_timeout");
                                    AppUtils.saveBooleanSetting(context, "screen_timeout", systemTimeOut);

                                    boolean fullScreenMode = object.getBoolean("enable_full_screen");
                                    AppUtils.saveBooleanSetting(context, "enable_full_screen", fullScreenMode);

                                    // The home-screen orientation is optional. Without it, the
                                    // stored value is left as it was.
                                    if (object.has("homescreen_orientation")) {
                                        String isOrientation = object.getString("homescreen_orientation");
                                        AppUtils.saveStringSetting(context, "home_screen_orientation", isOrientation);
                                    }

                                    // homescreen_wallpaper is required. An empty array leaves the
                                    // three wallpaper keys untouched.
                                    JSONArray wallpaper = object.getJSONArray("homescreen_wallpaper");

                                    for (int j = 0; j < wallpaper.length(); j++) {

                                        JSONObject wallPaperObject = wallpaper.getJSONObject(0);
                                        String selectWallPaper = wallPaperObject.getString("systemWallpaper");
                                        String imagePath = wallPaperObject.getString("path");
                                        String fillType = wallPaperObject.getString("fillType");

                                        AppUtils.saveStringSetting(context, "select_setting", selectWallPaper);
                                        AppUtils.saveStringSetting(context, "image_path", imagePath);
                                        AppUtils.saveStringSetting(context, "fill_type", fillType);
                                    }

                                    // branding_status must have at least one element, and only the
                                    // first is read. backgroundColor must parse with
                                    // Color.parseColor, for example "#RRGGBB". Otherwise
                                    // IllegalArgumentException ends the import before the drawer
                                    // limit and tap count are saved, and HomeActivity is not
                                    // opened.
                                    JSONArray brandingArray = object.getJSONArray("branding_status");
                                    JSONObject brandingObject = brandingArray.getJSONObject(0);
                                    boolean brandingStatus = brandingObject.getBoolean("status");
                                    String backgroundColor = brandingObject.getString("backgroundColor");
                                    String brandingText = brandingObject.getString("homeScreenTitle");

                                    AppUtils.saveBooleanSetting(context, "enable_brandng", brandingStatus);
                                    AppUtils.saveStringSetting(context, "gobrowser_admin", brandingText);
                                    // Stored as a packed colour int under "strPrimaryColor", the
                                    // same key createCloudIdDialog reads for its tint.
                                    AppUtils.saveIntSetting(context, "strPrimaryColor", Color.parseColor(backgroundColor));

                                    // The notification drawer limit and the tap count are both
                                    // required ints, stored under "setting_drawer" and
                                    // "blocked_status".
                                    int notificationDrawerLimit = object.getInt("notification_drawer_limit");
                                    AppUtils.saveIntSetting(context, "setting_drawer", notificationDrawerLimit);

                                    int numberOfTaps = object.getInt("number_of_taps");
                                    AppUtils.saveIntSetting(context, "blocked_status", numberOfTaps);

                                    // HomeActivity starts with FLAG_ACTIVITY_NEW_TASK. Both import
                                    // screens are then finished through their static instances, so
                                    // the user lands on the home screen.
                                    Intent intent = new Intent(context, HomeActivity.class);
                                    // The result is set to RESULT_OK before finishing, for
                                    // whichever caller started this screen for a result.
                                    setResult(RESULT_OK);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                    if (ImportExportSettings.instance != null) {
                                        ImportExportSettings.instance.finish();
                                    }
                                    if (ActivityImportOrExportSettings.instance != null) {
                                        ActivityImportOrExportSettings.instance.finish();
                                    }
                                    break;

                                // Locals declared in case 1 share the scope of the switch block,
                                // so this case assigns them without declaring them again.
                                // browserFullScreenMode gets its own name so it does not clash
                                // with fullScreenMode.
                                case 2:
                                    AppUtils.saveIntSetting(getApplicationContext(), "activation_status", 1);
                                    AppUtils.saveStringSetting(getApplicationContext(), "upgrade_status", "1");
                                    AppUtils.saveStringSetting(getApplicationContext(), "activation_code", activatedCode);

                                    FirebaseSettingsSync.getInstance().initFromActivationCode();
                                    HomeActivity.sendDeviceDetails(getApplicationContext());

                                    AppUtils.saveStringSetting(getApplicationContext(), "activation_expire_date", responseBean.getExpDate());
                                    AppUtils.saveIntSetting(getApplicationContext(), "activation_trail_status", responseBean.getIsTrial());
                                    AppUtils.saveBooleanSetting(getApplicationContext(), "suport_plan_expire", false);

                                    spanned = Html.fromHtml(responseBean.getMsg());
                                    Toast.makeText(getApplicationContext(), spanned, Toast.LENGTH_LONG).show();
                                    if (isServiceRunning(CheckExpireService.class)) {
                                        Intent serviceIntent = new Intent(getBaseContext(), CheckExpireService.class);
                                        stopService(serviceIntent);
                                    }
                                    try {
                                        String strDateTemp = AppUtils.getStringSetting(getApplicationContext(), "activation_expire_date", "");
                                        if (strDateTemp != null) {
                                            if (!strDateTemp.trim().isEmpty()) {
                                                Long strDate = Long.valueOf(strDateTemp);
                                                //Check If activation code is expired or not.
                                                if (strDate < System.currentTimeMillis()) {
                                                    AppUtils.saveStringSetting(getApplicationContext(), "upgrade_status", "0");
                                                } else {
                                                    if (responseBean.getIs_subscribe() == 1) {
                                                        HomeActivity.sendDeviceDetails(getApplicationContext());
                                                    }
                                                    //Start checking the activation expiry.
                                                    Intent serviceIntent = new Intent(getApplicationContext(), ExpService.class);
                                                    startService(serviceIntent);
                                                }
                                            } else {
                                                if (responseBean.getIs_subscribe() == 1) {
                                                    HomeActivity.sendDeviceDetails(getApplicationContext());
                                                }
                                            }
                                        } else {
                                            if (responseBean.getIs_subscribe() == 1) {
                                                HomeActivity.sendDeviceDetails(getApplicationContext());
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    PreferenceStore.getInstance(getApplicationContext()).setActByCode(true);
                                    finish();

                                    if (object.has("allowed_websites")) {

                                        JSONArray jsonArray = object.getJSONArray("allowed_websites");
                                        if (settingsDb != null) {
                                            if (!settingsDb.isOpen()) {
                                                settingsDb.open();
                                            }
                                            settingsDb.deleteAllWebsites();
                                            settingsDb.deleteAllLinkSettings();
                                        }
                                        for (int j = 0; j < jsonArray.length(); j++) {
                                            JSONObject sdkName = jsonArray.getJSONObject(j);
                                            int subDomain = sdkName.getInt("subdomain");
                                            int protocol = sdkName.getInt("protocol");
                                            int startUp = sdkName.getInt("startup");
                                            String webLink = sdkName.getString("websitelink");
                                            String webName = sdkName.getString("websitename");
                                            String webIcon = "";
                                            if (sdkName.has("iconpath")) {
                                                webIcon = sdkName.getString("iconpath");
                                            }

                                            WebsiteNames sdkNames = new WebsiteNames();
                                            sdkNames.setWebsiteProtocol(String.valueOf(protocol));
                                            sdkNames.setSubdomain(String.valueOf(subDomain));
                                            sdkNames.setWebsiteDisplay(webName);
                                            sdkNames.setWebsiteName(webLink);
                                            sdkNames.setIconImagePath(webIcon);

                                            int location = 0;
                                            int audioVideo = 0;
                                            int isIncognito = 0;
                                            if (sdkName.has("location_setting")) {
                                                location = sdkName.getInt("location_setting");
                                            }
                                            if (sdkName.has("audiovideo_setting")) {
                                                audioVideo = sdkName.getInt("audiovideo_setting");
                                            }
                                            if (sdkName.has("incognito_mode")) {
                                                isIncognito = sdkName.getInt("incognito_mode");
                                            }


                                            long websiteId = 0;
                                            if (settingsDb != null) {
                                                if (!settingsDb.isOpen()) {
                                                    settingsDb.open();
                                                }
                                                websiteId = settingsDb.insertWebsite(sdkNames);
                                                settingsDb.insertLinkSettings((int) websiteId, location, audioVideo, isIncognito);
                                            }
                                        }
                                    }


                                    // As in case 1, the admin password is required and replaces
                                    // the stored one.
                                    adminPassword = object.getString("admin_password");

                                    if (settingsDb != null) {
                                        if (!settingsDb.isOpen()) {
                                            settingsDb.open();
                                        }
                                        settingsDb.updatePassword(adminPassword);
                                    }

                                    // Browser settings are applied with the same keys and the same
                                    // last-entry-wins rule as in case 1.
                                    settingsArray = object.getJSONArray("browser_setting");

                                    for (int j = 0; j < settingsArray.length(); j++) {

                                        JSONObject browserObject = settingsArray.getJSONObject(j);
                                        boolean singleUrlMode = browserObject.getBoolean("single_url_mode");
                                        boolean idlePageTimeOut = browserObject.getBoolean("idle_page_time_out");
                                        int timeOut = browserObject.getInt("timeout");
                                        boolean browserFullScreenMode = browserObject.getBoolean("full_screen_mode");
                                        boolean alwaysHideToolbar = browserObject.getBoolean("always_hide_toolbar");
                                        boolean showToolBarOnSwipeDown = browserObject.getBoolean("show_toolbar");
                                        String orientation = browserObject.getString("orientation");
                                        boolean screenSaver = browserObject.getBoolean("screensaver");
                                        int screenSaverTimeOut = browserObject.getInt("screensaver_timeout");
                                        boolean showHomeIcon = browserObject.getBoolean("home_icon");
                                        boolean showRestartButton = browserObject.getBoolean("restart_app");
                                        boolean clearCookies = browserObject.getBoolean("clear_cookies");
                                        boolean clearForms = browserObject.getBoolean("clear_forms");
                                        boolean reloadOnNetworkConnected = browserObject.getBoolean("reload_on_network");
                                        int delayedLoad = browserObject.getInt("delayed_load_on_startup");
                                        boolean enableBlackList = browserObject.getBoolean("enable_blacklist");
                                        String blackListUrlText = browserObject.getString("blacklisturls");

                                        AppUtils.saveBooleanSetting(context, "singleurlmode", singleUrlMode);
                                        AppUtils.saveBooleanSetting(context, "IdlePageTimeOut", idlePageTimeOut);
                                        AppUtils.saveIntSetting(context, "timeout", timeOut);
                                        AppUtils.saveBooleanSetting(context, "fullscreenmode", browserFullScreenMode);
                                        AppUtils.saveBooleanSetting(context, "alwayshidetoolbar", alwaysHideToolbar);
                                        AppUtils.saveBooleanSetting(context, "showtoolbaronswipedown", showToolBarOnSwipeDown);
                                        AppUtils.saveStringSetting(context, "orientation", orientation);
                                        AppUtils.saveBooleanSetting(context, "screensaver", screenSaver);
                                        AppUtils.saveIntSetting(context, "screensaver_timeout", screenSaverTimeOut);
                                        AppUtils.saveBooleanSetting(context, "homeicon", showHomeIcon);
                                        AppUtils.saveBooleanSetting(context, "showrestartapp", showRestartButton);
                                        AppUtils.saveBooleanSetting(context, "clearcookies", clearCookies);
                                        AppUtils.saveBooleanSetting(context, "clearforms", clearForms);
                                        AppUtils.saveBooleanSetting(context, "reloadonnetworkconnect", reloadOnNetworkConnected);
                                        AppUtils.saveIntSetting(context, "delayed_load_on_startup", delayedLoad);
                                        AppUtils.saveBooleanSetting(context, "enableblacklist", enableBlackList);
                                        AppUtils.saveStringSetting(context, "black_list_urls", blackListUrlText);
                                        // Same rule as case 1: the stored links change only when a
                                        // non-empty bookmark list arrives.
                                        if (!browserObject.optString("bookmarlisturls").isEmpty()) {
                                            AppUtils.saveStringSetting(context, "links", browserObject.getString("bookmarlisturls"));
                                        }
                                    }

                                    settingsPeriferalArray = object.getJSONArray("peripheral_settings");

                                    for (int j = 0; j < settingsPeriferalArray.length(); j++) {
                                        JSONObject browserPeriferalObject = settingsPeriferalArray.getJSONObject(j);
                                        boolean wifi = browserPeriferalObject.getBoolean("wifi");
                                        boolean bluetooth = browserPeriferalObject.getBoolean("bluetooth");
                                        boolean mobileData = browserPeriferalObject.getBoolean("mobiledata");

                                        String[] permissions = new String[]{
                                                "Wifi Setting",
                                                "Bluetooth Setting",
                                                "Mobile Data Setting"
                                        };

                                        AppUtils.saveBooleanSetting(context, permissions[0], wifi);
                                        AppUtils.saveBooleanSetting(context, permissions[1], bluetooth);
                                        AppUtils.saveBooleanSetting(context, permissions[2], mobileData);
                                    }

                                    // The system-timeout and full-screen flags are required
                                    // booleans. A missing one throws and stops the rest of the
                                    // import.
                                    systemTimeOut = object.getBoolean("use_system_screen_timeout");
                                    AppUtils.saveBooleanSetting(context, "screen_timeout", systemTimeOut);

                                    fullScreenMode = object.getBoolean("enable_full_screen");
                                    AppUtils.saveBooleanSetting(context, "enable_full_screen", fullScreenMode);

                                    if (object.has("homescreen_orientation")) {
                                        String isOrientation = object.getString("homescreen_orientation");
                                        AppUtils.saveStringSetting(context, "home_screen_orientation", isOrientation);
                                    }

                                    wallpaper = object.getJSONArray("homescreen_wallpaper");

                                    for (int j = 0; j < wallpaper.length(); j++) {

                                        JSONObject wallPaperObject = wallpaper.getJSONObject(0);
                                        String selectWallPaper = wallPaperObject.getString("systemWallpaper");
                                        String imagePath = wallPaperObject.getString("path");
                                        String fillType = wallPaperObject.getString("fillType");

                                        AppUtils.saveStringSetting(context, "select_setting", selectWallPaper);
                                        AppUtils.saveStringSetting(context, "image_path", imagePath);
                                        AppUtils.saveStringSetting(context, "fill_type", fillType);
                                    }

                                    // Branding is read from the first element only, and a colour
                                    // that does not parse ends the import, exactly as in case 1.
                                    brandingArray = object.getJSONArray("branding_status");
                                    brandingObject = brandingArray.getJSONObject(0);
                                    brandingStatus = brandingObject.getBoolean("status");
                                    backgroundColor = brandingObject.getString("backgroundColor");
                                    brandingText = brandingObject.getString("homeScreenTitle");

                                    AppUtils.saveBooleanSetting(context, "enable_brandng", brandingStatus);
                                    AppUtils.saveStringSetting(context, "gobrowser_admin", brandingText);
                                    AppUtils.saveIntSetting(context, "strPrimaryColor", Color.parseColor(backgroundColor));

                                    notificationDrawerLimit = object.getInt("notification_drawer_limit");
                                    AppUtils.saveIntSetting(context, "setting_drawer", notificationDrawerLimit);

                                    numberOfTaps = object.getInt("number_of_taps");
                                    AppUtils.saveIntSetting(context, "blocked_status", numberOfTaps);

                                    // The same hand-off to HomeActivity as in case 1: it starts in
                                    // a new task and both import screens close.
                                    intent = new Intent(context, HomeActivity.class);
                                    setResult(RESULT_OK);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                    if (ImportExportSettings.instance != null) {
                                        ImportExportSettings.instance.finish();
                                    }
                                    if (ActivityImportOrExportSettings.instance != null) {
                                        ActivityImportOrExportSettings.instance.finish();
                                    }
                                    break;

                                // Status 4 builds the support-plan-expired dialog through a newly
                                // constructed ActivateAppActivity, with this activity as the host.
                                // No settings are applied in this case.
                                case 4:
                                    AlertDialog alertDialog = new ActivateAppActivity().createSupportPlanExpiredDialog(ActivityImportOrExportSettings.this, context);
                                    alertDialog.setCanceledOnTouchOutside(false);
                                    alertDialog.show();

                                    break;

                                default:
                                    // The server's message is shown as plain text. No activation
                                    // state is written for unknown statuses.
                                    SettingsActivity.showMessageDialog(responseBean.getMsg().toString(), context);
                                    break;
                            }
                        } else {
                            // A null response bean stores activation_status 0 and shows the
                            // server-failure message.
                            AppUtils.saveIntSetting(context, "activation_status", 0);
                            SettingsActivity.showMessageDialog(getString(R.string.message_of_activation_fail_from_server_dialog), context);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // A network or HTTP failure also stores activation_status 0. Activation is not
                    // gated by isReady, so the flag is not touched here.
                    AppUtils.saveIntSetting(context, "activation_status", 0);
                    SettingsActivity.showMessageDialog(getString(R.string.message_of_activation_fail_from_server_dialog), context);
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // The completed code is sent with the device identifiers from
                    // AppUtils.getDeviceDetails. device_token carries whatever the token step
                    // above left in the details.
                    params.put("activated_code", activatedCode);
                    params.put("os", finalDeviceDetails.getMobileOsVersion());
                    params.put("device_model", finalDeviceDetails.getMobileModel());
                    params.put("imei", finalDeviceDetails.getImeiId());
                    params.put("wifi_mac", finalDeviceDetails.getMacId());
                    params.put("ipaddress", finalDeviceDetails.getIp());
                    params.put("extra_info", finalDeviceDetails.getEmailId());
                    params.put("device_token", finalDeviceDetails.getDeviceToken());
                    params.put("version_code", finalDeviceDetails.getAppVersionCode());
                    params.put("version_name", finalDeviceDetails.getAppVersionName());
                    params.put("product_type", "2");
                    return params;
                }
            };

            RequestQueue requestQueue = Volley.newRequestQueue(this);
            // A single attempt with no retries. The timeout is set to 0 instead of the default
            // used by the other two requests.
            strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0F));
            requestQueue.add(strReq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Scans the services reported by ActivityManager and compares fully qualified class names.
     * Returns true on the first match and false when none matches.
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
     * Builds the history list by reading the cursor from its last row back to the first, so the
     * list is in reverse cursor order. An empty cursor already counts as before-first, so the loop
     * is skipped and an empty list is returned. The type column is parsed as an int, so a
     * non-numeric value throws NumberFormatException.
     */
    private ArrayList<EntitiesCloudHistory> loadHistory(){
        ArrayList<EntitiesCloudHistory> historyArray = new ArrayList<>();
        if(settingsDb != null){
            if(!settingsDb.isOpen()){
                settingsDb.open();
            }
            Cursor cursor = settingsDb.getCloudHistory();
            if(cursor != null){
                // With rows present, the cursor starts on the last row, and each pass steps back
                // one row until it passes the first.
                cursor.moveToLast();
                while (!cursor.isBeforeFirst()){
                    String strCloudId = cursor.getString(cursor.getColumnIndex("cloud_id"));
                    String strUpdateAt = cursor.getString(cursor.getColumnIndex("updated_at"));
                    String strType = cursor.getString(cursor.getColumnIndex("type"));
                    EntitiesCloudHistory history = new EntitiesCloudHistory(strCloudId, strUpdateAt, Integer.parseInt(strType));
                    lastHistory = history;
                    historyArray.add(history);
                    cursor.moveToPrevious();
                }
                cursor.close();
            }
        }
        return historyArray;
    }

    /**
     * Shows a non-cancellable yes/no prompt. Yes deletes every cloud-history row, then empties the
     * in-memory list and puts a fresh adapter over it so the RecyclerView shows nothing. No only
     * closes the prompt.
     */
    private void showClearHistoryDialog(Context context) {

        new AlertDialog.Builder(context)
                .setTitle(getString(R.string.clear_history))
                .setMessage(getString(R.string.clear_all_cid))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        if(settingsDb != null) {
                            if (!settingsDb.isOpen()) {
                                settingsDb.open();
                            }
                            settingsDb.clearCloudHistory();
                        }
                        // The list is cleared in place, so historyItems remains the same object.
                        if(historyItems != null && historyItems.size() > 0){
                            historyItems.clear();
                            historyAdapter = new HistoryAdapter(historyItems);
                            historyAdapter.notifyDataSetChanged();
                            historyList.setAdapter(historyAdapter);
                        }

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
