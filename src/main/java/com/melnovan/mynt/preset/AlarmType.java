/*
 * Holds one alarm preset: a display name, an item type id and integer settings whose values come
 * from ItemCategory. Instances are built by the ItemCategory constants, by fromJson for custom
 * entries, and by copy.
 */
package com.melnovan.mynt.preset;

import org.json.JSONObject;

public class AlarmType {
	/**
	 * Matches an ItemCategory TYPE_ id; fromJson always sets TYPE_CUSTOM_ID.
	 */
	public int typeId;
	public String name;
	
	public int myntAlarmType;
	public int phoneAlarmType;
	public int sensitivityType;

	public int alarmLevel;
	
	@Deprecated
	public int legacyFlagA;
	@Deprecated
	public int legacyFlagB;
	@Deprecated
	public long legacyTimeout;

	/**
	 * alarmLevel and the deprecated fields stay at 0.
	 */
	public AlarmType(String name, int typeId, int myntAlarmType,
					 int phoneAlarmType, int sensitivityType) {
		this.typeId = typeId;
		this.name = name;
		this.myntAlarmType = myntAlarmType;
		this.phoneAlarmType = phoneAlarmType;
		this.sensitivityType = sensitivityType;
	}

	public AlarmType(String name, int typeId, int myntAlarmType,
					 int phoneAlarmType, int sensitivityType ,int alarmLevel) {
		this.typeId = typeId;
		this.name = name;
		this.myntAlarmType = myntAlarmType;
		this.phoneAlarmType = phoneAlarmType;
		this.sensitivityType = sensitivityType;
		this.alarmLevel = alarmLevel;
	}

	/**
	 * 向前兼容，标志位不再使用
	 */
	@Deprecated
	public AlarmType(String name, int typeId, int myntAlarmType,
					 int phoneAlarmType, int sensitivityType ,int alarmLevel
					 ,int legacyFlagA ,int legacyFlagB ,long legacyTimeout) {
		this.typeId = typeId;
		this.name = name;
		this.myntAlarmType = myntAlarmType;
		this.phoneAlarmType = phoneAlarmType;
		this.sensitivityType = sensitivityType;
		this.alarmLevel = alarmLevel;
		this.legacyFlagA = legacyFlagA;
		this.legacyFlagB = legacyFlagB;
		this.legacyTimeout = legacyTimeout;
	}


	/**
	 * 从 json 中获取配置
	 */
	public static AlarmType fromJson(String name, JSONObject alarmTypeObj) {
		// Missing keys read as 0 through optInt. alarmLevel is not read from the JSON and stays 0.
		AlarmType clickMapping = new AlarmType(name,
											   ItemCategory.TYPE_CUSTOM_ID,
											   alarmTypeObj.optInt("mynt_alarm_type"),
											   alarmTypeObj.optInt("phone_alarm_type"),
											   alarmTypeObj.optInt("sensitivity_type"));
		return clickMapping;
	}
	
	/**
	 * Goes through the nine-argument constructor so every field, the deprecated ones included,
	 * carries over to the new object.
	 */
	public AlarmType copy() {
		AlarmType alarmType = new AlarmType(name, typeId, myntAlarmType, 
				phoneAlarmType, sensitivityType, alarmLevel, legacyFlagA, legacyFlagB, legacyTimeout);
		return alarmType;
	}
}
