/*
 * Fills a progress bar to 100 on a background thread, then hands control either to the admin
 * settings or to the single-URL service. While the bar fills, rapid taps matching "blocked_status"
 * open a password dialog, and a correct password sets passwordEntered. When the bar reaches its
 * maximum, onValueChanged clears the first-launch flag, opens SettingsActivity or starts the URL
 * check, and then finishes. The tap setting also picks the step delay and the tap window in
 * onCreate. The database helper opened there is closed in onDestroy.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import net.elrenor.gobrowserkiosklockdown.customview.NumberProgressBar;
import net.elrenor.gobrowserkiosklockdown.customview.OnValueChangedListener;
import net.elrenor.gobrowserkiosklockdown.database.DatabaseManager;
import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;
import net.elrenor.gobrowserkiosklockdown.services.ExpServiceSingleURL;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.PreferenceStore;

public class SingleModeProgressBar extends AppCompatActivity implements OnValueChangedListener {

    SingleModeProgressBar activity;
    Context context;

    String logTag = "BootUpProgressBarAct";
    /**
     * Milliseconds slept between steps. onCreate sets it from the tap setting, and each completed
     * tap sequence adds 20.
     */
    int progressSpeed = 200;
    /**
     * Window in milliseconds, measured from the first tap of a sequence, during which taps count
     * together.
     */
    int tapTimeoutMs = 8000;

    TextView statusText;

    /**
     * Set by a correct password and read when the bar completes; it decides between settings and
     * the URL service.
     */
    boolean passwordEntered = false;

    protected DatabaseManager helper;

    private NumberProgressBar progressBar;
    private Handler handler = new Handler();
    private int progressCount = 0;

    private AlertDialog passwordDialog;

    private String getPassword() {
        return helper.getPassword();
    }


    /**
     * Scans running services and returns true if any has serviceClass's name.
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
     * Does nothing unless "singleurlmode" is true. While the website count is 0, it asks the sync
     * to count and returns; the callback re-enters only for a non-zero result. With exactly one
     * website it loads the websites. It also starts ExpServiceSingleURL if "upgrade_status" is "0"
     * and the service is not already running. Any other count does nothing more.
     */
    public void startUrlServiceIfNeeded() {
        boolean isSingleModeActivated = AppUtils.getBooleanSetting(context, "singleurlmode", false);
        if (isSingleModeActivated == true) {
            boolean isDistributionSingleModeEnabledByServer = false;

            // After a fresh start the websites are not counted yet: count them, then check again.
            if (FirebaseSettingsSync.websiteCount == 0) {
                FirebaseSettingsSync.getInstance().countWebsites(new Runnable() {
                    @Override
                    public void run() {
                        if (FirebaseSettingsSync.websiteCount != 0) startUrlServiceIfNeeded();
                    }
                });
                return;
            }
            if (FirebaseSettingsSync.websiteCount == 1) {
                isDistributionSingleModeEnabledByServer = true;
            }
            if (isDistributionSingleModeEnabledByServer) {
                String sUpgradeStatus = AppUtils.getStringSetting(getApplicationContext(), "upgrade_status", "0");
                if (sUpgradeStatus.toString().equalsIgnoreCase("0")) {
                    if (!isServiceRunning(ExpServiceSingleURL.class))
                        startService(new Intent(this.context, ExpServiceSingleURL.class));
                }
                FirebaseSettingsSync.getInstance().loadWebsites();
            }
        }
    }

    public void showPasswordDialog() {
        passwordDialog = createPasswordDialog();
        passwordDialog.setCanceledOnTouchOutside(false);
        passwordDialog.show();
    }

    void openSettings() {
        Intent intent = new Intent(SingleModeProgressBar.this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Builds a password dialog that back and outside touches cannot cancel, and asks for the
     * keyboard at once. Failures to set the input mode or show the keyboard are only printed.
     */
    public AlertDialog createPasswordDialog() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_passoword, (ViewGroup) activity.findViewById(R.id.root));
        final EditText passwordEditText = v.findViewById(R.id.EditText_Password);
        final ImageView close = v.findViewById(R.id.imgCloseDialog);

        Button goToAdminSettings = v.findViewById(R.id.btnGoToAdminSettings);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(v);

        AlertDialog dialog = builder.create();
        try {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        goToAdminSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String enteredPassword = passwordEditText.getText().toString();
                String correctPassword = getPassword();
                // A wrong entry dismisses this dialog and shows a newly built one. A correct entry
                // shows the status text and sets passwordEntered; settings open later, when the
                // bar completes.
                if (!enteredPassword.equals(correctPassword)
                ) {
                    Toast.makeText(getApplication(), getString(R.string.toast_wrongpassword),
                            Toast.LENGTH_SHORT).show();
                    passwordDialog.dismiss();
                    showPasswordDialog();
                } else {
                    AppUtils.saveBooleanSetting(context, "hint_llappsetting", false);
                    statusText.setVisibility(View.VISIBLE);
                    passwordDialog.dismiss();
                    passwordEntered = true;
                }
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordDialog.dismiss();
                // Closing the dialog without a password turns "admin_mode" back off, undoing what
                // the tap sequence set.
                if (AppUtils.getBooleanSetting(context, "admin_mode", false))
                    AppUtils.saveBooleanSetting(context, "admin_mode", false);
            }
        });
        try {
            InputMethodManager inputMgr = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
            inputMgr.showSoftInput(passwordEditText, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dialog;
    }

    @Override
    public void onValueChanged(int value, int max) {
        // Runs once the bar reaches its maximum. Whichever branch is taken, the activity finishes
        // right after.
        if (value == max) {
            Log.i("data", "onProgressChange: ");
            PreferenceStore.getInstance(this).setWebLaunchFirstTime(false);

            // A correct password takes priority, so single-URL mode is checked only when none was
            // entered.
            if (passwordEntered == true) {
                passwordEntered = false;
                openSettings();
                Log.i("data", "onProgressChange: PasswordEntered");
            } else {
                startUrlServiceIfNeeded();
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_singlemode_progressbar);
        getIntent();

        boolean screenTimeout = AppUtils.getBooleanSetting(getApplicationContext(), "screen_timeout", false);
        if (!screenTimeout) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }
        activity = this;

        statusText = findViewById(R.id.txtEnteringAdmin);

        // More required taps give slower steps and longer windows. Up to 10 taps: 200 ms per step
        // (about 20 s for 100 steps) and an 8 s window. Up to 20: 300 ms and 14 s. Up to 30: 400
        // ms and 24 s. Up to 50: 600 ms and 30 s. Larger values keep the field defaults of 200 ms
        // and 8 s.
        if (AppUtils.getIntSetting(getApplicationContext(), "blocked_status", 5) <= 10) {
            progressSpeed = 200;
            tapTimeoutMs = 8000;
        } else if (AppUtils.getIntSetting(getApplicationContext(), "blocked_status", 5) <= 20) {
            progressSpeed = 300;
            tapTimeoutMs = 14000;
        } else if (AppUtils.getIntSetting(getApplicationContext(), "blocked_status", 5) <= 30) {
            progressSpeed = 400;
            tapTimeoutMs = 24000;
        } else if (AppUtils.getIntSetting(getApplicationContext(), "blocked_status", 5) <= 50) {
            progressSpeed = 600;
            tapTimeoutMs = 30000;
        }

        getPackageManager();
        context = this;

        // The password check reads from this helper while the dialog is open.
        helper = new DatabaseManager(this);
        helper.open();


        progressBar = findViewById(R.id.numberProgressbar);
        progressBar.setOnProgressBarListener(this);

        // Start lengthy operation in a background thread
        new Thread(new Runnable() {
            public void run() {
                // Counts to 100 and posts each increment to the main thread through handler,
                // because only that thread may touch views. progressSpeed is read before every
                // sleep, so taps slow the remaining steps.
                while (progressCount < 100) {
                    progressCount += 1;

                    // Update the progress bar
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.incrementProgressBy(1);
                        }
                    });
                    try {
                        // Sleep for sometime before invoking the thread again
                        Thread.sleep(progressSpeed);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        helper.close();
    }

    /**
     * Left empty so the back button cannot leave before the bar completes.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseSettingsSync.getInstance().init(this);
    }

    private int tapCount = 0;
    private long lastTapTime = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only finger-up events count as taps. lastTapTime is set only when a sequence starts, so
        // the window runs from the first tap. Example with 5 taps and 8000 ms: taps at 0, 1, 2, 3
        // and 4 s reach 5, set "admin_mode", show the dialog and add 20 ms per step. A tap at 9 s
        // starts over at 1.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            long click = System.currentTimeMillis();
            Log.i(logTag, "TimeOut Expire ["+tapTimeoutMs+" ]");
            if (lastTapTime == 0 || ((click - lastTapTime) > tapTimeoutMs)) {
                lastTapTime = click;
                tapCount = 1;
            } else {
                tapCount += 1;
                Log.i(logTag, "Tap Counts ["+tapCount+" ]");
            }
            // Equality rather than >= means further taps in the same window pass the count without
            // opening a second dialog.
            if (tapCount == AppUtils.getIntSetting(getApplicationContext(), "blocked_status", 5)) {
                AppUtils.saveBooleanSetting(getApplicationContext(), "admin_mode", true);
                showPasswordDialog();
                progressSpeed += 20;
            }
            return true;
        }
        return false;
    }

}
