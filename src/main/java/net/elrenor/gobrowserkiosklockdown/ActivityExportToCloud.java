/*
 * Uploads this device's settings to a server and shows the cloud ID that comes back, or opens
 * another screen to export to an existing ID. A tap on the new-ID button first passes a
 * connectivity check and the clickEnabled guard. SettingsExporter then builds the settings JSON,
 * and exportSettings posts it through Volley behind a progress dialog. On status 1 the returned ID
 * is recorded in the local database and shown in a dialog that can copy it to the clipboard; on
 * status 0 the server's message is shown instead. clickEnabled is shared by the click handler,
 * both Volley callbacks and onResume to stop repeat taps while work is pending, and the database
 * is opened in onCreate, closed in onPause and reopened in onResume.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import net.elrenor.gobrowserkiosklockdown.database.DatabaseManager;
import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.ThemeManager;

import org.json.JSONObject;

public class ActivityExportToCloud extends AppCompatActivity implements View.OnClickListener {

    private static String logTag = "ExportCloudSettings";
    /**
     * Opened in onCreate, closed in onPause and reopened in onResume; the success callback also
     * reopens it if it is closed before writing history.
     */
    protected DatabaseManager settingsStore;
    Button exportNewIdButton, exportExistingIdButton, closeButton;
    Context context;
    ImageView cloudImage;
    /**
     * Replaced on every exportSettings call; both Volley callbacks read it to dismiss it.
     */
    static ProgressDialog progressDialog;
    ActionBar actionBar;
    ThemeManager themeHelper;
    /**
     * Cleared when an export or the existing-ID screen starts, and set again by either Volley
     * callback and by onResume, so a second tap is ignored until one of those runs.
     */
    boolean clickEnabled = true;

    /**
     * Builds but does not show a non-cancelable dialog for the returned ID; the caller must call
     * show(). The coloured button dismisses it and copies the raw ID (without the "Cloud ID: "
     * prefix) to the clipboard, and the grey button only dismisses it.
     */
    public Dialog createCloudIdDialog(final Context context, final String cloudId) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.custom_cloud_id_dialog);

        TextView titleTextView = dialog.findViewById(R.id.txtTitle);
        TextView txtDialogMessage = dialog.findViewById(R.id.txtMessage);
        TextView cloudIdTextView = dialog.findViewById(R.id.txtCloudId);
        Button btnRed = dialog.findViewById(R.id.btn_red);
        Button btnGrey = dialog.findViewById(R.id.btn_grey);

        // A stored value of 0 means no primary colour is saved, so the fixed fallback colour is
        // used; any saved colour whose int value is 0 also falls back.
        int primaryColor = AppUtils.getIntSetting(context, "strPrimaryColor", 0);

        if (primaryColor != 0) {
            titleTextView.setBackgroundColor(primaryColor);
            btnRed.setBackgroundColor(primaryColor);
        } else {
            titleTextView.setBackgroundColor(Color.parseColor("#125688"));
            btnRed.setBackgroundColor(Color.parseColor("#125688"));

        }
        titleTextView.setText(getString(R.string.pref_title_export_cloud));
        txtDialogMessage.setText(getString(R.string.settings_exported_to_cloud));
        cloudIdTextView.setText("Cloud ID: " + cloudId);
        btnRed.setText(getString(R.string.copy_to_clip_board));
        btnGrey.setText(getString(R.string.cancel));
        btnRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Uses the activity's own system service, not the context parameter, for the
                // clipboard.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", cloudId);
                clipboard.setPrimaryClip(clip);
            }
        });
        btnGrey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        return dialog;
    }

    /**
     * Sends the settings as a form POST with a single attempt and blocks the screen with a
     * non-cancelable progress dialog until a callback dismisses it. The dialog is created and
     * shown before the request is queued, and Volley delivers callbacks on the main thread after
     * this method returns, so both callbacks find it set.
     */
    public void exportSettings(final JSONObject fullSettingInJSONObject) {
        // Defaults to an empty string when no code is stored; getParams captures this value, so
        // the code sent is the one read at call time.
        String activationKey = AppUtils.getStringSetting(context, "activation_code", "");


        final StringRequest postRequest = new StringRequest(Request.Method.POST, AppUtils.SERVER_URL + "app-cloud-settings/create",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        // Re-enabled before parsing so that a parse failure below still leaves the
                        // button usable.
                        clickEnabled = true;

                        // An exception from dismiss is printed and ignored so the response is
                        // still handled.
                        if (progressDialog.isShowing()) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        try {
                            // A body that is not JSON, or that lacks "status" or "message", throws
                            // into the catch below, which only prints the trace; no dialog appears
                            // in that case.
                            JSONObject jsonObject = new JSONObject(result);
                            Log.i(logTag, jsonObject.toString() + "Status");
                            int status = jsonObject.getInt("status");
                            String message = jsonObject.getString("message");
                            // Only 1 and 0 are handled; any other status ends here with nothing
                            // shown to the user.
                            if (status == 1) {
                                String cloudId = jsonObject.getString("cloud_id");
                                // The value is discarded, but getString throws when the key is
                                // absent, so a success reply without it skips both the history
                                // write and the ID dialog.
                                jsonObject.getString("qr_code_img_url");
                                Log.i(logTag, "Successfully inserted");
                                if (settingsStore != null) {
                                    if (!settingsStore.isOpen()) {
                                        settingsStore.open();
                                    }
                                    // If settingsStore is null the history write is skipped, but
                                    // the ID dialog is still shown.
                                    settingsStore.insertOrUpdateCloudHistory(cloudId, "1");
                                }
                                Dialog exportDialog = createCloudIdDialog(context, cloudId);
                                exportDialog.show();

                            } else if (jsonObject.getInt("status") == 0) {
                                Log.i(logTag, "Successfully Not");

                                // Shows the server's own message text for a refused export.
                                SettingsActivity.showMessageDialog(message, context);

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On any network or HTTP error, taps are re-enabled, the progress dialog
                        // is closed and a generic message is shown; the error detail goes only to
                        // the log.
                        clickEnabled = true;
                        Log.i(logTag, "onErrorResponse: " + error.toString());
                        if (progressDialog.isShowing()) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        Log.i(logTag, "Server response null");
                        String msg = context.getString(R.string.something_went_wrong);
                        SettingsActivity.showMessageDialog(msg, context);

                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("activation_code", activationKey);
                params.put("settings_file", fullSettingInJSONObject.toString());
                params.put("reference", AppUtils.getImei(getApplicationContext()));
                params.put("type", "1");
                params.put("product_type", "2");


                return params;
            }
        };
        progressDialog = new ProgressDialog(this);

        progressDialog.setTitle(getString(R.string.pref_title_export_cloud));
        progressDialog.setMessage(getString(R.string.exporting_your_device_settngs));
        // Non-cancelable, so only a Volley callback closes it; with no retries, one timeout is the
        // longest wait.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        // A new RequestQueue is created for every export and stopped once its request finishes.
        RequestQueue queue = Volley.newRequestQueue(context);
        // Volley's default timeout, 0 retries and a multiplier of 1.0: one attempt, which can time out.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                0,
                1.0f));
        queue.add(postRequest);
        AppUtils.stopWhenFinished(queue);

    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the tapped view; ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.btnExportToNewId:
                // Connectivity is checked before the guard, so an offline tap shows a message and
                // leaves clickEnabled unchanged.
                if (AppUtils.isInternetConnected(context)) {
                    if (clickEnabled) {
                        clickEnabled = false;
                        SettingsExporter exporter = new SettingsExporter();
                        exporter.start();

                    }
                } else {
                    String msg = getString(R.string.message_of_activation_fail_from_server_dialog);
                    SettingsActivity.showMessageDialog(msg, context);
                }
                break;
            case R.id.btnExportToExistingId:
                // No connectivity check on this path; clickEnabled stays false until onResume runs
                // again when the user returns here.
                if (clickEnabled) {
                    clickEnabled = false;
                    Intent intent = new Intent(context, ActivityImportOrExportSettings.class);
                    intent.putExtra("is_from_export", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                break;
            case R.id.btnCloseCloudSettings:
                finish();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_to_cloud);

        // Must be set before anything that reads context, including exportSettings and onClick.
        context = this;

        settingsStore = new DatabaseManager(getApplicationContext());
        settingsStore.open();


        // Keep the screen on unless the screen timeout is allowed
        boolean screenTimeout = AppUtils.getBooleanSetting(getApplicationContext(), "screen_timeout", false);
        if (!screenTimeout) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // These two preferences are rewritten every time this screen is created.
        AppUtils.saveIntSetting(getApplicationContext(), "user_mode", 1);
        AppUtils.saveBooleanSetting(getApplicationContext(), "admin_mode", false);

        actionBar = getSupportActionBar();
        if (null != actionBar) {

            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTheme(AppUtils.APP_THEME_RES);
        themeHelper = new ThemeManager(this);
        ThemeManager.applyStatusBarColor(getWindow(), actionBar);

        cloudImage = findViewById(R.id.imagecloud);
        exportNewIdButton = findViewById(R.id.btnExportToNewId);
        exportExistingIdButton = findViewById(R.id.btnExportToExistingId);
        closeButton = findViewById(R.id.btnCloseCloudSettings);
        exportNewIdButton.setOnClickListener(this);
        exportExistingIdButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        
        // Same zero-means-unset rule as in createCloudIdDialog, applied as a tint on the cloud
        // image.
        int primaryColor = AppUtils.getIntSetting(ActivityExportToCloud.this, "strPrimaryColor", 0);
        if (primaryColor != 0) {
            cloudImage.setColorFilter(primaryColor);
        }
        else
        {
            cloudImage.setColorFilter(Color.parseColor("#125688"));
        }

    }

    /**
     * The back key is routed to onBackPressed and consumed; every other key keeps its default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i(logTag, "Back Pressed");
            onBackPressed();
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up/Home goes back; every item, handled or not, is reported as consumed.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Closes the database while the screen is hidden; onResume reopens it.
        super.onPause();
        if (settingsStore != null)
            settingsStore.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables taps after returning from the existing-ID screen or from the background.
        clickEnabled = true;
        if (settingsStore != null){
            if (!settingsStore.isOpen()) {
                settingsStore.open();
            }
        }
        // Runs the sync setup on every resume, with this activity passed in.
        FirebaseSettingsSync.getInstance().init(this);
    }

    /**
     * A plain inner class, not a thread: start() runs on the caller's thread, builds a settings
     * JSON snapshot through AppUtils and hands it straight to exportSettings.
     */
    private class SettingsExporter {
        public void start() {

            JSONObject settings = AppUtils.buildSettingsJson(context);

            exportSettings(settings);


        }
    }
}
