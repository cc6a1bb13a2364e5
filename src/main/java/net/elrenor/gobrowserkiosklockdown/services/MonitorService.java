/*
 * Watches the foreground app from a self-rescheduling Handler loop and starts or stops a
 * lock-screen service depending on whether that app is on the block list. attach must be called
 * first: it stores the context, resets state, builds the block list, sets up usage-access
 * tracking, and arms both a repeating alarm and the handler. Each handler message with what 1
 * calls onTick on the static instance, which runs check and posts the next message 200 ms later.
 * check reads the top package through usage stats on Lollipop and later, or through the
 * running-task list before that, and hands it to onActivityStarting. In one branch check also
 * sends the user home and kills the previous app's background processes.
 */
package net.elrenor.gobrowserkiosklockdown.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class MonitorService extends  Service {


    /**
     * Repeat period of the alarm in ms; 0 means no alarm is set, which initState and cancelAlarm
     * both ensure.
     */
    private long interval;
    private AlarmManager alarmManager;

    private PendingIntent alarmIntent;

    private int graceCount;

    private boolean running;

    private String[] appList;

    /**
     * Consulted together with graceCount in onActivityStarting; an entry here skips blocking only
     * while graceCount is above 0.
     */
    private Hashtable<String, Runnable> unlocked;

    private long lastCheck;
    private long elapsed;

    private static String lastActivity;
    private List<String> blockedApps;

    /**
     * Last non-blocked package seen in front. A blocked package never replaces it, so a blocked
     * app that stays in front is handed to launchLockScreen again on every tick.
     */
    private String lastForeground;

    private boolean useUsageStats;

    private int checkCount;



    /**
     * True only on Lollipop and later; when false, startHandler posts nothing and the handler loop
     * does not run.
     */
    private boolean useHandler;

    private boolean hasUsageAccess;



    /**
     * Guards interval and the alarm together, so scheduleAlarm and cancelAlarm never interleave
     * their changes.
     */
    public static final Object LOCK = new Object();

    private Context context;
    private String logTag="MonitorService";

    private AppOpsManager appOps;

    /**
     * Holds the [package, name] pair for a single check call and is cleared at the end of it.
     */
    private String[] topTask;
    private ActivityManager activityManager;

    /**
     * Usage stats are used only when the SDK level allows them and access has been granted.
     * Otherwise the first running process with exactly one package and foreground importance wins,
     * and any exception yields null.
     */
    private String getForegroundPackage() {

        if (useUsageStats && hasUsageAccess) {
            return getRecentUsagePackage();
        } else {

                try {
                    List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager
                            .getRunningAppProcesses();
                    String packageName = null;

                    for (ActivityManager.RunningAppProcessInfo info : procInfos) {
                        if (info.pkgList.length == 1
                                && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            packageName = info.pkgList[0];
                            break;
                        }
                    }

                    procInfos.clear();

                    return packageName;
                } catch (Exception e) {
                    return null;
                }
        }
    }

    /**
     * Returns the user-visible label, or null when the package lookup or label load throws.
     */
    private String getAppLabel(String packageName) {
        String label = null;
        try {
            PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            label = info.applicationInfo.loadLabel(packageManager).toString();
        } catch (Exception e) {
        }
        return label;
    }

    private PackageManager packageManager;

    private static MonitorService instance;

    /**
     * The instance is made with new rather than by the system, so it only works after attach
     * supplies a context; the handler forwards ticks to this same static instance.
     */
    public static MonitorService getInstance() {
        if (instance == null)
            instance = new MonitorService();
        return instance;
    }



    @SuppressLint("NewApi")
    private String[] getTopTaskInfo() {

        Log.i(logTag, "getPName >");

        this.packageManager = context.getPackageManager();
        this.activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        String[] info = null;



            try {
                ActivityManager.RunningTaskInfo top = activityManager
                        .getRunningTasks(1).get(0);
                String packageName = top.topActivity.getPackageName();
                String activityName = top.topActivity.getShortClassName();

                PackageInfo pInfo;

                pInfo = packageManager.getPackageInfo(packageName, 0);

                if (pInfo != null) {
                    info = new String[2];
                    info[0] = pInfo.packageName;
                    info[1] = activityName;
                }
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            }
        return info;
    }

    /**
     * Returns the foreground package and its label, or null when no foreground package is found or
     * anything throws.
     */
    private String[] getTopPackageInfo() {

        Log.i(logTag, "getPNameL >");
        String[] info = null;
        try {

            if (!(getForegroundPackage() == null)) {
                info = new String[2];
                info[0] = getForegroundPackage();
                info[1] = getAppLabel(getForegroundPackage());
                return info;
            }
        } catch (Exception e) {
            return null;
        }



        return null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private String getRecentUsagePackage() {
        String topPackageName = null;
        try {
            UsageStatsManager usage = (UsageStatsManager) context
                    .getSystemService(Context.USAGE_STATS_SERVICE);
            SortedMap<Long, UsageStats> runningTask = new TreeMap<Long, UsageStats>();
            long endTime = System.currentTimeMillis();
            long time = Calendar.getInstance().getTimeInMillis();

            List<UsageStats> usageStatses = usage.queryUsageStats(
                    UsageStatsManager.INTERVAL_DAILY, time - 10 * 60 * 1000L,
                    time);
            if (usageStatses != null) {
                for (UsageStats usageStats : usageStatses) {
                    runningTask.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (runningTask.isEmpty()) {
                    topPackageName = null;
                } else {
                    topPackageName = runningTask
                            .get(runningTask.lastKey()).getPackageName();
                }
            }
        } catch (Exception e) {
            topPackageName = null;
        }

        return topPackageName;
    }

    @SuppressLint("NewApi")
    private String getRecentTaskPackage() {
        try {
            List<ActivityManager.RecentTaskInfo> taskList = activityManager.getRecentTasks(2,
                    ActivityManager.RECENT_WITH_EXCLUDED);
            if (taskList != null && (taskList.size() > 1)) {
                String pack = taskList.get(1).baseIntent.getComponent()
                        .getPackageName();
                taskList.clear();
                return pack;

            }
        } catch (Exception e) {
        }

        return null;
    }

    private void check() {
        Log.i(logTag, "checks >");
        if (useUsageStats) {
            topTask = getTopPackageInfo();
        } else {
            topTask = getTopTaskInfo();
        }

        if (topTask != null) {
            for (String start : topTask) {

                Log.i(logTag, "startName[" + start + "]");
            }
        }

        // onActivityStarting needs both entries, so a null or shorter result skips the whole step.
        if (!(topTask == null) && topTask.length == 2) {
            onActivityStarting(topTask[0], topTask[1]);


            elapsed = System.currentTimeMillis() - lastCheck;
            Log.i(logTag, "check() : difference [" + elapsed + "]");
            // Runs only when lastActivity is set and elapsed is at least 30 minutes (1,800,000
            // ms), or negative because the wall clock moved back. It then looks up the app used
            // before the current one and passes it to killForeground.
            if (lastActivity != null && (elapsed >= (1000 * 60 * 30) || (elapsed < 0))) {
                String pName;

                if (useUsageStats) {
                    Log.i(logTag, "check() : calling getRecentPackage");
                    pName = getPreviousUsagePackage();
                } else {
                    Log.i(logTag, "check() : calling getRecentIntent");
                    pName = getRecentTaskPackage();
                }

                if (!(pName == null)) {
                    killForeground(pName, topTask[0]);
                    Log.i(logTag, "on appclosing [" + topTask[0] + "] pName["
                            + pName + "]");
                }
            }
        }
        topTask = null;
        if (checkCount > 10) {
            checkCount = 0;
            System.gc();
        }
    }

    /**
     * No-op when the interval is unchanged or the alarm pieces are missing. Otherwise the alarm is
     * reset to repeat every newInterval ms of elapsed realtime, and the handler loop is started.
     */
    private void scheduleAlarm(long newInterval) {
        synchronized (LOCK) {
            if (newInterval != interval) {
                if (alarmManager != null && alarmIntent != null) {
                    cancelAlarm();
                    interval = newInterval;
                    // The first firing is immediate because the trigger time is the current
                    // elapsedRealtime; ELAPSED_REALTIME does not wake a sleeping device.
                    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime(), interval, alarmIntent);
                    startHandler();
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private String getPreviousUsagePackage() {
        String topPackageName = null;
        try {
            UsageStatsManager usage = (UsageStatsManager) context
                    .getSystemService(Context.USAGE_STATS_SERVICE);
            SortedMap<Long, UsageStats> runningTask = new TreeMap<Long, UsageStats>();
            long time = Calendar.getInstance().getTimeInMillis();
            List<UsageStats> usageStatses = usage.queryUsageStats(
                    UsageStatsManager.INTERVAL_DAILY, time - 1000, time);
            if (usageStatses != null) {
                for (UsageStats usageStats : usageStatses) {
                    if (time - usageStats.getLastTimeUsed() < 3000) {
                        runningTask.put(usageStats.getLastTimeUsed(),
                                usageStats);
                    }
                }
                if (runningTask.isEmpty()) {
                    topPackageName = null;
                } else {
                    runningTask.remove(runningTask.lastKey());
                    if (runningTask.isEmpty()) {
                        topPackageName = null;
                    } else {
                        topPackageName = runningTask.get(
                                runningTask.lastKey()).getPackageName();

                    }
                }
            } else {
                topPackageName = getSecondProcessPackage();
            }
        } catch (Exception e) {
            topPackageName = null;
        }

        return topPackageName;
    }

    /**
     * Returns the second process in list order that has exactly one package and foreground
     * importance, or null when fewer than two qualify.
     */
    private String getSecondProcessPackage() {
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager
                .getRunningAppProcesses();
        int count = 0;
        String packageName = null;

        for (ActivityManager.RunningAppProcessInfo info : procInfos) {
            if (info.pkgList.length == 1
                    && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (count == 1) {
                    packageName = info.pkgList[0];
                    break;
                }
                count++;
            }
        }

        procInfos.clear();

        return packageName;
    }

    private Intent serviceIntent;

    /**
     * Locked on the instance so concurrent callers see one consistent lastForeground. A null
     * package or this app's own package is ignored, so the lock screen never locks itself.
     */
    public void onActivityStarting(String packageName, String activityName) {
        synchronized (this) {
            Log.i(logTag, "onActivityStarting > [" + lastForeground + "]");
            if (packageName == null
                    || packageName.equals(context.getPackageName())) {

            } else {

                // Seeing the last allowed app again stops the lock-screen service, which clears a
                // lock shown for a blocked app in between.
                if (lastForeground != null && packageName.equals(lastForeground)) {

                    serviceIntent = new Intent("applock.open.applock_service");
                    serviceIntent.setPackage(context.getPackageName());
                    context.stopService(serviceIntent);


                } else {
                    try {

                        // Outside the grace case, a blocked package opens the lock screen; any
                        // other package stops the lock-screen service and becomes lastForeground.
                        if (!(graceCount > 0 && unlocked.containsKey(packageName))) {
                            if (blockedApps.contains(packageName)) {
                                Log.i(logTag, "blockActivity >");

                                launchLockScreen(packageName, activityName);


                            } else {

                                serviceIntent = new Intent("applock.open.applock_service");
                                serviceIntent.setPackage(context.getPackageName());
                                context.stopService(serviceIntent);
                                lastForeground = packageName;

                            }
                        } else {

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


            }


        }
    }

    /**
     * Starts the lock-screen service inside this app's package, passing the blocked package and,
     * when known, the activity name as extras; start failures are swallowed.
     */
    private void launchLockScreen(String packageName, String activityName) {
        try {
            Intent intent = new Intent("applock.open.applock_service");
            intent.setPackage(context.getPackageName());
            if (activityName != null)
                intent.putExtra("applock.blocked.activity_name", activityName);
            intent.putExtra("applock.blocked.package_name", packageName);
            context.startService(intent);
        } catch (Exception e) {
        }
    }

    public class EmptyBinder extends Binder {
        public EmptyBinder() {
        }
    }


    /**
     * Rechecks usage access whenever the usage-stats app-op changes for this package, so granting
     * it in settings switches getForegroundPackage to usage stats without a restart. Events for
     * other ops or packages are ignored.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressLint("WrongConstant")
    private void registerAppOpsListener() {
        if (useUsageStats) {
            appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            hasUsageAccess = checkUsageAccess();

            appOps.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    context.getPackageName(), new AppOpsManager.OnOpChangedListener() {
                        @Override
                        public void onOpChanged(String op, String packageName) {
                            if (packageName == null
                                    || op == null
                                    || !op.equals(AppOpsManager.OPSTR_GET_USAGE_STATS)
                                    || !packageName.equals(context.getPackageName()))
                                return;
                            hasUsageAccess = checkUsageAccess();
                        }
                    });

        }
    }

    private void killForeground(String pName, String aName) {
        killProcess(pName);
    }


    /**
     * Resetting interval to 0 lets the next scheduleAlarm call re-arm for any nonzero period;
     * queued tick messages are removed too.
     */
    private void cancelAlarm() {
        synchronized (LOCK) {
            if (alarmManager != null && alarmIntent != null) {
                interval = 0;
                alarmManager.cancel(alarmIntent);
                cancelHandler();
            }
        }
    }

    private void cancelHandler() {
        if (useHandler && handler != null) {
            handler.removeMessages(1);
        }
    }

    /**
     * The home screen is started first so the target moves to the background, because
     * killBackgroundProcesses only ends background processes. FLAG_ACTIVITY_NEW_TASK is needed
     * when starting an activity from a non-Activity context.
     */
    public void killProcess(String pName) {

        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startMain);
        mActivityManager.killBackgroundProcesses(pName);
        Toast.makeText(context, "Process Killed : " + pName, Toast.LENGTH_LONG)
                .show();

    }
    /**
     * Replaces the list with a single element, the whole string returned by saveInstalledApps.
     */
    public void resetBlockedList() {
        blockedApps.clear();
        blockedApps.addAll(Arrays.asList(new String[] { saveInstalledApps(null) }));
    }

    /**
     * Must run before the lists are used: it creates unlocked and blockedApps, and sets interval
     * to 0 so scheduleAlarm's change test passes on the first call.
     */
    public void initState() {

        useUsageStats = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        unlocked = new Hashtable<String, Runnable>();

        lastActivity = null;
        lastCheck = 0;

        blockedApps = new ArrayList<String>();

        interval = 0;



        checkCount = 0;

        hasUsageAccess = false;


    }



    /**
     * Gathers installed package names, then clears them and keeps one fixed package, so the result
     * is that name followed by ";". The result is stored in appList and broadcast to this app's
     * package with action "applock.list.updated"; send failures are ignored.
     */
    public String saveInstalledApps(String[] exempted) {
        List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(0);

        List<String> packages = new ArrayList<String>();
        for (ApplicationInfo app : apps) {
            packages.add(app.packageName);
        }

        packages.clear();
        packages.add("com.facebook.katana"); // Blocking Facebook

        String[] packNames = packages.toArray(new String[packages.size()]);
        appList = packNames;

        String value = "";

        for (String item : packNames) {
            value += item + ";";
        }


        try {
            Intent intent = new Intent("applock.list.updated");
            intent.putExtra("packages", value);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        } catch (Exception e) {
        }
        Log.i(logTag, "saveApps [" + value
                + "]");
        return value;
    }



    /**
     * what 1 is the tick signal, and it is routed to the static instance rather than necessarily
     * to this object.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                if (instance != null) {
                    instance.onTick();
                }
            }
        };
    };
    @SuppressLint("WrongConstant")
    public void attach(Context ctx, Application app) {


    	context = ctx;
        initState();

        Log.i(logTag, "MonitorService onCreate");
            running = true;
            alarmManager = ((AlarmManager) context
                    .getSystemService(ALARM_SERVICE));
            if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP)
            useHandler = true;


            // Needs context, set above, and the empty list created by initState.
            resetBlockedList();

            // sync alarm
            Intent intent = new Intent(context, AppMasterService.class);
            alarmIntent = PendingIntent.getService(context, 0, intent, 0);

        alarmManager = ((AlarmManager) context
                .getSystemService(ALARM_SERVICE));

            packageManager = context.getPackageManager();


            // Relies on packageManager having been set just above, because checkUsageAccess reads
            // it.
            registerAppOpsListener();

            activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // Needs activityManager and hasUsageAccess, both prepared just before this call.
            lastForeground = getForegroundPackage();

            // Comes last because it starts the handler loop that calls check on the state prepared
            // above.
            scheduleAlarm(300);



    }



    /**
     * While running, each tick checks once and queues the next; once running is false, the alarm
     * and pending messages are cancelled instead.
     */
    public void onTick() {
        if (running) {
            check();
            startHandler();
        } else {
            cancelAlarm();
        }
    }

    private void startHandler() {
        Log.i(logTag, "startHandler >");
        if (useHandler) {
            if (handler == null) {
                handler = new Handler();
                Log.i(logTag, "startHandler Lollipop");
            }
            // The 200 ms delay after each check sets the polling pace of the handler loop.
            handler.sendEmptyMessageDelayed(1, 200);
        }
    }


    @SuppressLint("WrongConstant")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean checkUsageAccess() {
        try {
            if (!useUsageStats)
                return false;

            if (appOps == null) {
                appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            }

            ApplicationInfo appInfo = packageManager.getApplicationInfo(
                    context.getPackageName(), 0);

            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    appInfo.uid, appInfo.packageName);

            return (mode == AppOpsManager.MODE_ALLOWED);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
