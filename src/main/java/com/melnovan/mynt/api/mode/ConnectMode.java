package com.melnovan.mynt.api.mode;

/**
 * 
 * 连接方式（BLE / HID）
 */
public enum ConnectMode {
	/** 未知的连接方式 */
	CONNECT_UNKNOWN,
	
	/** 蓝牙连接 */
	CONNECT_BLE,
	
	/** HID 连接*/
	CONNECT_HID,
}
