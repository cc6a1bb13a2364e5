/*
 * Lists the kiosk's allowed websites and opens the add-website screen from a floating button.
 * Loading runs through LoadWebsitesTask, which calls FirebaseSettingsSync.loadWebsites on a worker
 * thread while a progress dialog is shown. It starts on create, on every resume, and whenever the
 * add screen returns with request code 2. The static activity and clickEnabled fields are shared
 * with that static task, so the task needs onCreate to have set activity first. Without
 * upgrade_status "1", adding stops at three entries and an upgrade dialog appears instead.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import net.elrenor.gobrowserkiosklockdown.adapter.ManageWebsiteAdapter;
import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.ThemeManager;

public class ManageWebsitesActivity extends AppCompatActivity implements OnItemClickListener {
	public static ListView listView;
	public static String TAG = ManageWebsitesActivity.class.getSimpleName();
	/**
	 * getWebsiteCount reads its size; while it is null the count comes back as 0 through the
	 * caught exception.
	 */
	public static ManageWebsiteAdapter adapter = null;
	/**
	 * Set in onCreate and used by LoadWebsitesTask as the progress dialog's context, because the
	 * static task holds no activity reference of its own.
	 */
	static Activity activity;
	/**
	 * Cleared when the upgraded path opens AddWebsiteActivity, and set again after each load, on
	 * cancel and in onResume, so repeated taps open the add screen once.
	 */
	static boolean clickEnabled = true;
	/**
	 * Filled from getWebsiteCount on each free-path tap and reset to 0 when the limit dialog is
	 * shown.
	 */
	int websiteCount = 0;
	ActionBar actionBar;
	ThemeManager themeHelper;

	/**
	 * Creates a new task on every call because an AsyncTask instance can be executed only once.
	 */
	public static void loadWebsiteInfo() {
		LoadWebsitesTask task = new LoadWebsitesTask();
		task.execute();
	}

	private void refreshWebsites() {
		loadWebsiteInfo();
	}

	/**
	 * Upgrade Now opens UpgradeToProActivity and finishes this screen; Cancel only dismisses the
	 * dialog and leaves the list as it was.
	 */
	private void showUpgradeDialog(String msg) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Upgrade Now!!");
		alertDialogBuilder.setMessage(msg);
		alertDialogBuilder.setPositiveButton("Upgrade Now", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(ManageWebsitesActivity.this, UpgradeToProActivity.class);
				startActivity(intent);
				finish();
			}
		});
		alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Any exception, including one from a null adapter, is printed and the count stays 0, which
	 * lets the free path open the add screen.
	 */
	public int getWebsiteCount() {
		int count = 0;
		try {
			count = adapter.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both add-button paths pass request code 2, so the list reloads after AddWebsiteActivity
		// returns, whatever its result code.
		if (requestCode == 2) {
			refreshWebsites();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_websites);
		activity = this;

		listView = findViewById(android.R.id.list);
		listView.setDivider(null);
		listView.setDividerHeight(0);

		setTitle(R.string.allowed_website_activity);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		setTheme(AppUtils.APP_THEME_RES);
		themeHelper = new ThemeManager(this);
		ThemeManager.applyStatusBarColor(getWindow(), actionBar);

		// When screen_timeout is true the window keeps its normal timeout; otherwise
		// FLAG_KEEP_SCREEN_ON holds the display on while this screen is visible.
		if (AppUtils.getBooleanSetting(getApplicationContext(), "screen_timeout", false)) {
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		FloatingActionButton addButton = findViewById(R.id.fab);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// "1" marks the upgraded state with no site limit; the default "0" applies when
				// the setting is absent.
				if (AppUtils.getStringSetting(getApplicationContext(), "upgrade_status", "0").toString().equals("1")) {
					// The free path below does not consult clickEnabled.
					if (clickEnabled) {
						clickEnabled = false;
						Intent intent = new Intent(ManageWebsitesActivity.this, AddWebsiteActivity.class);
						startActivityForResult(intent, 2);
					}
				} else // upgrade status is 0
				{
					websiteCount = getWebsiteCount();
					Log.i(TAG, "website Count [" + websiteCount + " ]");
					// Example: with three rows getCount returns 3, 3 >= 3 holds and the dialog
					// shows; with two rows the add screen opens.
					if (websiteCount >= 3) {
						websiteCount = 0;
						showUpgradeDialog(
								"In free version you can only show 3 Website on Kiosk home screen."
										+ "\n\nTo remove this limitation and to enable other Pro features, kindly Upgrade. ");
					} else {
						Intent intent = new Intent(ManageWebsitesActivity.this, AddWebsiteActivity.class);
						startActivityForResult(intent, 2);
					}

				}
			}
		});
		// onResume runs right after onCreate and refreshes again, so a fresh start triggers two
		// loads.
		refreshWebsites();
		// A stored primary color of 0 counts as unset and the button falls back to the fixed
		// default tint.
		int primaryColor = AppUtils.getIntSetting(this, "strPrimaryColor", 0);
		if (primaryColor != 0) {
			addButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
		} else {
			addButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#125688")));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		listView.showContextMenuForChild(view);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {

		case android.R.id.home:
			onBackPressed();
			break;

		default:
			break;
		}
		// Returns true for every item, so the event counts as handled even for ids that match no
		// case.
		return true;
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "In Pause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshWebsites();
		FirebaseSettingsSync.getInstance().init(this);
		clickEnabled = true;
	}

	/**
	 * Static nested class, so it holds no implicit reference to the activity and reaches the UI
	 * only through the static activity field.
	 */
	private static class LoadWebsitesTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog = null;

		@Override
		protected Void doInBackground(Void... params) {
			FirebaseSettingsSync.getInstance().loadWebsites();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Re-enables the upgraded add path once loading ends.
			clickEnabled = true;
			// progressDialog was assigned in onPreExecute before the background work; dismissal is
			// guarded because the dialog's window may be gone if the activity was destroyed during
			// the load.
			if(progressDialog.isShowing()){
				try {
					progressDialog.dismiss();
				} catch (Exception e){
					e.printStackTrace();
				}
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			clickEnabled = true;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground, so the dialog covers the whole load;
			// activity must still be a live window here.
			progressDialog = ProgressDialog.show(activity, null, "Loading website info..");
			super.onPreExecute();
		}
	}
}
