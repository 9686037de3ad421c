/*
 * Builds text notifications from a shared custom layout of one icon and one message. The overloads
 * form a chain: resource-id messages are resolved through LanguageManager into strings. The
 * two-argument forms fill in the launcher icon, the status-bar small icon, auto-cancel on and
 * ongoing off. Every path ends in the six-argument String version.
 */
package com.melnovan.mynt.notice;

import android.app.PendingIntent;
import android.widget.RemoteViews;

import com.melnovan.mynt.R;
import com.melnovan.mynt.manager.LanguageManager;

public class MessageNotification extends BaseNotification {

    public android.app.Notification buildNotification(int iconId,
                                                      String msg,
                                                      int smallIconId,
                                                      boolean autoCancel,
                                                      boolean ongoing,
                                                      PendingIntent contentIntent) {
        // The content is set with setContent, so the layout's icon and text take the place of the
        // platform's default title and text.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notice_message);
        views.setImageViewResource(R.id.icon, iconId);
        views.setTextViewText(R.id.text, msg);

        android.app.Notification.Builder builder = new android.app.Notification.Builder(context);
        // Timestamped at build time. autoCancel removes the notification when tapped, and ongoing
        // keeps the user from swiping it away.
        builder.setContent(views)
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(autoCancel)
                .setOngoing(ongoing)
                .setSmallIcon(smallIconId);

        return builder.build();
    }

    public android.app.Notification buildNotification(int iconId,
                                                      int msgId,
                                                      int smallIconId,
                                                      boolean autoCancel,
                                                      boolean ongoing,
                                                      PendingIntent contentIntent) {
        return this.buildNotification(iconId,
                LanguageManager.getString(msgId),
                smallIconId,
                autoCancel,
                ongoing,
                contentIntent);
    }

    public android.app.Notification buildNotification(String content, PendingIntent intent) {
        return this.buildNotification(R.drawable.ic_launcher,
                content,
                R.drawable.status_bar_icon_24dp,
                true,
                false,
                intent);
    }

    public android.app.Notification buildNotification(int contentId, PendingIntent intent) {
        return this.buildNotification(LanguageManager.getString(contentId), intent);
    }
}
