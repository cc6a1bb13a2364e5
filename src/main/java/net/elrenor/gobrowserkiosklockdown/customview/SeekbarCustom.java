/*
 * Shows a preference row with a 0–100 seek bar that sets screen brightness as a percentage,
 * floored at 20. onCreateView inflates the layout, stores the text and the bar in static fields,
 * restores the saved percent and then calls attachSeekListener, which depends on those fields.
 * While the user drags, each change writes the system brightness. When the drag ends, the value is
 * saved locally and sent through FirebaseSettingsSync. Both paths use the activity held by
 * FirebaseSettingsSync.
 */
package net.elrenor.gobrowserkiosklockdown.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import net.elrenor.gobrowserkiosklockdown.R;
import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;

public class SeekbarCustom extends Preference {

    /**
     * These fields are static, so each newly created view replaces the widgets the listener
     * updates, and only the most recent view's text changes.
     */
    public static TextView valueText;
    public static float brightness;
    public static SeekBar seekBar;
    Context context;

    @SuppressLint("NewApi")
    public SeekbarCustom(Context context, AttributeSet attrs, int defStyleAttr,
                         int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SeekbarCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SeekbarCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekbarCustom(Context context) {
        super(context);
    }

    /**
     * Must run after onCreateView has set seekBar and valueText; called earlier, the null seekBar
     * throws a NullPointerException.
     */
    public static void attachSeekListener() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress from 0 to 20 is reported as 20, so the screen never goes below 20
                // percent even though the bar itself can sit lower.
                if (progress <= 20) {
                    brightness = 20;
                } else {
                    brightness = progress;
                }

                valueText.setText((int) brightness + " %");

                // Maps the percent to the 0–255 system scale: 20 gives 51, 50 gives 127 (127.5
                // truncated), and 100 gives 255.
                float systemBrightness = (brightness / 100) * 255;

                android.provider.Settings.System.putInt(FirebaseSettingsSync.getInstance().getActivity().getContentResolver(),
                        android.provider.Settings.System.SCREEN_BRIGHTNESS,
                        (int) systemBrightness);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if (seekBar.getProgress() <= 20) {
                    brightness = 20;
                } else {
                    brightness = seekBar.getProgress();
                }

                // Saving and syncing happen once per drag, at release, rather than on every
                // intermediate change.
                AppUtils.saveIntSetting(FirebaseSettingsSync.getInstance().getActivity(), "brightness_percent", (int) brightness);
                FirebaseSettingsSync.setBrightnessPercentage(String.valueOf((int) brightness));

            }
        });
    }

    @Override
    @SuppressLint("NewApi")
    protected View onCreateView(ViewGroup parent) {
        final View view;

        super.onCreateView(parent);
        context = parent.getContext();

        view = LayoutInflater.from(getContext()).inflate(R.layout.seekbar_custom, parent, false);

        valueText = view.findViewById(R.id.textValue);
        TextView textTitle = view.findViewById(R.id.textTitle);
        textTitle.setText(getTitle());

        seekBar = view.findViewById(R.id.seekBar);
        seekBar.setMax(100);
        seekBar.setKeyProgressIncrement(1);

        // Here 0 is the not-found default, so with nothing saved the bar and text keep their
        // layout values. This local shadows the static brightness, which stays unchanged until the
        // bar moves.
        int brightness = AppUtils.getIntSetting(context, "brightness_percent", 0);
        if (brightness != 0) {
            valueText.setText(brightness + " %");
            seekBar.setProgress(brightness);
        }
        attachSeekListener();

        return view;
    }

}
