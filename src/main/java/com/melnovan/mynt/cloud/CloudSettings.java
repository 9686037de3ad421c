package com.melnovan.mynt.cloud;

/**
 * A process-wide holder read when clients are built: CloudRX takes the base URL from it and
 * CloudDeviceRX its other fields. Set values before constructing clients, because later changes do
 * not reach existing ones.
 */
public class CloudSettings implements Config {

    private static CloudSettings instance;

    private String loginDeviceUuid;
    private int development;
    private boolean logEnabled = false;
    private int mode = Config.DEVELOPMENT_RELEASE;
    private int appVersion;
    private CloudSettings() {
    }

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized CloudSettings getInstance() {
        if (instance == null) {
            instance = new CloudSettings();
        }
        return instance;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(int appVersion) {
        this.appVersion = appVersion;
    }

    public void setLoginDeviceUuid(String loginDeviceUuid) {
        this.loginDeviceUuid = loginDeviceUuid;
    }

    public String getLoginDeviceUuid() {
        return loginDeviceUuid;
    }

    public void setDevelopment(int development) {
        this.development = development;
    }

    public int getDevelopment() {
        return development;
    }
}
