/*
 * Wraps a receiver for ACTION_CLOSE_SYSTEM_DIALOGS and turns its "reason" extra into tab
 * callbacks. setListener creates the receiver, start registers it, and stop unregisters it. Until
 * setListener has run, start and stop do nothing.
 */
package net.elrenor.gobrowserkiosklockdown.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.elrenor.gobrowserkiosklockdown.TabSelectionListener;

/**
 * Watches the home key through the system-dialogs broadcast: a home press calls onTabSelected, a
 * long press or the recents key calls onTabUnselected.
 */
public class HomeButtonWatcher {
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
    private static final String SYSTEM_DIALOG_REASON_LONG_PRESS = "assist";

    private Context context;
    private IntentFilter filter;
    private TabSelectionListener listener;
    private InnerReceiver receiver;

    public HomeButtonWatcher(Context context) {
        this.context = context;
        filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    /**
     * Call before start: each call makes a new receiver, and stop unregisters only the one held at
     * that moment.
     */
    public void setListener(TabSelectionListener listener) {
        this.listener = listener;
        receiver = new InnerReceiver();
    }

    public void start() {
        if (receiver != null) {
            context.registerReceiver(receiver, filter);
        }
    }

    public void stop() {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    class InnerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction()) || listener == null) {
                return;
            }
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            // Any other reason, or none, triggers no callback.
            if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                listener.onTabSelected();
            } else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason) || SYSTEM_DIALOG_REASON_LONG_PRESS.equals(reason)) {
                listener.onTabUnselected();
            }
        }
    }
}
