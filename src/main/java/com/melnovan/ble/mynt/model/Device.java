/*
 * Holds one Bluetooth device's identity, signal reading, battery level and DeviceInfo, and can be
 * passed between components as a Parcelable. The constructor copies the name and address from the
 * BluetoothDevice and makes sure info exists. setRssi stores the reading and derives a distance
 * from it. Only the alias, address, name, info, rssi, distance, battery level, timestamp and
 * BluetoothDevice travel through a Parcel, so the listener, callback and state fields are null on
 * a copy rebuilt from one.
 */
package com.melnovan.ble.mynt.model;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.melnovan.ble.mynt.BleGattCallback;
import com.melnovan.ble.mynt.BleDeviceListener;
import com.melnovan.ble.mynt.BleStateFlag;

public class Device implements Parcelable {

    public static final int FLAG_NONE = 0x00;
    public static final int FLAG_ONE = 0x01;
    public static final int FLAG_TWO = 0x02;
    public static final int FLAG_FOUR = 0x04;

    private BluetoothDevice bluetoothDevice;

    public String alias;
    public String address;
    public String name;
    public DeviceInfo info;
    public int rssi;
    public double distance;
    public int batteryLevel;
    public long timestamp;

    public BleDeviceListener deviceListener;
    public BleGattCallback gattCallback;
    public BleStateFlag connectionState;
    public BleStateFlag bondState;
    public BleStateFlag pairingState;
    public BleStateFlag serviceState;
    public BleStateFlag notifyState;


    public Device(BluetoothDevice bluetoothDevice) {
        // Going through the setter fills name and address at once, so bluetoothDevice must not be
        // null: getName is called on it.
        setBluetoothDevice(bluetoothDevice);
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
        this.name = bluetoothDevice.getName();
        this.address = bluetoothDevice.getAddress();
        // info is created only when absent, so calling this again for an existing Device keeps the
        // DeviceInfo already collected.
        if (null == info) {
            info = new DeviceInfo();
        }
    }

    /**
     * Sets rssi and the distance estimated from it.
     *
     * @param rssi the rssi
     */
    public void setRssi(int rssi){
        this.rssi = rssi;
        // Distance is 10^((|rssi| - 45) / 40). For example, -85 gives (85 - 45) / 40 = 1, so 10.0,
        // and -45 gives 10^0 = 1.0; the absolute value makes +85 give the same 10.0.
        this.distance = Math.pow(10.0, (Math.abs(rssi) - 45.0F) / 40.0F);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in Device(Parcel) field for field, or
        // every later value is read into the wrong field.
        dest.writeString(this.alias);
        dest.writeString(this.address);
        dest.writeString(this.name);
        dest.writeParcelable(this.info, flags);
        dest.writeInt(this.rssi);
        dest.writeDouble(this.distance);
        dest.writeInt(this.batteryLevel);
        dest.writeLong(this.timestamp);
        dest.writeParcelable(this.bluetoothDevice, flags);
    }

    private Device(Parcel in) {
        this.alias = in.readString();
        this.address = in.readString();
        this.name = in.readString();
        this.info = in.readParcelable(DeviceInfo.class.getClassLoader());
        this.rssi = in.readInt();
        this.distance = in.readDouble();
        this.batteryLevel = in.readInt();
        this.timestamp = in.readLong();
        this.bluetoothDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
    }

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        public Device createFromParcel(Parcel source) {
            return new Device(source);
        }

        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
}
