package com.melnovan.mynt.api.callback;

import com.melnovan.mynt.api.model.Device;

/**
 * 实现配对过程中的回调。
 */
public interface PairCallback {

    /**
     * 将要开始启动Gatt的Connect操作
     *
     * @param device 针对的Device
     */
    void pairConnectStart(Device device);

    /**
     * 启动Gatt的Connect操作
     * 注意status为BLE设备的连接状态值，error为已定义的错误码
     *
     * @param device 针对的Device
     * @param status 连接成功、失败码
     * @param error  定义的内部错误码
     */
    void pairConnectOver(Device device, int status, int error);

    /**
     * 启动Gatt的Disconnect操作
     * 符合预期且没有错误才实现，返回true表示是属于应用层手动调用的情况
     *
     * @param device 针对的Device
     * @param isSafe 是安全且正常的断开连接？
     */
    void pairDisconnect(Device device, boolean isSafe);

    /**
     * 断开连接操作出现未预期的情况或者异常
     *
     * @param device 针对的Device
     * @param status 连接成功、失败码
     * @param error  定义的内部错误码
     */
    void pairDisconnectError(Device device, int status, int error);

    /**
     * 绑定成功，将继续发现Gatt的Service和Characteristic
     *
     * @param device 针对的Device
     */
    void pairBindOver(Device device);

    /**
     * 发现Gatt的Service和Characteristic结束，返回结果
     *
     * @param device 针对的Device
     * @param isDone 是否检测到设备需要的Service和Characteristic
     */
    void pairServicesDiscovered(Device device, boolean isDone);

    /**
     * 发现Gatt的Service和Characteristic超时
     *
     * @param device 针对的Device
     */
    void pairServicesDiscoverTimeout(Device device);
}
