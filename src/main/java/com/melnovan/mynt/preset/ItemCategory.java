/*
 * Defines integer setting values in groups A to F, item type ids, and one shared AlarmType per
 * type. fromId maps a type id back to its instance.
 */
package com.melnovan.mynt.preset;

public class ItemCategory {
	
	/**
	 * Each group restarts at 0, so values from different groups are equal as ints; only their
	 * argument position in an AlarmType constructor tells them apart.
	 */
	public final static int SETTING_A0 = 0;
	public final static int SETTING_A1 = 1;
	public final static int SETTING_A2 = 2;
	public final static int SETTING_A3 = 3;
	
	public final static int SETTING_B0 = 0;
	public final static int SETTING_B1 = 1;
	public final static int SETTING_B2 = 2;

	public final static int SETTING_C0 = 0;
	public final static int SETTING_C1 = 1;
	public final static int SETTING_C2 = 2;
	
	public final static int SETTING_D0 = 0;
	public final static int SETTING_D1 = 1;
	public final static int SETTING_D2 = 2;
	public final static int SETTING_D3 = 3;
	
	public final static int SETTING_E0 = 0;
	public final static int SETTING_E1 = 1;
	public final static int SETTING_E2 = 2;
	public final static int SETTING_E3 = 3;
	
	public final static int SETTING_F0 = 0;
	public final static int SETTING_F1 = 1;
	public final static int SETTING_F2 = 2;
	public final static int SETTING_F3 = 3;
	
	/**
	 * -1 is also the id that AlarmType.fromJson assigns.
	 */
	public final static int TYPE_CUSTOM_ID = -1;
	public final static int TYPE_KEYS_ID = 0;
	public final static int TYPE_WALLET_ID = 1;
	public final static int TYPE_PURSE_ID = 2;
	public final static int TYPE_CAR_ID = 3;
	public final static int TYPE_CHILD_ID = 4;
	public final static int TYPE_PET_ID = 5;
	public final static int TYPE_BACKPACK_ID = 6;
	public final static int TYPE_SUITCASE_ID = 7;
	public final static int TYPE_LUGGAGE_ID = 8;
	public final static int TYPE_CHILD_GPS_ID = 9;
	public final static int TYPE_OLD_MAN_ID = 10;
	
	/**
	 * Six arguments select the constructor with alarmLevel: A0 becomes myntAlarmType, B0
	 * phoneAlarmType, C1 (1) sensitivityType and D2 (2) alarmLevel. All ten types declared this
	 * way share these values.
	 */
	public static AlarmType KEYS_TYPE = new AlarmType("keys", TYPE_KEYS_ID, 
			SETTING_A0, SETTING_B0, SETTING_C1, SETTING_D2);
	public static AlarmType WALLET_TYPE = new AlarmType("wallet", TYPE_WALLET_ID, 
			SETTING_A0, SETTING_B0, SETTING_C1, SETTING_D2);
	public static AlarmType PURSE_TYPE = new AlarmType("purse", TYPE_PURSE_ID,
			SETTING_A0, SETTING_B0, SETTING_C1, SETTING_D2);
	
	public static AlarmType CAR_TYPE = new AlarmType("car", TYPE_CAR_ID,
			SETTING_A0, SETTING_B0, SETTING_C1, SETTING_D2);
	public static AlarmType CHILD_TYPE = new AlarmType("child", TYPE_CHILD_ID,
			SETTING_A0, SETTING_B0, SETTING_C1, SETTING_D2);
	public static AlarmType PET_TYPE = new AlarmType("pet", TYPE_PET_ID,
			SETTING_A0, SETTING_B0, SETTING_C1, SETTING_D2);
	public static AlarmType BACKPACK_TYPE = new AlarmType("backpack", TYPE_BACKPACK_ID,
			SETTING_A0, SETTING_B0, SETTING_C1, SETTING_D2);
	public static AlarmType SUITCASE_TYPE = new AlarmType("suitcase", TYPE_SUITCASE_ID, 
			SETTING_A0, SETTING_B0, SETTING_C1, SETTING_D2);
	public static AlarmType LUGGAGE_TYPE = new AlarmType("luggagecase", TYPE_LUGGAGE_ID, 
			SETTING_A0, SETTING_B0, SETTING_C1, SETTING_D2);
	public static AlarmType CUSTOM_TYPE = new AlarmType("custom", TYPE_CUSTOM_ID, 
			SETTING_A0, SETTING_B0, SETTING_C1, SETTING_D2);
	
	/**
	 * Nine arguments select the deprecated constructor: E1 becomes legacyFlagA, the first -1
	 * becomes legacyFlagB, and the second is widened to long for legacyTimeout.
	 */
	public static AlarmType OLD_MAN_TYPE = new AlarmType("oldman", TYPE_OLD_MAN_ID, 
			SETTING_A0, SETTING_B0, SETTING_C1, SETTING_D2, SETTING_E1, -1, -1);

	public static AlarmType CHILD_GPS_TYPE = new AlarmType("childGPS", TYPE_CHILD_GPS_ID, 
			SETTING_A0, SETTING_B0, SETTING_C1, SETTING_D2, SETTING_E1, -1, -1);
	

	/**
	 * Returns the shared instance for each of the twelve ids from -1 to 10, or null for any other
	 * id. Since the fields are public and not final, the result is whatever object is assigned at
	 * that moment.
	 */
	public static AlarmType fromId(int id) {
		AlarmType alarmType = null;
		
		switch (id) {
		case TYPE_KEYS_ID: 
			alarmType = KEYS_TYPE;
			break;
		case TYPE_WALLET_ID:
			alarmType = WALLET_TYPE;
			break;
		case TYPE_PURSE_ID:
			alarmType = PURSE_TYPE;
			break;
		case TYPE_CAR_ID:
			alarmType = CAR_TYPE;
			break;
		case TYPE_CHILD_ID:
			alarmType = CHILD_TYPE;
			break;
		case  TYPE_CHILD_GPS_ID:
			alarmType = CHILD_GPS_TYPE;
			break;
			
		case TYPE_PET_ID:
			alarmType = PET_TYPE;
			break;
		case TYPE_BACKPACK_ID:
			alarmType = BACKPACK_TYPE;
			break;
		case TYPE_SUITCASE_ID:
			alarmType = SUITCASE_TYPE;
			break;
		case TYPE_LUGGAGE_ID:
			alarmType = LUGGAGE_TYPE;
			break;
		case TYPE_CUSTOM_ID:
			alarmType = CUSTOM_TYPE;
			break;
		case TYPE_OLD_MAN_ID:
			alarmType = OLD_MAN_TYPE;
			break;
		default:
			break;
		}
		
		return alarmType;
	}
}
