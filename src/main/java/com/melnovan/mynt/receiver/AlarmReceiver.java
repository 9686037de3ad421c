package com.melnovan.mynt.receiver;

import android.content.Context;
import android.content.Intent;

import com.melnovan.mynt.media.AlarmController;

/**
 * Stops the reminder ringing when the alarm notification is tapped.
 */
public class AlarmReceiver extends BaseReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.melnovan.mynt.action.ALARM_LONG_PRESS_STOP".equals(intent.getAction())) {
            AlarmController.getInstance().setReminding(false);
        }
    }
}
