/*
 * Shared base for the MYNT device API. It builds the helper objects every implementation needs,
 * forwards callback registration to a composite notifier, and answers the service checks by naming
 * the required GATT service and characteristic UUIDs. Construction wires everything once: a
 * Handler on the main looper, default Timeouts, the notifier, then the cloud, community,
 * local-storage and nearby features. Only matchService is left abstract, and each check method
 * here returns whatever it reports.
 */
package com.melnovan.mynt.api.internal.feature;

import android.content.Context;
import android.os.Handler;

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
import com.melnovan.mynt.api.internal.CloudClient;
import com.melnovan.mynt.api.internal.MyntCmdDefine;
import com.melnovan.mynt.api.internal.MyntGattInfo;
import com.melnovan.mynt.api.internal.notifier.CompositeNotifier;
import com.melnovan.mynt.api.internal.persistence.MyntDatabase;
import com.melnovan.mynt.api.model.Device;

import java.util.UUID;

public abstract class BaseFeature extends NamedDeviceApi implements MyntCmdDefine, MyntGattInfo {

    protected Context context;
    protected CompositeNotifier notifier;
    protected Timeouts settings;
    protected boolean enabled = true;
    protected CloudFeature cloud;
    protected CommunityFeature community;
    protected LocalStorageFeature localStorage;
    protected NearbyFeature nearby;
    /**
     * Bound to the main looper of the given Context, so anything posted to it runs on the main
     * thread.
     */
    protected final Handler mainHandler;

    public BaseFeature(Context context) {
        this.context = context;
        mainHandler = new Handler(context.getMainLooper());
        // Defaults are connect 5000ms, scan 8000ms, retry 2000ms, search 15000ms and half search
        // 7500ms. The scan value is 5000 + 3000, computed once when the object is created, so a
        // later change to connectTimeout leaves scanTimeout as it is; halfSearchTimeout is fixed
        // the same way from searchTimeout.
        settings = new Timeouts();
        notifier = new CompositeNotifier(context);
        // The feature objects are created here, once per instance, after settings and notifier are
        // in place.
        initFeatures(context);
    }

    private void initFeatures(Context context) {
        // One CloudClient is shared by the cloud, community and nearby features, and one
        // MyntDatabase by local storage and nearby, so these features act on the same client and
        // database instances.
        CloudClient cloudClient = new CloudClient(context);
        MyntDatabase myntDatabase = new MyntDatabase(context);

        cloud = new CloudFeature(cloudClient);
        community = new CommunityFeature(cloudClient);
        localStorage = new LocalStorageFeature(myntDatabase);
        nearby = new NearbyFeature(cloudClient, myntDatabase);
    }

    /**
     * Only stores the flag, which starts as true.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Context getContext() {
        return context;
    }

    public Timeouts getSettings() {
        return settings;
    }

    public Cloud getCloud() {
        return cloud;
    }

    public Community getCommunity() {
        return community;
    }

    public LocalStorage getLocalStorage() {
        return localStorage;
    }

    public Nearby getNearby() {
        return nearby;
    }

    /**
     * @param settings 时间配置项，可参考 {@link Timeouts}
     * @see Timeouts
     */
    public void setSettings(Timeouts settings) {
        // Rejecting null means settings, once set here, is never null; when this throws, the
        // previous Timeouts stays in place.
        if (settings == null) {
            throw new IllegalArgumentException("Params should not be null.");
        }
        this.settings = settings;
    }

    public void setScanNotify(boolean notify) {
        // Scan notifications are toggled on the core notifier, while event notifications are
        // toggled on the context notifier below.
        notifier.getCoreNotifier().setNotifyEnabled(notify);
    }

    public void setEventNotify(boolean notify) {
        notifier.getContextNotifier().setNotifyEnabled(notify);
    }

    /**
     * Every add, remove and replace method in this class goes to the core notifier, whatever the
     * callback type, including event callbacks.
     */
    public void addStateCallback(StateCallback callback) {
        notifier.getCoreNotifier().addCallback(callback);
    }

    public void addFoundCallback(FoundCallback callback) {
        notifier.getCoreNotifier().addCallback(callback);
    }

    public void addPairCallback(PairCallback callback) {
        notifier.getCoreNotifier().addCallback(callback);
    }

    public void addEventCallback(EventCallback callback) {
        notifier.getCoreNotifier().addCallback(callback);
    }

    public void addKeyCallback(KeyCallback callback) {
        notifier.getCoreNotifier().addCallback(callback);
    }

    public void addGpsCallback(GpsCallback callback) {
        notifier.getCoreNotifier().addCallback(callback);
    }

    public void addDebugCallback(DebugCallback callback) {
        notifier.getCoreNotifier().addCallback(callback);
    }

    public void removeStateCallback(StateCallback callback) {
        notifier.getCoreNotifier().removeCallback(callback);
    }

    public void removeFoundCallback(FoundCallback callback) {
        notifier.getCoreNotifier().removeCallback(callback);
    }

    public void removePairCallback(PairCallback callback) {
        notifier.getCoreNotifier().removeCallback(callback);
    }

    public void removeEventCallback(EventCallback callback) {
        notifier.getCoreNotifier().removeCallback(callback);
    }

    public void replaceStateCallback(StateCallback callback) {
        notifier.getCoreNotifier().replaceCallback(callback);
    }

    public void replaceFoundCallback(FoundCallback callback) {
        notifier.getCoreNotifier().replaceCallback(callback);
    }

    public void replacePairCallback(PairCallback callback) {
        notifier.getCoreNotifier().replaceCallback(callback);
    }

    public void replaceEventCallback(EventCallback callback) {
        notifier.getCoreNotifier().replaceCallback(callback);
    }

    @Override
    public boolean checkHidService(Device device) {
        // Each check passes one service UUID plus the characteristics expected under it. For
        // example, the alarm check names ALARM_SERV with four characteristics.
        return matchService(device, HID_SERV, HID_CHAR_MODE, HID_CHAR_CUSTOM);
    }

    @Override
    @Deprecated
    public boolean checkPairService(Device device) {
        return matchService(device, PAIR_SERV, PAIR_CHAR_KEY_REQ, PAIR_CHAR_KEY, PAIR_CHAR_RET);
    }

    @Override
    @Deprecated
    public boolean checkClickService(Device device) {
        return matchService(device, CLICK_SERV, CLICK_CHAR_EVENT);
    }

    @Override
    public boolean checkAlarmService(Device device) {
        return matchService(device, ALARM_SERV, ALARM_CHAR_ALWAYS, ALARM_CHAR_NUMBER, ALARM_CHAR_SETTING, ALARM_CHAR_DELAY);
    }

    @Override
    public boolean checkBatteryService(Device device) {
        return matchService(device, BATTERY_SERV, BATTERY_CHAR_VALUE);
    }

    @Override
    public boolean checkInfoService(Device device) {
        return matchService(device, INFO_SERV, INFO_CHAR_FIRMWARE_VERSION, INFO_CHAR_HARDWARE_VERSION, INFO_CHAR_SOFTWARE_VERSION);
    }

    /**
     * A subclass decides how a device's discovered services are matched against srv and chars;
     * every check method above depends on it.
     */
    public abstract boolean matchService(Device device, UUID srv, UUID... chars);

    /**
     * 常用的内部操作耗时配置选项
     */
    public static class Timeouts {

        /**
         * 连接超时，默认 5000ms
         */
        public int connectTimeout = 5000;

        /**
         * 扫描超时，默认 ({@link #connectTimeout} + 3000)ms
         */
        public int scanTimeout = connectTimeout + 3000;

        /**
         * 重试间隔，默认 2000ms
         */
        public int retryDelay = 2000;

        /**
         * 搜索周期，默认 15000ms
         */
        public int searchTimeout = 15000;

        /**
         * 间隔搜索周期，默认 ({@link #searchTimeout} / 2)ms，即 7500ms
         */
        public int halfSearchTimeout = searchTimeout / 2;
    }

}
