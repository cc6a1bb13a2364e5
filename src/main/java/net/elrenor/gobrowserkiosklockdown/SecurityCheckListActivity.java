/*
 * Shows a settings screen where an admin sets how many taps on the home screen open the app's
 * settings. The activity themes its bars, stores itself and an inflater in static fields, and then
 * places a preference fragment as its whole content. The fragment loads the preference XML and
 * writes the current tap count into one preference summary. Clicking that preference opens a
 * numeric dialog. OK saves a value from 5 to 50 under "blocked_status" and refreshes the summary;
 * other input only raises a toast.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;

public class SecurityCheckListActivity extends AppCompatActivity {
    /**
     * These are static so the nested fragment can reach them. The fragment's dialog code reads
     * context, which is set only in the activity's onCreate, so the fragment relies on this
     * activity having been created first.
     */
    private static AlertDialog dialog;
    private static LayoutInflater inflater;
    static Context context;

  public ActionBar actionBar;
  /**
   * Reads the stored "color_code" (default "#125688") and parses it with Color.parseColor, which
   * throws on text it cannot read. On Lollipop and later the status bar gets a darkened version;
   * the action bar gets the plain colour. For the default value both branches set the same colour.
   * actionBar is dereferenced without a null check, so the theme must supply a support action bar.
   */
  private void applyStatusBarColor() {
    String colorCode = AppUtils.getStringSetting(getApplicationContext(), "color_code", "#125688");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().setStatusBarColor(AppUtils.darkenColor(android.graphics.Color.parseColor(colorCode)));
    }
    if (!colorCode.equals("#125688")) {
      actionBar.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.parseColor(colorCode)));
      actionBar.setDisplayShowHomeEnabled(true);
    } else {
      actionBar.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.parseColor("#125688")));
      actionBar.setDisplayShowHomeEnabled(true);

    }
  }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before applyStatusBarColor, which writes through this field.
        actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        applyStatusBarColor();
        setTitle(R.string.activity_title_securityCheckList);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        context = SecurityCheckListActivity.this;
        AppUtils.getStringSetting(getApplicationContext(), "color_code", "#125688");

        // Replacing android.R.id.content makes the fragment fill the screen without any
        // setContentView.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SecurityCheckListFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow behaves like the back button, and every item is reported as handled.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-initialises the shared sync singleton with this activity each time it returns to the
        // front.
        FirebaseSettingsSync.getInstance().init(this);
    }

    public static class SecurityCheckListFragment extends PreferenceFragment implements
            Preference.OnPreferenceClickListener,
            Preference.OnPreferenceChangeListener {

        /**
         * Kept so the dialog's OK handler can refresh this summary after saving.
         */
        Preference tapsPreference;

        public SecurityCheckListFragment() {
        }

        public void showTapsDialog() {
            dialog = createTapsDialog();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        /**
         * Builds, without showing, a number-only dialog. It is pre-filled with the saved
         * "blocked_status" (default 5), and the cursor is placed at the end. It also replaces the
         * shared static inflater with one from the activity context.
         */
        public AlertDialog createTapsDialog() {
            inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_security_checklist, null);
            final EditText input = layout.findViewById(R.id.EditText_Password);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setText(String.valueOf(AppUtils.getIntSetting(context, "blocked_status", 5)));
            input.setSelection(input.getText().length());
            TextView numberHint = layout.findViewById(R.id.textView_number_taps);
            numberHint.setVisibility(View.VISIBLE);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Number of Taps");
            builder.setView(layout);

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (input.getText().toString().matches("")) {
                        Toast.makeText(context, "Please Enter valid Number of Taps.", Toast.LENGTH_SHORT).show();
                    }

                }
            });

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Blank input is rejected first. parseIntOrZero then reads the number, and
                    // only 5 to 50 inclusive is stored. For example, 3 or 60 shows the toast,
                    // while 12 is saved and the summary becomes "Tap 12 times ...".
                    if (input.getText().toString().trim().length()!=0){
                        int taps= AppUtils.parseIntOrZero(input.getText().toString());

                        if(taps>=5&&taps<=50){
                            AppUtils.saveIntSetting(context, "blocked_status", Integer.parseInt(input.getText().toString()));
                            tapsPreference.setSummary("Tap " + AppUtils.getIntSetting(context, "blocked_status", 5) + " times in homescreen to enter GoBrowser Settings");
                        }else {
                            Toast.makeText(context, "Please Enter valid Number of Taps.", Toast.LENGTH_SHORT).show();
                        }

                    }else{
                        Toast.makeText(context, "Please Enter valid Number of Taps.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            AlertDialog dialog = builder.create();
            // Opens the soft keyboard as soon as the dialog appears.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            return dialog;
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Inflates preferences XML file
            addPreferencesFromResource(R.xml.security_check_list);

            // The key comes from a string resource, so it must match the key in
            // security_check_list.xml; otherwise findPreference returns null and the next line
            // throws.
            tapsPreference = findPreference(getString(R.string.pref_key_customize_number_of_taps));
            tapsPreference.setSummary("Tap " + AppUtils.getIntSetting(getActivity(), "blocked_status", 5) + " times in homescreen to enter GoBrowser Settings");
            tapsPreference.setOnPreferenceClickListener(this);
        }
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {


            String key = preference.getKey();

            key.equals(getString(R.string.pref_key_security_checklist));

            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            // Only the tap-count preference opens the dialog; a click on any other preference is
            // reported as handled and nothing else happens.
            if(key.equals(getString(R.string.pref_key_customize_number_of_taps))){
                showTapsDialog();

            }


            return true;
        }
    }
}
