/*
 * Holds an event code and the argument array exactly as the caller passed it.
 */
package com.melnovan.mynt.event;

public class DeviceEvent3 {

    public final int eventType;
    public final Object[] args;

    public DeviceEvent3(int eventType, Object... args) {
        this.eventType = eventType;
        this.args = args;
    }
}
