/*
 * Reads and clears locally stored records of nearby devices as DeviceParams.
 */
package com.melnovan.mynt.api.feature;

import com.melnovan.mynt.api.model.DeviceParams;

import java.util.List;

public interface LocalStorage {

    List<DeviceParams> queryNearbyDevices();

    void deleteNearbyDevices();

}
