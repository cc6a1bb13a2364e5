package net.elrenor.gobrowserkiosklockdown;

import android.app.Activity;

/**
 * Empty activity with no behaviour of its own.
 */
public class FakeHomeLauncherActivity extends Activity {
}
