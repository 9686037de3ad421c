/*
 * Mutable holder for one position fix in public fields: latitude, longitude, update time, location
 * type and a device serial number.
 */
package com.melnovan.mynt.cloud.api.bean;

public class GpsLocation {

    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;

    public String deviceSn;
    public double latitude;
    public double longitude;
    public long updateTime;
    public int locationType;

    public GpsLocation() {
    }

    /**
     * Leaves deviceSn null; toString also omits deviceSn and labels updateTime as update_time.
     */
    public GpsLocation(double latitude, double longitude, long update, int locationType) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.updateTime = update;
        this.locationType = locationType;
    }

    @Override
    public String toString() {
        return "GpsLocation{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", update_time=" + updateTime +
                ", locationType=" + locationType +
                '}';
    }
}
