/*
 * Static helpers over the package manager: opening this app's store page, checking whether a
 * package is installed, and telling user-installed apps from system ones.
 */
package com.valsalix.appuninstaller.utility;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class Utility {
    /**
     * Opens this app's page in the store.
     */
    public static void rateApp(Context context) {
        // The market scheme needs a store app to handle it; with none, startActivity throws
        // ActivityNotFoundException.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        // A package counts as installed exactly when this lookup does not throw; flags 0 asks for
        // no extra data.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * False for system apps and for packages with no ApplicationInfo.
     */
    public static boolean isThirdPartyPackage(PackageInfo packageInfo) {
        // FLAG_SYSTEM is one bit of flags; the masked value is zero only when that bit is clear.
        return packageInfo.applicationInfo != null
                && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
    }
}
