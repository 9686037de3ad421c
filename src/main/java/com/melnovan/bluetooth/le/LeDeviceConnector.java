/*
 * Manages one Bluetooth LE GATT connection at a time on Android. connect opens a GATT client for
 * an address. The gatt callback then moves the state from connecting, to linked-but-not-ready, to
 * ready once services are discovered, with a 15 s countdown guarding discovery. The synchronous
 * read, write, notification and RSSI methods call the BluetoothGatt directly. The Async variants
 * enqueue the same calls on an LeOperationThread, and each GATT callback hands its result back to
 * that queue through setResult, using the operation code and UUID that the request was enqueued
 * with. All state changes, errors and data events go through the inner EventNotifier, which
 * records connectionState and forwards each event to a LeConnectCallback and, when enabled, to
 * broadcasts scoped to this app's package.
 */
package com.melnovan.bluetooth.le;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.melnovan.bluetooth.timer.CountdownTimer;
import com.melnovan.common.Logger;
import com.melnovan.internal.util.ConvertUtils;
import com.melnovan.mynt.api.util.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Takes context, adapter and checkAdapterState from BaseLeScanner; they are used by connect and
 * isGattUnavailable. An instance holds at most one gatt handle, and connect tears down any
 * previous one before opening another.
 */
@TargetApi(18)
public class LeDeviceConnector extends BaseLeScanner {

    /**
     * Limit for service discovery after the link comes up; connectTimer counts it down from the
     * moment discoverServices is started.
     */
    private static final int CONNECT_TIMEOUT_MS = 15 * 1000;

    /**
     * Values stored in connectionState. STATE_DISCONNECTED doubles as the interim state reported
     * when the link comes up but services are not yet discovered, which is why isConnected accepts
     * it.
     */
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_DISCONNECTED = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_DISCONNECTED_ABNORMAL = 4;
    public static final int STATE_CLOSED = 5;
    public static final int TYPE_CHARACTERISTIC = 1;
    public static final int TYPE_DESCRIPTOR = 2;
    /**
     * Alternate channel codes, numerically equal to OP_WRITE_CHARACTERISTIC (3) and
     * OP_READ_DESCRIPTOR (4), meant for the channel parameter of the Async overloads.
     */
    static final int CHANNEL_CHARACTERISTIC_WRITE = 3;
    static final int CHANNEL_DESCRIPTOR_READ = 4;
    /**
     * Operation codes serve two roles. They are the type passed to the callback and broadcasts,
     * and, paired with a UUID, the key passed to setResult. The short Async overloads use the same
     * code as their channel, so a request and its GATT callback carry matching values.
     */
    public static final int OP_NOTIFY = 1;
    public static final int OP_READ_CHARACTERISTIC = 2;
    public static final int OP_WRITE_CHARACTERISTIC = 3;
    public static final int OP_READ_DESCRIPTOR = 4;
    public static final int OP_WRITE_DESCRIPTOR = 5;
    public static final int OP_READ_RSSI = 6;

    private static final String LOG_TAG = "LeDeviceConnector";

    /**
     * Every action and extra name is built from this prefix; for example, ACTION_ERROR becomes
     * com.melnovan.ble.action.ERROR.
     */
    static final String PREFIX = "com.melnovan.ble.";
    static final String ACTION_PREFIX = PREFIX + "action.";
    static final String EXTRA_PREFIX = PREFIX + "extra.";

    public static final String ACTION_ERROR = ACTION_PREFIX + "ERROR";
    public static final String ACTION_STATE_CHANGED = ACTION_PREFIX + "STATE_CHANGED";
    public static final String ACTION_DATA_READ = ACTION_PREFIX + "DATA_READ";
    public static final String ACTION_DATA_WRITE = ACTION_PREFIX + "DATA_WRITE";
    public static final String ACTION_DATA_NOTIFY = ACTION_PREFIX + "DATA_NOTIFY";
    public static final String ACTION_DATA_RSSI = ACTION_PREFIX + "DATA_RSSI";

    public static final String EXTRA_ADDRESS = EXTRA_PREFIX + "ADDRESS";
    public static final String EXTRA_UUID = EXTRA_PREFIX + "UUID";
    public static final String EXTRA_TYPE = EXTRA_PREFIX + "TYPE";
    public static final String EXTRA_DATA = EXTRA_PREFIX + "DATA";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_ERROR = EXTRA_PREFIX + "ERROR";

    /**
     * Static, so calling setDebug on any instance switches logging for every instance in the
     * process.
     */
    private static boolean DEBUG = false;

    /**
     * Created in the constructor and used for every outgoing event; because notifyStateChanged
     * also writes connectionState, the field stays in step with what listeners are told.
     */
    private final EventNotifier notifier;

    /**
     * Changed only inside EventNotifier.notifyStateChanged; starts as STATE_CLOSED before any
     * connect.
     */
    private int connectionState = STATE_CLOSED;
    /**
     * Derived from the address by Utils.parseCode in connect; used in log lines and passed to the
     * LeOperationThread constructor.
     */
    private String serialNumber;
    private String address;
    /**
     * Set on each connect call; when true, onServicesDiscovered requests bonding and closeGatt
     * removes the bond again.
     */
    private boolean autoBond = false;
    private BluetoothDevice device;
    /**
     * Volatile because getGatt reads it without the lock while synchronized methods replace it;
     * null whenever no connection is open.
     */
    private volatile BluetoothGatt gatt;
    /**
     * Non-null from the end of a successful connect until closeGatt; the Async methods return
     * false while it is null.
     */
    private LeOperationThread operationQueue;

    private LeConnectCallback connectCallback;
    /**
     * Receives all GATT events for the handle opened in connect. Each data callback first hands
     * the value to the operation queue through setResult, then reports it through the notifier
     * with this connector's stored address rather than the device address it logs.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt mGatt, int status, int newState) {
            BluetoothDevice device = mGatt.getDevice();

            if (DEBUG) {
                Logger.debug(LOG_TAG, "onConnectionStateChange: sn=" + Utils.parseCode(device.getAddress())
                    + ",mac=" + device.getAddress() + ",status=" + status + ",newState=" + newState);
            }

            // A non-success status is treated as a failed link. Error 300 is raised when the new
            // state is connected and 303 when it is disconnected. Everything is then closed, so
            // listeners see STATE_CLOSED with STATE_DISCONNECTED_ABNORMAL as the status.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (DEBUG) {
                    Logger.debug(LOG_TAG, "onConnectionStateChange received: " + status);
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    notifier.notifyError(address, 300, status);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    notifier.notifyError(address, 303, status);
                }
                if (DEBUG) {
                    Logger.debug(LOG_TAG, "Disconnected abnormal: " + newState + ", " + status);
                }
                disconnect(STATE_DISCONNECTED_ABNORMAL);
            } else {
                // Link up: the interim state is reported, then discovery starts. The 15 s timer
                // runs only if discovery actually started, and onServicesDiscovered cancels it.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (DEBUG) {
                        Logger.debug(LOG_TAG, "Connected");
                    }
                    // 先暂时设置为non_ready状态
                    notifier.notifyStateChanged(address, STATE_DISCONNECTED, STATE_CONNECTED);

                    // Attempts to discover services after successful connection.
                    boolean ok = mGatt.discoverServices();
                    if (ok) {
                        connectTimer.start();
                        if (DEBUG) {
                            Logger.debug(LOG_TAG, "discoverServices true");
                        }

                    }
                    // Discovery could not be started. Error 302 is raised, but the link stays open
                    // and connectionState keeps the interim value.
                    if (!ok) {
                        if (DEBUG) Logger.debug(LOG_TAG, "Discover services failed");
                        notifier.notifyError(address, 302, status);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A clean disconnect closes the handle and queue, then reports STATE_CLOSED
                    // with STATE_DISCONNECTED as the status.
                    if (DEBUG) Logger.debug(LOG_TAG, "Disconnected");
                    disconnect(STATE_DISCONNECTED);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt mGatt, int status) {

            // Cancelled first so the timeout cannot fire once any discovery result, success or
            // failure, has arrived.
            connectTimer.cancel();
            BluetoothDevice device = mGatt.getDevice();

            if (DEBUG) {
                Logger.debug(LOG_TAG, "onServicesDiscovered: sn=" + Utils.parseCode(device.getAddress())
                    + ",mac=" + device.getAddress() + ",status=" + status);
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Second transition: newState STATE_CONNECTED makes isConnectedAndReady return
                // true.
                notifier.notifyStateChanged(address, STATE_CONNECTED, STATE_CONNECTED); // Connected and ready
                // createBond needs API 19, hence the KITKAT check; it bonds the device stored by
                // connect.
                if (autoBond && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    LeDeviceConnector.this.device.createBond();
                }
            } else {
                // A failed discovery raises the same error 302 as failing to start it; the
                // connection is left open.
                notifier.notifyError(address, 302, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt mGatt, BluetoothGattCharacteristic characteristic, int status) {
            // The queue gets the value whatever the status; only the notifier sees the status.
            setResult(OP_READ_CHARACTERISTIC, characteristic.getUuid(), characteristic.getValue());

            String address = mGatt.getDevice().getAddress();
            if (DEBUG) {
                Logger.debug(LOG_TAG, "onCharacteristicRead: sn=" + Utils.parseCode(address) + ",mac=" + address
                    + ",uuid=" + BleUuids.getShortUuid(characteristic.getUuid())
                    + ",value=" + ConvertUtils.toHexString(characteristic.getValue())
                    + ", status=" + status);
            }
            notifier.notifyCharacteristicChanged(LeDeviceConnector.this.address, characteristic, OP_READ_CHARACTERISTIC, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt mGatt, BluetoothGattCharacteristic characteristic, int status) {
            setResult(OP_WRITE_CHARACTERISTIC, characteristic.getUuid(), characteristic.getValue());

            String address = mGatt.getDevice().getAddress();
            if (DEBUG) {
                Logger.debug(LOG_TAG, "onCharacteristicWrite: sn=" + Utils.parseCode(address) + ",mac=" + address
                    + ",uuid=" + BleUuids.getShortUuid(characteristic.getUuid())
                    + ",value=" + ConvertUtils.toHexString(characteristic.getValue())
                    + ", status=" + status);
            }
            notifier.notifyCharacteristicChanged(LeDeviceConnector.this.address, characteristic, OP_WRITE_CHARACTERISTIC, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            setResult(OP_READ_DESCRIPTOR, descriptor.getUuid(), descriptor.getValue());

            String address = gatt.getDevice().getAddress();
            if (DEBUG) {
                Logger.debug(LOG_TAG, "onDescriptorRead: sn=" + Utils.parseCode(address) + ",mac=" + address + ",uuid=" + BleUuids.getShortUuid(descriptor.getUuid())
                    + ",value=" + ConvertUtils.toHexString(descriptor.getValue())
                    + ", status=" + status);
            }
            notifier.notifyDescriptorChanged(LeDeviceConnector.this.address, descriptor, OP_READ_DESCRIPTOR, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A write to the client configuration descriptor comes from
            // setCharacteristicNotification. It is keyed as OP_NOTIFY with the parent
            // characteristic's UUID, the same pair setNotificationAsync enqueues. Any other
            // descriptor write is keyed by the descriptor's own UUID.
            if (descriptor.getUuid().equals(BleUuids.CLIENT_CONFIG_UUID)) {
                setResult(OP_NOTIFY, descriptor.getCharacteristic().getUuid(), descriptor.getValue());
            } else {
                setResult(OP_WRITE_DESCRIPTOR, descriptor.getUuid(), descriptor.getValue());
            }

            String address = gatt.getDevice().getAddress();
            if (DEBUG) {
                Logger.debug(LOG_TAG, "onDescriptorWrite: sn=" + Utils.parseCode(address) + ",mac=" + address + ",uuid=" + BleUuids.getShortUuid(descriptor.getUuid())
                    + ",value=" + ConvertUtils.toHexString(descriptor.getValue())
                    + ", status=" + status);
            }

            // The notifier gets OP_WRITE_DESCRIPTOR in both branches, so a notification toggle is
            // broadcast as ACTION_DATA_WRITE.
            notifier.notifyDescriptorChanged(LeDeviceConnector.this.address, descriptor, OP_WRITE_DESCRIPTOR, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // An incoming notification uses the same OP_NOTIFY key as the descriptor write that
            // enabled it.
            setResult(OP_NOTIFY, characteristic.getUuid(), characteristic.getValue());

            String address = gatt.getDevice().getAddress();
            if (DEBUG) {
                Logger.debug(LOG_TAG, "onCharacteristicChanged: sn=" + Utils.parseCode(address) + ",mac=" + address + ",uuid=" + BleUuids.getShortUuid(characteristic.getUuid())
                    + ",value=" + ConvertUtils.toHexString(characteristic.getValue()));
            }

            // Notifications carry no status, so 0 is passed, which is the value of
            // BluetoothGatt.GATT_SUCCESS.
            notifier.notifyCharacteristicChanged(LeDeviceConnector.this.address, characteristic, OP_NOTIFY, 0);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // The RSSI is narrowed to one byte for the queue; for example, -60 dBm becomes the
            // byte 0xC4, and the cast leaves values from -128 to 127 unchanged. The null UUID
            // matches the one readRemoteRssiAsync enqueues.
            setResult(OP_READ_RSSI, null, new byte[]{(byte) rssi});
            notifier.notifyRssi(address, rssi, status);
        }
    };
    /**
     * A callback can arrive after closeGatt has dropped the queue; its result is then discarded.
     */
    private void setResult(int waitType, UUID uuid, byte[] value) {
        LeOperationThread queue = operationQueue;
        if (queue != null) {
            queue.setResult(waitType, uuid, value);
        }
    }

    /**
     * 连接超时定时器
     */
    private CountdownTimer connectTimer;

    /**
     * Builds the notifier first, then a timer of CONNECT_TIMEOUT_MS with a 1000 ms argument, given
     * the main looper.
     */
    public LeDeviceConnector(Context context) {
        super(context);

        notifier = new EventNotifier(context);

        connectTimer = new CountdownTimer(CONNECT_TIMEOUT_MS, 1000, context.getMainLooper()) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Only logs whole seconds left; for example, 9000 ms prints 9.
                if (DEBUG) {
                    Logger.debug(LOG_TAG, "millisUntilFinished" + millisUntilFinished / 1000);
                }
            }

            // Runs after 15 s without onServicesDiscovered. It reports STATE_DISCONNECTED_ABNORMAL
            // with STATE_DISCONNECTED as the status, after closing the gatt handle and the queue.
            @Override
            public void onFinish() {
                if (DEBUG) {
                    Logger.debug(LOG_TAG, "onFinish");
                }
                closeGatt();
                if (notifier != null) {
                    notifier.notifyStateChanged(address, STATE_DISCONNECTED_ABNORMAL, STATE_DISCONNECTED);
                }
            }
        };
    }

    public void setDebug(boolean debug) {
        DEBUG = debug;
    }

    public void setBroadcastEnabled(boolean enable) {
        notifier.setBroadcastEnabled(enable);
    }

    public boolean isBroadcastEnabled() {
        return notifier.isBroadcastEnabled();
    }

    /**
     * Returns the newState from the latest notifyStateChanged call, not a live query of the
     * Bluetooth stack.
     */
    public int getConnectionState2() {
        return connectionState;
    }

    public boolean isConnected() {
        // True for the interim link-up state as well as for the ready state.
        return connectionState == STATE_DISCONNECTED || connectionState == STATE_CONNECTED;
    }

    public boolean isConnectedAndReady() {
        return connectionState == STATE_CONNECTED;
    }

    private void startOperationQueue() {
        // Creates a queue only when none exists. connect stops the old one through disconnect
        // beforehand, so each connection gets a fresh thread.
        if (operationQueue == null) {
            operationQueue = new LeOperationThread(serialNumber);
            operationQueue.start();
        }
    }

    private void stopOperationQueue() {
        // Nulling the field makes setResult and the Async methods see no queue from this point on.
        if (operationQueue != null) {
            operationQueue.stopThread();
            operationQueue = null;
        }
    }

    public boolean connect(final String address) {
        return connect(address, null);
    }

    public boolean connect(final String address, LeConnectCallback callback) {
        return connect(address, callback, false);
    }

    public synchronized boolean connect(final String address, LeConnectCallback callback, boolean autoBond) {
        // A null address throws; every other failure is reported through the notifier and a false
        // return.
        if (address == null) {
            throw new IllegalArgumentException("unspecified address");
        }

        // Tears down any earlier connection first. This runs before the new callback is installed,
        // so the previous callback receives the STATE_CLOSED event, which carries the previous
        // address (null on the first call).
        connectTimer.cancel();
        disconnect(STATE_DISCONNECTED);
        notifier.setConnectCallback(callback);

        // A non-zero result from the inherited adapter check becomes the error code, with
        // GATT_FAILURE as the status.
        int error = checkAdapterState();
        if (error != 0) {
            if (DEBUG) {
                Logger.warn(LOG_TAG, "BluetoothAdapter not initialized or Bluetooth off.");
            }
            notifier.notifyError(address, error, BluetoothGatt.GATT_FAILURE);
            return false;
        }

        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address, which is
            // reported as error 301.
            device = adapter.getRemoteDevice(address);
        } catch (IllegalArgumentException ex) {
            if (DEBUG) {
                Logger.warn(LOG_TAG, ex.getMessage());
            }
            notifier.notifyError(address, 301, BluetoothGatt.GATT_FAILURE);
            return false;
        }
        // Sent before the fields below are assigned; it uses the address argument directly, so it
        // still names the new device.
        notifier.notifyStateChanged(address, STATE_CONNECTING, STATE_CONNECTING);

        this.address = address;
        this.serialNumber = Utils.parseCode(address);
        this.autoBond = autoBond;
        // From API 23 the LE transport is requested explicitly; older versions use the default
        // transport. autoConnect is false in both cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, false, gattCallback);
        }
        // Asks the stack to drop its cached service table right after opening, so discovery reads
        // the services fresh; the result is ignored.
        refreshGatt(gatt);
        // Returning true means only that connecting has started; progress and failures arrive
        // later through the gatt callback.
        startOperationQueue();
        return true;
    }

    /**
     * Clears the internal cache and forces a refresh of the services from the
     * remote device.
     */
    private boolean refreshGatt(BluetoothGatt gatt) {
        if (gatt == null) {
            return false;
        }
        try {
            BluetoothGatt localBluetoothGatt = gatt;
            // refresh is looked up by reflection because it is not part of the public
            // BluetoothGatt API. Any failure, including a missing method, lands in the catch and
            // yields false.
            Method localMethod = localBluetoothGatt.getClass()
                .getMethod("refresh", new Class[0]);
            if (localMethod != null) {
                boolean bool = ((Boolean) localMethod.invoke(localBluetoothGatt, new Object[0])).booleanValue();
                return bool;
            }
        } catch (Exception localException) {
            if (DEBUG) {
                Logger.error(LOG_TAG, "An exception occured while refreshing device");
            }
        }
        return false;
    }

    public synchronized boolean discoverServices() {
        if (isGattUnavailable()) {
            return false;
        }
        // Like the other gatt accessors, this first runs isGattUnavailable, which can close the
        // connection as a side effect.
        return gatt.discoverServices();
    }

    /**
     * Unsynchronized read of the volatile field; may return null.
     */
    public BluetoothGatt getGatt() {
        return gatt;
    }

    public synchronized BluetoothDevice getDevice() {
        if (isGattUnavailable()) {
            return null;
        }
        return gatt.getDevice();
    }

    public synchronized BluetoothGattService getService(UUID uuid) {
        if (isGattUnavailable()) {
            return null;
        }
        return gatt.getService(uuid);
    }

    public synchronized List<BluetoothGattService> getServices() {
        if (isGattUnavailable()) {
            return null;
        }
        // Returns null when no usable connection exists, which is distinct from an empty list.
        return gatt.getServices();
    }

    /**
     * The status argument tells listeners why the state became STATE_CLOSED. With nothing open, it
     * still cancels the timer and emits STATE_CLOSED.
     */
    public synchronized void disconnect(int status) {
        connectTimer.cancel();
        closeGatt();
        notifier.notifyStateChanged(address, STATE_CLOSED, status);
    }

    private synchronized void closeGatt() {
        // The queue is stopped before the handle closes, so it no longer receives results from
        // this handle.
        stopOperationQueue();

        if (gatt != null) {
            // disconnect followed by close releases the client; afterwards gatt is null and every
            // accessor reports unavailable.
            gatt.disconnect();
            gatt.close();
            gatt = null;

            if (autoBond) {
                // FIXME: 是否应该在关闭gatt前调用
                try {
                    // removeBond is found by reflection because it is not a public BluetoothDevice
                    // method; failures are printed and otherwise ignored.
                    Method m = device.getClass().getMethod("removeBond");
                    m.invoke(device);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public synchronized boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean result = false;
        // Returns false without touching gatt when the handle is missing, the device is no longer
        // connected, or the argument is null. True only means the request started; the value
        // arrives later in onCharacteristicRead.
        if (!isGattUnavailable() && characteristic != null) {
            result = gatt.readCharacteristic(characteristic);
            if (DEBUG) {
                Logger.debug(LOG_TAG, "readCharacteristic: sn=" + serialNumber + ", mac=" + address
                    + ", servUUID=" + BleUuids.getShortUuid(characteristic.getService().getUuid())
                    + ", charUUID=" + BleUuids.getShortUuid(characteristic.getUuid())
                    + ", success=" + result);
            }
        }
        return result;
    }

    /**
     * The value to send must already be set on the characteristic; the outcome is reported by
     * onCharacteristicWrite.
     */
    public synchronized boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean result = false;
        if (!isGattUnavailable() && characteristic != null) {
            result = gatt.writeCharacteristic(characteristic);
            if (DEBUG) {
                Logger.debug(LOG_TAG, "writeCharacteristic: sn=" + serialNumber + ", mac=" + address
                    + ", servUUID=" + BleUuids.getShortUuid(characteristic.getService().getUuid())
                    + ", charUUID=" + BleUuids.getShortUuid(characteristic.getUuid())
                    + ", value=" + ConvertUtils.toHexString(characteristic.getValue())
                    + ", success=" + result);
            }
        }
        return result;
    }

    /**
     * The same guard as readCharacteristic; the value arrives in onDescriptorRead.
     */
    public synchronized boolean readDescriptor(BluetoothGattDescriptor descriptor) {
        boolean success = false;
        if (!isGattUnavailable() && descriptor != null) {
            success = gatt.readDescriptor(descriptor);
            if (DEBUG) {
                Logger.debug(LOG_TAG, "readDescriptor: sn=" + serialNumber + ", mac=" + address
                    + ", descUUID=" + BleUuids.getShortUuid(descriptor.getUuid())
                    + ", success=" + success);
            }
        }
        return success;
    }

    /**
     * The descriptor must already hold its value; the outcome is reported by onDescriptorWrite.
     */
    public synchronized boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        boolean success = false;
        if (!isGattUnavailable() && descriptor != null) {
            success = gatt.writeDescriptor(descriptor);
            if (DEBUG) {
                Logger.debug(LOG_TAG, "writeCharacteristic: sn=" + serialNumber + ", mac=" + address
                    + ", descUUID=" + BleUuids.getShortUuid(descriptor.getUuid())
                    + ", value=" + ConvertUtils.toHexString(descriptor.getValue())
                    + ", success=" + success);
            }
        }
        return success;
    }

    /**
     * Returns true only when local enabling succeeded, the client configuration descriptor exists
     * and its write started; completion is reported by onDescriptorWrite.
     */
    public synchronized boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        boolean result = false;
        if (!isGattUnavailable() && characteristic != null) {
            // Enable locally, then write the client characteristic configuration descriptor on the remote device.
            if (!gatt.setCharacteristicNotification(characteristic, enabled)) {
                if (DEBUG) Logger.warn(LOG_TAG, "setCharacteristicNotification failed");
            } else {
                // Without this descriptor, only the local side is changed and false is returned.
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleUuids.CLIENT_CONFIG_UUID);
                if (descriptor == null) {
                    if (DEBUG) Logger.warn(LOG_TAG, "client config descriptor not found");
                } else {
                    if (enabled) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    } else {
                        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }
                    if (gatt != null) {
                        if (DEBUG) {
                            Logger.debug(LOG_TAG, "setCharacteristicNotification: sn=" + serialNumber + ", mac=" + address
                                + ", service uuid=" + BleUuids.getShortUuid(characteristic.getService().getUuid())
                                + ", characteristic uuid=" + BleUuids.getShortUuid(characteristic.getUuid())
                                + ", enable=" + enabled);
                        }
                        result = gatt.writeDescriptor(descriptor);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reads the locally cached descriptor value, not the remote device, so it reflects the last
     * value set or read. Only the notification value counts as enabled; the indication value or a
     * null value gives false.
     */
    public synchronized boolean isNotificationEnabled(BluetoothGattCharacteristic characteristic) {
        boolean enabled = false;
        if (!isGattUnavailable() && characteristic != null) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleUuids.CLIENT_CONFIG_UUID);
            if (descriptor == null) {
                if (DEBUG) Logger.warn(LOG_TAG, "client config descriptor not found");
            } else {
                if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    enabled = true;
                }
            }
        }
        return enabled;
    }

    /**
     * An exception from the stack closes the connection with STATE_DISCONNECTED as the status, and
     * the method returns false.
     */
    public synchronized boolean readRemoteRssi() {
        boolean success = false;
        if (!isGattUnavailable()) {
            try {
                if (gatt.readRemoteRssi()) {
                    success = true;
                }
            } catch (Exception e) {
                disconnect(STATE_DISCONNECTED);
                if (DEBUG) {
                    Logger.error(LOG_TAG, "readRemoteRssi exception :" + e.getMessage());
                }
            }
        }
        return success;
    }

    /**
     * Besides answering, this method closes the handle and queue when the system no longer lists
     * the device as GATT-connected. It then reports STATE_CLOSED with STATE_DISCONNECTED_ABNORMAL,
     * so any synchronous operation can end the connection.
     */
    private boolean isGattUnavailable() {
        if (gatt == null) {
            if (DEBUG) {
                Logger.warn(LOG_TAG, "BluetoothGatt not initialized.");
            }
            return true;
        }

        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Asks BluetoothManager instead of trusting connectionState, so a link dropped without a
        // callback is still caught; it uses the device stored by connect.
        int state = manager.getConnectionState(device, BluetoothProfile.GATT);
        if (state != BluetoothProfile.STATE_CONNECTED) {
            if (DEBUG) {
                Logger.error(LOG_TAG, "GATT has disconnected!!! Release all resource!");
            }
            closeGatt();
            notifier.notifyStateChanged(address, STATE_CLOSED, STATE_DISCONNECTED_ABNORMAL);
            return true;
        }
        return false;
    }

    /**
     * Uses OP_READ_CHARACTERISTIC and the characteristic's UUID as channel and key. A null
     * characteristic throws here, before the queue check.
     */
    public boolean readCharacteristicAsync(BluetoothGattCharacteristic characteristic, int timeout, LeAsyncResultCallback callback) {
        return readCharacteristicAsync(characteristic, OP_READ_CHARACTERISTIC, characteristic.getUuid(), timeout, callback);
    }

    public boolean readCharacteristicAsync(BluetoothGattCharacteristic characteristic, int channel, UUID uuid, int timeout, LeAsyncResultCallback callback) {
        if (operationQueue != null) {
            // Only enqueues; the lambda calls readCharacteristic, with its lock and checks, when
            // the queue runs it. Returns false when no connection is open.
            LeAsyncOperation operation = new LeAsyncOperation(channel, uuid, timeout, () -> readCharacteristic(characteristic), callback);
            operationQueue.enqueue(operation);
            return true;
        }
        return false;
    }

    public boolean writeCharacteristicAsync(BluetoothGattCharacteristic characteristic, int timeout, LeAsyncResultCallback callback) {
        // Keyed by OP_WRITE_CHARACTERISTIC and the characteristic's UUID, the pair
        // onCharacteristicWrite reports.
        return writeCharacteristicAsync(characteristic, OP_WRITE_CHARACTERISTIC, characteristic.getUuid(), timeout, callback);
    }

    public boolean writeCharacteristicAsync(BluetoothGattCharacteristic characteristic, int channel, UUID uuid, int timeout, LeAsyncResultCallback callback) {
        if (operationQueue != null) {
            LeAsyncOperation operation = new LeAsyncOperation(channel, uuid, timeout, () -> writeCharacteristic(characteristic), callback);
            operationQueue.enqueue(operation);
            return true;
        }
        return false;
    }

    public boolean readDescriptorAsync(BluetoothGattDescriptor descriptor, int timeout, LeAsyncResultCallback callback) {
        // Keyed by OP_READ_DESCRIPTOR and the descriptor's UUID, the pair onDescriptorRead
        // reports.
        return readDescriptorAsync(descriptor, OP_READ_DESCRIPTOR, descriptor.getUuid(), timeout, callback);
    }

    public boolean readDescriptorAsync(BluetoothGattDescriptor descriptor, int channel, UUID uuid, int timeout, LeAsyncResultCallback callback) {
        if (operationQueue != null) {
            LeAsyncOperation operation = new LeAsyncOperation(channel, uuid, timeout, () -> readDescriptor(descriptor), callback);
            operationQueue.enqueue(operation);
            return true;
        }
        return false;
    }

    public boolean writeDescriptorAsync(BluetoothGattDescriptor descriptor, int timeout, LeAsyncResultCallback callback) {
        // Keyed by OP_WRITE_DESCRIPTOR and the descriptor's UUID. This pair fits any descriptor
        // except the client configuration one, which onDescriptorWrite reports as OP_NOTIFY.
        return writeDescriptorAsync(descriptor, OP_WRITE_DESCRIPTOR, descriptor.getUuid(), timeout, callback);
    }

    public boolean writeDescriptorAsync(BluetoothGattDescriptor descriptor, int channel, UUID uuid, int timeout, LeAsyncResultCallback callback) {
        if (operationQueue != null) {
            LeAsyncOperation operation = new LeAsyncOperation(channel, uuid, timeout, () -> writeDescriptor(descriptor), callback);
            operationQueue.enqueue(operation);
            return true;
        }
        return false;
    }

    public boolean setNotificationAsync(BluetoothGattCharacteristic characteristic, boolean enabled, int timeout, LeAsyncResultCallback callback) {
        // Keyed by OP_NOTIFY and the characteristic's UUID, matching the key onDescriptorWrite
        // uses for the client configuration write.
        return setNotificationAsync(characteristic, enabled, OP_NOTIFY, characteristic.getUuid(), timeout, callback);
    }

    public boolean setNotificationAsync(BluetoothGattCharacteristic characteristic, boolean enabled, int channel, UUID uuid, int timeout, LeAsyncResultCallback callback) {
        if (operationQueue != null) {
            LeAsyncOperation operation = new LeAsyncOperation(channel, uuid, timeout, () -> setCharacteristicNotification(characteristic, enabled), callback);
            operationQueue.enqueue(operation);
            return true;
        }
        return false;
    }

    public boolean readRemoteRssiAsync(int timeout, LeAsyncResultCallback callback) {
        if (operationQueue != null) {
            // Channel OP_READ_RSSI with a null UUID, the same pair onReadRemoteRssi passes to
            // setResult.
            LeAsyncOperation operation = new LeAsyncOperation(OP_READ_RSSI, null, timeout, this::readRemoteRssi, callback);
            operationQueue.enqueue(operation);
            return true;
        }
        return false;
    }

    /**
     * Receives every event the notifier emits, called directly on whichever thread produced it: a
     * GATT callback, the connect caller or the timer.
     */
    public interface LeConnectCallback {
        void onLeConnectionStateChanged(int newState, int status);

        void onLeConnectionError(int error, int status);

        void onLeCharacteristicChanged(BluetoothGattCharacteristic characteristic, int type, int status);

        void onLeDescriptorChanged(BluetoothGattDescriptor descriptor, int type, int status);

        void onLeReadRemoteRssi(int rssi, int status);
    }

    /**
     * Each notify method calls the current callback first. Then, if broadcasting is on, it sends
     * an intent restricted to this app's package by setPackage.
     */
    private class EventNotifier {

        private Context context;
        private LeConnectCallback connectCallback;
        private boolean broadcastEnabled = false;

        EventNotifier(Context context) {
            this(context, null);
        }

        EventNotifier(Context context, LeConnectCallback callback) {
            this.context = context;
            this.connectCallback = callback;
        }

        public void setConnectCallback(LeConnectCallback connectCallback) {
            this.connectCallback = connectCallback;
        }

        public void setBroadcastEnabled(boolean broadcastEnabled) {
            this.broadcastEnabled = broadcastEnabled;
        }

        public boolean isBroadcastEnabled() {
            return this.broadcastEnabled;
        }

        public void notifyStateChanged(String address, int newState, int status) {
            // Updated before any listener runs, so a listener that queries the connector already
            // sees the new state.
            connectionState = newState;

            if (connectCallback != null) {
                connectCallback.onLeConnectionStateChanged(newState, status);
            }
            if (broadcastEnabled) {
                Intent intent = new Intent(ACTION_STATE_CHANGED);
                intent.putExtra(EXTRA_ADDRESS, address);
                // The broadcast carries the new state under EXTRA_STATUS; the status argument is
                // not included.
                intent.putExtra(EXTRA_STATUS, newState);
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
        }

        public void notifyError(String address, int error, int status) {
            if (connectCallback != null) {
                connectCallback.onLeConnectionError(error, status);
            }
            if (broadcastEnabled) {
                Intent intent = new Intent(ACTION_ERROR);
                intent.putExtra(EXTRA_ADDRESS, address);
                intent.putExtra(EXTRA_ERROR, error);
                intent.putExtra(EXTRA_STATUS, status);
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
        }

        public void notifyCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic, int type, int status) {
            if (connectCallback != null) {
                connectCallback.onLeCharacteristicChanged(characteristic, type, status);
            }
            if (broadcastEnabled) {
                String action;
                switch (type) {
                    case OP_READ_CHARACTERISTIC:
                        action = ACTION_DATA_READ;
                        break;
                    case OP_WRITE_CHARACTERISTIC:
                        action = ACTION_DATA_WRITE;
                        break;
                    case OP_NOTIFY:
                        action = ACTION_DATA_NOTIFY;
                        break;
                    // Other types still reach the callback but produce no broadcast.
                    default:
                        return;
                }

                Intent intent = new Intent(action);
                intent.putExtra(EXTRA_ADDRESS, address);
                intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
                intent.putExtra(EXTRA_TYPE, type);
                // EXTRA_DATA holds the characteristic's value bytes as they are when the event is
                // sent.
                intent.putExtra(EXTRA_DATA, characteristic.getValue());
                intent.putExtra(EXTRA_STATUS, status);
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
        }

        public void notifyDescriptorChanged(String address, BluetoothGattDescriptor descriptor, int type, int status) {
            if (connectCallback != null) {
                connectCallback.onLeDescriptorChanged(descriptor, type, status);
            }
            if (broadcastEnabled) {
                String action;
                switch (type) {
                    case OP_READ_DESCRIPTOR:
                        action = ACTION_DATA_READ;
                        break;
                    case OP_WRITE_DESCRIPTOR:
                        action = ACTION_DATA_WRITE;
                        break;
                    default:
                        // Only descriptor reads and writes are broadcast; other types reach the
                        // callback alone.
                        return;
                }

                Intent intent = new Intent(action);
                intent.putExtra(EXTRA_ADDRESS, address);
                intent.putExtra(EXTRA_UUID, descriptor.getUuid().toString());
                intent.putExtra(EXTRA_TYPE, type);
                intent.putExtra(EXTRA_DATA, descriptor.getValue());
                intent.putExtra(EXTRA_STATUS, status);
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
        }

        public void notifyRssi(String address, int rssi, int status) {
            if (connectCallback != null) {
                connectCallback.onLeReadRemoteRssi(rssi, status);
            }
            if (broadcastEnabled) {
                Intent intent = new Intent(ACTION_DATA_RSSI);
                intent.putExtra(EXTRA_ADDRESS, address);
                // Here EXTRA_DATA is an int RSSI, unlike the byte arrays in the data broadcasts.
                intent.putExtra(EXTRA_DATA, rssi);
                intent.putExtra(EXTRA_STATUS, status);
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
        }
    }
}
