/*
 * Turns sync-result broadcasts into calls on one registered listener. onReceive ignores any intent
 * whose action is not ACTION_SYNC_RESULT, and it does nothing while no listener is set. Otherwise
 * it reads the result-type extra and calls onSuccess or onError, then logs which one it called.
 */
package com.melnovan.mynt.cloud.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melnovan.common.Logger;

public class DeviceSyncReceiver extends BroadcastReceiver {

    private static final String TAG = DeviceSyncReceiver.class.getName();

    public static final String ACTION_SYNC_RESULT = "action_sync_result";
    public static final String EXTRA_ERROR_CODE = "arg_device_sync_errorcode";
    public static final String EXTRA_ERROR_MSG = "arg_device_sync_errormsg";
    public static final String EXTRA_RES_TYPE = "arg_device_sync_res_type";
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_ERROR = 2;

    /**
     * Holds a single listener: setting a new one replaces the old, and null turns reporting off.
     */
    private DeviceSyncListener listener;

    public void setListener(DeviceSyncListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (ACTION_SYNC_RESULT.equals(intent.getAction())) {
            if (listener != null) {
                // A missing type extra reads as 0, which matches neither case, so the broadcast is
                // dropped without a callback or a log line.
                int eType=intent.getExtras().getInt(EXTRA_RES_TYPE);
                switch (eType){
                    case RESULT_SUCCESS:
                        listener.onSuccess();
                        Logger.log(TAG,"device  receiver sync success");
                        break;
                    case RESULT_ERROR:
                        // The code arrives as an int and is passed on as text. The message can
                        // be null.
                        String errorcode=""+ intent.getExtras().getInt(EXTRA_ERROR_CODE);
                        String errormsg= intent.getExtras().getString(EXTRA_ERROR_MSG);
                        listener.onError(errorcode,errormsg);
                        Logger.log(TAG,"device  receiver sync error");
                        break;
                }

            }
        }

    }


    public interface DeviceSyncListener {

        void onSuccess();

        void onError(String errCode, String errMsg);
    }


}
