/*
 * Shows a cloud ID passed in the intent, both as text and as a QR image sized to three quarters of
 * the screen's shorter side. The user can save that image as a JPEG in a folder on external
 * storage once WRITE_EXTERNAL_STORAGE is granted. A save tap checks the permission and either
 * saves at once, shows a rationale dialog, or requests the permission; onRequestPermissionsResult
 * repeats the same save when the request is granted. When the screen was opened with the
 * from-import flag, the go-back button returns result code 201 carrying the ID.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import qrgen.QrEncoder;
import qrgen.QrSaver;

import com.google.zxing.WriterException;

import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.ThemeManager;

public class ActivityViewQRCloudID extends AppCompatActivity {

    Button goBackButton, saveButton;
    TextView cloudIdText;
    ImageView qrImage;

    QrEncoder qrEncoder;
    Bitmap qrBitmap;
    ActionBar actionBar;
    String logTag = "VIEW_QR", cloudId;
    /**
     * Set from the intent; decides whether the go-back button returns the ID to the caller.
     */
    boolean fromImport = false;

    ThemeManager themeHelper;


    /**
     * Built once when the activity object is created, with a trailing slash, and passed as the
     * target folder to every QrSaver.save call.
     */
    String storageDirectory = Environment.getExternalStorageDirectory().getPath() + "/GoBrowser/";

    /**
     * Returns a builder, not a shown dialog; its OK button asks for the permission with request
     * code 1003, the same code onRequestPermissionsResult handles.
     */
    public AlertDialog.Builder createStoragePermissionDialog(final Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.write_storage_for_qr));
        // Specifying a listener allows you to take an action before dismissing the dialog.
        // The dialog is automatically dismissed when a dialog button is clicked.
        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions(ActivityViewQRCloudID.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1003);
                    }
                });
        return builder;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(AppUtils.APP_THEME_RES);
        setContentView(R.layout.activity_view_qr_cloud_id);

        // Keep the screen on unless the screen timeout is allowed
        boolean screenTimeout = AppUtils.getBooleanSetting(getApplicationContext(), "screen_timeout", false);
        if (!screenTimeout) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        AppUtils.saveIntSetting(getApplicationContext(), "user_mode", 1);
        AppUtils.saveBooleanSetting(getApplicationContext(), "admin_mode", false);

        actionBar = getSupportActionBar();
        if (null != actionBar) {

            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        themeHelper = new ThemeManager(this);
        ThemeManager.applyStatusBarColor(getWindow(), actionBar);

        goBackButton = findViewById(R.id.btnGoBack);
        saveButton = findViewById(R.id.btnSaveToFile);
        cloudIdText = findViewById(R.id.txtCloudId);
        qrImage = findViewById(R.id.imgDisplayQR);

        // Both extras are keyed by constants from ImportExportSettings; a missing boolean extra
        // means not from import.
        cloudId = getIntent().getStringExtra(ImportExportSettings.cloudIdExtra);
        fromImport = getIntent().getBooleanExtra(ImportExportSettings.isFromCidQrExtra, false);

        // A null or blank ID leaves both the text and the image unset, and qrBitmap stays null, so
        // a later save shows the go-back error toast.
        if (cloudId != null && !cloudId.trim().isEmpty()) {

            cloudIdText.setText(getString(R.string.scan_this_qr) + cloudId);

            if (cloudId.length() > 0) {
                WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
                Display display = manager.getDefaultDisplay();
                Point point = new Point();
                display.getSize(point);
                int width = point.x;
                int height = point.y;
                // Example: a 1080 by 1920 display gives a shorter side of 1080, then 1080 * 3 / 4
                // = 810 pixels for the QR image.
                int smallerDimension = width < height ? width : height;
                smallerDimension = smallerDimension * 3 / 4;

                // Encode the cloud ID as a QR code image
                qrEncoder = new QrEncoder(cloudId, null,
                        QrEncoder.TEXT_TYPE,
                        smallerDimension);
                try {
                    qrBitmap = qrEncoder.encodeAsBitmap();
                    qrImage.setImageBitmap(qrBitmap);
                } catch (WriterException e) {
                    // On an encoding failure only the log records it; qrBitmap stays null and the
                    // image stays empty.
                    Log.i(logTag, e.toString());
                }

            }

        }

        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this button sets result 201 with the ID; leaving by the back key or Up
                // finishes without it.
                if (fromImport) {
                    Intent intent = new Intent();
                    intent.putExtra(ImportExportSettings.cloudIdExtra, cloudId);
                    ActivityViewQRCloudID.this.setResult(201, intent);
                }
                ActivityViewQRCloudID.this.finish();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the permission, no save happens on this tap; it resumes in
                // onRequestPermissionsResult if the user grants it.
                if (ContextCompat.checkSelfPermission(ActivityViewQRCloudID.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // True when the user has denied the request before without choosing not to be
                    // asked again, so the explanation is shown first.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(ActivityViewQRCloudID.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        createStoragePermissionDialog(ActivityViewQRCloudID.this).show();
                    } else {
                        ActivityCompat.requestPermissions(ActivityViewQRCloudID.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1003);
                    }

                } else {
                    if (cloudId != null && qrBitmap != null) {
                        try {
                            // A false return and an exception both end in the same not-saved
                            // toast.
                            boolean status = QrSaver.save(storageDirectory, cloudId, qrBitmap, QrSaver.IMAGE_JPEG);
                            String msg;
                            if (status) {
                                msg = getString(R.string.image_saved_successfully);
                            } else

                            {
                                msg = getString(R.string.image_not_saved);
                            }
                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), getString(R.string.image_not_saved), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(ActivityViewQRCloudID.this, getString(R.string.error_go_back), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i(logTag, "Back Pressed");
            onBackPressed();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return true;
    }

    /**
     * Only request code 1003 is handled; for it, a grant runs the same save as the button, and a
     * denial or cancelled request shows a denial toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1003: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (cloudId != null && qrBitmap != null) {
                        try {
                            boolean status = QrSaver.save(storageDirectory, cloudId, qrBitmap, QrSaver.IMAGE_JPEG);
                            String msg;
                            if (status) {
                                msg = getString(R.string.image_saved_successfully);
                            } else

                            {
                                msg = getString(R.string.image_not_saved);
                            }
                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), getString(R.string.image_not_saved), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(ActivityViewQRCloudID.this, getString(R.string.error_go_back), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.required_permission_denied), Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Passed to the base class after handling, whatever the request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the sync setup on every resume, with this activity passed in.
        FirebaseSettingsSync.getInstance().init(this);
    }
}
