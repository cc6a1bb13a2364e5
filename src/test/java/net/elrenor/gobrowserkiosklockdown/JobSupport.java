package net.elrenor.gobrowserkiosklockdown;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import net.elrenor.gobrowserkiosklockdown.services.MonitorLockService;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import appserver.AppServer;

/** What the job tests share: the server replacement, waiting on the main looper, the stored licence state and the device setup. */
public final class JobSupport {
    /** Android takes a resource name in the "@drawable/name" form (HomeActivity's wallpaper); Robolectric's lookup doesn't. */
    @Implements(Resources.class)
    public static class AtNameResources extends ShadowResources {
        @RealObject
        Resources real;

        @Implementation
        protected int getIdentifier(String name, String defType, String defPackage) {
            return Shadow.directlyOn(real, Resources.class, "getIdentifier",
                    ClassParameter.from(String.class, name.startsWith("@") ? name.substring(1) : name),
                    ClassParameter.from(String.class, defType), ClassParameter.from(String.class, defPackage));
        }
    }

    /** A real WebView takes restoreState(null) (nothing saved yet) and returns null; Robolectric's throws. */
    @Implements(WebView.class)
    public static class NullStateWebView extends ShadowWebView {
        @Implementation
        protected WebBackForwardList restoreState(Bundle state) {
            return state == null ? null : super.restoreState(state);
        }
    }

    private static AppServer server;

    private JobSupport() {
    }

    /** Starts the server replacement once and points the app at it, and its pictures at the S3 stand-in's bucket. */
    static synchronized AppServer server() throws Exception {
        if (server == null) server = new AppServer("2.0");
        AppUtils.SERVER_URL = server.url();
        AppUtils.BASE_URL = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "s3/" + AppUtils.BUCKET_NAME)) + "/";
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

    /** Starts Firebase as the app's FirebaseInitProvider does (else "Default FirebaseApp is not initialized"). */
    static void startFirebase() {
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class,
                "net.elrenor.gobrowserkiosklockdown.firebaseinitprovider");
    }

    /** Website build (a certificate other than the store's) or store build (none: the code's VALID branch); Robolectric's package has none. */
    static void signedBuild(boolean website) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                website ? new Signature[]{new Signature(new byte[]{1, 2, 3})} : new Signature[0];
    }

    /** Home binds the lock service; the system hands it the service's binder (Robolectric would hand a null one). */
    static MonitorLockService lockServiceBound() {
        Application app = RuntimeEnvironment.getApplication();
        MonitorLockService monitor = Robolectric.buildService(MonitorLockService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MonitorLockService.class), monitor.onBind(new Intent()));
        return monitor;
    }

    /** Cancels the service's running timer (its thread would outlive the test); null is skipped. */
    static void stopTimer(Object service) throws ReflectiveOperationException {
        if (service == null) return;
        Field timer = service.getClass().getDeclaredField("timer");
        timer.setAccessible(true);
        if (timer.get(service) != null) ((Timer) timer.get(service)).cancel();
    }

    /** Usage access (the app-ops mode home checks before it asks the user for it). */
    static void usageAccess(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Leaves the lock service unbound (Robolectric would hand home a null binder for a service a device connects). */
    static void lockServiceUnbound() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MonitorLockService.class));
    }

    /** The value at this reference, read once as the app reads it (the Firebase replacement answers on the main looper). */
    static Object cloudValue(DatabaseReference ref) {
        Object[] value = new Object[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }

    /** Clicks the preference through the click listener the code attached, then runs the main looper. */
    static void clickPref(PreferenceFragment screen, int key) {
        Preference pref = screen.findPreference(screen.getString(key));
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of the preference in the screen's list, as the list does, then runs the main looper. */
    static void clickRow(PreferenceFragment screen, String key) {
        ListView list = screen.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        Preference pref = screen.findPreference(key);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) {
                list.performItemClick(null, i + list.getHeaderViewsCount(), adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(key + " is not on the screen");
    }

    /** The screen's listeners among the Firebase replacement's registrations. */
    static long listeners(Class<?> screen) {
        List<?> registrations = ReflectionHelpers.getField(FirebaseDatabase.getInstance(), "registrations");
        return registrations.stream().filter(r -> ReflectionHelpers.getField(r, "listener").getClass().getName()
                .startsWith(screen.getName() + "$")).count();
    }
}
