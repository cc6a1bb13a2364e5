/*
 * Shows the server's registration page inside a WebView and keeps all navigation in the app.
 * onCreate styles the bars and keeps the screen on unless "screen_timeout" is true. It then
 * installs a WebViewClient that shows a non-cancelable "Loading..." dialog whenever a page starts,
 * and hides it when the page finishes or an error arrives. The up arrow closes the activity.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import net.elrenor.gobrowserkiosklockdown.util.AppUtils;

public class SignUpForFreeActivity extends AppCompatActivity {
    WebView webView;
    ProgressDialog progressDialog;

    public ActionBar actionBar;

    /**
     * Darkens the stored "color_code" (default "#125688") for the status bar on Lollipop and
     * later, and paints the action bar with the plain colour. It dereferences actionBar without a
     * null check.
     */
    private void applyStatusBarColor() {
        String color_code = AppUtils.getStringSetting(getApplicationContext(), "color_code", "#125688");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(AppUtils.darkenColor(android.graphics.Color.parseColor(color_code)));
        }
        if (!color_code.equals("#125688")) {
            actionBar.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.parseColor(color_code)));
            actionBar.setDisplayShowHomeEnabled(true);
        } else {
            actionBar.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.parseColor("#125688")));
            actionBar.setDisplayShowHomeEnabled(true);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_for_free);
        webView = findViewById(R.id.web_view);

        actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        applyStatusBarColor();

        // With the default of false the screen stays on; only an explicit true lets the normal
        // display timeout apply.
        boolean screenTimeout = AppUtils.getBooleanSetting(getApplicationContext(), "screen_timeout", false);
        if (!screenTimeout) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
        // The dialog is shown in onPageStarted and hidden in either onPageFinished or
        // onReceivedError, so a failed load does not leave it covering the page.
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The isShowing check avoids a second dismiss when both the error and finish
                // callbacks arrive for one load. Dismiss errors are only printed.
                if (progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Skips show() once the activity is finishing, because showing a dialog on a
                // closing window can fail.
                if (progressDialog != null && !isFinishing()) {
                    progressDialog.show();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // Every link loads in this same WebView and is reported as handled, so no external
            // browser opens.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                webView.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl(AppUtils.SERVER_URL + "registration.php");


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

}
