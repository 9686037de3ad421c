package com.melnovan.mynt.event;

/**
 * A Bluetooth event of DeviceManager; type and eventType hold the same code.
 */
public class DeviceEvent {

    public final int type;
    public final int eventType;
    public final Object[] args;

    public DeviceEvent(int type, Object... args) {
        this.type = type;
        this.eventType = type;
        this.args = args;
    }
}
