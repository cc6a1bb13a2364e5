/*
 * Lets the user pick the kiosk wallpaper mode (system wallpaper, a custom image from the gallery,
 * or none) and a Fill or Center position. It saves the choice to local settings through AppUtils
 * and publishes it through FirebaseSettingsSync. onCreate restores the saved mode, fill type and
 * preview, then wires the buttons; the select button checks storage permission, pickImage opens
 * the gallery, and onActivityResult records the picked file's path and previews it. Pressing OK
 * writes the settings and, for a custom image, uploads the file to an S3 bucket, whose listener
 * publishes and saves the public URL only after the upload completes.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.ThemeManager;

/**
 * The activity holds the picked image path between the gallery result and the OK press, so both
 * fields below must be set before OK is pressed for a new image to be uploaded.
 */
public class ChangeMainScreenActivity extends AppCompatActivity {
    LinearLayout settingLayout;
    TextView pathText;
    Button okButton;
    Button cancelButton;
    AmazonS3Client s3Client;
    TransferUtility transferUtility;
    /**
     * Seeded in onCreate from the saved image_path setting, so pressing OK in custom mode without
     * a new pick re-saves and can re-upload the previously chosen file.
     */
    String imagePath = "";
    /**
     * Stays empty until onActivityResult sets it from a fresh pick; the OK handler uses it to tell
     * a new pick apart from an already published https URL.
     */
    String imageFilePath = "";
    ActionBar actionBar;
    RadioGroup radioGroup;
    /**
     * These views are static, so each onCreate replaces them with the views of the newest instance
     * of this activity.
     */
    public static RadioButton systemRadio;
    public static RadioButton customRadio;
    public static RadioButton noneRadio;
    public static TextView fillTypeText;
    public static ImageView wallpaperView;
    /**
     * Index into the dialog's {"Fill", "Center"} list: 0 means Fill and 1 means Center, used as
     * the preselected choice.
     */
    public static int fillTypeIndex;
    LinearLayout fillTypeLayout;
    AlertDialog fillTypeDialog;
    String wallpaperTag = "CHANGE_WALLPAPER";
    Button selectButton;
    Bitmap selectedBitmap;
    ThemeManager themeHelper;
    public String deviceId, macAddress, activationCode;
    /**
     * Cleared when the picker is launched from the select button and set again in onResume, so
     * taps before the picker opens launch it only once.
     */
    boolean pickAllowed = true;

    /**
     * Initializes the Amazon S3 Client with a Cognito Credentials Provider.
     *
     * @param credentialsProvider
     *      The Credentials Provider used in provisioning the Amazon S3 Client.
     */
    private void initS3Client(CognitoCachingCredentialsProvider credentialsProvider) {
        s3Client = new AmazonS3Client(credentialsProvider);

        // Set the region of your S3 bucket
        s3Client.setRegion(Region.getRegion(Regions.US_EAST_2));
    }

    /**
     * Adds a listener to the observer of a transfer. Errors are logged;
     * progress and state changes are not shown.
     *
     * @param transferObserver
     *      The transfer observer of the upload.
     * @param url
     *      The wallpaper URL, published and saved once the upload has completed.
     */
    private void addTransferListener(final TransferObserver transferObserver, final String url) {
        // The listener only logs errors. Upload failures never reach the user; the wallpaper URL
        // is published only when the upload completes, so a failed one leaves the last wallpaper.
        transferObserver.setTransferListener(new TransferListener() {
            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                try {
                    long percentage = (bytesCurrent / bytesTotal);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state == TransferState.COMPLETED) {
                    FirebaseSettingsSync.setWallpaperUrl(url);
                    // Saving image_url is what makes later visits to this screen take the https
                    // branches in onCreate and in the OK handler.
                    AppUtils.saveStringSetting(ChangeMainScreenActivity.this, "image_url", url);
                }
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.i("error", "error");
            }

        });
    }

    /**
     * Builds the object key from the activation code, device id and Wi-Fi MAC address, plus the
     * picked file's name. For example, activation code "A1", device "D7", MAC "M9" and path
     * "/pics/cat.jpg" give the key "A1/D7-M9/Set WallpaperImage_cat.jpg". The file is uploaded to
     * that key, and the listener later publishes BASE_URL plus the key as the wallpaper URL.
     */
    private void uploadWallpaper(String path){
        File imageToUpload = new File(path);
        macAddress = AppUtils.getWlanMacAddress();
        activationCode =  AppUtils.getStringSetting(this, "activation_code", "");
        deviceId = AppUtils.getDeviceId(this);
        // Splitting on "/" and taking the last part keeps only the file name; a path without any
        // slash yields the whole path.
        String[] pathParts = path.split("/");
        String key = activationCode + "/" + deviceId + "-" + macAddress + "/" + "Set WallpaperImage_" + pathParts[pathParts.length - 1];
        // The upload runs asynchronously and its result is reported only through the listener
        // attached below, after this method has returned.
        TransferObserver observer = transferUtility.upload(AppUtils.BUCKET_NAME, key, imageToUpload);
        FirebaseSettingsSync.getInstance();
        addTransferListener(observer, AppUtils.BASE_URL + key);
    }

    /**
     * Resolves a content Uri to a filesystem path through the DATA column, then closes the
     * cursor. A null cursor, or a Uri with no row, throws here or returns null.
     */
    public String getImagePath(Uri uri) {
        String[] filePath = { MediaStore.Images.Media.DATA };
        Context applicationContext = getApplicationContext();
        Cursor cursor = applicationContext.getContentResolver().query(uri, filePath, null, null, null);
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        cursor.getString(columnIndex);
        String path = cursor.getString(columnIndex);
        cursor.close();
        return path;
    }
    /**
     * Shown after storage permission is denied; both buttons open this app's system details page
     * so the user can grant the permission there by hand.
     */
    public void showPermissionDialog()
    {
        final Dialog dialog = new Dialog(ChangeMainScreenActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_for_storage_permission);
        dialog.show();

        Button openSettings1 = dialog.findViewById(R.id.btnOpenSettings1);
        Button openSettings2 = dialog.findViewById(R.id.btnOpenSettings2);
        Button close = dialog.findViewById(R.id.btnClose);

        // A stored value of 0 is treated as "no color chosen", so the fixed default color is used
        // instead.
        int primaryColor = AppUtils.getIntSetting(this, "strPrimaryColor", 0);
        if (primaryColor != 0){
            openSettings1.setBackgroundColor(primaryColor);
            openSettings2.setBackgroundColor(primaryColor);
        } else {
            openSettings1.setBackgroundColor(Color.parseColor("#125688"));
            openSettings2.setBackgroundColor(Color.parseColor("#125688"));
        }

        openSettings1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:net.elrenor.gobrowserkiosklockdown"));
                // Request code 5555 is not handled specially; the settings screen returns with no
                // data intent, so onActivityResult returns early.
                startActivityForResult(intent, 5555);
                dialog.dismiss();
            }
        });

        openSettings2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:net.elrenor.gobrowserkiosklockdown"));
                startActivityForResult(intent, 5555);
                dialog.dismiss();
            }
        });

        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });
    }

    /**
     * Every caller passes 1, which comes back as the requestCode in onActivityResult. Setting
     * user_mode to 1 is done before the picker is launched.
     */
    public void pickImage(int code)
    {
        AppUtils.saveIntSetting(getApplicationContext(), "user_mode", 1);
        Log.i("request", code+"code");
        try
        {
            // ACTION_PICK on the user's images in external storage. Any failure to launch is only
            // logged, and pickAllowed then stays false until onResume.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, code);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Both branches below do the same thing: decode the picked Uri into a preview bitmap, keep it
     * in selectedBitmap, then resolve and store the Uri's file path in imagePath and imageFilePath
     * for the OK handler.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.i("request", requestCode+"code");
        Log.i("request", resultCode+"code");

        // A cancelled pick or a return from the settings page brings no data intent, so nothing is
        // changed.
        if (intent == null)
        {
            return;
        }
        if (intent != null)
        {
            try
            {
                Uri filePath = intent.getData();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // resultCode 1 takes this branch; any other result code still goes on to the next branch
        // as long as the intent carries a Uri.
        if (resultCode == 1)
        {
            Uri filePath = intent.getData();
            Log.i("String Path", filePath+"Image");
            Log.i("On ACTIVITy result Path", "Image");
            try
            {
                // getBitmap decodes the image at full size, so very large images can run out of
                // memory. That case shows a toast but still goes on to record the path.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), filePath);
                selectedBitmap=bitmap;
                wallpaperView.setImageBitmap(bitmap);
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return;
            }catch (OutOfMemoryError oome)
            {
                oome.printStackTrace();
                Toast.makeText(getApplicationContext(), getString(R.string.toast_for_big_size_image), Toast.LENGTH_LONG).show();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // An image that can't be read (IOException) returns above and keeps the old path; after
            // other failures this still runs, so the path can change while the preview still shows
            // the old image. getImagePath can throw if the Uri has no DATA row.
            imagePath = getImagePath(filePath);
            imageFilePath = getImagePath(filePath);
        }
        else if (intent.getData() != null)
        {
            Uri filePath = intent.getData();
            Log.i("String Path", filePath+"Image");
            Log.i("On ACTIVITy result Path", "Image");
            try
            {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), filePath);
                selectedBitmap=bitmap;
                wallpaperView.setImageBitmap(bitmap);

            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return;
            }catch (OutOfMemoryError oome) {
                oome.printStackTrace();
                Toast.makeText(getApplicationContext(), getString(R.string.toast_for_big_size_image), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }

            imagePath = getImagePath(filePath);
            imageFilePath = getImagePath(filePath);
        }

    }
    /**
     * Sets up the screen in a fixed order: theme and keep-screen-on flag, then the wallpaper
     * preview from saved settings, then the S3 upload client, then the button and radio listeners,
     * then the saved radio and fill choices, and finally the button and radio colors.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_main_screen);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTheme(AppUtils.APP_THEME_RES);
        themeHelper = new ThemeManager(this);
        ThemeManager.applyTheme(getWindow(), actionBar);
        // The setting defaults to false, so unless screen timeout is turned on, the screen stays
        // on while this page is open.
        boolean screenTimeOut = AppUtils.getBooleanSetting(getApplicationContext(), "screen_timeout", false);
        if (!screenTimeOut)
        {
            Log.i(wallpaperTag, "Screen Timeout");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        imagePath = AppUtils.getStringSetting(ChangeMainScreenActivity.this, "image_path", "");
        setTitle(R.string.activity_title_changewallpaper);
        pathText = findViewById(R.id.editpath);
        wallpaperView = findViewById(R.id.wallimage);
        if (!AppUtils.getStringSetting(getApplicationContext(), "image_path", "").equalsIgnoreCase(""))
        {
            pathText.setText(AppUtils.getStringSetting(getApplicationContext(), "image_path", ""));
        }
        // Picks the preview source: a saved https URL is loaded over the network, while a missing
        // or non-https URL falls back to decoding the saved local file. If that file no longer
        // exists, the layout's default image stays.
        if (!AppUtils.getStringSetting(getApplicationContext(), "image_url", "").equals("")){

            // Set wallpaper in ImageView
            if (AppUtils.getStringSetting(getApplicationContext(), "image_url", "").contains("https")){
                    // In a newly created instance imageFilePath is still empty here, so the saved
                    // URL is the one loaded with Glide.
                    if (!imageFilePath.equals("")){
                        File file = new File(imageFilePath);
                        if (file.exists()) {
                            // decode the file and show it in the image view
                            Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            BitmapDrawable wallpaperDrawable = new BitmapDrawable(getResources(), myBitmap);
                            wallpaperView.setImageDrawable(wallpaperDrawable);
                        }

                    }else{
                        com.bumptech.glide.Glide.with(this).load(AppUtils.getStringSetting(this, "image_url", "")).into(wallpaperView);
                    }

            }else{
                if (!AppUtils.getStringSetting(getApplicationContext(), "image_path", "").equalsIgnoreCase("")) {
                    String filepath = AppUtils.getStringSetting(getApplicationContext(), "image_path", "");
                    File file = new File(filepath);
                    if (file.exists()) {
                        // decode the file and show it in the image view
                        Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        BitmapDrawable wallpaperDrawable = new BitmapDrawable(getResources(), myBitmap);
                        wallpaperView.setImageDrawable(wallpaperDrawable);
                    }
                }
            }

        }else{
            if (!AppUtils.getStringSetting(getApplicationContext(), "image_path", "").equalsIgnoreCase(""))
            {
                String filepath = AppUtils.getStringSetting(getApplicationContext(), "image_path", "");
                File file = new File(filepath);
                if (file.exists()) {
                    // decode the file and show it in the image view
                    Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    BitmapDrawable wallpaperDrawable = new BitmapDrawable(getResources(), myBitmap);
                    wallpaperView.setImageDrawable(wallpaperDrawable);
                }
            }
        }

        okButton = findViewById(R.id.btnok);
        cancelButton = findViewById(R.id.btncancel);
        settingLayout = findViewById(R.id.linearsetWall);
        radioGroup = findViewById(R.id.radioGroupChange);
        systemRadio = findViewById(R.id.radiosystem);
        customRadio = findViewById(R.id.radiocustom);
        noneRadio = findViewById(R.id.radionone);

        // S3 bucket image upload configuration
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                getApplicationContext(),
                AppUtils.IDENTITY_POOL_ID, // Identity Pool ID
                Regions.US_EAST_2 // Region
        );
        initS3Client(credentialsProvider);

        transferUtility =
                new TransferUtility(s3Client, getApplicationContext());

        // Saves the selected mode, publishes it, then saves the fill type and closes the page. If
        // no radio button is checked, only the fill type is saved.
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (systemRadio.isChecked())
                {
                    // System and None both clear the saved path and URL locally and remotely, so
                    // the next visit shows no custom preview.
                    AppUtils.saveStringSetting(getApplicationContext(), "select_setting", "system_wallpaper");
                    AppUtils.saveStringSetting(getApplicationContext(), "image_path", "");
                    pathText.setText("");
                    FirebaseSettingsSync.getInstance();
                    FirebaseSettingsSync.setWallpaperType("System Wallpaper");
                    FirebaseSettingsSync.getInstance();
                    FirebaseSettingsSync.setWallpaperUrl("");

                    AppUtils.saveStringSetting(getApplicationContext(), "image_url", "");
                }
                else if (customRadio.isChecked())
                {
                    AppUtils.saveStringSetting(getApplicationContext(), "select_setting", "set_wallpaper");
                    AppUtils.saveStringSetting(getApplicationContext(), "image_path", imagePath);
                    pathText.setText(imagePath);
                    FirebaseSettingsSync.getInstance();
                    FirebaseSettingsSync.setWallpaperType("Set Wallpaper");

                    // Reads back the value just saved, so imagePath is unchanged by this line.
                    imagePath = AppUtils.getStringSetting(getApplicationContext(), "image_path", "");

                    // Upload choice, for example: with a saved https URL and a fresh pick, the new
                    // file is uploaded; with a saved https URL and no fresh pick, the saved URL is
                    // published again without uploading. With no https URL, the file in imagePath
                    // is uploaded if there is one.
                    if (!AppUtils.getStringSetting(getApplicationContext(), "image_url", "").equals("")){

                        if (AppUtils.getStringSetting(getApplicationContext(), "image_url", "").contains("https")){

                            if (!imageFilePath.equals("")){
                                // Upload wallpaper on Amazon S3
                                uploadWallpaper(imageFilePath);

                            }else{

                                // This is used for send https wallpaper url
                                FirebaseSettingsSync.getInstance();
                                FirebaseSettingsSync.setWallpaperUrl(AppUtils.getStringSetting(getApplicationContext(), "image_url", ""));

                            }

                        }else{

                            if (!imagePath.equals("")){

                                // Upload wallpaper on Amazon S3
                                uploadWallpaper(imagePath);
                            }

                        }
                    }else{
                        if (!imagePath.equals("")){

                            // Upload wallpaper on Amazon S3
                            uploadWallpaper(imagePath);
                        }
                    }

                }
                else if (noneRadio.isChecked())
                {
                    AppUtils.saveStringSetting(getApplicationContext(), "select_setting", "no_wallpaper");
                    AppUtils.saveStringSetting(getApplicationContext(), "image_path", "");
                    pathText.setText("");

                    FirebaseSettingsSync.getInstance();
                    FirebaseSettingsSync.setWallpaperType("None");

                    // This is used for send empty wallpaper url
                    FirebaseSettingsSync.getInstance();
                    FirebaseSettingsSync.setWallpaperUrl("");

                    AppUtils.saveStringSetting(getApplicationContext(), "image_url", "");


                }
                // The label text holds whatever was last chosen in the position dialog, or the
                // value restored in onCreate, and that text is what gets saved and published.
                if (fillTypeText.getText().equals("Center"))
                {
                    AppUtils.saveStringSetting(getApplicationContext(), "fill_type", "Center");
                    FirebaseSettingsSync.getInstance();
                    FirebaseSettingsSync.setWallpaperFill("Center");

                }
                else if (fillTypeText.getText().equals("Fill"))
                {
                    AppUtils.saveStringSetting(getApplicationContext(), "fill_type", "Fill");

                    FirebaseSettingsSync.getInstance();
                    FirebaseSettingsSync.setWallpaperFill("Fill");
                }
                // The page closes right after starting any upload; the listener still publishes
                // the URL when the transfer finishes.
                ChangeMainScreenActivity.this.finish();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ChangeMainScreenActivity.this.finish();
            }
        });
        // Shows the custom-image settings only while Custom is selected. Calling setChecked on the
        // button that is already checked does not fire this listener again.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                Log.i("Checked Id", checkedId+"Checked ID");
                if (checkedId == R.id.radiocustom)
                {
                    settingLayout.setVisibility(View.VISIBLE);
                    customRadio.setChecked(true);
                }
                else if (checkedId == R.id.radiosystem)
                {
                    settingLayout.setVisibility(View.GONE);
                    systemRadio.setChecked(true);
                }
                else if (checkedId == R.id.radionone)
                {
                    settingLayout.setVisibility(View.GONE);
                    noneRadio.setChecked(true);
                }
            }
        });
        // Restoring the saved mode runs after the listener is registered, so checking the radio
        // here also drives the layout visibility through the listener.
        if (!AppUtils.getStringSetting(getApplicationContext(), "select_setting", "").equalsIgnoreCase(""))
        {
            String settingType = AppUtils.getStringSetting(getApplicationContext(), "select_setting", "");
            if (settingType.equals("set_wallpaper"))
            {
                settingLayout.setVisibility(View.VISIBLE);
                customRadio.setChecked(true);
            }
            else if (settingType.equals("system_wallpaper"))
            {
                settingLayout.setVisibility(View.GONE);
                systemRadio.setChecked(true);
            }
            else if (settingType.equals("no_wallpaper"))
            {
                settingLayout.setVisibility(View.GONE);
                noneRadio.setChecked(true);
            }
        }
        // Assigned after the OK listener is registered, which is fine because that handler only
        // reads it when clicked.
        fillTypeText = findViewById(R.id.textfill);
        if (AppUtils.getStringSetting(getApplicationContext(), "fill_type", "").equalsIgnoreCase("Center"))
        {
            fillTypeText.setText("Center");
            fillTypeIndex = 1;
        }
        else
        {
            fillTypeText.setText("Fill");
            fillTypeIndex = 0;
        }
        fillTypeLayout = findViewById(R.id.linearfilltype);
        fillTypeLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The order of this array defines fillTypeIndex: position 0 is Fill and position 1
                // is Center.
                final CharSequence[] items = {"Fill", "Center"};

                AlertDialog.Builder builder = new AlertDialog.Builder(ChangeMainScreenActivity.this);
                builder.setTitle("Wallpaper Position");
                builder.setSingleChoiceItems(items, fillTypeIndex, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case 0:
                                fillTypeText.setText(items[0].toString());
                                fillTypeIndex = 0;
                                break;
                            case 1:
                                fillTypeText.setText(items[1].toString());
                                fillTypeIndex = 1;
                                break;
                        }
                        // Closes the dialog on the first choice, so it behaves like a one-tap
                        // picker with no confirm button.
                        fillTypeDialog.dismiss();
                    }
                });
                fillTypeDialog = builder.create();
                fillTypeDialog.show();
            }
        });
        selectButton = findViewById(R.id.btnselect);
        selectButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A permission request is made only when both storage permissions are denied, and
                // only the write permission is requested. Request code 10 is matched in
                // onRequestPermissionsResult.
                if ((ContextCompat.checkSelfPermission(ChangeMainScreenActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(ChangeMainScreenActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
                {
                    ActivityCompat.requestPermissions(ChangeMainScreenActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
                }
                else if (pickAllowed)
                {
                    pickAllowed = false;
                    pickImage(1);
                }
            }
        });

        // Uses the same default color rule as the permission dialog: a stored 0 falls back to the
        // fixed color.
        int primaryColor = AppUtils.getIntSetting(this, "strPrimaryColor", 0);
        if (primaryColor != 0){
            okButton.setBackgroundColor(primaryColor);
            cancelButton.setBackgroundColor(primaryColor);
        } else {
            okButton.setBackgroundColor(Color.parseColor("#125688"));
            cancelButton.setBackgroundColor(Color.parseColor("#125688"));
        }

        if (primaryColor != 0){
            // Both states use one color, so the radio buttons keep the same tint whether they are
            // checked or not.
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{

                            new int[]{-android.R.attr.state_checked}, // unchecked
                            new int[]{android.R.attr.state_checked}  // checked
                    },
                    new int[] {primaryColor, primaryColor}
            );
            CompoundButtonCompat.setButtonTintList(noneRadio, colorStateList); // Unchecked - Checked state for radiobutton
            CompoundButtonCompat.setButtonTintList(customRadio, colorStateList); // Unchecked - Checked state for radiobutton
            CompoundButtonCompat.setButtonTintList(systemRadio, colorStateList); // Unchecked - Checked state for radiobutton
        }else{

            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{

                            new int[]{-android.R.attr.state_checked}, // unchecked
                            new int[]{android.R.attr.state_checked}  // checked
                    },
                    new int[] {Color.parseColor("#125688"), Color.parseColor("#125688")}
            );
            CompoundButtonCompat.setButtonTintList(noneRadio, colorStateList); // Unchecked - Checked state for radiobutton
            CompoundButtonCompat.setButtonTintList(customRadio, colorStateList); // Unchecked - Checked state for radiobutton
            CompoundButtonCompat.setButtonTintList(systemRadio, colorStateList); // Unchecked - Checked state for radiobutton
        }



    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returns true for every item, so this activity consumes all menu selections; only Home
        // has any effect.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    /**
     * Code 10 matches the request made by the select button; any other code is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 10)
        {

            // The grant launches the picker directly, bypassing pickAllowed.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                pickImage(1);
            } else {

                showPermissionDialog();
                Toast.makeText(getApplicationContext(), getString(R.string.required_permission_denied), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Runs again each time the user returns, including from the gallery or the settings page. It
     * re-enables picking, reapplies the theme, and initializes the settings sync with this
     * activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        pickAllowed = true;
        setTheme(AppUtils.APP_THEME_RES);
        themeHelper = new ThemeManager(this);
        ThemeManager.applyTheme(getWindow(), actionBar);

        FirebaseSettingsSync.getInstance().init(this);

    }
    /**
     * Adds nothing to the base class behavior.
     */
    @Override
    public void onStop() {
        super.onStop();
    }
}
