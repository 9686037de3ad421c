// Stand-in for the Alibaba mobile IM SDK (com.alibaba.mobileim), which no public repository serves.
// Only the members the app calls; it keeps its state on the phone and talks to no server.
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.channel.event.IWxCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A conversation with one contact; sent messages are kept in order. */
public class YWConversation {

    private final String mConversationId;
    private final List<YWMessage> mMessages = new ArrayList<>();
    private final IYWMessageSender mSender = new IYWMessageSender() {
        @Override
        public void sendMessage(YWMessage message, long timeout, IWxCallback callback) {
            message.mTime = System.currentTimeMillis();
            synchronized (mMessages) {
                mMessages.add(message);
            }
            if (callback != null) {
                callback.onSuccess(message);
            }
        }
    };

    public YWConversation(String conversationId) {
        mConversationId = conversationId;
    }

    public String getConversationId() {
        return mConversationId;
    }

    public IYWMessageSender getMessageSender() {
        return mSender;
    }

    public List<YWMessage> getMessages() {
        synchronized (mMessages) {
            return Collections.unmodifiableList(new ArrayList<>(mMessages));
        }
    }

    public interface IYWMessageSender {
        void sendMessage(YWMessage message, long timeout, IWxCallback callback);
    }
}
