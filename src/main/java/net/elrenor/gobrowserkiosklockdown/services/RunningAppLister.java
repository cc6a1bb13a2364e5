/*
 * Builds a sorted list of running app processes, each entry mapping "process" to a package name
 * and "property" to its packages' labels. populateRunningApps asks ActivityManager for running
 * processes, skips those already in the id list or rejected by the subclass's isExcluded, appends
 * new entries to data, sorts data case-insensitively by process, then rewrites the id list to
 * match that order.
 */
package net.elrenor.gobrowserkiosklockdown.services;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Base abstract class to get list of running apps.
 */
public abstract class RunningAppLister {
  private Context context;

  RunningAppLister(Context context) {
    this.context = context;
  }

  public void populateRunningApps(ArrayList<HashMap<String, Object>> data, ArrayList<String> runningAppsInstalledIdsList) {
    List<ActivityManager.RunningAppProcessInfo> pids;
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    pids = activityManager.getRunningAppProcesses();
    PackageManager pm = context.getApplicationContext().getPackageManager();

    String process;
    String property;
    String pkg;
    ApplicationInfo ai;
    HashMap<String, Object> item;

    if (pids != null) {
      for (int i = 0; i <pids.size(); i++) {

        process = pids.get(i).processName;
        // A process such as "com.x:remote" is not found in its package-list text, so its first
        // package name is used instead.
        if (!Arrays.toString(pids.get(i).pkgList).contains(process)) {
          process = pids.get(i).pkgList[0];
        }

        // The id list also acts as a seen-set, so a package already listed, even from an earlier
        // call, is not added twice.
        if (runningAppsInstalledIdsList.contains(process) || isExcluded(process)) continue;

        property = "";
        for (int j = 0; j<pids.get(i).pkgList.length; j++) {
          pkg = pids.get(i).pkgList[j];

          try {
            ai = pm.getApplicationInfo(pkg, 0);
          } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
          }

          if (j > 0) property = property + " / ";
          // Labels are joined with " / ", and a package that cannot be resolved shows "(unknown)".
          property = property + ((ai!=null) ? pm.getApplicationLabel(ai) : "(unknown)");
        }

        runningAppsInstalledIdsList.add(process);

        item = new HashMap<String, Object>();
        item.put("process", process);
        item.put("property", property);
        data.add(item);
      }
    }

    // sort list of running apps alphabetically
    Collections.sort(data, new Comparator<HashMap<String, Object>>() {
      @Override
      public int compare(HashMap<String, Object> x, HashMap<String, Object> y) {
        return ((String) x.get("process")).compareToIgnoreCase((String) y.get("process"));
      }
    });

    // re-populate list of running apps IDs
    runningAppsInstalledIdsList.clear();
    // Afterwards the id list holds exactly data's process names, in data's sorted order.
    for (HashMap<String, Object> app : data) {
      runningAppsInstalledIdsList.add((String) app.get("process"));
    }
  }

  /**
   * Returning true hides that process from the list.
   */
  protected abstract boolean isExcluded(final String process);
}
