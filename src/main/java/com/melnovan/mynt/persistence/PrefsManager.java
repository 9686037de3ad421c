/*
 * Lazily creates one shared holder of the settings preferences from the application instance. The
 * nested holder class defers construction until the first getInstance call.
 */
package com.melnovan.mynt.persistence;

import android.content.Context;

import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.persistence.prefs.SettingsPrefs;

public class PrefsManager {

  private SettingsPrefs settings;

  public static PrefsManager getInstance() {
    return InstanceHolder.INSTANCE;
  }

  private PrefsManager(Context context) {
    settings = new SettingsPrefs(context);
  }

  public SettingsPrefs getSettings() {
    return settings;
  }

  private static class InstanceHolder {

    final static PrefsManager INSTANCE = new PrefsManager(MyntApplication.getInstance());

  }
}
