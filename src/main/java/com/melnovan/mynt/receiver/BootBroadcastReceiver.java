/*
 * Starts the app manager whenever any broadcast reaches this receiver, without checking its
 * action, and logs that it did so.
 */
package com.melnovan.mynt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melnovan.common.Logger;
import com.melnovan.mynt.manager.AppManager;

public class BootBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = BootBroadcastReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        AppManager.getInstance().start();
        Logger.log(TAG, "BootBroadcastReceiver BLEManager startSearch");
    }

}
