/*
 * Explains runtime permissions, requests whichever entries of SettingsActivity.requiredPermissions
 * are not yet granted, then hands off to PermissionInfoActivity. If nothing is missing at
 * creation, it forwards at once without showing its layout. Otherwise the accept button sends a
 * single request with code 4, and onRequestPermissionsResult forwards regardless of what the user
 * granted.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;

public class RunTimePermissionInfoActivity extends AppCompatActivity {

    Button acceptButton;
    /**
     * Guards against sending a second request while one is pending; cleared on click and set again
     * in onResume.
     */
    boolean canAskAgain = true;
    String logTag = "data";


    /**
     * Returns true when every required permission is already granted; otherwise it asks only for
     * the missing ones and returns false, and the answer arrives later in
     * onRequestPermissionsResult.
     */
    public boolean requestMissingPermissions() {
        String[] permissions = SettingsActivity.requiredPermissions;
        List<String> permissionsToRequest = new ArrayList<String>();

        for (String permission : permissions) {
            int result = ContextCompat.checkSelfPermission(getApplicationContext(), permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }

        if (!permissionsToRequest.isEmpty()) {
            // Request code 4 must match the case handled in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                    this,
                    permissionsToRequest.toArray((new String[permissionsToRequest.size()])),
                    4
            );
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar is hidden when present; if it is missing, the exception is caught and
        // printed so creation continues.
        try {
            getSupportActionBar().hide();
        }catch (Exception e) {
            e.printStackTrace();
        }

        List<String> missingPermissions = new ArrayList<String>();
        for (String permission : SettingsActivity.requiredPermissions) {
            int result = ContextCompat.checkSelfPermission(getApplicationContext(), permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }

        // With all permissions granted this screen is skipped; the return keeps setContentView
        // from running on a finishing activity.
        if (missingPermissions.isEmpty()) {
            Intent intent = new Intent(this, PermissionInfoActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_runtime_permission);
        acceptButton = findViewById(R.id.btn_accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (canAskAgain) {
                    canAskAgain = false;
                    requestMissingPermissions();
                }
            }


        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 4:
                Log.i(logTag, "asked permission : " + permissions.length + "," + "granted permission:" + grantResults.length);
                if (grantResults.length != permissions.length)
                    Log.i(logTag, "no permission granted, ask again");

                // The next screen opens whether the permissions were granted or denied.
                Intent intent = new Intent(this, PermissionInfoActivity.class);
                startActivity(intent);
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-arms the accept button once the system permission dialog has closed and the activity
        // resumes.
        canAskAgain = true;
        FirebaseSettingsSync.getInstance().init(this);
    }

}
