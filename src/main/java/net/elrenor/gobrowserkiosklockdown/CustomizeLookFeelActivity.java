/*
 * Hosts the screen where an administrator customizes the kiosk home screen. It covers the title
 * and its colour, icon and font sizes, icon spacing, orientation, screen timeout, full screen,
 * standalone mode, Wi-Fi and Bluetooth policies, the access-denied page and the tap count. The
 * activity applies the theme, keeps the screen on unless timeout is allowed, publishes itself
 * through the static appContext and inflater fields, and then swaps in LookFeelFragment. The
 * fragment reads saved values through AppUtils and PreferenceStore and shows them as summaries and
 * check states. Each change is saved locally, shown in its summary and pushed through
 * FirebaseSettingsSync. Editing is open only when upgrade_status is "1"; dialogs and selected
 * indices are shared through static fields of the outer class.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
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

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;
import net.elrenor.gobrowserkiosklockdown.pojo.AccesDeniedDetails;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.PreferenceStore;
import net.elrenor.gobrowserkiosklockdown.util.ThemeManager;

public class CustomizeLookFeelActivity extends AppCompatActivity {

    /**
     * Log tag shared by the activity and by the nested fragment's listeners.
     */
    private static String TAG = CustomizeLookFeelActivity.class.getSimpleName();

    /**
     * Held in static fields because each single-choice listener must dismiss its own dialog, and
     * that dialog is only assigned after the listener has been built. Each one is replaced every
     * time its preference is clicked.
     */
    static AlertDialog iconSizeDialog, fontSizeDialog, fontColorDialog, wirelessDialog;
    /**
     * Holds whichever dialog showSettingsDialog built last, either the home-title dialog or the
     * notification-bar dialog. The Cancel buttons of both dismiss it through this field.
     */
    public static AlertDialog dialog;
    private static AlertDialog tapCountDialog;
    /**
     * Positions in the choice arrays built in onPreferenceClick. Each one pre-checks the matching
     * item when its list dialog opens. They are set from stored strings in the fragment's onCreate
     * and updated whenever the user picks an entry.
     */
    public static int iconSizeIndex, fontSizeIndex, fontColorIndex;
    /**
     * 0 = Don't Care, 1 = Always On, 2 = Always Off, matching the order of the modes array in
     * showWirelessModeDialog.
     */
    static int wifiMode, bluetoothMode;
    ThemeManager themeHelper;
    /**
     * Static so the fragment can pass the same action bar to ThemeManager when it recolours the
     * status bar.
     */
    static ActionBar actionBar = null;
    /**
     * Set to this activity in onCreate. The fragment uses it for resources, toasts,
     * PreferenceStore and dialog contexts, and the static saveDeniedPage reads resources through
     * it. It must be assigned before any of these run.
     */
    static Context appContext;
    /**
     * Shared inflater; several dialog builders overwrite it before inflating their own layout.
     */
    public static LayoutInflater inflater;

    /**
     * Writes the access-denied page's title and message to the Firebase Realtime Database under
     * actCode / devicedID-mac / Setting / denied_page. Blank values are first replaced with the
     * app's default strings, which is why appContext must already be set. Example: devicedID
     * "abc", mac "m1" and actCode "K" write to K/abc-m1/Setting/denied_page/accessDeniedTitle and
     * K/abc-m1/Setting/denied_page/accessDeniedMessage.
     */
    public static void saveDeniedPage(String devicedID, String mac, String actCode, String title, String msg) {
        DatabaseReference mFirebaseDatabase = FirebaseDatabase.getInstance().getReference();
        DatabaseReference acDeniedRef = mFirebaseDatabase.child(actCode).child(devicedID+"-"+mac).child("Setting").child("denied_page");

        // Each empty field is replaced on its own: both empty gives both defaults, and an empty
        // title alone keeps the typed message. equalsIgnoreCase("") matches only the empty string,
        // so text made only of spaces is stored as typed.
        if (title.equalsIgnoreCase("") && msg.equalsIgnoreCase("")) {
            title = appContext.getResources().getString(R.string.textview_text_gobrowser_access_denied);
            msg = appContext.getResources().getString(R.string.textview_text_gobrowser_disable_website);
        } else if(title.equalsIgnoreCase("")){
            title = appContext.getResources().getString(R.string.textview_text_gobrowser_access_denied);
        } else if(msg.equalsIgnoreCase("")) {
            msg = appContext.getResources().getString(R.string.textview_text_gobrowser_disable_website);
        }

        // The values pass through AccesDeniedDetails and are then written as two separate child
        // nodes, each with its own setValue call.
        AccesDeniedDetails acDen = new AccesDeniedDetails(title, msg);

        acDeniedRef.child("accessDeniedTitle").setValue(acDen.getAccessDeniedTitle());
        acDeniedRef.child("accessDeniedMessage").setValue(acDen.getAccessDeniedMessage());
    }

    /**
     * Sets the theme resource chosen in AppUtils.APP_THEME_RES, creates a ThemeManager and colours
     * the status bar using the current actionBar. It runs from both onCreate and onResume, so a
     * theme or colour change made while this screen was hidden is applied when it returns.
     */
    public void applyTheme() {
        setTheme(AppUtils.APP_THEME_RES);
        themeHelper = new ThemeManager(this);
        ThemeManager.applyStatusBarColor(this.getWindow(), actionBar);
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, SettingsActivity is always started in a new task and
        // this activity finishes. Back therefore always lands on the settings screen, whatever
        // activity lay underneath.
        super.onBackPressed();

        Intent backIntent = new Intent(getApplicationContext(), SettingsActivity.class);
        backIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(backIntent);
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar is captured before applyTheme, because applyTheme hands it to
        // ThemeManager.applyStatusBarColor. It can be null under a theme without an action bar,
        // hence the check.
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        applyTheme();
        setTitle(R.string.activity_title_customizelookandfeel);
        // screen_timeout false, which is also the default, means the display is held on. The
        // fragment's checkbox listener adds or clears the same window flag live when the setting
        // is changed.
        if (!AppUtils.getBooleanSetting(getApplicationContext(), "screen_timeout", false)) {
            Log.i(TAG, "Screen Timeout");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Both statics are filled before the fragment transaction is committed, so they are
        // already set when the fragment's onCreate reads appContext for PreferenceStore.
        CustomizeLookFeelActivity.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        appContext = CustomizeLookFeelActivity.this;
        // The fragment replaces the whole content view and is tagged "CustomizeLookFeel".
        getFragmentManager().beginTransaction().replace(android.R.id.content, new LookFeelFragment(), "CustomizeLookFeel").commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through onBackPressed, so it also returns to SettingsActivity. Every
        // item is reported as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The theme is reapplied and the settings sync is re-initialised with this activity each
        // time it comes back to the foreground.
        applyTheme();
        FirebaseSettingsSync.getInstance().init(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Builds the preference list from R.xml.customize_look_feel and acts as the click listener for
     * most entries, dispatching on the preference key in onPreferenceClick. Check-box and list
     * entries get their own change listeners in onCreate. The edit dialogs it opens are stored in
     * the outer class's static fields.
     */
    @SuppressLint("ValidFragment")
    public static class LookFeelFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
        Preference wallpaperPref, lockScreenPref, customizeHomeTitlePref, homescreenTitlePref;
        Preference advanceSettingPref, wifiPref, bluetoothPref, iconSizePref, fontSizePref, fontColorPref, spacingPref,
                numberOfTapsPref, accessDeniedImagePref, accessDeniedMessagePref;
        CheckBoxPreference screenTimeoutPref, fullScreenPref, standAloneModePref;
        ListPreference orientationPref;
        ThemeManager themeHelper;
        /**
         * Prevents a second tap from launching the lock-screen or wallpaper activity twice. It is
         * cleared when either launches and set again in onResume when the user comes back.
         */
        boolean canNavigate = true;

        /**
         * The singleton's getActivity() is called here, and its result is not kept.
         */
        public LookFeelFragment() {
            FirebaseSettingsSync.getInstance().getActivity();
        }

        /**
         * Builds a numeric-entry dialog for three settings, chosen by the title passed in.
         * "Spacing between the icons" accepts 1 to 50 pixels and is stored in
         * spacing_between_icon. "Custom Icon Size" and "Custom Font Size" accept 10 to 600
         * percent. The caller must call show(). A valid value saves, updates the summary, syncs
         * and dismisses; an invalid value only shows a toast and the dialog stays open.
         */
        public Dialog createCustomSizeDialog(Context context, String title, String text1, String value,
                                              String indicator) {
            Dialog dialog = new Dialog(context, R.style.Theme_AppCompat_Dialog);
            // No title bar and a transparent window background, so only the custom layout's own
            // shapes are drawn. It is not cancelable, so only the Cancel button closes it.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_custom_size);

            // 0 means no primary colour has been picked through the colour picker, so the fixed
            // fallback colour below is used instead.
            int selectedColor = AppUtils.getIntSetting(context, "strPrimaryColor", 0);

            EditText edtTxtCustomSize = dialog.findViewById(R.id.edtTxtCustomSize);
            TextView txtCustomTitle = dialog.findViewById(R.id.txtCustomTitle);
            TextView txtCustomText = dialog.findViewById(R.id.txtCustomText);
            TextView txtExtraInfo = dialog.findViewById(R.id.txtExtraInfo);
            TextView txtIndicator = dialog.findViewById(R.id.txtIndicator);
            Button okBtn = dialog.findViewById(R.id.btnOk);
            Button cancelBtn = dialog.findViewById(R.id.btnCancel);

            if (selectedColor != 0) {
                txtCustomTitle.setTextColor(selectedColor);
                okBtn.setBackgroundColor(selectedColor);
                cancelBtn.setBackgroundColor(selectedColor);
            } else {
                txtCustomTitle.setTextColor(Color.parseColor("#125688"));
                okBtn.setBackgroundColor(Color.parseColor("#125688"));
                cancelBtn.setBackgroundColor(Color.parseColor("#125688"));
            }

            txtCustomTitle.setText(title);
            txtCustomText.setText(text1);
            txtIndicator.setText(indicator);
            edtTxtCustomSize.setText(value);
            // Moves the cursor to the end of the prefilled value so typing appends to it.
            edtTxtCustomSize.setSelection(edtTxtCustomSize.getText().length());

            // The title text alone selects the mode, both here and again in the OK handler, so
            // callers must pass these exact titles. Spacing mode hides the generic label, shows
            // the extra-info text and limits input to two characters.
            if (title.contains("Spacing between the icons")) {
                txtExtraInfo.setVisibility(View.VISIBLE);
                txtCustomText.setVisibility(View.GONE);
                edtTxtCustomSize.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
            } else {
                txtExtraInfo.setVisibility(View.GONE);
                txtCustomText.setVisibility(View.VISIBLE);
            }

            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String size = edtTxtCustomSize.getText().toString();

                    // Empty or blank input only shows "Please enter a value." and leaves the
                    // dialog open.
                    if (!size.trim().isEmpty()) {
                        int val = AppUtils.parseIntOrZero(size);

                        if (title.contains("Spacing between the icons")) {
                            // Example: typing "7" stores "7", shows "7 pixel" and syncs "7".
                            // Typing "0" or "51" only shows a toast.
                            if (val >= 1 && val <= 50) {
                                AppUtils.saveStringSetting(getActivity(), "spacing_between_icon", size);
                                dialog.dismiss();
                                spacingPref.setSummary(size + " pixel");
                                // The synced value is the parsed int turned back into text, while
                                // the local setting keeps the raw text. For example, "05" is
                                // stored as "05" and synced as "5".
                                FirebaseSettingsSync.getInstance().setSpacingBetweenIcons(String.valueOf(val));
                            } else {
                                Toast.makeText(appContext, "Enter a value between 1 and 50", Toast.LENGTH_LONG).show();
                            }
                        }  else {
                            // Icon and font sizes share the 10 to 600 range. Example: "150" under
                            // "Custom Icon Size" stores icon_size_dp "150", shows "Custom (150%)"
                            // and syncs "150".
                            if (val >= 10 && val <= 600) {
                                if (title.contains("Custom Icon Size")) {
                                    AppUtils.saveStringSetting(getActivity(), "icon_size_dp", size);
                                    dialog.dismiss();
                                    iconSizePref.setSummary("Application's Icon Size: Custom ("+size+"%)");
                                    FirebaseSettingsSync.getInstance().setCustomizeIcon(String.valueOf(val));

                                    // When the font follows the icon size (text_size equals "Same
                                    // as Icon Size", which is also the default), the custom icon
                                    // value is copied into text_size_sp so text scales with the
                                    // icons. Any other font choice keeps its own size.
                                    String currFontSize = AppUtils.getStringSetting(getActivity(), "text_size", "Same as Icon Size");
                                    if (currFontSize.equalsIgnoreCase("Same as Icon Size")) {
                                        AppUtils.saveStringSetting(getActivity(), "text_size_sp", size);
                                    }
                                } else if (title.contains("Custom Font Size")) {
                                    // Only text_size_sp changes here. The font list has already
                                    // stored "Custom Font Size" in text_size before opening this
                                    // dialog, and that is what makes onCreate read text_size_sp
                                    // back. The raw typed text is synced.
                                    AppUtils.saveStringSetting(getActivity(), "text_size_sp", size);
                                    dialog.dismiss();
                                    fontSizePref.setSummary("Application's Font Size: Custom (" + size + "%)");
                                    FirebaseSettingsSync.getInstance().setFontSize(size);
                                }
                            } else {
                                Toast.makeText(appContext, "Enter a value between 10 and 600", Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        Toast.makeText(appContext, "Please enter a value.", Toast.LENGTH_LONG).show();
                    }
                }
            });
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            return dialog;
        }

        /**
         * "home_setting" opens the home-title dialog; any other string opens the notification-bar
         * dialog. The result is kept in the static dialog field so the Cancel handlers can reach
         * it.
         */
        public void showSettingsDialog(String preference) {
            if (preference.equals("home_setting")) {
                dialog = createHomeTitleDialog();
            } else {
                dialog = createNotificationBarDialog();
            }
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        /**
         * Kept in a static field so the Cancel handler built inside createTapCountDialog can
         * dismiss it.
         */
        public void showTapCountDialog() {
            tapCountDialog = createTapCountDialog();
            tapCountDialog.setCanceledOnTouchOutside(false);
            tapCountDialog.show();
        }

        /**
         * Turns the default Bluetooth adapter on or off, then asks HomeActivity to refresh its
         * connectivity state. Any exception, such as a null adapter on a device without Bluetooth,
         * is caught and printed, so the wireless dialog still finishes.
         */
        public void setBluetoothEnabled(boolean enable, Context context) {
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (enable) {
                    adapter.enable();
                } else {
                    adapter.disable();
                }
                HomeActivity.sendPeripheralSettings(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Same pattern for Wi-Fi through the application-context WifiManager. The boolean returned
         * by setWifiEnabled is ignored, and failures are caught and printed.
         */
        public void setWifiEnabled(boolean enable, Context context) {
            try {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiManager.setWifiEnabled(enable);
                HomeActivity.sendPeripheralSettings(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Shows a single-choice list of the three policies. isWifi chooses which store, summary,
         * radio and static mode field are used, and selectedMode pre-checks the current entry. A
         * pick stores the summary text itself as the status, updates the summary, sets the mode
         * field and dismisses the dialog.
         */
        public void showWirelessModeDialog(final boolean isWifi, String title, int selectedMode) {
            // The array order defines the mode numbers used in wifiMode and bluetoothMode and in
            // the index mapping in onCreate.
            final CharSequence modes[] = {"Don't Care", "Always On", "Always Off"};

            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
            adb.setTitle(title);

            adb.setSingleChoiceItems(modes, selectedMode, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Don't Care changes no hardware and only refreshes HomeActivity's state. Any
                    // index outside 0 to 2 falls into this same branch.
                    switch (which) {
                        case 0:
                        default:
                            if (isWifi) {
                                // The status stored is the localized summary string. onCreate
                                // later compares it back against the same resources to rebuild the
                                // mode number.
                                PreferenceStore.getInstance(appContext).setWifiStatus(getString(R.string.pref_summary_dont_care));
                                wifiPref.setSummary(R.string.pref_summary_dont_care);
                                wifiMode = 0;
                                HomeActivity.sendPeripheralSettings(appContext);
                            } else {
                                PreferenceStore.getInstance(appContext).setBluetoothStatus(getString(R.string.pref_summary_dont_care));
                                bluetoothPref.setSummary(R.string.pref_summary_dont_care);
                                bluetoothMode = 0;
                                HomeActivity.sendPeripheralSettings(appContext);
                            }
                            break;
                        case 1:
                            if (isWifi) {
                                PreferenceStore.getInstance(appContext).setWifiStatus(getString(R.string.pref_summary_always_on));
                                wifiPref.setSummary(R.string.pref_summary_always_on);
                                // Always On and Always Off switch the radio at once; the enable
                                // helpers refresh HomeActivity themselves.
                                setWifiEnabled(true, appContext);
                                wifiMode = 1;
                            } else {
                                PreferenceStore.getInstance(appContext).setBluetoothStatus(getString(R.string.pref_summary_always_on));
                                bluetoothPref.setSummary(R.string.pref_summary_always_on);
                                setBluetoothEnabled(true, appContext);
                                bluetoothMode = 1;
                            }
                            break;
                        case 2:
                            if (isWifi) {
                                PreferenceStore.getInstance(appContext).setWifiStatus(getString(R.string.pref_summary_always_off));
                                wifiPref.setSummary(R.string.pref_summary_always_off);
                                setWifiEnabled(false, appContext);
                                wifiMode = 2;
                            } else {
                                PreferenceStore.getInstance(appContext).setBluetoothStatus(getString(R.string.pref_summary_always_off));
                                bluetoothPref.setSummary(R.string.pref_summary_always_off);
                                setBluetoothEnabled(false, appContext);
                                bluetoothMode = 2;
                            }
                            break;
                    }
                    // The dismiss goes through the static field because this listener is created
                    // before adb.create() assigns it. By the time a click arrives, the field holds
                    // this dialog.
                    wirelessDialog.dismiss();
                }
            });

            wirelessDialog = adb.create();
            wirelessDialog.show();
        }

        /**
         * Collects a denied-page title and message and, on OK, sends them with the MAC address,
         * activation code and device id to saveDeniedPage. Without a network only a toast appears
         * and nothing is stored. Both fields start empty, so pressing OK straight away writes the
         * two default strings.
         */
        public void showAccessDeniedMessageDialog() {
            CustomizeLookFeelActivity.inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = CustomizeLookFeelActivity.inflater.inflate(R.layout.dialog_access_denied_message,
                    getActivity().findViewById(R.id.root_home_title));
            final EditText editTitle = layout.findViewById(R.id.editTitle);
            final EditText editMsg = layout.findViewById(R.id.editMesage);
            //hints
            editTitle.setHint("Denied Page Title");
            editMsg.setHint("Denied Message");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Enter Title");
            builder.setView(layout);
            // Set up the buttons
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (AppUtils.isNetworkAvailable(appContext)) {
                        String title = editTitle.getText().toString();
                        String msg = editMsg.getText().toString();
                        String macAddress = AppUtils.getWlanMacAddress();
                        String actCode = AppUtils.getStringSetting(appContext, "activation_code", "");
                        String devicedID = AppUtils.getDeviceId(appContext);

                        // When no device id is available, a fixed string is passed in its place so
                        // the database path can still be built.
                        if (devicedID != null) {
                            saveDeniedPage(devicedID, macAddress, actCode, title, msg);
                        } else {
                            saveDeniedPage("XXXXXXXXXXXXXXX", macAddress, actCode, title, msg);
                        }
                    } else {
                        Toast.makeText(appContext, "Check your network connection.", Toast.LENGTH_SHORT).show();
                    }

                }
            });

            AlertDialog alert = builder.create();
            // Opens the soft keyboard together with the dialog so the user can type at once; the
            // other text dialogs do the same.
            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        }

        /**
         * Edits the int setting setting_drawer, a pixel value. The field is prefilled with the
         * current value, and the hint shows setting_drawer_default; both fall back to 26 when
         * unset. OK accepts 1 to 50, saves and syncs; any other value only shows a toast. The
         * AlertDialog closes after either button, so a rejected value has to be entered again by
         * reopening the dialog.
         */
        public AlertDialog createNotificationBarDialog() {
            LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = li.inflate(R.layout.dialog_advance_settings, getActivity().findViewById(R.id.root_home_title));
            final EditText input = view.findViewById(R.id.editHomeName);
            final String currentSetting = String.valueOf(AppUtils.getIntSetting(getActivity(), "setting_drawer", 26));
            String defaultSetting = String.valueOf(AppUtils.getIntSetting(getActivity(), "setting_drawer_default", 26));

            TextInputLayout textInputLayoutEdtWebSite = view.findViewById(R.id.input_layout_editWebSite);
            input.setText(currentSetting);
            input.setSelection(input.getText().length());
            textInputLayoutEdtWebSite.setHint("Enter pixel value for Notification Bar (default is "+defaultSetting+")");

            // Construct the AlertDialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Notification Bar Settings");
            builder.setView(view);
            // Set up the buttons
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CustomizeLookFeelActivity.dialog.dismiss();
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (input.getText().toString().trim().length() != 0) {
                        int val = AppUtils.parseIntOrZero(input.getText().toString());
                        // Example: "30" is saved as int 30 and synced as "30"; "60" shows
                        // toast_wronglimit and saves nothing.
                        if (val >= 1 && val <= 50) {
                            AppUtils.saveIntSetting(getActivity(), "setting_drawer", Integer.parseInt(input.getText().toString()));
                            FirebaseSettingsSync.getInstance().setNotificationSetting(String.valueOf(val));
                        } else {
                            Toast.makeText(getActivity(), R.string.toast_wronglimit, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.toast_wronglimitvalue, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            return alert;
        }

        /**
         * Edits the home-screen title stored in gobrowser_admin, prefilled with the current value
         * or its default. Any non-empty text, including text made only of spaces, is saved, shown
         * as "Title: <text>" and synced; empty text only shows a toast.
         */
        public AlertDialog createHomeTitleDialog() {
            CustomizeLookFeelActivity.inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = CustomizeLookFeelActivity.inflater.inflate(R.layout.dialog_homesccreen_title_change,
                    getActivity().findViewById(R.id.root_home_title));
            final EditText homeName = layout.findViewById(R.id.editHomeName);
            final String homeTitle = String.valueOf(AppUtils.getStringSetting(getActivity(), "gobrowser_admin", "GoBrowser"));
            homeName.setText(homeTitle);
            homeName.setSelection(homeName.getText().length());
            // Construct the AlertDialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Enter Title");
            builder.setView(layout);
            // Set up the buttons
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CustomizeLookFeelActivity.dialog.dismiss();
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String homeTitle = homeName.getText().toString();
                    if (!homeTitle.isEmpty()) {
                        AppUtils.saveStringSetting(getActivity(), "gobrowser_admin", homeTitle);
                        homescreenTitlePref.setSummary("Title: " + homeTitle);
                        FirebaseSettingsSync.getInstance().setHomescreenTitle(homeTitle);
                    } else {
                        Toast.makeText(getActivity(), R.string.toast_wrongHomeTitlevalue, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            return alert;
        }

        /**
         * Edits blocked_status, the number of taps needed on the home screen, defaulting to 5 and
         * prefilled with the current count. The field takes numbers only, and the hint text under
         * it is made visible. The layout is inflated with no parent because the builder attaches
         * it through setView.
         */
        public AlertDialog createTapCountDialog() {
            CustomizeLookFeelActivity.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = CustomizeLookFeelActivity.inflater.inflate(R.layout.dialog_number_of_taps, null);
            final int taps = AppUtils.getIntSetting(getActivity(), "blocked_status", 5);
            final EditText input = layout.findViewById(R.id.EditText_Password);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setText(String.valueOf(taps));
            input.setSelection(input.getText().length());
            TextView numberHint = layout.findViewById(R.id.textView_number_taps);
            numberHint.setVisibility(View.VISIBLE);

            // Construct the AlertDialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.title_of_number_of_taps);
            // Add the edit text to the dialog
            builder.setView(layout);
            // Set up the buttons
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    tapCountDialog.dismiss();
                    // Cancel always closes the dialog and adds a toast only when the field was
                    // left empty.
                    if (input.getText().toString().matches("")) {
                        Toast.makeText(getActivity(), R.string.toast_wrongtapcountsvalue, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (input.getText().toString().trim().length() != 0) {
                        int val = AppUtils.parseIntOrZero(input.getText().toString());
                        // Only 5 to 50 taps are accepted. Example: "8" saves 8, syncs "8" and
                        // shows "Tap 8 times in homescreen ..."; "3" shows toast_wrongtapcounts
                        // and saves nothing.
                        if (val >= 5 && val <= 50) {
                            AppUtils.saveIntSetting(getActivity(), "blocked_status", val);
                            FirebaseSettingsSync.getInstance().setNumberOfTaps(String.valueOf(val));
                            numberOfTapsPref.setSummary("Tap " + input.getText().toString() + " times in homescreen to enter GoBrowser Settings");
                        } else {
                            Toast.makeText(getActivity(), R.string.toast_wrongtapcounts, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.toast_wrongtapcountsvalue, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            return alert;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only request code 1 is handled, and it reports whether admin registration succeeded;
            // other codes are ignored.
            switch (requestCode) {
                case 1:
                    if (resultCode == getActivity().RESULT_OK) {
                        Toast.makeText(getActivity(), "Registered As Admin", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "Failed to register as Admin", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }

        /**
         * Loads the preference XML, then branches on upgrade_status. If it is not "1", every
         * customization entry is looked up and disabled, and only the title and orientation
         * summaries are filled. If it is "1", entries are enabled, filled from stored settings and
         * given listeners. Wi-Fi, Bluetooth and tap-count setup after the branch runs in both
         * cases.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getActivity().setTheme(AppUtils.APP_THEME_RES);
            addPreferencesFromResource(R.xml.customize_look_feel);

            // An unset upgrade_status reads as "0", so the disabled branch is taken until it is
            // exactly "1", compared case-insensitively.
            if (!AppUtils.getStringSetting(getActivity(), "upgrade_status", "0").equalsIgnoreCase("1")) {
                customizeHomeTitlePref = findPreference(getString(R.string.pref_key_customize_home_title));
                // Each key must exist in customize_look_feel, because setEnabled is called on
                // every lookup without a null check; this holds for both branches.
                customizeHomeTitlePref.setEnabled(false);

                advanceSettingPref = findPreference(getString(R.string.pref_key_advance_setting));
                advanceSettingPref.setEnabled(false);
                advanceSettingPref.setOnPreferenceClickListener(this);

                accessDeniedImagePref = findPreference(getString(R.string.pref_key_access_denied_image_title));
                accessDeniedImagePref.setEnabled(false);

                accessDeniedMessagePref = findPreference(getString(R.string.pref_key_access_denied_message_title));
                accessDeniedMessagePref.setEnabled(false);

                screenTimeoutPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_customize_home_screen_timeout));
                screenTimeoutPref.setEnabled(false);

                fullScreenPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_enable_full_screen));
                fullScreenPref.setEnabled(false);

                orientationPref = (ListPreference) findPreference(getString(R.string.pref_key_homescreen_orientation));
                orientationPref.setEnabled(false);

                // Both the list value and the summary come from home_screen_orientation,
                // defaulting to "System Default Orientation".
                String orientationSetting = AppUtils.getStringSetting(getActivity(), "home_screen_orientation", "System Default Orientation");
                orientationPref.setValue(AppUtils.getStringSetting(getActivity(), "home_screen_orientation", "System Default Orientation"));
                orientationPref.setSummary(orientationSetting);

                wallpaperPref = findPreference(getString(R.string.pref_key_wall_set));
                wallpaperPref.setEnabled(false);

                String homeTitle = String.valueOf(AppUtils.getStringSetting(getActivity(), "gobrowser_admin", "GoBrowser"));
                homescreenTitlePref = findPreference(getString(R.string.pref_key_homescreen_title));
                homescreenTitlePref.setEnabled(false);
                homescreenTitlePref.setSummary("Title: " + homeTitle);

                lockScreenPref = findPreference(getString(R.string.pref_key_lock_screen));
                lockScreenPref.setEnabled(false);

                iconSizePref = findPreference(getString(R.string.pref_key_icon_size));
                iconSizePref.setEnabled(false);

                fontSizePref = findPreference(getString(R.string.pref_key_font_size));
                fontSizePref.setEnabled(false);

                fontColorPref = findPreference(getString(R.string.pref_key_font_color));
                fontColorPref.setEnabled(false);

                spacingPref = findPreference(getString(R.string.pref_key_spacing_between_icon));
                spacingPref.setEnabled(false);

                wifiPref = findPreference(getString(R.string.pref_key_wifi_settings));
                wifiPref.setEnabled(false);

                bluetoothPref = findPreference(getString(R.string.pref_key_bluetooth_settings));
                bluetoothPref.setEnabled(false);

                standAloneModePref = (CheckBoxPreference) findPreference(getString(R.string.stand_alone_mode));
                standAloneModePref.setEnabled( false );

            } else {
                wallpaperPref = findPreference(getString(R.string.pref_key_wall_set));
                wallpaperPref.setOnPreferenceClickListener(this);
                wallpaperPref.setEnabled(true);

                accessDeniedImagePref = findPreference(getString(R.string.pref_key_access_denied_image_title));
                accessDeniedImagePref.setEnabled(true);
                accessDeniedImagePref.setOnPreferenceClickListener(this);

                accessDeniedMessagePref = findPreference(getString(R.string.pref_key_access_denied_message_title));
                accessDeniedMessagePref.setEnabled(true);
                accessDeniedMessagePref.setOnPreferenceClickListener(this);

                lockScreenPref = findPreference(getString(R.string.pref_key_lock_screen));
                lockScreenPref.setEnabled(true);
                // The lock-screen entry's summary is cleared when editing is allowed.
                lockScreenPref.setSummary("");
                lockScreenPref.setOnPreferenceClickListener(this);

                homescreenTitlePref = findPreference(getString(R.string.pref_key_homescreen_title));
                homescreenTitlePref.setEnabled(true);
                String homeTitle = String.valueOf(AppUtils.getStringSetting(getActivity(), "gobrowser_admin", "GoBrowser"));
                homescreenTitlePref.setSummary("Title: " + homeTitle);

                customizeHomeTitlePref = findPreference(getString(R.string.pref_key_customize_home_title));
                customizeHomeTitlePref.setEnabled(true);

                advanceSettingPref = findPreference(getString(R.string.pref_key_advance_setting));
                advanceSettingPref.setEnabled(true);
                advanceSettingPref.setOnPreferenceClickListener(this);

                screenTimeoutPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_customize_home_screen_timeout));
                screenTimeoutPref.setEnabled(true);

                wifiPref = findPreference(getString(R.string.pref_key_wifi_settings));
                wifiPref.setEnabled(true);

                bluetoothPref = findPreference(getString(R.string.pref_key_bluetooth_settings));
                bluetoothPref.setEnabled(true);

                standAloneModePref = (CheckBoxPreference) findPreference(getString(R.string.stand_alone_mode));
                standAloneModePref.setEnabled(true);

                // The check states come from the AppUtils booleans screen_timeout,
                // enable_full_screen and enable_stand_alone_mode, with summaries matching the
                // timeout state.
                if (!AppUtils.getBooleanSetting(getActivity(), "screen_timeout", false)) {
                    screenTimeoutPref.setChecked(false);
                    screenTimeoutPref.setSummary("If Checked, It will Timeout Display As Per System Settings");
                } else {
                    screenTimeoutPref.setChecked(true);
                    screenTimeoutPref.setSummary(R.string.pref_summary_screen_timeout);
                }

                fullScreenPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_enable_full_screen));
                fullScreenPref.setEnabled(true);
                if (!AppUtils.getBooleanSetting(getActivity(), "enable_full_screen", false)) {
                    fullScreenPref.setChecked(false);
                } else {
                    fullScreenPref.setChecked(true);
                }

                // StandAlone Mode
                standAloneModePref = (CheckBoxPreference) findPreference(getString(R.string.stand_alone_mode));
                standAloneModePref.setEnabled( true );

                if ( !AppUtils.getBooleanSetting(getActivity(), "enable_stand_alone_mode", false) ) {
                    standAloneModePref.setChecked( false );
                } else {
                    standAloneModePref.setChecked( true );
                }

                // Saves the new standalone state, sets the checkbox and syncs "true" or "false".
                // Returning false tells the framework not to apply the change itself, so the
                // checked state comes only from setChecked here.
                standAloneModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        preference.getKey();

                        boolean mode = (boolean)newValue;

                        if ( mode ) {
                            AppUtils.saveBooleanSetting( getActivity(), "enable_stand_alone_mode", true);
                            standAloneModePref.setChecked( true );
                            FirebaseSettingsSync.getInstance().setStandaloneMode( String.valueOf( true ) );

                        } else {
                            AppUtils.saveBooleanSetting( getActivity(), "enable_stand_alone_mode", false );
                            standAloneModePref.setChecked( false );
                            FirebaseSettingsSync.getInstance().setStandaloneMode( String.valueOf( false ) );
                        }

                        return false;
                    }
                } );

                orientationPref = (ListPreference) findPreference(getString(R.string.pref_key_homescreen_orientation));
                orientationPref.setEnabled(true);
                String orientationSetting = AppUtils.getStringSetting(getActivity(), "home_screen_orientation", "System Default Orientation");
                orientationPref.setValue(AppUtils.getStringSetting(getActivity(), "home_screen_orientation", "System Default Orientation"));
                orientationPref.setSummary(orientationSetting);

                // Maps the stored colour name to its position in the fontColors array built in
                // onPreferenceClick, so both lists must keep the same order. Empty or unknown
                // names map to 0 (Black). Example: "Dark Grey" gives index 3.
                String fontColor = AppUtils.getStringSetting(getActivity(), "text_color", "Black");
                if (fontColor.equalsIgnoreCase("")) {
                    fontColorIndex = 0;
                } else if (fontColor.equalsIgnoreCase("Black")) {
                    fontColorIndex = 0;
                } else if (fontColor.equalsIgnoreCase("Blue")) {
                    fontColorIndex = 1;
                } else if (fontColor.equalsIgnoreCase("Cyan")) {
                    fontColorIndex = 2;
                } else if (fontColor.equalsIgnoreCase("Dark Grey")) {
                    fontColorIndex = 3;
                } else if (fontColor.equalsIgnoreCase("Grey")) {
                    fontColorIndex = 4;
                } else if (fontColor.equalsIgnoreCase("Light Grey")) {
                    fontColorIndex = 5;
                } else if (fontColor.equalsIgnoreCase("Green")) {
                    fontColorIndex = 6;
                } else if (fontColor.equalsIgnoreCase("Magenta")) {
                    fontColorIndex = 7;
                } else if (fontColor.equalsIgnoreCase("Red")) {
                    fontColorIndex = 8;
                } else if (fontColor.equalsIgnoreCase("White")) {
                    fontColorIndex = 9;
                } else if (fontColor.equalsIgnoreCase("Yellow")) {
                    fontColorIndex = 10;
                } else {
                    fontColorIndex = 0;
                }
                // A stored value containing "Custom" reads the percentage from icon_size_dp for
                // the summary. The bare values "50", "100", "200" and "400" select indices 0 to 3
                // with the Small to Extra Large labels.
                String iconSize = AppUtils.getStringSetting(getActivity(), "icon_size", "100");
                iconSizePref = findPreference(getString(R.string.pref_key_icon_size));
                iconSizePref.setEnabled(true);
                iconSizePref.setOnPreferenceClickListener(this);
                if (iconSize.contains("Custom")) {
                    String size = AppUtils.getStringSetting(getActivity(), "icon_size_dp", "");
                    iconSizePref.setSummary("Application's Icon Size: Custom (" + size + "%)");
                } else if (iconSize.equals("50")) {
                    iconSizeIndex = 0;
                    iconSizePref.setSummary("Application's Icon Size: Small (" + iconSize + "%)");
                } else if (iconSize.equals("100")) {
                    iconSizeIndex = 1;
                    iconSizePref.setSummary("Application's Icon Size: Medium (" + iconSize + "%)");
                } else if (iconSize.equals("200")) {
                    iconSizeIndex = 2;
                    iconSizePref.setSummary("Application's Icon Size: Large (" + iconSize + "%)");
                } else if (iconSize.equals("400")) {
                    iconSizeIndex = 3;
                    iconSizePref.setSummary("Application's Icon Size: Extra Large (" + iconSize + "%)");
                } else {
                    iconSizeIndex = 4;
                    iconSizePref.setSummary("Application's Icon Size: Custom (" + iconSize + "%)");
                }

                // A value containing "Custom" reads text_size_sp. "Same as Icon Size" selects
                // index 0, and "50", "75" and "100" select indices 1 to 3 with the Small, Medium
                // and Large labels.
                String fontSize = AppUtils.getStringSetting(getActivity(), "text_size", "Same as Icon Size");
                fontSizePref = findPreference(getString(R.string.pref_key_font_size));
                fontSizePref.setEnabled(true);
                fontSizePref.setOnPreferenceClickListener(this);
                if (fontSize.contains("Custom")) {
                    String size = AppUtils.getStringSetting(getActivity(), "text_size_sp", "");
                    fontSizePref.setSummary("Application's Font Size: Custom (" + size + "%)");
                } else if (fontSize.equals("Same as Icon Size")) {
                    fontSizeIndex = 0;
                    fontSizePref.setSummary("Application's Font Size: Same as Icon Size");
                } else if (fontSize.equals("50")) {
                    fontSizeIndex = 1;
                    fontSizePref.setSummary("Application's Font Size: Small (" + fontSize + "%)");
                } else if (fontSize.equals("75")) {
                    fontSizeIndex = 2;
                    fontSizePref.setSummary("Application's Font Size: Medium (" + fontSize + "%)");
                } else if (fontSize.equals("100")) {
                    fontSizeIndex = 3;
                    fontSizePref.setSummary("Application's Font Size: Large (" + fontSize + "%)");
                } else {
                    fontSizeIndex = 4;
                    fontSizePref.setSummary("Application's Font Size: Custom (" + fontSize + "%)");
                }
                fontColorPref = findPreference(getString(R.string.pref_key_font_color));
                fontColorPref.setEnabled(true);
                fontColorPref.setOnPreferenceClickListener(this);
                fontColorPref.setSummary("Application's Title Color: " + fontColor);
                // Both the summary and the default value show the stored colour name as it was
                // saved, including an empty one.
                fontColorPref.setDefaultValue(fontColor);

                // Spacing defaults to "5" pixels when it has never been set.
                String spacingBetweenIcon = AppUtils.getStringSetting(getActivity(), "spacing_between_icon", "5");
                spacingPref = findPreference(getString(R.string.pref_key_spacing_between_icon));
                spacingPref.setEnabled(true);
                spacingPref.setOnPreferenceClickListener(this);
                spacingPref.setSummary(spacingBetweenIcon + " pixel");

                if (screenTimeoutPref != null) {
                    // Checked means the display may time out, so the keep-screen-on flag is
                    // cleared on the current window; unchecked adds it again. This matches the
                    // check the activity makes in onCreate, and returning true lets the checkbox
                    // update itself too.
                    screenTimeoutPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            boolean screenTimeout = (boolean) newValue;
                            if (screenTimeout) {
                                AppUtils.saveBooleanSetting(getActivity(), "screen_timeout", true);
                                screenTimeoutPref.setChecked(true);
                                screenTimeoutPref.setSummary(R.string.pref_summary_screen_timeout);
                                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                Log.i(TAG, "status of the screen timeout[" + screenTimeout + " ]");
                                FirebaseSettingsSync.getInstance().setSystemScreenTimeout(String.valueOf(true));
                            } else {
                                AppUtils.saveBooleanSetting(getActivity(), "screen_timeout", false);
                                screenTimeoutPref.setSummary("If Checked, It will Timeout Display As Per System Settings");
                                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                Log.i(TAG, "status of the screen timeout[" + screenTimeout + " ]");
                                FirebaseSettingsSync.getInstance().setSystemScreenTimeout(String.valueOf(false));
                            }
                            return true;
                        }
                    });
                }

                if (fullScreenPref != null) {
                    // Stores and syncs the full-screen choice; nothing on this screen changes the
                    // window for it.
                    fullScreenPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            boolean mode = (boolean) newValue;
                            if (mode) {
                                fullScreenPref.setChecked(true);
                                AppUtils.saveBooleanSetting(getActivity(), "enable_full_screen", true);
                                FirebaseSettingsSync.getInstance().setFullscreen(String.valueOf(mode));
                            } else {
                                fullScreenPref.setChecked(false);
                                AppUtils.saveBooleanSetting(getActivity(), "enable_full_screen", false);
                                FirebaseSettingsSync.getInstance().setFullscreen(String.valueOf(mode));
                            }
                            return true;
                        }
                    });
                }

                if (orientationPref != null) {
                    // Stores the selected value as chosen and shows it as the summary. Only the
                    // three known orientation names are synced; any other value is stored but not
                    // sent.
                    orientationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            String orientation = (String) newValue;
                            AppUtils.saveStringSetting(getActivity(), "home_screen_orientation", orientation);
                            orientationPref.setSummary(orientation);
                            if (orientation.equals("Landscape")) {
                                FirebaseSettingsSync.getInstance().setScreenOrientation("Landscape");
                            } else if (orientation.equals("Portrait")) {
                                FirebaseSettingsSync.getInstance().setScreenOrientation("Portrait");
                            } else if (orientation.equals("System Default Orientation")) {
                                FirebaseSettingsSync.getInstance().setScreenOrientation("System Default Orientation");
                            }
                            return true;
                        }
                    });
                }

                // The colour-picker and home-title click listeners are attached only in the
                // editing branch.
                customizeHomeTitlePref.setOnPreferenceClickListener(this);
                homescreenTitlePref.setOnPreferenceClickListener(this);

                AppUtils.getBooleanSetting(getActivity(), "enable_brandng", true);
                customizeHomeTitlePref.setEnabled(true);
                homescreenTitlePref.setEnabled(true);
            }
            // Rebuilds the Wi-Fi and Bluetooth mode numbers by comparing the stored status text
            // with the localized summaries, ignoring case. An unrecognised value maps to 0.
            // Example: a status equal to pref_summary_always_off gives 2.
            String currentWifiStatus = PreferenceStore.getInstance(appContext).getWifiStatus();
            if (currentWifiStatus.equalsIgnoreCase(getString(R.string.pref_summary_dont_care))) {
                wifiMode = 0;
            } else if (currentWifiStatus.equalsIgnoreCase(getString(R.string.pref_summary_always_on))) {
                wifiMode = 1;
            } else if (currentWifiStatus.equalsIgnoreCase(getString(R.string.pref_summary_always_off))) {
                wifiMode = 2;
            } else {
                wifiMode = 0;
            }

            String currentBluetoothStatus = PreferenceStore.getInstance(appContext).getBluetoothStatus();
            if (currentBluetoothStatus.equalsIgnoreCase(getString(R.string.pref_summary_dont_care))) {
                bluetoothMode = 0;
            } else if (currentBluetoothStatus.equalsIgnoreCase(getString(R.string.pref_summary_always_on))) {
                bluetoothMode = 1;
            } else if (currentBluetoothStatus.equalsIgnoreCase(getString(R.string.pref_summary_always_off))) {
                bluetoothMode = 2;
            } else {
                bluetoothMode = 0;
            }

            // These entries are looked up again so the summaries and listeners below apply in both
            // branches. The stored status text is shown directly as the summary.
            wifiPref = findPreference(getString(R.string.pref_key_wifi_settings));
            wifiPref.setSummary(currentWifiStatus);
            wifiPref.setOnPreferenceClickListener(this);
            bluetoothPref = findPreference(getString(R.string.pref_key_bluetooth_settings));
            bluetoothPref.setSummary(currentBluetoothStatus);
            bluetoothPref.setOnPreferenceClickListener(this);

            // The tap-count entry is never disabled by either branch, so it is always clickable.
            // Example: with the default of 5, the summary reads "Tap 5 Times in Homescreen to
            // Enter ... Settings".
            numberOfTapsPref = findPreference(getString(R.string.pref_key_customize_number_of_taps));
            int taps = AppUtils.getIntSetting(getActivity(), "blocked_status", 5);
            numberOfTapsPref.setSummary("Tap " + taps + " Times in Homescreen to Enter GoBrowser Settings");
            numberOfTapsPref.setOnPreferenceClickListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();

        }

        /**
         * Compares the clicked key against each known key in turn with independent if statements
         * and opens the matching dialog or activity. It always returns true.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {

            if (preference.getKey().equals( getString( R.string.pref_key_customize_home_title ) )) {
                // Colour picker for the primary colour. The chosen colour is saved to
                // strPrimaryColor, the status bar is recoloured, and the fragment is replaced by a
                // new LookFeelFragment so every screen element is rebuilt with the new colour.
                // themeHelper was created in onResume, which runs before any click can happen.
                ColorPickerDialog dialog = new ColorPickerDialog(appContext);
                dialog.setTitle(getString( R.string.color_picker_default_title ));
                dialog.setOnColorSelectedListener(new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(View v, int color) {
                        AppUtils.applyIntSetting(appContext, "strPrimaryColor", color);
                        Log.i("OnColorClick: ", "=color=" + AppUtils.getIntSetting(appContext, "strPrimaryColor", 0));
                        // Refresh Preference Screen.
                        themeHelper.applyStatusBarColor(getActivity().getWindow(), actionBar);
                        getFragmentManager().beginTransaction().
                                replace(android.R.id.content, new LookFeelFragment(), "CustomizeLookFeel").commit();
                    }
                });
                dialog.show();
            }
            if (preference.getKey().equals(getString(R.string.pref_key_homescreen_title))) {
                showSettingsDialog("home_setting");
            }
            // Opens the system screen for setting a device password, once per visit because of
            // canNavigate.
            if (preference.getKey().equals(getString(R.string.pref_key_lock_screen))) {
                if (canNavigate) {
                    canNavigate = false;
                    Intent passwordIntent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                    startActivity(passwordIntent);
                }
            }
            if (preference.getKey().equals(getString(R.string.pref_key_access_denied_image_title))) {
                startActivity(new Intent(appContext, AccessDeniedImageActivity.class));
            }
            // Opens ChangeMainScreenActivity, once per visit because of canNavigate.
            if (preference.getKey().equals(getString(R.string.pref_key_wall_set))) {
                if (canNavigate) {
                    canNavigate = false;
                    Intent wallpaperIntent = new Intent(getActivity(), ChangeMainScreenActivity.class);
                    startActivity(wallpaperIntent);
                }
            }
            if (preference.getKey().equals(getString(R.string.pref_key_advance_setting))) {
                showSettingsDialog("advance_setting");
            }
            if (preference.getKey().equals(getString(R.string.pref_key_access_denied_message_title))) {
                showAccessDeniedMessageDialog();
            }
            // Each fixed choice stores its number in icon_size and icon_size_dp, and syncs the
            // number. If the font follows the icon size, the number is also written to
            // text_size_sp. Example: Large stores "200" and "200" and syncs "200".
            if (preference.getKey().equals(getString(R.string.pref_key_icon_size))) {
                Log.i(TAG, "pref_key_icon_size");
                final CharSequence[] iconSizes = {"Small (50%)", "Medium (100%)", "Large (200%)",
                        "Extra Large (400%)", "Custom"};
                AlertDialog.Builder iconBuilder = new AlertDialog.Builder(getActivity());
                iconBuilder.setTitle("Icon Size");
                // The font mode is read when the list opens and captured by the listener, so it
                // reflects the setting at that moment.
                String fontSize = AppUtils.getStringSetting(getActivity(), "text_size", "Same as Icon Size");
                iconBuilder.setSingleChoiceItems(iconSizes, iconSizeIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                AppUtils.saveStringSetting(getActivity(), "icon_size", "50");
                                AppUtils.saveStringSetting(getActivity(), "icon_size_dp", "50");
                                if (fontSize.equalsIgnoreCase("Same as Icon Size")) {
                                    AppUtils.saveStringSetting(getActivity(), "text_size_sp", "50");
                                }
                                iconSizePref.setSummary("Application's Icon Size: " + iconSizes[0].toString());
                                iconSizeIndex = 0;
                                FirebaseSettingsSync.getInstance().setCustomizeIcon("50");
                                break;
                            case 1:
                                AppUtils.saveStringSetting(getActivity(), "icon_size", "100");
                                AppUtils.saveStringSetting(getActivity(), "icon_size_dp", "100");
                                if (fontSize.equalsIgnoreCase("Same as Icon Size")) {
                                    AppUtils.saveStringSetting(getActivity(), "text_size_sp", "100");
                                }
                                iconSizePref.setSummary("Application's Icon Size: " + iconSizes[1].toString());
                                iconSizeIndex = 1;
                                FirebaseSettingsSync.getInstance().setCustomizeIcon("100");
                                break;
                            case 2:
                                AppUtils.saveStringSetting(getActivity(), "icon_size", "200");
                                AppUtils.saveStringSetting(getActivity(), "icon_size_dp", "200");
                                if (fontSize.equalsIgnoreCase("Same as Icon Size")) {
                                    AppUtils.saveStringSetting(getActivity(), "text_size_sp", "200");
                                }
                                iconSizePref.setSummary("Application's Icon Size: " + iconSizes[2].toString());
                                iconSizeIndex = 2;
                                FirebaseSettingsSync.getInstance().setCustomizeIcon("200");
                                break;
                            case 3:
                                AppUtils.saveStringSetting(getActivity(), "icon_size", "400");
                                AppUtils.saveStringSetting(getActivity(), "icon_size_dp", "400");
                                if (fontSize.equalsIgnoreCase("Same as Icon Size")) {
                                    AppUtils.saveStringSetting(getActivity(), "text_size_sp", "400");
                                }
                                iconSizePref.setSummary("Application's Icon Size: " + iconSizes[3].toString());
                                iconSizeIndex = 3;
                                FirebaseSettingsSync.getInstance().setCustomizeIcon("400");
                                break;
                            // Custom stores the "Custom" label, sets index 4 and opens the numeric
                            // dialog prefilled with the current icon_size_dp. The summary is set
                            // at once from that old value; the numeric dialog's OK rewrites it and
                            // syncs only when a valid size is entered.
                            case 4:
                                AppUtils.saveStringSetting(getActivity(), "icon_size", iconSizes[4].toString());
                                iconSizeIndex = 4;
                                String value = AppUtils.getStringSetting(appContext, "icon_size_dp", "");
                                createCustomSizeDialog(appContext, "Custom Icon Size",
                                        "Icon Size: ", value, "(%)").show();
                                iconSizePref.setSummary("Application's Icon Size: Custom (" + value + "%)");
                                break;
                            default:
                                iconSizeIndex = 0;
                        }
                        // The list closes after any choice, including Custom, whose numeric dialog
                        // is already open on top of it.
                        iconSizeDialog.dismiss();
                    }
                });
                iconSizeDialog = iconBuilder.create();
                iconSizeDialog.show();
            }
            // Font choices store their percentage (the label for the first and the custom choice) in
            // text_size and a percentage in text_size_sp, then sync. The first choice copies the
            // current icon_size_dp, which is empty if unset.
            // Example: with icons at "200", picking "Same as Icon Size" stores text_size_sp "200"
            // and syncs "Same as Icon Size".
            if (preference.getKey().equals(getString(R.string.pref_key_font_size))) {
                Log.i(TAG, "pref_key_font_size");
                final CharSequence[] fontSizes = {"Same as Icon Size", "Small (50%)", "Medium (75%)", "Large (100%)", "Custom Font Size"};
                AlertDialog.Builder fontSizeBuilder = new AlertDialog.Builder(getActivity());
                fontSizeBuilder.setTitle("Font Size");
                fontSizeBuilder.setSingleChoiceItems(fontSizes, fontSizeIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                AppUtils.saveStringSetting(getActivity(), "text_size", fontSizes[0].toString());
                                String value = AppUtils.getStringSetting(appContext, "icon_size_dp", "");
                                //Default size for "Same as Icon Size" is the current icon size.
                                AppUtils.saveStringSetting(getActivity(), "text_size_sp", value);
                                fontSizePref.setSummary("Application's Font Size: " + fontSizes[0].toString());
                                fontSizeIndex = 0;
                                FirebaseSettingsSync.getInstance().setFontSize("Same as Icon Size");
                                break;
                            case 1:
                                AppUtils.saveStringSetting(getActivity(), "text_size", "50");
                                AppUtils.saveStringSetting(getActivity(), "text_size_sp", "50");
                                fontSizePref.setSummary("Application's Font Size: " + fontSizes[1].toString());
                                fontSizeIndex = 1;
                                FirebaseSettingsSync.getInstance().setFontSize("50");
                                break;
                            case 2:
                                AppUtils.saveStringSetting(getActivity(), "text_size", "75");
                                AppUtils.saveStringSetting(getActivity(), "text_size_sp", "75");
                                fontSizePref.setSummary("Application's Font Size: " + fontSizes[2].toString());
                                fontSizeIndex = 2;
                                FirebaseSettingsSync.getInstance().setFontSize("75");
                                break;
                            case 3:
                                AppUtils.saveStringSetting(getActivity(), "text_size", "100");
                                AppUtils.saveStringSetting(getActivity(), "text_size_sp", "100");
                                fontSizePref.setSummary("Application's Font Size: " + fontSizes[3].toString());
                                fontSizeIndex = 3;
                                FirebaseSettingsSync.getInstance().setFontSize("100");
                                break;
                            // Like the icon Custom choice: the label is saved, the numeric dialog
                            // opens with the current text_size_sp, and the summary uses that value
                            // until the dialog's OK replaces it.
                            case 4:
                                AppUtils.saveStringSetting(getActivity(), "text_size", fontSizes[4].toString());
                                fontSizeIndex = 4;
                                String customFontSize = AppUtils.getStringSetting(appContext, "text_size_sp", "");
                                createCustomSizeDialog(appContext, "Custom Font Size",
                                        "Font Size: ", customFontSize, "(%)").show();

                                fontSizePref.setSummary("Application's Font Size: Custom (" + customFontSize + "%)");
                                break;
                            default:
                                fontSizeIndex = 0;
                        }
                        fontSizeDialog.dismiss();
                    }
                });
                fontSizeDialog = fontSizeBuilder.create();
                fontSizeDialog.show();
            }
            // Each pick saves the colour name to text_color, updates the summary, sets
            // fontColorIndex and syncs the name. The array order must match the index mapping in
            // onCreate.
            if (preference.getKey().equals(getString(R.string.pref_key_font_color))) {
                Log.i(TAG, "pref_key_font_color");
                final CharSequence[] fontColors = {"Black", "Blue", "Cyan", "Dark Grey", "Grey", "Light Grey", "Green", "Magenta", "Red", "White", "Yellow"};
                AlertDialog.Builder fontColorBuilder = new AlertDialog.Builder(getActivity());
                fontColorBuilder.setTitle("Text Color");
                fontColorBuilder.setSingleChoiceItems(fontColors, fontColorIndex, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                AppUtils.saveStringSetting(getActivity(), "text_color", fontColors[0].toString());
                                fontColorPref.setSummary("Application's Title Color: " + fontColors[0].toString());
                                fontColorIndex = 0;
                                FirebaseSettingsSync.getInstance().setFontColor(fontColors[0].toString());
                                break;
                            case 1:
                                AppUtils.saveStringSetting(getActivity(), "text_color", fontColors[1].toString());
                                fontColorPref.setSummary("Application's Title Color: " + fontColors[1].toString());
                                fontColorIndex = 1;
                                FirebaseSettingsSync.getInstance().setFontColor(fontColors[1].toString());
                                break;
                            case 2:
                                AppUtils.saveStringSetting(getActivity(), "text_color", fontColors[2].toString());
                                fontColorPref.setSummary("Application's Title Color: " + fontColors[2].toString());
                                fontColorIndex = 2;
                                FirebaseSettingsSync.getInstance().setFontColor(fontColors[2].toString());
                                break;
                            case 3:
                                AppUtils.saveStringSetting(getActivity(), "text_color", fontColors[3].toString());
                                fontColorPref.setSummary("Application's Title Color: " + fontColors[3].toString());
                                fontColorIndex = 3;
                                FirebaseSettingsSync.getInstance().setFontColor(fontColors[3].toString());
                                break;
                            case 4:
                                AppUtils.saveStringSetting(getActivity(), "text_color", fontColors[4].toString());
                                fontColorPref.setSummary("Application's Title Color: " + fontColors[4].toString());
                                fontColorIndex = 4;
                                FirebaseSettingsSync.getInstance().setFontColor(fontColors[4].toString());
                                break;
                            case 5:
                                AppUtils.saveStringSetting(getActivity(), "text_color", fontColors[5].toString());
                                fontColorPref.setSummary("Application's Title Color: " + fontColors[5].toString());
                                fontColorIndex = 5;
                                FirebaseSettingsSync.getInstance().setFontColor(fontColors[5].toString());
                                break;
                            case 6:
                                AppUtils.saveStringSetting(getActivity(), "text_color", fontColors[6].toString());
                                fontColorPref.setSummary("Application's Title Color: " + fontColors[6].toString());
                                fontColorIndex = 6;
                                FirebaseSettingsSync.getInstance().setFontColor(fontColors[6].toString());
                                break;
                            case 7:
                                AppUtils.saveStringSetting(getActivity(), "text_color", fontColors[7].toString());
                                fontColorPref.setSummary("Application's Title Color: " + fontColors[7].toString());
                                fontColorIndex = 7;
                                FirebaseSettingsSync.getInstance().setFontColor(fontColors[7].toString());
                                break;
                            case 8:
                                AppUtils.saveStringSetting(getActivity(), "text_color", fontColors[8].toString());
                                fontColorPref.setSummary("Application's Title Color: " + fontColors[8].toString());
                                fontColorIndex = 8;
                                FirebaseSettingsSync.getInstance().setFontColor(fontColors[8].toString());
                                break;
                            case 9:
                                AppUtils.saveStringSetting(getActivity(), "text_color", fontColors[9].toString());
                                fontColorPref.setSummary("Application's Title Color: " + fontColors[9].toString());
                                fontColorIndex = 9;
                                FirebaseSettingsSync.getInstance().setFontColor(fontColors[9].toString());
                                break;
                            case 10:
                                AppUtils.saveStringSetting(getActivity(), "text_color", fontColors[10].toString());
                                fontColorPref.setSummary("Application's Title Color: " + fontColors[10].toString());
                                fontColorIndex = 10;
                                FirebaseSettingsSync.getInstance().setFontColor(fontColors[10].toString());
                                break;
                            default:
                                fontColorIndex = 0;
                        }
                        fontColorDialog.dismiss();
                    }
                });
                fontColorDialog = fontColorBuilder.create();
                fontColorDialog.show();
            }
            if (preference.getKey().equals(getString(R.string.pref_key_wifi_settings))) {
                // The current mode number pre-selects the matching radio entry in the wireless
                // dialog.
                showWirelessModeDialog(true, "WiFi Settings", wifiMode);
            }
            if (preference.getKey().equals(getString(R.string.pref_key_bluetooth_settings))) {
                showWirelessModeDialog(false, "Bluetooth Settings", bluetoothMode);
            }

            // The title passed here must match the string createCustomSizeDialog checks, or the
            // dialog would use the 10 to 600 size rules instead.
            if (preference.getKey().equals(getString(R.string.pref_key_spacing_between_icon))) {
                String value = AppUtils.getStringSetting(appContext, "spacing_between_icon", "5");
                createCustomSizeDialog(appContext, "Spacing between the icons",
                        "", value, "(Pixel)").show();
            }

            preference.getKey().equals(getString(R.string.pref_key_customize_look_feel));

            if (preference.getKey().equals(getString(R.string.pref_key_customize_number_of_taps))) {
                showTapCountDialog();
            }
            return true;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Re-arms the lock-screen and wallpaper entries after returning from either activity.
            // It then reapplies the theme and builds a ThemeManager from the application context
            // to recolour the status bar.
            canNavigate = true;
            getActivity().setTheme(AppUtils.APP_THEME_RES);
            themeHelper = new ThemeManager(getActivity().getApplicationContext());
            themeHelper.applyStatusBarColor(getActivity().getWindow(), actionBar);
        }

        @Override
        public void onStop() {
            super.onStop();

        }
    }
}
