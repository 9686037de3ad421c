/*
 * Holds six descriptive strings for a device and a BitSet that records which setters have been
 * called. Callers can then ask whether all six were filled (isComplete) or only the last three
 * (hasExtraInfo). Each setter marks its bit whatever value it receives, and clearSetFlags resets
 * the marks without touching the strings. The Parcel carries the strings but not the BitSet, so a
 * copy rebuilt from a Parcel reports no fields as set.
 */
package com.melnovan.ble.mynt.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.BitSet;

public class DeviceInfo implements Parcelable {

    /**
     * Bit indexes into fieldsSet, not in declaration order: serial number is 0, firmware 1,
     * hardware 2, manufacturer 3, model name 4, model number 5.
     */
    private static final int FLAG_FIRMWARE_VERSION = 1;
    private static final int FLAG_HARDWARE_VERSION = 2;
    private static final int FLAG_SERIAL_NUMBER = 0;
    private static final int FLAG_MANUFACTURER = 3;
    private static final int FLAG_MODEL_NAME = 4;
    private static final int FLAG_MODEL_NUMBER = 5;

    private BitSet fieldsSet = new BitSet(6);

    private String firmwareVersion;
    private String hardwareVersion;
    private String serialNumber;
    private String manufacturer;
    private String modelName;
    private String modelNumber;

    public DeviceInfo() {

    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        // The bit is set even when the value passed is null, so a set bit means the setter was
        // called, not that a value is present.
        fieldsSet.set(FLAG_SERIAL_NUMBER);
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
        fieldsSet.set(FLAG_FIRMWARE_VERSION);
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
        fieldsSet.set(FLAG_HARDWARE_VERSION);
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
        fieldsSet.set(FLAG_MANUFACTURER);
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
        fieldsSet.set(FLAG_MODEL_NAME);
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
        fieldsSet.set(FLAG_MODEL_NUMBER);
    }

    /**
     * Only the marks are cleared; the stored strings and their getters still return the old
     * values.
     */
    public static void clearSetFlags(DeviceInfo info) {
        info.fieldsSet.clear();
    }

    /**
     * Walks bits 0 to 5 and returns false at the first unset one. For example, with every setter
     * called except setModelNumber, the loop reaches i = 5 and returns false.
     */
    public static boolean isComplete(DeviceInfo info) {
        boolean hasAll = true;
        for (int i = 0; i < 6; i++) {
            if (!info.fieldsSet.get(i))
                return false;
        }
        return hasAll;
    }

    public static boolean hasExtraInfo(DeviceInfo info) {
        boolean hasExtraInfo = true;
        // Indexes 3 to 5 cover manufacturer, model name and model number; serial number, firmware
        // and hardware version are not checked.
        for (int i = 3; i < 6; i++) {
            if (!info.fieldsSet.get(i))
                return false;
        }
        return hasExtraInfo;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the reads in DeviceInfo(Parcel) exactly.
        dest.writeString(this.serialNumber);
        dest.writeString(this.firmwareVersion);
        dest.writeString(this.hardwareVersion);
        dest.writeString(this.manufacturer);
        dest.writeString(this.modelName);
        dest.writeString(this.modelNumber);
    }

    /**
     * fieldsSet starts empty here, so isComplete and hasExtraInfo return false on a rebuilt copy
     * even when all its strings are filled.
     */
    DeviceInfo(Parcel in) {
        this.serialNumber = in.readString();
        this.firmwareVersion = in.readString();
        this.hardwareVersion = in.readString();
        this.manufacturer = in.readString();
        this.modelName = in.readString();
        this.modelNumber = in.readString();
    }

    public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>() {
        public DeviceInfo createFromParcel(Parcel source) {
            return new DeviceInfo(source);
        }

        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
}
