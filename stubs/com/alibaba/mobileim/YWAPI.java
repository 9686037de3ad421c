// Stand-in for the Alibaba mobile IM SDK (com.alibaba.mobileim), which no public repository serves.
// Only the members the app calls; it keeps its state on the phone and talks to no server.
package com.alibaba.mobileim;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

/** Entry point: the app key given at init, and one IM kit per user. */
public class YWAPI {

    private static Application sApplication;
    private static String sAppKey;
    private static final Map<String, YWIMKit> sKits = new HashMap<>();

    public static void init(Application application, String appKey) {
        sApplication = application;
        sAppKey = appKey;
    }

    static Application getApplication() {
        return sApplication;
    }

    static String getAppKey() {
        return sAppKey;
    }

    public static synchronized YWIMKit getIMKitInstance(String userId, String appKey) {
        String key = userId + "|" + appKey;
        YWIMKit kit = sKits.get(key);
        if (kit == null) {
            kit = new YWIMKit(userId, appKey);
            sKits.put(key, kit);
        }
        return kit;
    }
}
