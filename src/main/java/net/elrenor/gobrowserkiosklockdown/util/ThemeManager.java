package net.elrenor.gobrowserkiosklockdown.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import androidx.appcompat.app.ActionBar;

/**
 * Colours a screen with the primary colour chosen in Customize Look & Feel (int strPrimaryColor,
 * 0 = unset, then "#125688"): the status bar gets the darkened colour, the action bar the colour.
 * The constructor keeps the context the static methods read the setting through.
 */
public class ThemeManager {

    private static final String DEFAULT_COLOR = "#125688";

    private static Context context;

    public ThemeManager(Context context) {
        ThemeManager.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void applyStatusBarColor(Window window, ActionBar actionBar) {
        Context settingsContext = context != null ? context : window.getContext();
        int color = AppUtils.getIntSetting(settingsContext, "strPrimaryColor", 0);
        if (color == 0) {
            color = Color.parseColor(DEFAULT_COLOR);
        }
        window.setStatusBarColor(AppUtils.darkenColor(color));
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    public static void applyTheme(Window window, ActionBar actionBar) {
        applyStatusBarColor(window, actionBar);
    }
}
