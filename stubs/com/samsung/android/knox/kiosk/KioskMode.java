// Stand-in for the Samsung Knox SDK's KioskMode (part of Samsung devices, not served by any registry): records
// the blocked hardware keys and whether the status bar is hidden. Only the members the app calls, and a getter.
package com.samsung.android.knox.kiosk;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class KioskMode {
    private final Set<Integer> blockedHardwareKeys = new LinkedHashSet<>();
    private boolean statusBarHidden;

    /** Blocks (allow false) or unblocks (allow true) the given key codes; returns the key codes it handled. */
    public List<Integer> allowHardwareKeys(List<Integer> hwKeyId, boolean allow) {
        List<Integer> handled = new ArrayList<>();
        if (hwKeyId == null) return handled;
        for (Integer key : hwKeyId) {
            if (allow) blockedHardwareKeys.remove(key);
            else blockedHardwareKeys.add(key);
            handled.add(key);
        }
        return handled;
    }

    public List<Integer> getBlockedHardwareKeys() {
        return new ArrayList<>(blockedHardwareKeys);
    }

    public boolean hideStatusBar(boolean hide) {
        statusBarHidden = hide;
        return true;
    }

    public boolean isStatusBarHidden() {
        return statusBarHidden;
    }

    /** Clears the recent tasks list; the stand-in device keeps none. */
    public boolean wipeRecentTasks() {
        return true;
    }
}
