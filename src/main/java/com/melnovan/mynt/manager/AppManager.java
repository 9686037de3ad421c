/*
 * A process-wide singleton that connects the device registry and device manager to the lost-device
 * notifier and the two processors. Calling start() sets the nearby client, then subscribes each
 * part to device events, and starts a search only when Bluetooth is on. bindActivity and
 * unbindActivity track the foreground activity for the notifier and in the static currentActivity.
 */
package com.melnovan.mynt.manager;

import android.app.Activity;
import android.util.Log;

import com.melnovan.bluetooth.BluetoothSupport;
import com.melnovan.mynt.processor.NearbyLocationProcessor;
import com.melnovan.mynt.processor.RssiPollProcessor;
import com.melnovan.mynt.strategy.LostNotifier;

public class AppManager {

    private DeviceRegistry deviceManager = DeviceRegistry.getInstance();
    private DeviceManager coreManager = DeviceManager.getInstance();
    private LostNotifier lostNotifier = new LostNotifier(deviceManager);
    private NearbyLocationProcessor syncProcessor = new NearbyLocationProcessor(deviceManager);
    /**
     * Field initializers run once, inside the holder class below, so each collaborator is created
     * exactly once.
     */
    private RssiPollProcessor pluginProcessor = new RssiPollProcessor(coreManager.getClient());

    public static Activity currentActivity;

    private AppManager() {
    }

    public void start() {
        Log.i("AppManager", "start");

        // The processor receives the client before it subscribes below, so it already has the
        // client when device events start to arrive.
        syncProcessor.setNearbyApi(coreManager.getClient());

        deviceManager.registerBleConnectObservable();
        coreManager.subscribeEvents();
        lostNotifier.listenEvents();
        syncProcessor.subscribeDeviceEvents();
        pluginProcessor.subscribeDeviceEvents();

        // When Bluetooth is off, start() only subscribes and does not search.
        if (BluetoothSupport.isEnabled()) {
            coreManager.search();
        }
    }

    public static void bindActivity(Activity activity) {
        AppManager appManager = AppManager.getInstance();
        appManager.lostNotifier.attachActivity(activity);
        currentActivity = activity;
    }

    public static void unbindActivity(Activity activity) {
        AppManager appManager = AppManager.getInstance();
        appManager.lostNotifier.detachActivity();
        currentActivity = null;
    }

    public void stop() {
    }

    public void setEnabled(boolean enabled) {
        pluginProcessor.setReadRssiEnabled(enabled);
    }

    /**
     * The JVM builds the instance on the first getInstance() call, when it initializes this holder
     * class.
     */
    private static class InstanceHolder {
        static final AppManager instance = new AppManager();
    }

    public static AppManager getInstance() {
        return InstanceHolder.instance;
    }
}
