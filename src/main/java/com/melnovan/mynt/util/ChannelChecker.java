/*
 * Reads the CHANNEL meta-data string from the app's manifest and routes to the matching
 * StoreChecker check: samsung, amazon, or the default check for any other value, including a
 * missing key. A failed lookup returns false, and so does a manifest with no meta-data, because
 * metaData is then null and the exception is caught.
 */
package com.melnovan.mynt.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.melnovan.common.store.StoreChecker;
import com.melnovan.mynt.MyntApplication;

public class ChannelChecker {

    public static boolean checkChannel(MyntApplication application) {
        String channel;
        try {
            ApplicationInfo info = application.getPackageManager().getApplicationInfo(application.getPackageName(),
                    PackageManager.GET_META_DATA);
            channel = info.metaData.getString("CHANNEL");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (TextUtils.equals(channel, "samsung")) {
            return StoreChecker.checkSamsungStore(application);
        } else if (TextUtils.equals(channel, "amazon")) {
            return StoreChecker.checkAmazonStore(application);
        } else {
            return StoreChecker.checkDefaultStore(application);
        }
    }
}
