/*
 * Records where nearby devices, identified by serial, were seen and uploads those records to the
 * cloud. onDeviceFound either stores the device against a fix at most five seconds old, or queues
 * the serial and asks for location updates. handleLocation then stores every queued serial against
 * the new fix, uploads once if any record changed, and stops updates. A record in the
 * NearbyDeviceTable is rewritten only when it is new, older than 300 seconds, or more than 50
 * meters from its stored point. The uploading flag lets one cloud upload run at a time.
 */
package com.melnovan.mynt.api.internal.nearby;

import android.location.Location;
import android.util.Log;

import com.melnovan.internal.cloud.CloudCallback;
import com.melnovan.map.CoordinateTransform;
import com.melnovan.map.model.GeoPoint;
import com.melnovan.mynt.api.internal.CloudClient;
import com.melnovan.mynt.api.internal.DebugFlags;
import com.melnovan.mynt.api.internal.location.LocationCallback;
import com.melnovan.mynt.api.internal.location.LocationProvider;
import com.melnovan.mynt.api.internal.persistence.MyntDatabase;
import com.melnovan.mynt.api.internal.persistence.NearbyDeviceTable;
import com.melnovan.mynt.api.model.DeviceParams;
import com.melnovan.mynt.api.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class NearbyUploader implements LocationCallback {

    public interface ProviderCallback {

        void onLocationUpdatesNeeded();

        void onLocationUpdatesNeedless();
    }

    /**
     * Seconds; staleness and the upload filter both compare it with the current epoch seconds
     * minus a record's getDuration() value.
     */
    private static final long UPLOAD_INTERVAL_SECONDS = 300;
    private static final int MAX_DISTANCE_METERS = 50;

    static final String TAG = "NearbyUploader";
    static final boolean DEBUG = DebugFlags.DEBUG;

    /**
     * A fix younger than this (5000 ms) is reused by onDeviceFound instead of requesting a new
     * one.
     */
    private static final long RECENT_WINDOW_MS = 1000 * 5;

    private CloudClient cloudClient;

    private NearbyDeviceTable store;

    private LocationProvider locationProvider;
    /**
     * Serials waiting for a fix; guarded by synchronized(this) because onDeviceFound adds to it
     * and handleLocation drains it.
     */
    private ArrayList<String> pendingDevices;
    private long lastUpdateTime;
    private Location lastLocation;

    /**
     * True while a cloud upload is in flight; both upload callbacks clear it, and
     * uploadPendingDevices checks it first.
     */
    private boolean uploading;

    /**
     * When set, this host starts and stops location updates instead of the internal
     * LocationProvider.
     */
    private ProviderCallback providerCallback;

    public NearbyUploader(CloudClient cloudClient, MyntDatabase database) {
        this.cloudClient = cloudClient;

        store = database.initHelper();

        pendingDevices = new ArrayList<>();
        locationProvider = new LocationProvider(cloudClient.getContext(), this);
    }

    public void setProviderCallback(ProviderCallback providerCallback) {
        this.providerCallback = providerCallback;
    }

    /**
     * Public, so a host using ProviderCallback can pass fixes in directly; that path skips the
     * coordinate conversion done in onLocationRequest.
     */
    public void handleLocation(Location location) {
        if (isValidLocation(location)) {
            lastLocation = location;
            lastUpdateTime = System.currentTimeMillis();

            // 是否需要上传服务器
            boolean needsUpload = false;

            synchronized (this) {
                for (String sn : pendingDevices) {
                    // storeDevice comes first so it runs for every serial; with needsUpload first,
                    // || would skip it once one device needed upload.
                    needsUpload = storeDevice(sn, location) || needsUpload;
                }
                pendingDevices.clear();
            }

            if (needsUpload) {
                uploadPendingDevices();
            }

            // Updates stop after any valid fix, even if no serial was queued.
            stopLocationUpdates();
        }
    }

    public void onDeviceFound(String sn) {
        // Three outcomes: a fix from the last 5 s is used at once; otherwise, with location
        // permission, the serial is queued only if its record is missing or stale; otherwise the
        // sighting is dropped.
        if (isRecentLocation()) {
            if (storeDevice(sn, lastLocation)) {
                uploadPendingDevices();
            }
        } else if (locationProvider.hasLocationPermission()) {
            if (isStale(findDevice(sn))) {
                synchronized (this) {
                    pendingDevices.add(sn);
                }
                requestLocationUpdates();
            }
        }
    }

    /**
     * Returns true when the record changed and should be uploaded. Latitude goes into weight,
     * longitude into scale and accuracy into ratio. A new serial is inserted; a known one goes to
     * markFound only if stale or moved over 50 m, else nothing is written.
     */
    private boolean storeDevice(String sn, Location location) {
        boolean shouldUpload = false;

        DeviceParams deviceParams = new DeviceParams();
        deviceParams.setLabel(sn);
        deviceParams.setWeight(location.getLatitude());
        deviceParams.setScale(location.getLongitude());
        deviceParams.setRatio(location.getAccuracy());

        DeviceParams oldParams = findDevice(sn);
        if (oldParams == null) {
            shouldUpload = true;
            store.insert(deviceParams);
        } else if (isStale(oldParams) || isFarFrom(oldParams, location)) {
            shouldUpload = true;
            store.markFound(deviceParams);
        }

        return shouldUpload;
    }

    private boolean isValidLocation(Location location) {
        // A coordinate of exactly 0 on either axis counts as no fix.
        return location != null && location.getLatitude() != 0 && location.getLongitude() != 0;
    }

    private boolean isRecentLocation() {
        return isValidLocation(lastLocation)
                && System.currentTimeMillis() - lastUpdateTime <= RECENT_WINDOW_MS;
    }

    public DeviceParams findDevice(String sn) {
        return store.findBySn(sn);
    }

    private boolean isStale(DeviceParams params) {
        if (params == null) {
            return true;
        }

        long now = System.currentTimeMillis() / 1000;
        // Example: a record value 400 s before now gives 400 > 300, so the record is stale; a null
        // record is always stale, so unknown devices get queued.
        return now - params.getDuration() > UPLOAD_INTERVAL_SECONDS;
    }

    private boolean isFarFrom(DeviceParams params, Location location) {
        if (params == null) {
            return true;
        }

        double distance = Utils.distanceMeters(
                params.getWeight(), params.getScale(),
                location.getLatitude(), location.getLongitude());

        // Example: a stored point 60 m from the new fix exceeds 50 and triggers a rewrite; 40 m
        // does not.
        return distance > MAX_DISTANCE_METERS;
    }

    private void requestLocationUpdates() {
        if (providerCallback != null) {
            providerCallback.onLocationUpdatesNeeded();
        } else {
            locationProvider.start();
        }
    }

    private void stopLocationUpdates() {
        if (providerCallback != null) {
            providerCallback.onLocationUpdatesNeedless();
        } else {
            locationProvider.stop();
        }
    }

    /**
     * Converts the fix with CoordinateTransform.wgs84ToGcj02 and writes the result back into the
     * same Location object before handling it.
     */
    @Override
    public void onLocationRequest(Location location) {
        // 转换坐标
        GeoPoint p = CoordinateTransform.wgs84ToGcj02(new GeoPoint(location.getLatitude(), location.getLongitude()));
        location.setLatitude(p.latitude);
        location.setLongitude(p.longitude);

        handleLocation(location);
    }

    /**
     * Neither event acts; queued serials stay in pendingDevices until a valid fix reaches
     * handleLocation.
     */
    @Override
    public void onLocationDisabled() {
    }

    @Override
    public void onLocationTimeout() {
    }

    /**
     * Skipped while an upload runs or with no network; otherwise it sends every row from
     * store.findPending() whose record is at least 300 s old.
     */
    private void uploadPendingDevices() {
        if (uploading) {
            return;
        }

        if (!Utils.isNetworkConnected(cloudClient.getContext())) {
            return;
        }

        if (DEBUG) Log.i(TAG, "upload nearby devices start");

        final List<DeviceParams> devices = store.findPending();

        // Skip devices whose record is younger than the upload interval
        Iterator<DeviceParams> it = devices.iterator();
        long now = System.currentTimeMillis() / 1000;
        while (it.hasNext()) {
            DeviceParams params = it.next();
            // Example: with now at 10000, a record value of 9800 (200 s) is removed and 9700
            // (exactly 300 s) is kept.
            if (now - params.getDuration() < UPLOAD_INTERVAL_SECONDS) {
                it.remove();
            }
        }

        if (devices.size() == 0) {
            uploading = false;

            return;
        }

        uploading = true;
        // The callback holds the filtered list, so only those devices are marked uploaded on
        // success; on error nothing is marked.
        cloudClient.upload(devices, new CloudCallback() {
            @Override
            public void onCloudSuccess(Object object) {
                onUploadComplete((JSONObject) object);
            }

            @Override
            public void onCloudError(int errorCode, String errorMessage) {
                uploading = false;

                if (DEBUG) Log.i(TAG, "upload error: " + errorCode);
            }

            void onUploadComplete(JSONObject data) {
                for (DeviceParams params : devices) {
                    if (DEBUG) Log.i(TAG, "update upload complete: " + params.getLabel());
                    store.markUploaded(params);
                }

                uploading = false;

                if (DEBUG) Log.i(TAG, "upload complete: " + data.optString("msg"));
            }
        });
    }
}
