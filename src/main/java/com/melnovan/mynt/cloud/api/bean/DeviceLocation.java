/*
 * Plain bean pairing a device serial number with a GpsLocation; both fields start null and are set
 * only through the setters.
 */
package com.melnovan.mynt.cloud.api.bean;

public class DeviceLocation {

    private String sn;
    private GpsLocation location;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public GpsLocation getLocation() {
        return location;
    }

    public void setLocation(GpsLocation location) {
        this.location = location;
    }

}
