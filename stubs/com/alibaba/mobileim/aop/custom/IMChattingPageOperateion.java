// Stand-in for the Alibaba mobile IM SDK (com.alibaba.mobileim), which no public repository serves.
// Only the members the app calls; it keeps its state on the phone and talks to no server.
package com.alibaba.mobileim.aop.custom;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.alibaba.mobileim.aop.Pointcut;
import com.alibaba.mobileim.aop.model.ReplyBarItem;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWMessage;

import java.util.List;

/** Actions of the chat page; each default keeps the SDK's own behaviour. */
public class IMChattingPageOperateion {

    private final Pointcut mPointcut;

    public IMChattingPageOperateion(Pointcut pointcut) {
        mPointcut = pointcut;
    }

    public String getCustomTimeString(Fragment fragment, YWConversation conversation, String time) {
        return time;
    }

    public List<ReplyBarItem> getCustomReplyBarItemList(Fragment fragment, YWConversation conversation,
                                                        List<ReplyBarItem> items) {
        return items;
    }

    /** Returns true when it added messages to sendList. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data, List<YWMessage> sendList) {
        return false;
    }
}
