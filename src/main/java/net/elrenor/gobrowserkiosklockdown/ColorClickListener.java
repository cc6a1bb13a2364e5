package net.elrenor.gobrowserkiosklockdown;

import android.view.View;

/**
 * Color icons dialog interface
 */
public interface ColorClickListener {
    /**
     * Receives the clicked view and its color int.
     */
    void onColorClick(View v, int color);
}
