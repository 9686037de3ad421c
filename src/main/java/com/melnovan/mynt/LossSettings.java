/*
 * Maps small integer option codes to device setting values and string resources for loss alarms.
 * It also defines one scenario object per item kind, which can stamp its name, type id and color
 * pair onto a DeviceState. Seven static tables are filled once in the static block and are only
 * read after that. The value getters read a code from the DeviceState's selected SportData and
 * return the table's raw value, while the label getters take a code directly and return a string
 * resource id. getScenario maps a scenario code to one of twelve shared anonymous instances, each
 * backed by a preset type and one COLOR_PALETTE entry, and applyTo is the only method here that
 * writes to a device state.
 */
package com.melnovan.mynt;

import com.melnovan.mynt.preset.ItemCategory;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.model.SportData;
import com.melnovan.mynt.device.DeviceState;

import java.util.HashMap;
import java.util.Map;

public class LossSettings extends ItemCategory {


    /**
     * Raw distance values for codes 0, 1 and 2 in that order, equal to the values stored in
     * distanceTable, so index i here gives the same number as distanceTable.get(i).value; for
     * example index 1 gives -100 in both places.
     */
    public static final double[] DISTANCE_VALUES = {-90, -100, -120};
    /**
     * Each entry is two six-digit hex colors joined by a hyphen, passed unchanged to
     * DeviceState.setUsageColorGradient by applyTo. Scenarios with codes 0 to 8 use the index
     * equal to their code, custom (code -1) takes index 9 and the two GPS scenarios (codes 9 and
     * 10) take 10 and 11, so reordering the array changes which colors those scenarios show.
     */
    public static final String[] COLOR_PALETTE = {"ffdd33-ffec8c",//yellow
            "ffa800-fac764", //orange
            "ff6633-ff8f66", // dark orange
            "ed544f-f77f7b", //dark pink
            "958970-dac9a1", //brown
            "92e06c-cffc6e", // leaf green
            "3ae5a7-86efda", // dark green
            "39dafc-97e8ff", // blue
            "6b718e-94afd8", // dark gray blue
            "f34ea0-ff6d8c", //rose red
            "b97aff-e281e1", //purple
            "7b76f0-9c8eed"};// dark gray purple


    /**
     * Each table is keyed by option code, and every entry stores that same code in
     * LossOption.code. The maps are written only in the static block below; looking up a code not
     * put there returns null.
     */
    private static Map<Integer, LossOption> alarmTypeTable = new HashMap<>();
    private static Map<Integer, LossOption> alarmDurationTable = new HashMap<>();
    private static Map<Integer, LossOption> sensitivityTable = new HashMap<>();
    private static Map<Integer, LossOption> distanceTable = new HashMap<>();
    private static Map<Integer, LossOption> alarmStyleTable = new HashMap<>();
    private static Map<Integer, LossOption> longAlarmTable = new HashMap<>();
    private static Map<Integer, LossOption> frequencyTable = new HashMap<>();

    static {
        // Codes do not follow length order: 3 is the middle option and 2 the long one. Here the
        // long option carries raw value 10, whereas the duration, style and long-alarm tables give
        // their long option 20.
        alarmTypeTable.put(0, new LossOption(0, 0, R.string.ALARM_TYPE_OFF));
        alarmTypeTable.put(1, new LossOption(1, 1, R.string.ALARM_TYPE_SHORT));
        alarmTypeTable.put(3, new LossOption(3, 3, R.string.ALARM_TYPE_MIDDLE));
        alarmTypeTable.put(2, new LossOption(2, 10, R.string.ALARM_TYPE_LONG));

        // Same codes and labels as alarmTypeTable, except that code 2 yields 20; getAlarmDuration
        // returns these values.
        alarmDurationTable.put(0, new LossOption(0, 0, R.string.ALARM_TYPE_OFF));
        alarmDurationTable.put(1, new LossOption(1, 1, R.string.ALARM_TYPE_SHORT));
        alarmDurationTable.put(3, new LossOption(3, 3, R.string.ALARM_TYPE_MIDDLE));
        alarmDurationTable.put(2, new LossOption(2, 20, R.string.ALARM_TYPE_LONG));

        // Raw values fall as the level rises: low (code 0) is 45, middle 30, high 15.
        sensitivityTable.put(0, new LossOption(0, 45, R.string.SENSITIVITY_TYPE_LOW));
        sensitivityTable.put(1, new LossOption(1, 30, R.string.SENSITIVITY_TYPE_MIDDLE));
        sensitivityTable.put(2, new LossOption(2, 15, R.string.SENSITIVITY_TYPE_HIGH));

        // Values are negative and grow more negative as the range label gets longer, matching
        // DISTANCE_VALUES entry for entry.
        distanceTable.put(0, new LossOption(0, -90, R.string.DISTANCE_TYPE_SHORT));
        distanceTable.put(1, new LossOption(1, -100, R.string.DISTANCE_TYPE_MODERATE));
        distanceTable.put(2, new LossOption(2, -120, R.string.DISTANCE_TYPE_LONG));

        // The style and long-alarm tables repeat the alarm duration entries exactly, including 20
        // for code 2.
        alarmStyleTable.put(0, new LossOption(0, 0, R.string.ALARM_TYPE_OFF));
        alarmStyleTable.put(1, new LossOption(1, 1, R.string.ALARM_TYPE_SHORT));
        alarmStyleTable.put(3, new LossOption(3, 3, R.string.ALARM_TYPE_MIDDLE));
        alarmStyleTable.put(2, new LossOption(2, 20, R.string.ALARM_TYPE_LONG));

        longAlarmTable.put(0, new LossOption(0, 0, R.string.ALARM_TYPE_OFF));
        longAlarmTable.put(1, new LossOption(1, 1, R.string.ALARM_TYPE_SHORT));
        longAlarmTable.put(3, new LossOption(3, 3, R.string.ALARM_TYPE_MIDDLE));
        longAlarmTable.put(2, new LossOption(2, 20, R.string.ALARM_TYPE_LONG));

        // Code 0 reuses the off label but stores 255 rather than 0, while codes 1 to 3 run from
        // fast (3) to slow (10), so a larger raw value here goes with a slower label.
        frequencyTable.put(0, new LossOption(0, 255, R.string.ALARM_TYPE_OFF));
        frequencyTable.put(1, new LossOption(1, 3, R.string.FREQUENCY_TYPE_FAST));
        frequencyTable.put(2, new LossOption(2, 5, R.string.FREQUENCY_TYPE_MIDDLE));
        frequencyTable.put(3, new LossOption(3, 10, R.string.FREQUENCY_TYPE_SLOW));
    }


    /**
     * Reads the duration code from the selected mode's getPeak() and returns the raw value, so
     * code 2 gives 20. There is no null check: a code missing from the table, or a null selected
     * mode, ends in a NullPointerException.
     */
    public static int getAlarmDuration(DeviceState deviceState) {
        SportData sportData = deviceState.getSelectedMode();
        return alarmDurationTable.get(sportData.getPeak()).value;
    }

    /**
     * The code comes from getTotal(), and code 2 gives 10 here rather than the 20 the duration
     * table holds. A code outside 0 to 3 throws NullPointerException, as in getAlarmDuration.
     */
    public static int getAlarmTypeValue(DeviceState deviceState) {
        SportData sportData = deviceState.getSelectedMode();
        return alarmTypeTable.get(sportData.getTotal()).value;
    }

    /**
     * getAverage() supplies the sensitivity code; code 1 yields 30. Only codes 0 to 2 are present,
     * and any other code throws NullPointerException.
     */
    public static int getSensitivityValue(DeviceState deviceState) {
        SportData sportData = deviceState.getSelectedMode();
        return sensitivityTable.get(sportData.getAverage()).value;
    }

    /**
     * getLegacyA() supplies the code; code 3 yields 3 and code 2 yields 20.
     */
    public static int getLongAlarmValue(DeviceState deviceState) {
        SportData sportData = deviceState.getSelectedMode();
        return longAlarmTable.get(sportData.getLegacyA()).value;
    }


    /**
     * Returns 0 instead of a resource id when the code is absent, so callers can test for 0. The
     * map is looked up twice, once for the check and once for the label.
     */
    public static int getAlarmDurationLabelRes(int value) {
        return alarmDurationTable.get(value) == null ? 0 : alarmDurationTable.get(value).labelRes;
    }

    /**
     * Uses the same labels as the duration getter, since both tables pair codes 0 to 3 with the
     * same string resources.
     */
    public static int getAlarmTypeLabelRes(int value) {
        return alarmTypeTable.get(value) == null ? 0 : alarmTypeTable.get(value).labelRes;
    }

    /**
     * Same 0 fallback for an unknown code as the other guarded label getters.
     */
    public static int getAlarmStyleLabelRes(int value) {
        return alarmStyleTable.get(value) == null ? 0 : alarmStyleTable.get(value).labelRes;
    }

    public static int getLongAlarmLabelRes(int value) {
        return longAlarmTable.get(value) == null ? 0 : longAlarmTable.get(value).labelRes;
    }

    /**
     * Code 0 gives the off label and code 3 the slow label; a code such as 7 gives 0.
     */
    public static int getFrequencyLabelRes(int value) {
        return frequencyTable.get(value) == null ? 0 : frequencyTable.get(value).labelRes;
    }

    /**
     * Returns 0 for an unknown code, which differs from code 0's value of 255. A 0 result
     * therefore means the code was not found, and getFrequencyValue(2) gives 5.
     */
    public static int getFrequencyValue(int value) {
        return frequencyTable.get(value) == null ? 0 : frequencyTable.get(value).value;
    }

    /**
     * Unlike the other label getters this has no null check: value must be 0, 1 or 2, and any
     * other code throws NullPointerException instead of returning 0.
     */
    public static int getSensitivityLabelRes(int value) {
        return sensitivityTable.get(value).labelRes;
    }


    /**
     * An option code together with its raw value and its label string resource.
     */
    public static class LossOption {
        /**
         * Equal to the map key the option is stored under, in every table above.
         */
        public int code;
        /**
         * Returned by the value getters; its meaning and sign depend on the table, for example
         * negative for distance and 255 for the frequency off entry.
         */
        public int value;
        /**
         * String resource id returned by the label getters.
         */
        public int labelRes;

        public LossOption(int code, int value, int labelRes) {
            this.code = code;
            this.value = value;
            this.labelRes = labelRes;
        }
    }


    /**
     * Describes one item kind a device can be used for. Despite their names, in every scenario
     * defined below the six color getters return preset fields, not colors: getPrimaryColor gives
     * phoneAlarmType, getSecondaryColor myntAlarmType, getAccentColor sensitivityType,
     * getOutlineColor typeId, getShadowColor legacyFlagA and getHighlightColor alarmLevel. The
     * displayed colors come only from getColorHex.
     */
    public static abstract class LossScenario {
        public abstract String getName();

        public abstract int getNameRes();

        public abstract int getLargeIconRes();

        public abstract int getSmallIconRes();

        public abstract String getColorHex();

        public abstract int getPrimaryColor();

        public abstract int getSecondaryColor();

        public abstract int getAccentColor();

        public abstract int getOutlineColor();

        public abstract int getShadowColor();

        public abstract int getHighlightColor();

        /**
         * Writes three values to the device state: the localized name, the usage from
         * getOutlineColor (the preset's typeId in every scenario here), and the palette string
         * from getColorHex. It leaves alarm and sensitivity settings untouched even though the
         * scenario exposes them.
         */
        public void applyTo(DeviceState deviceState) {
            // The name comes from the string resource resolved at call time, not from getName(),
            // so the stored name follows the language active when applyTo runs.
            deviceState.setName(LanguageManager.getString(getNameRes()));
            deviceState.setUsage(getOutlineColor());
            deviceState.setUsageColorGradient(getColorHex());
        }
    }

    /**
     * Returns the scenario for the given code, or null if the code is unknown.
     */
    public static LossScenario getScenario(int value) {
        LossScenario scenario = null;
        // Codes 0 to 10 and -1 each select one shared static instance, so callers get the same
        // object on every call; for example 3 gives carScenario and -1 gives customScenario.
        switch (value) {
            case 0: {
                scenario = keysScenario;
                break;
            }
            case 1: {
                scenario = walletScenario;
                break;
            }
            case 2: {
                scenario = purseScenario;
                break;
            }
            case 3: {
                scenario = carScenario;
                break;
            }
            case 4: {
                scenario = childScenario;
                break;
            }
            case 5: {
                scenario = petScenario;
                break;
            }
            case 6: {
                scenario = backpackScenario;
                break;
            }
            case 7: {
                scenario = suitcaseScenario;
                break;
            }
            case 8: {
                scenario = luggageCaseScenario;
                break;
            }
            // The custom scenario's code, -1, lies outside the 0 to 10 run, yet its palette slot,
            // 9, sits between luggage and the GPS scenarios.
            case -1: {
                scenario = customScenario;
                break;
            }
            case 9: {
                scenario = gpsChildScenario;
                break;
            }
            case 10: {
                scenario = gpsOldmanScenario;
                break;
            }
        }
        return scenario;
    }

    /**
     * Code 0 in getScenario. Apart from the name resource, icons and palette index, every getter
     * reads the KEYS_TYPE preset on each call, so a change to that preset is seen on the next
     * call.
     */
    public static LossScenario keysScenario = new LossScenario() {
        @Override
        public String getName() {
            return KEYS_TYPE.name;
        }

        @Override
        public int getNameRes() {
            return R.string.USAGE_SCENARIO_KEYS;
        }

        @Override
        public int getLargeIconRes() {
            return R.drawable.loss_settings_key_55dp;
        }

        @Override
        public int getSmallIconRes() {
            return R.drawable.loss_settings_key_35dp;
        }

        @Override
        public String getColorHex() {
            return COLOR_PALETTE[0];
        }

        @Override
        public int getPrimaryColor() {
            return KEYS_TYPE.phoneAlarmType;
        }

        @Override
        public int getSecondaryColor() {
            return KEYS_TYPE.myntAlarmType;
        }

        @Override
        public int getAccentColor() {
            return KEYS_TYPE.sensitivityType;
        }

        @Override
        public int getOutlineColor() {
            return KEYS_TYPE.typeId;
        }

        @Override
        public int getShadowColor() {
            return KEYS_TYPE.legacyFlagA;
        }

        @Override
        public int getHighlightColor() {
            return KEYS_TYPE.alarmLevel;
        }
    };

    /**
     * Code 1; the same shape as keysScenario, backed by WALLET_TYPE and palette index 1.
     */
    public static LossScenario walletScenario = new LossScenario() {
        @Override
        public String getName() {
            return WALLET_TYPE.name;
        }

        @Override
        public int getNameRes() {
            return R.string.USAGE_SCENARIO_WALLET;
        }

        @Override
        public int getLargeIconRes() {
            return R.drawable.loss_settings_wallet_55dp;
        }

        @Override
        public int getSmallIconRes() {
            return R.drawable.loss_settings_wallet_35dp;
        }

        @Override
        public String getColorHex() {
            return COLOR_PALETTE[1];
        }

        @Override
        public int getPrimaryColor() {
            return WALLET_TYPE.phoneAlarmType;
        }

        @Override
        public int getSecondaryColor() {
            return WALLET_TYPE.myntAlarmType;
        }

        @Override
        public int getAccentColor() {
            return WALLET_TYPE.sensitivityType;
        }

        @Override
        public int getOutlineColor() {
            return WALLET_TYPE.typeId;
        }

        @Override
        public int getShadowColor() {
            return WALLET_TYPE.legacyFlagA;
        }

        @Override
        public int getHighlightColor() {
            return WALLET_TYPE.alarmLevel;
        }
    };

    /**
     * Code 2, backed by PURSE_TYPE with palette index 2; its getters are declared in a different
     * order from the first two scenarios, which has no effect on behavior.
     */
    public static LossScenario purseScenario = new LossScenario() {
        @Override
        public String getName() {
            return PURSE_TYPE.name;
        }

        @Override
        public int getNameRes() {
            return R.string.USAGE_SCENARIO_PURSE;
        }

        @Override
        public int getLargeIconRes() {
            return R.drawable.loss_settings_purse_55dp;
        }

        @Override
        public int getSmallIconRes() {
            return R.drawable.loss_settings_purse_35dp;
        }

        @Override
        public int getPrimaryColor() {
            return PURSE_TYPE.phoneAlarmType;
        }

        @Override
        public int getSecondaryColor() {
            return PURSE_TYPE.myntAlarmType;
        }

        @Override
        public int getAccentColor() {
            return PURSE_TYPE.sensitivityType;
        }

        @Override
        public String getColorHex() {
            return COLOR_PALETTE[2];
        }

        @Override
        public int getOutlineColor() {
            return PURSE_TYPE.typeId;
        }

        @Override
        public int getShadowColor() {
            return PURSE_TYPE.legacyFlagA;
        }

        @Override
        public int getHighlightColor() {
            return PURSE_TYPE.alarmLevel;
        }
    };

    /**
     * Code 3, backed by CAR_TYPE with palette index 3.
     */
    public static LossScenario carScenario = new LossScenario() {
        @Override
        public String getName() {
            return CAR_TYPE.name;
        }

        @Override
        public int getNameRes() {
            return R.string.USAGE_SCENARIO_CAR;
        }

        @Override
        public int getLargeIconRes() {
            return R.drawable.loss_settings_car_55dp;
        }

        @Override
        public int getSmallIconRes() {
            return R.drawable.loss_settings_car_35dp;
        }

        @Override
        public int getPrimaryColor() {
            return CAR_TYPE.phoneAlarmType;
        }

        @Override
        public int getSecondaryColor() {
            return CAR_TYPE.myntAlarmType;
        }

        @Override
        public int getAccentColor() {
            return CAR_TYPE.sensitivityType;
        }

        @Override
        public String getColorHex() {
            return COLOR_PALETTE[3];
        }

        @Override
        public int getOutlineColor() {
            return CAR_TYPE.typeId;
        }

        @Override
        public int getShadowColor() {
            return CAR_TYPE.legacyFlagA;
        }

        @Override
        public int getHighlightColor() {
            return CAR_TYPE.alarmLevel;
        }
    };

    /**
     * Code 4, backed by CHILD_TYPE with palette index 4; the GPS child scenario further down uses
     * a separate preset.
     */
    public static LossScenario childScenario = new LossScenario() {
        @Override
        public String getName() {
            return CHILD_TYPE.name;
        }

        @Override
        public int getNameRes() {
            return R.string.USAGE_SCENARIO_CHILD;
        }

        @Override
        public int getLargeIconRes() {
            return R.drawable.loss_settings_child_55dp;
        }

        @Override
        public int getSmallIconRes() {
            return R.drawable.loss_settings_child_35dp;
        }

        @Override
        public int getPrimaryColor() {
            return CHILD_TYPE.phoneAlarmType;
        }

        @Override
        public int getSecondaryColor() {
            return CHILD_TYPE.myntAlarmType;
        }

        @Override
        public int getAccentColor() {
            return CHILD_TYPE.sensitivityType;
        }

        @Override
        public String getColorHex() {
            return COLOR_PALETTE[4];
        }

        @Override
        public int getOutlineColor() {
            return CHILD_TYPE.typeId;
        }

        @Override
        public int getShadowColor() {
            return CHILD_TYPE.legacyFlagA;
        }

        @Override
        public int getHighlightColor() {
            return CHILD_TYPE.alarmLevel;
        }
    };
    /**
     * Code 5, backed by PET_TYPE with palette index 5.
     */
    public static LossScenario petScenario = new LossScenario() {
        @Override
        public String getName() {
            return PET_TYPE.name;
        }

        @Override
        public int getNameRes() {
            return R.string.USAGE_SCENARIO_PET;
        }

        @Override
        public int getLargeIconRes() {
            return R.drawable.loss_settings_pet_55dp;
        }

        @Override
        public int getSmallIconRes() {
            return R.drawable.loss_settings_pet_35dp;
        }

        @Override
        public int getPrimaryColor() {
            return PET_TYPE.phoneAlarmType;
        }

        @Override
        public int getSecondaryColor() {
            return PET_TYPE.myntAlarmType;
        }

        @Override
        public int getAccentColor() {
            return PET_TYPE.sensitivityType;
        }

        @Override
        public String getColorHex() {
            return COLOR_PALETTE[5];
        }

        @Override
        public int getOutlineColor() {
            return PET_TYPE.typeId;
        }

        @Override
        public int getShadowColor() {
            return PET_TYPE.legacyFlagA;
        }

        @Override
        public int getHighlightColor() {
            return PET_TYPE.alarmLevel;
        }
    };

    /**
     * Code 6, backed by BACKPACK_TYPE with palette index 6.
     */
    public static LossScenario backpackScenario = new LossScenario() {
        @Override
        public String getName() {
            return BACKPACK_TYPE.name;
        }

        @Override
        public int getNameRes() {
            return R.string.USAGE_SCENARIO_BACKPACK;
        }

        @Override
        public int getLargeIconRes() {
            return R.drawable.loss_settings_backpack_55dp;
        }

        @Override
        public int getSmallIconRes() {
            return R.drawable.loss_settings_backpack_35dp;
        }

        @Override
        public int getPrimaryColor() {
            return BACKPACK_TYPE.phoneAlarmType;
        }

        @Override
        public int getSecondaryColor() {
            return BACKPACK_TYPE.myntAlarmType;
        }

        @Override
        public int getAccentColor() {
            return BACKPACK_TYPE.sensitivityType;
        }

        @Override
        public String getColorHex() {
            return COLOR_PALETTE[6];
        }

        @Override
        public int getOutlineColor() {
            return BACKPACK_TYPE.typeId;
        }

        @Override
        public int getShadowColor() {
            return BACKPACK_TYPE.legacyFlagA;
        }

        @Override
        public int getHighlightColor() {
            return BACKPACK_TYPE.alarmLevel;
        }
    };
    /**
     * Code 7, backed by SUITCASE_TYPE with palette index 7.
     */
    public static LossScenario suitcaseScenario = new LossScenario() {
        @Override
        public String getName() {
            return SUITCASE_TYPE.name;
        }

        @Override
        public int getNameRes() {
            return R.string.USAGE_SCENARIO_SUITCASE;
        }

        @Override
        public int getLargeIconRes() {
            return R.drawable.loss_settings_suitcase_55dp;
        }

        @Override
        public int getSmallIconRes() {
            return R.drawable.loss_settings_suitcase_35dp;
        }

        @Override
        public int getPrimaryColor() {
            return SUITCASE_TYPE.phoneAlarmType;
        }

        @Override
        public int getSecondaryColor() {
            return SUITCASE_TYPE.myntAlarmType;
        }

        @Override
        public int getAccentColor() {
            return SUITCASE_TYPE.sensitivityType;
        }

        @Override
        public String getColorHex() {
            return COLOR_PALETTE[7];
        }

        @Override
        public int getOutlineColor() {
            return SUITCASE_TYPE.typeId;
        }

        @Override
        public int getShadowColor() {
            return SUITCASE_TYPE.legacyFlagA;
        }

        @Override
        public int getHighlightColor() {
            return SUITCASE_TYPE.alarmLevel;
        }
    };
    /**
     * Code 8, backed by LUGGAGE_TYPE with palette index 8, the last scenario whose palette index
     * equals its code.
     */
    public static LossScenario luggageCaseScenario = new LossScenario() {

        @Override
        public String getName() {
            return LUGGAGE_TYPE.name;
        }

        @Override
        public int getNameRes() {
            return R.string.USAGE_SCENARIO_LUGGAGECASE;
        }

        @Override
        public int getLargeIconRes() {
            return R.drawable.loss_settings_luggagecase_55dp;
        }

        @Override
        public int getSmallIconRes() {
            return R.drawable.loss_settings_luggagecase_35dp;
        }

        @Override
        public int getPrimaryColor() {
            return LUGGAGE_TYPE.phoneAlarmType;
        }

        @Override
        public int getSecondaryColor() {
            return LUGGAGE_TYPE.myntAlarmType;
        }

        @Override
        public int getAccentColor() {
            return LUGGAGE_TYPE.sensitivityType;
        }

        @Override
        public String getColorHex() {
            return COLOR_PALETTE[8];
        }

        @Override
        public int getOutlineColor() {
            return LUGGAGE_TYPE.typeId;
        }

        @Override
        public int getShadowColor() {
            return LUGGAGE_TYPE.legacyFlagA;
        }

        @Override
        public int getHighlightColor() {
            return LUGGAGE_TYPE.alarmLevel;
        }
    };
    /**
     * Selected by code -1 and backed by CUSTOM_TYPE; it takes palette index 9, the slot after
     * luggage.
     */
    public static LossScenario customScenario = new LossScenario() {
        @Override
        public String getName() {
            return CUSTOM_TYPE.name;
        }

        @Override
        public int getNameRes() {
            return R.string.USAGE_SCENARIO_CUSTOM;
        }

        @Override
        public int getLargeIconRes() {
            return R.drawable.loss_settings_customization_55dp;
        }

        @Override
        public int getSmallIconRes() {
            return R.drawable.loss_settings_customization_35dp;
        }

        @Override
        public String getColorHex() {
            return COLOR_PALETTE[9];
        }

        @Override
        public int getPrimaryColor() {
            return CUSTOM_TYPE.phoneAlarmType;
        }

        @Override
        public int getSecondaryColor() {
            return CUSTOM_TYPE.myntAlarmType;
        }

        @Override
        public int getAccentColor() {
            return CUSTOM_TYPE.sensitivityType;
        }

        @Override
        public int getOutlineColor() {
            return CUSTOM_TYPE.typeId;
        }

        @Override
        public int getShadowColor() {
            return CUSTOM_TYPE.legacyFlagA;
        }

        @Override
        public int getHighlightColor() {
            return CUSTOM_TYPE.alarmLevel;
        }
    };
    /**
     * Code 9 but palette index 10, because index 9 is already taken by the custom scenario. It is
     * backed by CHILD_GPS_TYPE, not CHILD_TYPE.
     */
    public static LossScenario gpsChildScenario = new LossScenario() {
        @Override
        public String getName() {
            return CHILD_GPS_TYPE.name;
        }

        @Override
        public int getNameRes() {
            return R.string.USAGE_GPS_CHILD;
        }

        @Override
        public int getLargeIconRes() {
            return R.drawable.loss_settings_gps_child_55dp;
        }

        @Override
        public int getSmallIconRes() {
            return R.drawable.loss_settings_gps_child_35dp;
        }

        @Override
        public String getColorHex() {
            return COLOR_PALETTE[10];
        }

        @Override
        public int getPrimaryColor() {
            return CHILD_GPS_TYPE.phoneAlarmType;
        }

        @Override
        public int getSecondaryColor() {
            return CHILD_GPS_TYPE.myntAlarmType;
        }

        @Override
        public int getAccentColor() {
            return CHILD_GPS_TYPE.sensitivityType;
        }

        @Override
        public int getOutlineColor() {
            return CHILD_GPS_TYPE.typeId;
        }

        @Override
        public int getShadowColor() {
            return CHILD_GPS_TYPE.legacyFlagA;
        }

        @Override
        public int getHighlightColor() {
            return CHILD_GPS_TYPE.alarmLevel;
        }
    };
    /**
     * Code 10 with palette index 11, the last COLOR_PALETTE entry, so a further scenario would
     * need a new palette entry; an index of 12 would throw ArrayIndexOutOfBoundsException. It is
     * backed by OLD_MAN_TYPE.
     */
    public static LossScenario gpsOldmanScenario = new LossScenario() {
        @Override
        public String getName() {
            return OLD_MAN_TYPE.name;
        }

        @Override
        public int getNameRes() {
            return R.string.USAGE_GPS_OLDMAN;
        }

        @Override
        public int getLargeIconRes() {
            return R.drawable.loss_settings_older_55dp;
        }

        // The small icon's resource name contains gps while the large icon's does not, so the two
        // icons come from differently named drawables.
        @Override
        public int getSmallIconRes() {
            return R.drawable.loss_settings_gps_older_35dp;
        }

        @Override
        public String getColorHex() {
            return COLOR_PALETTE[11];
        }

        @Override
        public int getPrimaryColor() {
            return OLD_MAN_TYPE.phoneAlarmType;
        }

        @Override
        public int getSecondaryColor() {
            return OLD_MAN_TYPE.myntAlarmType;
        }

        @Override
        public int getAccentColor() {
            return OLD_MAN_TYPE.sensitivityType;
        }

        @Override
        public int getOutlineColor() {
            return OLD_MAN_TYPE.typeId;
        }

        @Override
        public int getShadowColor() {
            return OLD_MAN_TYPE.legacyFlagA;
        }

        @Override
        public int getHighlightColor() {
            return OLD_MAN_TYPE.alarmLevel;
        }
    };
}
