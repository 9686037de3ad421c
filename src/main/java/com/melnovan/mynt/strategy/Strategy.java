/*
 * Base class for a condition that holds devices and later hands them to one OnFireListener. A
 * device added while isTriggered() is false is removed and fired at once. While isTriggered() is
 * true, an added device waits in the list until setState moves to STATE_IDLE; the default onIdle
 * then fires and clears every waiting device. On each real state change, setState runs a subclass
 * hook and then notifies the state listeners.
 */
package com.melnovan.mynt.strategy;

import com.melnovan.mynt.device.DeviceState;

import java.util.ArrayList;
import java.util.List;

public abstract class Strategy {
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;

    /**
     * An ArrayList, so duplicates are allowed, and contains and remove compare by equals and act
     * on the first match.
     */
    private List<DeviceState> devices = new ArrayList<>();
    private List<OnStateChangeListener> stateListeners = new ArrayList<>();
    /**
     * Only one listener is kept; setting a new one replaces the old.
     */
    private OnFireListener fireListener;
    private int state = STATE_IDLE;

    public int getState() {
        return state;
    }

    public boolean isActive() {
        return state == STATE_ACTIVE;
    }

    public boolean isIdle() {
        return state == STATE_IDLE;
    }

    public boolean containsDevice(DeviceState device) {
        return devices.contains(device);
    }

    public void setOnFireListener(OnFireListener l) {
        this.fireListener = l;
    }

    public void addStateListener(OnStateChangeListener l) {
        stateListeners.add(l);
    }

    public void removeStateListener(OnStateChangeListener l) {
        stateListeners.remove(l);
    }

    protected void fireIfNeeded(DeviceState device) {
        // Fires only when the device was actually in the list, so a device removed earlier cannot
        // fire twice.
        boolean removed = removeDeviceWithNotify(device, true);
        if (fireListener != null && removed) {
            fireListener.onFire(device);
        }
    }

    protected void fireAll() {
        // Each device gets onDeviceRemoved with willFire true before its onFire call, and the list
        // is emptied only after the loop, so neither callback may add or remove devices during it.
        for (DeviceState device : devices) {
            onDeviceRemoved(device, true);
            if (fireListener != null) {
                fireListener.onFire(device);
            }
        }
        devices.clear();
    }

    protected void updateState() {
        setState(isTriggered() ? STATE_ACTIVE : STATE_IDLE);
    }

    protected void setState(int state) {
        // Setting the current state again does nothing, so fireAll through onIdle runs only on an
        // ACTIVE to IDLE transition.
        if (this.state != state) {
            this.state = state;
            // The subclass hook runs first, then onStateEnter or onStateLeave, and onStateChange
            // comes last.
            switch (state) {
                case STATE_IDLE:
                    onIdle();
                    notifyStateLeave();
                    break;
                case STATE_ACTIVE:
                    onActive();
                    notifyStateEnter();
                    break;
                default:
                    throw new IllegalArgumentException("Incorrect state: " + state);
            }
            notifyStateChange(state);
        }

    }

    private void notifyStateChange(int newState) {
        for (OnStateChangeListener listener : stateListeners) {
            listener.onStateChange(newState);
        }
    }

    private void notifyStateEnter() {
        for (OnStateChangeListener listener : stateListeners) {
            listener.onStateEnter();
        }
    }

    private void notifyStateLeave() {
        for (OnStateChangeListener listener : stateListeners) {
            listener.onStateLeave();
        }
    }

    public void onStart() {
    }

    protected void onActive() {
    }

    protected void onIdle() {
        fireAll();
    }

    abstract protected boolean isTriggered();

    public void addDevice(DeviceState device) {
        devices.add(device);
        onDeviceAdded(device);
    }

    protected void onDeviceAdded(DeviceState device) {
        // While triggered, the device stays in the list until the next move to idle fires it.
        if (!isTriggered()) {
            fireIfNeeded(device);
        }
    }

    public boolean removeDevice(DeviceState device) {
        return removeDeviceWithNotify(device, false);
    }

    protected boolean removeDeviceWithNotify(DeviceState device, boolean notify) {
        boolean removed = devices.remove(device);
        // onDeviceRemoved runs even when the device was not in the list; the returned flag says
        // whether it was.
        onDeviceRemoved(device, notify);
        return removed;
    }

    // 此处不发送fire信号
    protected void clearDevices() {
        for (DeviceState device : devices) {
            onDeviceRemoved(device, false);
        }
        devices.clear();
    }

    /**
     * willFire is true from fireIfNeeded and fireAll, and false from removeDevice and
     * clearDevices.
     */
    protected void onDeviceRemoved(DeviceState device, boolean willFire) {
    }

    public interface OnFireListener {

        /**
         * 设备离开了 WiFi 网络
         */
        void onFire(DeviceState device);
    }

    public interface OnStateChangeListener {
        void onStateChange(int newState);

        void onStateEnter();

        void onStateLeave();
    }

}
