/*
 * Reads a site address and display name and checks them in order: empty address, missing scheme,
 * URL pattern, empty name. The first failure shows a toast and stops. A valid entry becomes a
 * WebsiteNames object passed to LinkSettingActivity. This screen stays open beneath it, and the
 * static instance lets that activity finish it.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import net.elrenor.gobrowserkiosklockdown.pojo.WebsiteNames;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.ThemeManager;

/**
 * First step of adding an allowed site, started for result (request code 2) by
 * ManageWebsitesActivity: the site's address and name are checked here, then LinkSettingActivity
 * takes the new entry (update 0) for its switches, saves it and finishes this screen through
 * instance.
 */
public class AddWebsiteActivity extends AppCompatActivity {

    /**
     * Set on create and cleared on destroy only if it still refers to this object.
     */
    public static AddWebsiteActivity instance;
    EditText urlEdit, nameEdit;
    CheckBox subdomainCheck;
    Button nextButton, cancelButton;
    ActionBar actionBar;
    ThemeManager themeHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_website);
        instance = this;

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle("Add Website");

        setTheme(AppUtils.APP_THEME_RES);
        themeHelper = new ThemeManager(this);
        ThemeManager.applyStatusBarColor(getWindow(), actionBar);

        if (!AppUtils.getBooleanSetting(getApplicationContext(), "screen_timeout", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        urlEdit = findViewById(R.id.edtAddWebsiteUrl);
        nameEdit = findViewById(R.id.edtAddWebsiteName);
        subdomainCheck = findViewById(R.id.chkAddWebsiteSubdomain);
        nextButton = findViewById(R.id.btnAddWebsiteNext);
        cancelButton = findViewById(R.id.btnAddWebsiteCancel);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = urlEdit.getText().toString().trim();
                String name = nameEdit.getText().toString().trim();
                if (url.isEmpty()) {
                    Toast.makeText(AddWebsiteActivity.this, "Please enter the website address.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // An address typed without a scheme is opened over http.
                if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
                    url = "http://" + url;
                }
                // The check runs after the scheme is added, so a bare host passes too.
                if (!Patterns.WEB_URL.matcher(url).matches()) {
                    Toast.makeText(AddWebsiteActivity.this, "Please enter a valid website address.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (name.isEmpty()) {
                    Toast.makeText(AddWebsiteActivity.this, "Please enter the website name.", Toast.LENGTH_SHORT).show();
                    return;
                }
                WebsiteNames website = new WebsiteNames();
                website.setWebsiteName(url);
                website.setWebsiteDisplay(name);
                // Protocol 0 is http (as for the built-in site), 1 is https.
                website.setWebsiteProtocol(url.toLowerCase().startsWith("https://") ? "1" : "0");
                // The browser reads subdomain as an int: 1 lets links leave the site's own address.
                website.setSubdomain(subdomainCheck.isChecked() ? "1" : "0");

                Intent intent = new Intent(AddWebsiteActivity.this, LinkSettingActivity.class);
                intent.putExtra("result", website);
                // update 0 marks the extra as a new entry rather than an edit.
                intent.putExtra("update", 0);
                startActivity(intent);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        int primaryColor = AppUtils.getIntSetting(this, "strPrimaryColor", 0);
        if (primaryColor != 0) {
            nextButton.setBackgroundColor(primaryColor);
            cancelButton.setBackgroundColor(primaryColor);
        } else {
            nextButton.setBackgroundColor(Color.parseColor("#125688"));
            cancelButton.setBackgroundColor(Color.parseColor("#125688"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer instance's reference is kept when an older one is destroyed after it.
        if (instance == this) {
            instance = null;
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
