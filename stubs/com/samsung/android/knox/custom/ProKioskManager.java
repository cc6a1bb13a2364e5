// Stand-in for the Samsung Knox Customization SDK's ProKioskManager (part of Samsung devices, not served by any
// registry): records the home activity package it is given (null clears it). Only the member the app calls,
// and its getter.
package com.samsung.android.knox.custom;

public class ProKioskManager {
    public static final int SUCCESS = 0;

    private String homeActivity;

    public int setHomeActivity(String packageName) {
        homeActivity = packageName;
        return SUCCESS;
    }

    public String getHomeActivity() {
        return homeActivity;
    }
}
