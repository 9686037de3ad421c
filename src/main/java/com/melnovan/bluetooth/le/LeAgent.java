/*
 * Wraps the Android BLE stack for one client. Scanning goes through a single LeDeviceScanner, and
 * each device passed to connect gets its own LeDeviceConnector, kept in a map keyed by
 * BluetoothDevice. Reads, writes and notification changes look up the device's connector and need
 * it to be connected and ready. They then resolve the characteristic by service and characteristic
 * UUID and return whether the connector accepted the request; results arrive later through
 * BluetoothLeCallback or, for the async forms, an LeAsyncResultCallback. Each connector's
 * connection events become BluetoothLeCallback calls and also drive a per-device count that
 * registers this object with a BluetoothListener on the first connection and unregisters it after
 * the last. connect must come before any operation on a device, and a reported disconnect drops
 * its connector, so later calls for that device return false until it connects again.
 */
package com.melnovan.bluetooth.le;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.melnovan.bluetooth.BluetoothCallback;
import com.melnovan.bluetooth.BluetoothListener;
import com.melnovan.common.Logger;
import com.melnovan.internal.util.ConvertUtils;
import com.melnovan.mynt.api.internal.retry.RetryableOperation;
import com.melnovan.mynt.api.util.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * API 18 is the level at which the platform BLE GATT classes used here became available;
 * implementing BluetoothCallback lets the BluetoothListener report adapter state changes to this
 * object.
 */
@TargetApi(18)
public class LeAgent implements BluetoothCallback {

    private static final String TAG = "LeAgent";

    /**
     * Static, so setDebug on any instance switches logging for every LeAgent; connect copies the
     * value into a connector only when it creates one, so reused connectors keep the setting they
     * were made with.
     */
    private static boolean debugEnabled = false;

    private Context context;
    private BluetoothLeCallback callback;
    private BluetoothListener bluetoothListener;
    /**
     * One scanner serves every startScan overload, each of which hands it the shared scanCallback.
     */
    private LeDeviceScanner scanner;

    /**
     * Number of distinct devices counted as connected; the step from 0 to 1 registers the listener
     * and the step from 1 to 0 unregisters it, and it changes only inside acquire and release.
     */
    private int connectionCount = 0;
    /**
     * Devices counted in connectionCount: a close is released only for a device that connected.
     */
    private final Set<BluetoothDevice> acquiredDevices = new HashSet<>();
    /**
     * An entry exists from the first connect call for a device until a disconnected state is
     * reported for it; getConnector returns null outside that window.
     */
    private HashMap<BluetoothDevice, LeDeviceConnector> connectors;

    /**
     * Null context or callback is rejected up front because every event handler below dereferences
     * callback; the listener is built here but not registered until the first device connects.
     */
    public LeAgent(Context context, BluetoothLeCallback callback) {
        if (context == null || callback == null) {
            throw new IllegalArgumentException("unspecified context or callback");
        }

        this.context = context;
        this.callback = callback;
        bluetoothListener = new BluetoothListener(context);
        scanner = new LeDeviceScanner(context);
        connectors = new HashMap<>();
    }

    public void setDebug(boolean debug) {
        debugEnabled = debug;
    }

    /**
     * timeout is passed to the scanner unchanged; found devices reach the client through
     * bleScanned and failures through bleScanFailed.
     */
    public void startScan(UUID[] uuids, long timeout) {
        scanner.startScanWithTimeout(uuids, scanCallback, timeout);
    }

    public void startScan(UUID[] uuids) {
        scanner.startScanWithTimeout(uuids, scanCallback, -1L);
    }

    public void startScan() {
        // The cast selects the UUID[] overload, so the scanner receives a null filter array with a
        // -1L timeout.
        startScan((UUID[]) null);
    }

    public void stopScan() {
        scanner.stopScan();
    }

    /**
     * Reuses the device's existing connector if there is one. The connector stays in the map even
     * when connect returns false. It is put after connect(), whose teardown of the previous link
     * reports a close that removes the entry.
     */
    public boolean connect(BluetoothDevice device, boolean isAuto) {
        LeDeviceConnector connector = getConnector(device);
        if (connector == null) {
            connector = new LeDeviceConnector(context);
            connector.setDebug(debugEnabled);
        }
        // Each call hands the connector a new callback bound to this device, and isAuto goes
        // through as is; device must not be null because its address is read here.
        boolean result = connector.connect(device.getAddress(), createConnectCallback(device), isAuto);
        connectors.put(device, connector);
        return result;
    }

    /**
     * 设置连接参数
     * @param device  连接设备
     * @param param   connect parameter
     * @return        if true, 设置成功
     */
    public boolean setConnectionParam(BluetoothDevice device, int param) {
        // Returns true whenever a connector exists, without checking that it is connected and
        // without looking at the outcome of the connector call; false only when the device has no
        // connector.
        LeDeviceConnector connector = getConnector(device);
        if (connector != null) {
            connector.disconnect(param);
            return true;
        }
        return false;
    }

    /**
     * 读取Characteristic中的值，其结果将在{@link BluetoothLeCallback#bleCharacteristicChanged}中获得
     * @param sUuid   所属Service的uuid
     * @param cUuid   Characteristic的uuid
     * @param device  要读取的设备
     * @return        true,成功发起读取操作
     */
    public boolean readValue(UUID sUuid, UUID cUuid, BluetoothDevice device) {
        boolean result = false;
        LeDeviceConnector connector = getConnector(device);
        // Nothing is attempted unless a connector exists and reports isConnectedAndReady;
        // otherwise false comes back with no log.
        if (isConnectorReady(connector)) {
            BluetoothGattCharacteristic characteristic = getCharacteristic(connector, sUuid, cUuid);
            String deviceInfo = "sn="+ Utils.parseCode(device.getAddress())+", mac="+ device.getAddress();
            // A null characteristic means either the service sUuid or the characteristic cUuid is
            // absent, and both cases return false, logged only when debug is on.
            if (characteristic != null) {
                result = connector.readCharacteristic(characteristic);
            } else {
                if (debugEnabled) {
                    Logger.d(TAG, "readValue: " + cUuid + " not found. " + deviceInfo);
                }
            }
        }
        return result;
    }

    /**
     * 向Characteristic中写值，其结果将在{@link BluetoothLeCallback#bleCharacteristicChanged}中获得
     * @param sUuid   所属Service的uuid
     * @param cUuid   Characteristic的uuid
     * @param device  要写的设备
     * @param value   要写的值
     * @return        true,成功发起写操作
     */
    public boolean writeValue(UUID sUuid, UUID cUuid, BluetoothDevice device, byte[] value) {
        boolean result = false;
        LeDeviceConnector connector = getConnector(device);
        if (isConnectorReady(connector)) {
            BluetoothGattCharacteristic characteristic = getCharacteristic(connector, sUuid, cUuid);
            String deviceInfo = "sn="+ Utils.parseCode(device.getAddress())+", mac="+ device.getAddress();
            if (characteristic != null) {
                // The value is stored on the characteristic object taken from the connector's
                // service before the write is requested, so it stays set on that object even if
                // the connector rejects the write.
                characteristic.setValue(value);
                result = connector.writeCharacteristic(characteristic);
            } else {
                if (debugEnabled) {
                    Logger.d(TAG, "writeValue: " + cUuid + " not found. " + deviceInfo);
                }
            }
        }
        return result;
    }

    /**
     * 设置通知
     * @param sUuid      所属Service的uuid
     * @param cUuid      Characteristic的uuid
     * @param device     目标设备
     * @param enabled    true，启用；false，禁用
     * @return           true，成功发起操作；否则失败
     */
    public boolean setNotification(UUID sUuid, UUID cUuid, BluetoothDevice device, boolean enabled) {
        boolean result = false;
        LeDeviceConnector connector = getConnector(device);
        if (isConnectorReady(connector)) {
            BluetoothGattCharacteristic characteristic = getCharacteristic(connector, sUuid, cUuid);
            String deviceInfo = "sn="+ Utils.parseCode(device.getAddress())+", mac="+ device.getAddress();
            if (characteristic != null) {
                result = connector.setCharacteristicNotification(characteristic, enabled);
            } else {
                if (debugEnabled) {
                    Logger.d(TAG, "notification: " + cUuid + " not found. " + deviceInfo);
                }
            }
        }
        return result;
    }

    /**
     * Unlike the characteristic operations this only checks isConnected, not readiness, and
     * returns whatever the connector gives for readRemoteRssi; a missing or disconnected connector
     * gives false.
     */
    public boolean isReady(BluetoothDevice device) {
        LeDeviceConnector connector = getConnector(device);
        return connector != null && connector.isConnected() ? connector.readRemoteRssi() : false;
    }

    // 异步方式访问--- 开始 ----------------------------------------------------------------------

    /**
     * 异步方式。读取Characteristic中的值
     * @param device           要读取的设备
     * @param sUuid            所属Service的uuid
     * @param cUuid            Characteristic的uuid
     * @param timeout          当前操作的超时时长
     * @param resultCallback   阅读异步处理结果的回调接口
     * @return                 true，成功发起读操作
     */
    public boolean readValueAsync(BluetoothDevice device, UUID sUuid, UUID cUuid, int timeout, LeAsyncResultCallback resultCallback) {
        boolean result = false;
        LeDeviceConnector connector = getConnector(device);
        if (isConnectorReady(connector)) {
            BluetoothGattCharacteristic characteristic = getCharacteristic(connector, sUuid, cUuid);
            String deviceInfo = "sn="+ Utils.parseCode(device.getAddress())+", mac="+ device.getAddress();
            if (characteristic != null) {
                // Async requests are logged at info level whether or not debug is enabled, with
                // UUIDs shortened by BleUuids.
                Logger.info(TAG, "readValueAsync: "+deviceInfo + ", service uuid="+BleUuids.getShortUuid(sUuid)+", chara uuid="+BleUuids.getShortUuid(cUuid));
                // When the connector is not ready or the characteristic is missing, resultCallback
                // never reaches the connector, so false is the caller's only failure signal for
                // that attempt.
                result = connector.readCharacteristicAsync(characteristic, timeout, resultCallback);
            } else {
                if (debugEnabled) {
                    Logger.d(TAG, "readValueAsync: " + BleUuids.getShortUuid(cUuid) + " not found. " + deviceInfo);
                }
            }
        }
        return result;
    }

    /**
     * 异步方式。向Characteristic中写值
     * @param device           要写的设备
     * @param sUuid            所属Service的uuid
     * @param cUuid            Characteristic的uuid
     * @param value            要写的值
     * @param timeout          当前操作的超时时长
     * @param resultCallback   阅读异步处理结果的回调接口
     * @return                 true，成功发起写操作
     */
    public boolean writeValueAsync(BluetoothDevice device, UUID sUuid, UUID cUuid, byte[] value, int timeout, LeAsyncResultCallback resultCallback) {
        boolean result = false;
        LeDeviceConnector connector = getConnector(device);
        if (isConnectorReady(connector)) {
            BluetoothGattCharacteristic characteristic = getCharacteristic(connector, sUuid, cUuid);
            String deviceInfo = "sn="+ Utils.parseCode(device.getAddress())+", mac="+ device.getAddress();
            if (characteristic != null) {
                characteristic.setValue(value);
                // The hex dump of value is logged on every attempt, including each retry issued by
                // writeValueWithRetry.
                Logger.info(TAG, "writeValueAsync: "+deviceInfo + ", service uuid="+BleUuids.getShortUuid(sUuid)+", chara uuid="+BleUuids.getShortUuid(cUuid) + ", value="+ConvertUtils.toHexString(value));
                result = connector.writeCharacteristicAsync(characteristic, timeout, resultCallback);
            } else {
                if (debugEnabled) {
                    Logger.d(TAG, "writeValueAsync: " + cUuid + " not found. " + deviceInfo);
                }
            }
        }
        return result;
    }

    /**
     * 异步方式。设置通知
     * @param device           目标设备
     * @param sUuid            所属Service的uuid
     * @param cUuid            Characteristic的uuid
     * @param enabled          true，启用；false，禁用
     * @param timeout          当前操作的超时时长
     * @param resultCallback   阅读异步处理结果的回调接口
     * @return                 true，成功发起操作；否则失败
     */
    public boolean setNotificationAsync(BluetoothDevice device, UUID sUuid, UUID cUuid, boolean enabled, int timeout, LeAsyncResultCallback resultCallback) {
        boolean result = false;
        LeDeviceConnector connector = getConnector(device);
        if (isConnectorReady(connector)) {
            BluetoothGattCharacteristic characteristic = getCharacteristic(connector, sUuid, cUuid);
            String deviceInfo = "sn="+ Utils.parseCode(device.getAddress())+", mac="+ device.getAddress();
            if (characteristic != null) {
                Logger.info(TAG, "notificationAsync: "+deviceInfo + ", service uuid="+BleUuids.getShortUuid(sUuid)+", chara uuid="+BleUuids.getShortUuid(cUuid) + ", enable="+enabled);
                // Same gating as the other async calls; enabled, timeout and resultCallback go to
                // the connector unchanged.
                result = connector.setNotificationAsync(characteristic, enabled, timeout, resultCallback);
            } else {
                if (debugEnabled) {
                    Logger.d(TAG, "notificationAsync: " + cUuid + " not found. " + deviceInfo);
                }
            }
        }
        return result;
    }

    /**
     * 异步方式。设置连接参数
     * @param device  连接设备
     * @param param   connect parameter
     * @param resultCallback   阅读异步处理结果的回调接口
     * @return        if true, 设置成功
     */
    public boolean setConnectionParamAsync(BluetoothDevice device, int param, LeAsyncResultCallback resultCallback) {
        // Needs only an existing, connected connector; param and resultCallback go to
        // readRemoteRssiAsync and its answer is returned.
        LeDeviceConnector connector = getConnector(device);
        return connector != null && connector.isConnected() ? connector.readRemoteRssiAsync(param, resultCallback) : false;
    }

    /**
     * 异步方式。读取Characteristic中的值，带重复操作
     * @param device           要读取的设备
     * @param sUuid            所属Service的uuid
     * @param cUuid            Characteristic的uuid
     * @param timeout          当前操作的超时时长
     * @param resultCallback   阅读异步处理结果的回调接口
     * @param retryCount       最大可重试次数
     * @return                 true，成功发起读操作
     */
    public boolean readValueWithRetry(final BluetoothDevice device, final UUID sUuid, final UUID cUuid, final int timeout, LeAsyncResultCallback resultCallback, int retryCount) {
        // With a retryCount of zero or less no wrapper is made and this is a single
        // readValueAsync. Otherwise the caller's callback is wrapped in a RetryOperation whose
        // onRetry runs the base logging and then issues the same read again, passing the wrapper
        // itself as the result callback so later results keep flowing through it. The parameters
        // are final because the anonymous subclass captures them for those re-issued reads.
        return retryCount <= 0 ? readValueAsync(device, sUuid, cUuid, timeout, resultCallback)
                : readValueAsync(device, sUuid, cUuid, timeout, new RetryOperation(retryCount, resultCallback) {
            @Override
            protected boolean onRetry(RetryableOperation failedOperation, int retryCount, LeAsyncOperation lastOperation) {
                super.onRetry(failedOperation, retryCount, lastOperation);
                // Returns whether the re-issued read was accepted, which is false if the connector
                // is no longer ready or the characteristic is gone, exactly as for a first
                // attempt.
                return readValueAsync(device, sUuid, cUuid, timeout, failedOperation);
            }
        });
    }

    /**
     * 异步方式。向Characteristic中写值，带重复操作
     * @param device           要写的设备
     * @param sUuid            所属Service的uuid
     * @param cUuid            Characteristic的uuid
     * @param value            要写的值
     * @param timeout          当前操作的超时时长
     * @param resultCallback   阅读异步处理结果的回调接口
     * @param retryCount       最大可重试次数
     * @return                 true，成功发起写操作
     */
    public boolean writeValueWithRetry(final BluetoothDevice device, final UUID sUuid, final UUID cUuid, final byte[] value, final int timeout, LeAsyncResultCallback resultCallback, int retryCount) {
        // Same retry scheme as readValueWithRetry; the same value array is handed to
        // writeValueAsync again on each retry.
        return retryCount <= 0 ? writeValueAsync(device, sUuid, cUuid, value, timeout, resultCallback)
                : writeValueAsync(device, sUuid, cUuid, value, timeout, new RetryOperation(retryCount, resultCallback) {
            @Override
            protected boolean onRetry(RetryableOperation failedOperation, int retryCount, LeAsyncOperation lastOperation) {
                super.onRetry(failedOperation, retryCount, lastOperation);
                return writeValueAsync(device, sUuid, cUuid, value, timeout, failedOperation);
            }
        });
    }

    /**
     * 异步方式。设置通知，带重复操作
     * @param device           目标设备
     * @param sUuid            所属Service的uuid
     * @param cUuid            Characteristic的uuid
     * @param enabled          true，启用；false，禁用
     * @param timeout          当前操作的超时时长
     * @param resultCallback   阅读异步处理结果的回调接口
     * @param retryCount       最大可重试次数
     * @return                 true，成功发起操作；否则失败
     */
    public boolean setNotificationWithRetry(final BluetoothDevice device, final UUID sUuid, final UUID cUuid, final boolean enabled, final int timeout, LeAsyncResultCallback resultCallback, int retryCount) {
        // Same retry scheme again, asking for the same enabled state on each retry.
        return retryCount <= 0 ? setNotificationAsync(device, sUuid, cUuid, enabled, timeout, resultCallback)
                : setNotificationAsync(device, sUuid, cUuid, enabled, timeout, new RetryOperation(retryCount, resultCallback) {
            @Override
            protected boolean onRetry(RetryableOperation failedOperation, int retryCount, LeAsyncOperation lastOperation) {
                super.onRetry(failedOperation, retryCount, lastOperation);
                return setNotificationAsync(device, sUuid, cUuid, enabled, timeout, failedOperation);
            }
        });
    }

    // 异步方式访问--- 结束 ----------------------------------------------------------------------

    private boolean isDeviceReady(BluetoothDevice device) {
        return isConnectorReady(getConnector(device));
    }

    private boolean isConnectorReady(LeDeviceConnector connector) {
        // Read, write and notification methods, plain and async, all gate on this check.
        return connector != null && connector.isConnectedAndReady();
    }

    public LeDeviceConnector getConnector(BluetoothDevice device) {
        // Null for a device never passed to connect, or whose disconnect has already been
        // reported.
        return connectors.get(device);
    }

    public BluetoothGattService getService(BluetoothDevice device, UUID uuid) {
        return getService(getConnector(device), uuid);
    }

    private BluetoothGattService getService(LeDeviceConnector connector, UUID uuid) {
        // A null connector yields null instead of throwing, so lookups for unknown devices simply
        // fail.
        return connector == null ? null : connector.getService(uuid);
    }

    public BluetoothGattCharacteristic getCharacteristic(BluetoothDevice device, UUID sUuid, UUID cUuid) {
        return getCharacteristic(getConnector(device), sUuid, cUuid);
    }

    private BluetoothGattCharacteristic getCharacteristic(LeDeviceConnector connector, UUID sUuid, UUID cUuid) {
        BluetoothGattService service = getService(connector, sUuid);
        // Null when the connector or service is missing; otherwise the service's own lookup for
        // cUuid, which can also be null.
        return service == null ? null : service.getCharacteristic(cUuid);
    }

    /**
     * Both methods are synchronized on this object so the set and the count always change
     * together. A device is counted once however many connected states it reports, since a second
     * add fails and returns early. With devices A and B connecting, the count goes 0 to 1 at A,
     * which registers the listener once, then 1 to 2 at B.
     */
    private synchronized void acquire(BluetoothDevice device) {
        if (!acquiredDevices.add(device)) {
            return;
        }
        if (connectionCount == 0) {
            bluetoothListener.register(this);
        }
        connectionCount++;
    }

    /**
     * Devices not in the set are ignored, so a disconnect for a device that never reached the
     * connected state cannot push the count below zero. Continuing the example, A disconnecting
     * leaves 1 and keeps the listener, and B disconnecting brings it to 0 and unregisters it.
     */
    private synchronized void release(BluetoothDevice device) {
        if (!acquiredDevices.remove(device)) {
            return;
        }
        connectionCount--;
        if (connectionCount == 0) {
            bluetoothListener.unregister();
        }
    }

    /**
     * The four adapter callbacks forward the matching BluetoothAdapter STATE_ constant; the
     * listener holds this object only while at least one device is counted.
     */
    @Override
    public void onBluetoothOff() {

        callback.bleStateChanged(BluetoothAdapter.STATE_OFF);
    }

    @Override
    public void onBluetoothTurningOn() {

        callback.bleStateChanged(BluetoothAdapter.STATE_TURNING_ON);
    }

    @Override
    public void onBluetoothOn() {

        callback.bleStateChanged(BluetoothAdapter.STATE_ON);
    }

    @Override
    public void onBluetoothTurningOff() {

        callback.bleStateChanged(BluetoothAdapter.STATE_TURNING_OFF);
    }

    /**
     * Connector events carry no device, so each callback closes over the one device it was created
     * for and adds it to every client call.
     */
    private LeDeviceConnector.LeConnectCallback createConnectCallback(final BluetoothDevice device) {
        return new LeDeviceConnector.LeConnectCallback() {

            @Override
            public void onLeConnectionStateChanged(int connectionState, int status) {
                switch (connectionState) {
                // acquire runs before the client hears of the connection, so the listener is
                // already registered when bleConnectSuccess runs.
                case BluetoothProfile.STATE_CONNECTED:
                    acquire(device);
                    callback.bleConnectSuccess(device);
                    break;

                // The client is told first, while getConnector still returns the old connector;
                // then the entry is dropped and the count released, after which operations on this
                // device return false until connect is called again.
                case 5: // disconnected
                    callback.bleDisconnect(device, status);
                    connectors.remove(device);
                    release(device);
                    break;

                case 3: // services discovered
                    callback.bleServicesDiscoveredSuccess(device);
                    break;

                case 4: // service discovery timed out
                    callback.bleServicesDiscoverTimeout(device);
                    break;

                default:
                    break;
                }
            }

            @Override
            public void onLeConnectionError(int error, int newState) {
                // Error codes are grouped by the client callback they reach, and codes not listed
                // are dropped silently. newState fills the status argument of each client
                // callback, and bleServicesDiscoveredFailed receives only that value, not the
                // error code.
                switch (error) {
                case 100:
                case 101:
                case 102:
                case 300:
                case 301:
                    callback.bleConnectFailed(device, error, newState);
                    break;

                case 302: // service discovery failed
                    callback.bleServicesDiscoveredFailed(device, newState);
                    break;

                case 303: // disconnect failed
                    callback.bleDisconnectError(device, error, newState);
                    break;

                default:
                    break;
                }
            }

            // Characteristic, descriptor and RSSI results are forwarded unchanged with the device
            // added.
            @Override
            public void onLeCharacteristicChanged(BluetoothGattCharacteristic characteristic, int status, int operation) {
                callback.bleCharacteristicChanged(device, characteristic, status, operation);
            }

            @Override
            public void onLeDescriptorChanged(BluetoothGattDescriptor descriptor, int status, int operation) {
                callback.bleDescriptorChanged(device, descriptor, status, operation);
            }

            @Override
            public void onLeReadRemoteRssi(int rssi, int status) {
                callback.bleRssiChanged(device, rssi, status);
            }
        };
    }

    /**
     * A single callback shared by every scan. Field initializers run before the constructor body,
     * so it exists before startScan can be called. Start and stop events are not passed on to the
     * client; only found devices and errors are.
     */
    private LeDeviceScanner.LeScanCallback scanCallback = new LeDeviceScanner.LeScanCallback() {

        @Override
        public void onLeScanStart() {
            // 开始扫描回调
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            callback.bleScanned(device, rssi, scanRecord);
        }

        @Override
        public void onLeScanStop() {
            // 扫描结束回调
        }

        @Override
        public void onLeScanError(int errorCode) {
            callback.bleScanFailed(errorCode);
        }
    };

    /**
     * 蓝牙回调
     */
    public interface BluetoothLeCallback {

        /**
         * 蓝牙状态变化
         * @param state 蓝牙状态
         */
        void bleStateChanged(int state);

        /**
         * 扫描到新设备
         * @param device 新发现的蓝牙设备
         * @param scanRecord 设备广播包的情况
         * @param rssi 设备广播包的强度
         */
        void bleScanned(BluetoothDevice device, int rssi, byte[] scanRecord);


        /**
         * 扫描BLE设备失败
         * @param error
         */
        void bleScanFailed(int error);

        /**
         * 蓝牙连接成功，设备已经打开物理链接
         * @param device 连接成功的蓝牙设备
         */
        void bleConnectSuccess(BluetoothDevice device);

        /**
         * 连接成功，发现Service成功
         * @param device
         */
        void bleServicesDiscoveredSuccess(BluetoothDevice device);

        /**
         * 连接成功，发现Service失败
         * @param device
         * @param status
         */
        void bleServicesDiscoveredFailed(BluetoothDevice device, int status);

        /**
         * Carries only the device, unlike bleServicesDiscoveredFailed, which also receives a
         * status.
         */
        void bleServicesDiscoverTimeout(BluetoothDevice device);

        /**
         * 设备失败原因
         * @param device    连接失败的蓝牙设备
         * @param error     失败码
         * @param status    状态码
         */
        void bleConnectFailed(BluetoothDevice device, int error, int status);

        /**
         * 设备断开回调
         * @param device    断开的蓝牙设备
         * @param status    gatt的状态
         */
        void bleDisconnect(BluetoothDevice device, int status);

        /**
         * 设备关闭失败回调
         * @param device  设备实例
         * @param error   错误码
         */
        void bleDisconnectError(BluetoothDevice device, int error, int status);

        /**
         * Service发现成功后监听，收到新的信息
         * @param device            接受数据的蓝牙设备
         * @param characteristic    数据所属的特征值
         */
        void bleCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic, int status, int operation);

        /**
         * Descriptor counterpart of bleCharacteristicChanged, with the connector's status and
         * operation values passed through.
         */
        void bleDescriptorChanged(BluetoothDevice device, BluetoothGattDescriptor descriptor, int status, int operation);

        /**
         * 读取设备Rssi的结果
         * @param device
         * @param rssi
         * @param status
         */
        void bleRssiChanged(BluetoothDevice device, int rssi, int status);
    }

    /**
     * Instances are passed where an LeAsyncResultCallback is expected, so RetryableOperation is
     * one; retryCount and the caller's callback go to that base class.
     */
    class RetryOperation extends RetryableOperation {
        public RetryOperation(int retryCount, LeAsyncResultCallback resultCallback) {
            super(retryCount, resultCallback);
        }

        @Override
        protected boolean onRetry(RetryableOperation failedOperation, int retryCount, LeAsyncOperation lastOperation) {
            if (debugEnabled) {
                Logger.info(TAG, lastOperation.toString() + " fail! retryCount: " + retryCount);
            }
            return false;
        }
    }
}
