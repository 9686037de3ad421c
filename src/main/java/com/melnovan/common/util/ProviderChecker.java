/*
 * Checks network connectivity through Utils and whether the GPS and network location providers are
 * enabled in a given LocationManager.
 */
package com.melnovan.common.util;

import android.content.Context;
import android.location.LocationManager;

import com.melnovan.mynt.api.util.Utils;

/**
 * Whether the network and the location providers can be used.
 */
public class ProviderChecker {

    public static boolean isNetworkConnected(Context context) {
        return Utils.isNetworkConnected(context);
    }

    /**
     * Same check as isNetworkConnected.
     */
    public static boolean isAvailable(Context context) {
        return Utils.isNetworkConnected(context);
    }

    public static boolean isGpsEnabled(LocationManager manager) {
        // A null manager counts as disabled instead of throwing.
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isNetworkEnabled(LocationManager manager) {
        return manager != null && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
