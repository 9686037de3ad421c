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

public class DeviceState implements Constants {

    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_ONLINE = 2;
    public static final int LEVEL_LOW = 0;
    public static final int LEVEL_MEDIUM = 1;
    public static final int LEVEL_HIGH = 2;

    private List<SportSummary> profileList;
    private List<SportData> modeList;
    private long startTime;
    private long expiryTime;
    private String serialNumber;
    private String deviceName;
    private String manufacturer;
    private String model;
    private double exposureTime;
    private double gyroScale;
    private int retryCount;
    private String chipModel;
    private String firmwareBuild;
    private String hardwareRevision;
    private String firmwareVersion;
    private String hardwareVersion;
    private long baseTime;
    private String deviceLabel;
    private int controlMode;
    private int selectedResolution;
    private GpsInfo settings;
    private EventCode deviceInfo;
    private ConnectMode connectMode;
    private int modelVariant;
    private int flags;
    private int maxFrameRate;
    private long bindTime;
    public boolean online;
    public boolean connecting;
    public boolean initialized;
    public int rssi;

    public DeviceState() {
        this.firmwareVersion = "-1";
        this.hardwareVersion = "";
        this.serialNumber = "";
        this.deviceName = "";
        this.manufacturer = "";
        this.model = "";
        this.exposureTime = 0.0;
        this.gyroScale = 0.0;
        this.retryCount = 0;
        this.chipModel = "";
        this.firmwareBuild = "";
        this.hardwareRevision = "";
        this.controlMode = ControlMode.CONTROL_MODE_DEFAULT.value();
        // -1 matches no mode count, so getSelectedMode returns the custom fallback until a
        // resolution is chosen.
        this.selectedResolution = -1;
        // Seconds since the epoch, not milliseconds.
        this.startTime = System.currentTimeMillis() / 1000L;
        this.maxFrameRate = 100;
        this.deviceInfo = new EventCode();
        this.settings = new GpsInfo();
        this.modelVariant = 0;
        this.connectMode = ConnectMode.CONNECT_BLE;
        // 15 sets none of the bits 16, 32 or 64, so report mode, the streaming flag and auto
        // reconnect all start cleared.
        this.flags = 15;
        this.online = false;
        this.connecting = false;
        this.initialized = false;
        this.rssi = -120;
    }

    /**
     * Replaces any existing list, so earlier edits to modes are lost. Each entry is stamped with
     * the current serialNumber, so call this after the serial is set. Variant 1 gets twelve
     * entries, any other variant ten.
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
        if (this.modelVariant == 1) {
            modeList.add(new SportData(this.serialNumber, ItemCategory.CHILD_GPS_TYPE.name, ItemCategory.CHILD_GPS_TYPE.typeId, ItemCategory.CHILD_GPS_TYPE.phoneAlarmType, ItemCategory.CHILD_GPS_TYPE.myntAlarmType, ItemCategory.CHILD_GPS_TYPE.sensitivityType, ItemCategory.CHILD_GPS_TYPE.alarmLevel));
            modeList.add(new SportData(this.serialNumber, ItemCategory.OLD_MAN_TYPE.name, ItemCategory.OLD_MAN_TYPE.typeId, ItemCategory.OLD_MAN_TYPE.phoneAlarmType, ItemCategory.OLD_MAN_TYPE.myntAlarmType, ItemCategory.OLD_MAN_TYPE.sensitivityType, ItemCategory.OLD_MAN_TYPE.alarmLevel));
        }
    }

    /**
     * Replaces any existing list with the five presets, each stamped with the current
     * serialNumber.
     */
    public void initProfiles() {
        profileList = new ArrayList<>();
        profileList.add(new SportSummary(this.serialNumber, ControlPresets.MUSIC_PRESET.name, ControlPresets.MUSIC_PRESET.id, ControlPresets.MUSIC_PRESET.clickAction, ControlPresets.MUSIC_PRESET.doubleClickAction, ControlPresets.MUSIC_PRESET.tripleClickAction, ControlPresets.MUSIC_PRESET.longClickAction, ControlPresets.MUSIC_PRESET.clickHoldAction));
        profileList.add(new SportSummary(this.serialNumber, ControlPresets.CAMERA_PRESET.name, ControlPresets.CAMERA_PRESET.id, ControlPresets.CAMERA_PRESET.clickAction, ControlPresets.CAMERA_PRESET.doubleClickAction, ControlPresets.CAMERA_PRESET.tripleClickAction, ControlPresets.CAMERA_PRESET.longClickAction, ControlPresets.CAMERA_PRESET.clickHoldAction));
        profileList.add(new SportSummary(this.serialNumber, ControlPresets.PPT_PRESET.name, ControlPresets.PPT_PRESET.id, ControlPresets.PPT_PRESET.clickAction, ControlPresets.PPT_PRESET.doubleClickAction, ControlPresets.PPT_PRESET.tripleClickAction, ControlPresets.PPT_PRESET.longClickAction, ControlPresets.PPT_PRESET.clickHoldAction));
        profileList.add(new SportSummary(this.serialNumber, ControlPresets.CUSTOM_PRESET.name, ControlPresets.CUSTOM_PRESET.id, ControlPresets.CUSTOM_PRESET.clickAction, ControlPresets.CUSTOM_PRESET.doubleClickAction, ControlPresets.CUSTOM_PRESET.tripleClickAction, ControlPresets.CUSTOM_PRESET.longClickAction, ControlPresets.CUSTOM_PRESET.clickHoldAction));
        profileList.add(new SportSummary(this.serialNumber, ControlPresets.DEFAULT_PRESET.name, ControlPresets.DEFAULT_PRESET.id, ControlPresets.DEFAULT_PRESET.clickAction, ControlPresets.DEFAULT_PRESET.doubleClickAction, ControlPresets.DEFAULT_PRESET.tripleClickAction, ControlPresets.DEFAULT_PRESET.longClickAction, ControlPresets.DEFAULT_PRESET.clickHoldAction));
    }

    public List<SportData> getModes() {
        return this.modeList;
    }

    public List<SportSummary> getProfiles() {
        return this.profileList;
    }

    /**
     * The list is stored by reference. Setting null makes the next getSelectedMode rebuild the
     * defaults.
     */
    public void setModes(List<SportData> list) {
        this.modeList = list;
    }

    /**
     * The list is stored by reference. Setting null makes the next getSelectedProfile rebuild the
     * defaults.
     */
    public void setProfiles(List<SportSummary> list) {
        this.profileList = list;
    }

    /**
     * Builds the default list on first use. The entry whose count equals selectedResolution is
     * returned; selectedResolution starts at -1, so until it is set this falls through to a
     * custom-category mode that is created fresh on every call and never added to modeList.
     */
    public SportData getSelectedMode() {
        if (modeList == null) {
            initModes();
        }
        for (SportData data : this.modeList) {
            if (data.getCount() == this.selectedResolution) return data;
        }
        SportData result = new SportData(this.serialNumber, ItemCategory.CUSTOM_TYPE.name, ItemCategory.CUSTOM_TYPE.typeId, ItemCategory.CUSTOM_TYPE.phoneAlarmType, ItemCategory.CUSTOM_TYPE.myntAlarmType, ItemCategory.CUSTOM_TYPE.sensitivityType);
        return result;
    }

    /**
     * Same lookup as getSelectedMode, keyed on controlMode against each profile's type. A fallback
     * custom profile is rebuilt on each call and is not kept in profileList.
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
     * Variant 0 compares only the mynt alarm, phone alarm and sensitivity; every other variant
     * also requires the legacy flag and alarm level to match. A fallback mode from getSelectedMode
     * is compared the same way.
     */
    public boolean isModeMatched() {
        boolean result = true;
        AlarmType custom = ItemCategory.fromId(this.selectedResolution);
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

    public boolean isProfileMatched() {
        boolean result = true;
        ClickMapping selectedPreset = ControlPresets.presetForMode(this.controlMode);
        SportSummary selectedProfile = getSelectedProfile();
        // This field pairing (click to total, double to peak, triple to average, hold to maximum,
        // long to minimum) must stay identical to the one applyProfile writes, or a freshly
        // applied profile will not report as matched.
        if (!(selectedPreset.clickAction == selectedProfile.getTotal() && selectedPreset.doubleClickAction == selectedProfile.getPeak() && selectedPreset.tripleClickAction == selectedProfile.getAverage() && selectedPreset.clickHoldAction == selectedProfile.getMaximum() && selectedPreset.longClickAction == selectedProfile.getMinimum())) {
            result = false;
        }
        return result;
    }

    /**
     * Overwrites the five click actions of the selected profile with the preset for controlMode,
     * using the same pairing isProfileMatched checks.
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
     * selectedResolution, that entry is changed in place; otherwise the fallback is a new object
     * the list does not hold, so callers must store it themselves.
     */
    public SportData applyMode() {
        AlarmType selectedMode = ItemCategory.fromId(this.selectedResolution).copy();
        SportData selectedMode2 = getSelectedMode();
        selectedMode2.setPeak(selectedMode.myntAlarmType);
        selectedMode2.setTotal(selectedMode.phoneAlarmType);
        selectedMode2.setAverage(selectedMode.sensitivityType);
        // Alarm level and legacy flag are written only for variant 1; any other variant keeps its
        // existing values for those two fields.
        if (this.modelVariant == 1) {
            selectedMode2.setMinimum(selectedMode.alarmLevel);
            selectedMode2.setLegacyA(selectedMode.legacyFlagA);
        }
        return selectedMode2;
    }

    public MyntUiState getUiState() {
        // Priority order: report mode wins over connecting, connecting over online, and anything
        // else is offline.
        return isReportMode() ? MyntUiState.REPORT : connecting ? MyntUiState.CONNECTING : online ? MyntUiState.ONLINE : MyntUiState.OFFLINE;
    }

    public EventCode getDeviceInfo() {
        return this.deviceInfo;
    }

    /**
     * The device code, index, timestamp and address accessors all go through this object, so
     * replacing it redirects them.
     */
    public void setDeviceInfo(EventCode eventCode) {
        this.deviceInfo = eventCode;
    }

    public int getDeviceCode() {
        return this.deviceInfo.value;
    }

    /**
     * Writes into the shared EventCode rather than a field of this class.
     */
    public void setDeviceCode(int i) {
        this.deviceInfo.value = i;
    }

    public int getDeviceIndex() {
        return this.deviceInfo.type;
    }

    public void setDeviceIndex(int i) {
        this.deviceInfo.type = i;
    }

    public long getDeviceTimestamp() {
        return this.deviceInfo.startTime;
    }

    public void setDeviceTimestamp(long j) {
        this.deviceInfo.startTime = j;
    }

    public String getDeviceAddress() {
        return this.deviceInfo.message;
    }

    public void setDeviceAddress(String str) {
        this.deviceInfo.message = str;
    }

    public GpsInfo getSettings() {
        return this.settings;
    }

    /**
     * The level, authority and sensor accessors all read through this object, so replacing it
     * changes what they return.
     */
    public void setSettings(GpsInfo gpsInfo) {
        this.settings = gpsInfo;
    }

    public int getDeviceType() {
        return this.modelVariant;
    }

    public void setDeviceType(int i) {
        this.modelVariant = i;
    }

    public int getSettingsLevel() {
        return this.settings.getWorkStatus();
    }

    public void setSettingsLevelValue(int i) {
        this.settings.setWorkStatus(i);
    }

    public boolean isReportMode() {
        // Report and streaming flags both pass mask 48 and differ only in 16 versus 32, so change
        // them together if the layout moves.
        return BitOps.testBits(this.flags, STATE_FLAG_LOST, STATE_MASK_LOST);
    }

    public void setReportMode(boolean flag) {
        this.flags = BitOps.selectBits(this.flags, STATE_FLAG_LOST, STATE_MASK_LOST, flag);
    }

    public boolean isStreamingFlag() {
        return BitOps.testBits(this.flags, STATE_FLAG_FOUND, STATE_MASK_LOST);
    }

    public void setStreamingFlag(boolean flag) {
        this.flags = BitOps.selectBits(this.flags, STATE_FLAG_FOUND, STATE_MASK_LOST, flag);
    }

    public long getBaseTime() {
        return this.baseTime;
    }

    public void setBaseTime(long j) {
        this.baseTime = j;
    }

    public String getChipModel() {
        return this.chipModel;
    }

    public void setChipModel(String str) {
        this.chipModel = str;
    }

    public String getFirmwareBuild() {
        return this.firmwareBuild;
    }

    public void setFirmwareBuild(String str) {
        this.firmwareBuild = str;
    }

    public String getHardwareRevision() {
        return this.hardwareRevision;
    }

    public void setHardwareRevision(String str) {
        this.hardwareRevision = str;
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

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public void setSerialNumber(String str) {
        this.serialNumber = str;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public void setDeviceName(String str) {
        this.deviceName = str;
    }

    public String getManufacturer() {
        return this.manufacturer;
    }

    public void setManufacturer(String str) {
        this.manufacturer = str;
    }

    public String getModel() {
        return this.model;
    }

    public void setModel(String str) {
        this.model = str;
    }

    public double getExposureTime() {
        return this.exposureTime;
    }

    public void setExposureTime(double d) {
        this.exposureTime = d;
    }

    public double getGyroScale() {
        return this.gyroScale;
    }

    public void setGyroScale(double d) {
        this.gyroScale = d;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public void setRetryCount(int i) {
        this.retryCount = i;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public void setStartTime(long j) {
        this.startTime = j;
    }

    public int getFlags() {
        return this.flags;
    }

    public void setSelectedResolution(int i) {
        this.selectedResolution = i;
    }

    public int getSelectedResolution() {
        return this.selectedResolution;
    }

    public void setFlags(int i) {
        this.flags = i;
    }

    /**
     * The four sensor accessors go through the settings' activity info, not through fields here.
     */
    public int getSensorA() {
        return this.settings.getActivityInfo().getSensorA();
    }

    public void setSensorA(int i) {
        this.settings.getActivityInfo().setSensorA(i);
    }

    public int getSensorB() {
        return this.settings.getActivityInfo().getSensorB();
    }

    public void setSensorB(int i) {
        this.settings.getActivityInfo().setSensorB(i);
    }

    public int getSensorC() {
        return this.settings.getActivityInfo().getSensorC();
    }

    public void setSensorC(int i) {
        this.settings.getActivityInfo().setSensorC(i);
    }

    public int getSensorD() {
        return this.settings.getActivityInfo().getSensorD();
    }

    public void setSensorD(int i) {
        this.settings.getActivityInfo().setSensorD(i);
    }

    public String getDeviceLabel() {
        return this.deviceLabel;
    }

    public void setDeviceLabel(String str) {
        this.deviceLabel = str;
    }

    public long getExpiryTime() {
        return this.expiryTime;
    }

    public void setExpiryTime(long j) {
        this.expiryTime = j;
    }

    public int getControlMode() {
        return this.controlMode;
    }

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
        // 0. For example, a chipModel containing "CC254x" returns 1.
        return (this.chipModel == null || !this.chipModel.contains("CC26xx")) ? (this.chipModel == null || !this.chipModel.contains("CC254x")) ? 0 : 1 : 2;
    }

    public boolean isHighMode() {
        // Only authority 2 counts as high; a level of 1 stored through setProfileLevel reads as
        // false here.
        return this.settings.getAuthority() == 2;
    }

    public void setHighMode(boolean flag) {
        // true stores authority 2 and false stores 0; no other level can be set through this
        // method.
        GpsInfo gpsInfo = this.settings;
        int i = 0;
        if (flag) {
            i = 2;
        }
        gpsInfo.setAuthority(i);
    }

    public int getProfileLevel() {
        return this.settings.getAuthority();
    }

    public void setProfileLevel(int i) {
        this.settings.setAuthority(i);
    }

    public int getFrameRateLimit() {
        return this.maxFrameRate;
    }

    public void setFrameRateLimit(int i) {
        this.maxFrameRate = i;
    }

    public boolean isAutoReconnect() {
        return BitOps.testBits(this.flags, STATE_FLAG_CONTROL_ENABLE, STATE_FLAG_CONTROL_ENABLE);
    }

    public void setAutoReconnect(boolean flag) {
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
     * Identity rests only on serialNumber; changing the serial while this object sits in a
     * hash-based collection leaves it under the old hash.
     */
    public int hashCode() {
        return this.serialNumber.hashCode();
    }

    /**
     * Two states are equal when they share a serial number, whatever their connection or settings;
     * this matches hashCode.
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

    public String toString() {
        // The serial follows "sn" with no separator and is followed by a trailing space; serial
        // "A1" gives "snA1 ".
        return "sn" + this.serialNumber + " ";
    }
}
