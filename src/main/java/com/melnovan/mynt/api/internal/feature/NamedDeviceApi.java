/*
 * Maps the serial-number and legacy names of Api onto one set of Device methods, which this class
 * leaves to its subclass together with findDevice. A call can pass through several hops:
 * sendControlCustomClicks(sn) calls setCustomControlMode(sn), which calls
 * setCustomControlMode(findDevice(sn)), which ends in writeControlMode(device,
 * CONTROL_MODE_CUSTOM). Since every route ends in a Device overload, overriding that overload
 * changes every name that reaches it. Where an old name returns void but its replacement returns a
 * boolean, the boolean is dropped. The only state is the log tag and a log switch.
 */
package com.melnovan.mynt.api.internal.feature;

import com.melnovan.mynt.api.internal.DebugFlags;
import com.melnovan.mynt.api.internal.cmd.callback.CmdCallBack;
import com.melnovan.mynt.api.internal.cmd.callback.LocateIntervalCallBack;
import com.melnovan.mynt.api.internal.cmd.callback.StringPairCallBack;
import com.melnovan.mynt.api.mode.ControlMode;
import com.melnovan.mynt.api.model.Device;
import com.melnovan.mynt.api.oad.OADUpdater;

/**
 * Base of the Api implementations: every overload that takes a BLE SN looks the device up with
 * findDevice and calls the Device overload, and the deprecated names call their replacements.
 */
public abstract class NamedDeviceApi implements Api {

    protected String logTag = "MyntApi";
    /**
     * Copied from DebugFlags.logEnabled once, when the object is constructed; setting the flag
     * later does not change this field in instances that already exist.
     */
    protected boolean debugEnabled = DebugFlags.logEnabled;

    public NamedDeviceApi() {
    }

    @Override
    public void readDeviceInfo(String sn) {
        // The device found for the serial is handed on as is, with no check of its own here, so an
        // unknown serial is handled by findDevice and the Device overload alone.
        readDeviceInfo(findDevice(sn));
    }

    @Override
    public void readControlConfig(String sn) {
        readControlConfig(findDevice(sn));
    }

    @Override
    public void writeControlConfig(String sn, Device.Action action) {
        // The action goes through untouched; only the serial is swapped for its device.
        writeControlConfig(findDevice(sn), action);
    }

    @Override
    public void writeControlMode(String sn, ControlMode mode) {
        writeControlMode(findDevice(sn), mode);
    }

    @Override
    public void writeUserInfo(String sn, String userInfo, CmdCallBack cb) {
        // Callbacks are passed through unchanged, so the Device overload alone decides when and
        // how cb is called.
        writeUserInfo(findDevice(sn), userInfo, cb);
    }

    @Override
    public void writeRingtone(String sn, int[][] sequence, CmdCallBack cb) {
        writeRingtone(findDevice(sn), sequence, cb);
    }

    @Override
    public void writeSimApn(String sn, String apn, CmdCallBack cb) {
        writeSimApn(findDevice(sn), apn, cb);
    }

    @Override
    public void writeMotionDetectSensitivity(String sn, int open, CmdCallBack cb) {
        writeMotionDetectSensitivity(findDevice(sn), open, cb);
    }

    @Override
    public void syncTime(String sn, long sysTime, CmdCallBack callback) {
        syncTime(findDevice(sn), sysTime, callback);
    }

    @Override
    public void sendControlMode(String sn, ControlMode mode) {
        // Calls the serial overload of writeControlMode, so the lookup happens one hop later
        // rather than here.
        writeControlMode(sn, mode);
    }

    @Override
    public void sendControlMode(Device device, ControlMode mode) {
        writeControlMode(device, mode);
    }

    @Override
    public void sendControlCustomAction(String sn, Device.Action action) {
        writeControlConfig(sn, action);
    }

    @Override
    public void sendControlCustomAction(Device device, Device.Action action) {
        writeControlConfig(device, action);
    }

    @Override
    public void sendControlCustomClicks(String sn) {
        setCustomControlMode(sn);
    }

    @Override
    public void sendControlCustomClicks(Device device) {
        setCustomControlMode(device);
    }

    @Override
    public void setupConnectHID(String sn) {
        setupConnectHID(findDevice(sn));
    }

    @Override
    public void setupConnectBLE(String sn) {
        setupConnectBLE(findDevice(sn));
    }

    @Override
    public void setCustomControlMode(String sn) {
        // Looks the device up once, then the Device overload fixes the mode to custom.
        setCustomControlMode(findDevice(sn));
    }

    @Override
    public void setCustomControlMode(Device device) {
        // Custom control is only writeControlMode with CONTROL_MODE_CUSTOM; no separate command is
        // sent from here.
        writeControlMode(device, ControlMode.CONTROL_MODE_CUSTOM);
    }

    @Override
    public void readRssi(String sn) {
        readRssi(findDevice(sn));
    }

    @Override
    public void readBattery(String sn) {
        readBattery(findDevice(sn));
    }

    /**
     * A disconnect asked for by the user.
     */
    @Override
    public boolean disconnect(String sn) {
        // Passes reconnect as false, so disconnect(sn) and disconnect(sn, false) behave alike; the
        // boolean comes back unchanged from the Device overload.
        return disconnect(sn, false);
    }

    @Override
    public boolean disconnect(String sn, boolean reconnect) {
        return disconnect(findDevice(sn), reconnect);
    }

    @Override
    public boolean connect(String sn) {
        return connect(findDevice(sn));
    }

    @Override
    public boolean checkBatteryService(String sn) {
        return checkBatteryService(findDevice(sn));
    }

    @Override
    public boolean checkInfoService(String sn) {
        return checkInfoService(findDevice(sn));
    }

    @Override
    public boolean checkPairService(String sn) {
        return checkPairService(findDevice(sn));
    }

    @Override
    public boolean checkHidService(String sn) {
        return checkHidService(findDevice(sn));
    }

    @Override
    public boolean checkAlarmService(String sn) {
        return checkAlarmService(findDevice(sn));
    }

    @Override
    public boolean checkClickService(String sn) {
        return checkClickService(findDevice(sn));
    }

    @Override
    public void checkOADService(String sn) {
        // The boolean from checkOadService is dropped because this older name returns void;
        // callers that need the result get it from checkOadService.
        checkOadService(sn);
    }

    @Override
    public void checkOADService(Device device) {
        checkOadService(device);
    }

    @Override
    public boolean checkOadService(String sn) {
        return checkOadService(findDevice(sn));
    }

    @Override
    public void sendOADFile(String sn, String filePath, boolean batch, OADUpdater.Callback callback) {
        // batch and the callback reach writeOadFile unchanged; the serial is resolved one hop
        // later in writeOadFile(sn, ...).
        writeOadFile(sn, filePath, batch, callback);
    }

    @Override
    public void sendOADFile(Device device, String filePath, boolean batch, OADUpdater.Callback callback) {
        writeOadFile(device, filePath, batch, callback);
    }

    @Override
    public void writeOadFile(String sn, String filePath, boolean batch, OADUpdater.Callback callback) {
        writeOadFile(findDevice(sn), filePath, batch, callback);
    }

    @Override
    public void alarmDelay(String sn, int delay) {
        // Goes to writeAlarmDelay(sn, delay), then writeAlarmDelay(findDevice(sn), delay); the
        // delay value is not checked or converted here.
        writeAlarmDelay(sn, delay);
    }

    @Override
    public void alarmDelay(Device device, int delay) {
        writeAlarmDelay(device, delay);
    }

    @Override
    public void writeAlarmDelay(String sn, int delay) {
        writeAlarmDelay(findDevice(sn), delay);
    }

    @Override
    public void alarmNum(String sn, int num) {
        // Same two-hop route as alarmDelay; num is forwarded without any range check.
        writeAlarmNum(sn, num);
    }

    @Override
    public void alarmNum(Device device, int num) {
        writeAlarmNum(device, num);
    }

    @Override
    public void writeAlarmNum(String sn, int num) {
        writeAlarmNum(findDevice(sn), num);
    }

    @Override
    public void requestRssi(String sn) {
        // Old request name: forwards to readRssi(sn), which does the lookup, so the request and
        // read names reach the same Device method.
        readRssi(sn);
    }

    @Override
    public void requestRssi(Device device) {
        readRssi(device);
    }

    @Override
    public void requestBattery(String sn) {
        readBattery(sn);
    }

    @Override
    public void requestBattery(Device device) {
        readBattery(device);
    }

    @Override
    public void requestInfo(String sn) {
        readDeviceInfo(sn);
    }

    @Override
    public void requestInfo(Device device) {
        readDeviceInfo(device);
    }

    @Override
    public void requestControlCustomAction(String sn) {
        readControlConfig(sn);
    }

    @Override
    public void requestControlCustomAction(Device device) {
        readControlConfig(device);
    }

    @Override
    public void checkHIDService(Device device) {
        // The result of checkHidService is discarded since this older name returns void.
        checkHidService(device);
    }

    @Override
    public void checkHIDService(String sn) {
        checkHidService(sn);
    }

    @Override
    public void shutdown(String sn, CmdCallBack cb) {
        // Later commands keep the one-hop pattern: look up the device, then forward the remaining
        // arguments and callback unchanged.
        shutdown(findDevice(sn), cb);
    }

    @Override
    public void detectNetwork(String sn, CmdCallBack cb) {
        detectNetwork(findDevice(sn), cb);
    }

    @Override
    public void writeLocateInterval(String sn, int value, CmdCallBack cb) {
        writeLocateInterval(findDevice(sn), value, cb);
    }

    @Override
    public void readLocateInterval(String sn, LocateIntervalCallBack cb) {
        readLocateInterval(findDevice(sn), cb);
    }

    @Override
    public void alarmLong(String sn, boolean open) {
        alarmLong(findDevice(sn), open);
    }

    @Override
    public void alarm(String sn, boolean open) {
        alarm(findDevice(sn), open);
    }

    @Override
    public void readIccid(String sn, StringPairCallBack cb) {
        readIccid(findDevice(sn), cb);
    }
}
