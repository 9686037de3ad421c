/*
 * Reads and writes app-level flags and values in the app_info preferences file. Each setter saves
 * with an asynchronous apply, and each getter supplies its own default when the key is absent.
 */
package com.melnovan.mynt.persistence.prefs;

import android.content.Context;
import android.text.TextUtils;

import java.util.Set;

/**
 * 应用信息
 */
public class AppInfoPrefs extends AppInfoPrefsBase {

  public AppInfoPrefs(Context context) {
    super(context);
  }

  public void setFirstInstall(boolean isFirst) {
    prefs.edit().putBoolean(KEY_FIRST_INSTALL, isFirst).apply();
  }

  /**
   * Defaults to true, so a fresh install reads as the first one until it is set to false.
   */
  public boolean isFirstInstall() {
    return prefs.getBoolean(KEY_FIRST_INSTALL, true);
  }

  public void setDeviceUuid(String uuid) {
    // Null or empty ids are ignored, so any stored id is kept.
    if (!TextUtils.isEmpty(uuid)) {
      prefs.edit().putString(KEY_DEVICE_UUID, uuid).apply();
    }
  }

  public String getDeviceUuid() {
    // Returns an empty string when no id has been stored.
    return prefs.getString(KEY_DEVICE_UUID, "");
  }

  @Deprecated
  public void setSearchStart(boolean isStart) {
    prefs.edit().putBoolean(KEY_IS_SEARCH_START, isStart).apply();
  }

  @Deprecated
  public boolean isSearchStart() {
    return prefs.getBoolean(KEY_IS_SEARCH_START, false);
  }

  public void setPollingServiceRunning(boolean isRunning) {
    prefs.edit().putBoolean(KEY_POLLING_SERVICE_RUNNING, isRunning).apply();
  }

  public boolean isPollingServiceRunning() {
    return prefs.getBoolean(KEY_POLLING_SERVICE_RUNNING, false);
  }

  public void setOadTipVersions(Set<String> versionSet) {
    prefs.edit().putStringSet(KEY_OAD_TIP_VERSIONS, versionSet).apply();
  }

  public Set<String> getOadTipVersions() {
    // Returns null, not an empty set, when nothing has been saved.
    return prefs.getStringSet(KEY_OAD_TIP_VERSIONS, null);
  }

  public void setFirstMainList(boolean isFirstMainList) {
    prefs.edit().putBoolean(KEY_FIRST_MAIN_LIST, isFirstMainList).apply();
  }

  public boolean isFirstMainList() {
    // Like the other first-time flags, defaults to true until it is set to false.
    return prefs.getBoolean(KEY_FIRST_MAIN_LIST, true);
  }

  public void setFirstDeviceMap(boolean isFirstDeviceMap) {
    prefs.edit().putBoolean(KEY_FIRST_DEVICE_MAP, isFirstDeviceMap).apply();
  }

  public boolean isFirstDeviceMap() {
    return prefs.getBoolean(KEY_FIRST_DEVICE_MAP, true);
  }

  public long getInstallTime() {
    // Zero means no install time has been recorded.
    return prefs.getLong(KEY_INSTALL_TIME, 0L);
  }

  public void setInstallTime(long time) {
    prefs.edit().putLong(KEY_INSTALL_TIME, time).apply();
  }

  public boolean isForceShowIntroduction() {
    // Defaults to true, so the introduction is forced until it is turned off.
    return prefs.getBoolean(KEY_FORCE_SHOW_INTRODUCTION, true);
  }

  public void setForceShowIntroduction(boolean toShow) {
    prefs.edit().putBoolean(KEY_FORCE_SHOW_INTRODUCTION, toShow).apply();
  }

  public boolean isAppRated() {
    return prefs.getBoolean(KEY_APP_RATED, false);
  }

  public void setAppRated(boolean rated) {
    prefs.edit().putBoolean(KEY_APP_RATED, rated).apply();
  }
}
