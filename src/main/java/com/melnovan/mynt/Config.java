/*
 * Build-time boolean switches, all false. As interface fields they are compile-time constants
 * inlined into the classes that read them, so changing one means recompiling those classes.
 */
package com.melnovan.mynt;

public interface Config {
	boolean ALARM_DELAY_ONE_SEC_FIXED = false;
	boolean DEBUG_UTIL_ENABLED = false;
	boolean DEBUG_WINDOW_SHOW = false;
	boolean DEVEL_AVAILABLE = false;
	boolean DEVEL_OPEN_HELPER = false;
	boolean DISTANCE_RSSI_SHOW = false;
	boolean FIRMWARE_NEW_FOLLOW_ONLINE = false;
	boolean FIRMWARE_UPDATE_IMAGE_SHOW = false;
	boolean INTRO_UI_SHOW = false;
	boolean LOG_DEVICE_SETTINGS = false;
	boolean LOG_VISIBLE = false;
	boolean SHOWCASE_RESET = false;
	boolean UI_SN_SHOW = false;
	boolean UI_TRACK_SHOW = false;
}
