/*
 * Holds the state of one Bluetooth device and carries it between Android components as a
 * Parcelable. A Device is built from a BluetoothDevice, which also supplies its name and address.
 * Nested Info collects descriptive strings and marks each one received in a bit set, and nested
 * Action maps five button gestures to action events. Static helpers test Info completeness and
 * copy, pack or unpack the five actions in one fixed slot order: click, double, triple, long,
 * hold. Parcel writing and reading in Device, Info and Action must keep the same field order,
 * since the parcel carries no field names.
 */
package com.melnovan.mynt.api.model;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.melnovan.mynt.api.event.ActionEvent;
import com.melnovan.mynt.api.mode.ConnectMode;
import com.melnovan.mynt.api.mode.ControlMode;

import java.util.BitSet;

public class Device implements Parcelable {
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_CONNECTED = 1;
    public static final int STATUS_BONDED = 2;
    public static final int STATUS_ERROR = 4;
    public static final int STATUS_DISCONNECTED = 5;

    public ConnectMode connectMode = ConnectMode.CONNECT_UNKNOWN;
    public ControlMode controlMode = ControlMode.CONTROL_MODE_DEFAULT;

    /**
     * Kept private so that setBluetoothDevice can refresh name and address along with it; the
     * other fields are public and set directly by callers.
     */
    private BluetoothDevice bluetoothDevice;
    public int version;
    public String name;
    public String address;
    public String serial;
    public int battery;
    public int signal;
    public long lastSeen;
    /**
     * Both start filled, so a new Device has an Info with no flags set and an Action holding the
     * five default gestures.
     */
    public Info info = new Info();
    public Action action = new Action();

    public boolean connected;
    public static final int MAX_BYTE = 255;

    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_LOW = 1;
    public static final int LEVEL_MEDIUM = 2;
    public static final int LEVEL_HIGH = 3;

    /**
     * The device must not be null, since setBluetoothDevice reads its name and address at once.
     */
    public Device(BluetoothDevice bd) {
        setBluetoothDevice(bd);
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    /**
     * Overwrites name and address with the new device's values, discarding any that callers set by
     * hand.
     */
    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
        this.name = bluetoothDevice.getName();
        this.address = bluetoothDevice.getAddress();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The connect mode is written by ordinal and the control mode by its own value. The
        // private constructor turns them back with values() and ControlMode.get, so reordering
        // ConnectMode's constants between write and read would change the mode restored.
        parcel.writeInt(connectMode.ordinal());
        parcel.writeInt(controlMode.value());
        parcel.writeParcelable(bluetoothDevice, i);
        parcel.writeString(name);
        parcel.writeString(address);
        parcel.writeString(serial);
        parcel.writeInt(battery);
        parcel.writeInt(signal);
        parcel.writeLong(lastSeen);
        parcel.writeParcelable(info, i);
        parcel.writeParcelable(action, i);
        // The boolean travels as one byte, 1 or 0, and is read back as true only for 1.
        parcel.writeByte((byte) (connected ? 1 : 0));
    }

    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel parcel) {
            return new Device(parcel);
        }

        @Override
        public Device[] newArray(int i) {
            return new Device[i];
        }
    };

    /**
     * Reads in exactly the order writeToParcel wrote. Each read consumes the next value, so one
     * field out of step shifts every later field.
     */
    private Device(Parcel parcel) {
        this.connectMode = ConnectMode.values()[parcel.readInt()];
        this.controlMode = ControlMode.get(parcel.readInt());
        this.bluetoothDevice = parcel.readParcelable(BluetoothDevice.class.getClassLoader());
        this.name = parcel.readString();
        this.address = parcel.readString();
        this.serial = parcel.readString();
        this.battery = parcel.readInt();
        this.signal = parcel.readInt();
        this.lastSeen = parcel.readLong();
        this.info = parcel.readParcelable(Info.class.getClassLoader());
        this.action = parcel.readParcelable(Action.class.getClassLoader());

        this.connected = parcel.readByte() == 1;
    }

    /**
     * Resets only the received marks. The strings stay, but completeness checks report them
     * missing until their setters run again.
     */
    public static void clearInfo(Info info) {
        info.flags.clear();
    }

    /**
     * Tests bits 0 to 5, product name through model name; the software version bit 6 is not part
     * of this check. Returns false at the first unset bit.
     */
    public static boolean isInfoComplete(Info info) {
        for (int i = 0; i < 6; i++) {
            if (!info.flags.get(i)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks the bits of the three versions the controller reads: firmware (2), hardware (3) and
     * software (6).
     */
    public static boolean isExtraInfoComplete(Info info) {
        return info.flags.get(2) && info.flags.get(3) && info.flags.get(6);
    }

    /**
     * Packs the actions in the slot order that setActionsFromBytes reads, so toBytes followed by
     * setActionsFromBytes restores the same five. Each value is narrowed to one byte by the cast.
     */
    public static byte[] toBytes(Device.Action action) {
        byte[] acts = new byte[5];
        acts[0] = (byte) action.clickAction.value();
        acts[1] = (byte) action.doubleClickAction.value();
        acts[2] = (byte) action.tripleClickAction.value();
        acts[3] = (byte) action.longClickAction.value();
        acts[4] = (byte) action.clickHoldAction.value();

        return acts;
    }

    /**
     * Assigns the five fields one by one, so afterwards dst holds the same ActionEvent references
     * as src.
     */
    public static void copyActions(Action dst, Action src) {
        dst.clickAction = src.clickAction;
        dst.doubleClickAction = src.doubleClickAction;
        dst.tripleClickAction = src.tripleClickAction;
        dst.longClickAction = src.longClickAction;
        dst.clickHoldAction = src.clickHoldAction;
    }

    /**
     * src needs at least five entries. Otherwise an ArrayIndexOutOfBoundsException is thrown after
     * the earlier slots have already changed. Extra entries are ignored.
     */
    public static void setActionsFromInts(Action dst, int[] src) {
        dst.clickAction = ActionEvent.get(src[0]);
        dst.doubleClickAction = ActionEvent.get(src[1]);
        dst.tripleClickAction = ActionEvent.get(src[2]);
        dst.longClickAction = ActionEvent.get(src[3]);
        dst.clickHoldAction = ActionEvent.get(src[4]);
    }

    /**
     * Uses the same slot order and length rule as setActionsFromInts, here for the array that
     * toBytes builds.
     */
    public static void setActionsFromBytes(Action dst, byte[] src) {
        dst.clickAction = ActionEvent.get(src[0]);
        dst.doubleClickAction = ActionEvent.get(src[1]);
        dst.tripleClickAction = ActionEvent.get(src[2]);
        dst.longClickAction = ActionEvent.get(src[3]);
        dst.clickHoldAction = ActionEvent.get(src[4]);
    }

    public static class Info implements Parcelable {
        /**
         * Bit n is set by the nth setter, from 0 for product name up to 6 for software version.
         * The size given is only an initial hint, so bit 6 still fits.
         */
        private BitSet flags = new BitSet(6);

        private String productName;
        private String serialNumber;
        private String firmwareVersion;
        private String hardwareVersion;
        private String manufacturer;
        private String modelName;
        private String softwareVersion;

        public Info() {
        }

        /**
         * Reads the seven strings in the order that writeToParcel writes them.
         */
        private Info(Parcel parcel) {
            this.productName = parcel.readString();
            this.serialNumber = parcel.readString();
            this.firmwareVersion = parcel.readString();
            this.hardwareVersion = parcel.readString();
            this.manufacturer = parcel.readString();
            this.modelName = parcel.readString();
            this.softwareVersion = parcel.readString();
        }

        public String getProductName() {
            return productName;
        }

        /**
         * Each setter marks its bit even when the value is null, so a set flag means the setter
         * ran, not that a value is present.
         */
        public void setProductName(String productName) {
            this.productName = productName;
            flags.set(0);
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public void setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
            flags.set(1);
        }

        public String getFirmwareVersion() {
            return firmwareVersion;
        }

        public void setFirmwareVersion(String firmwareVersion) {
            this.firmwareVersion = firmwareVersion;
            flags.set(2);
        }

        public String getHardwareVersion() {
            return hardwareVersion;
        }

        public void setHardwareVersion(String hardwareVersion) {
            this.hardwareVersion = hardwareVersion;
            flags.set(3);
        }

        public String getManufacturer() {
            return manufacturer;
        }

        public void setManufacturer(String manufacturer) {
            this.manufacturer = manufacturer;
            flags.set(4);
        }

        public String getModelName() {
            return modelName;
        }

        public void setModelName(String modelName) {
            this.modelName = modelName;
            flags.set(5);
        }

        public String getSoftwareVersion() {
            return softwareVersion;
        }

        public void setSoftwareVersion(String softwareVersion) {
            this.softwareVersion = softwareVersion;
            flags.set(6);
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(productName);
            parcel.writeString(serialNumber);
            parcel.writeString(firmwareVersion);
            parcel.writeString(hardwareVersion);
            parcel.writeString(manufacturer);
            parcel.writeString(modelName);
            parcel.writeString(softwareVersion);
        }

        public static final Parcelable.Creator<Info> CREATOR = new Parcelable.Creator<Info>() {
            @Override
            public Info createFromParcel(Parcel parcel) {
                return new Info(parcel);
            }

            @Override
            public Info[] newArray(int i) {
                return new Info[i];
            }
        };
    }

    public static class Action implements Parcelable {
        public ActionEvent clickAction;
        public ActionEvent doubleClickAction;
        public ActionEvent tripleClickAction;
        public ActionEvent longClickAction;
        public ActionEvent clickHoldAction;
        {
            clickAction = ActionEvent.ACTION_CLICK;
            doubleClickAction = ActionEvent.ACTION_DOUBLE_CLICK;
            tripleClickAction = ActionEvent.ACTION_TRIPLE_CLICK;
            longClickAction = ActionEvent.ACTION_LONG_CLICK;
            clickHoldAction = ActionEvent.ACTION_CLICK_HOLD;
        }

        public Action() {}

        private Action(Parcel parcel) {
            // Values are read as ints in writeToParcel's order and mapped back through
            // ActionEvent.get.
            clickAction = ActionEvent.get(parcel.readInt());
            doubleClickAction = ActionEvent.get(parcel.readInt());
            tripleClickAction = ActionEvent.get(parcel.readInt());
            longClickAction = ActionEvent.get(parcel.readInt());
            clickHoldAction = ActionEvent.get(parcel.readInt());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(clickAction.value());
            parcel.writeInt(doubleClickAction.value());
            parcel.writeInt(tripleClickAction.value());
            parcel.writeInt(longClickAction.value());
            parcel.writeInt(clickHoldAction.value());
        }

        public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
            @Override
            public Action createFromParcel(Parcel parcel) {
                return new Action(parcel);
            }

            @Override
            public Action[] newArray(int i) {
                return new Action[i];
            }
        };
    }
}
