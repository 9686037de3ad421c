// Stand-in for the Alibaba mobile IM SDK (com.alibaba.mobileim), which no public repository serves.
// Only the members the app calls; it keeps its state on the phone and talks to no server.
package com.alibaba.mobileim.utility;

import com.alibaba.mobileim.channel.event.IWxCallback;

/** Customer-service tracking: the signed-in user and the extra info shown to the staff. */
public class YWTrackUtil {

    private static String sUserId;
    private static String sAppKey;
    private static String sExtraInfo;

    public static void init(String userId, String appKey, IWxCallback callback) {
        sUserId = userId;
        sAppKey = appKey;
        if (callback != null) {
            callback.onSuccess(userId);
        }
    }

    /** Needs init first. */
    public static void updateExtraInfo(String extraInfo, String extra, IWxCallback callback) {
        if (sUserId == null) {
            if (callback != null) {
                callback.onError(-1, "YWTrackUtil not initialised");
            }
            return;
        }
        sExtraInfo = extraInfo;
        if (callback != null) {
            callback.onSuccess(extraInfo);
        }
    }

    public static String getExtraInfo() {
        return sExtraInfo;
    }
}
