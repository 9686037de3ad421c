package com.melnovan.mynt.event;

/**
 * A push message; subscribers of DeviceEvent3 receive it.
 */
public class PushEvent extends DeviceEvent3 {

    public PushEvent(int eventType, Object... args) {
        super(eventType, args);
    }
}
