/*
 * Sends a firmware image to one device at a time and reports progress and state to an
 * OADUpdateListener. startUpdate or retryUpdate calls doFirmwareUpdate, which picks an image from
 * the app profile by device type and firmware string, binds the device, pauses the AppManager and
 * scanning, and hands the file to the shared client's writeOadFile with this object as the
 * callback. The callbacks onPrepare, onStart, onProgress, onError and onStop then move the
 * listener through the STATE_ values. After a successful transfer the device is disconnected, the
 * system adapter is toggled, and a 180-second timer runs until retryUpdate compares versions and
 * calls finishUpdate. setListener must be called before any start, and the static currentAddress
 * lets isUpdatingAddress be asked without an instance.
 */
package com.melnovan.mynt.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.melnovan.bluetooth.BluetoothCallback;
import com.melnovan.bluetooth.BluetoothListener;
import com.melnovan.common.Logger;
import com.melnovan.common.ui.util.ToastUtil;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.OadProfile;
import com.melnovan.mynt.R;
import com.melnovan.mynt.api.MyntManager;
import com.melnovan.mynt.api.oad.BlockOadUpdater;
import com.melnovan.mynt.api.oad.OADUpdater;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.manager.AppManager;
import com.melnovan.mynt.manager.DeviceManager;
import com.melnovan.mynt.manager.LanguageManager;

import java.io.IOException;

/**
 * 固件升级
 */
public class OadUpdater implements OADUpdater.Callback {
    static final String TAG = OadUpdater.class.getSimpleName();

    /**
     * Passed to the listener's onStateChange; updateStatus also uses STATE_TRANSFER as the marker
     * that sends the next retryUpdate into its verify branch.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARE = 1;
    public static final int STATE_TRANSFER = 2;
    public static final int STATE_VERIFY = 3;
    public static final int STATE_REBOOT = 4;
    public static final int STATE_DONE = 5;
    public static final int STATE_FAILED = 6;


    /**
     * When onError sees failCount at or above this value, the run is abandoned with STATE_FAILED
     * whatever the error code.
     */
    private static final int MAX_RETRY_COUNT = 5;
    /**
     * Static, so it is shared by every instance; bindDevice sets it and clearDevice clears it.
     */
    private static String currentAddress = null;

    private Activity activity;
    private OADUpdateListener listener;
    /**
     * Starts at 0, is set to -1 by each doFirmwareUpdate and finishUpdate, and becomes
     * STATE_TRANSFER only in onStop on success.
     */
    private int updateStatus = 0;
    private DeviceState device = null;
    private BluetoothListener bluetoothListener;
    private BluetoothCallback bluetoothCallback;
    private OADUpdater oadUpdater;
    private DeviceManager deviceManager;
    private MyntManager bleController;
    /**
     * Set in onStart; cleared by onError, the verify branch of retryUpdate and the wait timeout.
     * doFirmwareUpdate refuses to start while it is true.
     */
    private boolean updating = false;
    private long startTime;
    /**
     * Attempt counter: 1 on a first try, plus one on each retry. onPrepare and recoverConnection
     * act on particular values of it.
     */
    private int failCount = 0;
    /**
     * Seconds counted by scheduleWaitTimeout; nonzero means a timer chain is already running.
     * finishUpdate resets it to 0.
     */
    private int waitTicks;

    /**
     * Carries only the posted wait-timer Runnables, so removeCallbacksAndMessages(null) cancels
     * that timer. The no-argument constructor binds it to the creating thread's Looper.
     */
    final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * The client is fetched once from DeviceManager; the activity is used for toasts and for the
     * Bluetooth state listener.
     */
    public OadUpdater(Activity activity) {
        deviceManager = DeviceManager.getInstance();
        bleController = deviceManager.getClient();
        this.activity = activity;
    }

    public void setListener(OADUpdateListener listener) {
        this.listener = listener;
    }

    private boolean hasDevice() {
        return null != device;
    }

    /**
     * False when no device is bound; otherwise compares the bound device's serial number with the
     * given string.
     */
    private boolean isCurrentDevice(String address) {
        return device != null && device.getSerialNumber().equals(address);
    }

    public boolean isUpdating() {
        return updating;
    }

    /**
     * Keeps the instance field and the static currentAddress in step; clearDevice undoes both.
     */
    private void bindDevice(DeviceState device) {
        this.device = device;
        setCurrentAddress(device.getSerialNumber());
    }

    private void clearDevice() {
        this.device = null;
        clearCurrentAddress();
    }

    /**
     * Ignores any device other than the bound one. If the last transfer succeeded (updateStatus is
     * STATE_TRANSFER) it verifies the version; otherwise it starts another counted attempt.
     */
    public void retryUpdate(DeviceState device) {
        if (device == null || !isCurrentDevice(device.getSerialNumber())) {
            return;
        }

        Logger.info(TAG, "restart doFirmwareUpdate: " + device.getSerialNumber());

        // The image and the versions are chosen from these strings. If any is empty, the link is
        // dropped and no attempt is made.
        if (TextUtils.isEmpty(device.getFirmwareVersion())
                || TextUtils.isEmpty(device.getHardwareVersion())
                || TextUtils.isEmpty(device.getSoftwareVersion())) {
            Logger.info(TAG, "restart doFirmwareUpdate fail :(");
            bleController.disconnect(device.getSerialNumber());
            return;
        }

        if(updateStatus == STATE_TRANSFER){
            updating = false;
            boolean isSuccess = false;
            com.melnovan.mynt.util.Logger.getInstance()
                    .logWithTag(device.getSerialNumber(), "oad begin verify");
            String version = device.getSoftwareVersion();
            if (!TextUtils.isEmpty(version)) {
                int localVersionCode = getLocalVersion(device);
                int remoteVersionCode = Integer.parseInt(device.getSoftwareVersion());
                Log.i(TAG, "verify version: local=" + localVersionCode
                        + ",remote=" + remoteVersionCode);

                com.melnovan.mynt.util.Logger.getInstance()
                        .logWithTag(device.getSerialNumber(), "oad begin verify localVersionCode:"+localVersionCode);

                com.melnovan.mynt.util.Logger.getInstance()
                        .logWithTag(device.getSerialNumber(), "oad begin verify remoteVersionCode:"+remoteVersionCode);

                // Success needs both codes valid, equal and the device online. For example, a
                // profile version of 12 and a device reporting "12" gives true; "11" gives false,
                // and finishUpdate reports STATE_FAILED.
                isSuccess = localVersionCode != -1
                        && remoteVersionCode != -1
                        && localVersionCode == remoteVersionCode
                        && device.online;
            }
            com.melnovan.mynt.util.Logger.getInstance()
                    .logWithTag(device.getSerialNumber(), "oad begin verify end :"+isSuccess);
            finishUpdate(isSuccess);

        }else{
            // The retry path: isFirstTry false makes doFirmwareUpdate add one to failCount.
            doFirmwareUpdate(device, false);
        }
    }

    public void startUpdate(DeviceState device) {
        doFirmwareUpdate(device, true);
    }

    /**
     * Order: reset the status, require a listener, refuse if updating or offline, resolve the
     * image, count the attempt, bind the device, then pause the app and scanning before writing.
     * The results come back through this object's callback methods.
     */
    private void doFirmwareUpdate(DeviceState device, boolean isFirstTry) {
        String imagePath = "";
        // Clearing it here stops an old STATE_TRANSFER from sending a later retryUpdate into
        // verification.
        updateStatus = -1;
        if (listener == null) {
            throw new IllegalStateException("OADupate should be set.");
        }

        if (isUpdating()) {
            Logger.d(TAG, "Already have one device which is updating firmware");
            return;
        } else {
            if (!device.online) {
                String offline = LanguageManager.getString(R.string.OFFLINE_TIPS, device.getName());
                Toast.makeText(activity, offline, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        try {
            imagePath = getImagePath(device);

            // getImagePath gives null when no image matches or the profile lookup throws. In that
            // case nothing is bound and the attempt is not counted.
            if (imagePath == null || imagePath.length() <= 0) {
                Logger.d(TAG, "Not get local oad image");
                return;
            }

            Logger.info(TAG, "doFirmwareUpdate: Image file: " + imagePath);
            // Example: startUpdate sets 1, then three retries give 2, 3 and 4. onPrepare reacts at
            // 3 and 4, and onError gives up at 5.
            if (isFirstTry) {
                failCount = 1;
            } else {
                failCount++;
            }

            bindDevice(device);
            listener.waitReconnect(null);

            // Disabled for the transfer; onStop and finishUpdate enable it again.
            AppManager.getInstance().setEnabled(false);

            // Scanning stays off during the write and is restarted by onStop or finishUpdate.
            bleController.stopSearch();
            bleController.writeOadFile(device.getSerialNumber(), imagePath,
                    true, this);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears updating before deciding anything. Codes outside the listed cases change nothing
     * else.
     */
    @Override
    public void onError(OADUpdater who, int what) {
        Logger.d(TAG, "errorCode: " + what + ", "
                + OADUpdater.getErrorName(what));
        if (MyntApplication.developMode){
            ToastUtil.showShort(activity,"OAD error: "+OADUpdater.getErrorName(what));
        }
        updating = false;
        // Example: an error on the fifth attempt (failCount 5) resets the counter to 0, unbinds
        // the device and reports STATE_FAILED.
        if (failCount >= MAX_RETRY_COUNT) {
            // 超过重试最大次数
            failCount = 0;
            clearDevice();

            if (listener != null) {
                listener.onStateChange(STATE_FAILED);
            }
            return;
        }
        switch (what) {
            // errors that end the update
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
                if (listener != null) {
                    listener.onStateChange(STATE_FAILED);
                }
                clearDevice();
                break;
            // errors without waiting for a reconnect
            case 105:
            case 109:
                handleReconnectState(false);
                break;
            // errors after which the device is expected to reconnect
            case 106:
            case 107:
            case 108:
                handleReconnectState(true);
                break;
            // If any block was already sent it is handled like the reconnect group; with 0 sent it
            // is handled like 105 and 109.
            case 110:
                handleReconnectState(who.getProgress().getSentCount() > 0);
                break;
        }
    }

    /**
     * With true, the listener is told which serial number to wait for and then gets STATE_DONE.
     * With false, the calling thread sleeps 100 ms and STATE_REBOOT is reported.
     */
    private void handleReconnectState(boolean isReconnet) {
        if (isReconnet) {
            if (hasDevice() && listener != null) {
                listener.waitReconnect(device.getSerialNumber());
            }
            if (listener != null) {
                listener.onStateChange(STATE_DONE);
            }
        } else {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (listener != null) {
                listener.onStateChange(STATE_REBOOT);
            }
        }
    }

    /**
     * Keeps the updater so abortUpdate can stop it. For a BlockOadUpdater, connection parameters
     * become optional only on the third and fourth attempts: failCount 3 or 4 gives true, while 1,
     * 2 or 5 gives false.
     */
    @Override
    public void onPrepare(OADUpdater who) {
        this.oadUpdater = who;
        if (oadUpdater instanceof BlockOadUpdater){
            boolean optional = failCount == 3 || failCount == 4;
            ((BlockOadUpdater)oadUpdater).setConnParamsOptional(optional);
        }
    }

    /**
     * Counts as updating only when a device is bound; the start time feeds the elapsed-time log in
     * onStop.
     */
    @Override
    public void onStart(OADUpdater who) {
        if (device != null) {
            updating = true;
            Logger.info(TAG, "start to send: " + device.getSerialNumber());
            startTime = System.currentTimeMillis();
            if (listener != null) {
                listener.onStateChange(STATE_PREPARE);
            }
        }
    }

    @Override
    public void onProgress(OADUpdater who, float progress) {
        if (listener != null) {
            listener.onProgressChange(progress);
        }
    }
    /**
     * Cancels the wait timer, resets ticks and status, unbinds the device, re-enables the app and
     * scanning, and drops the updater. It then reports STATE_VERIFY or STATE_FAILED. It does not
     * touch updating, so callers clear that first.
     */
    public void finishUpdate(boolean isSuccess){
        handler.removeCallbacksAndMessages(null);
        waitTicks = 0;
        updateStatus =-1;
        clearDevice();

        AppManager.getInstance().setEnabled(true);
        bleController.startSearch();
        oadUpdater = null;

        if (listener != null) {
            int state = isSuccess ? STATE_VERIFY : STATE_FAILED;
            listener.onStateChange(state);
        }
    }
    /**
     * When a listener is set, success marks STATE_TRANSFER so the next retryUpdate verifies, then
     * disconnects, toggles the adapter and starts the wait timer. Whatever the result, the app and
     * scanning are re-enabled; a failure reports nothing here.
     */
    @Override
    public void onStop(OADUpdater who, boolean success) {
        // Measured in milliseconds and logged in whole seconds.
        long elapsed = System.currentTimeMillis() - startTime;
        Logger.info(TAG, "success: " + success + "; elapsed: "
                + elapsed / 1000 + "s");
        if (success) {
            if (listener != null) {
                updateStatus = STATE_TRANSFER;
                listener.onStateChange(STATE_TRANSFER);
                if (device != null) {
                    bleController.disconnect(device.getSerialNumber(), false);
                }
                //重新启动蓝牙，复位蓝牙芯片
                enableBluetoothReset();
                scheduleWaitTimeout();
            }
        }
        AppManager.getInstance().setEnabled(true);
        bleController.startSearch();
    }

    /**
     * A tick that reposts itself every second. After 180 ticks (3 * 60) with no finishUpdate in
     * between, it clears updating and reports failure.
     */
    private void scheduleWaitTimeout() {
        if (waitTicks != 0) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                waitTicks += 1;
                if (waitTicks < 3 * 60) {
                    handler.postDelayed(this, 1000);
                } else {
                    updating = false;
                    finishUpdate(false);
                }
            }
        }, 1000);
    }

    /**
     * Retries the bound device without using up an attempt: the decrement cancels
     * doFirmwareUpdate's increment, so failCount 3 stays 3.
     */
    public void retryCurrent() {
        if (hasDevice()) {
            if (failCount > 0) {
                failCount--;
            }
            doFirmwareUpdate(device, false);
        }
    }

    /**
     * Drops the link and scanning. Two seconds later, if no transfer has started, it toggles the
     * adapter on the fourth attempt and otherwise resumes scanning. new Handler() posts on the
     * calling thread's Looper.
     */
    public void recoverConnection() {
        if (hasDevice()) {
            String address = device.getSerialNumber();
            bleController.disconnect(address, false);
            bleController.stopSearch();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!updating) {
                        if (failCount == 4) {
                            enableBluetoothReset();
                        } else {
                            bleController.startSearch();
                        }
                    }
                }
            }, 2000);
        }
    }

    /**
     * Registers the callback, then disables the adapter. The off event re-enables it; the on event
     * unregisters, clears both fields and restarts scanning. The fields are reused while a cycle
     * is pending. Nothing happens when there is no default adapter.
     */
    private void enableBluetoothReset() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // 重启系统蓝牙的开关
        if (adapter != null) {
            if (bluetoothCallback == null) {
                bluetoothCallback = new BluetoothCallback() {

                    @Override
                    public void onBluetoothTurningOn() {
                    }

                    @Override
                    public void onBluetoothTurningOff() {
                    }

                    @Override
                    public void onBluetoothOn() {
                        bluetoothListener.unregister();
                        bluetoothCallback = null;
                        bluetoothListener = null;
                        bleController.startSearch();
                    }

                    @Override
                    public void onBluetoothOff() {
                        adapter.enable();
                    }
                };
            }
            if (bluetoothListener == null) {
                bluetoothListener = new BluetoothListener(activity);
            }
            bluetoothListener.register(bluetoothCallback);
            adapter.disable();
        }
    }

    public void cancelUpdate() {
        abortUpdate();
    }

    /**
     * Stops the updater if one was prepared, cancels the timer and unbinds. It leaves updating,
     * the AppManager flag and scanning as they are.
     */
    private void abortUpdate() {
        if (oadUpdater != null) {
            oadUpdater.stop();
        }
        handler.removeCallbacksAndMessages(null);
        clearDevice();
    }

    /**
     * Static check against the address bound by whichever instance last called bindDevice; false
     * when none is bound.
     */
    public static boolean isUpdatingAddress(String address) {
        return currentAddress != null && currentAddress.equals(address);
    }

    private static void setCurrentAddress(String address) {
        currentAddress = address;
    }

    private static void clearCurrentAddress() {
        currentAddress = null;
    }

    /**
     * Null gives false. In advanced develop mode any online device qualifies; otherwise the device
     * must be online, report the OAD service and have a positive version difference.
     */
    public static boolean canUpdate(DeviceState device) {
        boolean can = false;
        if (device != null) {

            if (MyntApplication.advancedDevelopMode) {
                can = device.online;
            }else {
                if (device.online && supportsOad(device) && getVersionDiff(device) > 0) {
                    can = true;
                }
            }
        }
        return can;
    }

    public static boolean supportsOad(DeviceState device) {
        return DeviceManager.getInstance().getClient().checkOadService(device.getSerialNumber());
    }

    /**
     * Returns local minus remote, or 0 when either is -1 or when the first firmware-string and
     * OS-release check matches. Example: local 12 and remote 10 gives 2. Local 10 and remote 12
     * gives -2, or 1 when the hardware string contains "Beta".
     */
    public static int getVersionDiff(DeviceState device) {
        int diff = 0;
        if (device.getFirmwareVersion() != null && device.getFirmwareVersion().contains("CC26xx")
                && Build.VERSION.RELEASE.contains("4.4.2")) {
            return diff;
        }

        int local = getLocalVersion(device);
        int remote = getRemoteVersion(device);
        if (local != -1 && remote != -1) {
            diff = local - remote;
            if (remote > local) {
                // 处理内测版本
                if (device.getHardwareVersion().contains("Beta")) {
                    diff = 1;
                }
            }
        }
        return diff;
    }

    /**
     * -1 when the software version is null or not an integer.
     */
    public static int getRemoteVersion(DeviceState device) {
        int code = -1;
        String versionCode = device.getSoftwareVersion();
        try {
            code = Integer.parseInt(versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Type 2 always uses esImage. Otherwise the firmware string picks the image, and types 0 and 1
     * split the first chip case. Unmatched combinations, or any exception such as a null firmware
     * string, give -1.
     */
    public static int getLocalVersion(DeviceState device) {
        int code = -1;
        try {
            OadProfile profile = MyntApplication.getProfile();
            if (device.getDeviceType() == 2) {
                code = profile.esImage.version;
            } else {
                String chipModel = device.getFirmwareVersion();
                if (chipModel.contains("CC26xx")) {
                    if (device.getDeviceType() == 0) {
                        code = profile.cc26xxImage.version;
                    } else if (device.getDeviceType() == 1) {
                        code = profile.cc26xxGpsImage.version;
                    }
                } else if (chipModel.contains("CC254x")) {
                    code = profile.cc254xImage.version;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Uses the same selection as getLocalVersion but returns the image name; null when nothing
     * matches or the lookup throws.
     */
    public static String getImagePath(DeviceState device) throws IOException {
        String path = null;
        try {
            OadProfile profile = MyntApplication.getProfile();
            if (device.getDeviceType() == 2) {
                path = profile.esImage.imageName;
            } else {
                String chipModel = device.getFirmwareVersion();
                if (chipModel.contains("CC26xx")) {
                    if (device.getDeviceType() == 0) {
                        path = profile.cc26xxImage.imageName;
                    } else if (device.getDeviceType() == 1) {
                        path = profile.cc26xxGpsImage.imageName;
                    }
                } else if (chipModel.contains("CC254x")) {
                    path = profile.cc254xImage.imageName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * onStateChange receives the STATE_ values; waitReconnect receives a serial number, or null
     * when an attempt begins.
     */
    public interface OADUpdateListener {
        void onStateChange(int state);

        void onProgressChange(float progress);

        void waitReconnect(String address);
    }
}
