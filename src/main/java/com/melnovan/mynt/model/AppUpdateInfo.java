/*
 * Carries an update offer, made of a version code and name, changelog text and download URL, in
 * plain fields with accessors that do no checks or version comparison. It extends the empty
 * BaseModel, so it inherits no state.
 */
package com.melnovan.mynt.model;

public class AppUpdateInfo extends BaseModel {

    private int versionCode;
    private String versionName;
    private String changelog;
    private String downloadUrl;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getChangelog() {
        return changelog;
    }

    public void setChangelog(String changelog) {
        this.changelog = changelog;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
