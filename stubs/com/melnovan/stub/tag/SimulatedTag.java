/*
 * Stand-in for a Mynt Bluetooth tag, which cannot be had here: a GATT peer serving the services
 * and characteristics the app reads and writes (pair key request and reply, click events, alarm,
 * battery, device information, the control mode of HID tags, the CC26xx block firmware update,
 * the control setting read by command, and a GPS tracker's SIM commands: ICCID and network
 * check). It holds the tag's state and answers each write the way the tag does; the radio
 * between it and the app is given by its host (the tests put it behind Robolectric's Bluetooth
 * shadows with src/test/java/com/melnovan/stub/tag/TagRadio).
 */
package com.melnovan.stub.tag;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.melnovan.bluetooth.le.BleUuids;
import com.melnovan.mynt.api.internal.MyntGattInfo;
import com.melnovan.mynt.api.oad.OadUuidBase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class SimulatedTag implements MyntGattInfo {

    /**
     * How the tag sends a notification to the connected phone.
     */
    public interface Radio {
        void notify(BluetoothGattCharacteristic characteristic, byte[] value);
    }

    static final int COMPANY_ID = 0x0d00;
    static final int BLOCK_SIZE = 16;

    private final String address;
    private final String name;
    private final byte[] key;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Set<UUID> notifying = new HashSet<>();
    private Radio radio;

    private boolean alarming;
    private int alarmNumber;
    private int alarmDelay;
    private byte[] connParams;
    private byte[] image;
    private int imageBlocks;
    private String iccid;
    private Runnable network;

    /**
     * @param hid whether the tag has the HID control service; its control mode starts at 0 (BLE
     *            only, no HID control)
     */
    public SimulatedTag(String address, String name, String firmware, String hardware,
                        String software, int battery, byte[] key, boolean hid) {
        this.address = address;
        this.name = name;
        this.key = key;

        BluetoothGattService info = service(INFO_SERV);
        readable(info, INFO_CHAR_FIRMWARE_VERSION, firmware.getBytes(), false);
        readable(info, INFO_CHAR_HARDWARE_VERSION, hardware.getBytes(), false);
        readable(info, INFO_CHAR_SOFTWARE_VERSION, software.getBytes(), false);
        readable(info, INFO_CHAR_MANUFACTURER, "Mynt".getBytes(), false);
        readable(info, INFO_CHAR_MODEL, name.getBytes(), false);

        BluetoothGattService batteryService = service(BATTERY_SERV);
        readable(batteryService, BATTERY_CHAR_VALUE, new byte[] { (byte) battery }, true);

        BluetoothGattService pair = service(PAIR_SERV);
        writable(pair, PAIR_CHAR_KEY_REQ, false);
        writable(pair, PAIR_CHAR_KEY, true);
        writable(pair, PAIR_CHAR_RET, true);

        writable(service(CLICK_SERV), CLICK_CHAR_EVENT, true);

        BluetoothGattService alarm = service(ALARM_SERV);
        writable(alarm, ALARM_CHAR_ALWAYS, true);
        writable(alarm, ALARM_CHAR_NUMBER, false);
        writable(alarm, ALARM_CHAR_SETTING, false);
        writable(alarm, ALARM_CHAR_DELAY, false);

        if (hid) {
            BluetoothGattService hidService = service(HID_SERV);
            readable(hidService, HID_CHAR_MODE, new byte[] { 0x00 }, false);
            readable(hidService, HID_CHAR_CUSTOM, new byte[] { 1, 2, 3, 9, 10 }, false);
        }

        BluetoothGattService cmd = service(CMD_SERV);
        writable(cmd, CMD_CHAR_REQUEST, false);
        writable(cmd, CMD_CHAR_REPLY, true);

        // Firmware update: image identify and block characteristics, and connection parameters
        BluetoothGattService oad = service(OadUuidBase.CONTROL_UUID);
        writable(oad, OadUuidBase.MEM_DEV_UUID, true);
        writable(oad, OadUuidBase.GPIO_MAP_UUID, true);
        writable(service(OadUuidBase.PATCH_LENGTH_UUID), OadUuidBase.DESCRIPTOR_UUID, false);
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public List<BluetoothGattService> getServices() {
        return services;
    }

    public boolean isAlarming() {
        return alarming;
    }

    public int getAlarmNumber() {
        return alarmNumber;
    }

    public int getAlarmDelay() {
        return alarmDelay;
    }

    public byte[] getConnParams() {
        return connParams;
    }

    /**
     * The firmware image received so far, or null before an update started.
     */
    public byte[] getImage() {
        return image;
    }

    /**
     * Advertisement: flags, the two service UUIDs of a BLE tag, and 8 bytes of manufacturer data.
     */
    public byte[] getAdvertisement() {
        ByteBuffer b = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        if (iccid == null) {
            b.put((byte) 5).put((byte) 0x03)
                    .putShort(shortUuid(ADVER_CC25CC26_BLE_A)).putShort(shortUuid(ADVER_CC25CC26_BLE_B));
            b.put((byte) 11).put((byte) 0xff).putShort((short) COMPANY_ID);
            b.put(Arrays.copyOf(address.replace(":", "").getBytes(), 8));
        } else {
            // A tracker: the Mynt type UUIDs, and type byte 0x01 ahead of its address
            b.put((byte) 5).put((byte) 0x03)
                    .putShort(shortUuid(ADVER_MYNT_TYPE_A)).putShort(shortUuid(ADVER_MYNT_TYPE_B));
            b.put((byte) 11).put((byte) 0xff).putShort((short) COMPANY_ID).put((byte) 0x01);
            b.put(Arrays.copyOf(address.replace(":", "").getBytes(), 7));
        }
        return b.array();
    }

    public void connected(Radio radio) {
        this.radio = radio;
        notifying.clear();
    }

    public void disconnected() {
        this.radio = null;
        notifying.clear();
    }

    /**
     * A press of the tag's button: 1 click, 2 double, 3 triple, 9 long press.
     */
    public void click(int code) {
        send(CLICK_CHAR_EVENT, new byte[] { (byte) code });
    }

    public void onDescriptorWrite(BluetoothGattDescriptor descriptor, byte[] value) {
        if (BleUuids.CLIENT_CONFIG_UUID.equals(descriptor.getUuid())) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            if (Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                notifying.remove(uuid);
            } else {
                notifying.add(uuid);
            }
        }
    }

    public void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        UUID uuid = characteristic.getUuid();
        if (PAIR_CHAR_KEY_REQ.equals(uuid)) {
            // The phone has no key yet: hand it over, then report the pairing done
            send(PAIR_CHAR_KEY, key);
            send(PAIR_CHAR_RET, new byte[] { 0x01 });
        } else if (PAIR_CHAR_KEY.equals(uuid)) {
            boolean match = value.length >= 2 && value[0] == key[0] && value[1] == key[1];
            send(PAIR_CHAR_RET, new byte[] { (byte) (match ? 0x01 : 0x00) });
        } else if (ALARM_CHAR_NUMBER.equals(uuid)) {
            alarming = value[0] == 0x01;
        } else if (ALARM_CHAR_ALWAYS.equals(uuid)) {
            alarming = value[0] == 0x01;
            send(ALARM_CHAR_ALWAYS, value);
        } else if (ALARM_CHAR_SETTING.equals(uuid)) {
            alarmNumber = value[0] & 0xff;
        } else if (ALARM_CHAR_DELAY.equals(uuid)) {
            alarmDelay = value[0] & 0xff;
        } else if (HID_CHAR_MODE.equals(uuid) || HID_CHAR_CUSTOM.equals(uuid)) {
            // A HID tag keeps its control mode and button actions
            characteristic.setValue(value);
        } else if (OadUuidBase.DESCRIPTOR_UUID.equals(uuid)) {
            connParams = value.clone();
        } else if (OadUuidBase.MEM_DEV_UUID.equals(uuid) && value.length >= 8) {
            // Image header: its length at bytes 6-7 counts 4-byte words
            int words = (value[6] & 0xff) | (value[7] & 0xff) << 8;
            image = new byte[words * 4];
            imageBlocks = 0;
            requestBlock(0);
        } else if (OadUuidBase.GPIO_MAP_UUID.equals(uuid) && image != null && value.length >= 2) {
            int index = (value[0] & 0xff) | (value[1] & 0xff) << 8;
            System.arraycopy(value, 2, image, index * BLOCK_SIZE, Math.min(BLOCK_SIZE, value.length - 2));
            imageBlocks = Math.max(imageBlocks, index + 1);
            if (imageBlocks * BLOCK_SIZE < image.length) {
                requestBlock(imageBlocks);
            }
        } else if (CMD_CHAR_REQUEST.equals(uuid) && value.length >= 3 && value[0] == (byte) 0xBA) {
            command(value[1]);
        }
    }

    /**
     * Makes the tag a GPS tracker's radio with a SIM card: it answers the ICCID read with iccid,
     * and a network check with an acknowledgement, 2 s after which it reaches the cloud through
     * reach; a null reach is a tracker without network.
     */
    public void setSim(String iccid, Runnable reach) {
        this.iccid = iccid;
        this.network = reach;
    }

    /**
     * A command frame: 0xBA, command, length, data. The reply is 0xBB, command, length, payload,
     * in frames of 20 bytes.
     */
    private void command(byte cmd) {
        byte[] payload;
        if (cmd == 17) {
            // Control setting: BLE mode, then the actions of click, double, triple, long and hold
            payload = new byte[] { 0x00, 1, 2, 3, 9, 10 };
        } else if (cmd == 7 && iccid != null) {
            payload = iccid.getBytes();
        } else if (cmd == 9 && iccid != null) {
            payload = new byte[] { 0x00 };
        } else {
            return;
        }
        byte[] reply = new byte[payload.length + 3];
        reply[0] = (byte) 0xBB;
        reply[1] = cmd;
        reply[2] = (byte) payload.length;
        System.arraycopy(payload, 0, reply, 3, payload.length);
        for (int i = 0; i < reply.length; i += 20) {
            send(CMD_CHAR_REPLY, Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 20)));
        }
        if (cmd == 9 && network != null) {
            // It checks in over its SIM a while after it was asked, as a real tracker does
            Runnable reach = network;
            new Thread(() -> {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    return;
                }
                reach.run();
            }, "tracker-sim").start();
        }
    }

    private void requestBlock(int index) {
        send(OadUuidBase.GPIO_MAP_UUID, new byte[] { (byte) index, (byte) (index >> 8) });
    }

    private void send(UUID uuid, byte[] value) {
        if (radio == null || !notifying.contains(uuid)) {
            return;
        }
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                radio.notify(characteristic, value);
                return;
            }
        }
    }

    private BluetoothGattService service(UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    private void readable(BluetoothGattService service, UUID uuid, byte[] value, boolean notify) {
        add(service, uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                notify).setValue(value);
    }

    private void writable(BluetoothGattService service, UUID uuid, boolean notify) {
        add(service, uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, notify);
    }

    private BluetoothGattCharacteristic add(BluetoothGattService service, UUID uuid, int properties, boolean notify) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                properties | (notify ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0),
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (notify) {
            // Client characteristic configuration, written by the phone to switch notifications
            c.addDescriptor(new BluetoothGattDescriptor(BleUuids.CLIENT_CONFIG_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
        return c;
    }

    private static short shortUuid(UUID uuid) {
        return (short) (uuid.getMostSignificantBits() >>> 32);
    }
}
