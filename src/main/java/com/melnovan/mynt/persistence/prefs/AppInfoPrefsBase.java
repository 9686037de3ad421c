/*
 * Holds the key names and opens the private app_info preferences file, which subclasses reach
 * through the shared prefs field.
 */
package com.melnovan.mynt.persistence.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用信息
 */
public abstract class AppInfoPrefsBase {

  static final String PREF_NAME = "app_info";

  static final String KEY_FIRST_INSTALL = "is_first_install";
  static final String KEY_DEVICE_UUID = "device_uuid";
  @Deprecated
  static final String KEY_IS_SEARCH_START = "is_search_start";
  static final String KEY_POLLING_SERVICE_RUNNING = "is_polling_service_running";
  static final String KEY_OAD_TIP_VERSIONS = "oad_tip_versions";
  static final String KEY_FIRST_MAIN_LIST = "is_first_main_list";
  static final String KEY_FIRST_DEVICE_MAP = "is_first_device_map";
  static final String KEY_INSTALL_TIME = "install_time";
  static final String KEY_APP_RATED = "is_app_rated";
  static final String KEY_FORCE_SHOW_INTRODUCTION = "is_force_show_introduction";
  protected SharedPreferences prefs;

  public AppInfoPrefsBase(Context context) {
    // MODE_PRIVATE limits the file to this app.
    prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Exposes the raw preferences, so callers can read or edit keys outside the typed accessors.
   */
  public SharedPreferences getPrefs() {
    return prefs;
  }

}
