package net.elrenor.gobrowserkiosklockdown.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Prepares an image file for upload.
 */
public class ImageFileUtils {

    private static final String TAG = "ImageFileUtils";
    private static final int MAX_SIDE = 1280;
    private static final int JPEG_QUALITY = 80;

    /**
     * Rewrites the file in place as a JPEG whose longer side is at most MAX_SIDE pixels, so a
     * full-screen capture uploads small. A file that cannot be decoded is left as it is.
     */
    public static void processImageFile(Context context, File imageFile) {
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());
        if (bitmap == null) {
            Log.e(TAG, "processImageFile: cannot decode " + imageFile);
            return;
        }
        int longerSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longerSide > MAX_SIDE) {
            float scale = (float) MAX_SIDE / longerSide;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
            bitmap.recycle();
            bitmap = scaled;
        }
        try (FileOutputStream out = new FileOutputStream(imageFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (IOException e) {
            Log.e(TAG, "processImageFile: " + e.getMessage());
        }
        bitmap.recycle();
    }
}
