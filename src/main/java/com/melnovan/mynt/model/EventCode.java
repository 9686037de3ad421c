package com.melnovan.mynt.model;

/**
 * Plain record of a device event. As SIM info, message holds the ICCID, value the status, type the
 * SIM type and startTime the expiry.
 */
public class EventCode {

    public int type;
    public int value;
    public long startTime;
    public long endTime;
    public String message;
}
