// Stand-in for the Samsung Knox SDK's ApplicationPolicy (part of Samsung devices, not served by any registry):
// records the install and uninstall modes it is given. Only the members the app calls, and their getters.
package com.samsung.android.knox.application;

public class ApplicationPolicy {
    public static final int APPLICATION_INSTALLATION_MODE_DISALLOW = 0;
    public static final int APPLICATION_INSTALLATION_MODE_ALLOW = 1;
    public static final int APPLICATION_UNINSTALLATION_MODE_DISALLOW = 0;
    public static final int APPLICATION_UNINSTALLATION_MODE_ALLOW = 1;

    private int installationMode = APPLICATION_INSTALLATION_MODE_ALLOW;
    private int uninstallationMode = APPLICATION_UNINSTALLATION_MODE_ALLOW;

    public boolean setApplicationInstallationMode(int mode) {
        installationMode = mode;
        return true;
    }

    public int getApplicationInstallationMode() {
        return installationMode;
    }

    public boolean setApplicationUninstallationMode(int mode) {
        uninstallationMode = mode;
        return true;
    }

    public int getApplicationUninstallationMode() {
        return uninstallationMode;
    }
}
