/*
 * Lets the user choose which of three settings entries (Bluetooth, mobile data, Wi-Fi) are
 * allowed, each stored as a boolean preference keyed by its display name. onCreate loads the names
 * currently stored as true into selectedSettings. Tapping a row flips its checkbox and adds the
 * name to, or removes it from, that list. Save writes true or false for every name from list
 * membership, notifies HomeActivity.sendPeripheralSettings and closes; Cancel closes without
 * writing.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import net.elrenor.gobrowserkiosklockdown.adapter.CustomListOfAllowedSettingsAdpater;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.ThemeManager;

public class AllowedSettingsActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * The display names double as preference keys, so editing a string changes which stored value
     * is read and written; index i must match index i of settingIcons.
     */
    String[] settingNames = {
            "Bluetooth Setting",
            "Mobile Data Setting",
            "Wifi Setting"
    };
    Integer[] settingIcons = {

            R.drawable.icon_bluetooth,
            R.drawable.icon_mobile_data,
            R.drawable.icon_wifi

    };
    String logTag = "AllowedSettings";
    Button saveButton, cancelButton;
    CustomListOfAllowedSettingsAdpater adapter;
    CheckBox checkBox;
    ListView listView;
    /**
     * Membership, not order or count, decides what saveSettings writes for each name.
     */
    ArrayList<String> selectedSettings = new ArrayList<>();
    ActionBar actionBar;
    ThemeManager themeHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(AppUtils.APP_THEME_RES);
        setContentView(R.layout.activity_allowed_settings);
        actionBar = getSupportActionBar();
        if (null != actionBar) {

            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        themeHelper = new ThemeManager(this);
        ThemeManager.applyStatusBarColor(getWindow(), actionBar);

        setTitle(R.string.activity_title_periheralsetting);

        // Keep the screen on unless the screen timeout is allowed
        boolean screenTimeout = AppUtils.getBooleanSetting(getApplicationContext(), "screen_timeout", false);
        if (!screenTimeout) {
            Log.i(logTag, "Screen Timeout");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        adapter = new CustomListOfAllowedSettingsAdpater(
                this, settingNames, settingIcons);
        listView = findViewById(R.id.list);
        saveButton = findViewById(R.id.buttonSave);
        cancelButton = findViewById(R.id.buttonCancel);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        // Preloads the names stored as true so that Save keeps them unless the user removes them.
        for (int j = 0; j < settingNames.length; j++) {
            boolean result = AppUtils.getBooleanSetting(getApplicationContext(), settingNames[j], false);
            if (result) {
                Log.i("peripheralArrayList", "saveperipheralDevices: " + selectedSettings);
                selectedSettings.add(settingNames[j]);
            }
        }
        listView.setAdapter(adapter);

        // A stored 0 means no primary colour is saved, so both buttons use the fixed fallback
        // colour.
        int primaryColor = AppUtils.getIntSetting(AllowedSettingsActivity.this, "strPrimaryColor", 0);
        if (primaryColor != 0) {
            saveButton.setBackgroundColor(primaryColor);
            cancelButton.setBackgroundColor(primaryColor);
        }
        else
        {
            saveButton.setBackgroundColor(Color.parseColor("#125688"));
            cancelButton.setBackgroundColor(Color.parseColor("#125688"));
        }

    }
    @Override
    public void onClick(View view) {
        if (view == saveButton) {
            saveSettings();
        } else if (view == cancelButton) {
            finish();
        }
    }
   /**
    * Writes an explicit value for all three keys by a case-insensitive search of selectedSettings.
    * Example: with selectedSettings = ["Wifi Setting"], Bluetooth and Mobile Data are saved false
    * and Wifi is saved true.
    */
   private void saveSettings() {
        try {
            for (int i = 0; i < settingNames.length; i++) {
                Log.i("peripheralArrayList", "saveperipheralDevices: " + selectedSettings);
                boolean selected = false;
                for (int j = 0; j < selectedSettings.size(); j++) {
                    if (settingNames[i].equalsIgnoreCase(selectedSettings.get(j))) {
                        selected = true;
                        break;
                    }
                }
                if (!selected) {
                    AppUtils.saveBooleanSetting(getApplicationContext(), settingNames[i], false);
                }
                if (selected) {
                    AppUtils.saveBooleanSetting(getApplicationContext(), settingNames[i], true);
                }
            }
            // Cleared before the notify call and finish, so the list never outlives a save.
            selectedSettings.clear();
            HomeActivity.sendPeripheralSettings(AllowedSettingsActivity.this);
            AllowedSettingsActivity.this.finish();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Uses the tapped row's checkbox as the current state and maps position straight into
     * settingNames, which relies on the adapter listing rows in the same order; remove drops only
     * the first equal entry.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        checkBox = view.findViewById(R.id.checked);
        if (!checkBox.isChecked()) {
            checkBox.setChecked(true);
            selectedSettings.add(settingNames[position]);
        } else {
            checkBox.setChecked(false);
            selectedSettings.remove(settingNames[position]);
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
    protected void onResume() {
        super.onResume();
    }
}
