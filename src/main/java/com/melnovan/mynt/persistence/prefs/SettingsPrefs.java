/*
 * Stores user settings in the mt_settings preferences file. Each on/off option is held as an int
 * of 1 or 0, and every change is written with a synchronous commit.
 */
package com.melnovan.mynt.persistence.prefs;

import android.content.Context;

public class SettingsPrefs extends SettingsPrefsBase {

    public SettingsPrefs (Context context) {
        // Passes the base class's file name, so these settings live in mt_settings.
        super(context, PREF_NAME);
    }

    public void setMeasurement (int measurement) {
        prefs.edit().putInt(KEY_MEASUREMENT, measurement).commit();
    }

    public int getDisableDeviceAlarm () {
        // Defaults to 1, so device alarms count as disabled until the value is set to 0.
        return prefs.getInt(KEY_DISABLE_DEVICE_ALARM, 1);
    }

    public void setDisableDeviceAlarm (int disable) {
        prefs.edit().putInt(KEY_DISABLE_DEVICE_ALARM, disable).commit();
    }

    public boolean isDisableDeviceAlarm () {
        // Only exactly 1 means disabled; any other stored int reads as enabled.
        return getDisableDeviceAlarm() == 1;
    }

    public void setDisableDeviceAlarmFlag (boolean disable) {
        setDisableDeviceAlarm((disable) ? 1 : 0);
    }

    public void setShowFunctionButton (boolean show) {
        prefs.edit().putInt(KEY_SHOW_FUNCTION_BUTTON, (show) ? 1 : 0).commit();
    }

    /*
     * 对应的值：
     * 1：silent
     * 0：normal
     */
    public int getSilentMode () {
        return prefs.getInt(KEY_SILENT_MODE, 0);
    }

    public void setSilentMode (int silent) {
        prefs.edit().putInt(KEY_SILENT_MODE, silent).commit();
    }

    public boolean isSilentMode () {
        // Only exactly 1 means silent; a stored 2, for instance, reads as normal.
        return getSilentMode() == 1;
    }

    public void setSilentModeFlag (boolean isSilent) {
        setSilentMode((isSilent) ? 1 : 0);
    }


    public void setVibratorAlarm (boolean show) {
        prefs.edit().putInt(KEY_VIBRATOR_ALARM, (show) ? 1 : 0).commit();
    }

    /*
     * 对应的值：
     * 1：on
     * 0：off
     */
    public boolean isVibratorAlarm () {
        return getVibratorAlarm() == 1;
    }

    public int getVibratorAlarm () {
        // Defaults to 1, so vibration is on until it is turned off.
        return prefs.getInt(KEY_VIBRATOR_ALARM, 1);
    }

    public void setPromptSafezoneWifi (boolean promptWifi) {
        prefs.edit().putInt(KEY_PROMPT_SAFEZONE_WIFI, (promptWifi) ? 1 : 0).commit();
    }

    /*
     * 对应的值：
     * 1：on
     * 0：off
     */
    public boolean isPromptSafezoneWifi () {
        // Defaults to 1, so the wifi safezone prompt stays on until it is turned off.
        return prefs.getInt(KEY_PROMPT_SAFEZONE_WIFI, 1) == 1;
    }

}
