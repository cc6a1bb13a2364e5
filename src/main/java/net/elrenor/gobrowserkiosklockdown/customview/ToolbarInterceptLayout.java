/*
 * A view group with no children that swallows every touch it sees. When the settings call for a
 * hidden or fullscreen toolbar that a swipe down may reveal, it shows the kiosk toolbar for three
 * seconds and then hides it again.
 */
package net.elrenor.gobrowserkiosklockdown.customview;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

import net.elrenor.gobrowserkiosklockdown.KioskState;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;

public class ToolbarInterceptLayout extends ViewGroup {
    Context context;

    public ToolbarInterceptLayout(Context ctx) {
        super(ctx);
        context = ctx;
    }

    // ===== No children to lay out
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Settings are read on each intercepted event, so changes take effect without recreating
        // the view.
        boolean hidetoolbar = AppUtils.getBooleanSetting(context, "alwayshidetoolbar", false);
        boolean fullscreenmode = AppUtils.getBooleanSetting(context, "fullscreenmode", false);
        boolean showtoolbaronswipedown = AppUtils.getBooleanSetting(context, "showtoolbaronswipedown", false);

        if ((hidetoolbar || fullscreenmode ) && showtoolbaronswipedown && KioskState.swipeDownToolbarEnabled) {

            // Each qualifying event starts its own timer. onTick calls showToolbar at the start
            // and then about every second, and onFinish hides the toolbar at three seconds. When
            // timers overlap, an earlier one can hide the toolbar while a later one still shows
            // it.
            new CountDownTimer(3000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    KioskState.current.showToolbar();

                }

                @Override
                public void onFinish() {
                    KioskState.current.hideToolbar();

                }
            }.start();
        }

        // Returning true below keeps the event from every child and routes it to this view.
        Log.i("cViewGroup", "***Intercept");
        // ===== Intercept every touch so that no child
        // ===== receives it
        return true;
    }
}
