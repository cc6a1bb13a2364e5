/*
 * Lists Wi-Fi, Bluetooth and mobile data settings and opens the matching system screen on tap.
 * Before building the list it counts how many of these names are stored as true boolean settings
 * and hands that count, with the names and icons, to the adapter. Each name serves as display
 * label, preference key and the text matched in the click handler.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import net.elrenor.gobrowserkiosklockdown.adapter.CustomListOfAllowedSettingsAtHomeAdpater;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.ThemeManager;

public class PeripheralSettingsActivity extends AppCompatActivity {

	ActionBar actionBar;
	ThemeManager themeHelper;
	int enabledCount = 0;
	ListView listView;
	/**
	 * Renaming an entry changes its label, the preference key it is counted under, and the branch
	 * it matches on click, all at once.
	 */
	String[] settingNames = { "Wifi Setting", "Bluetooth Setting",
													"Mobile Data Setting" };
	/**
	 * Must stay index-aligned with settingNames: icon i belongs to name i.
	 */
	Integer[] settingIcons = { R.drawable.icon_wifi,
														R.drawable.icon_bluetooth,
														R.drawable.icon_mobile_data};
	String TAG = "Allowed Setting At Home";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(AppUtils.APP_THEME_RES);
		setContentView(R.layout.activity_allowed_at_home_settings);
		setTitle(R.string.activity_title_periheralsetting);
		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		themeHelper = new ThemeManager(getApplicationContext());
		ThemeManager.applyStatusBarColor(getWindow(), actionBar);

		// Example: with Wifi Setting and Mobile Data Setting true and Bluetooth Setting false,
		// enabledCount ends at 2.
		for (int i = 0; i < settingNames.length; i++) {
			if (AppUtils.getBooleanSetting(getApplicationContext(),
					settingNames[i], false)) {
				enabledCount = enabledCount + 1;
			}
			Log.i(TAG, enabledCount + "Counter");
		}

		Log.i(TAG, settingNames.length + "web length" + settingIcons.length
				+ "Image length");

		Log.i(TAG,
				AppUtils.getBooleanSetting(getApplicationContext(),
						"Wifi Setting", false)
						+ "wifi");
		Log.i(TAG,
				AppUtils.getBooleanSetting(getApplicationContext(),
						"Bluetooth Setting", false)
						+ "Bluetooth");
		Log.i(TAG,
				AppUtils.getBooleanSetting(getApplicationContext(),
						"Mobile Data Setting", false)
						+ "Mobile");

		// The adapter receives only how many entries are enabled, not which ones.
		CustomListOfAllowedSettingsAtHomeAdpater adapter = new CustomListOfAllowedSettingsAtHomeAdpater(
				this, settingNames, settingIcons, enabledCount);
        listView = findViewById(R.id.list);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The branch is chosen by comparing the tapped name, ignoring case, rather than by
				// position.
				if (settingNames[position].equalsIgnoreCase(
						"Wifi Setting")) {
					// The action string equals WifiManager.ACTION_PICK_WIFI_NETWORK; the extras
					// are plain string keys that the settings screen may or may not honour.
					Intent panelIntent = new Intent(
							"android.net.wifi.PICK_WIFI_NETWORK");
					panelIntent.putExtra("only_access_points", true);
					panelIntent.putExtra("extra_prefs_show_button_bar", true);
					panelIntent.putExtra("wifi_enable_next_on_connect", true);

					startActivity(panelIntent);

				}

				else if (settingNames[position]
						.equalsIgnoreCase("Bluetooth Setting")) {
					Intent intent = new Intent();
					// NEW_TASK starts the system settings screen in its own task.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
					intent.putExtra("only_access_points", true);
					intent.putExtra("extra_prefs_show_button_bar", true);
					startActivity(intent);

				}

				else if (settingNames[position]
						.equalsIgnoreCase("Mobile Data Setting")) {
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Mobile data is served by the data roaming settings screen.
					intent.setAction(Settings.ACTION_DATA_ROAMING_SETTINGS);
					startActivity(intent);

				}

				else {
					// Reached only if a name matches none of the three strings above, which the
					// fixed array does not produce.
					Toast.makeText(PeripheralSettingsActivity.this, "You Clicked at Worng choice", Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
		}
		// Returns true for any item, so unmatched ids are also treated as handled.
		return true;
	}

}
