/*
 * Keeps a device's local record in step with the cloud and writes location and setting changes
 * straight into the inherited deviceDao. loadDeviceFromCloud reads the stored device and requests
 * its cloud copy. On the main thread it then saves the returned timestamp, posts a device event on
 * the shared EventBus and, for device type 1 with SIM status 0, starts a SIM lookup through a
 * separate GpsInfoPresenter. Failures of the cloud call are dropped without any callback.
 */
package com.melnovan.mynt.presenter;

import android.content.Context;
import android.util.Log;

import com.melnovan.mynt.cloud.api.DeviceApi;
import com.melnovan.mynt.event.DeviceEvent3;
import com.melnovan.mynt.event.EventBus;
import com.melnovan.mynt.device.DeviceState;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class DevicePresenter extends DeviceBasePresenter {
    private static final String TAG = DevicePresenter.class.getSimpleName();

    private DeviceApi cloudDeviceApi;

    public DevicePresenter(Context context) {
        super(context);
        cloudDeviceApi = new DeviceApi(context);
    }

    /**
     * Returns true only when the DAO reports at least one changed row, so an unknown serial number
     * gives false rather than an exception.
     */
    public boolean updateLocation(String serialNumber, double latitude, double longitude, long updateTime) {
        return deviceDao.updateLocation(serialNumber, latitude, longitude, updateTime) > 0;
    }

    public boolean updateDeviceSetting(final String deviceSn, int version) {
        return deviceDao.updateAuthority(deviceSn, version) > 0;
    }

    public void loadDeviceFromCloud(final String deviceSn) {
        // Only devices already in the local store are refreshed; when getDevice returns null no
        // request is sent and no event is posted.
        final DeviceState device = getDevice(deviceSn);
        if (device != null) {
            cloudDeviceApi.getDevice(device)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<DeviceState>() {

                        @Override
                        public void onCompleted() {
                            // Ignore
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Ignore.
                        }

                        @Override
                        public void onNext(DeviceState cloudDevice) {
                            handleCloudDevice(cloudDevice);
                        }

                        public void handleCloudDevice(DeviceState cloudDevice) {
                            Log.i(TAG, "onNext: update local device.");

                            saveDeviceTimestamp(cloudDevice, cloudDevice.getUpdateTime());

                            // Posted after the save, so a listener that rereads the store on event
                            // 102 finds the new timestamp.
                            EventBus.getInstance().post(new DeviceEvent3(102, deviceSn));

                            if (cloudDevice.getDeviceType() == 1
                                    && cloudDevice.getSimStatus() == 0) {
                                // Runs on a new presenter built here from the context alone, so
                                // the SIM result is stored through that presenter's saveSimInfo
                                // and not reported to any view of this one.
                                new GpsInfoPresenter(getContext()).loadSimInfo(cloudDevice.getSerialNumber());
                            }
                        }
                    });
        }
    }
}
