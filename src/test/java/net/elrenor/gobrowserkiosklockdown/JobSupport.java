package net.elrenor.gobrowserkiosklockdown;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import net.elrenor.gobrowserkiosklockdown.util.AppUtils;

import java.util.function.BooleanSupplier;

import appserver.AppServer;

/** What the job tests share: the server replacement, waiting on the main looper, and the stored licence state. */
final class JobSupport {
    private static AppServer server;

    private JobSupport() {
    }

    /** Starts the server replacement once and points the app at it. */
    static synchronized AppServer server() throws Exception {
        if (server == null) server = new AppServer("2.0");
        AppUtils.SERVER_URL = server.url();
        return server;
    }

    /** Runs the main looper until the condition holds (network replies arrive on other threads). */
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    /** Begins behind the licence check: the stored state an accepted activation leaves. */
    static void activated(Context context, boolean upgraded) {
        AppUtils.saveIntSetting(context, "activation_status", 1);
        AppUtils.saveStringSetting(context, "activation_code", "TESTCODE123");
        AppUtils.saveStringSetting(context, "upgrade_status", upgraded ? "1" : "0");
        AppUtils.saveStringSetting(context, "activation_expire_date",
                String.valueOf(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
    }
}
