/*
 * Raises and clears lost-device alerts from device events on the event bus. A device passed to
 * trackDevice is watched; if it then goes offline, a delayed startLost is scheduled, and a third
 * event type cancels that schedule. startLost hands the device to the shared WifiStrategy.
 * WifiStrategy calls onFire either at once or later when it goes idle, and onFire posts a notice,
 * plays the alarm and tells DeviceManager. Notices go to system notifications through
 * NoticeCounter while no activity is attached, and to a popup while one is. notifiedDevices lets
 * the popup be refilled on attach.
 */
package com.melnovan.mynt.strategy;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;

import com.melnovan.common.Logger;
import com.melnovan.common.ui.adapter.SimpleRecyclerViewAdapter;
import com.melnovan.mynt.LossSettings;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.ble.OadUpdater;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.event.DeviceStateEvent;
import com.melnovan.mynt.event.EventBus;
import com.melnovan.mynt.manager.DeviceManager;
import com.melnovan.mynt.manager.DeviceRegistry;
import com.melnovan.mynt.media.AlarmController;
import com.melnovan.mynt.media.VibrationController;
import com.melnovan.mynt.notice.LostNotification;
import com.melnovan.mynt.notice.OvalToast;
import com.melnovan.mynt.persistence.PrefsManager;
import com.melnovan.mynt.persistence.prefs.SettingsPrefs;
import com.melnovan.mynt.uix.activity.device.DeviceMapActivity;
import com.melnovan.mynt.uix.base.BaseActivity;
import com.melnovan.mynt.uix.dlg.MyntPopWin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LostNotifier implements Strategy.OnFireListener {

    public static final String TAG = LostNotifier.class.getName();

    /**
     * Devices passed to trackDevice that have not gone offline since; onDeviceOffline acts only on
     * a device it can remove from here, so a device is handled at most once per tracking.
     */
    private HashSet<DeviceState> pendingDevices = new HashSet<>();
    /**
     * Devices whose lost state has started, whether or not WifiStrategy has fired them yet;
     * stopLost, clearAll and avatar clicks take devices out, and alerts stop once it is empty.
     */
    private HashSet<DeviceState> notifiedDevices = new HashSet<>();
    /**
     * Keeps the exact Runnable posted for each device, because Handler.removeCallbacks finds a
     * callback by identity and a new lambda would not match.
     */
    private HashMap<DeviceState, Runnable> pendingRunnables = new HashMap<>();
    /**
     * The constructor makes this object the strategy's fire listener; setOnFireListener keeps only
     * one listener, so a later call elsewhere would replace it.
     */
    private WifiStrategy wifiStrategy = WifiStrategy.getInstance();
    private DeviceRegistry deviceManager;
    /**
     * Where notices currently go: defaultNotice while detached, or the attached activity's
     * PopupNotice.
     */
    private NoticeImpl notice;
    /**
     * Kept for the whole lifetime, so system notifications posted before an activity attached can
     * still be cancelled by removeNotice and clearAll.
     */
    private NoticeCounter defaultNotice;
    private boolean activityAttached;
    private AlarmController soundPlayer;
    private VibrationController vibrator;
    private SettingsPrefs settings = PrefsManager.getInstance().getSettings();
    /**
     * Bound to the main looper, so delayed startLost calls run on the same thread as the event
     * handler and touch the sets from one thread.
     */
    protected Handler mainHandler;


    public LostNotifier(DeviceRegistry deviceManager) {
        this.deviceManager = deviceManager;
        defaultNotice = new NoticeCounter();
        // activityAttached is still false here, so this only points notice at defaultNotice and
        // skips the PopupNotice cast.
        detachActivity();

        Application app = MyntApplication.getInstance();
        soundPlayer = AlarmController.getInstance();
        vibrator = VibrationController.getInstance();
        mainHandler = new Handler(app.getMainLooper());
        wifiStrategy.setOnFireListener(this);
    }

    /**
     * Each call builds a new PopupNotice, and restoreNotices then puts devices that have already
     * fired into it.
     */
    public void attachActivity(Activity activity) {
        notice = new PopupNotice(activity);
        activityAttached = true;
        restoreNotices();
    }

    public void detachActivity() {
        // The cast holds because activityAttached is only set to true right after attachActivity
        // has stored a PopupNotice.
        if (activityAttached) {
            ((PopupNotice) notice).dismissPopup();
        }
        notice = defaultNotice;
        activityAttached = false;
    }

    public void listenEvents() {

        // Events are observed on the main thread, so the sets, the map and the handler posts are
        // all used from that thread.
        EventBus.getInstance().toObservable(DeviceStateEvent.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    DeviceState device;
                    // Devices are looked up by serial number; an event for an unknown serial is
                    // ignored in every case.
                    device = deviceManager.getDevice(event.sn);
                    switch (event.type) {
                        case 1002:
                            if (device != null) trackDevice(device);
                            break;

                        // No lost countdown starts while the device is still connecting or while
                        // OadUpdater reports an update for its address.
                        case 1003:
                            if (device != null &&
                                    !device.connecting &&
                                    !OadUpdater.isUpdatingAddress(device.getSerialNumber())) {
                                Logger.info(TAG, "DEVICE_OFFLINE:" + device.getSerialNumber());
                                onDeviceOffline(device);
                            }
                            break;

                        case 1004:
                            if (device != null) cancelPending(device);
                            break;

                        default:
                            break;
                    }
                });
    }

    private void trackDevice(@NonNull DeviceState device) {
        // Tracking a device also ends any lost state it is in, which removes its notice and sends
        // alarm false to DeviceManager.
        pendingDevices.add(device);
        stopLost(device);
    }

    private void onDeviceOffline(@NonNull DeviceState device) {
        // If the device was not tracked, for example after a second offline event with no
        // trackDevice in between, nothing happens.
        if (pendingDevices.remove(device)) {
            if (deviceManager.isSupportedModeOne(device)) {
                Runnable r = () -> startLost(device);
                pendingRunnables.put(device, r);
                // delay
                long delay = LossSettings.getSensitivityValue(device) * 1000;
                mainHandler.postDelayed(r, delay);
            } else {
                // Devices that fail the isSupportedModeOne check never enter the lost state; their
                // lost state is ended instead.
                stopLost(device);
            }
        }
    }

    private void cancelPending(@NonNull DeviceState device) {
        // The device is not put back into pendingDevices, so later offline events for it are
        // ignored until trackDevice runs again.
        Runnable r = pendingRunnables.remove(device);
        if (r != null) {
            mainHandler.removeCallbacks(r);
        }
    }

    private void addNotice(DeviceState device) {
        // No notice is added when there is no target, or when the device's alarm type value is 0.
        if (notice != null && LossSettings.getAlarmTypeValue(device) != 0) {
            notice.add(device);
        }
    }

    private void removeNotice(DeviceState device) {
        if (notice != null) {
            notice.remove(device);
            // While attached, notice is the popup, so any system notification posted for this
            // device before the attach is cancelled here as well.
            if (activityAttached) {
                defaultNotice.remove(device);
            }
        }
    }

    /**
     * 安全区域触发的回调
     */
    @Override
    public void onFire(DeviceState device) {
        // In silent mode nothing is shown or sounded. WifiStrategy has already dropped the device,
        // but it stays in notifiedDevices, so restoreNotices adds it to the popup on the next
        // attach.
        if (!settings.isSilentMode()) {
            addNotice(device);
            updateSound(device);
            notifyManager(device, true);
        }
    }

    private void startLost(DeviceState device) {
        // Set.add returns false for a device already in the lost state, so WifiStrategy never gets
        // the same device twice from here.
        if (notifiedDevices.add(device)) {
            // WifiStrategy fires onFire immediately unless the phone is on a known network; in
            // that case it holds the device until the strategy goes idle.
            wifiStrategy.addDevice(device);
        }
    }

    private void restoreNotices() {
        for (DeviceState device : notifiedDevices) {
            // Devices still held by WifiStrategy have not fired, so they get no notice now; they
            // reach the popup through onFire when they fire.
            if (!wifiStrategy.containsDevice(device)) {
                addNotice(device);
            }

        }
    }

    private void stopLost(DeviceState device) {
        // Only a device that was in the lost state gets its notice removed, alarm false sent and
        // strategy entry dropped.
        if (notifiedDevices.remove(device)) {
            removeNotice(device);
            notifyManager(device, false);
            wifiStrategy.removeDevice(device);
        }

        // This check runs even when the device was not lost, so tracking any device while nothing
        // is lost also stops a playing alarm.
        if (notifiedDevices.isEmpty()) {
            stopAlerts();
        }
    }


    /**
     * Ends the lost state for every device and stops sound and vibration; devices waiting in
     * WifiStrategy and scheduled runnables are not touched, so they can still fire later.
     */
    public void clearAll() {
        if (notice != null) notice.clear();
        // While attached, notice is the popup, whose clear does nothing, so system notifications
        // are cleared directly.
        if (activityAttached) defaultNotice.clear();
        notifiedDevices.clear();
        stopAlerts();
    }

    private void updateSound(DeviceState device) {
        soundPlayer.playAlarmForced(LossSettings.getAlarmTypeValue(device));
        // The alarm is always requested, but vibration is added only when the vibrate setting is
        // on and the device's alarm type value is above 0.
        if (settings.isVibratorAlarm() && LossSettings.getAlarmTypeValue(device) > 0) {
            vibrator.vibrate();
        }
    }

    private void stopAlerts() {
        soundPlayer.stopAlarmIfPlaying();
        vibrator.cancelVibration();
    }

    /**
     * isAlarm is true when a device fires and false when its lost state ends in stopLost.
     */
    private void notifyManager(DeviceState device, boolean isAlarm) {
        DeviceManager.getInstance().alarm(device, isAlarm);
    }

    /**
     * The notice target that LostNotifier switches between: system notifications in NoticeCounter
     * or the activity popup in PopupNotice.
     */
    interface NoticeImpl {
        void add(DeviceState device);

        void remove(DeviceState device);

        void clear();
    }

    /**
     * Posts one system notification per lost device and remembers the id LostNotification returns,
     * so the notice can later be cancelled.
     */
    class NoticeCounter implements NoticeImpl {
        private LostNotification noticeHelper;
        private HashMap<DeviceState, Integer> counts;

        public NoticeCounter() {
            noticeHelper = new LostNotification();
            counts = new HashMap<>();
        }

        @Override
        public void add(DeviceState device) {
            // The map stores notification ids keyed by device, even though it is named counts.
            Integer notiId = noticeHelper.notifyLost(device);
            counts.put(device, notiId);
        }

        @Override
        public void remove(DeviceState device) {
            // A device with no stored id gives null, and then nothing is cancelled.
            Integer count = counts.remove(device);
            if (count != null) {
                noticeHelper.cancel(count);
            }
        }

        @Override
        public void clear() {
            // Every stored notification is cancelled before the map is emptied.
            for (int id : counts.values()) {
                noticeHelper.cancel(id);
            }
            counts.clear();
        }

    }

    /**
     * Shows a single bottom popup with an avatar for each lost device; tapping an avatar silences
     * the alarm and opens the device map.
     */
    class PopupNotice implements SimpleRecyclerViewAdapter.OnItemViewClickListener,
            NoticeImpl {
        private Activity activity;
        private MyntPopWin popup;

        public PopupNotice(Activity activity) {
            this.activity = activity;
        }

        public void dismissPopup() {
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }
        }

        @Override
        public void add(DeviceState device) {
            // Creating the popup is posted to the decor view so it runs on the UI thread after the
            // view's queued work; the popup is then anchored at the bottom of that view.
            if (popup == null) {
                final View view = activity.getWindow().getDecorView();
                view.post(() -> showPopup(view, device));
            } else {
                popup.addAvatar(device);
            }
        }

        private void showPopup(View view, DeviceState device) {
            // Several add calls can queue showPopup before the first one runs; later runs find the
            // popup already built and only add their avatar.
            if (popup != null) {
                popup.addAvatar(device);
                return;
            }
            // No popup is built for an activity that is not a BaseActivity, so the device is not
            // shown on screen.
            if (activity instanceof BaseActivity) {
                List<DeviceState> devices = new ArrayList<>();
                devices.add(device);

                popup = new MyntPopWin((BaseActivity) activity)
                        .setIcon(R.drawable.dialog_foregt_60dp)
                        .setTitle(R.string.REMINDER)
                        .setMsg(R.string.LOST_LIST_TITLE)
                        .setAvatars(devices)
                        .setAvatarItemClickListener(this);

                // However the popup is dismissed, the reference is cleared and
                // LostNotifier.clearAll ends every lost state and stops the alerts.
                popup.setOnDismissListener(() -> {
                    popup = null;
                    clearAll();
                });

                popup.build().showAtBottom(view);
            }
        }


        @Override
        public void remove(DeviceState device) {
            // A remove that arrives before a queued showPopup has run finds no popup, so that
            // device still appears when the popup is built.
            if (popup != null) {
                popup.removeAvatar(device);
            }
        }

        @Override
        public void clear() {
            // Intentionally empty: the popup stays until it is dismissed
        }

        @Override
        public void onItemViewClick(View view, int position, Object tag) {
            // The tag is the DeviceState given to setAvatars, so the cast follows from how the
            // popup was filled.
            DeviceState device = (DeviceState) tag;
            if (device != null) {
                // Sound and vibration stop for all devices, and the popup closes before navigating
                // away.
                notifiedDevices.remove(device);
                stopAlerts();
                dismissPopup();

                double latitude = device.getLatitude();
                double longitude = device.getLongitude();
                // Latitude and longitude both exactly 0 are treated as no known location, so a
                // toast is shown instead of the map.
                if (latitude == 0d && longitude == 0d) {
                    OvalToast.showToastById(activity,
                            R.string.LOCATION_NO_TIPS, 1);
                } else {
                    // The map activity is started from the application context, which Android only
                    // allows with FLAG_ACTIVITY_NEW_TASK; the serial number is passed as the "sn"
                    // extra.
                    Intent intent = new Intent(MyntApplication.getInstance(),
                            DeviceMapActivity.class);
                    intent.putExtra("sn", device.getSerialNumber());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MyntApplication.getInstance().startActivity(intent);
                    // The transition animation is set on the current activity, right after the map
                    // activity has been started.
                    activity.overridePendingTransition(R.anim.activity_open_enter,
                            R.anim.activity_close_exit);
                }
            }
        }

    }

}
