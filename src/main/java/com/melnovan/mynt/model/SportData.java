/*
 * Mutable holder of one usage row, whose generic field names carry device settings, with a second
 * set of accessors that names them by setting. The constructors fill the serial, usage name, id
 * and three setting values, and the longer one also fills the alarm level, leaving the legacy
 * fields and timestamp at zero. Both accessor sets share fields, so setPhoneAlarm(5) makes
 * getTotal() return 5.
 */
package com.melnovan.mynt.model;

/**
 * One usage row (mt_usage) of a device. name holds the serial, tag the usage name and count the
 * usage id; total, peak, average and minimum hold the phone alarm, the tag alarm, the sensitivity
 * and the location frequency (the alarm level).
 */
public class SportData {

    private String name;
    private String tag;
    private int count;
    private int total;
    private int peak;
    private int average;
    private int minimum;
    /**
     * Neither constructor sets these; only their setters fill them.
     */
    private int legacyA;
    private int legacyB;
    private long legacyTime;
    /**
     * Has a setter but no getter in this class.
     */
    private long timestamp;

    /**
     * Leaves strings null and numbers zero for callers that fill the row through setters.
     */
    public SportData() {
    }

    /**
     * Maps arguments to fields by position: sn to name, name to tag, typeId to count, phoneAlarm
     * to total, myntAlarm to peak and sensitivity to average; minimum stays 0.
     */
    public SportData(String sn, String name, int typeId, int phoneAlarm, int myntAlarm, int sensitivity) {
        this.name = sn;
        this.tag = name;
        this.count = typeId;
        this.total = phoneAlarm;
        this.peak = myntAlarm;
        this.average = sensitivity;
    }

    public SportData(String sn, String name, int typeId, int phoneAlarm, int myntAlarm, int sensitivity,
                     int alarmLevel) {
        this(sn, name, typeId, phoneAlarm, myntAlarm, sensitivity);
        // The alarm level lands in minimum, the field getFrequency reads.
        this.minimum = alarmLevel;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getPeak() {
        return peak;
    }

    public void setPeak(int peak) {
        this.peak = peak;
    }

    public int getAverage() {
        return average;
    }

    public void setAverage(int average) {
        this.average = average;
    }

    public int getMinimum() {
        return minimum;
    }

    public void setMinimum(int minimum) {
        this.minimum = minimum;
    }

    public int getLegacyA() {
        return legacyA;
    }

    public void setLegacyA(int legacyA) {
        this.legacyA = legacyA;
    }

    public int getLegacyB() {
        return legacyB;
    }

    public void setLegacyB(int legacyB) {
        this.legacyB = legacyB;
    }

    public long getLegacyTime() {
        return legacyTime;
    }

    public void setLegacyTime(long legacyTime) {
        this.legacyTime = legacyTime;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    // The setting screens name the same values after their columns.

    public int getPhoneAlarm() {
        return total;
    }

    public void setPhoneAlarm(int phoneAlarm) {
        this.total = phoneAlarm;
    }

    public int getMyntAlarm() {
        return peak;
    }

    public void setMyntAlarm(int myntAlarm) {
        this.peak = myntAlarm;
    }

    public int getSensitivity() {
        return average;
    }

    public void setSensitivity(int sensitivity) {
        this.average = sensitivity;
    }

    public int getFrequency() {
        return minimum;
    }

    public void setFrequency(int frequency) {
        this.minimum = frequency;
    }
}
