/*
 * Turns the ControlMode and ActionEvent enum values into int ids and builds one fixed ClickMapping
 * per mode. presetForMode returns the matching mapping for a mode id.
 */
package com.melnovan.mynt.preset;

import com.melnovan.mynt.api.event.ActionEvent;
import com.melnovan.mynt.api.mode.ControlMode;

public class ControlPresets {
	public final static int DEFAULT_MODE_ID = ControlMode.CONTROL_MODE_DEFAULT.value();
	public final static int MUSIC_MODE_ID = ControlMode.CONTROL_MODE_MUSIC.value();//音乐
	public final static int CAMERA_MODE_ID = ControlMode.CONTROL_MODE_CAMERA.value();
	public final static int PPT_MODE_ID  = ControlMode.CONTROL_MODE_PPT.value();//PPT
	public final static int CUSTOM_MODE_ID = ControlMode.CONTROL_MODE_CUSTOM.value();
	
	public final static int NO_ACTION_ID = ActionEvent.ACTION_NONE.value();
	
	public final static int PLAY_PAUSE_ID = ActionEvent.ACTION_PLAY_PAUSE.value();
	public final static int PLAY_NEXT_ID = ActionEvent.ACTION_PLAY_NEXT.value();
	public final static int PLAY_PREV_ID = ActionEvent.ACTION_PLAY_PREV.value();
	public final static int VOLUME_UP_ID = ActionEvent.ACTION_VOLUME_UP.value();
	public final static int VOLUME_DOWN_ID = ActionEvent.ACTION_VOLUME_DOWN.value();
	
	public final static int PPT_NEXT_ID = ActionEvent.ACTION_PPT_PAGE_NEXT.value();
	public final static int PPT_PREV_ID = ActionEvent.ACTION_PPT_PAGE_PREV.value();
	public final static int PPT_EXIT_ID = ActionEvent.ACTION_PPT_EXIT.value();
	
	public final static int CAMERA_SHUTTER_ID = ActionEvent.ACTION_CAMERA_SHUTTER.value();
	public final static int CAMERA_BURST_ID = ActionEvent.ACTION_CAMERA_BURST.value();
	
	public final static int FLASHLIGHT_ID = ActionEvent.ACTION_FLASHLIGHT.value();
	public final static int LONG_PRESS_DOWN_ID = ActionEvent.ACTION_LONG_PRESS_DOWN.value();
	public final static int HELP_ID = ActionEvent.ACTION_HELP.value();
	
	/**
	 * Argument order after the id is click, double, triple, long, click-hold. Here a long click
	 * sends LONG_PRESS_DOWN_ID and click-hold sends VOLUME_DOWN_ID.
	 */
	public final static ClickMapping DEFAULT_PRESET = new ClickMapping("default", DEFAULT_MODE_ID, 
			PLAY_PAUSE_ID, PLAY_NEXT_ID, PLAY_PREV_ID, LONG_PRESS_DOWN_ID, VOLUME_DOWN_ID);
	
	public final static ClickMapping MUSIC_PRESET = new ClickMapping("music", MUSIC_MODE_ID, 
			PLAY_PAUSE_ID, PLAY_NEXT_ID, PLAY_PREV_ID, VOLUME_UP_ID, VOLUME_DOWN_ID);
	
	/**
	 * Only click and long click act in camera mode; the other three gestures map to NO_ACTION_ID.
	 */
	public final static ClickMapping CAMERA_PRESET = new ClickMapping("camera", CAMERA_MODE_ID, 
			CAMERA_SHUTTER_ID, NO_ACTION_ID, NO_ACTION_ID, CAMERA_BURST_ID, NO_ACTION_ID);
	
	public final static ClickMapping PPT_PRESET = new ClickMapping("ppt", PPT_MODE_ID, 
			PPT_NEXT_ID, PPT_PREV_ID, NO_ACTION_ID, PPT_EXIT_ID, NO_ACTION_ID);
	
	/**
	 * Every gesture starts unassigned; the real actions come from elsewhere, such as fromJson.
	 */
	public final static ClickMapping CUSTOM_PRESET = new ClickMapping("custom", CUSTOM_MODE_ID, 
			NO_ACTION_ID, NO_ACTION_ID, NO_ACTION_ID, NO_ACTION_ID, NO_ACTION_ID);
	
	/**
	 * Returns the shared static instance, not a copy, so changing its public fields changes the
	 * preset for every later caller. Modes outside the five cases give null.
	 */
	public static ClickMapping presetForMode(int id) {
		ControlMode mode = ControlMode.get(id);

		ClickMapping preset = null;
		switch (mode) {
			case CONTROL_MODE_DEFAULT:
				preset = DEFAULT_PRESET;
				break;
			case CONTROL_MODE_MUSIC:
				preset = MUSIC_PRESET;
				break;
			case CONTROL_MODE_CAMERA:
				preset = CAMERA_PRESET;
				break;
			case CONTROL_MODE_PPT:
				preset = PPT_PRESET;
				break;
			case CONTROL_MODE_CUSTOM:
				preset = CUSTOM_PRESET;
				break;
			default:
				break;
		}
		return preset;
	}
}
