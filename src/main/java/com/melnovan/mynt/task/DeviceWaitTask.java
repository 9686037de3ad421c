/*
 * Sends battery reads to one device up to maxAttempts times and stores every matching battery
 * event from the event bus in BatteryDao. When the attempts run out, it unsubscribes and asks
 * BatteryPresenter to estimate the level. The run thread and the event-bus callback share
 * resultReceived under lock, and the callback wakes the wait early. A reply does not end the loop;
 * only the attempt count does.
 */
package com.melnovan.mynt.task;

import android.text.TextUtils;

import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.api.model.Device;
import com.melnovan.mynt.event.DeviceEvent;
import com.melnovan.mynt.event.EventBus;
import com.melnovan.mynt.manager.DeviceManager;
import com.melnovan.mynt.persistence.db.dao.BatteryDao;
import com.melnovan.mynt.presenter.BatteryPresenter;

import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * Task to wait for device send battery result.
 */
public class DeviceWaitTask extends ThreadTask {

    private static final String TAG = DeviceWaitTask.class.getSimpleName();

    private final String deviceId;
    /**
     * Number of reads sent. With 3, reads go out on attempts 1, 2 and 3, and the loop ends when
     * attempts reaches 4. A value of 1 or less still sends one read.
     */
    private final int maxAttempts;

    /**
     * The monitor shared by run and onResultReceived for resultReceived and the wake-up.
     */
    private Object lock = new Object();

    /**
     * Set when a result for the current read has arrived. Guarded by lock.
     */
    private boolean resultReceived;

    private Subscription subscription;

    /**
     * Starts at 1 so that the first pass subscribes; it rises after every wait.
     */
    private int attempts = 1;

    public DeviceWaitTask(String deviceId, int maxAttempts) {
        this.deviceId = deviceId;
        this.maxAttempts = maxAttempts;
    }

    @Override
    public void run() {
        for (;;) {

            if (attempts == 1) {
                // Subscribes before the first read so that a reply to that read can be seen.
                subscribeEvent();
            }

            synchronized (lock) {
                // Cleared before each read, so an earlier reply cannot skip this round's wait.
                resultReceived = false;
            }

            DeviceManager.getInstance().readBattery(deviceId);

            try {
                synchronized (lock) {
                    // Resumes when onResultReceived notifies, after 3 s without a reply, or on
                    // interrupt. An interrupt is logged and counts as a finished attempt.
                    if (!resultReceived) {
                        lock.wait(3000L);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Counts up whether or not a reply came in.
            attempts++;

            if (attempts > maxAttempts) {
                // Give up waiting and estimate the battery level instead.
                unsubscribeEvent();

                BatteryPresenter presenter = new BatteryPresenter(MyntApplication.getInstance());
                presenter.estimateBattery(deviceId);

                break;
            } else {
                try {
                    // The pause between attempts, so a non-final round takes up to about 6 s.
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void subscribeEvent() {
        subscription = EventBus.getInstance().toObservable(DeviceEvent.class)
                .subscribeOn(Schedulers.io())
                .subscribe(event -> {

                    // Handles only type 21 events whose first argument is a Device with this
                    // serial; the second argument is taken as the battery value.
                    if (event.type == 21) {

                        Device device = (Device) event.args[0];

                        if (TextUtils.equals(deviceId, device.serial)) {
                            int battery = (Integer) event.args[1];
                            onResultReceived(battery);
                        }

                    }
                });
    }

    private void unsubscribeEvent() {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    /**
     * Runs on the subscriber's thread. It stores the value first, then sets the flag and wakes run
     * under lock.
     */
    private void onResultReceived(int battery) {
        BatteryDao dao = new BatteryDao();
        dao.recordNow(deviceId, battery);

        synchronized (lock) {
            resultReceived = true;
            lock.notifyAll();
        }
    }

}
