/*
 * Acts on scheduled alarms according to the "schedule" extra. Each of the seven weekday sleep keys
 * locks the screen through DevicePolicyManager when today matches. The restart key relaunches
 * HomeActivity as a fresh task. Any other key that is not one of the seven plain weekday keys runs
 * ScheduleHelper's task in the background on the matching day. The plain weekday keys wake the
 * screen and disable the keyguard. A day matches when the lowercase English weekday name equals
 * the text after the key's last underscore.
 */
package net.elrenor.gobrowserkiosklockdown.receiver;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.elrenor.gobrowserkiosklockdown.HomeActivity;
import net.elrenor.gobrowserkiosklockdown.R;
import net.elrenor.gobrowserkiosklockdown.util.ScheduleHelper;

public class MyAlarmReceiver extends BroadcastReceiver {
    DevicePolicyManager devicePolicyManager;
    String schedule;
    String timeString;
    @Override
    public void onReceive(Context context, Intent intent) {
         // Both extras come from the same bundle; timeString is used only in the log line below.
         schedule = intent.getExtras().getString("schedule");
         timeString = intent.getExtras().getString("timeString");

        // Taken once, so every branch checks the weekday against the same instant.
        Calendar calendar = Calendar.getInstance();
        // Formatted only for logging and never compared against timeString.
        String currentTime =
                new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(System.currentTimeMillis());
        Log.i("onReceive: value"+timeString,"    "+currentTime);
        // A missing schedule extra makes the alarm do nothing.
        if (schedule!=null )
        {
            // equalsIgnoreCase against the resource strings, so letter case in the extra does not
            // matter.
            if (schedule.equalsIgnoreCase(context.getResources().getString(R.string.sleep_sunday_key)) || schedule.equalsIgnoreCase(context.getResources().getString(R.string.sleep_monday_key)) || schedule.equalsIgnoreCase(context.getResources().getString(R.string.sleep_tuesday_key)) || schedule.equalsIgnoreCase(context.getResources().getString(R.string.sleep_wednesday_key)) ||
                    schedule.equalsIgnoreCase(context.getResources().getString(R.string.sleep_thursday_key)) || schedule.equalsIgnoreCase(context.getResources().getString(R.string.sleep_friday_key)) || schedule.equalsIgnoreCase(context.getResources().getString(R.string.sleep_saturday_key)))
            {

                // Locale.ENGLISH keeps the weekday name English whatever the device language, for
                // example "monday".
                String day = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(calendar.getTime()).toLowerCase();
                // A key ending in "_monday" yields "monday" and matches on Mondays; a key with no
                // underscore gives lastIndexOf -1, so the whole key is compared.
                String result = schedule.substring(schedule.lastIndexOf('_') + 1);
                if (day.equalsIgnoreCase(result)) {

                    devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    // lockNow only works while this app is an active device admin holding the
                    // force-lock policy, otherwise DevicePolicyManager throws a SecurityException.
                    devicePolicyManager.lockNow();
                }
            }else if (schedule.equalsIgnoreCase(context.getResources().getString(R.string.restart_time_key_schedule_app)))
            {
                Intent restartIntent = new Intent(context, HomeActivity.class);
                // CLEAR_TASK only takes effect together with NEW_TASK; the pair discards the
                // existing task so HomeActivity becomes its root.
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(restartIntent);
            }
            else if (!(schedule.equalsIgnoreCase(context.getResources().getString(R.string.sunday_key)) || schedule.equalsIgnoreCase(context.getResources().getString(R.string.monday_key)) || schedule.equalsIgnoreCase(context.getResources().getString(R.string.tuesday_key)) || schedule.equalsIgnoreCase(context.getResources().getString(R.string.wednesday_key)) ||
                    schedule.equalsIgnoreCase(context.getResources().getString(R.string.thursday_key)) || schedule.equalsIgnoreCase(context.getResources().getString(R.string.friday_key)) || schedule.equalsIgnoreCase(context.getResources().getString(R.string.saturday_key))))
            {
                String day = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(calendar.getTime()).toLowerCase();
                String result = schedule.substring(schedule.lastIndexOf('_') + 1);
                if (day.equalsIgnoreCase(result)) {


                    // Runs the scheduled task off the main thread; onReceive returns without
                    // waiting for it to finish.
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... arg0) {
                            ScheduleHelper.runScheduledTask(context);
                            return null;
                        }

                    }.execute();
                }
            }else
            {
                String day = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(calendar.getTime()).toLowerCase();
                String result = schedule.substring(schedule.lastIndexOf('_') + 1);
                if (day.equalsIgnoreCase(result)) {
                    PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
                    // FULL_WAKE_LOCK combined with ACQUIRE_CAUSES_WAKEUP turns the screen on at
                    // acquire time instead of only keeping an already lit screen on.
                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "gobrowser:TAG");
                    wakeLock.acquire();
                    KeyguardManager.KeyguardLock keyguardLock = ((KeyguardManager) context.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("TAG");
                    // disableKeyguard hides the lock screen for as long as this KeyguardLock stays
                    // disabled.
                    keyguardLock.disableKeyguard();

                }
            }
        }
    }

}
