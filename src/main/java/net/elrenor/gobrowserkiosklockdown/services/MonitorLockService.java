/*
 * Polls for the foreground app every `period` milliseconds (1000 by default). When that app
 * matches a block list, it brings HomeActivity to the front and notifies a registered
 * LockCallback. onStartCommand starts a Timer, and its MonitorTask runs on the timer's own thread.
 * Each run passes the shared app lists to the filter, rebuilds the block list from installed
 * non-system packages plus fixed names, and reads the top package. On Lollipop and later the top
 * package comes from usage stats, and on older versions from the running-task list. The callback
 * is posted to a Handler so it runs on the thread that created the service, not on the timer
 * thread.
 */
package net.elrenor.gobrowserkiosklockdown.services;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.elrenor.gobrowserkiosklockdown.GoBrowser;
import net.elrenor.gobrowserkiosklockdown.HomeActivity;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;

public class MonitorLockService extends Service {
	private PendingIntent alarmIntent;
	/**
	 * Clients reach the service instance through this binder to call setListener; onBind hands it
	 * out only while running is true.
	 */
	private final IBinder binder = new LockBinder();

	private String[] packages;

	/**
	 * Read only when startTimer schedules the timer, so changing it later does not alter a timer
	 * that is already running.
	 */
	public static int period = 1000;
	/**
	 * Created without a Looper argument, so it posts to the looper of the thread that constructs
	 * the service.
	 */
	private final Handler handler = new Handler();
	private LockCallback listener;

	private ArrayList<HashMap<String, Object>> appInfos;
	private ArrayList<String> blockedList;

	private final RunningAppLister filter = new RunningAppLister(this) {
		@Override
		protected boolean isExcluded(String packageName) {
			return false;
		}
	};

	/**
	 * Called at the start of every tick with the two lists taken from the application object in
	 * onCreate.
	 */
	private void refreshFilter() {
		filter.populateRunningApps(appInfos,blockedList);
	}
	private boolean running = false;

	public interface LockCallback {
		public void onBlockedActivity(int method, Bundle params);


	}
	private Timer timer = null;
	private String logTag = "MonitorService";
	/**
	 * Every occurrence of "gobrowser" is stripped from the installed-package part. For example,
	 * "net.elrenor.gobrowserkiosklockdown" becomes "net.elrenor.kiosklockdown", which the
	 * substring test in MonitorTask does not find inside this app's own package name. Each fixed
	 * name is appended with a trailing ";", matching the separator used by broadcastPackages.
	 */
	public String getBlockedPackages() {
		String[][] replacements = new String[][] { new String[] { "gobrowser", "" } };

		String[] specifics = new String[] { "com.sec.android.app.sbrowser", "com.android.systemui","com.sec.android.app.launcher","com.google.android.apps.plus",
                "com.android.bluetooth","com.android.contacts","com.google.android.apps.magazines","com.google.android.apps.maps","com.google.android.apps.books",
				"com.google.android.apps.magazines","com.google.android.apps.inputmethod.hindi","com.google.android.talk","com.google.android.youtube","com.google.android.play.games",
                "com.android.systemui.recents.RecentsActivity","com.samsung.android.oneconnect","com.vlingo.midas","com.hancom.androidpc.viewer.launcher","com.samsung.helphub",
		"org.malwarebytes.antimalware","memo","calendar",
		"music",
		"video",
		"camera",
		"fmradio",
		"launcher",
		"myfiles",
		"memo",
		"calculator",
		"clock",
		"gallery",
		"email",
		"org.mozilla.firefox",
					"com.UCMobile.intl",
					"com.opera.mini.native",
					"com.opera.browser",
					"mobi.mgeek.TunnyBrowser",
					"com.ilegendsoft.mercury"
		};

		String blockedPackages = broadcastPackages(null);

		for (String[] replaces : replacements) {
			blockedPackages = blockedPackages.replace(replaces[0],
					replaces[1]);
		}

		for (String item : specifics) {
			blockedPackages += item + ";";
		}

		return blockedPackages;
	}

	/**
	 * Keeps only applications without FLAG_SYSTEM, stores them in packages and joins them as
	 * "a;b;". It returns "" when there are none. The string is also broadcast to this app's
	 * package with action "applock.list.updated"; any send failure is swallowed so the value is
	 * still returned.
	 */
	public String broadcastPackages(String[] exemptedPackages) {

		List<ApplicationInfo> allPackages = getPackageManager()
				.getInstalledApplications(0);

		List<String> userPackages = new ArrayList<String>();
		for (ApplicationInfo app : allPackages) {
			if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				// Skip system apps
				continue;
			}
			userPackages.add(app.packageName);
		}

		packages = userPackages.toArray(new String[userPackages.size()]);

		String value = "";
		for (String item : packages) {
			value += item + ";";
		}

		try {
			Intent intent = new Intent("applock.list.updated");
			intent.putExtra("packages", value);
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		} catch (Exception e) {
		}

		return value;
	}


	public void setListener(LockCallback callback) {
		this.listener = callback;
	}

	public class LockBinder extends Binder {
		public MonitorLockService getService() {
			return MonitorLockService.this;
		}
	}

	/**
	 * The null check keeps repeated onStartCommand calls from stacking timers; the first run comes
	 * 500 ms after scheduling.
	 */
	public void startTimer() {

		if (timer == null) {
			timer = new Timer();
			timer.schedule(new MonitorTask(), 500, period);
		}

	}
	@Override
	public IBinder onBind(Intent intent) {
		if (running) {
			return binder;
		} else {
			return null;
		}
	}

	@SuppressLint("WrongConstant")
	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		getPackageManager();
		Log.i(logTag, "MonitorService onCreate");
		running = true;

		appInfos= ((GoBrowser)getApplication()).getRecords();
		blockedList =((GoBrowser)getApplication()).getNames();

		Intent intent = new Intent(context, AppMasterService.class);
		alarmIntent = PendingIntent.getService(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling stops further MonitorTask runs; a run already executing is allowed to finish.
		if (timer != null) timer.cancel();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {


		startTimer();

		return super.onStartCommand(intent, flags, startId);
	}

	private Context context;
	@SuppressLint("NewApi")
	private class MonitorTask extends TimerTask {
		@Override
		public void run() {
			refreshFilter();
			String blockedPackages = getBlockedPackages();
			// Lollipop and later match each list entry as a substring of the top package. Older
			// versions instead test whether the top package appears anywhere in the joined list
			// string.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Log.i(logTag, "In IF ");
				if (listener != null) {

					String packageName = getTopPackage(context);

					Log.i("xceed", "top package name [" + packageName + "]");
					if (AppUtils.hasUsageAccess(context)) {
						// Each list entry is matched as a substring of the top package, so a short
						// entry such as "memo" matches any package name containing it; the isEmpty
						// check below keeps an unknown top package from triggering.
						boolean listed = false;
						for (String item : blockedPackages.split(";")) listed |= packageName.contains(item);
						if (listed) {

							if (!packageName.isEmpty()) {
								// Names containing "android" are spared unless they also contain
								// "launcher" or "systemui". For example, "com.android.contacts" is
								// listed but not acted on, while "com.android.systemui" and
								// "com.sec.android.app.launcher" trigger.
								if (!packageName.contains("android")
										|| packageName.contains("launcher")
										|| packageName.contains("systemui")) {

									Log.i("xceed", "Top Package Name Conatains "
											+ "["
											+ !packageName
											.equalsIgnoreCase("") + " ]");
									try {

										// FLAG_ACTIVITY_NEW_TASK is required when starting an
										// activity from a Service context.
										Intent homeIntent = new Intent(getApplicationContext(), HomeActivity.class);
										homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										homeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
										startActivity(homeIntent);

										final Bundle params = new Bundle();
										params.putInt("blocked_activity", 1);
										params.putString("blocked package name", packageName);

										// listener is read again inside run, so it must still be
										// non-null when the posted Runnable executes.
										handler.post(new Runnable() {
											@Override
											public void run() {
												Log.i(logTag,listener + "Callback result");
												listener.onBlockedActivity(1,params);
											}
										});

									} catch (ActivityNotFoundException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			} else {
				Log.i(logTag, "In Else ");
				List<ActivityManager.RunningTaskInfo> taskInfo = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
						.getRunningTasks(1);
				if (listener != null) {
					String packageName = taskInfo.get(0).topActivity
							.getPackageName();
					Log.i("xceed", "top package name [" + packageName + "]");
					// Only the exact name "android" is spared here, unlike the substring rules of
					// the Lollipop branch.
					if (blockedPackages.contains(packageName)
							&& !packageName.isEmpty()) {

						try {

							if (!packageName.equals("android")) {

								Intent homeIntent = new Intent(getApplicationContext(), HomeActivity.class);
								homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								homeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
								startActivity(homeIntent);

								final Bundle params = new Bundle();
								params.putInt("blocked_activity", 1);
								params.putString("blocked package name", packageName);

								handler.post(new Runnable() {
									@Override
									public void run() {
										Log.i(logTag,listener + "Callback result");
										listener.onBlockedActivity(1,params);
									}
								});
							}

						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}


	@SuppressLint("NewApi")
	private static String getTopPackage(Context context) {
		String currentApp = "";
		try {

			UsageStatsManager usageStatsManager = (UsageStatsManager) context
					.getSystemService(Context.USAGE_STATS_SERVICE);
			long time = Calendar.getInstance().getTimeInMillis();

			List<UsageStats> stats = usageStatsManager.queryUsageStats(
					UsageStatsManager.INTERVAL_DAILY, time - 10 * 1000L, time); // 10000
			if (stats.size() > 0) {
				Log.i("LPU", "queryUsageStats size: " + stats.size());
			}
			long lastTime = 0;
			for (int i = 0; i < stats.size(); i++) {
				if (i == 0 && !"org.pervacio.pvadiag".equals(stats.get(i)
						.getPackageName())) {
					Log.i("LPU", "PackageName: "
							+ stats.get(i).getPackageName() + " "
							+ stats.get(i).getLastTimeStamp());
				}
				if (stats.get(i).getLastTimeStamp() > lastTime) {
					lastTime = stats.get(i).getLastTimeStamp();
					currentApp = stats.get(i).getPackageName();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			currentApp = "";
		}

		return currentApp;
	}
}
