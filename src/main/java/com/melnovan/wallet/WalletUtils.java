/*
 * Process-wide wallet settings plus shortcuts to WalletStorage. The static flags pick the server
 * host that each new WalletApi reads in its constructor. The save, get and clear methods each open
 * a WalletStorage on the given Context.
 */
package com.melnovan.wallet;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melnovan.wallet.storage.WalletStorage;

public class WalletUtils {

    public static boolean testNet = false;
    public static boolean offlineMode = false;
    // Null keeps the wallet host chosen by offlineMode; a run on this machine points it at the
    // stand-in here or through the system property.
    public static String baseUrl = System.getProperty("mynt.wallet.base_url");

    public static void setTestNet(boolean testNet) {
        WalletUtils.testNet = testNet;
    }

    public static void setOfflineMode(boolean offlineMode) {
        WalletUtils.offlineMode = offlineMode;
    }

    /**
     * Affects only WalletApi instances built afterwards, because each reads the URL once in its
     * constructor; an existing WalletPresenter keeps its old host.
     */
    public static void setBaseUrl(String baseUrl) {
        WalletUtils.baseUrl = baseUrl;
    }

    public static void saveWalletAddress(@NonNull Context context, String address) {
        // A null or empty address is ignored, leaving any stored address in place.
        if (!TextUtils.isEmpty(address)) {
            WalletStorage storage = new WalletStorage(context);
            storage.setWalletAddress(address);
        }
    }

    public static String getWalletAddress(@NonNull Context context) {
        WalletStorage storage = new WalletStorage(context);
        return storage.getWalletAddress();
    }

    public static void saveUserCredentials(@NonNull Context context, String userId, String userToken) {
        WalletStorage storage = new WalletStorage(context);
        storage.setUserId(userId);
        storage.setUserToken(userToken);
    }

    public static void clearWallet(@NonNull Context context) {
        WalletStorage storage = new WalletStorage(context);
        storage.clear2();
    }

}
