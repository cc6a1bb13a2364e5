// Stand-in for the Samsung Knox SDK's MultiUserManager (part of Samsung devices, not served by any registry):
// records whether more users are allowed. Only the members the app calls.
package com.samsung.android.knox.multiuser;

public class MultiUserManager {
    private boolean multipleUsersAllowed = true;

    public boolean allowMultipleUsers(boolean allow) {
        multipleUsersAllowed = allow;
        return true;
    }

    public boolean multipleUsersAllowed() {
        return multipleUsersAllowed;
    }
}
