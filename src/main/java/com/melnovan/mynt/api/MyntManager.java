/*
 * Public facade for device work. The constructor builds a DeviceController from the Context, and
 * every Device-based operation, callback registration and setting is forwarded to it unchanged.
 * Most overloads that take a name or address string call the NamedDeviceApi superclass versions
 * instead, so their handling comes from that class and not from this one. Settings cross the
 * boundary as ConnectParams, converted to and from BaseFeature.Timeouts on each get or set. No
 * state is kept here besides the delegate reference.
 */
package com.melnovan.mynt.api;

import android.content.Context;
import android.support.annotation.Nullable;

import com.melnovan.mynt.api.internal.DebugFlags;
import com.melnovan.mynt.api.callback.DebugCallback;
import com.melnovan.mynt.api.callback.EventCallback;
import com.melnovan.mynt.api.callback.FoundCallback;
import com.melnovan.mynt.api.callback.GpsCallback;
import com.melnovan.mynt.api.callback.KeyCallback;
import com.melnovan.mynt.api.callback.PairCallback;
import com.melnovan.mynt.api.callback.StateCallback;
import com.melnovan.mynt.api.feature.Cloud;
import com.melnovan.mynt.api.feature.Community;
import com.melnovan.mynt.api.feature.LocalStorage;
import com.melnovan.mynt.api.feature.Nearby;
import com.melnovan.mynt.api.internal.cmd.callback.CmdCallBack;
import com.melnovan.mynt.api.internal.cmd.callback.LocateIntervalCallBack;
import com.melnovan.mynt.api.internal.cmd.callback.StringPairCallBack;
import com.melnovan.mynt.api.internal.feature.BaseFeature;
import com.melnovan.mynt.api.internal.feature.DeviceController;
import com.melnovan.mynt.api.internal.feature.NamedDeviceApi;
import com.melnovan.mynt.api.mode.ControlMode;
import com.melnovan.mynt.api.model.Device;
import com.melnovan.mynt.api.oad.OADUpdater;

public class MyntManager extends NamedDeviceApi {

    /**
     * Protected and non-final, so subclasses can read or reassign it; each forwarding method uses
     * whatever object it holds at call time.
     */
    protected BaseFeature delegate;

    public MyntManager(Context context) {
        super();

        // A new DeviceController is built for each manager, so two managers made from the same
        // Context hold separate delegate objects.
        delegate = new DeviceController(context);
    }

    public void setEnabled(boolean enabled) {
        // Passed straight to the delegate; this class keeps no enabled flag of its own.
        delegate.setEnabled(enabled);
    }

    @Override
    public void bindUserInfo(@Nullable String sessionId, @Nullable String userId) {
        // Either id may be null; both are handed to the delegate as given.
        delegate.bindUserInfo(sessionId, userId);
    }

    public static void setLogEnabled(boolean enabled) {
        // Static, and writes the shared DebugFlags.logEnabled, so it affects every manager and is
        // the same flag MyntApi.setLogEnabled sets.
        DebugFlags.logEnabled = enabled;
    }

    public Context getContext() {
        return delegate.getContext();
    }

    public ConnectParams getConfig() {
        // Builds a new ConnectParams from the delegate's current Timeouts on each call. Changing
        // the returned object has no effect until it is passed back through setConfig.
        return ConnectParams.fromInternal(delegate.getSettings());
    }

    public Cloud getCloud() {
        return delegate.getCloud();
    }

    public Community getCommunity() {
        return delegate.getCommunity();
    }

    public LocalStorage getLocalStorage() {
        return delegate.getLocalStorage();
    }

    public Nearby getNearby() {
        return delegate.getNearby();
    }

    public void setConfig(ConnectParams params) {
        // Null is rejected with IllegalArgumentException before the delegate is touched; otherwise
        // a new Timeouts object is built from params and given to setSettings.
        if (params == null) throw new IllegalArgumentException("Params should not be null.");

        delegate.setSettings(ConnectParams.toInternal(params));
    }

    public void setAutoReconnect(boolean enabled) {
        // Calls the delegate's setScanNotify with the same flag; nothing else happens here.
        delegate.setScanNotify(enabled);
    }

    public void setLowPower(boolean enabled) {
        // Calls the delegate's setEventNotify with the same flag.
        delegate.setEventNotify(enabled);
    }

    public void addStateCallback(StateCallback callback) {
        // Each add method forwards the callback unchanged to the matching add method on the
        // delegate.
        delegate.addStateCallback(callback);
    }

    public void addFoundCallback(FoundCallback callback) {
        delegate.addFoundCallback(callback);
    }

    public void addPairCallback(PairCallback callback) {
        delegate.addPairCallback(callback);
    }

    public void addEventCallback(EventCallback callback) {
        delegate.addEventCallback(callback);
    }

    public void addKeyCallback(KeyCallback callback) {
        delegate.addKeyCallback(callback);
    }

    public void addGpsCallback(GpsCallback callback) {
        delegate.addGpsCallback(callback);
    }

    public void addDebugCallback(DebugCallback callback) {
        delegate.addDebugCallback(callback);
    }

    public void removeStateCallback(StateCallback callback) {
        // Each remove method forwards to the delegate's remove method for the same callback type.
        delegate.removeStateCallback(callback);
    }

    public void removeFoundCallback(FoundCallback callback) {
        delegate.removeFoundCallback(callback);
    }

    public void removePairCallback(PairCallback callback) {
        delegate.removePairCallback(callback);
    }

    public void removeEventCallback(EventCallback callback) {
        delegate.removeEventCallback(callback);
    }

    public void pauseStateCallback(StateCallback callback) {
        // The pause methods call the delegate's replace methods, not its remove methods, passing
        // the callback unchanged.
        delegate.replaceStateCallback(callback);
    }

    public void pauseFoundCallback(FoundCallback callback) {
        delegate.replaceFoundCallback(callback);
    }

    public void pausePairCallback(PairCallback callback) {
        delegate.replacePairCallback(callback);
    }

    public void pauseEventCallback(EventCallback callback) {
        delegate.replaceEventCallback(callback);
    }

    @Override
    public Device findDevice(String nameOrAddress) {
        // Looks up a Device by name or address through the delegate, while most string overloads
        // further down go through the superclass instead.
        return delegate.findDevice(nameOrAddress);
    }

    @Override
    public void startSearch() {
        delegate.startSearch();
    }

    @Override
    public void stopSearch() {
        delegate.stopSearch();
    }

    @Override
    public boolean connect(Device device) {
        // Returns the delegate's result for connecting to the given device.
        return delegate.connect(device);
    }

    @Override
    public boolean disconnect(Device device, boolean force) {
        // force is passed through unchanged, and the returned flag comes from the delegate.
        return delegate.disconnect(device, force);
    }

    @Override
    public void alarm(Device device, boolean enable) {
        delegate.alarm(device, enable);
    }

    @Override
    public void alarmLong(Device device, boolean enable) {
        delegate.alarmLong(device, enable);
    }

    @Override
    public void writeAlarmNum(Device device, int num) {
        delegate.writeAlarmNum(device, num);
    }

    @Override
    public void writeAlarmDelay(Device device, int delay) {
        delegate.writeAlarmDelay(device, delay);
    }

    @Override
    public void readRssi(Device device) {
        delegate.readRssi(device);
    }

    @Override
    public void readBattery(Device device) {
        delegate.readBattery(device);
    }

    @Override
    public void readDeviceInfo(Device device) {
        delegate.readDeviceInfo(device);
    }

    @Override
    public void readControlConfig(Device device) {
        delegate.readControlConfig(device);
    }

    @Override
    public void writeControlMode(Device device, ControlMode controlMode) {
        delegate.writeControlMode(device, controlMode);
    }

    @Override
    public void writeControlConfig(Device device, Device.Action action) {
        delegate.writeControlConfig(device, action);
    }

    @Override
    public void writeOadFile(Device device, String path, boolean forceOAD, OADUpdater.Callback callback) {
        // All four arguments reach the delegate unchanged; path gets no check in this class.
        delegate.writeOadFile(device, path, forceOAD, callback);
    }

    @Override
    public void setupConnectBLE(Device device) {
        delegate.setupConnectBLE(device);
    }

    @Override
    public void setupConnectHID(Device device) {
        delegate.setupConnectHID(device);
    }

    @Override
    public boolean checkOadService(Device device) {
        return delegate.checkOadService(device);
    }

    @Override
    public boolean checkHidService(Device device) {
        return delegate.checkHidService(device);
    }

    @Deprecated
    @Override
    public boolean checkPairService(Device device) {
        // Still forwarded despite the Deprecated mark, so callers get the delegate's answer.
        return delegate.checkPairService(device);
    }

    @Deprecated
    @Override
    public boolean checkClickService(Device device) {
        return delegate.checkClickService(device);
    }

    @Override
    public boolean checkAlarmService(Device device) {
        return delegate.checkAlarmService(device);
    }

    @Override
    public boolean checkBatteryService(Device device) {
        return delegate.checkBatteryService(device);
    }

    @Override
    public boolean checkInfoService(Device device) {
        return delegate.checkInfoService(device);
    }

    @Override
    public void alarm(String nameOrAddress, boolean enable) {
        // The name-or-address overloads from here on call the superclass rather than the delegate,
        // so the string is handled there.
        super.alarm(nameOrAddress, enable);
    }

    @Override
    public void alarmLong(String nameOrAddress, boolean enable) {
        super.alarmLong(nameOrAddress, enable);
    }

    @Override
    public void writeAlarmNum(String nameOrAddress, int num) {
        super.writeAlarmNum(nameOrAddress, num);
    }

    @Override
    public void writeAlarmDelay(String nameOrAddress, int delay) {
        super.writeAlarmDelay(nameOrAddress, delay);
    }

    @Override
    public void readRssi(String nameOrAddress) {
        super.readRssi(nameOrAddress);
    }

    @Override
    public void readBattery(String nameOrAddress) {
        super.readBattery(nameOrAddress);
    }

    @Override
    public void readDeviceInfo(String nameOrAddress) {
        super.readDeviceInfo(nameOrAddress);
    }

    @Override
    public void readControlConfig(String nameOrAddress) {
        super.readControlConfig(nameOrAddress);
    }

    @Override
    public void writeControlMode(String nameOrAddress, ControlMode controlMode) {
        super.writeControlMode(nameOrAddress, controlMode);
    }

    @Override
    public void writeControlConfig(String nameOrAddress, Device.Action action) {
        super.writeControlConfig(nameOrAddress, action);
    }

    @Override
    public void setCustomControlMode(String nameOrAddress) {
        super.setCustomControlMode(nameOrAddress);
    }

    @Override
    public void setCustomControlMode(Device device) {
        // Unlike the other Device overloads, this one calls the superclass instead of the
        // delegate.
        super.setCustomControlMode(device);
    }

    @Override
    public void writeOadFile(String nameOrAddress, String path, boolean forceOAD, OADUpdater.Callback callback) {
        super.writeOadFile(nameOrAddress, path, forceOAD, callback);
    }

    @Override
    public void setupConnectBLE(String nameOrAddress) {
        super.setupConnectBLE(nameOrAddress);
    }

    @Override
    public void setupConnectHID(String nameOrAddress) {
        super.setupConnectHID(nameOrAddress);
    }

    @Override
    public boolean checkOadService(String nameOrAddress) {
        return super.checkOadService(nameOrAddress);
    }

    @Override
    public void writeRingtone(String nameOrAddress, int[][] ringtone, CmdCallBack callBack) {
        // The string form goes through the superclass, while the Device form below goes straight
        // to the delegate.
        super.writeRingtone(nameOrAddress, ringtone, callBack);
    }

    @Override
    public void writeRingtone(Device device, int[][] ringtone, CmdCallBack callBack) {
        delegate.writeRingtone(device, ringtone, callBack);
    }

    @Override
    public void syncTime(Device device, long time, CmdCallBack callBack) {
        // time is passed as given; this class applies no conversion or range check.
        delegate.syncTime(device, time, callBack);
    }

    @Override
    public void writeLocateInterval(Device device, int interval, CmdCallBack callBack) {
        // interval and callBack are handed to the delegate together, with no range check here.
        delegate.writeLocateInterval(device, interval, callBack);
    }

    @Override
    public void readLocateInterval(Device device, LocateIntervalCallBack callBack) {
        // The method is void, so a result can come back only through callBack, which is handed to
        // the delegate.
        delegate.readLocateInterval(device, callBack);
    }

    @Override
    public void shutdown(Device device, CmdCallBack callBack) {
        delegate.shutdown(device, callBack);
    }

    @Override
    public void readIccid(Device device, StringPairCallBack callBack) {
        // Same void pattern, with a StringPairCallBack handed to the delegate.
        delegate.readIccid(device, callBack);
    }

    @Override
    public void detectNetwork(Device device, CmdCallBack callBack) {
        delegate.detectNetwork(device, callBack);
    }

    @Override
    public void writeSimApn(Device device, String op, CmdCallBack callBack) {
        // op is forwarded unchanged; no null or format check happens here.
        delegate.writeSimApn(device, op, callBack);
    }

    @Override
    public void writeUserInfo(Device device, String info, CmdCallBack callBack) {
        delegate.writeUserInfo(device, info, callBack);
    }

    @Override
    public void writeMotionDetectSensitivity(Device device, int value, CmdCallBack callBack) {
        // value goes to the delegate without any range check in this class.
        delegate.writeMotionDetectSensitivity(device, value, callBack);
    }

    @Override
    public boolean checkHidService(String nameOrAddress) {
        // Returns whatever the superclass overload returns for this string.
        return super.checkHidService(nameOrAddress);
    }

    @Deprecated
    @Override
    public boolean checkClickService(String nameOrAddress) {
        return super.checkClickService(nameOrAddress);
    }

    @Deprecated
    @Override
    public boolean checkPairService(String nameOrAddress) {
        return super.checkPairService(nameOrAddress);
    }

    @Override
    public boolean checkAlarmService(String nameOrAddress) {
        return super.checkAlarmService(nameOrAddress);
    }

    @Override
    public boolean checkBatteryService(String nameOrAddress) {
        return super.checkBatteryService(nameOrAddress);
    }

    @Override
    public boolean checkInfoService(String nameOrAddress) {
        return super.checkInfoService(nameOrAddress);
    }

}
