/*
 * Local storage view of nearby devices. Both operations act on the NearbyDeviceTable obtained from
 * the database helper at construction.
 */
package com.melnovan.mynt.api.internal.feature;

import com.melnovan.mynt.api.feature.LocalStorage;
import com.melnovan.mynt.api.internal.persistence.MyntDatabase;
import com.melnovan.mynt.api.internal.persistence.NearbyDeviceTable;
import com.melnovan.mynt.api.model.DeviceParams;

import java.util.List;

public class LocalStorageFeature implements LocalStorage {

    private NearbyDeviceTable nearbyDeviceTable;

    public LocalStorageFeature(MyntDatabase helper) {
        // initHelper is called once, and every later query and delete uses the table it returned.
        this.nearbyDeviceTable = helper.initHelper();
    }

    @Override
    public List<DeviceParams> queryNearbyDevices() {
        return nearbyDeviceTable.listAll();
    }

    @Override
    public void deleteNearbyDevices() {
        // Clears the stored rows, which changes what queryNearbyDevices returns next.
        nearbyDeviceTable.deleteAll();
    }

}
