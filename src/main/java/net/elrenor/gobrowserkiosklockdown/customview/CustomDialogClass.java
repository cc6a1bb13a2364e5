/*
 * Shows a title-less dialog with two buttons over the given activity. The sign-up button opens
 * SignUpForFreeActivity, and the skip button only closes the dialog. The static promptEnabled flag
 * is set to true when a dialog is built and cleared by either button, so other code can read it
 * after the dialog closes. Both buttons get the stored primary color or a fixed fallback color.
 */
package net.elrenor.gobrowserkiosklockdown.customview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import net.elrenor.gobrowserkiosklockdown.R;
import net.elrenor.gobrowserkiosklockdown.SignUpForFreeActivity;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;

public class CustomDialogClass extends Dialog implements android.view.View.OnClickListener {

    public Activity activity;
    Button signupButton, skipButton;
    /**
     * This is static, so it is shared across all instances, and every constructor call resets it
     * to true even if an earlier dialog cleared it.
     */
    public static boolean promptEnabled;

    public CustomDialogClass(Activity activity) {
        super(activity);
        this.activity = activity;
        promptEnabled = true;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_signup:
                Intent intent = new Intent(activity,SignUpForFreeActivity.class);
                activity.startActivity(intent);
                // The flag is cleared before dismiss on both button paths, so any code reacting to
                // the dismissal already sees false.
                promptEnabled = false;
                dismiss();
                break;
            case R.id.btn_skip:
                promptEnabled = false;
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Title removal must be requested before setContentView adds content, or the window
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_dialog);
        skipButton = findViewById(R.id.btn_skip);
        signupButton = findViewById(R.id.btn_signup);

        skipButton.setOnClickListener(this);
        signupButton.setOnClickListener(this);

        // A stored value of 0 counts as unset, so a saved color whose integer is 0 (transparent
        // black) also falls back to the fixed color.
        int primaryColor = AppUtils.getIntSetting(activity,"strPrimaryColor",0);
        if (primaryColor!=0) {
            signupButton.setBackgroundColor(primaryColor);
            skipButton.setBackgroundColor(primaryColor);
        } else {
            signupButton.setBackgroundColor(Color.parseColor("#125688"));
            skipButton.setBackgroundColor(Color.parseColor("#125688"));
        }
    }
}
