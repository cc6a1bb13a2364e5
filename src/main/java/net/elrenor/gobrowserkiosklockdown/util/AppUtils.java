/*
 * Static helpers that read and write app settings, collect device identity and status, and build
 * the usage-access and update dialogs. Almost every setting helper goes through the private
 * "app_setting" preferences file, so buildSettingsJson and isPeripheralEnabled read the same keys
 * the save*Setting methods write. The identity helpers feed each other: getImei falls back from
 * getDeviceId to getWlanMacAddress, and getSupportInfo and getDeviceDetails combine those results
 * with build and package data. The usage-access flow shares the static usageAccessDialog between
 * showUsageAccessDialog, which assigns it before showing, and the dialog's button handler, which
 * dismisses through it. Most failures are caught and turned into placeholder strings, empty values
 * or defaults, and are not thrown to the caller.
 */
package net.elrenor.gobrowserkiosklockdown.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.elrenor.gobrowserkiosklockdown.R;
import net.elrenor.gobrowserkiosklockdown.database.DatabaseManager;
import net.elrenor.gobrowserkiosklockdown.location.LocationRequest;
import net.elrenor.gobrowserkiosklockdown.pojo.DeviceDetails;
import net.elrenor.gobrowserkiosklockdown.pojo.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    public static String SERVER_URL = "https://app.vendor.example/";
    public static String BASE_URL = "https://storage.example/";
    public static String IDENTITY_POOL_ID = "YOUR_IDENTITY_POOL_ID";
    public static String BUCKET_NAME = "YOUR_BUCKET_NAME";

    public static int APP_THEME_RES = R.style.AppTheme;

    /**
     * Return codes of checkSignature, which showUpdateDialog compares against to choose where the
     * update comes from.
     */
    public static int SIGNATURE_VALID = 1;
    public static int SIGNATURE_INVALID = 2;

    /**
     * STATUS_UNKNOWN and STATUS_NONE share the value 0, so a stored status cannot tell them apart.
     */
    public static int STATUS_UNKNOWN = 0;
    public static int STATUS_NONE = 0;
    public static String ORDER_RESPONSE_FLAG_KEY = "order_response_flag";

    public static int PERMISSION_GRANTED = 1;
    public static int PERMISSION_DENIED = 2;
    /**
     * Set by showUsageAccessDialog and dismissed from inside the dialog's positive-button handler,
     * so it holds the most recently shown usage-access dialog.
     */
    public static AlertDialog usageAccessDialog;

    /**
     * Boxed defaults for on/off features; the DEFAULT_* aliases below point at these so a default
     * can be changed in one place.
     */
    public static final Boolean DEFAULT_FLAG = Boolean.FALSE;
    public static final Boolean DOWNLOAD_IMAGE_ON = Boolean.TRUE;
    public static final Boolean DOWNLOAD_PDF_OFF = Boolean.FALSE;
    public static final Boolean DOWNLOAD_PDF_ON = Boolean.TRUE;
    public static final Boolean POWER_SAVING_OFF = Boolean.FALSE;
    public static final Boolean BATTERY_SAVING_OFF = Boolean.FALSE;
    public static final Boolean THIRD_FEATURE_ON = Boolean.TRUE;
    public static final Boolean POWER_CONNECT_OFF = Boolean.FALSE;
    public static final Boolean DEFAULT_DOWNLOAD_IMAGE = DEFAULT_FLAG;
    public static final Boolean DEFAULT_DOWNLOAD_PDF = DOWNLOAD_PDF_OFF;
    public static final Boolean DEFAULT_ENABLE_POWER_SAVING = POWER_SAVING_OFF;
    public static final Boolean DEFAULT_ENABLE_BATTERY = BATTERY_SAVING_OFF;

    /**
     * Picks the name from the highest threshold the SDK level reaches. For example, SDK 25 passes
     * the check for 24 and gives "Nougat", any level of 28 or above gives "Pie", and anything
     * below 14 keeps "Android".
     */
    public static String getAndroidVersionName() {
        String version = "Android";
        int sdkVersion = android.os.Build.VERSION.SDK_INT;

        if (sdkVersion >= 28) {
            version = "Pie";
        } else if (sdkVersion >= 26) {
            version = "Oreo";
        } else if (sdkVersion >= 24) {
            version = "Nougat";
        } else if (sdkVersion >= 23) {
            version = "Marshmallow";
        } else if (sdkVersion >= 21) {
            version = "Lollipop";
        } else if (sdkVersion >= 20) {
            version = "Kitkat Watch";
        } else if (sdkVersion >= 19) {
            version = "Kitkat";
        } else if (sdkVersion >= 16) {
            version = "Jelly Bean";
        } else if (sdkVersion >= 14) {
            version = "Ice Cream Sandwich";
        }
        return version;
    }

    public static String getStringSetting(Context mContext, String key,String defaultValue) {
        // All the *Setting helpers share the "app_setting" file, apart
        // from saveDefaultStringSetting.
        return mContext.getSharedPreferences("app_setting", Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    /**
     * Measures the internal data partition, whereas getAvailableStorage measures external storage,
     * so the two figures can come from different volumes.
     */
    public static String getTotalStorageSize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Both factors are widened to long before multiplying, so a large block count times the
        // block size cannot overflow an int.
        long mTotalSize = ((long) stat.getBlockSize()) * ((long) stat.getBlockCount());
        return formatFileSize(mTotalSize);
    }

    /**
     * Returns the SSID as WifiManager reports it, and "" only when the service is unavailable; it
     * does not check whether Wi-Fi is connected.
     */
    public static String getWifiSsid(Context mContext) {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            return (wifiManager.getConnectionInfo().getSSID());
        }
        return "";
    }

    public static class DemoColors {
        /**
         * Parses each entry of the demo_colors array with Color.parseColor, which throws on a
         * malformed code; an empty array gives null, not an empty int array.
         */
        public static int[] getDemoColors(Context context) {
            int[] colors = null;
            String[] colorCodes = context.getResources().getStringArray(R.array.demo_colors);
            if (colorCodes != null && colorCodes.length > 0) {
                colors = new int[colorCodes.length];
                for (int i = 0; i < colorCodes.length; i++) {
                    colors[i] = Color.parseColor(colorCodes[i]);
                }
            }
            return colors;
        }

        public static int getWhiteColor() {
            return Color.parseColor("#FFFFFF");
        }
    }


    /**
     * A failure and a very weak or missing signal both return 0, so callers cannot tell them
     * apart.
     */
    public static int getWifiSignalPercent(Context mContext) {
        try {
            WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return 0;
            }
            int signalLevel = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 5);
            // calculateSignalLevel with 5 levels returns 0 to 4, so the result steps 0, 25, 50,
            // 75, 100. For example, level 3 gives 75.
            return (int) ((double) signalLevel / 4.0 * 100);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Exceptions are swallowed, and whatever macAddress holds at that point is returned.
     */
    public static String getWlanMacAddress() {
        String macAddress = "XXXXXXXXXXXX";
        Log.i("Util", "MAC Address1");
        StringBuilder buf = null;
        try {
            Log.i("Util", "MAC Address1 Try");
            List<NetworkInterface> interfaces = Collections
                    .list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0"))
                    continue;
                byte[] mac = intf.getHardwareAddress();
                buf = new StringBuilder();
                if (mac == null) return "";
                for (byte aMac : mac) {
                    buf.append(String.format("%02x:", aMac));
                }
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                macAddress = buf.toString();
                macAddress = macAddress.replace(":", "");
                Log.i("Util", macAddress + "MAC Address");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return macAddress;
    }

    /**
     * Uses checkCallingOrSelfPermission, so during an IPC call the caller's permissions count as
     * well as this app's.
     */
    public static boolean hasPermission(Context context, String permission) {
        final int res = context.checkCallingOrSelfPermission(permission);
        Log.i("Util", "permission: " + permission + " = \t\t"
                + (res == PackageManager.PERMISSION_GRANTED ? "GRANTED" :
                "DENIED"));
        return res == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks every name without stopping at the first denial, so each permission is logged; a call
     * with no names returns true.
     */
    public static boolean hasAllPermissions(Context context, String... permission) {
        boolean result = true;
        for (String permissionName : permission) {
            if (!hasPermission(context, permissionName)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Scans every network the system knows and returns true as soon as any one reports CONNECTED,
     * not just the active one.
     */
    public static boolean isNetworkConnected(Context mContext) {
        ConnectivityManager cm = null;
        NetworkInfo info[];
        cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            info = cm.getAllNetworkInfo();

            if (info != null) {
                for (int i = 0; i < info.length; i++) {

                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs the same loop as isNetworkConnected; it tells whether some network is connected, not
     * whether the internet is actually reachable.
     */
    public static boolean isInternetConnected(Context mContext) {
        ConnectivityManager cm;
        NetworkInfo info[];
        cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            info = cm.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {

                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Returns true if any one of the Wi-Fi, Bluetooth or mobile-data settings is stored as true,
     * and false only when all three are false or missing.
     */
    public static boolean isPeripheralEnabled(Context mContext) {
        if (!getBooleanSetting(mContext, "Wifi Setting", false)
                && !getBooleanSetting(mContext, "Bluetooth Setting", false)
                && !getBooleanSetting(mContext, "Mobile Data Setting", false)) {

            Log.i("xyz", "peripheral not enabled!!");
            return false;
        }

        Log.i("xyz", "peripheral enabled!!");
        return true;
    }

    /**
     * The lookup throws NameNotFoundException when the store package is absent, and that exception
     * is the false path here.
     */
    public static boolean isPlayStoreInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    /**
     * Does nothing below Lollipop or when access is already granted. Otherwise it builds the
     * dialog into the static field first, because the dialog's button handler dismisses through
     * that field.
     */
    public static void showUsageAccessDialog(Context context) {
        Log.i("Util", "Launch Usage Access Dailog");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        if (hasUsageAccess(context)) {
            return;
        }

        usageAccessDialog = buildUsageAccessDialog(context);
        // Touching outside is disabled so the user has to answer through the button.
        usageAccessDialog.setCanceledOnTouchOutside(false);
        usageAccessDialog.show();
    }

    /**
     * Only order type 12 does anything, by starting a location request for the user; any other
     * type is ignored, and errors are printed, not thrown.
     */
    public static void sendOrderRequest(int orderType, User user, Context context) {
        try {
            if(orderType==12) {
                new LocationRequest(12, user, context).requestLocation();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendEmail(Context mContext, String subject) {

        // The message/rfc822 type limits the chooser to apps that handle email.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@kiosk.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, "Hi,\n\n");
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that is not an
            // Activity, such as a service or the application context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(Intent.createChooser(i, "Send mail."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(mContext, "There are no email clients installed.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the body from getSupportInfo, which includes the account email, IMEI and MAC, and
     * otherwise follows the same send and fallback steps as sendEmail.
     */
    public static void sendSupportEmail(Context mContext) {
        String body = getSupportInfo(mContext);

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@kiosk.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, "Support for GoBrowser App");
        i.putExtra(Intent.EXTRA_TEXT, "Hi,\n\n" + body);
        try {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(Intent.createChooser(i, "Send mail."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(mContext, "There are no email clients installed.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * commit writes synchronously and returns whether the write reached disk, which is the boolean
     * handed back.
     */
    public static boolean saveBooleanSetting(Context mContext, String key,
                                             boolean value) {
        return mContext.getSharedPreferences("app_setting", Context.MODE_PRIVATE).edit()
                .putBoolean(key, value).commit();
    }

    public static boolean saveIntSetting(Context mContext, String key,
                                         int value) {
        return mContext.getSharedPreferences("app_setting", Context.MODE_PRIVATE).edit()
                .putInt(key, value).commit();
    }

    /**
     * Despite its name this also calls commit, so it blocks until written; the success flag is
     * discarded.
     */
    public static void applyIntSetting(Context mContext, String key, int value) {
        SharedPreferences mPreference = mContext.getSharedPreferences(
                "app_setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPreference.edit();
        mEditor.putInt(key, value);
        mEditor.commit();
    }

    public static boolean saveStringSetting(Context mContext, String key,
                                            String value) {
        return mContext.getSharedPreferences("app_setting", Context.MODE_PRIVATE).edit()
                .putString(key, value).commit();
    }

    /**
     * Writes to the default preferences file, not "app_setting", so getStringSetting will not see
     * this value.
     */
    public static boolean saveDefaultStringSetting(Context mContext, String key,
                                                   String value) {
        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .edit().putString(key, value).commit();
    }

    /**
     * The upgradeUrl argument is shown as HTML message text, not opened directly. Update opens the
     * app's store page when checkSignature reports a valid signature, and otherwise opens a direct
     * APK download.
     */
    public static void showUpdateDialog(final Context mContext,
                                        final String upgradeUrl) {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                mContext);
        builder.setMessage(android.text.Html.fromHtml(upgradeUrl))
                .setPositiveButton("Update",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                if (AppUtils.checkSignature(mContext) == AppUtils.SIGNATURE_VALID) {
                                    try {
                                        // The package name is read back from PackageInfo and
                                        // placed into the store details link.
                                        PackageInfo pInfo = mContext
                                                .getPackageManager()
                                                .getPackageInfo(
                                                        mContext.getPackageName(), 0);
                                        String appPackage = pInfo.packageName;

                                        mContext.startActivity(new Intent(
                                                Intent.ACTION_VIEW, Uri
                                                .parse("http://play.google.com/store/apps/details?id="
                                                        + appPackage)));
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }

                                } else {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                            .parse("https://downloads.kiosk.example//download/GoBrowser.apk"));
                                    // Only this branch adds FLAG_ACTIVITY_NEW_TASK before starting
                                    // the viewer.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mContext.startActivity(intent);
                                }
                            }
                        }).setNegativeButton("Remind Later",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        dialog.dismiss();
                    }
                });
        final android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean hasUsageAccess(Context context) {
        Log.i("Util", "In System Settings Usage");
        boolean result = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName);
            result = (mode == AppOpsManager.MODE_ALLOWED);

        } catch (PackageManager.NameNotFoundException e) {
            return result;
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void requestUsageAccess(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        boolean status = hasUsageAccess(context);
        Log.i("Util", status + "Status Value0");
        if (!status) {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            Log.i("Util", "Stauts Of the usage settings" + hasUsageAccess(context));
        }
    }

    /**
     * Appends one line to logdata.txt at the root of external storage; createLogFile writes to the
     * same file. Errors go to standard output and are not thrown.
     */
    public static void writeLogFile(String logInformation) {
        Log.i("Util", "File Creation Write");
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/logdata.txt");
        FileOutputStream fstream = null;
        try {
            fstream = new FileOutputStream(file, true);
            // Uses the platform default charset for the bytes.
            fstream.write(logInformation.getBytes());
            fstream.write("\n".getBytes());
        } catch (Exception e) {
            System.out.println("Exception while writing file " + e);
        } finally {
            if (fstream != null) {
                try {
                    fstream.close();
                } catch (IOException e) {
                    System.out.println("Error while closing stream: " + e);
                }
            }
        }
    }

    // Compares the first signing certificate with the expected release signature.
    public static Integer checkSignature(Context mContext) {
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), PackageManager.GET_SIGNATURES);

            Signature[] signatures = info.signatures;

            // Both branches return, so only the first signing certificate decides the result,
            // compared by its hashCode.
            if (signatures.length > 0) {
                for (Signature signature : signatures) {
                    Log.i("GoBrowser", "Signature hashcode ["
                            + signature.hashCode() + "]");

                    if (signature.hashCode() == -1410198901) {
                        return SIGNATURE_VALID;
                    } else {
                        return SIGNATURE_INVALID;
                    }

                }

            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached when the package lookup fails or the signature array is empty, and in both cases
        // the result is SIGNATURE_VALID.
        return SIGNATURE_VALID;
    }

    /**
     * Scales each RGB channel to 70% and keeps alpha. For example, 0xFF808080 has channels of 128,
     * 128 * 0.7 = 89.6 truncates to 89 (0x59), and the result is 0xFF595959.
     */
    public static int darkenColor(int color) {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;

        red = (int) (red * 0.7);
        green = (int) (green * 0.7);
        blue = (int) (blue * 0.7);

        // The mask keeps the original alpha byte, and each scaled channel is clamped to 0 to 255
        // before it is shifted back into place.
        color = (color & 0xFF000000) | (Math.min(Math.max(red, 0), 255) << 16)
                | (Math.min(Math.max(green, 0), 255) << 8)
                | (Math.min(Math.max(blue, 0), 255));

        return color;
    }

    /**
     * With a null name the first interface in the enumeration is used. Only the first match is
     * examined: if it has no hardware address the result is "", and any exception also gives "".
     */
    public static String getMacAddressForInterface(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections
                    .list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName))
                        continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac == null)
                    return "";
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    buf.append(String.format("%02X:", aMac));
                }
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                // The result is uppercase, colon-separated hex, unlike getWlanMacAddress, which
                // returns lowercase without colons.
                return buf.toString();
            }
        } catch (Exception ex) {
        }
        return "";
    }

    public static String formatSize(double size) {
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        return (decimalFormat.format(size));
    }

    /**
     * Each unit divides by 1024 once more, and the branch is picked by the byte count. For
     * example, 1536 gives k = 1.5, which falls in the KB range and prints "1.5 Kb". Negative sizes
     * satisfy b < 1024 and print as bytes.
     */
    public static String formatFileSize(long size) {
        String hrSize = "";
        long b = size;
        double k = size / 1024.0;
        double m = ((size / 1024.0) / 1024.0);
        double g = (((size / 1024.0) / 1024.0) / 1024.0);
        double t = ((((size / 1024.0) / 1024.0) / 1024.0) / 1024.0);
        double p = (((((size / 1024.0) / 1024.0) / 1024.0) / 1024.0) / 1024.0);
        double e = ((((((size / 1024.0) / 1024.0) / 1024.0) / 1024.0) / 1024.0) / 1024.0);
        if (b < 1024) {
            hrSize = formatSize(b) + " byte";
        } else if (b >= 1024 && b < 1024 * 1024) {
            hrSize = formatSize(k) + " Kb";
        } else if (b >= 1024 * 1024 && b < 1024 * 1024 * 1024) {
            hrSize = formatSize(m) + " Mb";
        } else if (b >= 1024 * 1024 * 1024
                && b < (long) (1024 * 1024 * 1024) * 1024) {
            hrSize = formatSize(g) + " Gb";
        } else if (b >= (long) (1024 * 1024 * 1024) * 1024
                && b < (long) (1024 * 1024 * 1024) * 1024 * 1024) {
            hrSize = formatSize(t) + " Tb";
        } else if (b >= (long) (1024 * 1024 * 1024) * 1024 * 1024
                && b < (long) (1024 * 1024 * 1024) * 1024 * 1024 * 1024) {
            hrSize = formatSize(p) + " Pb";
        } else if (b >= (long) (1024 * 1024 * 1024) * 1024 * 1024 * 1024) {
            hrSize = formatSize(e) + " Eb";
        } else {
            hrSize = "???";
        }
        return hrSize;
    }

    /**
     * Counts as available whenever an active network exists, whatever its connected state. Unlike
     * isNetworkConnected, it does not null-check the ConnectivityManager.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Clears both the "app_setting" file and the default preferences file, so values written by
     * saveDefaultStringSetting are removed as well.
     */
    public static void clearPreferences(Context mContext) {
        mContext.getSharedPreferences("app_setting", Context.MODE_PRIVATE).edit().clear()
                .commit();
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().clear()
                .commit();
    }

    /**
     * Creates logdata.txt if needed and appends the message. The "file_create" flag is saved once
     * the write call returns, before the writer is flushed and closed.
     */
    public static void createLogFile(Context context, String message) {
        Log.i("Util", "File Creation");
        try {
            File logFile = new File(Environment.getExternalStorageDirectory().getPath() + "/logdata.txt");
            logFile.createNewFile();
            FileOutputStream fOut = new FileOutputStream(logFile, true);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.write(message + "\n");
            AppUtils.saveBooleanSetting(context, "file_create", true);
            myOutWriter.flush();
            myOutWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the package lookup fails, so callers should expect a null string.
     */
    public static String getAppVersionCode(Context mContext) {
        String versionCode = null;
        try {
            PackageInfo pInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
            versionCode = String.valueOf(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Saves true under the key "false" when the dialog is built. The Allow handler opens the
     * settings screen, checks access at once, and if access is still missing opens the screen
     * again, dismisses through usageAccessDialog and sets that key back to false.
     */
    public static AlertDialog buildUsageAccessDialog(final Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        saveBooleanSetting(context, "false", true);
        dialogBuilder.setTitle(R.string.title_of_usage_permission_dialog);
        dialogBuilder.setMessage(R.string.message_of_usage_permission_dialog);

        dialogBuilder.setPositiveButton(R.string.pref_dialog_usage_access_allow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestUsageAccess(context);
                boolean status = hasUsageAccess(context);
                Log.i("Util", "Status Again check" + status);
                if (!status) {
                    requestUsageAccess(context);
                    usageAccessDialog.dismiss();
                    saveBooleanSetting(context, "false", false);
                }
            }
        });

        Log.i("Util", "returning builder!");
        return dialogBuilder.create();
    }

    /**
     * Builds a multi-line text of app version, device model, OS, account email, IMEI and MAC. A
     * failed package lookup returns an empty body, because the first line is not yet assigned at
     * that point.
     */
    public static String getSupportInfo(Context mContext) {
        PackageInfo pInfo;
        String body = "";
        try {
            pInfo = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0);
            body = "App Version : " + pInfo.versionName + ", " + pInfo.versionCode;
            body = body + "\nModel : " + Build.MODEL + ", " + Build.BRAND + ", "
                    + Build.MANUFACTURER;
            body = body + "\nOS Version : " + Build.VERSION.RELEASE + ", "
                    + Build.VERSION.SDK_INT;
            body = body + "\nGoogle Account : " + AppUtils.getGoogleAccountEmail(mContext);
            body = body + "\nIMEI Number : " + AppUtils.getImei(mContext);
            body = body + "\nMAC Number : " + AppUtils.getWlanMacAddress();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return body;
    }

    /**
     * Serialises the stored settings and the admin password into one object. Each nested group
     * (peripherals, wallpaper, branding, browser) is wrapped in a one-element array. A
     * JSONException stops the filling, and the partly built object is still returned.
     */
    public static JSONObject buildSettingsJson(Context mContext) {
        WebsiteJsonBuilder websiteJsonBuilder = new WebsiteJsonBuilder(mContext);
        JSONObject jsonObject = new JSONObject();

        String activation_code = getStringSetting(mContext, "activation_code", "");
        try {
            jsonObject.put("activation_code", activation_code);
            jsonObject.put("allowed_websites", websiteJsonBuilder.buildWebsitesJson());
            jsonObject.put("admin_password", AppUtils.getAdminPassword(mContext));

            JSONArray peripheralJsonArray = new JSONArray();

            JSONObject jsonPeripheralObj = new JSONObject();
            if (getBooleanSetting(mContext, "Wifi Setting", false)) {
                jsonPeripheralObj.put("wifi", true);
            } else {
                jsonPeripheralObj.put("wifi", false);
            }

            if (getBooleanSetting(mContext, "Bluetooth Setting", false)) {
                jsonPeripheralObj.put("bluetooth", true);
            } else {
                jsonPeripheralObj.put("bluetooth", false);
            }

            if (getBooleanSetting(mContext, "Mobile Data Setting", false)) {
                jsonPeripheralObj.put("mobiledata", true);
            } else {
                jsonPeripheralObj.put("mobiledata", false);
            }

            peripheralJsonArray.put(jsonPeripheralObj);

            jsonObject.put("peripheral_settings", peripheralJsonArray);
            if(!getBooleanSetting(mContext, "screen_timeout", false)){
                jsonObject.put("use_system_screen_timeout", false);
            }else{
                jsonObject.put("use_system_screen_timeout", true);
            }

            if(!getBooleanSetting(mContext, "enable_full_screen", false)){
                jsonObject.put("enable_full_screen", false);
            }else{
                jsonObject.put("enable_full_screen", true);
            }

            jsonObject.put("homescreen_orientation", getStringSetting(mContext, "home_screen_orientation", "System Default Orientation"));

            JSONArray homeScreenWallpaperArray = new JSONArray();
            JSONObject jsonHomeWallpaperObj = new JSONObject();
            jsonHomeWallpaperObj.put("systemWallpaper", getStringSetting(mContext, "select_setting", ""));
            jsonHomeWallpaperObj.put("path", getStringSetting(mContext, "image_path", ""));
            jsonHomeWallpaperObj.put("fillType", getStringSetting(mContext, "fill_type", ""));

            homeScreenWallpaperArray.put(jsonHomeWallpaperObj);
            jsonObject.put("homescreen_wallpaper", homeScreenWallpaperArray);

            JSONArray brandingJsonArray = new JSONArray();
            JSONObject jsonBrandingObj = new JSONObject();
            // The mask drops the alpha byte before formatting. For example, the default #125688
            // parses to 0xFF125688, masks to 0x125688 and prints as "#125688".
            String backgroundColor = String.format("#%06X", 0xFFFFFF & getIntSetting(mContext, "strPrimaryColor", Color.parseColor("#125688")));
            String homeScreenTitle = getStringSetting(mContext, "gobrowser_admin", "GoBrowser");
            // The key "enable_brandng" is read as written here, and branding defaults to on when
            // it is missing.
            jsonBrandingObj.put("status", getBooleanSetting(mContext, "enable_brandng", true));
            jsonBrandingObj.put("backgroundColor", backgroundColor);
            jsonBrandingObj.put("homeScreenTitle", homeScreenTitle);
            brandingJsonArray.put(jsonBrandingObj);

            jsonObject.put("branding_status", brandingJsonArray);
            jsonObject.put("notification_drawer_limit", getIntSetting(mContext, "setting_drawer", 26));
            jsonObject.put("number_of_taps", getIntSetting(mContext, "blocked_status", 5));

            JSONArray jsonBrowserArray = new JSONArray();
            JSONObject jsonBrowserObj = new JSONObject();

            jsonBrowserObj.put("single_url_mode", getBooleanSetting(mContext, "singleurlmode", false));
            jsonBrowserObj.put("idle_page_time_out", getBooleanSetting(mContext, "IdlePageTimeOut", false));
            jsonBrowserObj.put("timeout", getIntSetting(mContext, "timeout", 0));
            jsonBrowserObj.put("full_screen_mode", getBooleanSetting(mContext, "fullscreenmode", false));
            jsonBrowserObj.put("always_hide_toolbar", getBooleanSetting(mContext, "alwayshidetoolbar", false));
            jsonBrowserObj.put("show_toolbar", getBooleanSetting(mContext, "showtoolbaronswipedown", false));
            jsonBrowserObj.put("orientation", getStringSetting(mContext, "orientation", "Portrait"));
            jsonBrowserObj.put("screensaver", getBooleanSetting(mContext, "screensaver", false));
            jsonBrowserObj.put("screensaver_timeout", getIntSetting(mContext, "screensaver_timeout",
                    0));
            jsonBrowserObj.put("home_icon", getBooleanSetting(mContext, "homeicon", false));
            jsonBrowserObj.put("restart_app", getBooleanSetting(mContext, "showrestartapp", false));
            jsonBrowserObj.put("clear_cookies", getBooleanSetting(mContext, "clearcookies", false));
            jsonBrowserObj.put("clear_forms", getBooleanSetting(mContext, "clearforms", false));
            jsonBrowserObj.put("reload_on_network", getBooleanSetting(mContext, "reloadonnetworkconnect", false));
            jsonBrowserObj.put("delayed_load_on_startup", getIntSetting(mContext, "delayed_load_on_startup",
                    0));
            jsonBrowserObj.put("enable_blacklist", getBooleanSetting(mContext, "enableblacklist", false));
            jsonBrowserObj.put("blacklisturls", getStringSetting(mContext, "black_list_urls",
                    ""));
            jsonBrowserObj.put("bookmarlisturls", getStringSetting(mContext, "links",
                    ""));
            jsonBrowserArray.put(jsonBrowserObj);
            jsonObject.put("browser_setting", jsonBrowserArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Uses available blocks, meaning those usable by the app, on external storage, and formats
     * them like getTotalStorageSize.
     */
    public static String getAvailableStorage() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long mFreeSize = ((long) stat.getBlockSize()) * ((long) stat.getAvailableBlocks());
        return formatFileSize(mFreeSize);
    }

    public static int getBatteryLevel(Context mContext) {
        // Passing a null receiver returns the last sticky battery broadcast without registering
        // anything; null means no such broadcast is present.
        Intent batteryIntent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent == null) return -1;
        // EXTRA_LEVEL is the raw level and is not divided by EXTRA_SCALE, so it is a percentage
        // only on devices whose scale is 100.
        return batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    }

    public static String getCurrentTime() {
        Calendar calendar = Calendar.getInstance();
        System.out.println("Current time => " + calendar.getTime());

        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is, in the form
        // year-month-day and 24-hour time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Opens the database for one read and closes it again before returning the stored password.
     */
    private static String getAdminPassword(Context mContext) {
        String adminPassword = "";
        DatabaseManager databaseManager = new DatabaseManager(mContext);
        databaseManager.open();
        adminPassword = databaseManager.getPassword();
        databaseManager.close();
        return adminPassword;
    }

    public static boolean getBooleanSetting(Context mContext, String key,
                                            boolean defaultValue) {
        return mContext.getSharedPreferences("app_setting", Context.MODE_PRIVATE).getBoolean(key,
                defaultValue);
    }

    /**
     * Fills a DeviceDetails with network, app, telephony and build data. A failed package lookup
     * skips every field after the IP, and other runtime exceptions, for example from a missing
     * system service, are not caught here.
     */
    public static DeviceDetails getDeviceDetails(Context context) {
        DeviceDetails deviceDetails = new DeviceDetails();
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

            String ip = Formatter.formatIpAddress(ipAddress);
            Log.i("Util", ip + "Ip Address");
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            deviceDetails.setIp(ip);
            deviceDetails.setAppVersionName(pInfo.versionName);
            deviceDetails.setAppVersionCode(String.valueOf(pInfo.versionCode));
            deviceDetails.setMacId(AppUtils.getWlanMacAddress());
            deviceDetails.setMobileSimOperatorName(telephonyManager.getSimOperatorName());
            // The subscriber ID is read only when READ_PHONE_STATE is granted, and is an empty
            // string otherwise.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                deviceDetails.setImsiId("");
            } else {
                try {
                    deviceDetails.setImsiId(telephonyManager.getSubscriberId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            deviceDetails.setImeiId(AppUtils.getImei(context));
            deviceDetails.setEmailId(AppUtils.getGoogleAccountEmail(context));
            deviceDetails.setMobileModel(Build.MODEL);
            deviceDetails.setMobileBrand(Build.BRAND);
            deviceDetails.setMobileManufacturer(Build.MANUFACTURER);
            deviceDetails.setMobileOsVersion(Build.VERSION.RELEASE);
            deviceDetails.setMobileOsApiVersion(String.valueOf(Build.VERSION.SDK_INT));
            deviceDetails.setDeviceToken(AppUtils.getStringSetting(context, "device_token", ""));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return deviceDetails;
    }

    /**
     * Uses the device ID unless it is empty. getDeviceId returns the placeholder for a missing
     * permission, a null value or an error, so the fallback to the wlan0 MAC runs only when the
     * platform returns an empty string.
     */
    public static String getImei(Context context) {
        String imei = getDeviceId(context);
        Log.i("Util", imei + "Imei");
        if (TextUtils.isEmpty(imei)) {
            Log.i("Util", "In if");
            imei = getWlanMacAddress();
            imei = imei.replace(":", "");
            Log.i("Util", imei + "Imei");
        } else {
            Log.i("Mac Id", imei + "Device ID");
        }
        return imei;
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        String deviceId = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                return "XXXXXXXXXXXXXXX";
            }
            deviceId = telephonyManager.getDeviceId();
            if (deviceId == null)
                return "XXXXXXXXXXXXXXX";
        } catch (Exception e) {
            e.printStackTrace();
            deviceId = "XXXXXXXXXXXXXXX";
        }

        return deviceId;
    }

    /**
     * Joins the two IDs with a dash, for example "<device id>-<mac>", and either part may be a
     * placeholder.
     */
    public static String getDeviceIdWithMac(Context context) {
        return getDeviceId(context) + "-" + getWlanMacAddress();
    }

    public static int getIntSetting(Context mContext, String key,
                                    int defaultValue) {
        return mContext.getSharedPreferences("app_setting", Context.MODE_PRIVATE).getInt(key,
                defaultValue);
    }

    /**
     * Returns the name of the first account of type com.google. Without GET_ACCOUNTS, with no such
     * account, or on any error, it returns the fixed support address.
     */
    public static String getGoogleAccountEmail(Context context) {
        if (!hasPermission(context, android.Manifest.permission.GET_ACCOUNTS)) {
            return "support@kiosk.example";
        }
        try {
            Account[] accounts = AccountManager.get(context).getAccounts();
            Log.i("PIKLOG", "Size: " + accounts.length);
            for (Account account : accounts) {
                String possibleEmail = account.name;
                String type = account.type;

                if (type.equals("com.google")) {
                    Log.i("PIKLOG", "Emails: " + possibleEmail);
                    return possibleEmail;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "support@kiosk.example";
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getDeviceMacId(Context context) {
        String deviceMacId = PreferenceStore.getInstance(context).getWifiMac();
        if (deviceMacId == null || deviceMacId.trim().isEmpty() || deviceMacId.equalsIgnoreCase("XXXXXXXXXXXX")) {
            String wifiMacAddress = "";
            try {
                wifiMacAddress = getMacAddressForInterface("wlan0");
            } catch (Exception e) {
                e.printStackTrace();
            }
            String ethernetMac = "";
            try {
                ethernetMac = getMacAddressForInterface("eth0");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(wifiMacAddress)) {
                wifiMacAddress = wifiMacAddress.replace(":", "");
            }
            if (!TextUtils.isEmpty(ethernetMac)) {
                ethernetMac = ethernetMac.replace(":", "");
            }
            if (TextUtils.isEmpty(wifiMacAddress)) {
                if (!TextUtils.isEmpty(ethernetMac)) {
                    deviceMacId = ethernetMac;
                } else {
                    String macAddr = "";
                    WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(
                            Context.WIFI_SERVICE);
                    if (wifiMan != null) {
                        if (wifiMan.isWifiEnabled()) {
                            // WIFI already enabled, simply read the mac address
                            macAddr = wifiMan.getConnectionInfo().getMacAddress();
                        } else {
                            // Enable WIFI temporarily to read wlan0 mac address,
                            // then turn it back to disabled state
                            wifiMan.setWifiEnabled(true);
                            // On platforms that report a fixed dummy MAC through WifiInfo, this
                            // read still yields that value, which is then stored as the ID.
                            macAddr = wifiMan.getConnectionInfo().getMacAddress();
                            wifiMan.setWifiEnabled(false);
                        }
                        if (!TextUtils.isEmpty(macAddr))
                            deviceMacId = macAddr.replace(":", "");
                        else deviceMacId = "XXXXXXXXXXXX";
                    } else {
                        deviceMacId = "XXXXXXXXXXXX";
                    }
                }
            } else {
                deviceMacId = wifiMacAddress;
            }
        }
        // Stores the result even when it is the placeholder, which the check at the top then
        // treats as not yet resolved.
        PreferenceStore.getInstance(context).setWifiMac(deviceMacId);
        return deviceMacId;
    }

    /**
     * Returns "Network" only when there is no telephony service; otherwise it returns what the
     * platform reports, which may be empty without a SIM.
     */
    public static String getNetworkOperatorName(Context context) {
        String operatorName = "Network";

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null)
            operatorName = telephonyManager.getNetworkOperatorName();

        return operatorName;
    }

    /**
     * The text as an int, or 0 when Integer.parseInt cannot read it, such as a number too long for
     * an int; the callers' ranges all start above 0, so 0 is refused like any other bad entry.
     */
    public static int parseIntOrZero(String text) {
        // A null argument also reaches the catch, because Integer.parseInt throws
        // NumberFormatException for null.
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Stops a queue made for one request once that request finishes, so its dispatcher threads
     * end with it.
     */
    public static void stopWhenFinished(final RequestQueue queue) {
        // The listener fires for whichever request on the queue finishes first, so this suits a
        // queue that carries only one request.
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override public void onRequestFinished(Request<Object> request) { queue.stop(); } });
    }

}
