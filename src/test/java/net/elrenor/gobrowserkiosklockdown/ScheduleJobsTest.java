/*
 * Exercises the scheduling screen as reached from the settings hub. A time row is set through its
 * TimePicker dialog, after which exactly one alarm must be scheduled. Firing that alarm's
 * PendingIntent must have its effect: locking the keyguard, holding a wake lock, rebooting or
 * restarting HomeActivity. The setup activates the device, uses a fresh activation code, makes
 * this app the active device admin and attaches the cloud schedule listeners after the screen
 * opens. Time keys join a kind with a lowercase English weekday, and expected trigger times come
 * from the current clock, so two tests skip themselves at one minute of the day.
 */
package net.elrenor.gobrowserkiosklockdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TimePicker;

import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;
import net.elrenor.gobrowserkiosklockdown.receiver.AdminReceiver;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** Schedules (sleep, wake, reboot, app restart), lock on plug/unplug and stay awake, from the hub. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest {
    private Application app;
    /**
     * The ScheduledSetting activity opened from the hub; the stay-awake test reads its window.
     */
    private ScheduledSetting activity;
    private PreferenceFragment screen;

    /** Upgraded, activated, device admin active: the hub's scheduling row opens ScheduledSetting. */
    @Before
    public void openSchedulesFromTheHub() {
        app = RuntimeEnvironment.getApplication();
        JobSupport.activated(app, true);
        // Each test its own cloud node (the Firebase replacement keeps its data for the whole JVM).
        AppUtils.saveStringSetting(app, "activation_code", "P5SCHED" + UUID.randomUUID());
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        // An installed app is signed (Robolectric's package has no signatures): the website build.
        JobSupport.signedBuild(true);

        SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        PreferenceFragment hubScreen = (PreferenceFragment) hub.getFragmentManager().findFragmentById(android.R.id.content);
        Preference row = hubScreen.findPreference(hub.getString(R.string.pref_key_scheduling));
        // The row's click listener is called directly and must start ScheduledSetting, which is
        // then built from that intent.
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        Intent started = shadowOf(hub).getNextStartedActivity();
        assertEquals(ScheduledSetting.class.getName(), started.getComponent().getClassName());
        activity = Robolectric.buildActivity(ScheduledSetting.class, started).setup().get();
        idle();
        // Found by the tag the activity gives it; click and pickTime work on this fragment.
        screen = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("ScheduledSettingFragment");

        // Behind the activation check: the schedule listeners an activated device attaches (HomeActivity).
        FirebaseSettingsSync sync = FirebaseSettingsSync.getInstance();
        sync.listenSleepSchedule();
        sync.listenWakeUpSchedule();
        sync.listenReboot();
        sync.listenAppRestartSchedule();
        sync.listenAlwaysWakeUp();
        sync.listenPowerDisconnect();
        sync.listenPowerConnect();
        idle();
    }

    @Test
    public void sleepTimeForTodaySetsAnAlarmThatLocksTheScreen() throws Exception {
        // Target is the next whole minute: seconds and milliseconds are zeroed, then one minute is
        // added, e.g. a run at 10:15:42 gives 10:16:00 today.
        Calendar at = Calendar.getInstance();
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        at.add(Calendar.MINUTE, 1);
        // Skipped only when the target is 00:00, e.g. a run at 23:59:40: that minute is on the
        // next day while the key uses today's weekday.
        assumeTrue(at.get(Calendar.HOUR_OF_DAY) + at.get(Calendar.MINUTE) > 0);

        click(R.string.schedule_sleep_key);
        pickTime("sleep_" + weekday(0), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));

        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
        // The alarm fires at exactly the picked minute of today.
        assertEquals(at.getTimeInMillis(), alarm.triggerAtTime);
        assertFalse(keyguard().isDeviceLocked());
        fire(alarm);
        assertTrue(keyguard().isDeviceLocked());
    }

    @Test
    public void timeAlreadyPastTodayWaitsForTomorrowAndTurningSleepOffCancelsIt() throws Exception {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // Target is the minute before now, already past today.
        at.add(Calendar.MINUTE, -1);
        // The sum reaches 82 only at 23:59, so only that target is skipped, e.g. a run at 00:00:10
        // whose target falls on the previous day.
        assumeTrue(at.get(Calendar.HOUR_OF_DAY) + at.get(Calendar.MINUTE) < 23 + 59);

        click(R.string.schedule_sleep_key);
        pickTime("sleep_" + weekday(0), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        // A past time is scheduled for the same minute tomorrow.
        at.add(Calendar.DATE, 1);
        assertEquals(at.getTimeInMillis(), onlyAlarm().triggerAtTime);

        // Tapping the sleep row again turns the schedule off, which must cancel its alarm.
        click(R.string.schedule_sleep_key);
        assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
    }

    @Test
    public void sleepAlarmOfAnotherWeekdayDoesNotLock() throws Exception {
        // Only tomorrow's sleep time is set; firing its alarm now must not lock the device.
        click(R.string.schedule_sleep_key);
        pickTime("sleep_" + weekday(1), 10, 0);
        fire(onlyAlarm());
        assertFalse(keyguard().isDeviceLocked());
    }

    @Test
    public void wakeAlarmWakesTheScreen() throws Exception {
        click(R.string.scheduled_wakeup_key);
        pickTime("wakeup_" + weekday(0), 10, 0);
        fire(onlyAlarm());
        // The wake alarm's effect is seen as a held wake lock.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertNotNull(wakeLock);
        assertTrue(wakeLock.isHeld());

        // The screen opened again, turned and left: the chosen time stays, and no cloud listener stays behind.
        long listeners = JobSupport.listeners(ScheduledSetting.class);
        // A second instance is built, recreated and torn down. The listener count taken before
        // must be back afterwards, and the stored time keeps the HH:mm form, 10:00.
        ActivityController<ScheduledSetting> again = Robolectric.buildActivity(ScheduledSetting.class).setup();
        again.recreate();
        again.pause().stop().destroy();
        assertEquals("10:00", PreferenceManager.getDefaultSharedPreferences(app).getString("wakeup_" + weekday(0), null));
        assertEquals(listeners, JobSupport.listeners(ScheduledSetting.class));
    }

    @Test
    public void rebootAlarmRestartsTheDevice() throws Exception {
        click(R.string.schedule_reboot_key);
        pickTime("reboot_" + weekday(0), 10, 0);
        fire(onlyAlarm());
        ShadowPowerManager power = shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE));
        // Runs the looper until the shadow has counted one reboot.
        assertTrue(JobSupport.idleUntil(() -> power.getTimesRebooted() == 1));
    }

    @Test
    public void appRestartAlarmStartsTheHomeScreenAfresh() throws Exception {
        click(R.string.schedule_app_restart_key);
        // The restart time has one key from resources, not one per weekday.
        pickTime(app.getString(R.string.restart_time_key_schedule_app), 10, 0);
        // Earlier starts are cleared, so the intent read next is the one the alarm caused.
        shadowOf(app).clearNextStartedActivities();
        fire(onlyAlarm());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        // The restart clears the task, so HomeActivity starts afresh.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void plugAndUnplugLockEachOnItsOwn() {
        // Both power options are turned on; a connect broadcast alone must lock.
        click(R.string.sleep_on_power_connect_key);
        click(R.string.sleep_on_power_disconnect_key);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();
        assertTrue(keyguard().isDeviceLocked());

        // With connect turned off and the lock reset, connecting no longer locks but disconnecting
        // still does, so the two options act independently.
        click(R.string.sleep_on_power_connect_key);
        shadowOf(keyguard()).setIsDeviceLocked(false);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();
        assertFalse(keyguard().isDeviceLocked());
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        idle();
        assertTrue(keyguard().isDeviceLocked());
    }

    @Test
    public void stayAwakeKeepsTheScreenOn() {
        // Each tap toggles stay-awake, setting and then clearing FLAG_KEEP_SCREEN_ON on the
        // screen's window.
        click(R.string.schedule_always_wake_device_key);
        assertTrue(keepsScreenOn());
        click(R.string.schedule_always_wake_device_key);
        assertFalse(keepsScreenOn());
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static String weekday(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysFromToday);
        // English and lowercase whatever the device locale, e.g. monday for a Monday, so keys read
        // sleep_monday.
        return new SimpleDateFormat("EEEE", Locale.ENGLISH).format(day.getTime()).toLowerCase(Locale.ENGLISH);
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private KeyguardManager keyguard() {
        return (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
    }

    private ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager()).getScheduledAlarms();
        // Exactly one alarm must be pending, so a test also fails on a leftover or duplicate
        // alarm.
        assertEquals(1, alarms.size());
        return alarms.get(0);
    }

    /** The alarm goes off: its broadcast reaches MyAlarmReceiver. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Sending the alarm's PendingIntent and then idling delivers its broadcast as if the time
        // had come.
        alarm.operation.send();
        idle();
    }

    /** Taps the row of the preference, as the list does. */
    private void click(int keyRes) {
        JobSupport.clickRow(screen, app.getString(keyRes));
    }

    /** Taps a time row, sets the picker and presses Set. */
    private void pickTime(String key, int hour, int minute) {
        JobSupport.clickRow(screen, key);
        // The preference's dialog is an AlertDialog holding a TimePicker, found by searching its
        // views.
        AlertDialog dialog = (AlertDialog) ((DialogPreference) screen.findPreference(key)).getDialog();
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        // setHour and setMinute take 24-hour values, e.g. 10 and 0 for 10:00.
        picker.setHour(hour);
        picker.setMinute(minute);
        // Set is the positive button; idling lets the work it posts finish.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first: returns the view itself if it matches, else the first match among its
        // children in order, or null.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
