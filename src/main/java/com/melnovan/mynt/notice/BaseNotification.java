/*
 * Base for the app's notifications. It takes the application context and NotificationManager at
 * construction and offers helpers to post, cancel, or run a service in the foreground with a
 * notification. It also builds PendingIntents that open an activity.
 */
package com.melnovan.mynt.notice;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.uix.activity.MainActivity;

public abstract class BaseNotification {

    protected Context context;
    protected NotificationManager notificationManager;

    public BaseNotification() {
        this.context = MyntApplication.getInstance();
        this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void notify(int id, android.app.Notification notification) {
        this.notificationManager.notify(id, notification);
    }

    public void startForeground(Service service, int id, android.app.Notification notification) {
        service.startForeground(id, notification);
    }

    public PendingIntent getMainIntent() {
        return getMainIntentWithAction(null);
    }

    public PendingIntent getMainIntentWithAction(String action) {
        Class<?> cls = MainActivity.class;
        return createIntent(cls, action);
    }

    public PendingIntent createIntent(Class<?> activityCls, String action) {
        Intent intent = new Intent(this.context, activityCls);
        // SINGLE_TOP with CLEAR_TOP brings an existing instance of the activity to the front and
        // clears the activities above it, rather than stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // With a null action, as from getMainIntent, the intent carries only the component.
        if (action != null) {
            intent.setAction(action);
        }

        // Request code 0 and FLAG_UPDATE_CURRENT make intents that differ only in extras share one
        // PendingIntent.
        return PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public void cancel(int id) {
        this.notificationManager.cancel(id);
    }
}
