/*
 * Builds and posts an ongoing, fixed-id notification showing the alarm-cancel tip. Tapping it
 * sends a broadcast to AlarmReceiver rather than opening an activity.
 */
package com.melnovan.mynt.notice;

import android.app.PendingIntent;
import android.content.Intent;

import com.melnovan.mynt.R;
import com.melnovan.mynt.receiver.AlarmReceiver;

public class AlarmNotification extends MessageNotification {

    /**
     * The fixed id makes show replace, and dismiss cancel, the same single notification.
     */
    private int notificationId = 3;

    public android.app.Notification buildAlarmNotification() {
        return super.buildNotification(R.drawable.ic_launcher, R.string.ALARM_CANCEL_TIPS,
                R.drawable.status_bar_icon_24dp, true, true,
                this.createBroadcastIntent("com.melnovan.mynt.action.ALARM_LONG_PRESS_STOP"));
    }

    public PendingIntent createBroadcastIntent(String action) {
        Intent intent = new Intent(this.context, AlarmReceiver.class);
        intent.setAction(action);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per action.
        return PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public void show() {
        this.notificationManager.notify(this.notificationId, this.buildAlarmNotification());
    }

    public void dismiss() {
        this.cancel(this.notificationId);
    }
}
