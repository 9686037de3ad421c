/*
 * Polls the signal strength of each device on a fixed period while that device is connected. A
 * device state event of type 1002 starts a java.util.Timer for its serial number, and type 1003
 * cancels it. The rssiTimers map holds at most one timer per serial number. readRssiEnabled is
 * checked on every tick, so turning it off pauses the reads without cancelling any timers.
 */
package com.melnovan.mynt.processor;

import com.melnovan.mynt.api.MyntManager;
import com.melnovan.mynt.event.DeviceStateEvent;
import com.melnovan.mynt.event.EventBus;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RssiPollProcessor {
    /**
     * After the first read at 1000 ms, reads repeat every 2000 ms. Example: a start at t=0 reads
     * at 1000, 3000, 5000 and so on.
     */
    private static final long RSSI_PERIOD_MS = 2000;

    private boolean readRssiEnabled = true;
    private MyntManager deviceApi;
    private HashMap<String, Timer> rssiTimers;

    public RssiPollProcessor(MyntManager deviceApi) {
        this.deviceApi = deviceApi;
        rssiTimers = new HashMap<>();
    }

    public void setReadRssiEnabled(boolean readRssiEnabled) {
        this.readRssiEnabled = readRssiEnabled;
    }

    public void subscribeDeviceEvents() {
        EventBus.getInstance().toObservable(DeviceStateEvent.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    switch (event.type) {
                        case 1002:
                            startRssiTimer(event.sn);
                            break;
                        case 1003:
                            stopRssiTimer(event.sn);
                            break;
                        default:
                            break;
                    }
                });
    }

    private void startRssiTimer(String deviceSn) {
        // Cancels any existing timer for this serial number first, so a repeated 1002 event never
        // leaves two timers polling the same device.
        stopRssiTimer(deviceSn);
        Timer timer = new Timer();
        timer.schedule(new RssiPollTask(deviceSn), 1000, RSSI_PERIOD_MS);
        rssiTimers.put(deviceSn, timer);
    }

    private void stopRssiTimer(String deviceSn) {
        // remove returns null when there is no timer, so stopping a device that was never started
        // is a no-op.
        Timer timer = rssiTimers.remove(deviceSn);
        if (timer != null) timer.cancel();
    }

    /**
     * Runs on the Timer's own background thread, not the main thread the event subscription uses.
     */
    private class RssiPollTask extends TimerTask {
        private String deviceSn;

        public RssiPollTask(String deviceSn) {
            this.deviceSn = deviceSn;
        }

        @Override
        public void run() {
            if (deviceSn != null && readRssiEnabled) {
                deviceApi.readRssi(deviceSn);
            }
        }
    }

}
