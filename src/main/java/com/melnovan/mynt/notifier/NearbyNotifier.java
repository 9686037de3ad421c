/*
 * Keeps a list of nearby devices waiting to be announced. Each newly added device is announced in
 * one of two ways: as a system notification when no activity is attached, or in a reminder popup
 * at the bottom of the attached activity. All methods share four pieces of state: the pending
 * list, the device-to-notification-id map, the attached activity and the popup. If devices are
 * still pending when an activity attaches, the popup reopens half a second later. Detaching closes
 * the popup, and dismissing the popup clears both the pending list and every posted notification.
 */
package com.melnovan.mynt.notifier;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.notice.MessageNotification;
import com.melnovan.mynt.uix.base.BaseActivity;
import com.melnovan.mynt.uix.dlg.MyntPopWin;
import com.melnovan.mynt.uix.dlg.MyntReminderPopWin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NearbyNotifier implements Notifier<DeviceState> {

  /**
   * Created on the first add and passed to the popup as its avatar list.
   */
  private List<DeviceState> pendingUsers;
  /**
   * Only devices announced through the system tray get an entry; devices first shown in the popup
   * have none.
   */
  private final Map<DeviceState, Integer> notificationIds = new HashMap<>();

  /**
   * Non-null only between attach and detach; addItem uses it to choose between the popup and a
   * system notification.
   */
  private Activity activity;
  private MyntPopWin popWin;

  @Override
  public void add(DeviceState deviceState) {
    addItem(deviceState);
  }

  @Override
  public void remove(DeviceState deviceState) {
    removeItem(deviceState);
  }

  @Override
  public void attach(Activity activity) {
    this.activity = activity;
    if (pendingUsers != null && !pendingUsers.isEmpty()) {
      Handler handler = new Handler(Looper.getMainLooper());
      // Runs on the main thread after 500 ms and builds the popup from the whole pending list.
      handler.postDelayed(() -> {
        showReminderPopup();
      }, 500);
    }
  }

  @Override
  public void detach() {
    this.activity = null;
    if (popWin != null) {
      popWin.dismiss();
      popWin = null;
    }
  }

  public void addItem(DeviceState deviceState) {
    if (pendingUsers == null) {
      pendingUsers = new ArrayList<>();
    }

    // A device that is already pending is ignored, so repeated adds post nothing new.
    if (!pendingUsers.contains(deviceState)) {
      pendingUsers.add(deviceState);
      if (activity == null) {
        notifySystem(deviceState);
      } else {
        showOrUpdatePopup(deviceState);
      }
    }
  }

  public void removeItem(DeviceState deviceState) {
    if (pendingUsers != null) {
      // The device's notification id is looked up and cancelled before the device leaves the
      // list.
      if (pendingUsers.contains(deviceState)) {
        NotificationManager notificationManager =
            (NotificationManager) MyntApplication.getInstance().getSystemService(Context.
                NOTIFICATION_SERVICE);
        // notification ids start at 1001, one per notified device
        Integer id = notificationIds.remove(deviceState);
        if (id != null) {
          notificationManager.cancel(id);
        }
      }

      // The device leaves the list even without a notification id, as happens for devices
      // announced in the popup.
      pendingUsers.remove(deviceState);
    }

    // The avatar is removed from an open popup even when the device was not pending.
    if (popWin != null) {
      popWin.removeAvatar(deviceState);
    }
  }

  @Override
  public void clear() {
    if (pendingUsers != null) {
      NotificationManager notificationManager =
          (NotificationManager) MyntApplication.getInstance().getSystemService(Context.
              NOTIFICATION_SERVICE);
      // Cancels every id held by a notified device.
      for (Integer id : notificationIds.values()) {
        notificationManager.cancel(id);
      }
      notificationIds.clear();

      pendingUsers.clear();
    }
  }

  private void notifySystem(DeviceState deviceState) {
    MessageNotification messageNotification = new MessageNotification();
    String title = LanguageManager.getString(R.string.DISCOVER_BYME_NOTIFY, deviceState.getName());
    // The device takes the lowest id from 1001 up that no other notified device holds; the first
    // device gets 1001.
    int id = 1001;
    // For example, with 1001 and 1003 held, 1001 is taken, so the loop stops at 1002.
    while (notificationIds.containsValue(id)) {
      id++;
    }
    notificationIds.put(deviceState, id);
    messageNotification.notify(id,
        messageNotification.buildNotification(title, messageNotification.getMainIntent()));
  }

  private void showOrUpdatePopup(DeviceState deviceState) {
    if (popWin == null) {
      showReminderPopup();
    } else {
      popWin.addAvatar(deviceState);
      popWin.setMsg(buildMessage());
    }
  }

  private void showReminderPopup() {
    // The attached activity must be a BaseActivity because it is cast here.
    popWin = new MyntReminderPopWin((BaseActivity) activity).setIcon(R.drawable
        .dialog_found_60dp)
        .setMsg(buildMessage())
        .setAvatars(this.pendingUsers);

    // Dropping the reference first lets the next add build a new popup; clear then removes all
    // pending devices and notifications.
    popWin.setOnDismissListener(() -> {
      popWin = null;
      clear();
    });

    popWin.build().showAtWindowBottom();
  }

  private String buildMessage() {
    String message = "";
    if (pendingUsers != null) {
      String name = "";
      int size = pendingUsers.size();
      // Names are joined with bare commas, so devices A and B give "A,B"; an empty list gives an
      // empty name, and a null list gives an empty message.
      for (int i = 0; i < size; i++) {
        if (i > 0) {
          name += ",";
        }

        name += pendingUsers.get(i).getName();
      }

      message = LanguageManager.getString(R.string.DISCOVER_BYME_NOTIFY, name);
    }
    return message;
  }

}
