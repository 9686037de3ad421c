/*
 * Mutable holder of one control row, where five generic int fields store the button action for
 * each gesture. Three accessor sets reach those five fields: the generic getters and setters,
 * read-only gesture getters, and first-to-fifth button accessors, so a write through any set is
 * seen by all. The constructor fills serial, name, mode and the five actions in order, while the
 * timestamp can only be set.
 */
package com.melnovan.mynt.model;

/**
 * One control row (mt_control) of a device: tag holds the serial, type the control mode, and
 * total, peak, average, minimum and maximum the actions of a click, double click, triple click,
 * long click (hold) and click-hold. The first to fifth button actions are the same five values.
 */
public class SportSummary {

    private String tag;
    private String name;
    private int type;
    private long timestamp;
    private int total;
    private int peak;
    private int average;
    private int minimum;
    private int maximum;

    /**
     * Leaves strings null and all numbers zero.
     */
    public SportSummary() {
    }

    /**
     * Example: click 3 and clickHold 7 make getClickAction() and getFirstButtonAction() return 3,
     * and getMaximum() and getFifthButtonAction() return 7.
     */
    public SportSummary(String sn, String name, int type, int click, int doubleClick, int tripleClick,
                        int longClick, int clickHold) {
        this.tag = sn;
        this.name = name;
        this.type = type;
        this.total = click;
        this.peak = doubleClick;
        this.average = tripleClick;
        this.minimum = longClick;
        this.maximum = clickHold;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Has a setter but no getter in this class.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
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

    public int getMaximum() {
        return maximum;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    /**
     * The gesture getters have no setters; write through the generic or button setters.
     */
    public int getClickAction() {
        return total;
    }

    public int getDoubleClickAction() {
        return peak;
    }

    public int getTripleClickAction() {
        return average;
    }

    public int getHoldAction() {
        return minimum;
    }

    public int getClickHoldAction() {
        return maximum;
    }

    /**
     * setThirdButtonAction(2), for example, also changes getTripleClickAction() and getAverage().
     */
    public int getFirstButtonAction() {
        return total;
    }

    public void setFirstButtonAction(int action) {
        this.total = action;
    }

    public int getSecondButtonAction() {
        return peak;
    }

    public void setSecondButtonAction(int action) {
        this.peak = action;
    }

    public int getThirdButtonAction() {
        return average;
    }

    public void setThirdButtonAction(int action) {
        this.average = action;
    }

    public int getFourthButtonAction() {
        return minimum;
    }

    public void setFourthButtonAction(int action) {
        this.minimum = action;
    }

    public int getFifthButtonAction() {
        return maximum;
    }

    public void setFifthButtonAction(int action) {
        this.maximum = action;
    }
}
