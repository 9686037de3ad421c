package com.melnovan.mynt.api.callback;

import com.melnovan.mynt.api.event.ActionEvent;
import com.melnovan.mynt.api.event.ClickEvent;
import com.melnovan.mynt.api.model.Device;

/**
 * 设备事件的回调，每个回调都具有一个Device参数指明所相应的Device。
 */
public interface EventCallback {

    /**
     * 设备信息发生改变
     *
     * @param device 发生改变的设备
     * @param info   更新后的设备
     */
    void eventInfoChanged(Device device, Device.Info info);

    /**
     * 信号强度发生改变
     *
     * @param device 发生改变的设备
     * @param rssi   信号强度
     */
    void eventRssiChanged(Device device, int rssi);

    /**
     * 电池电量发生改变
     *
     * @param device  发生改变的设备
     * @param battery 电池电量
     */
    void eventBatteryChanged(Device device, int battery);

    /**
     * 响闹状态发生改变
     *
     * @param device 发生改变的设备
     * @param alarm  设备响闹状态，true为正在响闹，false为没有响闹
     */
    void eventAlarmChanged(Device device, boolean alarm);

    /**
     * 设备的Action发生改变
     *
     * @param device 发生改变的设备
     * @param action 设备的新Action
     */
    void eventActionChanged(Device device, Device.Action action);

    /**
     * 检测到触发事件时调用
     *
     * @param device 发生事件的设备
     * @param event  对应的触发事件
     */
    void eventFired(Device device, ActionEvent event);

    /**
     * 检测到触发事件时调用
     *
     * @param device 发生事件的设备
     * @param event  对应的触发事件
     */
    void eventFired(Device device, ClickEvent event);

    /**
     * 电量历史的结果
     *
     * @param device  发生事件的设备
     * @param history 电量历史
     * @param success 请求电量历史是否成功
     */
    void eventHistoryBattery(Device device, int[] history, boolean success);
}
