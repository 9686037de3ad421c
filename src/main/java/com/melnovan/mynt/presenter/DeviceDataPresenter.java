/*
 * Applies readings reported by a device to its local record and mirrors the changed fields to the
 * cloud. Most updates write through the inherited deviceDao first, then pass a map of cloud field
 * names to the inherited syncOptional. Several also post events on the shared EventBus so other
 * listeners can react. Locations are filtered by accuracy, stored with a timestamp in seconds and
 * uploaded, and devices of type 1 also go through GpsInfoPresenter. Address lookups for map points
 * are delegated to bindingDao.
 */
package com.melnovan.mynt.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.melnovan.map.model.Address2;
import com.melnovan.mynt.BitOps;
import com.melnovan.mynt.cloud.api.bean.GpsLocation;
import com.melnovan.mynt.event.DeviceStateEvent;
import com.melnovan.mynt.event.EventBus;
import com.melnovan.mynt.event.MyntEvent;
import com.melnovan.mynt.device.DeviceState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceDataPresenter extends DeviceBasePresenter {

    public DeviceDataPresenter(Context context) {
        super(context);
    }

    /**
     * Removes the local row only; nothing is sent to the cloud here.
     */
    public void unbindDevice(String sn) {
        deviceDao.removeBySn(sn);
    }

    public void updateSignal(String sn, int state, boolean isGoodSignal) {
        // Folds the good-signal flag into the existing state with BitOps.selectBits. The caller
        // must pass the current state, because the result replaces the stored value.
        int newState = BitOps.selectBits(state, 1, 3, isGoodSignal);
        deviceDao.updateState(sn, newState);
    }

    public void updateSignalDual(String sn, int state, boolean isGoodSignal, boolean isDualSignal) {
        int tempState = BitOps.selectBits(state, 1, 3, isGoodSignal);
        // Applies two flags in turn: the good-signal flag first, then the dual-signal flag on that
        // intermediate value. Both end up in a single stored state.
        int newState = BitOps.selectBits(tempState, 2, 3, isDualSignal);
        deviceDao.updateState(sn, newState);
    }

    public void updateDisconnectTime(String sn, long timestamp) {
        // The disconnect moment is written into the location-time column. The sync is the only one
        // in this class that passes true as the first syncOptional argument.
        deviceDao.updateLocationTime(sn, timestamp);
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("disconnected_time", timestamp);
        syncOptional(true, "disconnecttime", sn, fields);
    }

    public void updateVersions(String sn, String sfwVersion, String hwVersion, String buildVersion) {
        DeviceState device = getDevice(sn);
        if (device == null) {
            return;
        }
        // Because && binds tighter than ||, each line is a separate test: is the stored version
        // known and different? Firmware is compared with sfwVersion, software with hwVersion and
        // hardware with buildVersion, which matches how each is written and synced below.
        boolean toSync = device.getFirmwareVersion() != null && !device.getFirmwareVersion().equals(sfwVersion) ||
                device.getSoftwareVersion() != null && !device.getSoftwareVersion().equals(hwVersion) ||
                device.getHardwareVersion() != null && !device.getHardwareVersion().equals(buildVersion);
        // The local write always happens. toSync was computed from the record read before it, so
        // the comparison still saw the old values.
        deviceDao.updateVersions(sn, sfwVersion, hwVersion, buildVersion);
        // Syncs when any stored version was missing or any known one changed. A report identical
        // to the stored versions skips the cloud call.
        if (device.getFirmwareVersion() == null || device.getSoftwareVersion() == null || device.getHardwareVersion() == null || toSync) {
            Map<String, Object> fields = new HashMap<String, Object>();
            fields.put("firmware_version", sfwVersion);
            fields.put("software_version", hwVersion);
            fields.put("hardware_version", buildVersion);
            syncOptional(false, "deviceinfo", sn, fields);
        }
    }

    public void updateBattery(String sn, int battery) {
        DeviceState device = getDevice(sn);
        // Writes and syncs only when the level changed. An unknown serial skips everything except
        // the final event.
        if (device != null && device.getBattery() != battery) {
            deviceDao.updateBattery(sn, battery);
            Map<String, Object> fields = new HashMap<String, Object>();
            fields.put("battery", battery);
            syncOptional(false, "battery", sn, fields);
        }
        // The low-battery event fires only on the downward crossing, and only for device types 0
        // and 2. For example, stored 12 and new 9 posts it, while stored 9 and new 8 does not.
        // This works because device still holds the level read before the update.
        if (device != null && battery <= 10 && device.getBattery() > 10) {
            if (device.getDeviceType() == 0 || device.getDeviceType() == 2) {
                EventBus.getInstance().post(new DeviceStateEvent(sn, 1016, battery));
            }
        }
        // Posted on every call, even for an unknown serial or an unchanged level.
        EventBus.getInstance().post(new MyntEvent(1111, sn, battery));
    }

    public void updateControlEnable(final String sn, boolean isControlEnable) {
        DeviceState device = getDevice(sn);
        // When the flag is unchanged, nothing is written, synced or posted. The cloud field is
        // sent as 1 or 0.
        if (device != null && device.isControlEnable() != isControlEnable) {
            deviceDao.updateControlEnableFlag(sn, isControlEnable);
            Map<String, Object> fields = new HashMap<String, Object>();
            fields.put("is_control_enable", isControlEnable ? 1 : 0);
            syncOptional(false, "is_control_enable", sn, fields);
            EventBus.getInstance().post(new DeviceStateEvent(sn, 1019, isControlEnable));
        }
    }

    /**
     * A lost device that was found: clears its lost state.
     */
    public void markDeviceFound(String sn) {
        setDeviceState(sn, false);
    }

    /**
     * Ordinary updates are not marked important, so fixes with accuracy above 200 are dropped.
     */
    public void updateLocation(final String sn, double latitude, double longitude, float accuracy) {
        saveLocation(sn, latitude, longitude, accuracy, false);
    }

    public void saveLocation(final String sn, double latitude, double longitude, float accuracy, boolean isImportant) {
        // A zero latitude or longitude is treated as no fix and ignored, as is an empty serial.
        if (TextUtils.isEmpty(sn) || latitude == 0 || longitude == 0) {
            return;
        }
        // Accuracy of exactly 200 passes. Important fixes skip the accuracy test entirely.
        if (isImportant || !(accuracy > 200)) {
            // Seconds since the epoch, shared by the local row, the upload and the GPS record.
            long timestamp = System.currentTimeMillis() / 1000;
            // Accuracy is truncated to an int for storage, so 35.8 is stored as 35.
            deviceDao.updateLocationWithAccuracy(sn, latitude, longitude, timestamp, (int) accuracy);
            // The upload is fire-and-forget. Errors are mapped to null so that subscribe() without
            // an error handler does not throw OnErrorNotImplementedException, and the result is
            // ignored.
            cloudApi.uploadLocation(sn, latitude, longitude, timestamp, accuracy)
                    .onErrorReturn(throwable -> null)
                    .subscribe();

            DeviceState device = getDevice(sn);
            // Devices of type 1 also send the same fix, as a one-element list, through a new
            // GpsInfoPresenter.
            if (device != null && device.getDeviceType() == 1) {
                GpsLocation location = new GpsLocation();
                location.deviceSn = sn;
                location.latitude = latitude;
                location.longitude = longitude;
                location.updateTime = timestamp;
                List<GpsLocation> locations = new ArrayList<GpsLocation>();
                locations.add(location);
                GpsInfoPresenter gpsInfoPresenter = new GpsInfoPresenter(getContext());
                gpsInfoPresenter.uploadGpsLocations(locations);
            }
        }
    }

    public void saveMapAddress(Address2 mapAddress) {
        bindingDao.saveAddress(mapAddress);
    }

    public Address2 findMapAt(double latitude, double longitude) {
        return bindingDao.findAddress(latitude, longitude);
    }

    public boolean isInMap(double latitude, double longitude) {
        return bindingDao.hasAddress(latitude, longitude);
    }

    public void updateMac(final String sn, String mac) {
        deviceDao.updateMac(sn, mac);
        Map<String, Object> fields = new HashMap<>();
        // Colons are stripped only for the cloud copy; the local row keeps mac as given. For
        // example, AA:BB:CC syncs as AABBCC.
        fields.put("mac", mac.replace(":", ""));
        syncOptional(false, "mac", sn, fields);
    }

    /**
     * The PIN is stored locally only, with no cloud sync.
     */
    public void updateSecret(String sn, String pin) {
        deviceDao.updatePassword(sn, pin);
    }
}
