/*
 * Activity that only runs the base onCreate; it sets no layout and adds no behaviour of its own.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class AdminDialogMessage extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
