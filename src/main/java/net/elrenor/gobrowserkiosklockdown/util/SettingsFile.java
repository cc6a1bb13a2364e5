package net.elrenor.gobrowserkiosklockdown.util;

import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The exported settings file: one JSON file in the app's folder on external storage, the same
 * folder ActivityViewQRCloudID saves the QR image to.
 */
public class SettingsFile {

    private static final String TAG = "SettingsFile";
    private static final String FILE_NAME = "settings.json";

    private File getSettingsFile() {
        return new File(Environment.getExternalStorageDirectory().getPath() + "/GoBrowser/", FILE_NAME);
    }

    /**
     * Returns the saved JSON text, or "0" when there is no file or it cannot be read.
     */
    public String readSettingsFile() {
        File file = getSettingsFile();
        if (!file.exists()) {
            return "0";
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "readSettingsFile: " + e.getMessage());
            return "0";
        }
    }

    /**
     * Returns 1 when saved, 2 when a file exists and overwrite is false (nothing written), 0 on
     * an error.
     */
    public int writeSettingsFile(String json, boolean overwrite) {
        File file = getSettingsFile();
        if (file.exists() && !overwrite) {
            return 2;
        }
        File folder = file.getParentFile();
        if (!folder.exists() && !folder.mkdirs()) {
            return 0;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
            return 1;
        } catch (IOException e) {
            Log.e(TAG, "writeSettingsFile: " + e.getMessage());
            return 0;
        }
    }
}
