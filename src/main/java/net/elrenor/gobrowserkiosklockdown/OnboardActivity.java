/*
 * First-run screen that asks the user to make this app the default home launcher and hands over to
 * HomeActivity once that is true. On create it sets first-web-launch and boot-completed flags,
 * clears the exit preference, stores the status bar height as the drawer setting and tints the
 * button. The button enables HomeActivity, clears this package's preferred activities, briefly
 * enables FakeHomeLauncherActivity and fires a home intent, then returns the fake component to its
 * default state. Each onResume checks the reported default home and starts HomeActivity when it is
 * this package. The static instance lets finishOnboarding close the screen.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.LauncherUtil;
import net.elrenor.gobrowserkiosklockdown.util.PreferenceStore;

public class OnboardActivity extends Activity implements OnClickListener {

	/**
	 * Assigned in onCreate; resetPreferredLauncher uses it for the package manager and to start
	 * the home intent.
	 */
	private static ContextWrapper context;
	private static String TAG = "OnboardActivity";
	ImageView helpImage;
	/**
	 * Assigned at the end of onCreate, so finishOnboarding does nothing until the screen has been
	 * created.
	 */
	public static Activity instance;
	private Button setDefaultButton;
	private SharedPreferences prefs;
	boolean onCreateFlag = false;

	public static void finishOnboarding() {
		if (instance != null) {
			Log.i(TAG, "onBoardActivity.finish() activity");
			instance.finish();
		}
	}

	/**
	 * Divides by system density and truncates: 63 px at density 2.625 gives 24 dp, and 50 px at
	 * 3.0 gives 16.
	 */
	public static int pxToDp(int px) {
		return (int) (px / Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Sets HomeActivity to enabled without killing the app, then clears preferred activities saved
	 * for this package so the next home intent is not resolved to an earlier choice.
	 */
	void disableHomeActivity() {
		PackageManager packageManager = getPackageManager();
		ComponentName componentName = new ComponentName(this, HomeActivity.class);
		packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
		packageManager.clearPackagePreferredActivities(getApplication().getPackageName());
	}

	/**
	 * Order matters: HomeActivity is enabled and preferences cleared, the fake component is
	 * enabled before the home intent is fired, and only afterwards is it returned to its default
	 * state.
	 */
	public void resetPreferredLauncher() {
		Log.i(TAG, "resetPreferredLauncher >> ");
		PackageManager packageManager = context.getPackageManager();

		disableHomeActivity();
		ComponentName componentName = new ComponentName(context, FakeHomeLauncherActivity.class);
		packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);

		Intent selector = new Intent(Intent.ACTION_MAIN);
		selector.addCategory(Intent.CATEGORY_HOME);
		// NEW_TASK is needed because the start goes through the static context rather than as a
		// plain activity-to-activity launch.
		selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(selector);

		LauncherUtil.isDefaultHome(this);

		// COMPONENT_ENABLED_STATE_DEFAULT returns the component to the state declared in the
		// manifest.
		packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
				PackageManager.DONT_KILL_APP);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.buttonSetDefaultHome:
			String defHome = LauncherUtil.getDefaultHomePackage(this);
			Log.i(TAG, "LauncherUtil default Home is [" + defHome + "]");
			// Logs the current default home and shows a hint toast before the reset runs.
			Toast.makeText(this, getString(R.string.toast_setdefault_home_launcher), Toast.LENGTH_SHORT).show();
			resetPreferredLauncher();
			break;

		default:
			break;

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_onboarding);

		context = this;
		PreferenceStore.getInstance(this).setWebLaunchFirstTime(true);

		setDefaultButton = findViewById(R.id.buttonSetDefaultHome);
		setDefaultButton.setOnClickListener(this);

		helpImage = findViewById(R.id.imageViewHelpOnboarding);
		int sdkVersion = Build.VERSION.SDK_INT;
		// Only KitKat and Lollipop-or-later get a help image here; other versions keep whatever
		// the layout sets.
		if (sdkVersion == Build.VERSION_CODES.KITKAT) {
			helpImage.setImageResource(R.drawable.kitkat_howtofn);
		} else if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			helpImage.setImageResource(R.drawable.lollipop_howtofn);
		}

		prefs = getSharedPreferences("app_setting", Context.MODE_PRIVATE);
		// apply writes asynchronously, but readers in the same process see the new value at once.
		prefs.edit().putBoolean(getString(R.string.pref_keyvalue_exit), false).apply();
		HomeActivity.removeOverlayView(OnboardActivity.this);
		onCreateFlag = true;

		instance = this;

		// Example: a 63 px status bar dimen at density 2.625 becomes 24 dp, plus 2 gives 26, saved
		// as both current and default drawer value; if the dimen is missing the value is 2.
		int drawer_height = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			drawer_height = pxToDp(getResources().getDimensionPixelSize(resourceId));
		}
		drawer_height += 2;
		AppUtils.saveIntSetting(context, "setting_drawer", drawer_height);
		AppUtils.saveIntSetting(context, "setting_drawer_default", drawer_height);
		PreferenceStore.getInstance(context).setBootCompleted(true);
		// A stored color of 0 counts as unset; either way the status bar gets a darkened version
		// of the button color on Lollipop and later.
		int primaryColor = AppUtils.getIntSetting(this, "strPrimaryColor", 0);
		if (primaryColor != 0) {
			setDefaultButton.setBackgroundColor(primaryColor);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().setStatusBarColor(AppUtils.darkenColor(primaryColor));
			}
		} else {
			setDefaultButton.setBackgroundColor(Color.parseColor("#125688"));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().setStatusBarColor(AppUtils.darkenColor(Color.parseColor("#125688")));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "Resume");
		String defHome = LauncherUtil.getDefaultHomePackage(this);
		// When the reported default home is this package, the activity jumps straight to
		// HomeActivity.
		if (defHome.equals(getPackageName())) {
			Log.i(TAG, "default Home [" + defHome + " ]");
			Intent homeIntent = new Intent();
			ComponentName comName = new ComponentName(this, HomeActivity.class);
			homeIntent.setComponent(comName);

			// A failed start only prints the exception, leaving onboarding on screen.
			try {
				homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(homeIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// When this package is not the default home, only diagnostics are logged and the
			// screen waits for the user to press the button.
			boolean setDefaultLauncherFlag = LauncherUtil.isDefaultHome(this);
			String defaultHome = LauncherUtil.getDefaultHomePackage(OnboardActivity.this);
			Log.i(TAG, "mFlagOnCreate [" + onCreateFlag + "]onResume [" + setDefaultLauncherFlag + "] defaultHome["
					+ defaultHome + "]");
		}

	}

}
