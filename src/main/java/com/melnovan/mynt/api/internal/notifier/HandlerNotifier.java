/*
 * Delivers notifier events to registered callbacks on the main thread. The handler is bound to the
 * main Looper. Each event method either calls the CallbackRegistry at once, when async delivery is
 * off or the caller is already on the main thread, or packs its arguments into a Bundle and posts
 * a Message whose what is the event code. handleMessage then passes that Message to
 * dispatchMessage. keyStored is the one event with a return value: from a background thread it
 * posts code 501 and blocks on lock for up to one second until the registry's onMessage override
 * stores a result.
 */
package com.melnovan.mynt.api.internal.notifier;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melnovan.mynt.api.callback.DebugCallback;
import com.melnovan.mynt.api.callback.EventCallback;
import com.melnovan.mynt.api.callback.FoundCallback;
import com.melnovan.mynt.api.callback.GpsCallback;
import com.melnovan.mynt.api.callback.KeyCallback;
import com.melnovan.mynt.api.callback.PairCallback;
import com.melnovan.mynt.api.callback.StateCallback;
import com.melnovan.mynt.api.event.ActionEvent;
import com.melnovan.mynt.api.event.ClickEvent;
import com.melnovan.mynt.api.internal.MyntCallbacks;
import com.melnovan.mynt.api.model.Device;

public class HandlerNotifier extends Handler implements KeyCallback, INotifier {

    /**
     * Anonymous registry whose onMessage override is the reply path for keyStored: under lock it
     * records the string, sets keyAnswered and wakes the waiting thread.
     */
    private MyntCallbacks.CallbackRegistry dispatcher = new MyntCallbacks.CallbackRegistry() {
        @Override
        protected void onMessage(String message) {
            synchronized (lock) {
                lastKeyResult = message;
                keyAnswered = true;
                lock.notifyAll();
            }
        }
    };

    /**
     * Reply slot for keyStored; these fields are read and written only while holding lock.
     */
    private String lastKeyResult;
    private boolean keyAnswered;

    /**
     * True by default, unlike BroadcastNotifier's flag; when false, every event runs on the
     * calling thread.
     */
    private boolean asyncEnabled = true;
    /**
     * Monitor for the keyStored wait; final, so both the waiting and replying sides synchronize on
     * the same object.
     */
    private final Object lock = new Object();

    public HandlerNotifier() {
        // Binding to the main Looper makes handleMessage, and so every posted event, run on the
        // main thread.
        super(Looper.getMainLooper());
    }

    public void addCallback(StateCallback stateCallback) {
        dispatcher.addStateCallback(stateCallback);
    }

    public void addCallback(FoundCallback foundCallback) {
        dispatcher.addFoundCallback(foundCallback);
    }

    public void addCallback(PairCallback pairCallback) {
        dispatcher.addPairCallback(pairCallback);
    }

    public void addCallback(EventCallback eventCallback) {
        dispatcher.addEventCallback(eventCallback);
    }

    /**
     * Key, GPS and debug callbacks have one slot each, so adding one replaces the previous one.
     */
    public void addCallback(KeyCallback keyCallback) {
        // Forwards to the registry's set method rather than an add method, as the three
        // single-slot types all do.
        dispatcher.setKeyCallback(keyCallback);
    }

    public void addCallback(GpsCallback gpsCallback) {
        dispatcher.setGpsCallback(gpsCallback);
    }

    public void addCallback(DebugCallback debugCallback) {
        dispatcher.setDebugCallback(debugCallback);
    }

    public void removeCallback(StateCallback stateCallback) {
        dispatcher.removeStateCallback(stateCallback);
    }

    public void removeCallback(FoundCallback foundCallback) {
        dispatcher.removeFoundCallback(foundCallback);
    }

    public void removeCallback(PairCallback pairCallback) {
        dispatcher.removePairCallback(pairCallback);
    }

    public void removeCallback(EventCallback eventCallback) {
        dispatcher.removeEventCallback(eventCallback);
    }

    /**
     * Forwards to the registry's set method, where addCallback for the same type uses the add
     * method.
     */
    public void replaceCallback(StateCallback stateCallback) {
        dispatcher.setStateCallback(stateCallback);
    }

    public void replaceCallback(FoundCallback foundCallback) {
        dispatcher.setFoundCallback(foundCallback);
    }

    public void replaceCallback(PairCallback pairCallback) {
        dispatcher.setPairCallback(pairCallback);
    }

    public void replaceCallback(EventCallback eventCallback) {
        dispatcher.setEventCallback(eventCallback);
    }

    public void setNotifyEnabled(boolean enabled) {
        this.asyncEnabled = enabled;
    }

    private boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Example: with async on, a call from a background thread posts a Message, while the same call
     * from the main thread runs the callbacks directly with no extra hop.
     */
    private boolean shouldDispatchAsync() {
        // 允许异步，且当前不在主线程
        return asyncEnabled && !isOnMainThread();
    }


    @Override
    public void bluetoothStateChanged(int state) {
        if (shouldDispatchAsync()) {
            Bundle bundle = new Bundle();
            bundle.putInt("OBJ1", state);
            // Uses the same codes and DEVICE/OBJ1/OBJ2 keys as BroadcastNotifier.
            postMessage(101, bundle);
        } else {
            dispatcher.notifyStateChanged(state);
        }
    }

    @Override
    public void foundFailed(int reason) {
        if (shouldDispatchAsync()) {
            Bundle bundle = new Bundle();
            bundle.putInt("OBJ1", reason);
            postMessage(201, bundle);
        } else {
            dispatcher.notifyFoundFailed(reason);
        }
    }

    @Override
    public void foundDevice(Device device, boolean isNewFound) {
        if (shouldDispatchAsync()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            bundle.putBoolean("OBJ1", isNewFound);
            postMessage(202, bundle);
        } else {
            dispatcher.notifyFoundDevice(device, isNewFound);
        }
    }

    @Override
    public void foundDeviceRemoved(Device device) {
        if (shouldDispatchAsync()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            postMessage(203, bundle);
        } else {
            dispatcher.notifyFoundDeviceRemoved(device);
        }
    }

    @Override
    public void pairConnectStart(Device device) {
        if (shouldDispatchAsync()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            postMessage(301, bundle);
        } else {
            dispatcher.notifyPairConnectStart(device);
        }
    }

    @Override
    public void pairConnectOver(Device device, int status, int newState) {
        if (shouldDispatchAsync()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            bundle.putInt("OBJ1", status);
            bundle.putInt("OBJ2", newState);
            postMessage(302, bundle);
        } else {
            dispatcher.notifyPairConnectOver(device, status, newState);
        }
    }

    @Override
    public void pairServicesDiscovered(Device device, boolean success) {
        if (shouldDispatchAsync()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            bundle.putBoolean("OBJ1", success);
            postMessage(303, bundle);
        } else {
            dispatcher.notifyPairServicesDiscovered(device, success);
        }
    }

    @Override
    public void pairServicesDiscoverTimeout(Device device) {
        if (shouldDispatchAsync()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            postMessage(304, bundle);
        } else {
            dispatcher.notifyPairServicesDiscoverTimeout(device);
        }
    }

    @Override
    public void pairBindOver(Device device) {
        if (shouldDispatchAsync()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            postMessage(305, bundle);
        } else {
            dispatcher.notifyPairBindOver(device);
        }
    }

    @Override
    public void pairDisconnect(Device device, boolean manual) {
        if (shouldDispatchAsync()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            bundle.putBoolean("OBJ1", manual);
            postMessage(306, bundle);
        } else {
            dispatcher.notifyPairDisconnect(device, manual);
        }
    }

    @Override
    public void pairDisconnectError(Device device, int stateOld, int stateNew) {
        if (shouldDispatchAsync()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            bundle.putInt("OBJ1", stateOld);
            bundle.putInt("OBJ2", stateNew);
            postMessage(307, bundle);
        } else {
            dispatcher.notifyPairDisconnectError(device, stateOld, stateNew);
        }
    }

    @Override
    public void eventFired(Device device, ClickEvent event) {
        if (shouldDispatchAsync()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            // The enum is posted by name() so it fits in a Bundle; the direct path passes the enum
            // itself.
            bundle.putString("OBJ1", event.name());
            postMessage(401, bundle);
        } else {
            dispatcher.notifyClickEvent(device, event);
        }
    }

    @Override
    public void eventFired(Device device, ActionEvent event) {
        if (shouldDispatchAsync()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            bundle.putString("OBJ1", event.name());
            postMessage(402, bundle);
        } else {
            dispatcher.notifyActionEvent(device, event);
        }
    }

    @Override
    public void eventInfoChanged(Device device, Device.Info info) {
        // Assigned before either path, so both the posted Parcelable and the direct call carry the
        // new info.
        device.info = info;

        if (shouldDispatchAsync()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            bundle.putParcelable("OBJ1", info);
            postMessage(403, bundle);
        } else {
            dispatcher.notifyEventInfoChanged(device, info);
        }
    }

    @Override
    public void eventActionChanged(Device device, Device.Action action) {
        // Assigned before either path, as with info in eventInfoChanged.
        device.action = action;

        if (shouldDispatchAsync()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            bundle.putParcelable("OBJ1", action);
            postMessage(404, bundle);
        } else {
            dispatcher.notifyEventActionChanged(device, action);
        }
    }

    @Override
    public void eventRssiChanged(Device device, int rssi) {
        if (shouldDispatchAsync()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            bundle.putInt("OBJ1", rssi);
            postMessage(405, bundle);
        } else {
            dispatcher.notifyEventRssiChanged(device, rssi);
        }
    }

    @Override
    public void eventBatteryChanged(Device device, int battery) {
        if (shouldDispatchAsync()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            bundle.putInt("OBJ1", battery);
            postMessage(406, bundle);
        } else {
            dispatcher.notifyEventBatteryChanged(device, battery);
        }
    }

    @Override
    public void eventHistoryBattery(Device device, int[] historyBattery, boolean fromMiniDevice) {
        if (shouldDispatchAsync()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            bundle.putIntArray("OBJ1", historyBattery);
            bundle.putBoolean("OBJ2", fromMiniDevice);
            // Code 408 here and 407 for eventAlarmChanged match the codes BroadcastNotifier sends.
            postMessage(408, bundle);
        } else {
            dispatcher.notifyEventHistoryBattery(device, historyBattery, fromMiniDevice);
        }
    }

    @Override
    public void eventAlarmChanged(Device device, boolean success) {
        if (shouldDispatchAsync()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            bundle.putBoolean("OBJ1", success);
            postMessage(407, bundle);
        } else {
            dispatcher.notifyEventAlarmChanged(device, success);
        }
    }

    /**
     * Returns null when no key callback is set, when the wait times out or is interrupted before a
     * reply, or when the reply itself is null.
     */
    @Override
    public String keyStored(Device device) {
        String deviceKey = null;

        if (dispatcher.keyCallback != null) {
            // Calls from the main thread never wait, because shouldDispatchAsync is false there;
            // waiting on the main thread would block the looper that must deliver the reply.
            if (shouldDispatchAsync()) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("DEVICE", device);
                // Wait up to one second for the main thread to deliver the key
                synchronized (lock) {
                    // Reset before posting, so a previous call's result is not returned if no
                    // reply arrives.
                    lastKeyResult = null;
                    keyAnswered = false;
                    // Posted while holding lock; onMessage must take lock to reply, so it can only
                    // run once wait releases the lock, and its notifyAll cannot come before the
                    // wait.
                    postMessage(501, bundle);
                    try {
                        long deadline = System.currentTimeMillis() + 1000;
                        long remaining = 1000;
                        // The loop guards against spurious wakeups and recomputes remaining from a
                        // fixed deadline; for example, woken after 300 ms with no answer, it waits
                        // another 700 ms.
                        while (!keyAnswered && remaining > 0) {
                            lock.wait(remaining);
                            remaining = deadline - System.currentTimeMillis();
                        }
                    } catch (InterruptedException e) {
                        // On interrupt, the wait ends early and whatever lastKeyResult holds,
                        // possibly null, is returned.
                        e.printStackTrace();
                    }
                    deviceKey = lastKeyResult;
                }
            } else {
                // On the main thread or with async off, the key callback runs synchronously and
                // its return value is used directly.
                deviceKey = dispatcher.keyCallback.keyStored(device);
            }
        }

        return deviceKey;
    }

    @Override
    public void keyPaired(Device device, String newKey) {
        // Without a key callback, keyPaired is dropped on both paths.
        if (dispatcher.keyCallback != null) {
            if (shouldDispatchAsync()) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("DEVICE", device);
                bundle.putString("OBJ1", newKey);
                postMessage(502, bundle);
            } else {
                dispatcher.keyCallback.keyPaired(device, newKey);
            }
        }
    }

    @Override
    public void gpsLocationRequest(Device device) {
        if (shouldDispatchAsync()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            postMessage(601, bundle);
        } else {
            dispatcher.requestGpsLocation(device);
        }
    }

    @Override
    public void debugLog(int level, String msg) {
        // Always synchronous, whatever the thread or the asyncEnabled setting.
        dispatcher.notifyDebugLog(level, msg);
    }

    @Override
    public void handleMessage(Message msg) {
        // Every posted code, 101 through 601, is decoded by the registry here on the main thread.
        dispatcher.dispatchMessage(msg);
    }

    private void postMessage(int code, Bundle data) {
        // obtainMessage takes a pooled Message with what set to the code, and setData attaches
        // this event's Bundle.
        Message msg = obtainMessage(code);
        msg.setData(data);
        sendMessage(msg);
    }
}
