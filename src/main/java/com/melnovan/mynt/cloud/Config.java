/*
 * Shared cloud-layer constants: numeric app ids, the release and test API base URLs, request
 * parameter names, and the two mode values DEVELOPMENT_DEBUG and DEVELOPMENT_RELEASE.
 */
package com.melnovan.mynt.cloud;

public interface Config {
    int APP_ID_SLIFE_ANDROID = 12;
    int APP_ID_MYNT_ANDROID = 22;

    String URL_API = "https://api.melnovan.com/";
    String URL_API_TEST = "https://offline.api.melnovan.com/";

    String APP_ID = "app_id";
    String APP_VERSION = "app_version";
    String LANG = "lang";
    String SCRIPT = "script";
    String REGION = "region";
    String TIME_ZONE = "time_zone";
    String CHANNEL = "channel";
    String USER_ID = "user_id";
    String TOKEN = "token";


    int DEVELOPMENT_DEBUG = 1;
    int DEVELOPMENT_RELEASE = 2;
}
