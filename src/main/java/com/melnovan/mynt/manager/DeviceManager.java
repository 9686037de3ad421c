/*
 * Connects a Bluetooth device SDK client to the rest of the app through one shared instance. It
 * registers itself for the client's state, found, pair, event, key and GPS callbacks. Each
 * callback becomes DeviceEvent or DeviceStateEvent posts on EventBus, package-scoped broadcasts,
 * presenter calls that persist or upload data, and changes to the DeviceState entries in
 * DeviceRegistry. A typical path is foundDevice, then connectDevice, then the SDK's pair
 * callbacks, then pairBindOver, which saves or initializes the record and posts code 1013. The
 * subscriber set up by subscribeEvents picks up that code and writes alarm, control and battery
 * commands back to the device, so subscribeEvents must be called for that step to happen.
 * foundSns, keyPasswords and iccidReadTimes are in-memory state shared across callbacks.
 */
package com.melnovan.mynt.manager;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.location.Location;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melnovan.common.LogUtils;
import com.melnovan.map.LocationUtil;
import com.melnovan.mynt.LossSettings;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.api.MyntManager;
import com.melnovan.mynt.api.callback.EventCallback;
import com.melnovan.mynt.api.callback.FoundCallback;
import com.melnovan.mynt.api.callback.GpsCallback;
import com.melnovan.mynt.api.callback.KeyCallback;
import com.melnovan.mynt.api.callback.PairCallback;
import com.melnovan.mynt.api.callback.StateCallback;
import com.melnovan.mynt.api.event.ActionEvent;
import com.melnovan.mynt.api.event.ClickEvent;
import com.melnovan.mynt.api.internal.cmd.callback.CmdCallBack;
import com.melnovan.mynt.api.internal.cmd.callback.StringPairCallBack;
import com.melnovan.mynt.api.mode.ConnectMode;
import com.melnovan.mynt.api.mode.ControlMode;
import com.melnovan.mynt.api.model.Device;
import com.melnovan.mynt.event.DeviceEvent;
import com.melnovan.mynt.event.DeviceStateEvent;
import com.melnovan.mynt.event.EventBus;
import com.melnovan.mynt.model.SportSummary;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.persistence.PrefsManager;
import com.melnovan.mynt.persistence.db.dao.BatteryDao;
import com.melnovan.mynt.presenter.BatteryPresenter;
import com.melnovan.mynt.presenter.DeviceDataPresenter;
import com.melnovan.mynt.presenter.DeviceFuncPresenter;
import com.melnovan.mynt.presenter.GpsInfoPresenter;
import com.melnovan.mynt.strategy.Strategy;
import com.melnovan.mynt.strategy.WifiStrategy;
import com.melnovan.mynt.util.FirmwareUtils;
import com.melnovan.mynt.util.ToastUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Singleton bridging the SDK client's callbacks to the registry, persistence, broadcasts and EventBus
 * events.
 */
public class DeviceManager implements EventCallback,
        FoundCallback,
        GpsCallback,
        KeyCallback,
        PairCallback,
        StateCallback,
        Strategy.OnStateChangeListener {
    /**
     * Log tag used by every LogUtils call in this class.
     */
    static final String TAG = DeviceManager.class.getSimpleName();

    /**
     * Created lazily by getInstance under the class lock.
     */
    private static DeviceManager instance;

    /**
     * Obtained once at construction; writeAlarmNum reads its isActive flag, and this object
     * listens for its enter and leave transitions.
     */
    private Strategy strategy = WifiStrategy.getInstance();

    /*
     * ----------------
     *       Field
     * ----------------
     */

    private MyntManager client = null;
    /**
     * Maps serial numbers to DeviceState; a null lookup means the device has no local record, and
     * most callbacks then skip their state updates.
     */
    private DeviceRegistry deviceRegistry = null;

    /**
     * Serials reported by search that have no registry entry; foundDevice adds them and
     * foundDeviceRemoved drops them.
     */
    private Set<String> foundSns = new HashSet<>();

    // key button passwords
    private Map<String, String> keyPasswords;

    /**
     * Builds the SDK client from the application context and attaches this object as the listener
     * for all six SDK callback interfaces.
     */
    public DeviceManager() {
        MyntApplication app = MyntApplication.getInstance();

        this.deviceRegistry = DeviceRegistry.getInstance();

        this.client = new MyntManager(app);
        client.addStateCallback(this);
        client.addFoundCallback(this);
        client.addPairCallback(this);
        client.addEventCallback(this);
        client.addKeyCallback(this);
        client.addGpsCallback(this);
        // The client is enabled only after every callback has been attached.
        client.setEnabled(true);

        // Registration makes onStateEnter and onStateLeave rewrite alarm counts whenever the
        // strategy changes state.
        strategy.addStateListener(this);
    }

    /**
     * Both the null check and the construction happen inside the class lock, so concurrent first
     * calls build only one instance.
     */
    public static DeviceManager getInstance() {
        synchronized (DeviceManager.class) {
            if (instance == null) {
                instance = new DeviceManager();
            }
        }
        return instance;
    }

    /**
     * Each call adds another subscription and discards the returned handle, so calling it twice
     * would handle every DeviceStateEvent twice; handlers run on the main thread.
     */
    public void subscribeEvents() {
        EventBus.getInstance()
                .toObservable(DeviceStateEvent.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<DeviceStateEvent>() {
                    @Override
                    public void call(DeviceStateEvent event) {
                        // May be null for unregistered serials; cases 1007 and 1013 pass it to
                        // writeAlarmNum and writeAlarmDelay, which check for null.
                        DeviceState state = deviceRegistry.getDevice(event.sn);
                        switch (event.code) {
                            // Switches to custom control mode, then sends the selected profile's
                            // five button actions in the fixed order click, double, triple, hold,
                            // click-hold, which matches the five-entry check in
                            // writeControlConfig.
                            case 1006:
                                if (state != null) {
                                    SportSummary summary = state.getSelectedProfile();
                                    DeviceManager.this.writeControlMode(state, ControlMode.CONTROL_MODE_CUSTOM);
                                    DeviceManager.this.writeControlConfig(state, new int[] {
                                            summary.getClickAction(), summary.getDoubleClickAction(),
                                            summary.getTripleClickAction(), summary.getHoldAction(),
                                            summary.getClickHoldAction()
                                    });
                                }
                                break;
                            case 1007:
                                DeviceManager.this.writeAlarmNum(state);
                                break;
                            // Posted by pairBindOver. Alarm count and delay are written for every
                            // registered type. Type 1 also reads the ICCID (rate-limited), writes
                            // the user id and reads battery, while type 2 only reads battery.
                            case 1013:
                                DeviceManager.this.writeAlarmNum(state);
                                DeviceManager.this.writeAlarmDelay(state);
                                if (state != null && state.getDeviceType() == 1) {
                                    DeviceManager.this.readIccid(state.getSerialNumber());
                                    String userId = String.valueOf(MyntApplication.getCurrentUser().getUserPrefs().getUserId());
                                    if (!TextUtils.isEmpty(userId)) {
                                        // Passing a null callback means the outcome of the
                                        // user-info write is not observed here.
                                        client.writeUserInfo(state.getSerialNumber(), userId, null);
                                    }
                                    DeviceManager.this.readBattery(state.getSerialNumber());
                                } else if (state != null && state.getDeviceType() == 2) {
                                    DeviceManager.this.readBattery(state.getSerialNumber());
                                }

                                // Control mode and config are resent only when the SDK's device is
                                // not in BLE mode; both write methods also require the state
                                // itself to be in HID mode.
                                Device device = DeviceManager.this.findDevice(event.sn);
                                if (device != null && device.connectMode != ConnectMode.CONNECT_BLE) {
                                    if (state != null) {
                                        DeviceManager.this.writeControlMode(state, ControlMode.CONTROL_MODE_CUSTOM);
                                        SportSummary summary = state.getSelectedProfile();
                                        DeviceManager.this.writeControlConfig(state, new int[] {
                                                summary.getClickAction(), summary.getDoubleClickAction(),
                                                summary.getTripleClickAction(), summary.getHoldAction(),
                                                summary.getClickHoldAction()
                                        });
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * Returns the live set rather than a copy, so callers see later additions and removals and can
     * change it.
     */
    public Set<String> getFoundSns() {
        return foundSns;
    }

    public MyntManager getClient() {
        return client;
    }

    /**
     * public custom commond
     */
    public void search() {
        client.startSearch();
    }

    /**
     * Passes the SDK's boolean result straight through; connection progress arrives later through
     * the pair callbacks.
     */
    public boolean connectDevice(String sn) {
        return client.connect(sn);
    }

    public boolean disconnectDevice(String sn) {
        return client.disconnect(sn);
    }

    /**
     * The flag is handed unchanged to the client's two-argument disconnect.
     */
    public boolean disconnectDeviceWithFlag(String sn, boolean isUpdateFlag) {
        return client.disconnect(sn, isUpdateFlag);
    }

    /**
     * For a registered serial, persists the signal flags with false before asking the client to
     * disconnect; for an unregistered serial, returns false without disconnecting.
     */
    public boolean disconnectAndSave(String sn) {
        boolean result = false;

        DeviceState state = deviceRegistry.getDevice(sn);
        if (state != null) {
            new DeviceDataPresenter(MyntApplication.getInstance())
                    .updateSignal(sn, state.getFlags(), false);
            result = client.disconnect(sn);
        }

        return result;
    }

    public Device findDevice(String sn) {
        return client.findDevice(sn);
    }

    /**
     * Does nothing for an empty or null serial, or for any mode other than BLE or HID.
     */
    public void setupConnect(String sn, ConnectMode mode) {
        if (!TextUtils.isEmpty(sn)) {
            if (mode == ConnectMode.CONNECT_BLE) {
                client.setupConnectBLE(sn);
            } else if (mode == ConnectMode.CONNECT_HID) {
                client.setupConnectHID(sn);
            }
        }
    }

    /**
     * Offline or null states are ignored without any result reported; alarmLong below follows the
     * same rule.
     */
    public void alarm(DeviceState state, boolean alarmOn) {
        if (state != null && state.online) {
            client.alarm(state.getSerialNumber(), alarmOn);
        }
    }

    public void alarmLong(DeviceState state, boolean alarmOn) {
        if (state != null && state.online) {
            client.alarmLong(state.getSerialNumber(), alarmOn);
        }
    }

    /**
     * initialized mirrors the last alarmOn reported by eventAlarmChanged and is cleared on
     * disconnect, so after eventAlarmChanged(true) this sends alarmLong(false), and otherwise it
     * sends alarmLong(true).
     */
    public void toggleAlarm(DeviceState state) {
        if (state != null) {
            alarmLong(state, !state.initialized);
        }
    }

    /**
     * The count starts from LossSettings and is forced to 0 when device alarms are disabled, or
     * when the safe-zone Wi-Fi prompt is on and the strategy is active; for example, with the
     * prompt on and the strategy active it writes 0.
     */
    public void writeAlarmNum(DeviceState state) {
        if (state != null && state.online) {
            int num = LossSettings.getAlarmDuration(state);

            if (PrefsManager.getInstance().getSettings().isDisableDeviceAlarm()) {
                num = 0;
            } else if (PrefsManager.getInstance().getSettings().isPromptSafezoneWifi() && strategy.isActive()) {
                num = 0;
            }

            client.writeAlarmNum(state.getSerialNumber(), num);
        }
    }

    /**
     * Offline devices are skipped inside writeAlarmNum, so only online ones receive the new count.
     */
    public void writeAlarmNumForAll() {
        for (DeviceState state : deviceRegistry.getDevices()) {
            writeAlarmNum(state);
        }
    }

    /**
     * Unlike writeAlarmNum, this does not check online; it only requires a non-null state.
     */
    public void writeAlarmDelay(DeviceState state) {
        if (state != null) {
            client.writeAlarmDelay(state.getSerialNumber(), LossSettings.getSensitivityValue(state));
        }
    }

    /**
     * state must be non-null because it is dereferenced without a check; non-HID states send
     * nothing.
     */
    public void writeControlMode(DeviceState state, ControlMode controlMode) {
        if (state.getConnectMode() == ConnectMode.CONNECT_HID) {
            client.writeControlMode(state.getSerialNumber(), controlMode);
        }
    }

    /**
     * Sends only when the state is online, in HID mode and ints is null or has exactly five
     * entries; a four-entry array is dropped without any result reported.
     */
    public void writeControlConfig(DeviceState state, int[] ints) {
        if (state.online
                && state.getConnectMode() == ConnectMode.CONNECT_HID
                && (ints == null || ints.length == 5)) {
            Device.Action action = new Device.Action();
            Device.setActionsFromInts(action, ints);

            client.writeControlConfig(state.getSerialNumber(), action);
        }
    }

    /**
     * All four conditions must hold (non-null, online, type 1, owner), otherwise the callback is
     * never invoked.
     */
    public void writeLocateInterval(DeviceState state, int second, CmdCallBack cmdCallBack) {
        if (state != null && state.online && state.getDeviceType() == 1 && state.isOwner()) {
            client.writeLocateInterval(state.getSerialNumber(), second, cmdCallBack);
        }
    }

    public void readBattery(String sn) {
        client.readBattery(sn);
    }

    /*
     * ----------------
     *   Implement StateCallback
     * ----------------
     */

    @Override
    public void bluetoothStateChanged(int state) {
        if (MyntApplication.isLogVisible) {
            LogUtils.i(TAG, "From SDK. bluetoothStateChanged: state=" + state);
        }
    }

    /*
     * ----------------
     *   Implement FoundCallback
     * ----------------
     */

    @Override
    @SuppressWarnings("unchecked")
    public void foundFailed(int errorCode) {
        if (MyntApplication.isLogVisible) {
            LogUtils.e(TAG, "From SDK. foundFailed: errorCode=" + errorCode);
        }
        // Forwards the SDK error code inside DeviceEvent code 1.
        postEvent(new DeviceEvent(1, errorCode));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void foundDevice(Device device, boolean asNewlyFoundOne) {
        if (MyntApplication.isLogVisible) {
            LogUtils.v(TAG, "From SDK. foundDevice: sn=" + device.serial
                    + " newOne=" + asNewlyFoundOne);
        }
        // These two posts happen for every found device, before the branches below decide whether
        // to connect.
        EventBus.getInstance().post(new DeviceEvent(2, device, asNewlyFoundOne));
        EventBus.getInstance().post(new DeviceStateEvent(device.serial, 1001));

        final String sn = device.serial;
        final DeviceState state = deviceRegistry.getDevice(sn);
        // An unregistered device is only remembered in foundSns; nothing connects to it.
        if (state == null) {
            foundSns.add(sn);
        } else if (state.getDeviceType() == 1
                && !state.isOwner()) {
            // no connecting required in low mode
        } else if (!deviceRegistry.isSupportedModeOne(state)) {
            state.connecting = false;
            state.online = false;
        } else {
            // Report-mode devices are reported with false and handed to the lost-found notifier
            // before the connect is started.
            if (state.isReportMode()) {
                new DeviceFuncPresenter(MyntApplication.getInstance())
                        .reportDevice(state.getSerialNumber(), false);
                MyntApplication.getInstance().getLostFoundNotifier().add(state);
            }

            // The connect result is ignored; code 1004 is posted right after the request, not
            // after a connection succeeds.
            connectDevice(sn);
            EventBus.getInstance().post(new DeviceStateEvent(state.getSerialNumber(), 1004));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void foundDeviceRemoved(Device device) {
        if (MyntApplication.isLogVisible) {
            LogUtils.v(TAG, "From SDK. foundDeviceRemoved: sn=" + device.serial);
        }
        // The removal event is posted before the serial leaves foundSns and before the SDK
        // device's battery field is set to -120.
        postEvent(new DeviceEvent(3, device));

        foundSns.remove(device.serial);
        device.battery = -120;
    }

    /*
     * ----------------
     *   Implement PairCallback
     * ----------------
     */

    @Override
    @SuppressWarnings("unchecked")
    public void pairConnectStart(Device device) {
        if (MyntApplication.isLogVisible) {
            LogUtils.i(TAG, "From SDK. pairConnectStart: sn=" + device.serial);
        }
        // Only registered devices get connecting set, but event 5 is posted with the serial either
        // way.
        DeviceState state = deviceRegistry.getDevice(device.serial);
        if (state != null) {
            state.connecting = true;
        }
        postEvent(new DeviceEvent(5, device.serial));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void pairConnectOver(Device device, int retryCount, int errorCode) {
        if (MyntApplication.isLogVisible) {
            LogUtils.i(TAG, "From SDK. pairConnectOver: sn=" + device.serial
                    + " errorCode=" + retryCount
                    + " status=" + errorCode);
        }

        // Success means the status equals BluetoothGatt.GATT_SUCCESS; any other status posts code
        // 7 carrying both the retry count and the status.
        boolean isAbleToFindServices = (errorCode == BluetoothGatt.GATT_SUCCESS);
        if (isAbleToFindServices) {
            postEvent(new DeviceEvent(6, device));
        } else {
            postEvent(new DeviceEvent(7,
                    device, retryCount, errorCode));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void pairServicesDiscovered(Device device, boolean success) {
        if (MyntApplication.isLogVisible) {
            LogUtils.i(TAG, "From SDK. pairServicesDiscovered: sn=" + device.serial
                    + " success=" + success);
        }
        // Success posts code 10 with the device; failure posts code 11 with no payload.
        if (success) {
            postEvent(new DeviceEvent(10, device));
        } else {
            postEvent(new DeviceEvent(11));
        }
    }

    @Override
    public void pairServicesDiscoverTimeout(Device device) {
        if (MyntApplication.isLogVisible) {
            LogUtils.i(TAG, "From SDK. pairServicesDiscoverTimeout: sn=" + device.serial);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void pairBindOver(Device device) {
        if (MyntApplication.isLogVisible) {
            LogUtils.i(TAG, "From SDK. pairBindOver: sn=" + device.serial);
        }

        // The firmware range check admits versions 29 through 99 (29 passes, 100 does not); the
        // same window gates the other uploadBattery calls.
        int firmwareVersion = FirmwareUtils.getFirmwareVersionById(device.serial);
        if (firmwareVersion >= 29 && firmwareVersion < 100) {
            BatteryPresenter presenter = new BatteryPresenter(MyntApplication.getInstance());
            presenter.scheduleBatteryCheck(device.serial);
            presenter.uploadBattery(device.serial, -11);
        }

        final Device mDevice = device;
        final boolean mConnected = device.connected;
        DeviceState localDevice = deviceRegistry.getDevice(device.serial);
        // True exactly when the registry has no state for this serial; the three branches below
        // depend on it together with mConnected.
        final boolean mHasSavedBefore = (localDevice == null);
        final DeviceState mLocalDevice = localDevice;

        // Not connected: an existing record gets its signal flags persisted with false and false,
        // and 1013 is still posted, so the subscriber runs its alarm writes, which skip offline
        // devices.
        if (!mConnected) {
            if (!mHasSavedBefore) {
                new DeviceDataPresenter(MyntApplication.getInstance())
                        .updateSignalDual(device.serial, mLocalDevice.getFlags(), false, false);
            }
            EventBus.getInstance().post(new DeviceStateEvent(device.serial, 1013,
                    device, mHasSavedBefore, mConnected, mLocalDevice));
        } else if (!mHasSavedBefore) {
            initRecord(device, mLocalDevice);
            EventBus.getInstance().post(new DeviceStateEvent(device.serial, 1013,
                    device, mHasSavedBefore, mConnected, mLocalDevice));
        } else {
            DeviceState state = new DeviceState();
            state.setSerialNumber(device.serial);
            state.setDeviceType(FirmwareUtils.getDeviceType(device));
            // The cloud's add takes the device's usages and controls: the presets for its type
            state.initModes();
            state.initProfiles();

            state.clearResetFlag(); // clear reset flag
            state.clearInvalidLocationFlag(); // clear invalid location flag
            // the preset scenario's name, resolution and colour label (Main's ring reads the label)
            LossSettings.getScenario(state.getUsage()).applyTo(state);
            // The manufacturer field is the default password; a key captured by keyPaired for this
            // serial replaces it.
            state.setPassword(device.info.getManufacturer());
            // for button
            if (keyPasswords != null) {
                String password = keyPasswords.get(device.serial);
                if (password != null) {
                    state.setPassword(password);
                }
            }
            // default display it
            state.setDisplayed(true);

            state.setSoftwareVersion(device.info.getModelName());
            // Always true in this branch; it is posted as the new-device flag with 1013.
            boolean mGetNewFlag = mHasSavedBefore;

            // Any connect mode other than HID is recorded as BLE.
            state.setConnectMode(device.connectMode == ConnectMode.CONNECT_HID ? ConnectMode.CONNECT_HID : ConnectMode.CONNECT_BLE);

            if (state.getDeviceType() == 1) {
                // Bind time is stored in whole seconds since the epoch, and only for type 1.
                long now = System.currentTimeMillis() / 1000;
                state.setBindTime(now);
            }

            // On a cloud error only a toast is shown, so no local row, registry entry or 1013
            // event is created for the device.
            new DeviceDataPresenter(MyntApplication.getInstance()).updateDeviceCloud(state)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            ToastUtils.showCloudError(MyntApplication.getInstance(), e);
                        }

                        @Override
                        public void onNext(Object obj) {
                            // The emitted object must be a DeviceState, or this cast throws.
                            handleSaved((DeviceState) obj);
                        }

                        // Order matters: local insert, then initRecord (its updates need the
                        // row), then caching in the registry, then posting 1013. The 1013 handler
                        // in subscribeEvents looks the serial up in deviceRegistry, so it would
                        // get null if the post came before addDevice.
                        public void handleSaved(DeviceState state) {
                            new DeviceDataPresenter(MyntApplication.getInstance())
                                    .saveDevice(state);

                            initRecord(mDevice, state);

                            // cache
                            deviceRegistry.addDevice(state);

                            EventBus.getInstance().post(new DeviceStateEvent(mDevice.serial, 1013,
                                    mDevice, mGetNewFlag, mConnected, state));
                        }
                    });
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void pairDisconnect(Device device, boolean disconnectedByUser) {
        if (MyntApplication.isLogVisible) {
            LogUtils.i(TAG, "From SDK. pairDisconnect: sn=" + device.serial
                    + " fromUser=" + disconnectedByUser);
        }
        int firmwareVersion = FirmwareUtils.getFirmwareVersionById(device.serial);
        if (firmwareVersion >= 29 && firmwareVersion < 100) {
            new BatteryPresenter(MyntApplication.getInstance())
                    .uploadBattery(device.serial, -10);
        }
        DeviceState state = deviceRegistry.getDevice(device.serial);
        if (state != null) {
            // connecting is cleared for every registered device; the online-only block below runs
            // once per online-to-offline change.
            state.connecting = false;
            if (state.online) {
                state.online = false;
                // Clearing initialized means a toggleAlarm after reconnecting turns the alarm on.
                state.initialized = false;
                // The disconnect time is stored in seconds since the epoch.
                long timestamp = System.currentTimeMillis() / 1000;

                new DeviceDataPresenter(MyntApplication.getInstance())
                        .updateDisconnectTime(device.serial, timestamp);

                EventBus.getInstance().post(new DeviceStateEvent(device.serial,
                        1003));
            }

            // Code 17 is posted for any registered device, online or not; unregistered devices
            // produce no event.
            postEvent(new DeviceEvent(17, device, disconnectedByUser));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void pairDisconnectError(Device device, int retryCount, int errorCode) {
        if (MyntApplication.isLogVisible) {
            LogUtils.i(TAG, "From SDK. pairDisconnectError: sn=" + device.serial
                    + " errorCode=" + retryCount
                    + " status=" + errorCode);
        }
    }

    /*
     * ----------------
     *   Implement EventCallback
     * ----------------
     */

    @Override
    @SuppressWarnings("unchecked")
    public void eventInfoChanged(Device device, Device.Info info) {
        if (MyntApplication.isLogVisible) {
            LogUtils.i(TAG, "From SDK. eventInfoChanged: sn=" + device.serial + " info=" + info);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void eventFired(Device device, ClickEvent clickEvent) {
        if (MyntApplication.isLogVisible) {
            LogUtils.d(TAG, "From SDK. eventFired: sn=" + device.serial
                    + " clickEvent=" + clickEvent);
        }
        final String sn = device.serial;
        Intent intent = new Intent("com.melnovan.mynt.action.MYNT_CLICK_EVENT");
        // setPackage limits the broadcast to this app's own receivers.
        intent.setPackage(MyntApplication.getInstance().getPackageName());
        intent.putExtra("sn", sn);
        intent.putExtra("click_event", clickEvent);
        MyntApplication.getInstance().sendBroadcast(intent);

        // The same click is delivered twice, once as a broadcast and once as EventBus code 19.
        postEvent(new DeviceEvent(19, device, clickEvent));

        int firmwareVersion = FirmwareUtils.getFirmwareVersionById(device.serial);
        if (firmwareVersion >= 29 && firmwareVersion < 100) {
            new BatteryPresenter(MyntApplication.getInstance())
                    .uploadBattery(device.serial, -12);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void eventFired(Device device, ActionEvent actionEvent) {
        if (MyntApplication.isLogVisible) {
            LogUtils.d(TAG, "From SDK. eventFired: sn=" + device.serial
                    + " actionEvent=" + actionEvent);
        }
        final String sn = device.serial;
        Intent intent = new Intent("com.melnovan.mynt.action.MYNT_ACTION_EVENT");
        intent.setPackage(MyntApplication.getInstance().getPackageName());
        intent.putExtra("sn", sn);
        intent.putExtra("action_event", actionEvent);
        MyntApplication.getInstance().sendBroadcast(intent);

        // Mirrors the click handler, but with the action broadcast and code 20.
        postEvent(new DeviceEvent(20, device, actionEvent));

        int firmwareVersion = FirmwareUtils.getFirmwareVersionById(device.serial);
        if (firmwareVersion >= 29 && firmwareVersion < 100) {
            new BatteryPresenter(MyntApplication.getInstance())
                    .uploadBattery(device.serial, -12);
        }
    }

    @Override
    public void eventActionChanged(final Device device, Device.Action action) {
        if (MyntApplication.isLogVisible) {
            LogUtils.d(TAG, "From SDK. eventActionChanged: sn=" + device.serial
                    + " action=" + action);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void eventRssiChanged(Device device, int rssi) {
        if (MyntApplication.isLogVisible) {
            LogUtils.v(TAG, "From SDK. eventRssiChanged: sn=" + device.serial + " rssi=" + rssi);
        }
        // The RSSI is cached on registered states only, while event 13 is posted for every device.
        DeviceState state = deviceRegistry.getDevice(device.serial);
        if (state != null) {
            state.rssi = rssi;
        }
        postEvent(new DeviceEvent(13, device, rssi));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void eventBatteryChanged(Device device, final int battery) {
        if (MyntApplication.isLogVisible) {
            LogUtils.i(TAG, "From SDK. eventBatteryChanged: sn=" + device.serial
                    + " battery=" + battery);
        }
        DeviceState state = deviceRegistry.getDevice(device.serial);
        // Type 1 clamps to 100, persists, and at 20 or below sets power status 11, or 12 at 10 or
        // below; for example 105 becomes 100 with no status change, 15 gives 11 and 8 gives 12.
        // Type 2 only clamps and persists.
        int percent = battery;

        if (state != null) {
            DeviceDataPresenter presenter = new DeviceDataPresenter(MyntApplication.getInstance());
            if (state.getDeviceType() == 1) {
                percent = percent > 100 ? 100 : percent;
                presenter.updateBattery(device.serial, percent);
                if (percent <= 20) {
                    int powerMode = percent <= 10 ? 12 : 11;
                    new GpsInfoPresenter(MyntApplication.getInstance())
                            .changeDeviceStatus(device.serial, powerMode);
                }
            } else if (state.getDeviceType() == 2) {
                percent = percent > 100 ? 100 : percent;
                presenter.updateBattery(device.serial, percent);
            } else {
                // record battery status in database
                new BatteryDao().recordNow(device.serial, percent);
                new BatteryPresenter(MyntApplication.getInstance())
                        .estimateBattery(device.serial);
            }
        }

        // The posted percent is clamped only for types 1 and 2; for unregistered serials it is the
        // raw SDK value.
        postEvent(new DeviceEvent(15, device, percent));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void eventHistoryBattery(Device device, int[] batteries, boolean isNotified) {
        if (MyntApplication.isLogVisible) {
            // The log string keeps a trailing comma, for example "[90,80,]".
            StringBuilder sb = new StringBuilder("[");
            for (int battery : batteries) {
                sb.append(battery);
                sb.append(",");
            }
            sb.append("]");

            LogUtils.i(TAG, "From SDK. eventHistoryBattery: sn=" + device.serial
                    + " batteries=" + sb.toString() + " isNotified=" + isNotified);
        }
        // Notified histories go out as a broadcast with the whole array; otherwise code 21 carries
        // the first five entries, so the array must then hold at least five values or indexing
        // throws.
        if (isNotified) {
            final String sn = device.serial;
            Intent intent = new Intent("com.melnovan.mynt.action.HISTORY_BATTERY");
            intent.setPackage(MyntApplication.getInstance().getPackageName());
            intent.putExtra("sn", sn);
            intent.putExtra("batteries", batteries);
            MyntApplication.getInstance().sendBroadcast(intent);
        } else {
            postEvent(new DeviceEvent(21, device,
                    batteries[0], batteries[1], batteries[2], batteries[3], batteries[4]));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void eventAlarmChanged(Device device, boolean alarmOn) {
        if (MyntApplication.isLogVisible) {
            LogUtils.d(TAG, "From SDK. eventAlarmChanged: sn=" + device.serial + " on=" + alarmOn);
        }
        DeviceState state = deviceRegistry.getDevice(device.serial);
        if (state != null) {
            // initialized tracks the device's alarm state, which toggleAlarm reads.
            state.initialized = alarmOn;
        }
        postEvent(new DeviceEvent(12, device.serial, alarmOn));

        int firmwareVersion = FirmwareUtils.getFirmwareVersionById(device.serial);
        // Turning the alarm off never uploads; turning it on uploads only within the firmware
        // window.
        if (alarmOn && firmwareVersion >= 29 && firmwareVersion < 100) {
            new BatteryPresenter(MyntApplication.getInstance())
                    .uploadBattery(device.serial, -14);
        }
    }

    /*
     * ----------------
     *   Implement KeyCallback
     * ----------------
     */

    @Override
    @SuppressWarnings("unchecked,IfCanBeSwitch")
    public String keyStored(Device device) {
        // A password is returned only for a registered device that supports mode two; its stored
        // key, kept in the manufacturer field, is sent. Otherwise null is returned. hasSaved is
        // true when no state exists.
        DeviceState state = deviceRegistry.getDevice(device.serial);

        // Stays null on the request branch, so the SDK receives null as the stored key.
        String passwordByManufacturer = null;
        String info;
        boolean hasSaved = (state == null);
        // The || short-circuits, so isSupportedModeTwo is never called with a null state.
        if (hasSaved || !deviceRegistry.isSupportedModeTwo(state)) {
            info = "request password";
        } else {
            passwordByManufacturer = state.getPassword();
            info = "send password";
        }

        if (MyntApplication.isLogVisible) {
            LogUtils.d(TAG, "From SDK. keyStored: sn=" + device.serial + " info=" + info);
        }

        // Code 8 is posted on both branches, with state possibly null.
        postEvent(new DeviceEvent(8, device, hasSaved, state));

        return passwordByManufacturer;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void keyPaired(Device device, String remoteKey) {
        if (MyntApplication.isLogVisible) {
            LogUtils.i(TAG, "From SDK. keyPaired: sn=" + device.serial);
        }
        // The map is created lazily on first pairing; a later pairing of the same serial
        // overwrites the earlier key.
        if (keyPasswords == null) {
            keyPasswords = new HashMap<>();
        }
        keyPasswords.put(device.serial, remoteKey);

        // The key is also persisted, while the in-memory copy lets pairBindOver use it when it
        // creates a new state.
        new DeviceDataPresenter(MyntApplication.getInstance())
                .updateSecret(device.serial, remoteKey);
    }

    /*
     * ----------------
     *   Implement GpsCallback
     * ----------------
     */

    @Override
    public void gpsLocationRequest(Device device) {
        if (MyntApplication.isLogVisible) {
            LogUtils.i(TAG, "From SDK. gpsLocationRequest: sn=" + device.serial);
        }
        final String sn = device.serial;

        // Disabled and timeout results are ignored; only a non-null fix is persisted, with
        // latitude, longitude and accuracy.
        new LocationUtil(MyntApplication.getInstance(), new LocationUtil.LocationCallback() {
            @Override
            public void onLocationDisabled() {
            }

            @Override
            public void onLocationRequest(Location location) {
                if (MyntApplication.isLogVisible && location != null) {
                    LogUtils.i(TAG, "Location requested: latitude=" + location.getLatitude()
                            + ", longitude=" + location.getLongitude());
                }

                if (location != null) {
                    new DeviceDataPresenter(MyntApplication.getInstance())
                            .updateLocation(sn, location.getLatitude(), location.getLongitude(), location.getAccuracy());
                }
            }

            @Override
            public void onLocationTimeout() {
            }
        }).startLocating();
    }

    /*
     * ----------------
     *        Strategy
     * ----------------
     */
    @Override
    public void onStateChange(int state) {
        // do nothing
    }

    /**
     * Entering and leaving both rewrite every alarm count, because writeAlarmNum checks
     * strategy.isActive.
     */
    @Override
    public void onStateEnter() {
        writeAlarmNumForAll();
    }

    @Override
    public void onStateLeave() {
        writeAlarmNumForAll();
    }

    /*
     * ----------------
     *  Internal Methods
     * ----------------
     */

    private void postEvent(@NonNull DeviceEvent event) {
        EventBus.getInstance().post(event);
    }

    /**
     * Holds the millisecond request time of the last ICCID answer per serial, keyed by the first
     * string the callback returns; it is written only inside readIccid's callbacks.
     */
    private Map<String, Long> iccidReadTimes = new HashMap<>();

    /**
     * Skips the read when the last stored answer is under one hour (3,600,000 ms) old; for
     * example, a read at t blocks requests until t plus one hour, and a request at t plus 61
     * minutes reads again.
     */
    private void readIccid(final String sn) {
        if (!TextUtils.isEmpty(sn)) {
            final long now = System.currentTimeMillis();
            Long lastReadTime = iccidReadTimes.get(sn);
            // A missing entry always triggers a read, and a timeout or any error other than -1
            // stores nothing, so the next 1013 retries.
            if (lastReadTime == null || ((now - lastReadTime) > 60 * 60 * 1000L)) {
                client.readIccid(sn, new StringPairCallBack() {
                    @Override
                    public void onResult(String txt, String txt2) {
                        if (txt2 != null && !txt2.equals("")) {
                            if (MyntApplication.isLogVisible) {
                                LogUtils.d(TAG, "From SDK. onReadICCID: sn=" + txt
                                        + " iccid=" + txt2);
                            }
                            // The stored time is the request time captured before the read, not
                            // the response time.
                            iccidReadTimes.put(txt, now);
                            new GpsInfoPresenter(MyntApplication.getInstance()).bindDevice(txt, txt2);
                        }
                    }

                    @Override
                    public void onSuccess(String txt) {
                    }

                    @Override
                    public void onError(String txt, int errCode) {
                        if (errCode == -1) { // NO_SIM.
                            if (MyntApplication.isLogVisible) {
                                LogUtils.d(TAG, "From SDK. onReadICCID, NO_SIM: sn=" + txt
                                        + " iccid=" + "");
                            }
                            // Error code -1 still counts as an answer: it is timestamped and bound
                            // with an empty ICCID.
                            iccidReadTimes.put(txt, now);
                            new GpsInfoPresenter(MyntApplication.getInstance()).bindDevice(txt, "");
                        }
                    }

                    @Override
                    public void onTimeOut(String txt) {
                    }
                });
            }
        }
    }

    /**
     * Marks the state online and persists MAC, flags, versions and control support; type 1 also
     * gets status 10 and a location fix; code 1002 is posted last. It changes the passed state in
     * place.
     */
    private void initRecord(final Device device, final DeviceState state) {
        DeviceDataPresenter dataPresenter = new DeviceDataPresenter(MyntApplication.getInstance());

        // The MAC is written only when none is stored and the device reports an address, with
        // colons removed, so "AA:BB:CC" becomes "AABBCC".
        if (TextUtils.isEmpty(state.getMac()) && !TextUtils.isEmpty(device.address)) {
            String deviceName = device.address.replace(":", "");
            dataPresenter.updateMac(state.getSerialNumber(), deviceName);
        }

        state.setConnectMode(device.connectMode);
        // Clear flags on client
        state.setResetFlag(false);
        // Both flags are cleared before the flags are read for updateSignalDual, so the persisted
        // flags exclude them.
        state.setInvalidLocationFlag(false);
        state.online = true;
        state.connecting = false;
        dataPresenter.updateSignalDual(state.getSerialNumber(), state.getFlags(), true, true);

        dataPresenter.updateVersions(state.getSerialNumber(),
                device.info.getFirmwareVersion(),
                device.info.getSoftwareVersion(),
                device.info.getHardwareVersion());
        // Control is marked enabled exactly when the SDK device is in HID mode.
        dataPresenter.updateControlEnable(state.getSerialNumber(),
                device.connectMode == ConnectMode.CONNECT_HID);

        if (state.getDeviceType() == 1) {
            new GpsInfoPresenter(MyntApplication.getInstance())
                    .changeDeviceStatus(device.serial, 10);
            new LocationUtil(MyntApplication.getInstance(), new LocationUtil.LocationCallback() {
                @Override
                public void onLocationDisabled() {
                }

                @Override
                public void onLocationRequest(Location location) {
                    // A null fix is dropped, and disabled or timed-out locating leaves the stored
                    // location unchanged.
                    if (location != null) {
                        new DeviceDataPresenter(MyntApplication.getInstance())
                                .updateLocation(device.serial, location.getLatitude(), location.getLongitude(), location.getAccuracy());
                    }
                }

                @Override
                public void onLocationTimeout() {
                }
            }).startLocating();
        }

        EventBus.getInstance().post(new DeviceStateEvent(device.serial, 1002));
    }

}
