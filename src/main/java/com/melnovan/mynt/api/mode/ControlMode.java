/*
 * Maps control modes to their one-byte codes 0x00 to 0x05 and back.
 */
package com.melnovan.mynt.api.mode;

/**
 * 控制模式
 */
public enum ControlMode {
	
	CONTROL_MODE_NONE(0x00),
	CONTROL_MODE_MUSIC(0x01),
	CONTROL_MODE_CAMERA(0x02),
	CONTROL_MODE_PPT(0x03),
	CONTROL_MODE_CUSTOM(0x04),
	CONTROL_MODE_DEFAULT(0x05);
	private int mValue;


	private ControlMode(int mValue) {
		this.mValue = mValue;
	}

	public int value() {
		return mValue;
	}

	public static ControlMode get(int value) {
		// After the cast only the low eight bits count, so 0x101 maps to MUSIC and 256 maps to
		// NONE.
		return get((byte) value);
	}

	public static ControlMode get(byte value) {
		ControlMode controlMode;
		switch (value) {
			case 0x00:
				controlMode = CONTROL_MODE_NONE;
				break;
			case 0x01:
				controlMode = CONTROL_MODE_MUSIC;
				break;
			case 0x02:
				controlMode = CONTROL_MODE_CAMERA;
				break;
			case 0x03:
				controlMode = CONTROL_MODE_PPT;
				break;
			case 0x04:
				controlMode = CONTROL_MODE_CUSTOM;
				break;
			case 0x05:
				controlMode = CONTROL_MODE_DEFAULT;
				break;
			// Any code outside 0x00 to 0x05, such as 0x09 or a negative byte, falls back to CUSTOM
			// instead of failing.
			default:
				controlMode = CONTROL_MODE_CUSTOM;
		}

		return controlMode;
	}

}
