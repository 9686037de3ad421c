/*
 * Mutable holder of one secure location record, with a second set of accessors that read and write
 * the same fields under the screens' names, so both sets always agree. Field defaults keep a fresh
 * instance from returning null strings and give it location id -1. Example: setTitle("Home")
 * followed by getLocationName() returns "Home", and setCount(2) changes getSecureType() to 2.
 */
package com.melnovan.mynt.model;

/**
 * A secure location (mt_secure_locations). The screens name its fields otherwise: title is the
 * location name, progress the location type, count the secure type, text the Wi-Fi name, hint the
 * address and endIndex the location id; state is the radius, which is not stored.
 */
public class MotionState {

    /**
     * -1 marks a location without a stored id; getEndIndex returns the same value.
     */
    private int locationId = -1;
    private int cloudId;
    /**
     * Strings start empty, so their getters return null only after a caller stores null.
     */
    private String locationName = "";
    private int locationType;
    private int secureType;
    private String wifiName = "";
    private String address = "";
    private double latitude;
    private double longitude;
    private long updateTime;
    /**
     * Reached only through getState and setState.
     */
    private int radius;

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public int getCloudId() {
        return cloudId;
    }

    public void setCloudId(int cloudId) {
        this.cloudId = cloudId;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public int getLocationType() {
        return locationType;
    }

    public void setLocationType(int locationType) {
        this.locationType = locationType;
    }

    public int getSecureType() {
        return secureType;
    }

    public void setSecureType(int secureType) {
        this.secureType = secureType;
    }

    public String getWifiName() {
        return wifiName;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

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

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * From here on, each alias reads or writes one of the fields above, not a copy of it.
     */
    public String getTitle() {
        return locationName;
    }

    public void setTitle(String title) {
        this.locationName = title;
    }

    public int getProgress() {
        return locationType;
    }

    public void setProgress(int progress) {
        this.locationType = progress;
    }

    public int getCount() {
        return secureType;
    }

    public void setCount(int count) {
        this.secureType = count;
    }

    public String getText() {
        return wifiName;
    }

    public void setText(String text) {
        this.wifiName = text;
    }

    public String getHint() {
        return address;
    }

    public void setHint(String hint) {
        this.address = hint;
    }

    /**
     * Read-only alias of the location id; set it through setLocationId.
     */
    public int getEndIndex() {
        return locationId;
    }

    /**
     * Radius alias; radius has no column in SecureLocationSchema.
     */
    public int getState() {
        return radius;
    }

    public void setState(int state) {
        this.radius = state;
    }
}
