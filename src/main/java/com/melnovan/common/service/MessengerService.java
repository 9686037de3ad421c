/*
 * A bound service that keeps a list of client Messengers and exchanges Messenger IPC messages with
 * them. A client joins with MSG_CLNT_REGISTER and leaves with MSG_CLNT_UNREGISTER, and each
 * request is answered on its replyTo by an overridable acknowledgement. All other codes go to
 * onClntMsgReceived. broadcastMessage sends one message to every registered client and drops any
 * client whose send fails.
 */
package com.melnovan.common.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

public class MessengerService extends Service {

    /**
     * 内置的客户端注册消息
     */
    public static final int MSG_CLNT_REGISTER = 1;

    /**
     * 内置的客户端注销注册
     */
    public static final int MSG_CLNT_UNREGISTER = 2;

    /**
     * 自定义消息的起始值
     */
    public static final int MSG_CUSTOM = 100;


    /**
     * The same Messenger registered twice is stored twice, and an unregister removes only its
     * first occurrence.
     */
    protected ArrayList<Messenger> mClients = new ArrayList<>();

    /**
     * The no-argument Handler uses the Looper of the thread that constructs the service, so client
     * messages are handled there one at a time.
     */
    final Messenger mMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CLNT_REGISTER:
                    mClients.add(msg.replyTo);
                    // The acknowledgement goes straight to msg.replyTo rather than through
                    // broadcastMessage, so only the client that just joined receives it.
                    sendMsg2Clnt(msg.replyTo, getMsgClntRegistered());
                    break;
                case MSG_CLNT_UNREGISTER:
                    mClients.remove(msg.replyTo);
                    sendMsg2Clnt(msg.replyTo, getMsgClntUnregistered());
                    break;
                // 处理客户端自定义的消息
                default:
                    onClntMsgReceived(msg);
                    break;
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        mClients.clear();
        super.onDestroy();
    }

    protected void onClntMsgReceived(Message msg) {

    }

    public void broadcastMessage(Message msg) {
        // The list is walked from back to front. If the send at i=2 fails and that client is
        // removed, i=1 and i=0 still point at clients not yet visited.
        for (int i = mClients.size() - 1; i >= 0; i--) {
            sendMsg2Clnt(mClients.get(i), msg);
        }
    }

    protected void sendMsg2Clnt(Messenger client, Message msg) {
        try {
            client.send(msg);
        } catch (RemoteException e) {
            // The client is dead. Remove it from the list; We are going through the list from back to front so this is safe to do inside the loop.
            mClients.remove(client);
        }
    }

    /*******************************************************
     * 在下面构造自定义消息,自己的消息编号从MSG_CUSTOM开始
     *******************************************************/

    protected Message getMsgClntRegistered() {
        return Message.obtain(null, MSG_CLNT_REGISTER);
    }

    protected Message getMsgClntUnregistered() {
        return Message.obtain(null, MSG_CLNT_UNREGISTER);
    }

}
