/*
 * Asks the package manager which activity answers the home (launcher) intent, then either reports
 * whether that activity belongs to this app or returns its package name. Both methods build the
 * same ACTION_MAIN/CATEGORY_HOME intent, resolve it with no flags and log the outcome at info
 * level. Neither method keeps any state between calls.
 */
package net.elrenor.gobrowserkiosklockdown.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

public class LauncherUtil {

    private final static String TAG=LauncherUtil.class.getSimpleName();

    public static boolean isDefaultHome(Context context)
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        // resolveActivity gives the preferred home activity. When several launchers are installed
        // and none is set as default, it gives the framework's chooser instead, whose package is
        // "android".
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
        if(resolveInfo.activityInfo==null){
            Log.i(TAG, "[should not happen. A home is always installed, isn't it?]");
        }
        Log.i(TAG, "["+resolveInfo.activityInfo.packageName+","+resolveInfo.activityInfo.targetActivity+"]");
        if("android".equals(resolveInfo.activityInfo.packageName))
        {
            Log.i(TAG, "No default selected ["+resolveInfo.activityInfo.packageName+"]");
            return false;
        }
        else if (context.getApplicationInfo().packageName.equals(resolveInfo.activityInfo.packageName)) {
            Log.i(TAG,"default app is [" + resolveInfo.activityInfo.packageName + "]");
            return true;
        }
        else
        {
            Log.i(TAG,"default app is [" + resolveInfo.activityInfo.packageName + "]");
            return false;
        }
    }

    public static String getDefaultHomePackage(Context context)
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);



        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);

        if("android".equals(resolveInfo.activityInfo.packageName))
        {
            Log.i(TAG, "No default selected ["+resolveInfo.activityInfo.packageName+"]");
        }
        else if (context.getApplicationInfo().packageName.equals(resolveInfo.activityInfo.packageName)) {
            Log.i(TAG,"default app is [" + resolveInfo.activityInfo.packageName + "]");
        }
        else
        {
            if("net.elrenor.enterprisedevicekiosklockdown".equals(resolveInfo.activityInfo.packageName))
            {
                Log.i(TAG,"default app is 123 [" + resolveInfo.activityInfo.packageName + "]");
            }
            else {
                Log.i(TAG, "default app is [" + resolveInfo.activityInfo.packageName + "]");
            }
        }

        // Every branch reaches this return, including the "android" chooser case when no default
        // is chosen. The branches above differ only in what they log.
        return resolveInfo.activityInfo.packageName;
    }
}
