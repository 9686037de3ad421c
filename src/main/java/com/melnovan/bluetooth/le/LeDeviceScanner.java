/*
 * Runs BLE device scans and reports start, result, stop and error events to one LeScanCallback,
 * posting them to the main looper when they are raised on another thread. Each start re-checks the
 * adapter, cancels any earlier ScanThread and stops the running scan. It then launches a
 * ScanThread that starts the platform scan and, unless the period is infinitePeriod, stops it
 * after the timeout. Platform work goes through a ScanImpl chosen once by API level: startLeScan
 * below 21, BluetoothLeScanner from 21 on. startScanImpl and stopScanImpl synchronize on the
 * scanner, the same lock ScanThread takes to check its cancel flag and start the scan.
 */
package com.melnovan.bluetooth.le;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * LeDeviceScanner will start and stop BLE scan.
 *
 */
@SuppressLint("NewApi")
public class LeDeviceScanner extends BaseLeScanner {
    /**
     * Timeout value that makes ScanThread leave the scan running until stopScan or the next start.
     */
    public static final long infinitePeriod = -1L;
    /**
     * Period in milliseconds used by startScan, and in place of any other timeout of zero or less.
     * For example, a timeout of 0 or -5 becomes 5000.
     */
    public static final long defaultScanPeriod = 5000L;

    private ScanThread scanThread;
    private ScanImpl scanImpl;
    /**
     * Replaced on each startScanWithTimeout. Posted notifications read this field when they run,
     * so they reach whichever callback is set at that moment.
     */
    private LeScanCallback callback;
    /**
     * Set only after the platform scan reports success and cleared by stopScanImpl, so repeated
     * stop calls send onLeScanStop only once.
     */
    private boolean scanning = false;
    private Handler mainHandler;

    public LeDeviceScanner(Context context) {
        super(context);
        mainHandler = new Handler(context.getMainLooper());
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Scans with no service UUID filter for defaultScanPeriod milliseconds.
     */
    public void startScan(LeScanCallback callback) {
        startScanWithTimeout(null, callback, defaultScanPeriod);
    }

    /**
     * A null callback throws before any field changes. An adapter problem is reported directly on
     * the calling thread through onLeScanError, and no thread is started. serviceUuids may be null
     * for no filter; timeout is in milliseconds, or infinitePeriod for no auto-stop.
     */
    public void startScanWithTimeout(UUID[] serviceUuids, LeScanCallback callback, long timeout) {
        if (callback == null) {
            throw new IllegalArgumentException("unspecified callback");
        }
        this.callback = callback;

        // 检查BLE适配器状态
        int error = checkAdapterState();
        if (error != ERROR_NONE) {
            this.callback.onLeScanError(error);
            return;
        }

        // cancel previous scan thread if necessary
        if (scanThread != null) {
            // Wakes the previous thread from its timeout wait and marks it, so it neither starts
            // its scan nor later stops the new one.
            scanThread.cancelScan();
        }

        // Ends any running scan, which sends onLeScanStop to the new callback if a scan was
        // active. It runs after the cancel, so a thread that had not yet started cannot start.
        stopScanImpl();

        // The platform scan is started on the new thread, so onLeScanStart or ERROR_START_FAILED
        // is posted to the main thread instead of being delivered inside this call.
        scanThread = new ScanThread(serviceUuids, timeout);
        scanThread.start();
    }

    /**
     * Cancels the timer thread first so it cannot stop a later scan, then stops the platform scan.
     * onLeScanStop is sent only if a scan was active.
     */
    public void stopScan() {
        if (scanThread != null) {
            scanThread.cancelScan();
        }
        stopScanImpl();
    }

    /**
     * Re-checks the adapter because the thread may run after its state changed; a failed check
     * returns false with no callback. Any exception from the platform start is printed and counted
     * as a failure, which reports ERROR_START_FAILED.
     */
    private synchronized boolean startScanImpl(UUID[] serviceUuids) {
        // 检查BLE适配器状态
        int error = checkAdapterState();
        if (error != ERROR_NONE) {
            return false;
        }

        boolean success = false;

        try {
            success = getScanImpl().start(serviceUuids);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 发送scan结果事件
        if (success) {
            scanning = true;
            notifyScanStart();
        } else {
            notifyScanError(ERROR_START_FAILED);
        }

        return success;
    }

    /**
     * Asks the platform to stop even when no scan is recorded, but only a recorded scan produces
     * onLeScanStop.
     */
    private synchronized void stopScanImpl() {
        getScanImpl().stop();

        if (scanning) {
            scanning = false;
            notifyScanStop();
        }
    }

    /**
     * Created on first use and kept afterwards. It is reached only from the two synchronized
     * methods, so creation happens under the scanner lock.
     */
    private ScanImpl getScanImpl() {
        if (scanImpl == null) {
            if (Build.VERSION.SDK_INT < 21) {
                scanImpl = new LegacyScanImpl(this);
            } else {
                scanImpl = new LollipopScanImpl(this);
            }
        }
        return scanImpl;
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * From the main thread the event is delivered at once; from any other thread it is posted to
     * mainHandler, which keeps events in order.
     */
    private void notifyScanStart() {
        if (callback != null) {
            if (isMainThread()) {
                callback.onLeScanStart();
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLeScanStart();
                    }
                });
            }
        }
    }

    private void notifyScanResult(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        if (callback != null) {
            if (isMainThread()) {
                callback.onLeScan(device, rssi, scanRecord);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLeScan(device, rssi, scanRecord);
                    }
                });
            }
        }
    }

    private void notifyScanStop() {
        if (callback != null) {
            if (isMainThread()) {
                callback.onLeScanStop();
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLeScanStop();
                    }
                });
            }
        }
    }

    private void notifyScanError(final int errorCode) {
        if (callback != null) {
            if (isMainThread()) {
                callback.onLeScanError(errorCode);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLeScanError(errorCode);
                    }
                });
            }
        }
    }

    /**
     * Entry point for results from both ScanImpl variants.
     */
    protected void onScanResult2(BluetoothDevice device, int rssi, byte[] scanRecord) {
        notifyScanResult(device, rssi, scanRecord);
    }

    /**
     * Passes the platform's own failure code through unchanged, then stops, so the callback sees
     * the error before onLeScanStop.
     */
    protected void onScanError(int errorCode) {
        notifyScanError(errorCode);
        stopScan();
    }

    /**
     * start returns whether the platform accepted the scan; the scanner ignores the result of
     * stop.
     */
    private interface ScanImpl {
        boolean start(UUID[] serviceUuids);

        boolean stop();
    }

    /**
     * To be consistent with Android Lollipop's SDK
     * <br/>
     * 为了适应AndroidL的比Jellybean多的Callback参数
     */
    private static class LollipopScanImpl implements ScanImpl {
        protected LeDeviceScanner scanner;
        /**
         * Kept in a field because the platform stopScan identifies the scan by this same callback
         * instance.
         */
        private ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                ScanRecord record = result.getScanRecord();
                // A result without a parsed record yields null bytes instead of throwing.
                scanner.onScanResult2(result.getDevice(), result.getRssi(), record == null ? null : record.getBytes());
            }

            @Override
            public void onScanFailed(int errorCode) {
                scanner.onScanError(errorCode);
            }
        };

        public LollipopScanImpl(LeDeviceScanner scanner) {
            this.scanner = scanner;
        }

        /**
         * Returns null when no adapter is cached yet, or when the adapter provides no LE scanner.
         */
        private BluetoothLeScanner getLeScanner() {
            BluetoothLeScanner leScanner = null;
            final BluetoothAdapter adapter = scanner.adapter;
            if (adapter != null) {
                leScanner = adapter.getBluetoothLeScanner();
            }
            return leScanner;
        }

        @Override
        public boolean start(UUID[] serviceUuids) {
            boolean success = false;

            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                    .build();

            BluetoothLeScanner leScanner = getLeScanner();
            if (leScanner != null) {
                // As with startLeScan, null serviceUuids reports every advertiser.
                List<ScanFilter> filters = null;
                // Each UUID becomes its own filter, and the platform reports a device that matches
                // any one of them.
                if (serviceUuids != null) {
                    filters = new ArrayList<>();
                    for (UUID uuid : serviceUuids) {
                        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
                    }
                }
                leScanner.startScan(filters, scanSettings, scanCallback);
                // Success here means only that the call returned; a later platform failure arrives
                // through onScanFailed.
                success = true;
            }

            return success;
        }

        @Override
        public boolean stop() {
            boolean success = false;

            // An IllegalStateException from the platform is logged and turned into a false result.
            try {
                BluetoothLeScanner leScanner = getLeScanner();
                if (leScanner != null) {
                    leScanner.stopScan(scanCallback);
                    success = true;
                }
            } catch (IllegalStateException e) {
                Log.e("LeDeviceScanner", e.getMessage());
            }

            return success;
        }
    }

    /**
     * To be consistent with Android Jellybean's SDK
     * <br/>
     * 为了适应从AndroidL开始变更的LeScanCallback类
     */
    private static class LegacyScanImpl implements BluetoothAdapter.LeScanCallback, ScanImpl {
        /**
         * The instance registers itself as the adapter's LeScanCallback, so stopLeScan is given
         * this same object.
         */
        protected LeDeviceScanner scanner;

        public LegacyScanImpl(LeDeviceScanner scanner) {
            this.scanner = scanner;
        }

        @Override
        public boolean start(UUID[] serviceUuids) {
            BluetoothAdapter adapter = scanner.adapter;
            // startLeScan's own return value becomes the success result.
            return adapter != null && adapter.startLeScan(serviceUuids, this);
        }

        @Override
        public boolean stop() {
            boolean success = false;

            BluetoothAdapter adapter = scanner.adapter;
            if (adapter != null) {
                adapter.stopLeScan(this);
                success = true;
            }

            return success;
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            scanner.onScanResult2(device, rssi, scanRecord);
        }
    }

    /**
     * A new thread is made for each start; it carries that start's service filter and timeout.
     */
    private class ScanThread extends Thread {
        private UUID[] uuids;
        private long timeoutMillis;
        /**
         * Set by cancelScan from another thread. Once set, the thread neither starts the scan nor
         * stops it after the wait.
         */
        private boolean cancelled;

        public ScanThread(UUID[] serviceUuids, long timeout) {
            uuids = serviceUuids;
            timeoutMillis = timeout;
            cancelled = false;
        }

        /**
         * The flag is set before notifying, so a thread woken from wait sees it.
         */
        private void cancelScan() {
            cancelled = true;
            synchronized (this) {
                notifyAll();
            }
        }

        @Override
        public void run() {
            // 启动扫描
            boolean started;
            synchronized (LeDeviceScanner.this) {
                // The check and the start run under the scanner lock, which stopScanImpl also
                // holds. A cancel followed by stopScanImpl therefore either prevents the start or
                // stops the scan that was just started.
                started = !cancelled && startScanImpl(uuids);
            }
            // A failed start, or infinitePeriod, ends the thread at once. With infinitePeriod the
            // scan runs until stopScan or the next start.
            if (started && timeoutMillis != infinitePeriod) {
                if (timeoutMillis <= 0) {
                    timeoutMillis = defaultScanPeriod;
                }

                // 延期结束扫描
                synchronized (this) {
                    try {
                        // Returns on timeout or cancelScan(). After a timeout the scan is stopped
                        // below; a cancelled thread leaves the scan to whoever cancelled it.
                        wait(timeoutMillis);
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait early and, unless the thread is cancelled,
                        // the scan is then stopped as on timeout.
                        e.printStackTrace();
                    }
                }

                // 停止扫描
                if (!cancelled) {
                    stopScanImpl();
                }
            }
        }
    }

    /**
     * onLeScanError receives BaseLeScanner's ERROR_* codes, or for platform failures the code from
     * onScanFailed unchanged. Events arrive on the main thread, except adapter errors raised in
     * startScanWithTimeout, which arrive on the calling thread.
     */
    public interface LeScanCallback {
        void onLeScanStart();

        void onLeScanStop();

        void onLeScanError(int error);

        /**
         * The method to be callback while get scanned data
         *
         * @param rssi       Received Signal Strength Indication
         */
        void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
    }
}
