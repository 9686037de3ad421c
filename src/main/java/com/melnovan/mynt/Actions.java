/*
 * Intent action strings, each built as ACTION_PREFIX followed by an upper-case suffix. Two
 * constant names differ from their values: ACTION_MYNT_BATTERY_UPLOAD and
 * ACTION_MYNT_HISTORY_BATTERY end in BATTERY_UPLOAD and HISTORY_BATTERY, without MYNT_, so
 * matching must use the values.
 */
package com.melnovan.mynt;

public interface Actions {
	String ACTION_ADD = "com.melnovan.mynt.action.ADD";
	String ACTION_ALARM_LONG_PRESS_STOP = "com.melnovan.mynt.action.ALARM_LONG_PRESS_STOP";
	String ACTION_BUY = "com.melnovan.mynt.action.BUY";
	String ACTION_KILL = "com.melnovan.mynt.action.KILL";
	String ACTION_KILLALL = "com.melnovan.mynt.action.KILLALL";
	String ACTION_MYNT_ACTION_EVENT = "com.melnovan.mynt.action.MYNT_ACTION_EVENT";
	String ACTION_MYNT_BATTERY_UPLOAD = "com.melnovan.mynt.action.BATTERY_UPLOAD";
	String ACTION_MYNT_CLICK_EVENT = "com.melnovan.mynt.action.MYNT_CLICK_EVENT";
	String ACTION_MYNT_HISTORY_BATTERY = "com.melnovan.mynt.action.HISTORY_BATTERY";
	String ACTION_NEXT = "com.melnovan.mynt.action.NEXT";
	String ACTION_PLAY = "com.melnovan.mynt.action.PLAY";
	/**
	 * Every action here starts with this prefix, so a startsWith check on it matches all of them.
	 */
	String ACTION_PREFIX = "com.melnovan.mynt.action.";
	String ACTION_PREV = "com.melnovan.mynt.action.PREV";
	String ACTION_STOP = "com.melnovan.mynt.action.STOP";
	String ACTION_TAKE_PICTURE = "com.melnovan.mynt.action.TAKE_PICTURE";
	String ACTION_UPDATE = "com.melnovan.mynt.action.UPDATE";
}
