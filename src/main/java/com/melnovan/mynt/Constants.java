/*
 * Shared constants for extras, on/off and lost/owner states, location and secure types, and a
 * bit-field of device state flags with masks over pairs of flags.
 */
package com.melnovan.mynt;

public interface Constants {
	String EMPTY = "";
	String EXTRA_DEVICE_SN = "device_sn";
	int LOCATION_TYPE_CUSTOM = 0;
	int LOCATION_TYPE_HOME = 1;
	int LOCATION_TYPE_OFFICE = 2;
	int LOST_FOUND = 1;
	int LOST_STATE_OFF = 0;
	int LOST_STATE_ON = 1;
	int LOST_UNFOUND = 0;
	int OFF = 0;
	int ON = 1;
	int OWNER_OFF = 0;
	int OWNER_ON = 1;
	int SECURE_TYPE_GPS = 2;
	int SECURE_TYPE_NONE = 0;
	int SECURE_TYPE_WIFI = 1;
	int STATE_FLAG_AUTO_CONNECT = 1;
	int STATE_FLAG_CONTROL_ENABLE = 64;
	int STATE_FLAG_DEFAULT_AVATAR = 4;
	@Deprecated
	int STATE_FLAG_DEFAULT_NAME = 8;
	int STATE_FLAG_FOUND = 32;
	int STATE_FLAG_LOST = 16;
	int STATE_FLAG_PASSWORD_RIGHT = 2;
	/**
	 * Each mask is the OR of two flags: 3 = 1|2, 12 = 4|8 and 48 = 16|32. For example, state & 48
	 * equal to 16 means lost is set without found.
	 */
	int STATE_MASK_CONNECT = 3;
	int STATE_MASK_DEFAULT = 12;
	int STATE_MASK_LOST = 48;
}
