// Stand-in for the Alibaba mobile IM SDK (com.alibaba.mobileim), which no public repository serves.
// Only the members the app calls; it keeps its state on the phone and talks to no server.
package com.alibaba.mobileim;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.EServiceContact;

/** One user's IM session. */
public class YWIMKit {

    /** Action of the chat page intent; the contact travels in the extras. */
    public static final String ACTION_CHATTING = "com.alibaba.mobileim.action.CHATTING";
    public static final String EXTRA_USER_ID = "userId";
    public static final String EXTRA_CONTACT_ID = "contactId";
    public static final String EXTRA_GROUP_ID = "groupId";

    private final String mUserId;
    private final String mAppKey;
    private boolean mLoggedIn;
    private final IYWLoginService mLoginService = new IYWLoginService() {
        @Override
        public void login(YWLoginParam param, IWxCallback callback) {
            Handler handler = new Handler(Looper.getMainLooper());
            // The SDK must be initialised, and a kit signs in only its own user.
            if (YWAPI.getApplication() == null) {
                handler.post(() -> callback.onError(-1, "YWAPI not initialised"));
            } else if (param == null || !mUserId.equals(param.getUserId()) || param.getPassword() == null) {
                handler.post(() -> callback.onError(-2, "login param does not match " + mUserId));
            } else {
                mLoggedIn = true;
                handler.post(() -> callback.onSuccess(mUserId));
            }
        }
    };

    YWIMKit(String userId, String appKey) {
        mUserId = userId;
        mAppKey = appKey;
    }

    public IYWLoginService getLoginService() {
        return mLoginService;
    }

    public String getUserId() {
        return mUserId;
    }

    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    public Intent getChattingActivityIntent(EServiceContact contact) {
        Intent intent = new Intent(ACTION_CHATTING);
        intent.putExtra(EXTRA_USER_ID, mUserId);
        intent.putExtra(EXTRA_CONTACT_ID, contact.getUserId());
        intent.putExtra(EXTRA_GROUP_ID, contact.getGroupId());
        if (YWAPI.getApplication() != null) {
            intent.setPackage(YWAPI.getApplication().getPackageName());
        }
        return intent;
    }

    public interface IYWLoginService {
        void login(YWLoginParam param, IWxCallback callback);
    }
}
