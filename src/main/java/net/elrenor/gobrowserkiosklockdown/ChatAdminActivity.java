/*
 * Runs a chat between this device and an admin over Firebase Realtime Database, with pictures sent
 * through Amazon S3. onCreate builds the S3 client and TransferUtility, derives the chat path from
 * the activation code, device id and WLAN MAC address, wires the send, gallery and camera buttons,
 * and starts listenForMessages, which renders each stored message through addMessageView. Picked
 * or captured pictures reach onActivityResult, go to an upload method that sets imageUrl, and a
 * message holding that URL is then pushed. The shared imageUrl field carries the value from upload
 * to push, and from listener to view.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.SettingsException;
import net.elrenor.gobrowserkiosklockdown.util.ThemeManager;

public class ChatAdminActivity extends AppCompatActivity {

    /**
     * These static views and identifiers are reassigned in each onCreate, so they refer to the
     * most recently created instance.
     */
    public static LinearLayout chatLayout;
    public static ImageView sendButton;
    public static EditText messageArea;
    public static ScrollView scrollView;
    public static String activationCode = "";
    public static String userType;
    public static String deviceName;
    /**
     * Points at activationCode / deviceName-MAC / Chat_History; every send pushes a child here and
     * listenForMessages reads the same node.
     */
    public static DatabaseReference chatHistoryRef;
    public static DatabaseReference rootRef =FirebaseDatabase.getInstance().getReference();
    public static ImageButton chatAddButton;
    public static ImageButton cameraAddButton;
    ThemeManager themeHelper;
    AmazonS3Client s3Client;
    TransferUtility transferUtility;
    /**
     * Formats message times as weekday, short month, day, the literal "At", 24-hour time and an
     * AM/PM marker, always in English.
     */
    public SimpleDateFormat dateFormat;
    public ActionBar actionBar;
    File imageFile;
    Context context;
    String picturePath = "";
    /**
     * Set false when the full-size viewer opens and back to true in onResume, so repeated taps
     * start only one viewer until the user returns.
     */
    boolean canOpenImage = true;
    /**
     * Written by the upload methods, listenForMessages and the image tap handler; each reader
     * relies on the writer having run just before.
     */
    String imageUrl = "";
    ChildEventListener chatListener;


    /**
     * Writes the camera bitmap as a JPEG at quality 90 into a GoBrowserCapture_images folder on
     * external storage, keeps the File in imageFile, then uploads it.
     */
    private void saveCapturedImage(Bitmap bitmap) {
        String file_loc = Environment.getExternalStorageDirectory().getAbsolutePath();
        File file = new File(file_loc + "/GoBrowserCapture_images");
        file.mkdirs();

        // The name is IMG plus a second-resolution timestamp and .jpg, so two captures within the
        // same second map to the same file.
        SimpleDateFormat stampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timestamp = stampFormat.format(new Date());
        String fileName =  "IMG" + timestamp + ".jpg";

        imageFile = new File(file, fileName);
        // An existing file of the same name is removed first so the new JPEG is written from
        // scratch.
        if (imageFile.exists())
            imageFile.delete();
        try {
            FileOutputStream out = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Uploads even if writing failed above, because the exception is only printed.
        uploadCapturedImage(String.valueOf(imageFile),userType);

    }



    /**
     * The client uses the Cognito credentials passed in and is pinned to the US East (Ohio)
     * region, which matches the identity pool region given in onCreate.
     */
    private void initS3Client(CognitoCachingCredentialsProvider credentialsProvider){
        s3Client = new AmazonS3Client(credentialsProvider);
        s3Client.setRegion(Region.getRegion(Regions.US_EAST_2));
    }



    /**
     * Attaches a listener to the S3 transfer; only errors produce output, logged with the
     * exception message.
     */
    private void trackTransfer(TransferObserver observer) {
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState transferState) {

            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                try{
                    long percentage = bytesCurrent / bytesTotal;
                }catch (Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(int id, Exception e) {
                Log.i("error",e.getMessage()+"");

            }
        });
    }



    /**
     * Uploads the file to Chat_Images under activationCode/deviceName-MAC and records the matching
     * public URL in imageUrl. For example, "/sdcard/DCIM/photo.jpg" sent with a non-admin type
     * becomes key ".../Chat_Images/User_photo.jpg", because only the last path segment is kept and
     * "Admin" replaces "User" only when type equals "admin" ignoring case.
     */
    private void uploadChatImage(String imagename,String type){
        File file = new File(imagename);
        String[] fileName = imagename.split("/");
        String path = activationCode;
        String typeofuser = deviceName + "-"+ userType;
        String from = "User";
        if(type.equalsIgnoreCase("admin")){
            from = "Admin";
        }
        TransferObserver observer = transferUtility.upload(AppUtils.BUCKET_NAME,path + "/" + typeofuser+"/Chat_Images" + "/"+from
                + "_"+ fileName[fileName.length-1], file);
        trackTransfer(observer);
        // The URL is built from the same key at once, without waiting for the transfer to finish,
        // so callers can put it in a message straight away.
        imageUrl = AppUtils.BASE_URL + activationCode +"/" + deviceName + "-"+ userType+"/Chat_Images" + "/" + from

                + "_"+ fileName[fileName.length-1];



    }

    /**
     * Uploads picturePath and pushes a message whose image field is the URL that upload just
     * stored in imageUrl; the order of those two steps is what fills the message.
     */
    public void sendPickedImage() {

        Map message = new HashMap();
        String date = dateFormat.format(new Date());
        uploadChatImage(picturePath,userType);
        message.put("image", imageUrl);


        message.put("type", userType);
        message.put("time", date);
        chatHistoryRef.push().setValue(message);

    }



    /**
     * Appends sender label, time and either a text bubble or an image to chatLayout, then scrolls
     * to the bottom. Any sender other than "admin", including this device's MAC address, is drawn
     * on the right as " You ".
     */
    public void addMessageView(final String content, String date, String from, String type){
        TextView messageView = null;
        ImageView img = null;
        if(type.equals("Text")) {
            messageView = new TextView(this);
            messageView.setText(content);
        } else {
            img = new ImageView(this);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Loads the imageUrl field rather than content, so callers must set imageUrl to this
            // message's picture first, as listenForMessages does.
            com.bumptech.glide.Glide.with(this).load(imageUrl).into(img);
        }

        TextView fromView = new TextView(this);
        TextView timeView = new TextView(this);

        fromView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        timeView.setText(date);


        LinearLayout.LayoutParams fromParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Images are shown in a fixed 240 by 240 pixel box.
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(240,
                240);




        messageParams.weight = 1.0f;

        // messages not sent by the admin are shown as this device's own, on the right
        if (!from.equals("admin")) {
            fromView.setText(" You ");
            fromParams.gravity = Gravity.RIGHT;
            messageParams.gravity = Gravity.RIGHT;
            timeParams.gravity = Gravity.RIGHT;
            imageParams.gravity = Gravity.RIGHT;
            if(messageView != null)
                messageView.setBackgroundResource(R.drawable.text_in);
            if(img != null)
                img.setBackgroundResource(R.drawable.text_in);
        }
        else{
            fromView.setText(" Admin ");
            fromParams.gravity = Gravity.LEFT;
            messageParams.gravity = Gravity.LEFT;
            timeParams.gravity = Gravity.LEFT;
            imageParams.gravity = Gravity.LEFT;
            if(messageView != null)
                messageView.setBackgroundResource(R.drawable.text_out);
            if(img != null)
                img.setBackgroundResource(R.drawable.text_in);

        }
        fromView.setLayoutParams(fromParams);
        timeView.setLayoutParams(timeParams);
        chatLayout.addView(fromView);
        chatLayout.addView(timeView);
        if(messageView != null) {
            messageView.setLayoutParams(messageParams);
            chatLayout.addView(messageView);
        }
        if(img != null) {
            img.setLayoutParams(imageParams);
            // Detaches the image from any earlier parent, since addView throws if the view already
            // has one.
            if (img.getParent() != null) {
                ((ViewGroup) img.getParent()).removeView(img);
            }
            chatLayout.addView(img);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the URL captured for this message, not whatever imageUrl holds later,
                    // when opening the viewer.
                    imageUrl = content;
                    Intent intent = new Intent(ChatAdminActivity.this,FullViewImage.class);
                    intent.putExtra("imageUrl",imageUrl);
                    if(canOpenImage) {
                        canOpenImage = false;
                        startActivity(intent);
                    }
                }
            });
        }

        // Posted so the scroll runs after layout has measured the newly added views.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }
    /**
     * Uploads the file saved by saveCapturedImage again under the GoBrowser folder and pushes a
     * message with the resulting URL; imageFile must already be set.
     */
    public void sendCapturedImage() {

        Map message = new HashMap();
        String date = dateFormat.format(new Date());


            Log.i("picturePath", "addImage: " + imageFile);
        uploadCapturedImage(String.valueOf(imageFile),userType);
        message.put("image", imageUrl);
        message.put("type", userType);
        message.put("time", date);
        chatHistoryRef.push().setValue(message);


    }

    /**
     * Keeps the listener in chatListener so onDestroy can detach it. onChildAdded fires once for
     * each stored message and then for each new one.
     */
    public void listenForMessages() {
        chatListener = chatHistoryRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                String senderType = dataSnapshot.child("type").getValue(String.class);
                String time = dataSnapshot.child("time").getValue(String.class);
                Object messageText = dataSnapshot.child("message").getValue();
                Object image = dataSnapshot.child("image").getValue();

                // A message holding both a message and an image key produces two views, text
                // first.
                if (messageText != null) {
                    String msg = messageText.toString();
                    try {
                        addMessageView(msg, time, senderType, "Text");
                    } catch (SettingsException e) {
                        e.printStackTrace();
                    }
                }
                if (image != null) {
                    try {
                        Log.i(imageUrl, "onChildAdded: " + imageUrl);
                        // Set before addMessageView because that method loads the imageUrl field,
                        // not its content argument.
                        imageUrl = image.toString();
                        addMessageView(imageUrl, time, senderType, "Image");
                    } catch (SettingsException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }








    /**
     * Same as uploadChatImage, but files go to the GoBrowser folder instead of Chat_Images; it
     * also sets imageUrl as a side effect.
     */
    public void uploadCapturedImage(String imagename,String type){
        File file = new File(imagename);
        String[] fileName = imagename.split("/");
        String path = activationCode;
        String typeofuser = deviceName + "-"+ userType;
        String from = "User";
        if(type.equalsIgnoreCase("admin")){
            from = "Admin";
        }
        TransferObserver observer = transferUtility.upload(AppUtils.BUCKET_NAME,path + "/" + typeofuser+"/GoBrowser" + "/"+from
                + "_"+ fileName[fileName.length-1], file);
        trackTransfer(observer);
        imageUrl = AppUtils.BASE_URL + activationCode +"/" + deviceName + "-"+ userType+"/GoBrowser" + "/" + from

                + "_"+ fileName[fileName.length-1];



    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 111 is the gallery picker started by chatAddButton.
        if (requestCode == 111) {

            if (requestCode == 111 && resultCode == Activity.RESULT_OK && data != null) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                // MediaStore's DATA column gives a file path for the picked URI; when it is null
                // the method returns without sending.
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                picturePath = cursor.getString(columnIndex);
                cursor.close();
                if (picturePath == null) return;
                // The decoded bitmap is compressed into a stream only in memory; sendPickedImage
                // uploads the original file at picturePath.
                Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, stream);
                bitmap.recycle();

                sendPickedImage();
            }
        }
        // Request 100 is the camera; without an output URI the camera app returns a small bitmap
        // in the "data" extra, which is saved and then sent.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            if(data != null) {
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                //call function to  save image
                saveCapturedImage(bitmap);
                sendCapturedImage();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Chat");
        setContentView(R.layout.activity_chat_admin);
        context = this;
        int color = AppUtils.getIntSetting(this, "strPrimaryColor", 0);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTheme(AppUtils.APP_THEME_RES);
        themeHelper = new ThemeManager(this);
        ThemeManager.applyTheme(getWindow(), actionBar);
        dateFormat = new SimpleDateFormat("EEE, MMM d 'At' HH:mm a", Locale.ENGLISH);
        chatLayout = findViewById(R.id.layout1);
        RelativeLayout layout2 = findViewById(R.id.layout2);
        sendButton = findViewById(R.id.sendButton);
        messageArea = findViewById(R.id.messageArea);
        scrollView = findViewById(R.id.scrollView);
        chatAddButton = findViewById(R.id.chat_add_btn);
        cameraAddButton = findViewById(R.id.camera_add_btn);

        // Cognito supplies temporary AWS credentials for the S3 client from the identity pool in
        // AppUtils; it must be built before the TransferUtility below.
        CognitoCachingCredentialsProvider provider = new CognitoCachingCredentialsProvider(
                getApplicationContext(),
                AppUtils.IDENTITY_POOL_ID,
                Regions.US_EAST_2
        );


        initS3Client(provider);
        transferUtility = new TransferUtility(s3Client, getApplicationContext());

        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
        // The chat path depends on all three values, so they are read before chatHistoryRef is
        // built; an unset activation code yields an empty first segment.
        activationCode = "";
        userType = AppUtils.getWlanMacAddress();
        activationCode = AppUtils.getStringSetting(context, "activation_code", "");
        deviceName = AppUtils.getDeviceId(context);
        chatHistoryRef = rootRef.child(activationCode).child(deviceName + "-"+ userType).child("Chat_History");
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Input is trimmed and whitespace-only text is not sent; the field is cleared only
                // after a push.
                String messageText = messageArea.getText().toString().trim();

                if (!messageText.equals("")) {
                    Map message = new HashMap();
                    String date = dateFormat.format(new Date());
                    message.put("message", messageText);
                    message.put("type", userType);
                    message.put("time", date);

                    chatHistoryRef.push().setValue(message);
                    messageArea.setText("");
                }
            }
        });

        listenForMessages();
        if (color != 0) {
            sendButton.setBackgroundColor(color);
        } else {
            sendButton.setBackgroundColor(Color.parseColor("#125688"));
        }

        chatAddButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The request is made only when neither read nor write storage is granted; if
                // either one is granted the picker opens directly.
                if (ContextCompat.checkSelfPermission(ChatAdminActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(ChatAdminActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ChatAdminActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
                } else {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(photoPickerIntent, 111);
                }

            }
        });
        cameraAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(ChatAdminActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(ChatAdminActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ChatAdminActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                } else {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(intent, 100);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching here stops the listener from adding views to a destroyed activity.
        chatHistoryRef.removeEventListener(chatListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // Every menu item is reported as handled, not only Home.
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 100 is acted on: when granted, the camera opens straight away.
        if (requestCode == 100) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "camera permission granted", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intent, 100);

            } else {
                Toast.makeText(this, "camera permission denied", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseSettingsSync.getInstance().init(this);
        // Re-enables the image viewer once the user returns from it.
        canOpenImage = true;
    }



}
