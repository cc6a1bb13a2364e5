// Stand-in for the AWS Android SDK's TransferUtility: no S3 is reached here. upload copies the file
// into the app's files dir under s3/<bucket>/<key> and, on the main thread as the real one does,
// reports IN_PROGRESS, the progress and COMPLETED to the observer's listener (onError and FAILED
// when the file can't be read).
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class TransferUtility {
    private static int lastId;
    private final AmazonS3Client s3;
    private final File root;

    public TransferUtility(AmazonS3Client s3, Context context) {
        this.s3 = s3;
        this.root = new File(context.getFilesDir(), "s3");
    }

    public TransferObserver upload(String bucket, String key, File file) {
        TransferObserver observer = new TransferObserver(++lastId);
        new Handler(Looper.getMainLooper()).post(() -> {
            TransferListener listener = observer.listener;
            if (listener != null) listener.onStateChanged(observer.getId(), TransferState.IN_PROGRESS);
            try {
                File target = new File(new File(root, bucket), key);
                target.getParentFile().mkdirs();
                Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                if (listener != null) {
                    listener.onProgressChanged(observer.getId(), file.length(), file.length());
                    listener.onStateChanged(observer.getId(), TransferState.COMPLETED);
                }
            } catch (IOException e) {
                if (listener != null) {
                    listener.onError(observer.getId(), e);
                    listener.onStateChanged(observer.getId(), TransferState.FAILED);
                }
            }
        });
        return observer;
    }
}
