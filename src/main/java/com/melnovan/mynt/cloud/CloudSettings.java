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
    // Null keeps the host chosen by mode; a run on this machine sets the stand-in's address here
    // or through the system property.
    private String baseUrl = System.getProperty("mynt.cloud.base_url");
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

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * The base URL for the API, for example "http://127.0.0.1:8080/"; URL_API or URL_API_TEST by
     * mode when none is set.
     */
    public String getBaseUrl() {
        if (baseUrl != null) {
            return baseUrl;
        }
        return mode == DEVELOPMENT_DEBUG ? URL_API_TEST : URL_API;
    }
}
