/*
 * Lets the user pick a time of day in a dialog and turns it into the next future occurrence of
 * that time. On confirm, the chosen hour and minute go into the calendar, and the date moves to
 * tomorrow when that time has already passed today. The "HH:mm" text is then routed to one of four
 * FirebaseSettingsSync schedule setters by the key's prefix, shown as the summary and persisted.
 * The dialog reopens at the calendar's time, which starts as the construction time.
 */
package net.elrenor.gobrowserkiosklockdown.customview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;

public class TimePickerPreference extends DialogPreference {
    private Calendar calendar;
    private TimePicker timePicker = null;
    private Context context;
    /**
     * Field initializers run after the superclass constructor has read the attributes, so this
     * already holds the key given in XML.
     */
    public String preferenceKey = getKey();

    public TimePickerPreference(Context context) {
        this(context, null);
    }

    public TimePickerPreference(Context context, AttributeSet attrs) {
        // Looks up the framework's dialogPreferenceStyle attribute by name to use as the default
        // style.
        this(context, attrs, Resources.getSystem().getIdentifier("dialogPreferenceStyle", "attr", "android"));
    }

    public TimePickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setPositiveButtonText("Set");
        setNegativeButtonText("Cancel");
        calendar = Calendar.getInstance();
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // timePicker is non-null here because the dialog framework calls onCreateDialogView before
        // binding. The picker opens at the calendar's time, which is the last confirmed time or
        // the construction time.
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    @Override
    protected View onCreateDialogView() {
        timePicker = new TimePicker(context);
        // The picker follows the device's 12/24-hour setting, but the stored text is always
        // 24-hour.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(context));
        return timePicker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // The same hour with a minute at or before now, or any earlier hour, means the time
            // has passed today. At 14:30, picking 14:30 or 09:00 gives tomorrow, while picking
            // 14:45 or 15:00 gives today.
            if (calendar.get(Calendar.HOUR_OF_DAY) == Calendar.getInstance().get(Calendar.HOUR_OF_DAY) && calendar.get(Calendar.MINUTE) <= Calendar.getInstance().get(Calendar.MINUTE)) {
                calendar.set(Calendar.DATE, Calendar.getInstance().get(Calendar.DATE) + 1);
            } else if (calendar.get(Calendar.HOUR_OF_DAY) < Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                calendar.set(Calendar.DATE, Calendar.getInstance().get(Calendar.DATE) + 1);
            } else
                calendar.set(Calendar.DATE, Calendar.getInstance().get(Calendar.DATE));

            // Locale.ENGLISH keeps the digits ASCII, so 9:05 pm is formatted as 21:05.
            final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            final String time = sdf.format(calendar.getTime());

            // The text before the first underscore picks the setter; a key such as sleep_1 gives
            // "sleep". A key with no underscore makes indexOf return -1 and substring throw, and
            // any other prefix goes to the wake-up setter.
            String schedulePrefix = preferenceKey.substring(0, preferenceKey.indexOf('_'));
            Log.i("newfilename", "onDialogClosed: " + schedulePrefix);
            if (schedulePrefix.equalsIgnoreCase("sleep")) {
                FirebaseSettingsSync.getInstance().setSleepSchedule(this.preferenceKey, time);
            } else if (schedulePrefix.equalsIgnoreCase("reboot")) {
                FirebaseSettingsSync.getInstance().setRebootSchedule(this.preferenceKey, time);
            } else if (schedulePrefix.equalsIgnoreCase("restart")) {
                FirebaseSettingsSync.getInstance().setAppRestartSchedule(this.preferenceKey, time);
            } else
                FirebaseSettingsSync.getInstance().setWakeUpSchedule(this.preferenceKey, time);
            setSummary(time);
            // The change listener gets the absolute time in milliseconds as a Long, while the
            // persisted value is the "HH:mm" string.
            long value = calendar.getTimeInMillis();
            persistString(time);
            notifyChanged();
            callChangeListener(value);

        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as a string, matching the "HH:mm" text this preference persists.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);

        // Persists the current clock time only when no time is stored yet; a stored time stays.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        String time = sdf.format(calendar.getTime());

        if (shouldPersist() && !restoreValue) {
            persistString(time);
        }
        // Reads the stored text with "0" as the not-found marker and shows it as the summary; if
        // nothing is stored, the summary is left as it is.
        String value = AppUtils.getStringSetting(context, preferenceKey, "0");
        if (!value.equalsIgnoreCase("0")) {
            setSummary(value);
        }
    }
}
