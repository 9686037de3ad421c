/*
 * Runs five device troubleshooting checks in a fixed order on the task's own thread. Each outcome
 * goes to the Handler as a Message, with the check's position in arg1 and its item in obj. run
 * stops at the first failed check, after a cancel, or after the last check, and it pauses 2 s
 * after each passed check. The ICCID read, the device network command and the cloud request block
 * the worker on the task's own monitor. Their callbacks wake it with notifyAll, and each single
 * wait is capped at WAIT_MS. Callers can read the count, the titles and the items by index.
 */
package com.melnovan.mynt.task;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.melnovan.bluetooth.BluetoothSupport;
import com.melnovan.common.ui.util.ToastUtil;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.TroubleshootItems;
import com.melnovan.mynt.api.internal.cmd.callback.CmdCallBack;
import com.melnovan.mynt.api.internal.cmd.callback.StringPairCallBack;
import com.melnovan.mynt.cloud.api.DeviceServiceApi;
import com.melnovan.mynt.manager.DeviceManager;
import com.melnovan.mynt.manager.DeviceRegistry;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.presenter.GpsInfoPresenter;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

/**
 * Runs the troubleshooting checks one after another and reports each result to the handler.
 */
public class DeviceCheckTask extends ThreadTask {

    private static final String TAG = DeviceCheckTask.class.getSimpleName();

    // A reply may come before the wait starts, so each wait is bounded.
    private static final long WAIT_MS = 30 * 1000L;

    private Context context;

    /**
     * Each check runs synchronously on the task thread, may block, and returns pass or fail.
     */
    private abstract class CheckItem {

        public abstract boolean check();

    }

    /**
     * Pairs an item with its check; the position in checks is both the run order and the arg1
     * index.
     */
    private class CheckEntry {

        TroubleshootItems.TroubleshootItem item;
        CheckItem check;

        public CheckEntry(TroubleshootItems.TroubleshootItem item, CheckItem check) {
            this.item = item;
            this.check = check;
        }

    }

    private List<CheckEntry> checks;
    private Handler handler;
    /**
     * Set by cancel and read only after a check returns, so a check that is already running is
     * never cut short.
     */
    private boolean cancelled = false;

    public static final int MSG_CHECK_PASSED = 1;
    public static final int MSG_CHECK_FAILED = 2;

    public DeviceCheckTask(Context context, Handler handler, String deviceId) {
        this.context = context;
        this.handler = handler;

        // The order sets the reported index and, because run stops at the first failure, it also
        // decides which later checks still run.
        checks = new ArrayList<>();
        checks.add(new CheckEntry(TroubleshootItems.BLUETOOTH_ITEM, new BluetoothCheck()));
        checks.add(new CheckEntry(TroubleshootItems.GPS_ITEM, new DeviceConnectedCheck(deviceId)));
        checks.add(new CheckEntry(TroubleshootItems.NETWORK_ITEM, new InternetCheck()));
        checks.add(new CheckEntry(TroubleshootItems.SIM_ITEM, new IccidCheck(deviceId)));
        checks.add(new CheckEntry(TroubleshootItems.GPS_NETWORK_ITEM, new NetworkCheck(deviceId)));
    }

    public int getCheckCount() {
        return checks.size();
    }

    /**
     * Titles are resolved through LanguageManager at call time, in the same order as the indexes
     * sent in messages.
     */
    public String[] getCheckNames() {
        String[] titles = new String[checks.size()];
        int index = 0;
        for (CheckEntry entry : checks) {
            titles[index++] = LanguageManager.getString(entry.item.getTitleRes());
        }

        return titles;
    }

    @Nullable
    public TroubleshootItems.TroubleshootItem getCheck(int index) {
        // An out-of-range index gives null instead of throwing: with five checks, getCheck(5)
        // returns null.
        return index < 0 || index >= checks.size() ? null : checks.get(index).item;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {

        int index = 0;
        for (CheckEntry entry : checks) {

            boolean result = entry.check.check();
            // A cancel noticed here drops the result of the check that just finished, so no
            // message is sent for it.
            if (cancelled) {
                break;
            }

            sendResult(result, index, entry.item);

            // A pass is followed by a 2 s pause. A failure is sent and then ends the loop, so
            // later checks are never reported. An interrupt during the pause is only logged.
            if (result) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }

            // Only reached after a pass, so index always equals the entry's position in checks.
            index++;
        }
    }

    /**
     * Does nothing when handler is null. Example: if the second check fails, the message has what
     * MSG_CHECK_FAILED, arg1 1 and obj GPS_ITEM.
     */
    private void sendResult(boolean result, int index, TroubleshootItems.TroubleshootItem item) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = result ? MSG_CHECK_PASSED : MSG_CHECK_FAILED;
            msg.arg1 = index;
            msg.obj = item;
            handler.sendMessage(msg);
        }
    }

    /**
     * The toast is posted through the handler, so it runs on the handler's thread and not on the
     * task thread.
     */
    private void showToast(String message) {
        handler.post(() -> {
            ToastUtil.showShort(MyntApplication.getInstance(), message);
        });
    }

    /**
     * Passes when BluetoothSupport reports Bluetooth as enabled; in develop mode it also shows the
     * state.
     */
    private class BluetoothCheck extends CheckItem  {

        @Override
        public boolean check() {
            boolean ret = BluetoothSupport.isEnabled();

            if (MyntApplication.developMode) {
                showToast("BT is enabled: " + ret);
            }

            return BluetoothSupport.isEnabled();
        }

    }

    /**
     * Passes only when the registry has a DeviceState for the id and its online flag is set. A
     * null or empty id fails without a lookup.
     */
    private class DeviceConnectedCheck extends CheckItem  {

        private String deviceId;

        public DeviceConnectedCheck(String deviceId) {
            this.deviceId = deviceId;
        }

        @Override
        public boolean check() {
            boolean ret = false;
            if (!TextUtils.isEmpty(deviceId)) {
                DeviceState device = DeviceRegistry.getInstance().getDevice(deviceId);
                ret = device != null && device.online;

                if (MyntApplication.developMode) {
                    showToast("Device is connected: " + ret);
                }
            }

            return ret;
        }

    }

    private class InternetCheck extends CheckItem  {

        @Override
        public boolean check() {
            // Only the active network counts, and a connecting network passes; with no active
            // network the check fails.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            boolean ret = (ni != null && ni.isConnectedOrConnecting());

            if (MyntApplication.developMode) {
                showToast("Phone is connected to Internet: " + ret);
            }

            return ret;
        }

    }

    /**
     * Asks the device for its ICCID, waits for the reply, saves the result through
     * GpsInfoPresenter and passes when the ICCID is not empty.
     */
    private class IccidCheck extends CheckItem {

        private String deviceId;
        private String iccid;

        public IccidCheck(String deviceId) {
            this.deviceId = deviceId;
        }

        @Override
        public boolean check() {
            boolean ret = false;
            if (!TextUtils.isEmpty(deviceId)) {
                DeviceManager manager = DeviceManager.getInstance();
                // Only onResult sets iccid; onError and onTimeOut just wake the waiting thread, so
                // iccid stays null.
                manager.getClient().readIccid(deviceId, new StringPairCallBack() {
                    @Override
                    public void onResult(String deviceId, String result) {
                        iccid = result;
                        synchronized (DeviceCheckTask.this) {
                            DeviceCheckTask.this.notifyAll();
                        }
                    }

                    @Override
                    public void onSuccess(String deviceId) {
                    }

                    @Override
                    public void onError(String deviceId, int code) {
                        synchronized (DeviceCheckTask.this) {
                            DeviceCheckTask.this.notifyAll();
                        }
                    }

                    @Override
                    public void onTimeOut(String deviceId) {
                        synchronized (DeviceCheckTask.this) {
                            DeviceCheckTask.this.notifyAll();
                        }
                    }
                });

                synchronized (DeviceCheckTask.this) {
                    try {
                        DeviceCheckTask.this.wait(WAIT_MS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The presenter is called even when the read failed, with an empty string in place
                // of null.
                GpsInfoPresenter pres = new GpsInfoPresenter(context);
                pres.updateDeviceName(deviceId, iccid == null ? "" : iccid, true);

                if (MyntApplication.developMode) {
                    showToast("Read ICCID: " + iccid);
                }

                ret = !TextUtils.isEmpty(iccid);
            }

            return ret;
        }

    }

    /**
     * Sends a network-detect command to the device, then polls the cloud until it returns a check
     * time later than startTime or the 180 s budget runs out.
     */
    private class NetworkCheck extends CheckItem {

        private DeviceServiceApi cloudApi;
        private String deviceId;
        /**
         * Seconds since the epoch; storeCloudTime compares the cloud value against it directly.
         */
        private long startTime;

        /**
         * Total budget in seconds, measured from startTime, for all cloud polling rounds together.
         */
        private final int timeoutSeconds = 180;
        /**
         * Set from the Rx subscriber's callback and read by the task thread after its wait;
         * callbackReceived is used the same way for the command callback.
         */
        private boolean detected = false;
        private boolean callbackReceived = false;

        public NetworkCheck(String deviceId) {
            this.deviceId = deviceId;
            this.cloudApi = new DeviceServiceApi(context);
        }

        @Override
        public boolean check() {
            boolean ret = false;
            if (!TextUtils.isEmpty(deviceId)) {
                // Taken before the command is sent, so the time spent waiting for the device reply
                // counts against the 180 s budget.
                startTime = System.currentTimeMillis() / 1000;

                DeviceManager manager = DeviceManager.getInstance();
                CmdCallBack callback = new CmdCallBack() {
                    @Override
                    public void onSuccess(String deviceId) {
                        callbackReceived = true;
                        synchronized (DeviceCheckTask.this) {
                            DeviceCheckTask.this.notifyAll();
                        }
                    }

                    @Override
                    public void onError(String deviceId, int code) {
                        synchronized (DeviceCheckTask.this) {
                            DeviceCheckTask.this.notifyAll();
                        }
                    }

                    @Override
                    public void onTimeOut(String deviceId) {
                        synchronized (DeviceCheckTask.this) {
                            DeviceCheckTask.this.notifyAll();
                        }
                    }
                };

                manager.getClient().detectNetwork(deviceId, callback);

                synchronized (DeviceCheckTask.this) {
                    try {
                        DeviceCheckTask.this.wait(WAIT_MS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Only the command's onSuccess sets callbackReceived. An error, a timeout or 30 s
                // with no reply fails the check without asking the cloud.
                if (!callbackReceived) {
                    if (MyntApplication.developMode) {
                        showToast("Write Detection CMD fail!");
                    }
                } else {
                    ret = requestCloudTime();
                }
            }

            return ret;
        }

        /**
         * Each round subscribes, waits up to WAIT_MS for completion or an error, then decides. If
         * nothing was detected and fewer than 180 s have passed, it sleeps 2 s and calls itself
         * again. Each retry adds a stack frame and a new subscription. With instant replies that
         * is about 90 rounds, since 180 / 2 = 90.
         */
        private boolean requestCloudTime() {
            cloudApi.checkNetwork(deviceId).subscribe(new Subscriber<Long>() {
                @Override
                public void onCompleted() {
                    synchronized (DeviceCheckTask.this) {
                        DeviceCheckTask.this.notifyAll();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    synchronized (DeviceCheckTask.this) {
                        DeviceCheckTask.this.notifyAll();
                    }
                }

                @Override
                public void onNext(Long checkTime) {
                    storeCloudTime(checkTime);
                }

                private void storeCloudTime(Long checkTime) {
                    // The difference must be strictly positive. Example: with startTime 1000, a
                    // value of 1005 gives a difference of 5, so detected is true. A value of 1000
                    // or 990 leaves detected false. If onNext fires more than once, the last value
                    // wins.
                    detected = checkTime - startTime > 0;
                }

            });

            synchronized (DeviceCheckTask.this) {
                try {
                    DeviceCheckTask.this.wait(WAIT_MS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            boolean ret;
            if (detected) {
                if (MyntApplication.developMode) {
                    showToast("Device network detect successfully!");
                }
                ret = true;
            } else {
                // Whole seconds. Example: with startTime 1000 and a current time of 1100, 100 <
                // 180, so another round follows. At 1180 the check fails.
                if ((System.currentTimeMillis() / 1000) - startTime >= timeoutSeconds) {
                    if (MyntApplication.developMode) {
                        showToast("Request device check time from cloud fail!");
                    }
                    ret = false;
                } else {
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ret = requestCloudTime();
                }
            }

            return ret;
        }

    }

}
