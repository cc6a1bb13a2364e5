/*
 * Full-screen barcode scanner that returns the first decoded text to the caller under the extra
 * cloud_id with RESULT_OK, then closes. The camera runs only between onResume and onPause, and the
 * result handler is attached again on each resume.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.Result;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView scannerView;
	String tag = "Scanner";

    /**
     * Called by the scanner view with a decoded result; the camera is stopped before finish so it
     * is released without waiting for onPause.
     */
    @Override
    public void handleResult(Result result) {

		Log.i(tag, result.getText());
		Log.i(tag, result.getBarcodeFormat().toString());
		Intent resultIntent = new Intent();
		resultIntent.putExtra("cloud_id", result.getText());
		setResult(Activity.RESULT_OK, resultIntent);
		//Disconnect Camera
		scannerView.stopCamera();
		finish();
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The scanner view is built in code and used as the whole content view.
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }
}
