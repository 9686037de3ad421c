/*
 * Mutable holder of a tracker's work status, authority, sync time and activity figures, with plain
 * accessors and no validation.
 */
package com.melnovan.mynt.model;

/**
 * GPS tracker state (mt_gps_info). The activity info is never null unless set so.
 */
public class GpsInfo {

    private int workStatus;
    private int authority;
    private long syncTime;
    /**
     * Set when the object is created, so a fresh GpsInfo returns an ActivityInfo with all four
     * figures at zero.
     */
    private ActivityInfo activityInfo = new ActivityInfo();

    public int getWorkStatus() {
        return workStatus;
    }

    public void setWorkStatus(int workStatus) {
        this.workStatus = workStatus;
    }

    public int getAuthority() {
        return authority;
    }

    public void setAuthority(int authority) {
        this.authority = authority;
    }

    public long getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    public ActivityInfo getActivityInfo() {
        return activityInfo;
    }

    public void setActivityInfo(ActivityInfo activityInfo) {
        this.activityInfo = activityInfo;
    }
}
