/*
 * Mutable holder of one location fix: latitude and longitude, a time, a sequence number and an
 * enabled flag, with plain accessors and no range checks on the coordinates.
 */
package com.melnovan.mynt.model;

/**
 * A device location from the cloud; address holds the serial of the device.
 */
public class LocationRecord {

    private double latitude;
    private double longitude;
    private String address;
    private long time;
    private int sequence;
    private boolean enabled;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Only a setter is declared for the sequence; no accessor returns it.
     */
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
