/*
 * Plain mutable holder for one set of device parameters: a label, two doubles, a timestamp, a
 * duration, a ratio and a count. Each field is read and written through its own getter and setter
 * with no checks.
 */
package com.melnovan.mynt.api.model;

public class DeviceParams {

    public static final int TYPE_IDLE = 0;
    public static final int TYPE_ACTIVE = 1;

    /**
     * Defaults are an empty label and zero numbers, so an unset field reads as 0 rather than null;
     * setLabel still accepts null.
     */
    private String label = "";
    private double weight = 0;
    private double scale = 0;
    private long timestamp = 0;
    private long duration = 0;
    private float ratio = 0;
    private int count = 0;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public float getRatio() {
        return ratio;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
