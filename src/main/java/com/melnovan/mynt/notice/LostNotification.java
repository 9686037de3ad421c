/*
 * Posts one notification per call to notifyLost, built from a custom layout that shows the
 * device's avatar and a localized tip with its name. Tapping it opens the main activity and
 * removes the notification. Each call takes the next id, so earlier notices stay in the tray
 * instead of being replaced.
 */
package com.melnovan.mynt.notice;

import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.melnovan.common.util.ImageUtils;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.util.AvatarLoader;

import java.io.File;

public class LostNotification extends BaseNotification {

    /**
     * Starts at 100 and grows by one per notifyLost on this instance. A new instance starts again
     * at 100.
     */
    private int nextNotificationId = 100;

    private void bindAvatar(RemoteViews views, DeviceState deviceState) {
        // With no device state, the status-bar icon is shown. With no picture, the device's
        // default image is used. Otherwise the code looks for a file named after the serial number
        // in the avatar directory and falls back to the default when that file is missing.
        if (deviceState == null) {
            views.setImageViewResource(R.id.lost_icon, R.drawable.status_bar_icon_24dp);
            return;
        }

        if (deviceState.getPic() == null || deviceState.getPic().equals("")) {
            bindDefaultIcon(views, deviceState);
            return;
        }

        String serial = deviceState.getSerialNumber();

        File avatar = new File(MyntApplication.getInstance().getDirAvatar(), serial);
        if (avatar.exists() && avatar.isFile()) {
            // The decoded file is turned into an icon-sized bitmap before it goes into the
            // RemoteViews.
            Bitmap tmp = ImageUtils.decodeFile(avatar);
            Bitmap bmp = ImageUtils.toIconBitmap(tmp);
            views.setImageViewBitmap(R.id.lost_icon, bmp);
        } else {
            bindDefaultIcon(views, deviceState);
        }
    }

    private void bindDefaultIcon(RemoteViews views, DeviceState deviceState) {
        int iconRes = AvatarLoader.getDefaultImageRes(deviceState);
        views.setImageViewResource(R.id.lost_icon, iconRes);
    }

    public android.app.Notification buildNotification(DeviceState deviceState) {
        RemoteViews views = new RemoteViews(this.context.getPackageName(), R.layout.notice_lost);
        this.bindAvatar(views, deviceState);
        // The device name is put into the localized lost tip, and it is also used as the ticker
        // text below.
        views.setTextViewText(R.id.lost_name, LanguageManager.getString(R.string.LOST_TIPS, deviceState.getName()));

        android.app.Notification.Builder builder = new android.app.Notification.Builder(this.context);
        builder.setContent(views)
                .setContentIntent(this.getMainIntent())
                .setWhen(System.currentTimeMillis())
                .setTicker(deviceState.getName())
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.status_bar_icon_24dp);

        return builder.build();
    }

    public int notifyLost(DeviceState deviceState) {
        int id = nextNotificationId++;
        this.notificationManager.notify(id, this.buildNotification(deviceState));
        return id;
    }
}
