/*
 * Lazily created process-wide singleton that reads the app's version name from PackageManager on
 * each call.
 */
package com.melnovan.common.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's own package information.
 */
public class AppInfo {

    private static AppInfo instance;

    private final Context context;

    private AppInfo(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Only the context passed on the first call is kept; later arguments are ignored.
     */
    public static synchronized AppInfo getInstance(Context context) {
        if (instance == null) {
            instance = new AppInfo(context);
        }
        return instance;
    }

    public String getVersionName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
