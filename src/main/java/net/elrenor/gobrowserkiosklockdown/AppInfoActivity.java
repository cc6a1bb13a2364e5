/*
 * Shows the app's label and its version name and code from the package manager in three text
 * views, with the same theme, Up button and keep-screen-on handling as the other settings screens.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.ThemeManager;

/**
 * About screen opened from the settings hub's app-information row: the app's name with its
 * version name and code, as that row's summary shows them.
 */
public class AppInfoActivity extends AppCompatActivity {

    ActionBar actionBar;
    ThemeManager themeHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_info);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle("App Information");

        setTheme(AppUtils.APP_THEME_RES);
        themeHelper = new ThemeManager(this);
        ThemeManager.applyStatusBarColor(getWindow(), actionBar);

        if (!AppUtils.getBooleanSetting(getApplicationContext(), "screen_timeout", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        TextView nameText = findViewById(R.id.txtAppInfoName);
        TextView versionNameText = findViewById(R.id.txtAppInfoVersionName);
        TextView versionCodeText = findViewById(R.id.txtAppInfoVersionCode);
        // The label comes from the application info, so it follows the label set for the
        // application.
        nameText.setText(getApplicationInfo().loadLabel(getPackageManager()));
        try {
            // Looks up the app's own package with no extra flags. If the lookup fails, the two
            // version lines keep their layout text.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionNameText.setText("Version Name : " + pInfo.versionName);
            versionCodeText.setText("Version Code : " + pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
}
