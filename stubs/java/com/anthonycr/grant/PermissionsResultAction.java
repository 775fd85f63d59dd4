// Stand-in for com.anthonycr.grant's PermissionsResultAction (the library is not served here).
package com.anthonycr.grant;

import android.content.pm.PackageManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Waits for the results of the permissions registered with it: onGranted once all are granted,
 * onDenied for each one denied.
 */
public abstract class PermissionsResultAction {

    private final Set<String> mPermissions = new HashSet<>(1);

    public abstract void onGranted();

    public abstract void onDenied(String permission);

    public final synchronized void registerPermissions(String[] perms) {
        Collections.addAll(mPermissions, perms);
    }

    /** Returns true when this action is done: all granted, or one denied. */
    public final synchronized boolean onResult(String permission, int result) {
        mPermissions.remove(permission);
        if (result != PackageManager.PERMISSION_GRANTED) {
            onDenied(permission);
            return true;
        }
        if (mPermissions.isEmpty()) {
            onGranted();
            return true;
        }
        return false;
    }
}
