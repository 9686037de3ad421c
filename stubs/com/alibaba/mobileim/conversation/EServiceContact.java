// Stand-in for the Alibaba mobile IM SDK (com.alibaba.mobileim), which no public repository serves.
// Only the members the app calls; it keeps its state on the phone and talks to no server.
package com.alibaba.mobileim.conversation;

/** A customer-service account and the staff group that answers it. */
public class EServiceContact {

    private final String mUserId;
    private final int mGroupId;

    public EServiceContact(String userId, int groupId) {
        mUserId = userId;
        mGroupId = groupId;
    }

    public String getUserId() {
        return mUserId;
    }

    public int getGroupId() {
        return mGroupId;
    }
}
