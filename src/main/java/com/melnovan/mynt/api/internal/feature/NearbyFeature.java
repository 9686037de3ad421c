/*
 * Controls when nearby-device data reaches the NearbyUploader. An explicit upload always goes
 * through and turns support on, while the automatic path and location updates depend on the
 * uploadSupport flag. Once uploadNearbyDevice has run, uploaded stays true, so uploadIfPending
 * does nothing from then on.
 */
package com.melnovan.mynt.api.internal.feature;

import android.location.Location;

import com.melnovan.mynt.api.feature.Nearby;
import com.melnovan.mynt.api.internal.CloudClient;
import com.melnovan.mynt.api.internal.nearby.NearbyUploader;
import com.melnovan.mynt.api.internal.persistence.MyntDatabase;

public class NearbyFeature implements Nearby {


    private boolean uploadSupport = true;
    /**
     * Set only by uploadNearbyDevice; nothing in this class resets it.
     */
    private boolean uploaded = false;
    private NearbyUploader uploader;

    public NearbyFeature(CloudClient cloudClient, MyntDatabase myntDatabase) {
        this.uploader = new NearbyUploader(cloudClient, myntDatabase);
    }

    /**
     * @return 是否支持 Nearby 上传功能
     */
    @Override
    public boolean isUploadSupport() {
        return uploadSupport;
    }

    /**
     * 设置是否支持 Nearby 上传功能
     *
     * @param support 是否支持上传 Nearby 数据
     */
    @Override
    public void setUploadSupport(boolean support) {
        this.uploadSupport = support;
    }

    @Override
    public void uploadNearbyDevice(String sn) {
        // Turning support on here also lets later location updates reach the uploader.
        this.uploadSupport = true;
        this.uploaded = true;
        uploader.onDeviceFound(sn);
    }

    public void uploadIfPending(String sn) {
        // With support on and no explicit upload yet, the SN is forwarded. After
        // uploadNearbyDevice, or with support off, it is dropped.
        if (uploadSupport && !uploaded) {
            uploader.onDeviceFound(sn);
        }
    }

    /**
     * 设置上传 Nearby 数据时的位置信息提供器
     *
     * @param provider 用于查询当前坐标位置，用于上传 Nearby 数据
     */
    @Override
    public void bindLocationProvider(ILocationProvider provider) {
        // The provider is set whatever the value of uploadSupport.
        uploader.setProviderCallback(provider);
    }

    /**
     * 传递当前坐标位置
     *
     * @param location 当前位置
     */
    @Override
    public void notifyLocationUpdates(Location location) {
        if (uploadSupport) {
            uploader.handleLocation(location);
        }
    }

}
