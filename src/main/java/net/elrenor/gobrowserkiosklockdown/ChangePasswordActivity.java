/*
 * Lets the user replace the stored password after confirming the current one. onCreate opens the
 * DatabaseManager and wires both buttons to onClick, which checks the three fields in a fixed
 * order and only then calls changePassword. That method checks the old password against the store
 * again, writes the new one and passes it on through HomeActivity. The store is opened in onCreate
 * and again in onResume and closed in onPause, so the click handlers read it while the activity is
 * resumed.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import net.elrenor.gobrowserkiosklockdown.database.DatabaseManager;
import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;

public class ChangePasswordActivity extends AppCompatActivity implements View.OnClickListener {
    Button okButton, cancelButton;
    EditText oldPasswordField, newPasswordField, confirmPasswordField;
    /**
     * Opened in onCreate and in each onResume, closed in onPause; getStoredPassword and
     * changePassword both read through it.
     */
    protected DatabaseManager passwordStore;
    private String logTag = "PasswordChangeActivity";

    /**
     * Returns true only when the stored password equals oldPassword and updatePassword reports
     * more than zero updated rows. Otherwise it returns false and shows a toast only for the
     * mismatch case. On success the new value is sent on through HomeActivity.sendPasswordUpdate
     * before the success toast.
     */
    private boolean changePassword(String oldPassword, String newPassword) {
        boolean retval = true;
        Log.i(logTag, "verifying old password");
        if (getStoredPassword().equals(oldPassword)) {
            Log.i(logTag, "oldpassword and newpassword matches. save new password");
            
            if (passwordStore.updatePassword(newPassword) > 0) {
                HomeActivity.sendPasswordUpdate(ChangePasswordActivity.this, newPassword);
                Toast.makeText(this, R.string.password_change_sucess, Toast.LENGTH_LONG).show();
            } else {
                retval = false;
            }
        } else {
            retval = false;
            Toast.makeText(this, R.string.error_password_not_entered, Toast.LENGTH_LONG).show();
        }
        return retval;
    }
    
    private String getStoredPassword() {
        return passwordStore.getPassword();
    }

    @Override
    public void onClick(View v) {
        // Checks stop at the first failure, each with its own toast, in this order: empty old
        // password, old password differing from the stored one, empty new password, empty
        // confirmation, either entry over 15 characters, then new differing from confirmation. For
        // example, a 16-character new password is rejected even when both entries match, while 15
        // characters passes.
        switch (v.getId()) {
        case R.id.prefPasswordButtonOk:
            String oldPwd = oldPasswordField.getText().toString();
            String newPwd = newPasswordField.getText().toString();
            String retypedPwd = confirmPasswordField.getText().toString();
            boolean changeResult = false;
            if(TextUtils.isEmpty(oldPwd)) {
                Toast.makeText(ChangePasswordActivity.this, R.string.error_enter_oldpassword, Toast.LENGTH_LONG).show();
            }
            else if(!getStoredPassword().equals(oldPwd)) {
                Toast.makeText(ChangePasswordActivity.this, R.string.password_donot_match, Toast.LENGTH_LONG).show();
            }
            else if (TextUtils.isEmpty(newPwd)) {
                Toast.makeText(ChangePasswordActivity.this, R.string.error_invalid_newpassword, Toast.LENGTH_LONG).show();
            }else if(TextUtils.isEmpty(retypedPwd)){
                Toast.makeText(ChangePasswordActivity.this, R.string.error_invalid_confirmpassword, Toast.LENGTH_LONG).show();

            } else if (newPwd.length() > 15 || retypedPwd.length() > 15) {
                Toast.makeText(ChangePasswordActivity.this, R.string.password_lenght_error, Toast.LENGTH_LONG).show();

            }else if (!newPwd.equals(retypedPwd)) {
                Toast.makeText(ChangePasswordActivity.this, R.string.error_password_dotmatch, Toast.LENGTH_LONG).show();

            }
            else {
                changeResult = changePassword(oldPwd, newPwd);
                // The screen closes whether or not changePassword succeeded; after a failed check
                // above it stays open so the fields can be corrected.
                finish();
            }

            Log.i(logTag, "password change : " + (changeResult ? "successful" : "failed"));
            break;
        case R.id.prefPasswordButtonCancle:
            finish();
            break;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        passwordStore = new DatabaseManager(this);
        passwordStore.open();

        setTitle(getString(R.string.pref_password_title));
        // Unless the screen_timeout setting is true (default false), the window is kept awake
        // while this screen is shown.
        boolean allowScreenTimeout = AppUtils.getBooleanSetting(getApplicationContext(), "screen_timeout", false);
        if (!allowScreenTimeout){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        cancelButton = findViewById(R.id.prefPasswordButtonCancle);
        okButton = findViewById(R.id.prefPasswordButtonOk);

        oldPasswordField = findViewById(R.id.pref_EditText_Oldpassword);
        newPasswordField = findViewById(R.id.pref_EditText_Newpassword);
        confirmPasswordField = findViewById(R.id.pref_EditText_Confirmpassword);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // A stored primary color of 0 is treated as unset, so both buttons fall back to the fixed
        // default color.
        int color = AppUtils.getIntSetting(getApplicationContext(), "strPrimaryColor", 0);
        if (color != 0) {
            cancelButton.setBackgroundColor(color);
            okButton.setBackgroundColor(color);
        } else {

            cancelButton.setBackgroundColor(Color.parseColor("#125688"));
            okButton.setBackgroundColor(Color.parseColor("#125688"));
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        passwordStore.close();

    }

    @Override
    protected void onResume() {
        super.onResume();
        passwordStore.open();
        // Settings sync is initialised again with this activity each time it comes back to the
        // foreground.
        FirebaseSettingsSync.getInstance().init(this);
    }



}
