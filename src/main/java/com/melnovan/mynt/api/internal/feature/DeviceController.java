/*
 * Keeps a registry of BLE devices whose name starts with namePrefix, keyed by a serial parsed from
 * the Bluetooth address. It drives their scanning, connection, bind handshake, GATT reads and
 * writes, command frames and firmware updates, and reports each step to notifier. LeAgent
 * callbacks update addressToSn, devicesBySn and each Device's signal value, and
 * bleCharacteristicChanged dispatches incoming values by service to the handle* methods. A
 * connection goes from connect through service discovery, enabled notifications and three info
 * reads to handleInfoChanged, which picks a bind path from getDeviceLevel and ends in pairBindOver
 * or a disconnect. SearchScheduler reruns scans and expires unseen devices on notifier's handler.
 */
package com.melnovan.mynt.api.internal.feature;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.melnovan.bluetooth.BluetoothCallback;
import com.melnovan.bluetooth.BluetoothHelper;
import com.melnovan.bluetooth.BluetoothListener;
import com.melnovan.bluetooth.BluetoothSupport;
import com.melnovan.bluetooth.le.BleUuids;
import com.melnovan.bluetooth.le.LeAgent;
import com.melnovan.bluetooth.le.LeAsyncOperation;
import com.melnovan.bluetooth.le.LeAsyncResultCallback;
import com.melnovan.bluetooth.le.LeDeviceConnector;
import com.melnovan.common.Logger;
import com.melnovan.internal.util.ConvertUtils;
import com.melnovan.mynt.api.event.ActionEvent;
import com.melnovan.mynt.api.event.ClickEvent;
import com.melnovan.mynt.api.internal.MyntGattInfo;
import com.melnovan.mynt.api.internal.scan.AdvertisementParser;
import com.melnovan.mynt.api.internal.cmd.CmdFrame;
import com.melnovan.mynt.api.internal.cmd.CmdPacket;
import com.melnovan.mynt.api.internal.cmd.CmdProcessor;
import com.melnovan.mynt.api.internal.cmd.callback.ActionCallBack;
import com.melnovan.mynt.api.internal.cmd.callback.CmdCallBack;
import com.melnovan.mynt.api.internal.cmd.callback.LocateIntervalCallBack;
import com.melnovan.mynt.api.internal.cmd.callback.StringPairCallBack;
import com.melnovan.mynt.api.internal.persistence.SdkPreferences;
import com.melnovan.mynt.api.mode.ConnectMode;
import com.melnovan.mynt.api.mode.ControlMode;
import com.melnovan.mynt.api.model.Device;
import com.melnovan.mynt.api.oad.BlockOadUpdater;
import com.melnovan.mynt.api.oad.OADUpdater;
import com.melnovan.mynt.api.oad.OADUpdaterCC254x;
import com.melnovan.mynt.api.oad.OadGattUuids;
import com.melnovan.mynt.api.oad.OadUuidBase;
import com.melnovan.mynt.api.oad.SpotaOadUpdater;
import com.melnovan.mynt.api.util.Utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Receives LeAgent's scan, connection and characteristic callbacks. As CmdProcessor's
 * WriteCMDDataOP it also gets back the frames a processor wants written, and sends them out
 * through writeAsync.
 */
public class DeviceController extends BaseFeature implements LeAgent.BluetoothLeCallback,
        CmdProcessor.WriteCMDDataOP {

    static final boolean DEBUG = false;
    /**
     * Reason code passed to leAgent.setConnectionParam when disconnect is called with main set;
     * the other disconnect paths pass 1 or 2. In bleDisconnect only a fromWhat of 1 sets fromUser.
     */
    static final int FROM_USER_DISCONNECT = 10;

    final String nameMynt = "MYNT";
    /**
     * Prefix that isNotMynt and shouldIgnoreAdvertisement require; a device with no name or
     * another prefix is skipped. nameGps and nameEs are compared in full by addConnectedDevice to
     * set version 2 or 3.
     */
    final String namePrefix = "MYNT";
    final String nameGps = "MYNT-GPS";
    final String nameEs = "MYNT-ES";
    /**
     * Timeout handed to every LeAgent read, write and notify call made through the helpers below;
     * alarmLong passes its own 3500 instead.
     */
    final int operationTimeout = 2000;
    /**
     * Passed as the count argument of the LeAgent *WithRetry calls.
     */
    final int retryCount = 2;

    /**
     * Performs all GATT work: scanning, connecting, reads, writes, notifications and connection
     * parameters. It reports back through the BluetoothLeCallback methods of this class.
     */
    protected final LeAgent leAgent;
    protected SearchScheduler scheduler;
    /**
     * Handles the HID-side link: lists the devices it sees as connected, reports their connection
     * state, and connects them bonded or unbonded.
     */
    private BluetoothHelper bluetoothHelper;

    /**
     * One CmdProcessor per device serial, created lazily by sendCmd. handleCmdChanged routes
     * replies to the same instance, so a reply for a serial that never sent a command is dropped.
     */
    private Map<String, CmdProcessor> cmdProcessors = new HashMap<>();

    /**
     * Maps a Bluetooth address to its serial. getDeviceByAddress needs both maps to match, so once
     * a serial leaves devicesBySn the device is no longer found by address even though its address
     * entry remains. bleScanned then builds a fresh Device for it.
     */
    private volatile Map<String, String> addressToSn;
    /**
     * Known devices by serial. Entries are added on scan or when a device is found already
     * connected. They are removed on connect failure, on disconnect, by lost-device cleanup, and
     * by disconnectInternal for a device that is neither connecting nor connected.
     */
    private volatile Map<String, Device> devicesBySn;
    /**
     * Together with searching, drives the throttle in scanDevices: while a search is running, a
     * new one inside settings.retryDelay of the last start is refused.
     */
    private long lastSearchTime;
    private boolean searching = false;
    /**
     * True only while a user-requested readDeviceInfo is in flight. handleInfoChanged clears it
     * and then skips the bind flow, so a plain info refresh does not re-run pairing.
     */
    private boolean readingDeviceInfo = false;

    private LoggingCallback defaultCallback = new LoggingCallback();

    /**
     * Debug logging is also switched on when the app manifest meta-data CHANNEL equals internal.
     * SearchScheduler reads notifier's handler in its constructor, so notifier must already be set
     * when this runs.
     */
    public DeviceController(Context context) {
        super(context);
        logTag = "ControllerImpl";

        // Any failure in this lookup, such as a missing meta-data bundle, is caught and printed,
        // and debugEnabled keeps its value.
        if (!debugEnabled) {
            try {
                debugEnabled = TextUtils.equals(context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                        .metaData.getString("CHANNEL"), "internal");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        this.addressToSn = new HashMap<>();
        this.devicesBySn = new HashMap<>();
        // LeAgent gets this object as its callback, so scan and connection events start flowing
        // into the ble* methods below.
        this.leAgent = new LeAgent(context, this);
        this.leAgent.setDebug(debugEnabled);
        this.scheduler = new SearchScheduler();
        setScanNotify(true);
        setEventNotify(false);
        this.bluetoothHelper = new BluetoothHelper(context);
        bluetoothHelper.setEnabled(true);
    }

    @Override
    public void bindUserInfo(@Nullable String userId, @Nullable String userToken) {
        // A user counts as logged in only when both id and token are non-empty. Otherwise both are
        // stored as empty strings, so one missing value clears the other as well.
        boolean isLogin = (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userToken));
        SdkPreferences preferences = new SdkPreferences(getContext());
        preferences.setLogin(isLogin);
        preferences.setUserId(isLogin ? userId : "");
        preferences.setUserToken(isLogin ? userToken : "");
    }

    //region device

    protected String getSn(Device device) {
        // Null-safe so log lines can print a serial for a null device.
        return (device == null) ? null : device.serial;
    }

    protected boolean isNotState(Device device, int state) {
        // A null device counts as not being in the given state, so callers can use one check for
        // both cases.
        return (device == null) || device.signal != state;
    }

    protected boolean isNotFound(Device device) {
        // Signal 1 is what bleScanned and addConnectedDevice set for a device that is listed but
        // neither connecting nor connected.
        return isNotState(device, 1);
    }

    protected boolean isNotConnected(Device device) {
        // Signal 4 is set only by bleConnectSuccess; connect sets 2 while the link is coming up,
        // and bleDisconnect sets 5.
        return isNotState(device, 4);
    }

    @Override
    public Device findDevice(String sn) {
        // Returns null for an unknown serial or for one already removed by disconnect, connect
        // failure or cleanup.
        return devicesBySn.get(sn);
    }

    protected Device getDeviceByAddress(String address) {
        String sn = addressToSn.get(address);
        return (sn == null) ? null : findDevice(sn);
    }

    //endregion

    //region le

    public boolean readAsync(String sn, UUID serviceUuid, UUID charUuid,
                             LeAsyncResultCallback callback, int count) {
        // Looks the serial up and defers to the Device overload, which returns false for an
        // unknown serial.
        Device device = findDevice(sn);
        return readAsync(device, serviceUuid, charUuid, callback, count);
    }

    /**
     * Returns whether LeAgent accepted the read. The value itself, or a failure after count
     * retries, arrives later through callback.
     */
    public boolean readAsync(Device device, UUID serviceUuid, UUID charUuid,
                             LeAsyncResultCallback callback, int count) {
        if (device == null) {
            Log.i(logTag, "readAsync: Device didn't find.");
            return false;
        }
        return leAgent.readValueWithRetry(device.getBluetoothDevice(), serviceUuid, charUuid,
                operationTimeout, callback, count);
    }

    public boolean writeAsync(String sn, UUID serviceUuid, UUID charUuid, byte[] value,
                              LeAsyncResultCallback callback, int count) {
        // Same lookup-then-delegate pattern as readAsync; an unknown serial yields false with no
        // callback.
        Device device = findDevice(sn);
        return writeAsync(device, serviceUuid, charUuid, value, callback, count);
    }

    /**
     * Returns false for a null device without calling callback. Otherwise the write goes to
     * LeAgent and its outcome is reported through callback.
     */
    public boolean writeAsync(Device device, UUID serviceUuid, UUID charUuid, byte[] value,
                              LeAsyncResultCallback callback, int count) {
        if (device == null) {
            return false;
        }
        return leAgent.writeValueWithRetry(device.getBluetoothDevice(), serviceUuid, charUuid,
                value, operationTimeout, callback, count);
    }

    public boolean notifyAsync(String sn, UUID serviceUuid, UUID charUuid, boolean enable,
                               LeAsyncResultCallback callback, int count) {
        Device device = findDevice(sn);
        return notifyAsync(device, serviceUuid, charUuid, enable, callback, count);
    }

    /**
     * Enables or disables notifications on the characteristic; a null device returns false and no
     * callback fires.
     */
    public boolean notifyAsync(Device device, UUID serviceUuid, UUID charUuid, boolean enable,
                               LeAsyncResultCallback callback, int count) {
        if (device == null) {
            return false;
        }
        return leAgent.setNotificationWithRetry(device.getBluetoothDevice(), serviceUuid,
                charUuid, enable, operationTimeout, callback, count);
    }

    //endregion

    //region scan

    @Override
    public void startSearch() {
        // A user-level search always forces: the periodic timer restarts and, on older scan
        // stacks, a scan starts at once.
        startScanning(true);
    }

    /**
     * Used by the periodic task and by bleStateChanged; it never bypasses the search throttle.
     */
    protected void startScanning(boolean force) {
        scanDevices(force, false);
    }

    /**
     * Start scan devices
     *
     * @param force           restart the periodic search; on older stacks also start a scan at once
     * @param ignoreThrottle  skip the minimum interval between two searches
     */
    protected void scanDevices(boolean force, boolean ignoreThrottle) {
        // Devices already connected outside this scan are adopted if their name has the prefix and
        // their serial is unknown. The helper's devices are handled first and marked as HID;
        // GATT-profile connections follow.
        List<BluetoothDevice> btDevices = this.bluetoothHelper.getConnectedDevices();
        if (btDevices != null) {
            for (BluetoothDevice d : btDevices) {
                if (isNotMynt(d)) {
                    continue;
                } else if (!devicesBySn.containsKey(Utils.parseCode(d.getAddress()))) {
                    String address = d.getAddress();
                    if (debugEnabled) {
                        Logger.info(logTag, "Find connected HID device: sn=" + Utils.parseCode(address)
                                + ", mac=" + address);
                    }
                    addConnectedDevice(d, true);
                }
            }
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            List<BluetoothDevice> devices = manager.getConnectedDevices(BluetoothProfile.GATT);
            for (BluetoothDevice d : devices) {
                if (isNotMynt(d)) {
                    continue;
                } else if (!devicesBySn.containsKey(Utils.parseCode(d.getAddress()))) {
                    String address = d.getAddress();
                    if (debugEnabled) {
                        Logger.info(logTag, "Find connected GATT device: sn=" + Utils.parseCode(address)
                                + ", mac=" + address);
                    }
                    addConnectedDevice(d, false);
                }
            }
        }

        // While a search is running, a call inside settings.retryDelay of the previous start
        // returns after the adoption above. With retryDelay 5000 and a start 3000 ms ago, nothing
        // restarts. SearchScheduler.start passes ignoreThrottle to skip this check.
        if (searching && !ignoreThrottle
                && (System.currentTimeMillis() - lastSearchTime) < settings.retryDelay) {
            if (debugEnabled) {
                Logger.warn(logTag, "start search too frequently");
            }
            return;
        }

        // Stops the current scan but keeps the periodic task, so the restart below begins from a
        // stopped scanner.
        stopScanning(false);

        searching = true;
        lastSearchTime = System.currentTimeMillis();

        // The newer scan API scans with no service filter for settings.connectTimeout on every
        // call. On the older path a non-forced call, such as the periodic tick, only issues
        // disconnects and does not scan.
        if (BluetoothSupport.isNewScanApi()) {
            leAgent.startScan((UUID[]) null, (long) settings.connectTimeout);
        } else {
            // Drop the known devices before scanning again
            disconnectAllBle();
            if (force) {
                leAgent.startScan((UUID[]) null, (long) settings.connectTimeout);
            }
        }
        // Arms the periodic search if it is not armed yet, or re-arms it from now when force is
        // set.
        scheduler.startSearch2(force);
    }

    @Override
    public void stopSearch() {
        // A forced stop also cancels the periodic search, unlike the internal stops, which leave
        // it running.
        stopScanning(true);
    }

    protected void stopScanning(boolean force) {
        // When searching is already false, even a forced stop returns here and leaves the periodic
        // task armed.
        if (searching) {
            searching = false;
            leAgent.stopScan();
            scheduler.stopSearch2(force);
        }
    }

    //endregion

    //region connect

    @Override
    public boolean connect(Device device) {
        // Only a device in signal 1 can connect, and setting 2 before the call lets
        // disconnectInternal cancel the attempt. True means only that the attempt started; the
        // outcome arrives in bleConnectSuccess or bleConnectFailed.
        if (isNotFound(device)) {
            if (debugEnabled) {
                Logger.warn(logTag, "connect: device not found: sn=" + getSn(device));
            }
            return false;
        }
        device.signal = 2;
        this.leAgent.connect(device.getBluetoothDevice(), false);
        if (debugEnabled) {
            Logger.info(logTag, "connect: Notify pairConnectStart: sn=" + getSn(device));
        }
        this.notifier.pairConnectStart(device);
        return true;
    }

    @Override
    public boolean disconnect(Device device, boolean main) {
        // main selects FROM_USER_DISCONNECT as the reason; otherwise 1 is passed.
        return disconnectInternal(device, main ? FROM_USER_DISCONNECT : 1);
    }

    /**
     * For a device connecting or connected (signal 2 or 4), LeAgent is asked to drop the link with
     * the reason, true is returned, and bleDisconnect does the cleanup later. Any other device is
     * removed from devicesBySn at once, foundDeviceRemoved is sent only if it was in signal 1, and
     * false is returned.
     */
    private boolean disconnectInternal(Device device, int reason) {
        if (device == null) {
            if (debugEnabled) {
                Logger.warn(logTag, "disconnect: device is null");
            }
            return false;
        } else if (device.signal == 4 || device.signal == 2) {
            Logger.info(logTag, "disconnect: Execute disconnect operation. sn=" + device.serial + ", fromWhat=" + reason);
            leAgent.setConnectionParam(device.getBluetoothDevice(), reason);
            return true;
        } else {
            if (debugEnabled) {
                Logger.warn(logTag, "disconnect: device not connected: sn=" + getSn(device));
            }
            this.devicesBySn.remove(device.serial);
            if (device.signal == 1) {
                if (debugEnabled) {
                    Logger.debug(logTag, "disconnect: Notify foundDeviceRemoved: sn=" + getSn(device));
                }
                this.notifier.foundDeviceRemoved(device);
            }
        }
        return false;
    }

    private void disconnectAllBle() {
        // Iterates a copy of the entries so devicesBySn can change while the loop runs. Every
        // known device, whatever its signal, is asked to disconnect with reason 2.
        Set<Map.Entry<String, Device>> entries = new HashSet<>(devicesBySn.entrySet());
        for (Map.Entry<String, Device> e : entries) {
            if (debugEnabled) {
                Logger.info(logTag, "bluetooth disconnectAll: " + e.getKey());
            }
            leAgent.setConnectionParam(e.getValue().getBluetoothDevice(), 2);
        }
    }

    private boolean checkBondState(Device device) {
        // && binds tighter than ?:, so the test is (enabled && state != STATE_CONNECTED). When
        // disabled or already connected the result is true without any call. Otherwise it is
        // whatever bluetoothHelper.connect returns, and false makes callers drop the link.
        return enabled && bluetoothHelper.getConnectionState(device.getBluetoothDevice())
                != BluetoothProfile.STATE_CONNECTED ? bluetoothHelper.connect(device.getBluetoothDevice()) : true;
    }

    private boolean connectBluetooth(Device device, boolean bond) {
        // Returns false for a null device; bond picks connectBonded over connectUnbonded.
        return device != null ?
                (bond ? bluetoothHelper.connectBonded(device.getBluetoothDevice())
                        : bluetoothHelper.connectUnbonded(device.getBluetoothDevice()))
                : false;

    }

    //endregion

    //region read|write|device_info ...

    @Override
    public void alarm(final Device device, final boolean on) {
        if (debugEnabled) {
            Logger.info(logTag, "Alarm: sn=" + getSn(device) + ", on=" + on);
        }
        // The alarm characteristic takes a single byte, 0x01 for on and 0x00 for off.
        byte[] value = new byte[] { (byte) (on ? 0x01 : 0x00) };
        writeAsync(device, ALARM_SERV, ALARM_CHAR_NUMBER, value, new LoggingCallback() {
            @Override
            public void onLeAsyncResult(LeAsyncOperation operation, boolean success,
                                        @Nullable byte[] result) {
                super.onLeAsyncResult(operation, success, result);
                // Only turning on is reported. It is reported once the write finishes, whether or
                // not the write succeeded.
                if (on) {
                    if (debugEnabled) {
                        Logger.info(logTag, "Notify eventAlarmChanged: sn=" + getSn(device)
                                + ", on=" + on);
                    }
                    notifier.eventAlarmChanged(device, on);
                }
            }
        }, retryCount);
    }

    @Override
    public void alarmLong(final Device device, final boolean on) {
        if (debugEnabled) {
            Logger.info(logTag, "Long alarm: sn=" + getSn(device) + ", on=" + on);
        }
        byte[] value = new byte[] { (byte) (on ? 0x01 : 0x00) };
        // Uses a single write with a 3500 timeout and no retries. It dereferences device, so
        // device must be non-null.
        leAgent.writeValueAsync(device.getBluetoothDevice(), ALARM_SERV, ALARM_CHAR_ALWAYS,
                value, 3500, new LoggingCallback() {
                    @Override
                    public void onLeAsyncResult(LeAsyncOperation operation, boolean success,
                                                @Nullable byte[] result) {
                        // Reports when the write succeeded, or on any switch-off, but only for
                        // devices with a level above 9; super is not called, so nothing is logged.
                        // Example: a level-27 device switched off with a failed write still
                        // reports off.
                        if ((success || !on) && getDeviceLevel(device) > 9) {
                            if (debugEnabled) {
                                Logger.info(logTag, "Notify eventAlarmChanged: sn=" + getSn(device)
                                        + ", on=" + on);
                            }
                            notifier.eventAlarmChanged(device, on);
                        }
                    }
                });
    }

    @Override
    public void writeAlarmNum(Device device, int num) {
        if (debugEnabled) {
            Logger.info(logTag, "Set alarm number: sn=" + getSn(device) + ", num=" + num);
        }
        // Only the low 8 bits of num are sent, so 200 goes out as 0xC8 and 256 as 0x00.
        byte[] value = new byte[] { (byte) num };
        writeAsync(device, ALARM_SERV, ALARM_CHAR_SETTING, value, defaultCallback, retryCount);
    }

    @Override
    public void writeAlarmDelay(Device device, int second) {
        if (debugEnabled) {
            Logger.info(logTag, "Set alarm delay seconds: sn=" + getSn(device) + ", seconds=" + second);
        }
        // Same single-byte encoding as writeAlarmNum, so seconds wrap above 255.
        byte[] value = new byte[] { (byte) second };
        writeAsync(device, ALARM_SERV, ALARM_CHAR_DELAY, value, defaultCallback, retryCount);
    }

    @Override
    public void readRssi(Device device) {
        // The RSSI timer runs on its own thread and can fire after the link dropped the device,
        // before the disconnect event stops it.
        if (device == null) {
            return;
        }
        leAgent.isReady(device.getBluetoothDevice());
    }

    @Override
    public void readBattery(Device device) {
        if (debugEnabled) {
            Logger.info(logTag, "Read battery: sn=" + getSn(device));
        }
        // The result goes to defaultCallback, which only logs it; listeners learn battery values
        // from handleBatteryChanged.
        readAsync(device, BATTERY_SERV, BATTERY_CHAR_VALUE, defaultCallback, retryCount);
    }

    @Override
    public void readDeviceInfo(Device device) {
        // Source 1 marks a user request, which makes handleInfoChanged stop after eventInfoChanged
        // instead of continuing the bind flow.
        readDeviceInfoInternal(device, 1, null);
    }

    private void readDeviceInfoInternal(final Device device, int source,
                                        LeAsyncResultCallback externalCallback) {
        // The flag is set on every call, so a connect-time read with source 2 clears a pending
        // user request.
        this.readingDeviceInfo = source == 1;
        // Device.clearInfo runs on device.info before any read is issued. handleInfoChanged then
        // tests Device.isExtraInfoComplete as each of the three values arrives.
        Device.clearInfo(device.info);
        if (debugEnabled) {
            Logger.info(logTag, "Read device info: sn=" + getSn(device));
        }

        // All three reads share one CountingCallback. externalCallback hears success once all
        // three succeed, or failure once, on the first failed read.
        CountingCallback callback = new CountingCallback(3, externalCallback);
        if (readingDeviceInfo) {
            readAsync(device, INFO_SERV, INFO_CHAR_FIRMWARE_VERSION, callback, retryCount);
            readAsync(device, INFO_SERV, INFO_CHAR_HARDWARE_VERSION, callback, retryCount);
            readAsync(device, INFO_SERV, INFO_CHAR_SOFTWARE_VERSION, callback, retryCount);
        } else {
            // On the connect path each read is issued once, and only the acceptance of the
            // software-version read is checked. A null BluetoothDevice or a refused last read
            // disconnects with reason 2.
            BluetoothDevice btDevice = device.getBluetoothDevice();
            boolean success = btDevice != null;
            if (success) {
                leAgent.readValueAsync(btDevice, INFO_SERV, INFO_CHAR_FIRMWARE_VERSION,
                        operationTimeout, callback);
                leAgent.readValueAsync(btDevice, INFO_SERV, INFO_CHAR_HARDWARE_VERSION,
                        operationTimeout, callback);
                success = leAgent.readValueAsync(btDevice, INFO_SERV, INFO_CHAR_SOFTWARE_VERSION,
                        operationTimeout, callback);
            }
            if (!success) {
                disconnectInternal(device, 2);
            }
        }
    }

    @Override
    public void writeControlMode(Device device, ControlMode mode) {
        // Control mode is written only for devices in HID connect mode; others are left untouched.
        if (device.connectMode == ConnectMode.CONNECT_HID) {
            writeControlModeInternal(device, mode, defaultCallback);
        }
    }

    private void writeControlModeInternal(Device device, ControlMode mode,
                                          LeAsyncResultCallback callback) {
        // Needs info with a software version. Otherwise nothing is written and callback is never
        // called, which also skips the disconnect that setupConnectBLE and setupConnectHID attach
        // to it.
        if (device.info == null) {
            return;
        }
        String softwareVersion = device.info.getSoftwareVersion();
        if (TextUtils.isEmpty(softwareVersion)) {
            return;
        }
        // Level 29 and above configure the mode through the command service instead, so the HID
        // characteristic is written only below that. A level of 0 from an unparsable version also
        // writes.
        if (getDeviceLevel(device) < 29) {
            if (debugEnabled) {
                Logger.info(logTag, "Set control mode: sn=" + getSn(device) + ", controlMode=" + mode);
            }
            byte[] value = new byte[] { (byte) mode.value() };
            writeAsync(device, HID_SERV, HID_CHAR_MODE, value, callback, retryCount);
        }
    }

    @Override
    public void readControlConfig(Device device) {
        if (device.info == null) {
            return;
        }
        String softwareVersion = device.info.getSoftwareVersion();
        if (TextUtils.isEmpty(softwareVersion)) {
            return;
        }

        // Level 29 and above read the configuration as command 17 and apply the reply in
        // onModeAction. Lower levels read the custom HID characteristic, which handleHidChanged
        // decodes when it arrives as a characteristic change.
        if (getDeviceLevel(device) >= 29) {
            readControlConfigByCmd(device, new ActionCallBack() {
                @Override
                public void onModeAction(ConnectMode connectMode, Device.Action action) {
                    device.connectMode = connectMode;
                    Device.copyActions(device.action, action);
                    if (debugEnabled) {
                        Logger.info(logTag, "Notify eventActionChanged: sn="
                                + getSn(device)
                                + ", connectMode=" + connectMode
                                + ", action="
                                + action.clickAction
                                + "," + action.doubleClickAction
                                + "," + action.tripleClickAction
                                + "," + action.longClickAction
                                + "," + action.clickHoldAction);
                    }
                    notifier.eventActionChanged(device, action);
                }
            });
        } else {
            if (debugEnabled) {
                Logger.info(logTag, "Read control config: sn=" + getSn(device));
            }
            readAsync(device, HID_SERV, HID_CHAR_CUSTOM, defaultCallback, retryCount);
        }

    }

    private void readControlConfigByCmd(Device device, ActionCallBack actionCallBack) {
        if (debugEnabled) {
            Logger.info(logTag, "Read control config(CMD service): sn=" + getSn(device));
        }
        // Command 17 has an empty payload. CmdFrame.split builds the frames, and sendCmd hands
        // them to the device's CmdProcessor.
        sendCmd(device, (byte) 17, CmdFrame.split((byte) 0xBA, (byte) 17, new byte[0], false),
                actionCallBack);
    }

    @Override
    public void writeControlConfig(Device device, Device.Action action) {
        if (device.info == null) {
            return;
        }
        String softwareVersion = device.info.getSoftwareVersion();
        if (TextUtils.isEmpty(softwareVersion)) {
            return;
        }

        // At level 29 and above the current connect mode is sent again with the new actions; below
        // that, only HID devices accept the write.
        if (getDeviceLevel(device) >= 29) {
            writeControlConfigByCmd(device, device.connectMode, action, null);
        } else if (device.connectMode == ConnectMode.CONNECT_HID) {
            writeControlConfigInternal(device, action, defaultCallback);
        }
    }

    private void writeControlConfigInternal(Device device, Device.Action action,
                                            LeAsyncResultCallback callback) {
        // Copies into device.action unless the caller passed that same object, so the cached
        // actions match what is written.
        if (device.action != action) {
            Device.copyActions(device.action, action);
        }
        if (debugEnabled) {
            Logger.info(logTag, "Set control config: sn="
                    + getSn(device)
                    + " action="
                    + action.clickAction
                    + "," + action.doubleClickAction
                    + "," + action.tripleClickAction
                    + "," + action.longClickAction
                    + "," + action.clickHoldAction);
        }
        // Device.toBytes produces the payload for HID_CHAR_CUSTOM; handleHidChanged reads the same
        // characteristic back with Device.setActionsFromBytes.
        byte[] value = Device.toBytes(action);
        writeAsync(device, HID_SERV, HID_CHAR_CUSTOM, value, callback, retryCount);
    }

    private void writeControlConfigByCmd(Device device, ConnectMode connectMode, Device.Action action,
                                         CmdCallBack cmdCallBack) {
        // The cached mode and actions are updated before sending, so device reflects the request
        // even if the command later fails.
        if (device.connectMode != connectMode) {
            device.connectMode = connectMode;
        }
        if (device.action != action) {
            Device.copyActions(device.action, action);
        }
        if (debugEnabled) {
            Logger.info(logTag, "Set control config(CMD service): sn="
                    + getSn(device)
                    + ", connectMode=" + connectMode
                    + ", action="
                    + action.clickAction
                    + "," + action.doubleClickAction
                    + "," + action.tripleClickAction
                    + "," + action.longClickAction
                    + "," + action.clickHoldAction);
        }
        // Six-byte payload: a mode byte (0 for BLE, 4 for any other mode), then the click, double,
        // triple, long and hold action values in that order. HID mode with action values 1 to 5
        // gives 04 01 02 03 04 05.
        byte[] value = new byte[] {
                connectMode == ConnectMode.CONNECT_BLE ? (byte) 0 : (byte) 4,
                (byte) action.clickAction.value(),
                (byte) action.doubleClickAction.value(),
                (byte) action.tripleClickAction.value(),
                (byte) action.longClickAction.value(),
                (byte) action.clickHoldAction.value(),
        };
        sendCmd(device, (byte) 16, CmdFrame.split((byte) 0xBA, (byte) 16, value, false), cmdCallBack);
    }

    @Override
    public void writeOadFile(Device device, String assetsFile, boolean force, OADUpdater.Callback callback) {
        // Needs a connected device (signal 4), a connector that has finished discovery, and a
        // known firmware version. Each failed check returns silently.
        if (isNotConnected(device)) {
            if (debugEnabled) {
                Logger.warn(logTag, "(writeOadFile) not connected this device: " + getSn(device));
            }
            return;
        }
        LeDeviceConnector connector = leAgent.getConnector(device.getBluetoothDevice());
        if (!connector.isConnectedAndReady()) {
            if (debugEnabled) {
                Logger.warn(logTag, "(writeOadFile) not services discovered: " + getSn(device));
            }
            return;
        }

        // softwareVersion here holds the firmware version string. It selects the updater family,
        // while the real software and hardware versions set the image type.
        String softwareVersion = device.info.getFirmwareVersion();
        if (TextUtils.isEmpty(softwareVersion) || softwareVersion.length() <= 0) {
            if (debugEnabled) {
                Logger.warn(logTag, "(writeOadFile) not got firmwareVersion: " + getSn(device));
            }
            return;
        }

        OADUpdater updater;
        // Version 3 devices use SpotaOadUpdater whatever the firmware string says.
        if (device.version == 3) {
            updater = new SpotaOadUpdater(getContext(), connector);
        } else if (softwareVersion.contains("CC26xx")) {
            // For the CC26xx family the software version must parse as an integer. Below 12 the
            // image type is 2, otherwise 1, so software version 11 gives 2 and 12 gives 1.
            int version;
            try {
                version = Integer.parseInt(device.info.getSoftwareVersion());
            } catch (Exception e) {
                if (debugEnabled) {
                    Logger.warn(logTag, "(writeOadFile) not got softwareVersion: " + getSn(device));
                }
                return;
            }

            BlockOadUpdater updater26 = new BlockOadUpdater(getContext(), connector);
            if (version < 12) {
                updater26.setImageType(2);
            } else {
                updater26.setImageType(1);
            }

            updater = updater26;
        } else if (softwareVersion.contains("CC254x")) {
            OADUpdaterCC254x updaterCC254x = new OADUpdaterCC254x(getContext(), connector);

            // The stack character is the first character of the hardware version when that is A or
            // B, else 0; hardware B2 gives B and C1 gives 0.
            char stack = 0;
            String version = device.info.getHardwareVersion();
            if (!TextUtils.isEmpty(version) && version.length() >= 1) {
                stack = version.charAt(0);
                if (stack != 'A' && stack != 'B') {
                    stack = 0;
                }
            }
            updaterCC254x.setImageType(stack);
            // The loader fills the file name template with the stack character through
            // String.format.
            updaterCC254x.setLoadCallback(new OADUpdaterCC254x.LoadCallback() {
                @Override
                public String imageFilename(String fileTpl, char stackVersion) {
                    return String.format(fileTpl, stackVersion);
                }
            });

            updater = updaterCC254x;
        } else {
            if (debugEnabled) {
                Logger.warn(logTag, "(writeOadFile) unaccepted firmwareVersion: " + softwareVersion);
            }
            return;
        }
        // force goes to setFromAssets before start; the outcome is reported to callback.
        updater.setFromAssets(force).start(assetsFile, callback);
        if (debugEnabled) {
            Logger.info(logTag, String.format("writeOadFile: %s, firmware: %s", getSn(device), softwareVersion));
        }
    }

    @Override
    public boolean checkOadService(Device device) {
        // True only when every service and characteristic the matching updater needs is present; a
        // null device or connector returns false.
        if (device == null) {
            return false;
        }
        LeDeviceConnector connector = leAgent.getConnector(device.getBluetoothDevice());
        if (connector == null) {
            return false;
        }
        // Version 3 devices need the OAD service with five characteristics, plus the request
        // characteristic of the command service.
        if (device.version == 3) {
            BluetoothGattService oadService = connector.getService(OadGattUuids.SERVICE_UUID);
            BluetoothGattService cmdService = connector.getService(MyntGattInfo.CMD_SERV);
            if (oadService == null || cmdService == null) {
                if (oadService == null && debugEnabled) {
                    Logger.warn(logTag, "No OAD service: " + OadGattUuids.SERVICE_UUID);
                }
                if (cmdService == null && debugEnabled) {
                    Logger.warn(logTag, "No connection control Service: " + MyntGattInfo.CMD_SERV);
                }
                return false;
            }

            BluetoothGattCharacteristic control = oadService.getCharacteristic(OadGattUuids.CONTROL_UUID);
            BluetoothGattCharacteristic memDev = oadService.getCharacteristic(OadGattUuids.MEM_DEV_UUID);
            BluetoothGattCharacteristic gpioMap = oadService.getCharacteristic(OadGattUuids.GPIO_MAP_UUID);
            BluetoothGattCharacteristic patchLen = oadService.getCharacteristic(OadGattUuids.PATCH_LENGTH_UUID);
            BluetoothGattCharacteristic block = oadService.getCharacteristic(OadGattUuids.BLOCK_UUID);
            BluetoothGattCharacteristic cmdRequest = cmdService.getCharacteristic(MyntGattInfo.CMD_CHAR_REQUEST);
            if (control == null || memDev == null || gpioMap == null || patchLen == null || block == null || cmdRequest == null) {
                if (debugEnabled) {
                    Logger.warn(logTag, "No oad characteristic");
                }
                return false;
            }
        } else {
            // Other devices need two services found by OadUuidBase constants: the first must have
            // the memory-device and GPIO-map characteristics, and the second one more
            // characteristic.
            BluetoothGattService oadService = connector.getService(OadUuidBase.CONTROL_UUID);
            BluetoothGattService ccService = connector.getService(OadUuidBase.PATCH_LENGTH_UUID);
            if (oadService == null || ccService == null) {
                if (oadService == null && debugEnabled) {
                    Logger.warn(logTag, "no oad service: " + OadUuidBase.CONTROL_UUID);
                }
                if (ccService == null && debugEnabled) {
                    Logger.warn(logTag, "no connection control Service: "
                            + OadUuidBase.PATCH_LENGTH_UUID);
                }
                return false;
            }
            BluetoothGattCharacteristic memDev = oadService.getCharacteristic(OadUuidBase.MEM_DEV_UUID);
            BluetoothGattCharacteristic gpioMap = oadService.getCharacteristic(OadUuidBase.GPIO_MAP_UUID);
            BluetoothGattCharacteristic OADwc = ccService.getCharacteristic(OadUuidBase.DESCRIPTOR_UUID);
            if (memDev == null || gpioMap == null || OADwc == null) {
                if (debugEnabled) {
                    Logger.warn(logTag, "no oad or cc characteristics");
                }
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean matchService(Device device, UUID serviceUuid, UUID... charUuid) {
        if (device == null) {
            return false;
        }
        LeDeviceConnector connector = leAgent.getConnector(device.getBluetoothDevice());
        if (connector == null) {
            return false;
        }
        BluetoothGattService service = connector.getService(serviceUuid);
        if (service == null) {
            return false;
        }
        // A null or empty charUuid list checks only the service; otherwise every listed
        // characteristic must exist.
        if (charUuid != null && charUuid.length > 0) {
            for (UUID c : charUuid) {
                if (service.getCharacteristic(c) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void setupConnectBLE(final Device device) {

        // Nothing happens when the device is already in BLE mode or has no software version.
        if (device.connectMode == ConnectMode.CONNECT_BLE) {
            return;
        }

        if (device.info == null) {
            return;
        }
        String softwareVersion = device.info.getSoftwareVersion();
        if (TextUtils.isEmpty(softwareVersion)) {
            return;
        }

        if (debugEnabled) {
            Logger.info(logTag, "Switch to BLE: sn=" + getSn(device));
        }
        // Level 29 and above send BLE mode with a new default Device.Action. After 1000 ms they
        // disconnect and power-cycle the adapter, and resetBluetooth starts a search once it is
        // back on. Lower levels write control mode NONE and drop the link with reason 2 once that
        // write reports, whether it succeeded or not.
        if (getDeviceLevel(device) >= 29) {
            writeControlConfigByCmd(device, ConnectMode.CONNECT_BLE, new Device.Action(), null);
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    disconnect(device, false);
                    resetBluetooth();
                }
            }, 1000L);
        } else {
            writeControlModeInternal(device, ControlMode.CONTROL_MODE_NONE, new LoggingCallback() {
                @Override
                public void onLeAsyncResult(LeAsyncOperation operation, boolean success, @Nullable byte[] result) {
                    super.onLeAsyncResult(operation, success, result);
                    disconnectInternal(device, 2);
                }
            });
        }
    }

    @Override
    public void setupConnectHID(final Device device) {

        if (device.connectMode == ConnectMode.CONNECT_HID) {
            return;
        }

        if (device.info == null) {
            return;
        }
        String softwareVersion = device.info.getSoftwareVersion();
        if (TextUtils.isEmpty(softwareVersion)) {
            return;
        }

        if (debugEnabled) {
            Logger.info(logTag, "Switch to HID: sn=" + getSn(device));
        }
        // Level 29 and above keep the cached actions when switching to HID. Lower levels first
        // reset the custom actions with a new Device.Action, then set mode CUSTOM and disconnect
        // with reason 2 when that write reports.
        if (getDeviceLevel(device) >= 29) {
            writeControlConfigByCmd(device, ConnectMode.CONNECT_HID, device.action, null);
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    disconnect(device, false);
                    resetBluetooth();
                }
            }, 1000L);
        } else {
            writeControlConfigInternal(device, new Device.Action(), defaultCallback);
            writeControlModeInternal(device, ControlMode.CONTROL_MODE_CUSTOM, new LoggingCallback() {
                @Override
                public void onLeAsyncResult(LeAsyncOperation operation, boolean success, @Nullable byte[] result) {
                    super.onLeAsyncResult(operation, success, result);
                    disconnectInternal(device, 2);
                }
            });
        }
    }

    //endregion

    @Override
    public void syncTime(Device device, long time, CmdCallBack cmdCallBack) {
        if (debugEnabled) {
            Logger.info(logTag, "Set sync time: sn=" + getSn(device) + ", time=" + time);
        }
        // Uses the default time zone of the phone. The year goes out as an offset from 2000, and
        // the month moves from Calendar's 0-based numbering, so January becomes 1.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        byte[] value = new byte[] {
                (byte) (calendar.get(Calendar.YEAR) - 2000),
                (byte) (calendar.get(Calendar.MONTH) + 1),
                (byte) calendar.get(Calendar.DAY_OF_MONTH),
                (byte) calendar.get(Calendar.HOUR_OF_DAY),
                (byte) calendar.get(Calendar.MINUTE),
                (byte) calendar.get(Calendar.SECOND),
        };
        sendCmd(device, (byte) 3, CmdFrame.split((byte) 0xBA,
                (byte) 3, value, false), cmdCallBack);

    }

    //region gps

    @Override
    public void writeLocateInterval(Device device, int minute, CmdCallBack cmdCallBack) {
        if (debugEnabled) {
            Logger.info(logTag, "Set location frequency: sn=" + getSn(device)
                    + ", frequency=" + minute);
        }
        // Minutes are sent as one byte, so only the low 8 bits count; 300 goes out as 44.
        byte[] value = new byte[] { (byte) minute };
        sendCmd(device, (byte) 4, CmdFrame.split((byte) 0xBA,
                (byte) 4, value, false), cmdCallBack);
    }

    @Override
    public void readLocateInterval(Device device, LocateIntervalCallBack cmdCallBack) {
        if (debugEnabled) {
            Logger.info(logTag, "Read location frequency: sn=" + getSn(device));
        }
        // Takes a null payload; the reply reaches cmdCallBack through the device's CmdProcessor
        // once handleCmdChanged passes it on.
        sendCmd(device, (byte) 5, CmdFrame.split((byte) 0xBA,
                (byte) 5, null, false), cmdCallBack);
    }

    @Override
    public void shutdown(Device device, CmdCallBack cmdCallBack) {
        if (debugEnabled) {
            Logger.info(logTag, "Shut down: sn=" + getSn(device));
        }
        sendCmd(device, (byte) 6, CmdFrame.split((byte) 0xBA,
                (byte) 6, null, false), cmdCallBack);
    }

    @Override
    public void readIccid(Device device, StringPairCallBack cmdCallBack) {
        if (debugEnabled) {
            Logger.info(logTag, "Read ICCID: sn=" + getSn(device));
        }
        sendCmd(device, (byte) 7, CmdFrame.split((byte) 0xBA,
                (byte) 7, null, false), cmdCallBack);
    }

    @Override
    public void detectNetwork(Device device, CmdCallBack cmdCallBack) {
        if (debugEnabled) {
            Logger.info(logTag, "Network detection: sn=" + getSn(device));
        }
        // Uses a 60 000 ms reply timeout through sendCmdWithTimeout instead of the processor's
        // default.
        sendCmdWithTimeout(device, (byte) 9, CmdFrame.split((byte) 0xBA,
                (byte) 9, null, false), cmdCallBack, 60 * 1000L);
    }

    @Override
    public void writeSimApn(Device device, String apn, CmdCallBack cmdCallBack) {
        if (debugEnabled) {
            Logger.info(logTag, "Set SIM APN: sn=" + getSn(device) + ", apn=" + apn);
        }
        // apn.getBytes uses the platform default charset and is not truncated, unlike
        // writeUserInfo; a null apn throws NullPointerException.
        sendCmd(device, (byte) 11, CmdFrame.split((byte) 0xBA,
                (byte) 11, apn.getBytes(), false), cmdCallBack);
    }

    @Override
    public void writeUserInfo(Device device, String userId, CmdCallBack cmdCallBack) {
        if (debugEnabled) {
            Logger.info(logTag, "Set user ID: sn=" + getSn(device) + ", userId=" + userId);
        }
        byte[] input = userId.getBytes();
        // At most the first 10 bytes of the id are kept, behind a leading 0x00. abcdefghijkl (12
        // bytes) becomes 11 bytes, 0x00 then a to j; a 3-byte id gives 4 bytes.
        byte[] value = new byte[(input.length < 10 ? input.length : 10) + 1];
        value[0] = 0x00;
        System.arraycopy(input, 0, value, 1, value.length - 1);
        sendCmd(device, (byte) 8, CmdFrame.split((byte) 0xBA,
                (byte) 8, value, false), cmdCallBack);
    }

    @Override
    public void writeMotionDetectSensitivity(Device device, int sensitivity,
                                             CmdCallBack cmdCallBack) {
        if (debugEnabled) {
            // device.serial is read for logging before the check, so device must be non-null. Only
            // version 2 devices, set from the nameGps name or advertised type 2, accept the
            // command.
            Logger.info(logTag, "Set motion detect sensitivity: sn=" + device.serial
                    + ", sensitivity=" + sensitivity);
        }
        if (device.version != 2) {
            Logger.error(logTag, "Not GPS device! Can't set this parameter!!!");
            return;
        }

        sendCmd(device, (byte) 12, CmdFrame.split((byte) 0xBA,
                (byte) 12, new byte[]{(byte) sensitivity}, false), cmdCallBack);
    }

    //endregion

    //region extra

    @Override
    public void writeRingtone(Device device, int[][] frequencies, CmdCallBack cmdCallBack) {
        // Payload layout: 0x01, then four bytes per pair with each frequency low byte first, then
        // four zero bytes. Two pairs give 1 + 8 + 4 = 13 bytes. Frequency 1000 (0x03E8) is written
        // E8 03, and bits above 16 are dropped.
        int len = 1 + frequencies.length * 2 * 2 + 4;
        byte[] value = new byte[len];
        int i = 0;
        value[i++] = 0x01;

        for (int[] pair : frequencies) {
            int f1 = pair[0];
            int f2 = pair[1];

            byte[] one = new byte[2];
            byte[] tow = new byte[2];

            one[0] = (byte) (f1 & 0xFF);
            one[1] = (byte) ((f1 >> 8) & 0xFF);
            tow[0] = (byte) (f2 & 0xFF);
            tow[1] = (byte) ((f2 >> 8) & 0xFF);

            value[i++] = one[0];
            value[i++] = one[1];
            value[i++] = tow[0];
            value[i++] = tow[1];
        }
        int last = value.length - 1;
        for (int n = last; n >= last - 3; n--) {
            value[n] = 0x00;
        }
        // Among the commands in this class, only this one passes true as the last argument of
        // CmdFrame.split.
        sendCmd(device, (byte) 1, CmdFrame.split((byte) 0xBA,
                (byte) 1, value, true), cmdCallBack);
    }

    //endregion

    //region cmd

    private void sendCmd(Device device, final byte cmd, List<CmdFrame> frames, CmdCallBack cmdCallBack) {
        // Creates the device's processor on first use and registers this class as its writer, so
        // frames come back through onWriteCMDData. The packet carries the callback that receives
        // the reply.
        CmdProcessor cmdProcessor = cmdProcessors.get(device.serial);
        if (cmdProcessor == null) {
            cmdProcessor = new CmdProcessor(context, device);
            cmdProcessor.setWriteCMDDataOP(this);
            cmdProcessors.put(device.serial, cmdProcessor);
        }
        cmdProcessor.sendCmd(new CmdPacket(device, cmd, frames, cmdCallBack));
    }

    private void sendCmdWithTimeout(Device device, final byte cmd, List<CmdFrame> frames, CmdCallBack cmdCallBack, long timeout) {
        // Same processor lookup as sendCmd, but with a timeout for the reply chosen by the caller.
        CmdProcessor cmdProcessor = cmdProcessors.get(device.serial);
        if (cmdProcessor == null) {
            cmdProcessor = new CmdProcessor(context, device);
            cmdProcessor.setWriteCMDDataOP(this);
            cmdProcessors.put(device.serial, cmdProcessor);
        }
        cmdProcessor.sendCmdWithTimeout(new CmdPacket(device, cmd, frames, cmdCallBack), timeout);
    }

    //endregion

    //region helper

    @Override
    public void onWriteCMDData(Device device, byte cmd, List<CmdFrame> cmdFrames) {
        // Each frame is written to the request characteristic in list order, with retries; the
        // outcomes only reach defaultCallback's logging.
        for (CmdFrame frame : cmdFrames) {
            writeAsync(device, CMD_SERV, CMD_CHAR_REQUEST, frame.getBuffer(), defaultCallback,
                    retryCount);
        }
    }

    private void resetBluetooth() {
        // Without an adapter nothing happens.
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        // The listener is registered before disable, so the off event is not missed. Off turns the
        // adapter back on; on unregisters the listener and starts a forced search. The turning
        // states are ignored.
        final BluetoothListener listener = new BluetoothListener(getContext());
        listener.register(new BluetoothCallback() {
            @Override
            public void onBluetoothTurningOn() {
            }

            @Override
            public void onBluetoothOn() {
                listener.unregister();
                startSearch();
            }

            @Override
            public void onBluetoothTurningOff() {
            }

            @Override
            public void onBluetoothOff() {
                adapter.enable();
            }
        });
        adapter.disable();
    }

    //endregion

    //region util

    /**
     * Feature level of the device from its software and hardware version.
     * GPS devices are offset by 100, ES devices by 200.
     */
    private int getDeviceLevel(Device device) {
        // Missing info, an empty software or hardware version, or a non-numeric software version
        // gives 0.
        if (device == null || device.info == null
                || TextUtils.isEmpty(device.info.getSoftwareVersion())
                || TextUtils.isEmpty(device.info.getHardwareVersion())) {
            return 0;
        }
        int level;
        try {
            level = Integer.parseInt(device.info.getSoftwareVersion());
        } catch (NumberFormatException e) {
            return 0;
        }
        // Examples: version 2 with software 5 gives 105, and version 3 with software 4 gives 204.
        // Other versions with software 30 and a hardware string without Beta give 29, software 40
        // with Beta gives 27, and software 7 gives 9.
        if (device.version == 2) {
            level += 100;
        } else if (device.version == 3) {
            level += 200;
        } else if (level > 9) {
            boolean beta = device.info.getHardwareVersion().contains("Beta");
            if ((!beta && level < 29) || (beta && level < 46)) {
                level = 27;
            } else {
                level = 29;
            }
        } else {
            level = 9;
        }

        return level;
    }

    private int getDeviceType(List<ParcelUuid> parcelUuids,
                              SparseArray<byte[]> manufacturerSpecificData) {
        // Returns 255 when there are fewer than two service UUIDs or no first manufacturer entry;
        // only the entry at index 0 is inspected.
        if (parcelUuids == null || manufacturerSpecificData.size() == 0
                || manufacturerSpecificData.valueAt(0) == null || parcelUuids.size() < 2) {
            return 255;
        }
        byte[] data = manufacturerSpecificData.valueAt(0);
        String adv1 = parcelUuids.get(0).toString();
        String adv2 = parcelUuids.get(1).toString();
        // Checks run in order. Three UUIDs with first data byte 0x02 give 3, and the first
        // constant pair gives 0. The second pair with 10 data bytes gives 1; the third pair with 8
        // data bytes gives 2 when the first byte is 0x01, else 1. Anything else gives 1. Matching
        // is by substring of each UUID string.
        if (parcelUuids.size() == 3 && data[0] == 0x02) {
            return 3;
        } else if (adv1.contains(ADVER_CC25CC26_BLE_A.toString())
                && adv2.contains(ADVER_CC25CC26_BLE_B.toString())) {
            return 0;
        } else if (adv1.contains(ADVER_CC26HID_A.toString())
                && adv2.contains(ADVER_CC26HID_B.toString()) && data.length == 10) {
            return 1;
        } else if (adv1.contains(ADVER_MYNT_TYPE_A.toString())
                && adv2.contains(ADVER_MYNT_TYPE_B.toString()) && data.length == 8) {
            return data[0] == 0x01 ? 2 : 1;
        }
        return 1;
    }

    private void addConnectedDevice(BluetoothDevice btDevice, boolean hid) {
        // A device not yet known gets signal 1 and entries in both maps. A known one that is
        // neither connecting nor connected is reset to signal 1 and is also reported as new.
        Device device = getDeviceByAddress(btDevice.getAddress());
        String serial = Utils.parseCode(btDevice.getAddress());

        boolean newOne = (device == null);

        if (newOne) {
            device = new Device(btDevice);
            device.serial = serial;
            device.signal = 1;
            this.devicesBySn.put(serial, device);
            this.addressToSn.put(btDevice.getAddress(), device.serial);
        } else if (device.signal != 2 && device.signal != 4) {
            device.signal = 1;
            newOne = true;
        }
        // hid forces CONNECT_HID; GATT-only connections keep the device's existing mode.
        if (hid) {
            device.connectMode = ConnectMode.CONNECT_HID;
        }

        // Name checks set version 2 or 3; any other name leaves version as it was.
        String name = device.getBluetoothDevice().getName();
        if (TextUtils.equals(name, nameGps)) {
            device.version = 2;
        } else if (TextUtils.equals(name, nameEs)) {
            device.version = 3;
        }
        device.setBluetoothDevice(btDevice);
        device.lastSeen = System.currentTimeMillis();
        if (debugEnabled) {
            Logger.debug(logTag, "Notify foundDevice: sn=" + getSn(device) + ", newOne=" + newOne);
        }
        this.notifier.foundDevice(device, newOne);
        // Arms the lost-device cleanup if it is not already armed.
        scheduler.scheduleCleanup();
    }

    private boolean shouldIgnoreAdvertisement(BluetoothDevice btDevice, int rssi,
                                              byte[] scanRecord) {
        // Rejects null devices, names without the prefix, and scan records shorter than 21 bytes;
        // rssi is not consulted.
        if (btDevice == null) {
            return true;
        }

        String name = btDevice.getName();
        if (TextUtils.isEmpty(name) || !name.startsWith(namePrefix)) {
            return true;
        }

        if (scanRecord == null || scanRecord.length < 21) {
            return true;
        }

        return false;
    }

    /**
     * Same name test as shouldIgnoreAdvertisement without the scan-record check, applied to
     * devices that are already connected.
     */
    private boolean isNotMynt(BluetoothDevice btDevice) {
        if (btDevice == null) {
            return true;
        }

        String name = btDevice.getName();
        return TextUtils.isEmpty(name) || !name.startsWith(namePrefix);

    }

    private void removeLostDevices() {
        // Only devices in signal 1 can expire; one last seen at least settings.searchTimeout ago
        // is removed through the iterator and reported. With searchTimeout 10000, a device seen
        // 12000 ms ago is dropped, and one seen 4000 ms ago is kept and counted.
        long time = System.currentTimeMillis();
        int found = 0;
        Iterator<Map.Entry<String, Device>> iterator = devicesBySn.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Device> next = iterator.next();
            if (next.getValue().signal == 1) {
                if (time - next.getValue().lastSeen >= settings.searchTimeout) {
                    iterator.remove();
                    if (debugEnabled) {
                        Logger.debug(logTag, "Notify foundDeviceRemoved: sn=" + getSn(next.getValue()));
                    }
                    this.notifier.foundDeviceRemoved(next.getValue());
                } else {
                    ++found;
                }
            }
        }
        // With no found devices left the cleanup stops; the next discovery re-arms it through
        // scheduleCleanup.
        if (found == 0) {
            this.scheduler.cancelCleanup();
        }
    }

    /**
     * Owns the two periodic tasks: the search tick, which calls startScanning(false) and so obeys
     * the throttle, and the cleanup tick. Both run on notifier's handler.
     */
    private class SearchScheduler {
        private Runnable searchRunnable = new Runnable() {
            @Override
            public void run() {
                startScanning(false);
            }
        };
        private Runnable cleanupRunnable = new Runnable() {
            @Override
            public void run() {
                removeLostDevices();
            }
        };
        private HandlerTimer timer;

        SearchScheduler() {
            // notifier must be set before this class is built, since its handler runs every tick.
            assert notifier != null;
            this.timer = new HandlerTimer(notifier.getHandler());
        }

        /**
         * Scans without the throttle and restarts the period from now for each task already armed;
         * tasks not armed stay unarmed.
         */
        public void start() {
            scanDevices(false, true);
            rescheduleIfScheduled(searchRunnable, settings.scanTimeout);
            rescheduleIfScheduled(cleanupRunnable, settings.halfSearchTimeout);
        }

        private void scheduleAt(Runnable runnable, long time, boolean shouldReschedule) {
            // The first run comes after one period and then repeats at the same period.
            timer.schedule(runnable, time, time, shouldReschedule);
        }

        private void rescheduleIfScheduled(Runnable runnable, long time) {
            if (timer.isScheduled(runnable)) {
                scheduleAt(runnable, time, true);
            }
        }

        public void scheduleCleanup() {
            // Uses settings.halfSearchTimeout as delay and period and does not reset a running
            // schedule, so steady discoveries never postpone the next check.
            scheduleAt(cleanupRunnable, settings.halfSearchTimeout, false);
        }

        public void cancelCleanup() {
            this.timer.cancelTask(cleanupRunnable);
        }

        public void startSearch2(boolean force) {
            // An armed search keeps its timing unless force is set, in which case it restarts from
            // now.
            if (!timer.isScheduled(searchRunnable) || force) {
                scheduleAt(searchRunnable, settings.scanTimeout, true);
            }
        }

        public void stopSearch2(boolean force) {
            // Without force the search tick stays armed, so scanning resumes at the next period.
            if (force) {
                timer.cancelTask(searchRunnable);
            }
        }
    }

    /**
     * Counts successful results from a fixed number of operations and forwards a single summary to
     * callback.
     */
    private class CountingCallback extends LoggingCallback {
        private final int expectedCount;
        private final LeAsyncResultCallback callback;

        private int count;
        private boolean finished = false;

        CountingCallback(int expectedCount, LeAsyncResultCallback callback) {
            this.callback = callback;
            this.expectedCount = expectedCount;
        }

        /**
         * Synchronized so count and finished change under one lock. Success is forwarded, with the
         * last operation and result, when count reaches expectedCount exactly; failure is
         * forwarded only for the first failed result.
         */
        @Override
        public synchronized void onLeAsyncResult(LeAsyncOperation operation, boolean success,
                                                 @Nullable byte[] result) {
            super.onLeAsyncResult(operation, success, result);
            if (success) {
                ++count;
                if (count == expectedCount) {
                    if (callback != null) {
                        callback.onLeAsyncResult(operation, true, result);
                    }
                }
            } else {
                if (!finished && callback != null) {
                    callback.onLeAsyncResult(operation, false, result);
                    finished = true;
                }
            }
        }
    }

    /**
     * Runs on the Timer thread and only posts the runnable, so the work itself runs on handler's
     * thread.
     */
    private static class HandlerTask extends TimerTask {
        private Handler handler;
        private Runnable runnable;

        HandlerTask(Handler handler, Runnable runnable) {
            this.handler = handler;
            this.runnable = runnable;
        }

        @Override
        public void run() {
            handler.post(runnable);
        }
    }

    /**
     * Wraps java.util.Timer with one task per Runnable; the map lets a task be found again for
     * cancel or reschedule.
     */
    private static class HandlerTimer {
        private final Timer timerThread;
        private final HashMap<Runnable, HandlerTask> tasks;
        private Handler handler;

        HandlerTimer(Handler handler) {
            this.handler = handler;
            this.timerThread = new Timer();
            this.tasks = new HashMap<>();
        }

        /**
         * reschedule cancels any existing task first; without it an armed runnable is left as it
         * is and the call returns.
         */
        public void schedule(Runnable runnable, long delay, long period, boolean reschedule) {
            if (reschedule) {
                cancelTask(runnable);
            } else if (isScheduled(runnable)) {
                return;
            }
            scheduleTask(runnable, delay, period);
        }

        public void cancelTask(Runnable runnable) {
            // Removes from the map before cancelling; purge then drops cancelled tasks from the
            // Timer queue.
            cancelHandlerTask(tasks.remove(runnable));
        }

        public boolean isScheduled(Runnable runnable) {
            return tasks.containsKey(runnable);
        }

        /**
         * A cancelled java.util.Timer cannot schedule again, so any later schedule on this
         * instance throws IllegalStateException.
         */
        public void cancelAll() {
            synchronized (timerThread) {
                timerThread.cancel();
                tasks.clear();
            }
        }

        private void scheduleTask(Runnable runnable, long delay, long period) {
            synchronized (timerThread) {
                // Scheduling and the map update happen under the same lock that cancellation uses.
                HandlerTask task = new HandlerTask(handler, runnable);
                timerThread.schedule(task, delay, period);
                tasks.put(runnable, task);
            }
        }

        private void cancelHandlerTask(HandlerTask task) {
            if (task != null) {
                synchronized (timerThread) {
                    task.cancel();
                    timerThread.purge();
                }
            }
        }
    }

    /**
     * Disconnects with reason 2 when the operation fails; a success is only logged.
     */
    private class ReconnectCallback extends LoggingCallback {
        private DeviceController controller;
        private Device device;

        ReconnectCallback(DeviceController controller, Device device) {
            this.controller = controller;
            this.device = device;
        }

        @Override
        public void onLeAsyncResult(LeAsyncOperation operation, boolean success,
                                    @Nullable byte[] result) {
            super.onLeAsyncResult(operation, success, result);
            if (!success) {
                controller.disconnectInternal(device, 2);
            }
        }
    }

    /**
     * Logs every result when debug is on. It serves directly as defaultCallback and as the base
     * for the other callbacks here.
     */
    class LoggingCallback implements LeAsyncResultCallback {
        @Override
        public void onLeAsyncResult(LeAsyncOperation operation, boolean success,
                                    @Nullable byte[] result) {
            if (debugEnabled) {
                Logger.info(logTag, operation.toString() + ", success=" + success + ", result="
                        + ConvertUtils.toHexString(result));
            }
        }
    }
    //endregion

    //region callback

    @Override
    public void bleStateChanged(int state) {
        // Adapter off stops scanning, keeps the periodic search armed, and asks LeAgent to drop
        // every known device. Adapter on restarts scanning, and because off cleared searching, the
        // throttle does not block it. Every state, including the intermediate ones, is passed on
        // to notifier.
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                if (debugEnabled) {
                    Logger.info(logTag, "bluetooth off, stop search");
                }
                stopScanning(false);
                disconnectAllBle();
                break;
            case BluetoothAdapter.STATE_ON:
                if (debugEnabled) {
                    Logger.info(logTag, "bluetooth on, restart search");
                }
                startScanning(false);
                break;
            default:
                break;
        }
        if (debugEnabled) {
            Logger.info(logTag, "Notify bluetoothStateChanged: state=" + state);
        }
        this.notifier.bluetoothStateChanged(state);
    }


    @Override
    public void bleScanFailed(int errCode) {
        if (debugEnabled) {
            Logger.info(logTag, "Notify bleScanFailed: errCode=" + errCode);
        }
        // The error code is passed on unchanged.
        this.notifier.foundFailed(errCode);
    }

    @Override
    public void bleScanned(BluetoothDevice btDevice, int rssi, byte[] scanRecord) {
        // Don't care other devices
        if (shouldIgnoreAdvertisement(btDevice, rssi, scanRecord)) {
            return;
        }

        // A first sighting creates a Device with signal 1 and a version from the advertisement.
        // Later sightings only refresh the BluetoothDevice, stored rssi and lastSeen, leaving
        // signal as it is.
        Device device = getDeviceByAddress(btDevice.getAddress());
        boolean newOne = (device == null);
        if (newOne) {
            String serial = Utils.parseCode(btDevice.getAddress());
            if (scanRecord == null) {
                return;
            }
            AdvertisementParser parser = AdvertisementParser.parse(scanRecord);
            SparseArray<byte[]> data = parser.getManufacturerSpecificData();
            int type = getDeviceType(parser.getServiceUuids(), data);
            device = new Device(btDevice);
            device.serial = serial;
            device.version = type;
            device.signal = 1;
            this.devicesBySn.put(serial, device);
            this.addressToSn.put(btDevice.getAddress(), device.serial);

        }
        device.setBluetoothDevice(btDevice);
        // The scan rssi is kept in device.battery; bleRssiChanged writes the same field for
        // connected devices.
        device.battery = rssi;
        device.lastSeen = System.currentTimeMillis();

        if (debugEnabled) {
            Logger.debug(logTag, "Notify foundDevice: sn=" + device.serial + ", newOne=" + newOne);
        }
        this.notifier.foundDevice(device, newOne);
        // Every sighting arms the cleanup if needed, since lastSeen was just refreshed.
        this.scheduler.scheduleCleanup();
        // Only a first sighting calls nearby.uploadIfPending with the serial.
        if (newOne) {
            nearby.uploadIfPending(device.serial);
        }

    }

    @Override
    public void bleConnectSuccess(BluetoothDevice btDevice) {
        if (debugEnabled) {
            Logger.info(logTag, "bleConnectSuccess: sn=" + Utils.parseCode(btDevice.getAddress()));
        }
        // An unknown address is only logged. A known device becomes signal 4, leaves the found
        // list for listeners, and is reported with codes 0 and 0; it stays in devicesBySn.
        Device device = getDeviceByAddress(btDevice.getAddress());
        if (device == null) {
            if (debugEnabled) {
                Logger.error(logTag, "bleConnectSuccess: Device is connected but tag do not exist in SDK!");
            }
            return;
        }

        device.signal = 4;
        if (debugEnabled) {
            Logger.debug(logTag, "bleConnectSuccess: Notify foundDeviceRemoved: sn=" + device.serial);
        }
        this.notifier.foundDeviceRemoved(device);
        if (debugEnabled) {
            Logger.info(logTag, "bleConnectSuccess: Notify pairConnectOver: sn=" + device.serial);
        }
        this.notifier.pairConnectOver(device, 0, 0);
    }

    @Override
    public void bleConnectFailed(BluetoothDevice btDevice, int errCode, int status) {
        if (debugEnabled) {
            Logger.info(logTag, "bleConnectFailed: sn=" + Utils.parseCode(btDevice.getAddress())
                    + ", errCode=" + errCode + ", status=" + status);
        }
        // A known device is removed from devicesBySn, so a later sighting creates it again with
        // signal 1.
        Device device = getDeviceByAddress(btDevice.getAddress());
        if (device == null) {
            if (debugEnabled) {
                Logger.error(logTag, "bleConnectFailed: Device connect fail, and tag do not exist in SDK!");
            }
        } else {
            this.devicesBySn.remove(device.serial);
            if (debugEnabled) {
                Logger.debug(logTag, "bleConnectFailed: Notify foundDeviceRemoved: sn=" + device.serial);
            }
            this.notifier.foundDeviceRemoved(device);
            if (debugEnabled) {
                Logger.info(logTag, "bleConnectFailed: Notify pairConnectOver: sn=" + device.serial
                        + ", errCode=" + errCode + ", status=" + status);
            }
            this.notifier.pairConnectOver(device, errCode, status);
        }
    }

    @Override
    public void bleServicesDiscoveredSuccess(BluetoothDevice btDevice) {
        if (debugEnabled) {
            Logger.info(logTag, "bleServicesDiscoveredSuccess: sn=" + Utils.parseCode(btDevice.getAddress()));
        }
        final Device device = getDeviceByAddress(btDevice.getAddress());
        // Only signal-4 devices continue; a device not known by its address is treated the same
        // way.
        if (isNotConnected(device)) {
            if (debugEnabled) {
                Logger.warn(logTag, "bleServicesDiscoveredSuccess: Service discover success but tag not connected!");
            }
            return;
        }
        if (debugEnabled) {
            Logger.info(logTag, "bleServicesDiscoveredSuccess: Notify pairServiceDiscovered: sn="
                    + device.serial + ", success=true");
        }
        this.notifier.pairServicesDiscovered(device, true);

        // Enables six notifications with retries: pair key and result, click events, battery,
        // alarm and command replies, which the handle* methods consume. Their results only reach
        // the logging callback.
        leAgent.setNotificationWithRetry(btDevice, PAIR_SERV,
                PAIR_CHAR_KEY, true, operationTimeout, defaultCallback, retryCount);
        leAgent.setNotificationWithRetry(btDevice, PAIR_SERV,
                PAIR_CHAR_RET, true, operationTimeout, defaultCallback, retryCount);
        leAgent.setNotificationWithRetry(btDevice, CLICK_SERV,
                CLICK_CHAR_EVENT, true, operationTimeout, defaultCallback, retryCount);
        leAgent.setNotificationWithRetry(btDevice, BATTERY_SERV,
                BATTERY_CHAR_VALUE, true, operationTimeout, defaultCallback, retryCount);
        leAgent.setNotificationWithRetry(btDevice, ALARM_SERV,
                ALARM_CHAR_ALWAYS, true, operationTimeout, defaultCallback, retryCount);
        leAgent.setNotificationWithRetry(btDevice, CMD_SERV,
                CMD_CHAR_REPLY, true, operationTimeout, defaultCallback, retryCount);

        // Connect-path info read with source 2: if any of the three reads fails, the link is
        // dropped with reason 2. On success the bind flow continues in handleInfoChanged as the
        // values arrive.
        readDeviceInfoInternal(device, 2, new LeAsyncResultCallback() {
            @Override
            public void onLeAsyncResult(LeAsyncOperation operation, boolean success,
                                        @Nullable byte[] result) {
                if (!success) {
                    DeviceController.this.disconnectInternal(device, 2);
                }
            }
        });
    }

    @Override
    public void bleServicesDiscoveredFailed(BluetoothDevice btDevice, int status) {
        if (debugEnabled) {
            Logger.info(logTag, "bleServicesDiscoveredFailed: sn=" + Utils.parseCode(btDevice.getAddress())
                    + ", status=" + status);
        }
        Device device = getDeviceByAddress(btDevice.getAddress());
        if (debugEnabled) {
            Logger.info(logTag, "bleServicesDiscoveredFailed: Notify pairServiceDiscovered: sn="
                    + device.serial + ", success=false");
        }
        this.notifier.pairServicesDiscovered(device, false);
        // Reports the failed discovery, then drops the link with reason 2.
        disconnectInternal(device, 2);
    }

    @Override
    public void bleServicesDiscoverTimeout(BluetoothDevice btDevice) {
        if (debugEnabled) {
            Logger.info(logTag, "bleServicesDiscoverTimeout: sn=" + Utils.parseCode(btDevice.getAddress()));
        }
        Device device = getDeviceByAddress(btDevice.getAddress());

        if (debugEnabled) {
            Logger.info(logTag, "bleServicesDiscoverTimeout: Notify pairServicesDiscoverTimeout: sn=" + device.serial);
        }
        this.notifier.pairServicesDiscoverTimeout(device);
        // disconnectInternal asks LeAgent to drop the link for a device in signal 2 or 4; any
        // other device is removed from the registry right away.
        disconnectInternal(device, 2);

    }

    @Override
    public void bleDisconnect(BluetoothDevice btDevice, int fromWhat) {
        Logger.info(logTag, "bleDisconnect: sn=" + Utils.parseCode(btDevice.getAddress())
                + ", fromWhat=" + fromWhat);

        Device device = getDeviceByAddress(btDevice.getAddress());
        if (device == null) {
            if (debugEnabled) {
                Logger.warn(logTag, "bleDisconnect: Device disconnected but tag not in SDK!");
            }
            return;
        }

        // Only a fromWhat of 1 counts as a user disconnect. That value chooses connectBonded for
        // the HID link; any other value chooses connectUnbonded.
        boolean fromUser = (fromWhat == 1);

        connectBluetooth(device, fromUser);

        // The device leaves devicesBySn and gets signal 5, so lookups by address or serial return
        // null until it is seen again.
        this.devicesBySn.remove(device.serial);

        device.signal = 5;
        if (debugEnabled) {
            Logger.debug(logTag, "bleDisconnect: Notify foundDeviceRemoved: sn=" + device.serial);
        }
        this.notifier.foundDeviceRemoved(device);
        if (debugEnabled) {
            Logger.info(logTag, "bleDisconnect: Notify pairDisconnect: sn=" + device.serial
                    + ", fromUser=" + fromUser);
        }
        this.notifier.pairDisconnect(device, fromUser);
    }

    @Override
    public void bleDisconnectError(BluetoothDevice btDevice, int errCode, int status) {
        if (debugEnabled) {
            Logger.error(logTag, "bleDisconnectError: sn=" + Utils.parseCode(btDevice.getAddress())
                    + ", errCode=" + errCode + ", status=" + status);
        }
        Device device = getDeviceByAddress(btDevice.getAddress());
        // Only known devices are reported, and the registry is not changed.
        if (device != null) {
            Logger.info(logTag, "bleDisconnectError: Notify pairDisconnectError: sn=" + device.serial
                    + ", errCode=" + errCode + ", status=" + status);
            this.notifier.pairDisconnectError(device, errCode, status);
        }
    }

    @Override
    public void bleCharacteristicChanged(BluetoothDevice btDevice,
                                         BluetoothGattCharacteristic characteristic,
                                         int callbackType, int status) {

        if (debugEnabled) {
            Logger.info(logTag, "Receive char changed: sn=" + Utils.parseCode(btDevice.getAddress())
                    + ", service=" + BleUuids.getShortUuid(characteristic.getService().getUuid())
                    + ", characteristic=" + BleUuids.getShortUuid(characteristic.getUuid())
                    + ", value=" + ConvertUtils.toHexString(characteristic.getValue())
                    + ", type=" + callbackType
                    + ", status=" + status);
        }
        // Failed statuses, callbackType 3 and devices not in signal 4 are dropped before dispatch
        // by service UUID; services not listed below are ignored.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            if (debugEnabled) {
                Logger.warn(logTag, "(bleCharacteristicChanged) failed, status: " + status);
            }
            return;
        }

        if (callbackType == 3) {
            return;
        }

        String address = btDevice.getAddress();
        Device device = getDeviceByAddress(address);
        if (isNotConnected(device)) {
            if (debugEnabled) {
                Logger.warn(logTag, "(bleCharacteristicChanged) not connected this device: " + address);
            }
            return;
        }

        UUID serviceUuid = characteristic.getService().getUuid();

        if (serviceUuid.equals(HID_SERV)) {
            handleHidChanged(device, characteristic);

        } else if (serviceUuid.equals(PAIR_SERV)) {
            handlePairChanged(device, characteristic);

        } else if (serviceUuid.equals(CLICK_SERV)) {
            handleClickChanged(device, characteristic);

        } else if (serviceUuid.equals(BATTERY_SERV)) {
            handleBatteryChanged(device, characteristic, callbackType);

        } else if (serviceUuid.equals(ALARM_SERV)) {
            handleAlarmChanged(device, characteristic);

        } else if (serviceUuid.equals(INFO_SERV)) {
            handleInfoChanged(device, characteristic);

        } else if (serviceUuid.equals(CMD_SERV)) {
            handleCmdChanged(device, characteristic);

        }

    }

    private void handleCmdChanged(Device device, BluetoothGattCharacteristic characteristic) {
        UUID charUuid = characteristic.getUuid();
        byte[] value = characteristic.getValue();
        Logger.info("CMD", "收到" + ConvertUtils.toHexString(value));
        if (value == null || value.length < 2) {
            return;
        }
        // The second byte decides. 10 notifies gpsLocationRequest and is answered at once with
        // command 10 under header 0xBB and payload 00, whichever characteristic it came on.
        // Anything else counts as a reply only when it came on CMD_CHAR_REPLY and the device has a
        // processor. Values shorter than two bytes are dropped.
        byte header = value[1];
        if (header == 10) {
            notifier.gpsLocationRequest(device);
            sendCmd(device, (byte) 10, CmdFrame.split((byte) 0xBB,
                    (byte) 10, new byte[] { 0x00 }, false), null);
            return;
        } else if (charUuid.equals(CMD_CHAR_REPLY)) {
            CmdProcessor cmdProcessor = cmdProcessors.get(device.serial);
            if (cmdProcessor != null) {
                cmdProcessor.onReceive(value);
            }
        }

    }

    private void handleHidChanged(Device device, BluetoothGattCharacteristic characteristic) {
        UUID charUuid = characteristic.getUuid();
        // The mode byte is mapped through ControlMode.get, and NONE means BLE mode and ends the
        // bind. Any other mode means HID: if checkBondState succeeds, the control config is read
        // and the bind ends; otherwise the link is dropped with reason 2.
        if (charUuid.equals(HID_CHAR_MODE)) {
            byte[] value = characteristic.getValue();
            device.controlMode = ControlMode.get(value[0]);
            if (debugEnabled) {
                Logger.info(logTag, device.address + ", connectMode: " + device.controlMode.name());
            }
            if (device.controlMode == ControlMode.CONTROL_MODE_NONE) {
                device.connectMode = ConnectMode.CONNECT_BLE;
                if (debugEnabled) {
                    Logger.info(logTag, "Notify pairBindOver: sn=" + getSn(device));
                }
                notifier.pairBindOver(device);
            } else {
                device.connectMode = ConnectMode.CONNECT_HID;
                boolean isBond = checkBondState(device);
                if (isBond) {
                    readControlConfig(device);
                    if (debugEnabled) {
                        Logger.info(logTag, "Notify pairBindOver: sn=" + getSn(device));
                    }
                    notifier.pairBindOver(device);
                } else {
                    //如果没能绑定上
                    disconnectInternal(device, 2);
                }
            }
        } else if (charUuid.equals(HID_CHAR_CUSTOM)) {
            byte[] value = characteristic.getValue();
            // Values shorter than 5 bytes are ignored; longer ones are decoded into the cached
            // actions and reported.
            if (value.length >= 5) {
                Device.setActionsFromBytes(device.action, value);
                if (debugEnabled) {
                    Device.Action action = device.action;
                    Logger.info(logTag, "Notify eventActionChanged: sn=" + getSn(device)
                            + ", action=" + action.clickAction
                            + "," + action.doubleClickAction
                            + "," + action.tripleClickAction
                            + "," + action.longClickAction
                            + "," + action.clickHoldAction);
                }
                notifier.eventActionChanged(device, device.action);
            }
        }
    }

    private void handleAlarmChanged(Device device, BluetoothGattCharacteristic characteristic) {
        UUID charUuid = characteristic.getUuid();
        if (charUuid.equals(ALARM_CHAR_ALWAYS)) {
            byte[] value = characteristic.getValue();
            if (value != null && value.length > 0) {
                // Only a first byte of exactly 1 means on; any other value reports off.
                boolean on = value[0] == 1;
                if (debugEnabled) {
                    Logger.info(logTag, "Notify eventAlarmChanged: sn=" + getSn(device)
                            + ", on=" + on);
                }
                this.notifier.eventAlarmChanged(device, on);
            }
        }
    }

    private void handleBatteryChanged(Device device, BluetoothGattCharacteristic characteristic,
                                      int callbackType) {
        UUID charUuid = characteristic.getUuid();
        if (charUuid.equals(BATTERY_CHAR_VALUE)) {
            byte[] value = characteristic.getValue();
            if (value != null && value.length > 0) {
                // A single byte is the current level. Five or more bytes are history, and the
                // first five pass as signed bytes, so 0xC8 arrives as -56. Lengths 2 to 4 are
                // rejected. callbackType 1 sets the last argument of eventHistoryBattery.
                if (value.length > 1) {
                    if (value.length < 5) {
                        if (debugEnabled) {
                            Logger.warn(logTag, "unaccepted battery history value");
                        }
                        return;
                    }
                    if (debugEnabled) {
                        Logger.info(logTag, "Notify eventHistoryBattery: sn=" + getSn(device));
                    }
                    this.notifier.eventHistoryBattery(device, new int[] { value[0], value[1],
                                    value[2], value[3], value[4] },
                            callbackType == 1);
                } else {
                    if (debugEnabled) {
                        Logger.info(logTag, "Notify eventBatteryChanged: sn=" + getSn(device));
                    }
                    this.notifier.eventBatteryChanged(device, value[0]);
                }
            }
        }
    }

    private void handleClickChanged(Device device, BluetoothGattCharacteristic characteristic) {
        UUID charUuid = characteristic.getUuid();
        if (charUuid.equals(CLICK_CHAR_EVENT)) {
            byte[] value = characteristic.getValue();
            if (value == null || value.length <= 0) {
                return;
            }
            // Codes 1, 2, 3 and 9 map to ClickEvent values; any other first byte goes through
            // ActionEvent.get and is reported as an action event.
            boolean predefined = true;
            byte c = value[0];
            switch (c) {
                case 1:
                    if (debugEnabled) {
                        Logger.info(logTag, "Notify eventFired: sn=" + getSn(device) + ", clickEvent="
                                + ClickEvent.Click);
                    }
                    this.notifier.eventFired(device, ClickEvent.Click);
                    break;
                case 2:
                    if (debugEnabled) {
                        Logger.info(logTag, "Notify eventFired: sn=" + getSn(device) + ", clickEvent="
                                + ClickEvent.DoubleClick);
                    }
                    this.notifier.eventFired(device, ClickEvent.DoubleClick);
                    break;
                case 3:
                    if (debugEnabled) {
                        Logger.info(logTag, "Notify eventFired: sn=" + getSn(device) + ", clickEvent="
                                + ClickEvent.TripleClick);
                    }
                    this.notifier.eventFired(device, ClickEvent.TripleClick);
                    break;
                case 9:
                    if (debugEnabled) {
                        Logger.info(logTag, "Notify eventFired: sn=" + getSn(device) + ", clickEvent="
                                + ClickEvent.LongClick);
                    }
                    this.notifier.eventFired(device, ClickEvent.LongClick);
                    break;
                default:
                    predefined = false;
                    break;
            }
            if (!predefined) {
                ActionEvent actionEvent = ActionEvent.get(c);
                if (debugEnabled) {
                    Logger.info(logTag, "Notify eventFired: sn=" + getSn(device) + ", actionEvent="
                            + actionEvent);
                }
                this.notifier.eventFired(device, actionEvent);
            }
        }
    }

    private void handlePairChanged(Device device, BluetoothGattCharacteristic characteristic) {
        UUID charUuid = characteristic.getUuid();
        if (charUuid.equals(PAIR_CHAR_KEY)) {
            byte[] value = characteristic.getValue();
            // The first two bytes become a four-digit hex string with no separator, so bytes 1A 2B
            // give the digits 1, A, 2, B. Shorter values are only logged.
            if (value.length >= 2) {
                String password =
                        ConvertUtils.toHexString(new byte[] { value[0], value[1] }, "");
                if (debugEnabled) {
                    Logger.info(logTag, "Notify keyPaired: sn=" + getSn(device));
                }
                this.notifier.keyPaired(device, password);
            } else {
                if (debugEnabled) {
                    Logger.warn(logTag, "unaccepted password value");
                }
            }
        } else if (charUuid.equals(PAIR_CHAR_RET)) {
            BluetoothDevice btDevice = device.getBluetoothDevice();
            // Skipped when the device exposes HID_SERV or has no BluetoothDevice.
            boolean skip = btDevice == null
                    || leAgent.getService(btDevice, HID_SERV) != null;

            if (skip) {
                return;
            }
            byte[] value = characteristic.getValue();
            if (value != null && value.length > 0) {
                // The first byte sets connected. The bind is reported here only when all three
                // info values are known and the level is below 29.
                device.connected = value[0] == 0x01;
                if (Device.isExtraInfoComplete(device.info) && getDeviceLevel(device) < 29) {
                    if (debugEnabled) {
                        Logger.info(logTag, "Notify pairBindOver: sn=" + getSn(device));
                    }
                    notifier.pairBindOver(device);
                }
            } else {
                if (debugEnabled) {
                    Logger.warn(logTag, "unaccepted feedback value");
                }
                return;
            }

        }
    }


    private void handleInfoChanged(final Device device, BluetoothGattCharacteristic characteristic) {
        UUID charUuid = characteristic.getUuid();
        if (charUuid.equals(INFO_CHAR_MANUFACTURER)) {
            // Each value becomes a String in the platform default charset; manufacturer, model and
            // serial number are stored but not logged.
            device.info.setManufacturer(new String(characteristic.getValue()));
        } else if (charUuid.equals(INFO_CHAR_MODEL)) {
            device.info.setModelName(new String(characteristic.getValue()));
        } else if (charUuid.equals(INFO_CHAR_SERIAL_NUM)) {
            device.info.setSerialNumber(new String(characteristic.getValue()));
        } else if (charUuid.equals(INFO_CHAR_FIRMWARE_VERSION)) {
            device.info.setFirmwareVersion(new String(characteristic.getValue()));
            if (debugEnabled) {
                Logger.info(logTag, "handleInfoService: " + device.serial + " firmwareVersion="
                        + device.info.getFirmwareVersion());
            }
        } else if (charUuid.equals(INFO_CHAR_HARDWARE_VERSION)) {
            device.info.setHardwareVersion(new String(characteristic.getValue()));
            if (debugEnabled) {
                Logger.info(logTag, "handleInfoService: " + device.serial + " hardwareVersion="
                        + device.info.getHardwareVersion());
            }
        } else if (charUuid.equals(INFO_CHAR_SOFTWARE_VERSION)) {
            device.info.setSoftwareVersion(new String(characteristic.getValue()));
            if (debugEnabled) {
                Logger.info(logTag, "handleInfoService: " + device.serial + " softwareVersion="
                        + device.info.getSoftwareVersion());
            }
        }
        // Completeness is tested after every value, and once it holds, a user-requested read stops
        // here and clears the flag. Otherwise the level picks the bind path: 9 or lower (including
        // 0) password pairing, 10 to 27 the HID mode read, 200 to 205 an immediate bind, and
        // anything else, such as a GPS level of 105, the command service.
        if (Device.isExtraInfoComplete(device.info)) {
            notifier.eventInfoChanged(device, device.info);
            if (readingDeviceInfo) {
                readingDeviceInfo = false;
                return;
            }
            int level = getDeviceLevel(device);
            if (level <= 9) {
                // Password path: BLE mode, with connected false until the pair result arrives.
                // With no stored key, request byte 1 is written and the device's key comes back
                // through handlePairChanged as keyPaired; a stored key is written as hex. A
                // failing write disconnects through ReconnectCallback, while a key that cannot be
                // parsed is only printed.
                device.connectMode = ConnectMode.CONNECT_BLE;
                device.connected = false;
                String password = notifier.keyStored(device);
                if (password == null) {
                    if (debugEnabled) {
                        Logger.info(logTag, "Read password: sn=" + getSn(device));
                    }
                    writeAsync(device, PAIR_SERV, PAIR_CHAR_KEY_REQ, new byte[] { (byte) 1 },
                            new ReconnectCallback(this, device), retryCount);
                } else {
                    try {
                        if (debugEnabled) {
                            Logger.info(logTag, "Set password: sn=" + getSn(device));
                        }
                        byte[] value = ConvertUtils.parseHex(password, null);
                        writeAsync(device, PAIR_SERV, PAIR_CHAR_KEY, value,
                                new ReconnectCallback(this, device), retryCount);
                    } catch (ConvertUtils.ConversionException e) {
                        e.printStackTrace();
                    }
                }
            } else if (level <= 27) {
                // Reads the HID mode, and handleHidChanged finishes the bind. A refused read
                // disconnects at once; a failed one disconnects through ReconnectCallback.
                device.connected = true;
                if (debugEnabled) {
                    Logger.info(logTag, "Read control mode: sn=" + getSn(device));
                }
                if (!this.readAsync(device, HID_SERV, HID_CHAR_MODE,
                        new ReconnectCallback(this, device), retryCount)) {
                    disconnectInternal(device, 2);
                }
            } else if (level >= 200 && level < 206) {
                // These levels bind at once in BLE mode with no further reads.
                device.connected = true;
                device.connectMode = ConnectMode.CONNECT_BLE;
                if (debugEnabled) {
                    Logger.info(logTag, "Notify pairBindOver: sn=" + getSn(device));
                }
                this.notifier.pairBindOver(device);
            } else {
                device.connected = true;
                // Read the configuration through the command service on the main handler
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A reply sets mode and actions. In HID mode the device must also pass
                        // checkBondState before pairBindOver, otherwise the link is dropped. A
                        // timeout also disconnects with reason 2.
                        readControlConfigByCmd(device, new ActionCallBack() {
                            @Override
                            public void onModeAction(ConnectMode connectMode, Device.Action action) {
                                device.connectMode = connectMode;
                                Device.copyActions(device.action, action);
                                boolean isBond = true;
                                if (connectMode == ConnectMode.CONNECT_HID) {
                                    isBond = checkBondState(device);
                                }
                                if (isBond) {
                                    if (debugEnabled) {
                                        Logger.info(logTag, "Notify pairBindOver: sn=" + getSn(device));
                                    }
                                    notifier.pairBindOver(device);
                                } else {
                                    //如果没能绑定上
                                    disconnectInternal(device, 2);
                                }
                            }

                            @Override
                            public void onTimeOut(String reason) {
                                super.onTimeOut(reason);
                                disconnectInternal(device, 2);
                            }
                        });
                    }
                });

            }
        }
    }

    //endregion

    @Override
    public void bleDescriptorChanged(BluetoothDevice device, BluetoothGattDescriptor descriptor,
                                     int callbackType, int status) {
    }

    @Override
    public void bleRssiChanged(BluetoothDevice btDevice, int newRssi, int status) {
        // Only connected devices (signal 4) take the new value, which is stored in device.battery
        // like the scan rssi; status is not examined.
        String address = btDevice.getAddress();
        Device device = getDeviceByAddress(address);
        if (isNotConnected(device)) {
            if (debugEnabled) {
                Logger.warn(logTag, "(bleRssiChanged) not connected this device: " + address);
            }
            return;
        }

        device.battery = newRssi;
        if (debugEnabled) {
            Logger.verbose(logTag, "Notify eventRssiChanged: sn=" + getSn(device)
                    + ", rssi=" + newRssi);
        }
        this.notifier.eventRssiChanged(device, newRssi);

    }

}
