/*
 * Bean pairing an int version number with a URL string, both set through setters; toString prints
 * them as LangVersion{version=N, url='…'}.
 */
package com.melnovan.mynt.cloud.api.bean;

public class LangVersion {

    private int version;
    private String url;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "LangVersion{" +
                "version=" + version +
                ", url='" + url + '\'' +
                '}';
    }
}
