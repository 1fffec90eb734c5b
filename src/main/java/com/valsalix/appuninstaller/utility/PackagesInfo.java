package com.valsalix.appuninstaller.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Looks up installed applications by package name.
 */
public class PackagesInfo {
    private final PackageManager packageManager;

    public PackagesInfo(Context context) {
        packageManager = context.getPackageManager();
    }

    /**
     * Returns null when the package is not installed.
     */
    public ApplicationInfo getInfo(String packageName) {
        try {
            return packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
