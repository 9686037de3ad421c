/*
 * Controls uploading of nearby devices: an upload on/off switch, a bound location provider, pushed
 * location updates and upload requests by device address.
 */
package com.melnovan.mynt.api.feature;

import android.location.Location;

import com.melnovan.mynt.api.internal.nearby.NearbyUploader;

public interface Nearby {

    boolean isUploadSupport();

    void setUploadSupport(boolean support);

    void bindLocationProvider(ILocationProvider provider);

    void notifyLocationUpdates(Location location);

    void uploadNearbyDevice(String address);

    /**
     * Restates the NearbyUploader.ProviderCallback methods so implementers need only this public
     * type.
     */
    interface ILocationProvider extends NearbyUploader.ProviderCallback {

        @Override
        void onLocationUpdatesNeeded();

        @Override
        void onLocationUpdatesNeedless();
    }
}
