/*
 * Static helpers over the system WifiManager: reading its state and current connection, checking
 * connectivity through ProviderChecker, and returning the connected network's SSID without its
 * surrounding quotes.
 */
package com.melnovan.mynt.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.melnovan.common.util.ProviderChecker;

public class WifiUtils {

    public static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public static int getWifiState2(Context context) {
        WifiManager wifiManager = WifiUtils.getWifiManager(context);
        return wifiManager.getWifiState();
    }

    public static boolean isNetworkConnected(Context context) {
        return ProviderChecker.isNetworkConnected(context);
    }

    public static WifiInfo getWifiInfo(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        return wifiManager.getConnectionInfo();
    }

    /**
     * Returns "" for an empty SSID or one made only of quotes. A value of "Home" with its quotes
     * (six characters) gives begin 1 and end 5, so the result is Home. A lone quote gives begin 1
     * and end 0, so the result is "". An unquoted name comes back unchanged.
     */
    public static String getSsid(Context context) {
        WifiInfo wifiInfo = getWifiInfo(context);
        String ssid = wifiInfo.getSSID();
        if (TextUtils.isEmpty(ssid)) {
            return "";
        }

        // strip the surrounding quotes
        int begin = 0;
        int end = ssid.length();
        if (ssid.startsWith("\"")) {
            begin = 1;
        }
        if (ssid.endsWith("\"")) {
            end--;
        }
        if (begin >= end) {
            return "";
        }

        ssid = ssid.substring(begin, end);
        return ssid;
    }

}
