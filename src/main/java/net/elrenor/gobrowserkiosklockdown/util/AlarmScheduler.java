package net.elrenor.gobrowserkiosklockdown.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Sets the schedule alarms FirebaseSettingsSync asks for. Each alarm repeats daily at its time of
 * day; MyAlarmReceiver checks the weekday itself. The request codes of the alarms set for a
 * schedule key (the intent's "schedule" extra) are kept in a preference file of their own, so the
 * alarms can be cancelled by key alone.
 */
public class AlarmScheduler {

    private static final String TAG = "AlarmScheduler";
    private static final String PREF_NAME = "alarm_scheduler";

    /**
     * A time of day already past is moved on to the same time tomorrow, so it does not fire at
     * once. A time of 0 means no usable time and sets nothing. An alarm set earlier for the same
     * key is cancelled first, so a changed time replaces the old one.
     */
    public static void scheduleAlarm(Context context, Intent intent, int requestCode, long triggerAtMillis, String scheduleName) {
        if (triggerAtMillis <= 0) {
            Log.i(TAG, "scheduleAlarm: no time for " + scheduleName);
            return;
        }
        String key = intent.getStringExtra("schedule") != null ? intent.getStringExtra("schedule") : scheduleName;
        cancelAllAlarms(context, intent, key);

        long now = System.currentTimeMillis();
        while (triggerAtMillis <= now) {
            triggerAtMillis += AlarmManager.INTERVAL_DAY;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis, AlarmManager.INTERVAL_DAY, pendingIntent);

        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Set<String> codes = new HashSet<>(preferences.getStringSet(key, new HashSet<String>()));
        codes.add(String.valueOf(requestCode));
        preferences.edit().putStringSet(key, codes).apply();
        Log.i(TAG, "scheduleAlarm: " + scheduleName + " " + key + " at " + triggerAtMillis);
    }

    /**
     * Cancels every alarm set for the key with an intent like this one.
     */
    public static void cancelAllAlarms(Context context, Intent intent, String key) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Set<String> codes = preferences.getStringSet(key, new HashSet<String>());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (String code : codes) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(code), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
        preferences.edit().remove(key).apply();
    }
}
