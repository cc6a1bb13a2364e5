/*
 * Robolectric tests for exporting and importing settings from the ImportExportSettings hub: to a
 * file in external storage, to a new or existing cloud ID, and by QR code, plus the cloud-ID
 * history and the activation check. setUp starts Firebase and the local AppServer, activates the
 * app and stores a bookmark and single-URL mode, so each export has known values to look for in
 * its output. pick() builds the hub once per test and clicks one preference the way a user does,
 * and allow() answers the permission request that follows. Imports stop at the server's licence
 * refusal, and each import test checks that nothing from the incoming settings was applied.
 */
package net.elrenor.gobrowserkiosklockdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import net.elrenor.gobrowserkiosklockdown.database.DatabaseManager;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import appserver.AppServer;

/** Export and import of the settings (file, cloud ID, QR), from ImportExportSettings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportExportJobsTest {
    /**
     * The server's message when it refuses the activation code; both import paths are expected to
     * end here.
     */
    private static final String REFUSAL = "This activation code is not valid.";
    private Application app;
    /**
     * The local server; its cloudSettings map, keyed by cloud ID, is what the tests read after an
     * export and fill before an import.
     */
    private AppServer server;
    /**
     * Built lazily by pick() and kept for the rest of the test, so intents it starts can be read
     * from it.
     */
    private ImportExportSettings hub;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        JobSupport.startFirebase();
        server = JobSupport.server();
        JobSupport.activated(app, true);
        // Settings a user set: a bookmark (kept in "links") and single-URL mode.
        AppUtils.saveStringSetting(app, "links", "[\"http://www.shop.example\"]");
        AppUtils.saveBooleanSetting(app, "singleurlmode", true);
    }

    /** The settings hub and one of its entries, clicked as the user does. */
    private void pick(int keyId) {
        // Built only once per test; the idle lets the preference fragment attach before it is
        // looked up.
        if (hub == null) {
            hub = Robolectric.buildActivity(ImportExportSettings.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The hub's preference fragment sits in the activity's content view.
        PreferenceFragment fragment = (PreferenceFragment) hub.getFragmentManager().findFragmentById(android.R.id.content);
        JobSupport.clickPref(fragment, keyId);
    }

    /** The system's permission dialog, answered "Allow". */
    private static void allow(Activity activity, int requestCode) {
        // Fails the test if the request code differs, so each call also checks which request the
        // screen made.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // One GRANTED result is sent, and the screen then goes on with the job it asked permission
        // for.
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File storage(String name) {
        // Every file the app writes here goes to a GoBrowser folder in external storage.
        return new File(Environment.getExternalStorageDirectory(), "GoBrowser/" + name);
    }

    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown; String.valueOf turns a dialog with no message
        // into the text "null".
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The dialog that asks for the last three characters of the activation code, answered. */
    private static void completeActivationCode(String lastThree) {
        // Expects the last-three-characters dialog to be the latest alert dialog when it is
        // called.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edtTxtLastActCode)).setText(lastThree);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shownCloudId() throws Exception {
        // The dialog is built after a server round trip, so this waits until it shows the ID text
        // view.
        assertTrue(JobSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.txtCloudId) != null));
        // The view shows "Cloud ID: " before the ID, so that prefix is removed.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtCloudId)).getText().toString()
                .replace("Cloud ID: ", "");
    }

    private String history() {
        DatabaseManager db = new DatabaseManager(app);
        db.open();
        StringBuilder rows = new StringBuilder();
        // Each row becomes column 1 and column 3 joined with a colon; exports below give "ID:1",
        // an import gives "ID:2", and an empty table gives "".
        try (Cursor cursor = db.getCloudHistory()) {
            while (cursor.moveToNext()) rows.append(cursor.getString(1)).append(':').append(cursor.getString(3)).append(' ');
        }
        db.close();
        return rows.toString().trim();
    }

    /** The cloud-ID screen opened from the hub's "import from the cloud" entry. */
    private ActivityImportOrExportSettings openImportById() {
        // The extra defaults to true here, so a missing extra would fail the check just like an
        // export intent.
        pick(R.string.pref_key_import_cloud);
        Intent intent = shadowOf(hub).getNextStartedActivity();
        assertFalse(intent.getBooleanExtra("is_from_export", true));
        return Robolectric.buildActivity(ActivityImportOrExportSettings.class, intent).setup().get();
    }

    @Test
    public void exportToAFileAsksPermissionThenOverwrite() throws Exception {
        // Request code 100 asks for write permission; once it is granted the file is written
        // straight away.
        pick(R.string.pref_key_export_file);
        allow(hub, 100);
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        // Output is JSON, with browser settings as the first object in the browser_setting array.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(storage("settings.json").toPath()), StandardCharsets.UTF_8));
        JSONObject browser = saved.getJSONArray("browser_setting").getJSONObject(0);
        assertTrue(browser.getBoolean("single_url_mode"));
        assertEquals("[\"http://www.shop.example\"]", browser.getString("bookmarlisturls"));

        // Changed so the second export has a different value to look for once it has overwritten
        // the file.
        AppUtils.saveBooleanSetting(app, "singleurlmode", false);
        pick(R.string.pref_key_export_file);
        // The file exists now, so the export asks before replacing it.
        AlertDialog overwrite = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Overwrite", overwrite.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        overwrite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new String(Files.readAllBytes(storage("settings.json").toPath()), StandardCharsets.UTF_8)
                .contains("\"single_url_mode\":false"));
    }

    @Test
    public void importFromAFileEndsAtTheLicenceRefusal() throws Exception {
        // An export first writes a file with single-URL mode on; it is then turned off, so an
        // applied import would show up.
        pick(R.string.pref_key_export_file);
        allow(hub, 100);
        AppUtils.saveBooleanSetting(app, "singleurlmode", false);

        pick(R.string.pref_key_import_file);
        // Request code 300 is the read request for the import.
        allow(hub, 300);
        // "XYZ" fails the local check with a toast; "123" gets past it, and the run ends at the
        // server's refusal.
        completeActivationCode("XYZ");
        assertEquals("Invalid activation code", ShadowToast.getTextOfLatestToast());
        completeActivationCode("123");
        assertTrue(JobSupport.idleUntil(() -> REFUSAL.equals(latestMessage())));
        // Refused, nothing of the file is applied.
        assertFalse(AppUtils.getBooleanSetting(app, "singleurlmode", false));
    }

    @Test
    public void importFromAFileThatIsNotThereSaysSo() {
        // Without an earlier export there is no file, and the import stops with a toast.
        pick(R.string.pref_key_import_file);
        allow(hub, 300);
        assertEquals("Settings file not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportToANewCloudIdShowsItWithCopyAndKeepsItInTheHistory() throws Exception {
        pick(R.string.pref_key_export_cloud);
        Intent intent = shadowOf(hub).getNextStartedActivity();
        ActivityExportToCloud export = Robolectric.buildActivity(ActivityExportToCloud.class, intent).setup().get();
        export.findViewById(R.id.btnExportToNewId).performClick();

        // The export has stored the settings on the server under the ID that the dialog shows.
        String cloudId = shownCloudId();
        assertTrue(server.cloudSettings.get(cloudId).contains("\"single_url_mode\":true"));
        // The red button copies the ID to the clipboard.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_red).performClick();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals(cloudId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(cloudId + ":1", history());

        // A server that never answers: the export ends at the error message, not at an endless progress dialog.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The server URL is a static that the app reads for each request, so pointing it at
            // the silent socket affects only the next click.
            AppUtils.SERVER_URL = "http://127.0.0.1:" + stalled.getLocalPort() + "/";
            export.findViewById(R.id.btnExportToNewId).performClick();
            assertTrue(JobSupport.idleUntil(() -> "Something went wrong. Please try again.".equals(latestMessage())));
        }
    }

    @Test
    public void exportToANewCloudIdWithItsQrCode() throws Exception {
        pick(R.string.pref_key_export_cloud_qr);
        // The QR entry first uploads and only then starts the QR screen, so the test waits for
        // that start.
        assertTrue(JobSupport.idleUntil(() -> shadowOf(hub).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult started = shadowOf(hub).getNextStartedActivityForResult();
        // Request code 200 is the hub's request for the QR screen; the new cloud ID travels in the
        // cloud_id extra.
        assertEquals(200, started.requestCode);
        String cloudId = started.intent.getStringExtra("cloud_id");
        assertNotNull(server.cloudSettings.get(cloudId));
        assertEquals(cloudId + ":1", history());

        ActivityViewQRCloudID qr = Robolectric.buildActivity(ActivityViewQRCloudID.class, started.intent).setup().get();
        assertEquals(cloudId, decode(qr));
        qr.findViewById(R.id.btnGoBack).performClick();
        // Going back gives result 201, and feeding that result to the hub makes it show the
        // cloud-ID dialog.
        assertEquals(201, shadowOf(qr).getResultCode());
        shadowOf(hub).receiveResult(started.intent, 201, shadowOf(qr).getResultIntent());
        assertEquals(cloudId, shownCloudId());
    }

    /** Reads the QR image on the screen back with ZXing. */
    private static String decode(ActivityViewQRCloudID qr) throws Exception {
        // Native graphics mode gives the bitmap real pixels; they are passed as ARGB ints to
        // ZXing's luminance source and binarizer and then decoded.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.imgDisplayQR)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void exportOverAnExistingCloudId() throws Exception {
        // An existing ID with empty settings, which the export is expected to overwrite.
        server.cloudSettings.put("P6EXISTING", "{}");
        pick(R.string.pref_key_export_cloud);
        ActivityExportToCloud export = Robolectric.buildActivity(ActivityExportToCloud.class,
                shadowOf(hub).getNextStartedActivity()).setup().get();
        export.findViewById(R.id.btnExportToExistingId).performClick();
        Intent intent = shadowOf(export).getNextStartedActivity();
        // The existing-ID path reuses the cloud-ID screen, marked as an export.
        assertTrue(intent.getBooleanExtra("is_from_export", false));
        ActivityImportOrExportSettings screen = Robolectric.buildActivity(ActivityImportOrExportSettings.class, intent).setup().get();

        ((EditText) screen.findViewById(R.id.edtTxtCloudID)).setText("P6EXISTING");
        screen.findViewById(R.id.btnImportExport).performClick();
        assertEquals("P6EXISTING", shownCloudId());
        assertTrue(server.cloudSettings.get("P6EXISTING").contains("\"single_url_mode\":true"));
        assertEquals("P6EXISTING:1", history());
    }

    @Test
    public void importFromTheCloudByIdEndsAtTheLicenceRefusal() throws Exception {
        // The server holds settings built while single-URL mode was on; the local value is then
        // turned off, so an applied import would show up.
        server.cloudSettings.put("P6IMPORT", AppUtils.buildSettingsJson(app).toString());
        AppUtils.saveBooleanSetting(app, "singleurlmode", false);
        ActivityImportOrExportSettings screen = openImportById();

        ((EditText) screen.findViewById(R.id.edtTxtCloudID)).setText("P6IMPORT");
        screen.findViewById(R.id.btnImportExport).performClick();
        assertTrue(JobSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edtTxtLastActCode) != null));
        // The import is written to the history as 2 before the activation code is asked for.
        assertEquals("P6IMPORT:2", history());
        completeActivationCode("123");
        assertTrue(JobSupport.idleUntil(() -> REFUSAL.equals(latestMessage())));
        assertFalse(AppUtils.getBooleanSetting(app, "singleurlmode", false));
    }

    @Test
    public void aCloudIdComesFromTheHistoryOrTheScanner() throws Exception {
        DatabaseManager db = new DatabaseManager(app);
        db.open();
        db.insertOrUpdateCloudHistory("P6HISTORY", "1");
        db.close();
        ActivityImportOrExportSettings screen = openImportById();
        EditText field = screen.findViewById(R.id.edtTxtCloudID);

        RecyclerView historyList = screen.findViewById(R.id.listHistory);
        // A RecyclerView has no view holders until it is measured and laid out, so it is given a
        // 480 by 800 size by hand.
        historyList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        historyList.layout(0, 0, 480, 800);
        historyList.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("P6HISTORY", field.getText().toString());

        screen.findViewById(R.id.btnScanQR).performClick();
        // Request code 1002 is the permission asked for before scanning; once granted, the scanner
        // is started for a result.
        allow(screen, 1002);
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ActivityImportOrExportSettings.REQUEST_CODE_SCAN, scan.requestCode);
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan.intent).setup().get();
        // Passing a decoded result in directly stands in for the camera; the scanner finishes with
        // the text as its result.
        scanner.handleResult(new Result("P6SCANNED", null, null, BarcodeFormat.QR_CODE));
        assertTrue(scanner.isFinishing());
        shadowOf(screen).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("P6SCANNED", field.getText().toString());
    }

    @Test
    public void showACloudIdAsQrAndSaveTheImage() throws Exception {
        ActivityImportOrExportSettings screen = openImportById();
        ((EditText) screen.findViewById(R.id.edtTxtCloudID)).setText("P6SHOWN");
        screen.findViewById(R.id.btnShowQR).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        ActivityViewQRCloudID qr = Robolectric.buildActivity(ActivityViewQRCloudID.class, intent).setup().get();
        assertEquals("P6SHOWN", decode(qr));

        // Saving asks for permission with request code 1003, and the image is written as the cloud
        // ID plus .jpg.
        qr.findViewById(R.id.btnSaveToFile).performClick();
        allow(qr, 1003);
        assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
        assertTrue(storage("P6SHOWN.jpg").length() > 0);
        // Opened only to show, it gives no cloud ID back.
        qr.findViewById(R.id.btnGoBack).performClick();
        // Opened from the cloud-ID screen only to show the code, going back does not return 201.
        assertFalse(shadowOf(qr).getResultCode() == 201);
    }

    @Test
    public void clearTheHistory() throws Exception {
        DatabaseManager db = new DatabaseManager(app);
        db.open();
        db.insertOrUpdateCloudHistory("P6OLD", "2");
        db.close();
        ActivityImportOrExportSettings screen = openImportById();
        screen.findViewById(R.id.txtClearHistory).performClick();
        // The clear asks for confirmation first; the idle runs the work queued by the click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", history());
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.listHistory)).getAdapter().getItemCount());

        // With the history already empty, a second clear only shows a toast.
        screen.findViewById(R.id.txtClearHistory).performClick();
        assertEquals("No data found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyExportAsksForAnActivatedApp() {
        // An empty activation code counts as not activated.
        AppUtils.saveStringSetting(app, "activation_code", "");
        // Write permission is granted first, so any refusal comes from the activation check and
        // not from a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(R.string.pref_key_export_file);
        assertEquals("Please activate the app first", latestMessage());
        pick(R.string.pref_key_export_cloud);
        // The cloud export opens no screen and shows the same message.
        assertNull(shadowOf(hub).getNextStartedActivity());
        assertEquals("Please activate the app first", latestMessage());
        assertFalse(storage("settings.json").exists());
    }
}
