/*
 * Client-side helper that starts, binds and unbinds a service named by an Intent, and exchanges
 * Messenger messages with it. When the connection arrives, it wraps the binder in
 * serviceMessenger, notifies the callback, then registers itself with MSG_CLNT_REGISTER. Every
 * outgoing message carries replyMessenger as replyTo, so replies reach the callback's
 * onServMsgReceived. The bound flag makes repeated bind or unbind calls no-ops, and unbinding
 * sends MSG_CLNT_UNREGISTER before the connection is released.
 */
package com.melnovan.common.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * 说明 :  for service messenger function
 */
public class MessengerServiceBinder {

    private ServiceCallback callback;

    private Context context;
    private Intent serviceIntent;
    /**
     * Set as soon as bindService is requested, before onServiceConnected arrives; it guards both
     * bind and unbind.
     */
    private boolean bound = false;

    private Messenger serviceMessenger;
    private Messenger replyMessenger;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceMessenger = new Messenger(service);

            if (callback != null) {
                callback.onServConnected();
            }

            // Registration runs only after serviceMessenger is set, because sendMessage does
            // nothing while it is null.
            registerClient();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceMessenger = null;

            if (callback != null) {
                callback.onServDisconnected();
            }
        }
    };

    public MessengerServiceBinder(Context context, Intent intent, ServiceCallback callback) {
        this.context = context;
        this.serviceIntent = intent;
        setCallback(callback);

        // Replies arrive on the Looper of the thread that constructs this binder. Each one goes to
        // whichever callback is set at that moment.
        replyMessenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (MessengerServiceBinder.this.callback != null) {
                    MessengerServiceBinder.this.callback.onServMsgReceived(msg);
                }
            }
        });
    }

    public MessengerServiceBinder(Context context, Intent intent) {
        this(context, intent, null);
    }

    public void setCallback(ServiceCallback callback) {
        this.callback = callback;
    }

    public void sendMessage(Message msg) {
        // Before the connection or after a disconnect, the message is dropped without notice, and
        // a failed send is only printed.
        if (serviceMessenger != null) {
            try {
                // set replyTo messenger to receive reply messages from service
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void registerClient() {
        sendMessage(Message.obtain(null, MessengerService.MSG_CLNT_REGISTER));
    }

    private void unregisterClient() {
        sendMessage(Message.obtain(null, MessengerService.MSG_CLNT_UNREGISTER));
    }

    public void startService() {
        this.context.startService(serviceIntent);
    }

    public void bindService() {
        if (!bound) {
            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            bound = true;
        }
    }

    public void unbindService() {
        if (bound) {
            // Sent before unbindService, while the service messenger is still held, so the service
            // can remove this client from its list.
            unregisterClient();
            context.unbindService(serviceConnection);
            bound = false;
        }
    }

    public void stopService() {
        this.context.stopService(serviceIntent);
    }

    public interface ServiceCallback {
        void onServConnected();
        void onServDisconnected();
        void onServMsgReceived(Message msg);
    }
}
