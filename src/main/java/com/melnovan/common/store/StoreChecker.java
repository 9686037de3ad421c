/*
 * Each method builds a store-specific deep link from the app's package name and hands it to
 * open(), which launches it from the application context and reports whether any app took it.
 */
package com.melnovan.common.store;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the app's page in a store app; false when no store app takes the link.
 */
public class StoreChecker {

    public static boolean checkSamsungStore(Application application) {
        return open(application, "samsungapps://ProductDetail/" + application.getPackageName());
    }

    public static boolean checkAmazonStore(Application application) {
        return open(application, "amzn://apps/android?p=" + application.getPackageName());
    }

    public static boolean checkDefaultStore(Application application) {
        return open(application, "market://details?id=" + application.getPackageName());
    }

    private static boolean open(Application application, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Needed because the activity is started from an Application rather than an Activity
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            application.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
