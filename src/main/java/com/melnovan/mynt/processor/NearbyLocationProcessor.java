/*
 * Keeps the phone's most recent location and uses it to record where devices were when they went
 * offline. It subscribes to device state events: type 1001 uploads the device to the Nearby
 * feature, and type 1003 for a known device that is offline requests its location. A request uses
 * the cached fix if it is no older than LOCATION_VALID_MS; otherwise the device is queued and
 * locating starts. When a fix arrives, queued devices are reverse-geocoded and saved, and the fix
 * is forwarded to Nearby. setNearbyApi must be called before the first fix arrives, because
 * onLocationRequest dereferences nearbyApi without a null check.
 */
package com.melnovan.mynt.processor;

import android.location.Location;

import com.melnovan.map.AddressLookupTask;
import com.melnovan.map.LocationUtil;
import com.melnovan.map.model.Address2;
import com.melnovan.map.model.GeoPoint;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.api.MyntManager;
import com.melnovan.mynt.api.feature.Nearby;
import com.melnovan.mynt.event.DeviceStateEvent;
import com.melnovan.mynt.event.EventBus;
import com.melnovan.mynt.manager.DeviceRegistry;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.presenter.DeviceDataPresenter;

import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NearbyLocationProcessor implements LocationUtil.LocationCallback {
    /**
     * A fix stays usable for 5000 ms. Example: with a fix at t=10000, a request at 14000 gives
     * 4000 ≤ 5000, so it is fresh; a request at 16000 gives 6000, so it is stale.
     */
    private static final long LOCATION_VALID_MS = 5 * 1000;
    private static final int DEFAULT_MODE = 1;

    private LocationUtil locationUtil;
    private DeviceDataPresenter locationPresenter;
    private DeviceRegistry deviceManager;
    private MyntManager nearbyApi;
    private Location lastLocation;
    private long lastLocationTime;
    /**
     * Devices waiting for the next fix. The list is emptied after each fix, and a device requested
     * twice before a fix is queued twice.
     */
    private ArrayList<DeviceState> pendingDevices;

    public NearbyLocationProcessor(DeviceRegistry deviceManager) {
        this.deviceManager = deviceManager;
        locationPresenter = new DeviceDataPresenter(MyntApplication.getInstance());
        locationUtil = new LocationUtil(MyntApplication.getInstance(), this);
        pendingDevices = new ArrayList<>();
    }

    public void setNearbyApi(MyntManager nearbyApi) {
        this.nearbyApi = nearbyApi;
        // Nearby drives locating through this provider. A request for updates starts locating, but
        // the "needless" callback does nothing, so locating is not stopped from here.
        this.nearbyApi.getNearby().bindLocationProvider(new Nearby.ILocationProvider() {
            @Override
            public void onLocationUpdatesNeeded() {
                locationUtil.startLocating();
            }

            @Override
            public void onLocationUpdatesNeedless() {
            }
        });
    }

    public void subscribeDeviceEvents() {
        EventBus.getInstance().toObservable(DeviceStateEvent.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    // The device is looked up before switching, so both cases ignore serial
                    // numbers that the registry does not know.
                    DeviceState device = deviceManager.getDevice(event.sn);
                    switch (event.type) {
                        case 1001:
                            if (nearbyApi != null && device != null) {
                                nearbyApi.getNearby().uploadNearbyDevice(event.sn);
                            }
                            break;
                        case 1003:
                            // Only offline devices get a location request; an online device with
                            // event 1003 is skipped.
                            if (device != null && !device.online) {
                                requestDeviceLocation(device);
                            }
                            break;
                        default:
                            break;
                    }

                });
    }

    /**
     * Uploads the cached fix immediately when it is fresh. Otherwise it defers the device until
     * onLocationRequest runs, and starts locating again even if a request is already in progress.
     */
    public void requestDeviceLocation(DeviceState device) {
        if (isLocationFresh()) {
            uploadDeviceLocation(device);
        } else {
            pendingDevices.add(device);
            locationUtil.startLocating();
        }
    }

    /**
     * Does nothing when no fix has ever arrived. Otherwise it saves the coordinates and accuracy
     * through the presenter and posts a type 1015 event with the latitude and longitude, so other
     * subscribers learn the device's location.
     */
    private void uploadDeviceLocation(DeviceState device) {
        if (lastLocation != null) {
            locationPresenter.saveLocation(device.getSerialNumber(),
                    lastLocation.getLatitude(), lastLocation.getLongitude(),
                    lastLocation.getAccuracy(), true);
            EventBus.getInstance().post(new DeviceStateEvent(device.getSerialNumber(), 1015,
                    lastLocation.getLatitude(), lastLocation.getLongitude()));
        }
    }

    private boolean isLocationFresh() {
        // A null lastLocation always counts as stale, which forces a new locating request.
        return lastLocation != null && (System.currentTimeMillis() - lastLocationTime <= LOCATION_VALID_MS);
    }

    @Override
    public void onLocationRequest(Location location) {
        // The time recorded is the arrival time, not the Location's own timestamp, so freshness is
        // measured from when the callback ran.
        lastLocation = location;
        lastLocationTime = System.currentTimeMillis();
        for (DeviceState device : pendingDevices) {
            // Queued devices that the presenter no longer knows are skipped, so no location is
            // saved for them.
            if (locationPresenter.getDevice(device.getSerialNumber()) == null) continue;
            reverseGeocodeLocation(device.getSerialNumber(), location);
            uploadDeviceLocation(device);
        }
        // Clearing after the loop means each queued device is handled once per fix.
        pendingDevices.clear();
        // Every fix is passed on to Nearby, including when no devices were queued.
        nearbyApi.getNearby().notifyLocationUpdates(location);
    }

    @Override
    public void onLocationTimeout() {
    }

    @Override
    public void onLocationDisabled() {
    }

    /**
     * A lookup runs only when the presenter reports that the point is not already in its map data.
     * The lookup is asynchronous, and its result is saved on completion only when it is non-null,
     * so a failed lookup stores nothing.
     */
    private void reverseGeocodeLocation(String deviceSn, Location location) {
        if (!locationPresenter.isInMap(location.getLatitude(), location.getLongitude())) {
            new AddressLookupTask(MyntApplication.getInstance()) {
                @Override
                protected void onPostExecute(Address2 result) {
                    super.onPostExecute(result);

                    if (result != null) {
                        locationPresenter.saveMapAddress(result);
                    }
                }
            }.execute(new GeoPoint(location.getLatitude(), location.getLongitude()));
        }
    }

}
