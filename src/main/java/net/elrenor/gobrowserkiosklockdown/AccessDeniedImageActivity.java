/*
 * Lets the user pick a gallery image, preview it and publish it as the access-denied picture.
 * Select runs a storage permission check (request 10), then the picker (request 1).
 * onActivityResult shows the bitmap and sets imagePath from the media row. OK checks imagePath and
 * the network, then calls uploadDeniedImage with the S3 TransferUtility built in onCreate, and
 * closes the screen. imagePath is the only state shared between picking and OK, so OK does nothing
 * until a pick has stored a path.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;

import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.ThemeManager;

/**
 * Image of the access-denied page, opened from the look & feel screen. A gallery image is
 * uploaded to the S3 bucket the way ChangeMainScreenActivity uploads the wallpaper, and its
 * address is stored in the cloud settings under Setting/denied_page/accessDeniedImage, which
 * the browser shows when it refuses a page.
 */
public class AccessDeniedImageActivity extends AppCompatActivity {
    ActionBar actionBar;
    ThemeManager themeHelper;
    AmazonS3Client s3Client;
    TransferUtility transferUtility;
    ImageView previewImage;
    TextView pathText;
    Button selectButton, okButton, cancelButton;
    /**
     * Starts empty; getImagePath can set it to null, and OK rejects both.
     */
    String imagePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access_denied_image);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle("Access Denied Image");

        setTheme(AppUtils.APP_THEME_RES);
        themeHelper = new ThemeManager(this);
        ThemeManager.applyStatusBarColor(getWindow(), actionBar);

        // The screen stays on unless the screen_timeout setting is true; it defaults to false.
        if (!AppUtils.getBooleanSetting(getApplicationContext(), "screen_timeout", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        previewImage = findViewById(R.id.imgAccessDeniedPreview);
        pathText = findViewById(R.id.txtAccessDeniedPath);
        selectButton = findViewById(R.id.btnAccessDeniedSelect);
        okButton = findViewById(R.id.btnAccessDeniedOk);
        cancelButton = findViewById(R.id.btnAccessDeniedCancel);

        // S3 bucket image upload configuration, as for the wallpaper
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                getApplicationContext(),
                AppUtils.IDENTITY_POOL_ID, // Identity Pool ID
                Regions.US_EAST_2 // Region
        );
        // The client signs requests with the Cognito identity-pool credentials and uses the same
        // US_EAST_2 region as the provider.
        s3Client = new AmazonS3Client(credentialsProvider);
        s3Client.setRegion(Region.getRegion(Regions.US_EAST_2));
        transferUtility = new TransferUtility(s3Client, getApplicationContext());

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens if either read or write storage permission is granted. Only
                // when neither is granted is write permission requested, and the answer arrives in
                // onRequestPermissionsResult with code 10.
                if ((ContextCompat.checkSelfPermission(AccessDeniedImageActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(AccessDeniedImageActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions(AccessDeniedImageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
                } else {
                    pickImage();
                }
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imagePath == null || imagePath.equals("")) {
                    Toast.makeText(getApplicationContext(), "Select an image first.", Toast.LENGTH_SHORT).show();
                } else if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), "Check your network connection.", Toast.LENGTH_SHORT).show();
                } else {
                    // The activity finishes right after the upload starts; the upload's outcome is
                    // not awaited here.
                    uploadDeniedImage(imagePath);
                    finish();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A stored colour of 0 counts as unset, and the buttons get #125688 instead.
        int primaryColor = AppUtils.getIntSetting(this, "strPrimaryColor", 0);
        if (primaryColor != 0) {
            selectButton.setBackgroundColor(primaryColor);
            okButton.setBackgroundColor(primaryColor);
            cancelButton.setBackgroundColor(primaryColor);
        } else {
            selectButton.setBackgroundColor(Color.parseColor("#125688"));
            okButton.setBackgroundColor(Color.parseColor("#125688"));
            cancelButton.setBackgroundColor(Color.parseColor("#125688"));
        }
    }

    public void pickImage() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // Request code 1 is the one onActivityResult checks for.
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled pick or a result with no Uri leaves the earlier preview and path unchanged.
        if (requestCode == 1 && resultCode == RESULT_OK && intent != null && intent.getData() != null) {
            Uri uri = intent.getData();
            try {
                // The image is decoded at full size. An OutOfMemoryError shows a toast instead of
                // crashing, and the path is still recorded below, so OK can still upload that
                // image.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                previewImage.setImageBitmap(bitmap);
            } catch (OutOfMemoryError oome) {
                oome.printStackTrace();
                Toast.makeText(getApplicationContext(), getString(R.string.toast_for_big_size_image), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            imagePath = getImagePath(uri);
            pathText.setText(imagePath);
        }
    }

    /**
     * Filesystem path of a picked image, from the DATA column; null when the Uri has none.
     */
    public String getImagePath(Uri uri) {
        String path = null;
        String[] filePath = {MediaStore.Images.Media.DATA};
        // The DATA column gives a file path only for media-store rows. A null cursor or no first
        // row returns null.
        Cursor cursor = getContentResolver().query(uri, filePath, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Uploads the image under the device's folder in the bucket and stores its address for the
     * denied page. As for the wallpaper, the address is stored when the upload starts; upload
     * errors are only logged.
     */
    private void uploadDeniedImage(String path) {
        File imageToUpload = new File(path);
        String macAddress = AppUtils.getWlanMacAddress();
        String activationCode = AppUtils.getStringSetting(this, "activation_code", "");
        String deviceId = AppUtils.getDeviceId(this);
        if (deviceId == null) {
            deviceId = "XXXXXXXXXXXXXXX";
        }
        // For example, activation "A1", device "123", MAC "aa:bb" and file "p.jpg" give the key
        // "A1/123-aa:bb/AccessDeniedImage_p.jpg". The same activation/device-MAC pair names the
        // database node below.
        String key = activationCode + "/" + deviceId + "-" + macAddress + "/" + "AccessDeniedImage_" + imageToUpload.getName();
        TransferObserver observer = transferUtility.upload(AppUtils.BUCKET_NAME, key, imageToUpload);
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            @Override
            public void onStateChanged(int id, TransferState state) {
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.i("error", "error");
            }
        });
        // The stored value is BASE_URL followed by the same key as the upload, so the address
        // points at the uploaded object.
        FirebaseDatabase.getInstance().getReference().child(activationCode).child(deviceId + "-" + macAddress)
                .child("Setting").child("denied_page").child("accessDeniedImage").setValue(AppUtils.BASE_URL + key);
        Toast.makeText(getApplicationContext(), "Access denied image saved.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 10) {
            // Only the first result is checked; it belongs to the single write permission
            // requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.required_permission_denied), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button acts as Back. true is returned for every item, so no item is passed on.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
}
