package com.melnovan.mynt.api.callback;

import com.melnovan.mynt.api.model.Device;

/**
 * 扫描发现设备的回调，每个发现的设备通过foundDevice()传递至UI或上一层
 */
public interface FoundCallback {

    /**
     * 每个找到的Device传递此回调，可能会有多次新旧交替
     *
     * @param device 发现的Device
     * @param isNew  当前返回的Device是否首次被发现或删除后重新出现
     */
    void foundDevice(Device device, boolean isNew);

    /**
     * 设备被移除时调用
     *
     * @param device 需要删除的Device
     */
    void foundDeviceRemoved(Device device);

    /**
     * 扫描搜索过程真正错误时调用
     *
     * @param error 错误码
     */
    void foundFailed(int error);
}
