/*
 * Holds the app-side state of one tag: its identity and version strings, last location, battery, a
 * bit field of status flags, SIM details kept in an EventCode, and GPS, authority and activity
 * data kept in a GpsInfo. Beside these sit two lazily built lists: item modes (SportData), chosen
 * by matching usage against each entry's count, and button profiles (SportSummary), chosen by
 * matching controlMode against each entry's type. The matched checks compare the selected entry
 * with its preset, and the apply methods copy the preset into it. The lists copy serialNumber and
 * depend on the device type when they are built, so set those first. Equality and hashing rest on
 * the serial number alone.
 */
package com.melnovan.mynt.device;

import com.melnovan.mynt.BitOps;
import com.melnovan.mynt.Constants;
import com.melnovan.mynt.MyntUiState;
import com.melnovan.mynt.api.mode.ConnectMode;
import com.melnovan.mynt.api.mode.ControlMode;
import com.melnovan.mynt.model.EventCode;
import com.melnovan.mynt.model.GpsInfo;
import com.melnovan.mynt.model.SportData;
import com.melnovan.mynt.model.SportSummary;
import com.melnovan.mynt.preset.AlarmType;
import com.melnovan.mynt.preset.ClickMapping;
import com.melnovan.mynt.preset.ControlPresets;
import com.melnovan.mynt.preset.ItemCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementing Constants brings in the STATE_FLAG_* and STATE_MASK_* names that the flag accessors
 * below pass to BitOps.
 */
public class DeviceState implements Constants {

    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_ONLINE = 2;
    public static final int LEVEL_LOW = 0;
    public static final int LEVEL_MEDIUM = 1;
    public static final int LEVEL_HIGH = 2;

    /**
     * Null until initProfiles, setProfiles or the first getSelectedProfile runs, so getProfiles
     * can return null before that.
     */
    private List<SportSummary> profileList;
    /**
     * Null until initModes, setModes or the first getSelectedMode runs, so getModes can return
     * null before that.
     */
    private List<SportData> modeList;
    /**
     * Seconds since the epoch, because the constructor divides currentTimeMillis by 1000; for
     * example 1,700,000,000,123 ms is stored as 1,700,000,000.
     */
    private long updateTime;
    private long locationTime;
    private String serialNumber;
    private String mac;
    private String password;
    private String pic;
    private double latitude;
    private double longitude;
    private int locationAccuracy;
    private String firmwareVersion;
    private String hardwareVersion;
    private String softwareVersion;
    private String cloudId;
    private String name;
    private long picTime;
    private String usageColorGradient;
    /**
     * Matched against SportSummary.getType() to pick the profile, and passed to
     * ControlPresets.presetForMode to find its preset.
     */
    private int controlMode;
    /**
     * Matched against SportData.getCount() to pick the mode, and passed to ItemCategory.fromId to
     * find its preset; it starts at -1.
     */
    private int usage;
    private GpsInfo gpsInfo;
    private EventCode simInfo;
    private ConnectMode connectMode;
    /**
     * Read and written through getDeviceType and setDeviceType. Value 1 adds two modes in
     * initModes and lets applyMode write alarm level and legacyA, while isModeMatched compares
     * those two fields for any value other than 0.
     */
    private int modelVariant;
    /**
     * One int shared by report mode, found, control enable, reset (128), invalid location (256)
     * and displayed (512); setFlags overwrites all of them at once.
     */
    private int flags;
    private int battery;
    private long bindTime;
    /**
     * Public and written directly by callers; getUiState reads online and connecting to choose the
     * UI state.
     */
    public boolean online;
    public boolean connecting;
    public boolean initialized;
    public int rssi;

    /**
     * Strings start empty rather than null, so hashCode, equals and getChipType work on a fresh
     * object. Since 15 is binary 1111, the reset, invalid-location and displayed bits (128, 256,
     * 512) also start cleared.
     */
    public DeviceState() {
        this.cloudId = "-1";
        this.name = "";
        this.serialNumber = "";
        this.mac = "";
        this.password = "";
        this.pic = "";
        this.latitude = 0.0;
        this.longitude = 0.0;
        this.locationAccuracy = 0;
        this.firmwareVersion = "";
        this.hardwareVersion = "";
        this.softwareVersion = "";
        // getSelectedProfile uses this starting value to choose a profile until setControlMode
        // changes it.
        this.controlMode = ControlMode.CONTROL_MODE_DEFAULT.value();
        this.usage = -1;
        this.updateTime = System.currentTimeMillis() / 1000L;
        this.battery = 100;
        // Both holders are created here so the delegating SIM, work status, authority and activity
        // accessors have an object to read and write from the start.
        this.simInfo = new EventCode();
        this.gpsInfo = new GpsInfo();
        this.modelVariant = 0;
        this.connectMode = ConnectMode.CONNECT_BLE;
        // 15 sets none of the bits 16, 32 or 64, so report mode, the found flag and control
        // enable all start cleared.
        this.flags = 15;
        this.online = false;
        this.connecting = false;
        this.initialized = false;
        this.rssi = -120;
    }

    /**
     * Replaces any existing mode list with the ItemCategory presets, stamping each entry with the
     * serialNumber current at this moment. Ten categories always go in, so device type 0 gives ten
     * entries and type 1 gives twelve.
     */
    public void initModes() {
        modeList = new ArrayList<>();
        modeList.add(new SportData(this.serialNumber, ItemCategory.KEYS_TYPE.name, ItemCategory.KEYS_TYPE.typeId, ItemCategory.KEYS_TYPE.phoneAlarmType, ItemCategory.KEYS_TYPE.myntAlarmType, ItemCategory.KEYS_TYPE.sensitivityType, ItemCategory.KEYS_TYPE.alarmLevel));
        modeList.add(new SportData(this.serialNumber, ItemCategory.WALLET_TYPE.name, ItemCategory.WALLET_TYPE.typeId, ItemCategory.WALLET_TYPE.phoneAlarmType, ItemCategory.WALLET_TYPE.myntAlarmType, ItemCategory.WALLET_TYPE.sensitivityType, ItemCategory.WALLET_TYPE.alarmLevel));
        modeList.add(new SportData(this.serialNumber, ItemCategory.PURSE_TYPE.name, ItemCategory.PURSE_TYPE.typeId, ItemCategory.PURSE_TYPE.phoneAlarmType, ItemCategory.PURSE_TYPE.myntAlarmType, ItemCategory.PURSE_TYPE.sensitivityType, ItemCategory.PURSE_TYPE.alarmLevel));
        modeList.add(new SportData(this.serialNumber, ItemCategory.CAR_TYPE.name, ItemCategory.CAR_TYPE.typeId, ItemCategory.CAR_TYPE.phoneAlarmType, ItemCategory.CAR_TYPE.myntAlarmType, ItemCategory.CAR_TYPE.sensitivityType, ItemCategory.CAR_TYPE.alarmLevel));
        modeList.add(new SportData(this.serialNumber, ItemCategory.CHILD_TYPE.name, ItemCategory.CHILD_TYPE.typeId, ItemCategory.CHILD_TYPE.phoneAlarmType, ItemCategory.CHILD_TYPE.myntAlarmType, ItemCategory.CHILD_TYPE.sensitivityType, ItemCategory.CHILD_TYPE.alarmLevel));
        modeList.add(new SportData(this.serialNumber, ItemCategory.PET_TYPE.name, ItemCategory.PET_TYPE.typeId, ItemCategory.PET_TYPE.phoneAlarmType, ItemCategory.PET_TYPE.myntAlarmType, ItemCategory.PET_TYPE.sensitivityType, ItemCategory.PET_TYPE.alarmLevel));
        modeList.add(new SportData(this.serialNumber, ItemCategory.BACKPACK_TYPE.name, ItemCategory.BACKPACK_TYPE.typeId, ItemCategory.BACKPACK_TYPE.phoneAlarmType, ItemCategory.BACKPACK_TYPE.myntAlarmType, ItemCategory.BACKPACK_TYPE.sensitivityType, ItemCategory.BACKPACK_TYPE.alarmLevel));
        modeList.add(new SportData(this.serialNumber, ItemCategory.SUITCASE_TYPE.name, ItemCategory.SUITCASE_TYPE.typeId, ItemCategory.SUITCASE_TYPE.phoneAlarmType, ItemCategory.SUITCASE_TYPE.myntAlarmType, ItemCategory.SUITCASE_TYPE.sensitivityType, ItemCategory.SUITCASE_TYPE.alarmLevel));
        modeList.add(new SportData(this.serialNumber, ItemCategory.LUGGAGE_TYPE.name, ItemCategory.LUGGAGE_TYPE.typeId, ItemCategory.LUGGAGE_TYPE.phoneAlarmType, ItemCategory.LUGGAGE_TYPE.myntAlarmType, ItemCategory.LUGGAGE_TYPE.sensitivityType, ItemCategory.LUGGAGE_TYPE.alarmLevel));
        modeList.add(new SportData(this.serialNumber, ItemCategory.CUSTOM_TYPE.name, ItemCategory.CUSTOM_TYPE.typeId, ItemCategory.CUSTOM_TYPE.phoneAlarmType, ItemCategory.CUSTOM_TYPE.myntAlarmType, ItemCategory.CUSTOM_TYPE.sensitivityType, ItemCategory.CUSTOM_TYPE.alarmLevel));
        // Checked only while the list is built; changing the device type later adds or removes
        // nothing until initModes runs again or setModes(null) makes the next getSelectedMode
        // rebuild.
        if (this.modelVariant == 1) {
            modeList.add(new SportData(this.serialNumber, ItemCategory.CHILD_GPS_TYPE.name, ItemCategory.CHILD_GPS_TYPE.typeId, ItemCategory.CHILD_GPS_TYPE.phoneAlarmType, ItemCategory.CHILD_GPS_TYPE.myntAlarmType, ItemCategory.CHILD_GPS_TYPE.sensitivityType, ItemCategory.CHILD_GPS_TYPE.alarmLevel));
            modeList.add(new SportData(this.serialNumber, ItemCategory.OLD_MAN_TYPE.name, ItemCategory.OLD_MAN_TYPE.typeId, ItemCategory.OLD_MAN_TYPE.phoneAlarmType, ItemCategory.OLD_MAN_TYPE.myntAlarmType, ItemCategory.OLD_MAN_TYPE.sensitivityType, ItemCategory.OLD_MAN_TYPE.alarmLevel));
        }
    }

    /**
     * Replaces any existing profile list with the five ControlPresets entries; like initModes, it
     * copies serialNumber as it is at call time.
     */
    public void initProfiles() {
        profileList = new ArrayList<>();
        profileList.add(new SportSummary(this.serialNumber, ControlPresets.MUSIC_PRESET.name, ControlPresets.MUSIC_PRESET.id, ControlPresets.MUSIC_PRESET.clickAction, ControlPresets.MUSIC_PRESET.doubleClickAction, ControlPresets.MUSIC_PRESET.tripleClickAction, ControlPresets.MUSIC_PRESET.longClickAction, ControlPresets.MUSIC_PRESET.clickHoldAction));
        profileList.add(new SportSummary(this.serialNumber, ControlPresets.CAMERA_PRESET.name, ControlPresets.CAMERA_PRESET.id, ControlPresets.CAMERA_PRESET.clickAction, ControlPresets.CAMERA_PRESET.doubleClickAction, ControlPresets.CAMERA_PRESET.tripleClickAction, ControlPresets.CAMERA_PRESET.longClickAction, ControlPresets.CAMERA_PRESET.clickHoldAction));
        profileList.add(new SportSummary(this.serialNumber, ControlPresets.PPT_PRESET.name, ControlPresets.PPT_PRESET.id, ControlPresets.PPT_PRESET.clickAction, ControlPresets.PPT_PRESET.doubleClickAction, ControlPresets.PPT_PRESET.tripleClickAction, ControlPresets.PPT_PRESET.longClickAction, ControlPresets.PPT_PRESET.clickHoldAction));
        profileList.add(new SportSummary(this.serialNumber, ControlPresets.CUSTOM_PRESET.name, ControlPresets.CUSTOM_PRESET.id, ControlPresets.CUSTOM_PRESET.clickAction, ControlPresets.CUSTOM_PRESET.doubleClickAction, ControlPresets.CUSTOM_PRESET.tripleClickAction, ControlPresets.CUSTOM_PRESET.longClickAction, ControlPresets.CUSTOM_PRESET.clickHoldAction));
        profileList.add(new SportSummary(this.serialNumber, ControlPresets.DEFAULT_PRESET.name, ControlPresets.DEFAULT_PRESET.id, ControlPresets.DEFAULT_PRESET.clickAction, ControlPresets.DEFAULT_PRESET.doubleClickAction, ControlPresets.DEFAULT_PRESET.tripleClickAction, ControlPresets.DEFAULT_PRESET.longClickAction, ControlPresets.DEFAULT_PRESET.clickHoldAction));
    }

    /**
     * Returns the live list rather than a copy, so edits made through it change what
     * getSelectedMode finds.
     */
    public List<SportData> getModes() {
        return this.modeList;
    }

    public List<SportSummary> getProfiles() {
        return this.profileList;
    }

    /**
     * Stores the list as given; passing null makes the next getSelectedMode rebuild the defaults.
     */
    public void setModes(List<SportData> list) {
        this.modeList = list;
    }

    /**
     * Stores the list as given; passing null makes the next getSelectedProfile rebuild the five
     * defaults.
     */
    public void setProfiles(List<SportSummary> list) {
        this.profileList = list;
    }

    /**
     * Builds the default list on first use. The entry whose count equals usage is
     * returned; usage starts at -1, so until it is set this falls through to a
     * custom-category mode that is created fresh on every call and never added to modeList.
     */
    public SportData getSelectedMode() {
        if (modeList == null) {
            initModes();
        }
        // The first match wins, so if two entries share a count, the earlier one in the list is
        // returned.
        for (SportData data : this.modeList) {
            if (data.getCount() == this.usage) return data;
        }
        // This fallback is built from six preset values and leaves out the alarm level that the
        // initModes entries carry.
        SportData result = new SportData(this.serialNumber, ItemCategory.CUSTOM_TYPE.name, ItemCategory.CUSTOM_TYPE.typeId, ItemCategory.CUSTOM_TYPE.phoneAlarmType, ItemCategory.CUSTOM_TYPE.myntAlarmType, ItemCategory.CUSTOM_TYPE.sensitivityType);
        return result;
    }

    /**
     * Builds the profiles on first use, then returns the first entry whose type equals
     * controlMode. With no match, the custom preset is returned as a new object that profileList
     * does not hold, so changes to it are lost unless the caller stores it.
     */
    public SportSummary getSelectedProfile() {
        if (profileList == null) {
            initProfiles();
        }
        for (SportSummary data : this.profileList) {
            if (data.getType() == this.controlMode) return data;
        }
        SportSummary result = new SportSummary(this.serialNumber, ControlPresets.CUSTOM_PRESET.name, ControlPresets.CUSTOM_PRESET.id, ControlPresets.CUSTOM_PRESET.clickAction, ControlPresets.CUSTOM_PRESET.doubleClickAction, ControlPresets.CUSTOM_PRESET.tripleClickAction, ControlPresets.CUSTOM_PRESET.longClickAction, ControlPresets.CUSTOM_PRESET.clickHoldAction);
        return result;
    }

    /**
     * Tells whether the selected mode still holds the preset values of the category that usage
     * names. Device type 0 compares three fields: myntAlarmType with peak, phoneAlarmType with
     * total and sensitivityType with average. Any other type also compares legacyFlagA with
     * legacyA and alarmLevel with minimum.
     */
    public boolean isModeMatched() {
        boolean result = true;
        AlarmType custom = ItemCategory.fromId(this.usage);
        SportData selectedMode = getSelectedMode();
        if (this.modelVariant == 0) {
            if (!(custom.myntAlarmType == selectedMode.getPeak() && custom.phoneAlarmType == selectedMode.getTotal() && custom.sensitivityType == selectedMode.getAverage())) {
                result = false;
            }
        } else if (!(custom.myntAlarmType == selectedMode.getPeak() && custom.phoneAlarmType == selectedMode.getTotal() && custom.sensitivityType == selectedMode.getAverage() && custom.legacyFlagA == selectedMode.getLegacyA() && custom.alarmLevel == selectedMode.getMinimum())) {
            result = false;
        }
        return result;
    }

    /**
     * Tells whether the selected profile still equals the preset from presetForMode(controlMode),
     * field by field: click with total, double click with peak, triple click with average,
     * click-hold with maximum and long click with minimum. This field mapping differs from the one
     * isModeMatched uses.
     */
    public boolean isProfileMatched() {
        boolean result = true;
        ClickMapping selectedPreset = ControlPresets.presetForMode(this.controlMode);
        SportSummary selectedProfile = getSelectedProfile();
        if (!(selectedPreset.clickAction == selectedProfile.getTotal() && selectedPreset.doubleClickAction == selectedProfile.getPeak() && selectedPreset.tripleClickAction == selectedProfile.getAverage() && selectedPreset.clickHoldAction == selectedProfile.getMaximum() && selectedPreset.longClickAction == selectedProfile.getMinimum())) {
            result = false;
        }
        return result;
    }

    /**
     * Writes the preset into the selected profile using the same field mapping isProfileMatched
     * compares. When controlMode matches a list entry, that entry is changed in place; otherwise
     * the result is a detached object the caller must store.
     */
    public SportSummary applyProfile() {
        ClickMapping selectedPreset = ControlPresets.presetForMode(this.controlMode).copy();
        SportSummary selectedProfile = getSelectedProfile();
        selectedProfile.setTotal(selectedPreset.clickAction);
        selectedProfile.setPeak(selectedPreset.doubleClickAction);
        selectedProfile.setAverage(selectedPreset.tripleClickAction);
        selectedProfile.setMaximum(selectedPreset.clickHoldAction);
        selectedProfile.setMinimum(selectedPreset.longClickAction);
        return selectedProfile;
    }

    /**
     * Writes the preset values into the selected mode. If the list holds a mode whose count equals
     * usage, that entry is changed in place; otherwise the fallback is a new object
     * the list does not hold, so callers must store it themselves.
     */
    public SportData applyMode() {
        AlarmType selectedMode = ItemCategory.fromId(this.usage).copy();
        SportData selectedMode2 = getSelectedMode();
        selectedMode2.setPeak(selectedMode.myntAlarmType);
        selectedMode2.setTotal(selectedMode.phoneAlarmType);
        selectedMode2.setAverage(selectedMode.sensitivityType);
        // Only device type 1 has alarm level and legacyA written; for other types those fields
        // keep whatever values they already held.
        if (this.modelVariant == 1) {
            selectedMode2.setMinimum(selectedMode.alarmLevel);
            selectedMode2.setLegacyA(selectedMode.legacyFlagA);
        }
        return selectedMode2;
    }

    /**
     * Report mode wins over connecting, and connecting wins over online. For example, online and
     * connecting both true gives CONNECTING, and any state with report mode set gives REPORT.
     */
    public MyntUiState getUiState() {
        return isReportMode() ? MyntUiState.REPORT : connecting ? MyntUiState.CONNECTING : online ? MyntUiState.ONLINE : MyntUiState.OFFLINE;
    }

    public EventCode getSimInfo() {
        return this.simInfo;
    }

    /**
     * Replaces the object the SIM accessors below read and write; it must be non-null, and any
     * reference a caller kept to the old object no longer tracks this state.
     */
    public void setSimInfo(EventCode eventCode) {
        this.simInfo = eventCode;
    }

    /**
     * The SIM accessors map onto EventCode fields: status to value, type to type, expiry to
     * startTime and ICCID to message.
     */
    public int getSimStatus() {
        return this.simInfo.value;
    }

    public void setSimStatus(int i) {
        this.simInfo.value = i;
    }

    public int getSimType() {
        return this.simInfo.type;
    }

    public void setSimType(int i) {
        this.simInfo.type = i;
    }

    public long getSimExpiryTime() {
        return this.simInfo.startTime;
    }

    public void setSimExpiryTime(long j) {
        this.simInfo.startTime = j;
    }

    public String getIccid() {
        return this.simInfo.message;
    }

    public void setIccid(String str) {
        this.simInfo.message = str;
    }

    public GpsInfo getGpsInfo() {
        return this.gpsInfo;
    }

    /**
     * Swapping gpsInfo also swaps the work status, authority and step and calorie values read
     * through it; it must be non-null for those accessors.
     */
    public void setGpsInfo(GpsInfo gpsInfo) {
        this.gpsInfo = gpsInfo;
    }

    public int getDeviceType() {
        return this.modelVariant;
    }

    public void setDeviceType(int i) {
        this.modelVariant = i;
    }

    public int getWorkStatus() {
        return this.gpsInfo.getWorkStatus();
    }

    public void setWorkStatus(int i) {
        this.gpsInfo.setWorkStatus(i);
    }

    /**
     * Report mode and found are both tested under STATE_MASK_LOST, each against its own flag
     * value, so they read the same masked bits.
     */
    public boolean isReportMode() {
        return BitOps.testBits(this.flags, STATE_FLAG_LOST, STATE_MASK_LOST);
    }

    public void setReportMode(boolean flag) {
        this.flags = BitOps.selectBits(this.flags, STATE_FLAG_LOST, STATE_MASK_LOST, flag);
    }

    public boolean isFound() {
        return BitOps.testBits(this.flags, STATE_FLAG_FOUND, STATE_MASK_LOST);
    }

    /**
     * Passes the same mask as setReportMode, so a maintainer changing either constant must keep
     * the two in step.
     */
    public void setFound(boolean flag) {
        this.flags = BitOps.selectBits(this.flags, STATE_FLAG_FOUND, STATE_MASK_LOST, flag);
    }

    public long getPicTime() {
        return this.picTime;
    }

    public void setPicTime(long j) {
        this.picTime = j;
    }

    public String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public void setFirmwareVersion(String str) {
        this.firmwareVersion = str;
    }

    public String getHardwareVersion() {
        return this.hardwareVersion;
    }

    public void setHardwareVersion(String str) {
        this.hardwareVersion = str;
    }

    public String getSoftwareVersion() {
        return this.softwareVersion;
    }

    public void setSoftwareVersion(String str) {
        this.softwareVersion = str;
    }

    public String getCloudId() {
        return this.cloudId;
    }

    public void setCloudId(String str) {
        this.cloudId = str;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String str) {
        this.name = str;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public void setSerialNumber(String str) {
        this.serialNumber = str;
    }

    public String getMac() {
        return this.mac;
    }

    public void setMac(String str) {
        this.mac = str;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String str) {
        this.password = str;
    }

    public String getPic() {
        return this.pic;
    }

    public void setPic(String str) {
        this.pic = str;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public void setLatitude(double d) {
        this.latitude = d;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public void setLongitude(double d) {
        this.longitude = d;
    }

    public int getLocationAccuracy() {
        return this.locationAccuracy;
    }

    public void setLocationAccuracy(int i) {
        this.locationAccuracy = i;
    }

    public long getUpdateTime() {
        return this.updateTime;
    }

    public void setUpdateTime(long j) {
        this.updateTime = j;
    }

    public int getFlags() {
        return this.flags;
    }

    /**
     * Only changes which mode getSelectedMode returns; call applyMode to load that category's
     * presets into it.
     */
    public void setUsage(int i) {
        this.usage = i;
    }

    public int getUsage() {
        return this.usage;
    }

    /**
     * Replaces every flag bit at once, including report, found, control enable, reset, invalid
     * location and displayed.
     */
    public void setFlags(int i) {
        this.flags = i;
    }

    /**
     * The four sensor accessors go through the GPS info's activity info, not through fields here.
     */
    public int getStepGoal() {
        return this.gpsInfo.getActivityInfo().getStepGoal();
    }

    public void setStepGoal(int i) {
        this.gpsInfo.getActivityInfo().setStepGoal(i);
    }

    public int getCalorieGoal() {
        return this.gpsInfo.getActivityInfo().getCalorieGoal();
    }

    public void setCalorieGoal(int i) {
        this.gpsInfo.getActivityInfo().setCalorieGoal(i);
    }

    public int getStep() {
        return this.gpsInfo.getActivityInfo().getStep();
    }

    public void setStep(int i) {
        this.gpsInfo.getActivityInfo().setStep(i);
    }

    public int getCalorie() {
        return this.gpsInfo.getActivityInfo().getCalorie();
    }

    public void setCalorie(int i) {
        this.gpsInfo.getActivityInfo().setCalorie(i);
    }

    public String getUsageColorGradient() {
        return this.usageColorGradient;
    }

    public void setUsageColorGradient(String str) {
        this.usageColorGradient = str;
    }

    public long getLocationTime() {
        return this.locationTime;
    }

    public void setLocationTime(long j) {
        this.locationTime = j;
    }

    public int getControlMode() {
        return this.controlMode;
    }

    /**
     * Only changes which profile getSelectedProfile returns; call applyProfile to load the
     * matching preset values into it.
     */
    public void setControlMode(int i) {
        this.controlMode = i;
    }

    public ConnectMode getConnectMode() {
        return this.connectMode;
    }

    public void setConnectMode(ConnectMode connectMode) {
        this.connectMode = connectMode;
    }

    public int getChipType() {
        // CC26xx is checked first and yields 2, CC254x yields 1, and null or any other chip yields
        // 0. For example, a firmwareVersion containing "CC254x" returns 1.
        return (this.firmwareVersion == null || !this.firmwareVersion.contains("CC26xx")) ? (this.firmwareVersion == null || !this.firmwareVersion.contains("CC254x")) ? 0 : 1 : 2;
    }

    public boolean isOwner() {
        // Only authority 2 counts as high; a level of 1 stored through setAuthority reads as
        // false here.
        return this.gpsInfo.getAuthority() == 2;
    }

    /**
     * true stores authority 2 and false stores 0, so isOwner reads back exactly what was set here.
     */
    public void setOwner(boolean flag) {
        GpsInfo gpsInfo = this.gpsInfo;
        int i = 0;
        if (flag) {
            i = 2;
        }
        gpsInfo.setAuthority(i);
    }

    public int getAuthority() {
        return this.gpsInfo.getAuthority();
    }

    public void setAuthority(int i) {
        this.gpsInfo.setAuthority(i);
    }

    public int getBattery() {
        return this.battery;
    }

    public void setBattery(int i) {
        this.battery = i;
    }

    /**
     * Passes the flag as both value and mask, the same pattern the reset, invalid-location and
     * displayed bits follow with their literal masks.
     */
    public boolean isControlEnable() {
        return BitOps.testBits(this.flags, STATE_FLAG_CONTROL_ENABLE, STATE_FLAG_CONTROL_ENABLE);
    }

    public void setControlEnable(boolean flag) {
        this.flags = BitOps.selectBits(this.flags, STATE_FLAG_CONTROL_ENABLE, STATE_FLAG_CONTROL_ENABLE, flag);
    }

    /**
     * The reset flag (bit 128): while set, the tag's controls are not to be reset from the app.
     */
    public boolean isResetDisabled() {
        return BitOps.testBits(this.flags, 128, 128);
    }

    public void setResetFlag(boolean flag) {
        this.flags = BitOps.selectBits(this.flags, 128, 128, flag);
    }

    public void clearResetFlag() {
        setResetFlag(false);
    }

    /**
     * The invalid-location flag (bit 256).
     */
    public void setInvalidLocationFlag(boolean flag) {
        this.flags = BitOps.selectBits(this.flags, 256, 256, flag);
    }

    public void clearInvalidLocationFlag() {
        setInvalidLocationFlag(false);
    }

    /**
     * The displayed flag (bit 512): the device is shown in the list.
     */
    public void setDisplayed(boolean flag) {
        this.flags = BitOps.selectBits(this.flags, 512, 512, flag);
    }

    /**
     * Seconds since the epoch.
     */
    public long getBindTime() {
        return bindTime;
    }

    public void setBindTime(long seconds) {
        this.bindTime = seconds;
    }

    /**
     * Hash and equality use only serialNumber, so two states for the same tag are equal whatever
     * their other fields hold. Changing the serial of an object already used as a HashSet member
     * or HashMap key leaves it filed under the old hash.
     */
    public int hashCode() {
        return this.serialNumber.hashCode();
    }

    /**
     * Comparing getClass() means an instance of a subclass never equals a plain DeviceState, even
     * with the same serial.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return this.serialNumber.equals(((DeviceState) obj).serialNumber);
    }

    /**
     * Puts the serial straight after "sn" with no separator and adds a trailing space; for
     * example, serial ABC prints as "snABC ".
     */
    public String toString() {
        return "sn" + this.serialNumber + " ";
    }
}
