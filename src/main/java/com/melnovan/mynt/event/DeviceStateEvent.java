package com.melnovan.mynt.event;

/**
 * A state event of one device (codes 1001 and up). sn and deviceAddress hold its serial; type,
 * code and eventType hold the same code.
 */
public class DeviceStateEvent {

    public final String sn;
    public final String deviceAddress;
    public final int type;
    public final int code;
    public final int eventType;
    public final Object[] args;

    public DeviceStateEvent(String sn, int code, Object... args) {
        this.sn = sn;
        this.deviceAddress = sn;
        this.type = code;
        this.code = code;
        this.eventType = code;
        this.args = args;
    }
}
