/*
 * Edits the location, av and incognito flags of a whitelist website passed in the "result" extra,
 * then saves it. An "update" extra of 1 marks an existing entry: its stored strings preset the
 * switches, and Save calls updateWhitelistEntry. Any other value adds the entry through
 * addWhitelistEntry. Three int flags mirror the switches: they are set from switch state after
 * presetting, then by each switch listener, and Save writes them back as "1" or "0". Switch and
 * button colors come from the stored primary color or a fixed default.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;

import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;
import net.elrenor.gobrowserkiosklockdown.pojo.WebsiteNames;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.ThemeManager;

public class LinkSettingActivity extends AppCompatActivity {


    Switch locationSwitch,avSwitch,incognitoSwitch;
    Button saveButton;
    WebsiteNames website;
    int updateMode;
    /**
     * Set in onCreate and used as the context when the Save handler stores "default_web_delete".
     */
    static Context instance;
    /**
     * Each flag is 1 when its switch is on and 0 when it is off. The three *Setting fields hold
     * values parsed from the entry in update mode only.
     */
    int locationFlag = 0,avFlag = 0,incognitoFlag = 0,locationSetting, avSetting, incognitoSetting;
    ThemeManager themeHelper;
    ActionBar actionBar;
    @Override
    public void onBackPressed() {

        Log.i("data","Back Pressed");
        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(AppUtils.APP_THEME_RES);
        setContentView(R.layout.activity_link_setting);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(R.string.link_setting_activity);

        themeHelper=new ThemeManager(this);
        ThemeManager.applyStatusBarColor(getWindow(),actionBar);

        instance = this;
        if ( !AppUtils.getBooleanSetting(getApplicationContext(), "screen_timeout", false) )
        {
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        }
        Intent intent=getIntent();
        // The intent must carry a WebsiteNames parcel under "result", because both save paths
        // write into it directly.
        website=intent.getParcelableExtra("result");
        updateMode=intent.getIntExtra("update",0);

        locationSwitch=findViewById(R.id.switch1);
        avSwitch=findViewById(R.id.switch2);
        incognitoSwitch=findViewById(R.id.switch4);
        saveButton=findViewById(R.id.btn_save);

        // In update mode each stored string goes through Integer.parseInt, so it must be integer
        // text or NumberFormatException is thrown. Only an exact 1 turns a switch on; any other
        // number leaves it off.
        if(updateMode==1) {
            locationSetting = Integer.parseInt(website.getLocationSettings());
            avSetting = Integer.parseInt(website.getAvSettings());
            incognitoSetting = Integer.parseInt(website.getIncognitoMode());

            if (locationSetting == 1)
                locationSwitch.setChecked(true);
            if (avSetting == 1)
                avSwitch.setChecked(true);
            if (incognitoSetting == 1)
                incognitoSwitch.setChecked(true);
        }
        // The listeners are attached below, so the setChecked calls above did not fire them, and
        // these checks fill the flags instead. For example, getLocationSettings() of "1" checks
        // locationSwitch, giving locationFlag 1, and Save writes "1" back unless the user toggles
        // it.
        if(locationSwitch.isChecked())
        {
            locationFlag = 1;
        }
        if(avSwitch.isChecked())
        {
            avFlag = 1;
        }
        if(incognitoSwitch.isChecked())
        {
            incognitoFlag = 1;
        }

        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle updates the flag that is saved into the website entry on Save.
                if(isChecked)
                {
                    locationFlag = 1;
                }
                else
                {
                    locationFlag = 0;
                }

            }
        });

        avSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {
                    avFlag = 1;
                }
                else
                {
                    avFlag = 0;
                }
            }
        });

        incognitoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {
                    incognitoFlag = 1;
                }
                else
                {
                    incognitoFlag = 0;
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For an existing entry whose display name equals the built-in literal (ignoring
                // case), the "default_web_delete" setting is also saved as true before the update.
                if(updateMode==1){
                    if(website.getWebsiteDisplay().equalsIgnoreCase("GoKiosk Lockdown"))
                    {
                        AppUtils.saveBooleanSetting(instance, "default_web_delete", true);
                    }
                    website.setLocationSettings( String.valueOf( locationFlag ) );
                    website.setAvSettings( String.valueOf( avFlag ) );
                    website.setIncognitoMode( String.valueOf( incognitoFlag ) );

                    FirebaseSettingsSync.getInstance().updateWhitelistEntry(website);

                }else{

                    website.setLocationSettings( String.valueOf( locationFlag ) );
                    website.setAvSettings( String.valueOf( avFlag ) );
                    website.setIncognitoMode( String.valueOf( incognitoFlag ) );

                    FirebaseSettingsSync.getInstance().addWhitelistEntry(website);
                }
                // After setting RESULT_OK, it also finishes AddWebsiteActivity through its static
                // instance when that is non-null, so both screens close after one save.
                setResult(Activity.RESULT_OK);
                Activity activity = AddWebsiteActivity.instance;
                if (activity != null) {
                    activity.finish();
                }
                finish();
            }
        });

        // A stored value of 0 counts as no custom color and selects the default branch. Any other
        // value colors the button and the switch thumbs.
        int currentPrimaryColor = AppUtils.getIntSetting(this, "strPrimaryColor", 0);

        if(currentPrimaryColor!=0){
            saveButton.setBackgroundColor(currentPrimaryColor);

            // Each state row pairs with the color at the same index: unchecked takes the first
            // color and checked takes the second.
            int[][] states = new int[][] {
                    new int[] { -android.R.attr.state_checked}, // unchecked
                    new int[] {  android.R.attr.state_checked}  // checked
            };

            int[] thumbColors = new int[] {
                    getResources().getColor(R.color.clrGray),
                    currentPrimaryColor,

            };

            ColorStateList thumbColorStateList = new ColorStateList(states, thumbColors);
            DrawableCompat.setTintList(DrawableCompat.wrap(locationSwitch.getThumbDrawable()),thumbColorStateList);
            DrawableCompat.setTintList(DrawableCompat.wrap(avSwitch.getThumbDrawable()),thumbColorStateList);

            // From API 23 the incognito switch gets setThumbTintList, and its track tint mode is
            // set to SRC_ATOP. Earlier versions wrap its thumb drawable in the same way as the
            // other two switches.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                incognitoSwitch.setThumbTintList(thumbColorStateList);
                incognitoSwitch.setTrackTintMode(PorterDuff.Mode.SRC_ATOP);
            }else {
                DrawableCompat.setTintList(DrawableCompat.wrap(incognitoSwitch.getThumbDrawable()),thumbColorStateList);
            }

        }else {
            // The default branch also tints the tracks, using separate gray shades for unchecked
            // thumbs and unchecked tracks.
            saveButton.setBackgroundColor(Color.parseColor("#125688"));
            int[][] states = new int[][] {
                    new int[] { -android.R.attr.state_checked}, // unchecked
                    new int[] {  android.R.attr.state_checked}  // checked
            };
            int[] thumbColors = new int[] {
                    getResources().getColor(R.color.clrLightGraySecond),
                    Color.parseColor("#125688"),

            };
            int[] trackColors = new int[] {
                    getResources().getColor(R.color.clrGray),
                    Color.parseColor("#125688"),

            };
            DrawableCompat.setTintList(DrawableCompat.wrap(locationSwitch.getThumbDrawable()),new ColorStateList(states,thumbColors));
            DrawableCompat.setTintList(DrawableCompat.wrap(avSwitch.getThumbDrawable()),new ColorStateList(states,thumbColors));
            DrawableCompat.setTintList(DrawableCompat.wrap(incognitoSwitch.getThumbDrawable()),new ColorStateList(states,thumbColors));

            DrawableCompat.setTintList(DrawableCompat.wrap(locationSwitch.getTrackDrawable()),new ColorStateList(states,trackColors));
            DrawableCompat.setTintList(DrawableCompat.wrap(avSwitch.getTrackDrawable()),new ColorStateList(states,trackColors));
            DrawableCompat.setTintList(DrawableCompat.wrap(incognitoSwitch.getTrackDrawable()),new ColorStateList(states,trackColors));

        }
    }


    /**
     * The up arrow acts as back, which onBackPressed logs. Every item returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return true;
    }

    /**
     * Calls FirebaseSettingsSync init with this activity on each resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        FirebaseSettingsSync.getInstance().init(this);
    }
}
