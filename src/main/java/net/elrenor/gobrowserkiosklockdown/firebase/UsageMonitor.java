package net.elrenor.gobrowserkiosklockdown.firebase;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Process-wide singleton that records traffic counters at start and, after a one-second delay,
 * runs UsageTask once to report usage since then.
 */
public class UsageMonitor {
    public static UsageMonitor instance;
    public Context context;
    /**
     * Created with the thread's looper, so getInstance must first be called on a thread that has
     * one, such as the main thread.
     */
    public Handler handler = new Handler();
    public long rxBytesAtStart = 0;
    public long txBytesAtStart = 0;
    public Runnable usageTask = new UsageTask(this);
    public SimpleDateFormat dateFormat;
    public String activationCode;
    public String deviceId;
    public String macAddress;
    /**
     * Not synchronized. Concurrent first calls can create two instances.
     */
    public static UsageMonitor getInstance() {
        if (instance == null) {
            instance = new UsageMonitor();
        }
        return instance;
    }
    /**
     * The counters are the baseline for UsageTask. The task is posted once and does not repost
     * itself.
     */
    public void start() {
        rxBytesAtStart = TrafficStats.getTotalRxBytes();
        txBytesAtStart = TrafficStats.getTotalTxBytes();
        // The day format "dd-MM-yyyy" is the key under which usage is stored, so changing it
        // starts new keys and keeps the old ones apart.
        dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        handler.postDelayed(usageTask, 1000);
    }

    public String getDateKey() {
        Date date = Calendar.getInstance().getTime();
        return dateFormat.format(date);
    }

    /**
     * Must be set before the task runs, because UsageTask reads settings through this context.
     */
    public void setContext(Context context) {
        this.context = context;
    }
}
