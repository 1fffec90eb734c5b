/*
 * Wraps one installed application for the list, resolving its display label and launch intent
 * through the package manager only when first asked and caching each after a successful lookup.
 * The two static comparators order entries by that label for the sort options.
 */
package com.valsalix.appuninstaller.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.Comparator;

public class MainItemProperty {
    private String title;
    private PackageManager packageManager;
    private String packageName;
    private ApplicationInfo appInfo;
    private Intent launchIntent = null;

    public MainItemProperty(Context context, ApplicationInfo info) {
        title = null;
        packageManager = context.getApplicationContext().getPackageManager();
        this.packageName = info.packageName;
        appInfo = info;
    }

    public static Comparator<MainItemProperty> COMPARE_BY_TITLE_ASCENDING = new Comparator<MainItemProperty>() {
        @Override
        public int compare(MainItemProperty first, MainItemProperty second) {
            // String.compareTo is case-sensitive and compares UTF-16 code units, so "Zoom" sorts
            // before "apple".
            return first.getTitle().compareTo(second.getTitle());
        }
    };

    public static Comparator<MainItemProperty> COMPARE_BY_TITLE_DESCENDING = new Comparator<MainItemProperty>() {
        @Override
        public int compare(MainItemProperty first, MainItemProperty second) {
            return second.getTitle().compareTo(first.getTitle());
        }
    };

    public ApplicationInfo getAppinfo() {
        return appInfo;
    }

    public Intent getIntent() {
        if (launchIntent != null) {
            return launchIntent;
        }
        // A null result is not cached, so every call for an app without a launcher entry queries
        // the package manager again.
        launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            // cloneFilter keeps only action, data, type, component and categories, dropping the
            // returned intent's extras and flags before the one flag below is added.
            launchIntent = launchIntent.cloneFilter();
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            return launchIntent;
        }
        return null;
    }

    public String getPackageName() {
        return appInfo.packageName;
    }

    public String getTitle() {
        if (title == null) {
            title = appInfo.loadLabel(packageManager).toString();
        }
        return title;
    }
}
