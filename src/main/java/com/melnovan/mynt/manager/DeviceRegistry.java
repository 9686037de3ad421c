/*
 * Keeps an in-memory map of device states keyed by serial number. The singleton fills it from the
 * local database through DeviceDataPresenter when it is first built, and bus events keep it
 * current. registerBleConnectObservable listens for MyntEvent codes that reload, add or remove one
 * entry, or disconnect and clear all of them, and several of these then post a DeviceStateEvent
 * for the same serial. Whenever a database record replaces a cached entry, copyDeviceFields
 * carries the cached connection fields onto the new object so a reload keeps them. The
 * DeviceSync.DeviceLocalSync callbacks write cloud sync results to the database and leave the map
 * alone, except onRefreshLocalDevices, which reloads it.
 */
package com.melnovan.mynt.manager;

import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.melnovan.mynt.BitOps;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.cloud.business.DeviceSync;
import com.melnovan.mynt.event.DeviceStateEvent;
import com.melnovan.mynt.event.EventBus;
import com.melnovan.mynt.event.MyntEvent;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.presenter.DeviceDataPresenter;
import com.melnovan.mynt.presenter.GpsInfoPresenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DeviceRegistry implements DeviceSync.DeviceLocalSync {

    private static DeviceRegistry instance;

    private static final String TAG = DeviceRegistry.class.getSimpleName();
    /**
     * synchronizedMap locks each single get, put or remove call, but iterating its key or value
     * views needs the map's own lock, which the clear-all case takes.
     */
    private final Map<String, DeviceState> devices = Collections.synchronizedMap(new ArrayMap<>());

    /**
     * Creates the single instance lazily under the class lock; because the constructor reads the
     * database, the first call does that work on the calling thread.
     */
    public static DeviceRegistry getInstance() {
        synchronized (DeviceRegistry.class) {
            if (instance == null) {
                synchronized (DeviceRegistry.class) {
                    if (instance == null) {
                        instance = new DeviceRegistry();
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Package-private; the map is filled from the database before the instance is published.
     */
    DeviceRegistry() {
        loadDevices();
    }

    /**
     * The subscription is set up on the io scheduler, but the handler runs on the main thread, so
     * map changes and follow-up posts happen there; every case that reads args[0] expects the
     * serial as a String.
     */
    public void registerBleConnectObservable() {
        Log.i("DeviceManager", "registerBleConnectObservable");

        EventBus.getInstance().observe(MyntEvent.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    switch (event.code) {
                        // Reloads the record quietly; no DeviceStateEvent follows.
                        case 1101: {
                            String sn = (String) event.args[0];
                            reloadDevice(sn);
                            break;
                        }

                        // addDevice keeps an entry already cached under this serial, yet 1010 is
                        // still posted; when the database has no record, nothing is added or
                        // posted.
                        case 1102: {
                            String sn = (String) event.args[0];
                            DeviceState device = new DeviceDataPresenter(MyntApplication.getInstance()).getDevice(sn);
                            if (null != device) {
                                addDevice(device);
                                DeviceStateEvent e = new DeviceStateEvent(sn, 1010);
                                EventBus.getInstance().post(e);
                            }
                            break;
                        }

                        // 1011 is posted only when an entry was actually removed, so an unknown or
                        // empty serial posts nothing.
                        case 1103: {
                            String sn = (String) event.args[0];
                            boolean ok = removeDevice(sn);
                            if (ok) {
                                DeviceStateEvent e = new DeviceStateEvent(sn, 1011);
                                EventBus.getInstance().post(e);
                            }
                            break;
                        }

                        case 1104: {
                            // The lock is held while keySet is iterated, as synchronizedMap
                            // requires; each device is disconnected with flag false before the map
                            // is emptied, and no event is posted.
                            synchronized (devices) {
                                for (String key : devices.keySet()) {
                                    DeviceManager.getInstance().disconnectDeviceWithFlag(key, false);
                                }
                                devices.clear();
                            }
                            break;
                        }

                        // This case and the two after it reload and then post 1006, 1007 or 1008;
                        // the event goes out even when reloadDevice found no record.
                        case 1105: {
                            String sn = (String) event.args[0];
                            reloadDevice(sn);
                            DeviceStateEvent e = new DeviceStateEvent(sn, 1006);
                            EventBus.getInstance().post(e);
                            break;
                        }

                        case 1106: {
                            String sn = (String) event.args[0];
                            reloadDevice(sn);
                            DeviceStateEvent e = new DeviceStateEvent(sn, 1007);
                            EventBus.getInstance().post(e);
                            break;
                        }

                        case 1107: {
                            String sn = (String) event.args[0];
                            reloadDevice(sn);
                            DeviceStateEvent e = new DeviceStateEvent(sn, 1008);
                            EventBus.getInstance().post(e);
                            break;
                        }
                    }
                });
    }

    /**
     * Returns a new list, so callers may change it freely, but the DeviceState objects in it are
     * the cached ones.
     */
    public List<DeviceState> getDevices() {
        List<DeviceState> ds = new ArrayList<>();
        ds.addAll(devices.values());
        return ds;
    }

    /**
     * Merges like loadDevices; serials that are cached but no longer in the database stay in the
     * map, since nothing is removed.
     */
    private void loadDevicesFromDatabase() {
        DeviceDataPresenter presenter = new DeviceDataPresenter(MyntApplication.getInstance());
        List<DeviceState> list = presenter.listDevices();

        for (DeviceState device : list) {
            String sn = device.getSerialNumber();
            DeviceState origin = devices.get(sn);
            if (null != device) {
                if (null != origin) {
                    copyDeviceFields(origin, device);
                }
                devices.put(sn, device);
            }
        }
    }

    /**
     * When the database has no record for the serial, the cached entry is left as it was.
     */
    private void reloadDevice(String sn) {
        DeviceDataPresenter presenter = new DeviceDataPresenter(MyntApplication.getInstance());
        DeviceState device = presenter.getDevice(sn);
        DeviceState origin = devices.get(sn);
        if (null != device) {
            if (null != origin) {
                copyDeviceFields(origin, device);
            }
            devices.put(sn, device);
        }
    }

    /**
     * Null or empty serials return null without a lookup; otherwise the result is null when the
     * serial is not cached.
     */
    public DeviceState getDevice(String sn) {
        if (TextUtils.isEmpty(sn)) {
            return null;
        }
        DeviceState device = devices.get(sn);
        return device != null ? device : null;
    }

    /**
     * Example: cached "A" has online true; the database returns a new "A" object with online
     * false, copyDeviceFields sets it to true, and the new object replaces the old entry.
     */
    public void loadDevices() {
        DeviceDataPresenter presenter = new DeviceDataPresenter(MyntApplication.getInstance());
        List<DeviceState> list = presenter.listDevices();

        for (DeviceState device : list) {
            DeviceState origin = devices.get(device.getSerialNumber());
            if (null != origin) {
                copyDeviceFields(origin, device);
            }
            devices.put(device.getSerialNumber(), device);
        }
    }

    /**
     * Returns the argument even when an existing entry is kept, so the result may not be the
     * cached object.
     */
    DeviceState addDevice(DeviceState device) {
        if (!devices.containsKey(device.getSerialNumber())) {
            devices.put(device.getSerialNumber(), device);
        }
        return device;
    }

    /**
     * Goes through getDevice, so an empty serial returns false without touching the map.
     */
    private boolean removeDevice(String sn) {
        DeviceState device = getDevice(sn);
        if (device == null) {
            return false;
        }
        devices.remove(sn);
        return true;
    }

    // Carries the runtime connection state of the cached device over to the freshly loaded one
    private void copyDeviceFields(DeviceState device, DeviceState origin) {
        // Callers pass the cached entry first and the fresh record second, so here the first
        // parameter is the source and the second the target.
        origin.online = device.online;
        origin.initialized = device.initialized;
        origin.connecting = device.connecting;
        origin.rssi = device.rssi;
        origin.setConnectMode(device.getConnectMode());
    }

    /**
     * Both mode checks pass the device flags to BitOps.testBits and differ only in the second
     * argument: 2 here, 1 below.
     */
    public boolean isSupportedModeTwo(DeviceState device) {
        int flags = device.getFlags();
        return BitOps.testBits(flags, 2, 3);
    }

    public boolean isSupportedModeOne(DeviceState device) {
        int flags = device.getFlags();
        return BitOps.testBits(flags, 1, 3);
    }

    @Override
    public void onLocalAdd(DeviceState device) {
        // Saves the whole record; for device type 1 the SIM info is loaded too.
        new DeviceDataPresenter(MyntApplication.getInstance()).saveDevice(device);
        if (device.getDeviceType() == 1) {
            new GpsInfoPresenter(MyntApplication.getInstance()).loadSimInfo(device.getSerialNumber());
        }
    }

    @Override
    public void onLocalUpdate(DeviceState device) {
        // Stores only the device's update time as its timestamp, not its other fields.
        new DeviceDataPresenter(MyntApplication.getInstance()).saveDeviceTimestamp(device, device.getUpdateTime());
        if (device.getDeviceType() == 1) {
            new GpsInfoPresenter(MyntApplication.getInstance()).loadSimInfo(device.getSerialNumber());
        }
    }

    @Override
    public void onLocalCloudIdUpdate(DeviceState device) {
        // Stores the cloud id together with the update time for the serial.
        new DeviceDataPresenter(MyntApplication.getInstance()).saveCloudId(
                device.getSerialNumber(), device.getCloudId(), device.getUpdateTime());
    }

    @Override
    public void onLocalRemove(String serialNumber) {
        new DeviceDataPresenter(MyntApplication.getInstance()).unbindDevice(serialNumber);
    }

    @Override
    public DeviceState getLocalUploadDevice(String serialNumber) {
        return new DeviceDataPresenter(MyntApplication.getInstance()).getDevice(serialNumber);
    }

    @Override
    public void onLocalPicUpdate(String sn, String picPath, long picTs) {
        // Writes the picture twice, first with its timestamp and then the path alone.
        new DeviceDataPresenter(MyntApplication.getInstance()).updatePicWithTime(sn, picPath, picTs);
        new DeviceDataPresenter(MyntApplication.getInstance()).updatePic(sn, picPath);
    }

    @Override
    public void onRefreshLocalDevices() {
        // Same merge as loadDevices, triggered by the cloud sync.
        loadDevicesFromDatabase();
    }
}
