package com.melnovan.mynt.model;

/**
 * One Wi-Fi sighting (mt_safezone_wifi): label is the SSID, level the collect type, elapsed the
 * time it was seen and time the row id.
 */
public class SyncState {

    private int level;
    private String label;
    private long elapsed;
    private long time;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
