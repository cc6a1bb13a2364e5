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

/**
 * Prompt dialog offering sign-up or skip. promptEnabled is static, so it is shared by every
 * instance: constructing one sets it true, and either button clears it.
 */
public class CustomDialogClass extends Dialog implements android.view.View.OnClickListener {

    public Activity activity;
    Button signupButton, skipButton;
    public static boolean promptEnabled;

    public CustomDialogClass(Activity a) {
        super(a);
        this.activity = a;
        promptEnabled = true;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_signup:
                Intent inte = new Intent(activity,SignUpForFreeActivity.class);
                activity.startActivity(inte);
                // Cleared before dismiss so callers that check promptEnabled see the prompt as
                // answered once the dialog closes.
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
        // Window features must be requested before the content view is set, so this has to run
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_dialog);
        skipButton = (Button) findViewById(R.id.btn_skip);
        signupButton = (Button) findViewById(R.id.btn_signup);

        skipButton.setOnClickListener(this);
        signupButton.setOnClickListener(this);

        // A stored color of 0 counts as "not set", so a fully transparent black can never be
        // chosen as the button color; the default blue is used instead.
        int intprimColor = AppUtils.getIntSetting(activity,"strPrimaryColor",0);
        if (intprimColor!=0) {
            signupButton.setBackgroundColor(intprimColor);
            skipButton.setBackgroundColor(intprimColor);
        } else {
            signupButton.setBackgroundColor(Color.parseColor("#125688"));
            skipButton.setBackgroundColor(Color.parseColor("#125688"));
        }
    }
}
