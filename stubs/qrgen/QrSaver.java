// Replacement for the small QR-code generator library the app was built with (no registry serves it): saves a
// QR-code Bitmap as a JPEG file named after the given name. Only the members the app calls.
package qrgen;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class QrSaver {
    /** The image type the app asks for (the only one kept). */
    public static final int IMAGE_JPEG = 1;

    /** Writes bitmap to dir/name.jpg; returns whether the file was written. */
    public static boolean save(String dir, String name, Bitmap bitmap, int imageType) {
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) return false;
        try (OutputStream out = new FileOutputStream(new File(folder, name + ".jpg"))) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }
}
