/*
 * Mutable holder of one device battery reading, keyed by serial, with its update time and ignored
 * flag; the accessors store values unchanged, with no range check on the battery value.
 */
package com.melnovan.mynt.model;

/**
 * One battery record (mt_battery); ignored marks a record already uploaded.
 */
public class DeviceStatus {

    private String sn;
    private int battery;
    private long updateTime;
    private boolean ignored;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }
}
