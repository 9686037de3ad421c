/*
 * Opens a private preferences file named by the subclass and holds the key names for the settings
 * stored in it.
 */
package com.melnovan.mynt.persistence.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class SettingsPrefsBase {

    static final String PREF_NAME = "mt_settings";

    static final String KEY_SHOW_FUNCTION_BUTTON = "show_function_button";
    static final String KEY_SILENT_MODE = "silent_mode";
    static final String KEY_VIBRATOR_ALARM = "vibrator_alarm";
    static final String KEY_MEASUREMENT = "measurement";
    static final String KEY_DISABLE_DEVICE_ALARM = "disable_device_alarm";
    /*标识wifi safezone 是否提示*/
    static final String KEY_PROMPT_SAFEZONE_WIFI = "prompt_safezone_wifi";
    protected SharedPreferences prefs;

    /**
     * The file name comes in as a parameter, so a subclass chooses the file these keys apply to;
     * SettingsPrefs passes mt_settings.
     */
    public SettingsPrefsBase (Context context, String prefName) {
        prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    public SharedPreferences getPrefs () {
        return prefs;
    }
}
