package com.melnovan.mynt.api.internal.feature;

import android.support.annotation.Nullable;

import com.melnovan.mynt.api.internal.cmd.callback.CmdCallBack;
import com.melnovan.mynt.api.internal.cmd.callback.LocateIntervalCallBack;
import com.melnovan.mynt.api.internal.cmd.callback.StringPairCallBack;
import com.melnovan.mynt.api.mode.ControlMode;
import com.melnovan.mynt.api.model.Device;
import com.melnovan.mynt.api.oad.OADUpdater;

/**
 * Device operations, nearly all in pairs: one overload takes the Device, the other its BLE SN,
 * with the same meaning. Deprecated members sit beside their replacements: sendOADFile and
 * writeOadFile, checkOADService and checkOadService, alarmDelay and writeAlarmDelay, alarmNum and
 * writeAlarmNum, requestRssi and readRssi, requestBattery and readBattery. New callers should use
 * the replacement. Only some operations take a CmdCallBack or a typed callback. The rest return
 * void, so their result does not come back through this interface. The connect, disconnect and
 * check*Service members return boolean instead. Changing a signature here means changing both
 * overloads and every implementation together.
 */
public interface Api {

    /**
     * 开始搜索
     */
    void startSearch();

    /**
     * 停止搜索
     */
    void stopSearch();

    /**
     * 返回针对 BLE SN 的设备实例
     * @param sn 设备的 BLE SN
     * @return 基于 SN 查找到的设备实例
     */
    Device findDevice(String sn);

    /**
     * 读取指定设备的静态信息
     *
     * @param device MYNT 设备
     */
    void readDeviceInfo(Device device);

    /**
     * 读取指定设备的静态信息
     *
     * @see #readDeviceInfo(Device)
     * @param sn MYNT 设备的 BLE SN
     */
    void readDeviceInfo(String sn);

    /**
     * 读取指定设备的控制配置
     *
     * @param device MYNT 设备
     */
    void readControlConfig(Device device);

    /**
     * 读取指定设备的控制配置
     *
     * @see #readControlConfig(Device)
     * @param sn MYNT 设备的 BLE SN
     */
    void readControlConfig(String sn);

    /**
     * 写入指定设备的控制配置项
     *
     * @param device MYNT 设备
     * @param action 待写入的配置项
     */
    void writeControlConfig(Device device, Device.Action action);

    /**
     * 写入指定设备的控制配置项
     *
     * @param sn     MYNT 设备的 BLE SN
     * @param action 待写入的配置项
     */
    void writeControlConfig(String sn, Device.Action action);

    /**
     * 写入指定设备的控制模式
     *
     * @param device MYNT 设备
     * @param mode   控制方式
     */
    void writeControlMode(Device device, ControlMode mode);

    /**
     * 写入指定设备的控制模式
     *
     * @param sn   MYNT 设备的 BLE SN
     * @param mode 控制方式
     */
    void writeControlMode(String sn, ControlMode mode);

    /**
     * 写入指定设备的用户信息
     *
     * @param device   MYNT 设备
     * @param userInfo 用户信息字符串
     * @param cb       操作结果回调
     * @see CmdCallBack
     */
    void writeUserInfo(Device device, String userInfo, CmdCallBack cb);

    /**
     * 写入指定设备的用户信息
     *
     * @param sn       MYNT 设备的 BLE SN
     * @param userInfo 用户信息字符串
     * @param cb       操作结果回调
     * @see CmdCallBack
     */
    void writeUserInfo(String sn, String userInfo, CmdCallBack cb);

    /**
     * 写入指定设备的 ALARM Ring
     *
     * @param device   MYNT 设备
     * @param sequence 二维 ring 序列
     * @see CmdCallBack
     */
    void writeRingtone(Device device, int[][] sequence, CmdCallBack cb);

    /**
     * 写入指定设备的 ALARM Ring
     *
     * @param sn       MYNT 设备的 BLE SN
     * @param sequence 二维 ring 序列
     * @see CmdCallBack
     */
    void writeRingtone(String sn, int[][] sequence, CmdCallBack cb);

    /**
     * 写入指定设备的 APN
     *
     * @param device MYNT 设备
     * @param apn    APN 字符串
     * @param cb     操作结果回调
     * @see CmdCallBack
     */
    void writeSimApn(Device device, String apn, CmdCallBack cb);

    /**
     * 写入指定设备的 APN
     *
     * @param sn  MYNT 设备的 BLE SN
     * @param apn APN 字符串
     * @param cb  操作结果回调
     * @see CmdCallBack
     */
    void writeSimApn(String sn, String apn, CmdCallBack cb);

    /**
     * 写入指定设备的运动检测灵敏度
     *
     * @param device MYNT 设备
     * @param open   灵敏度
     * @param cb     操作结果回调
     * @see CmdCallBack
     */
    void writeMotionDetectSensitivity(Device device, int open, CmdCallBack cb);

    /**
     * 写入指定设备的运动检测灵敏度
     *
     * @param sn   MYNT 设备的 BLE SN
     * @param open 灵敏度
     * @param cb   操作结果回调
     * @see CmdCallBack
     */
    void writeMotionDetectSensitivity(String sn, int open, CmdCallBack cb);

    /**
     * 同步 MYNT 设备系统时间
     *
     * @param device   MYNT 设备
     * @param sysTime  系统时间
     * @param callback 操作结果回调
     * @see CmdCallBack
     */
    void syncTime(Device device, long sysTime, CmdCallBack callback);

    /**
     * 同步 MYNT 设备系统时间
     *
     * @param sn       MYNT 设备的 BLE SN
     * @param sysTime  系统时间
     * @param callback 操作结果回调
     * @see CmdCallBack
     */
    void syncTime(String sn, long sysTime, CmdCallBack callback);

    /**
     * 写入指定设备的一般控制模式
     *
     * @param sn   MYNT 设备的BLE SN
     * @param mode 控制方式
     */
    @Deprecated
    void sendControlMode(String sn, ControlMode mode);

    /**
     * 写入指定设备的一般控制模式
     *
     * @param device MYNT 设备
     * @param mode   控制方式
     */
    @Deprecated
    void sendControlMode(Device device, ControlMode mode);

    /**
     * 写入指定设备的自定义控制模式
     *
     * @param sn MYNT 设备的 BLE SN
     * @see #setCustomControlMode(Device)
     */
    @Deprecated
    void sendControlCustomAction(String sn, Device.Action action);

    /**
     * 写入指定设备的自定义控制模式
     *
     * @param device MYNT 设备
     * @see #setCustomControlMode(Device)
     */
    @Deprecated
    void sendControlCustomAction(Device device, Device.Action action);

    /**
     * 写入指定设备的自定义控制模式
     *
     * @param sn MYNT 设备的 BLE SN
     * @see #setCustomControlMode(Device)
     */
    @Deprecated
    void sendControlCustomClicks(String sn);

    /**
     * 写入指定设备的自定义控制模式
     *
     * @param device MYNT 设备
     * @see #setCustomControlMode(Device)
     */
    @Deprecated
    void sendControlCustomClicks(Device device);

    /**
     * 启动 HID (服务)
     *
     * @param sn MYNT 设备的 BLE SN
     * @see #setCustomControlMode(Device)
     */
    void setupConnectHID(String sn);

    /**
     * 启动 HID (服务)
     *
     * @param device MYNT 设备
     * @see #setCustomControlMode(Device)
     */
    void setupConnectHID(Device device);

    /**
     * 启动 BLE 数据传输 (服务)
     *
     * @param sn MYNT 设备的 BLE SN
     */
    void setupConnectBLE(String sn);

    /**
     * 启动 BLE 数据传输 (服务)
     *
     * @param device MYNT 设备
     */
    void setupConnectBLE(Device device);

    /**
     * 进入 "控制" 模式
     *
     * @param sn MYNT 设备的 BLE SN
     * @see #setupConnectBLE(String)
     * @see #setupConnectHID(String)
     */
    void setCustomControlMode(String sn);

    /**
     * 进入 "控制" 模式
     *
     * @param device MYNT 设备
     * @see #setupConnectBLE(Device)
     * @see #setupConnectHID(Device)
     */
    void setCustomControlMode(Device device);

    /**
     * 请求指定设备读取 RSSI
     *
     * @param sn MYNT 设备的 BLE SN
     */
    void readRssi(String sn);

    /**
     * 请求指定设备读取 RSSI
     *
     * @param device MYNT 设备
     */
    void readRssi(Device device);

    /**
     * 请求指定设备读取 电池电量信息
     *
     * @param sn MYNT 设备的 BLE SN
     */
    void readBattery(String sn);

    /**
     * 请求指定设备读取 电池电量信息
     *
     * @param device MYNT 设备
     */
    void readBattery(Device device);

    /**
     * 断开并清理与指定设备的连接
     *
     * @param sn MYNT 设备的 BLE SN
     * @see #disconnect(String sn, boolean reconnect)
     */
    boolean disconnect(String sn);

    /**
     * 断开并清理与指定设备的连接
     *
     * @param sn        MYNT 设备的 BLE SN
     * @param reconnect 是否启动回连这台设备，设为 {@code true} 将启动回连这台设备
     * @see #disconnect(Device, boolean)
     */
    boolean disconnect(String sn, boolean reconnect);

    /**
     * 断开并清理与指定设备的连接
     *
     * @param device    MYNT 设备
     * @param reconnect 是否启动回连这台设备，设为 {@code true} 将启动回连这台设备
     * @see #disconnect(String, boolean)
     */
    boolean disconnect(Device device, boolean reconnect);

    /**
     * 与指定设备建立连接
     *
     * @param sn MYNT 设备的 BLE SN
     */
    boolean connect(String sn);

    /**
     * 与指定设备建立连接
     *
     * @param device MYNT 设备
     */
    boolean connect(Device device);

    /**
     * 检查电池服务存在，包括以下特征：
     * <ul>
     * <li>{@code BATTERY_CHAR_VALUE}</li>
     * </ul>
     *
     * @param sn MYNT 设备的 BLE SN
     */
    boolean checkBatteryService(String sn);

    /**
     * 检查电池服务存在，包括以下特征：
     * <ul>
     * <li>{@code BATTERY_CHAR_VALUE}</li>
     * </ul>
     *
     * @param device MYNT 设备
     */
    boolean checkBatteryService(Device device);

    /**
     * 检查设备信息服务存在，包括以下特征：
     * <ul>
     * <li>{@code INFO_CHAR_FIRMWARE_VERSION}</li>
     * <li>{@code INFO_CHAR_SOFTWARE_VERSION}</li>
     * <li>{@code INFO_CHAR_HARDWARE_VERSION}</li>
     * </ul>
     *
     * @param sn MYNT 设备的 BLE SN
     */
    boolean checkInfoService(String sn);

    /**
     * 检查设备信息服务存在，包括以下特征：
     * <ul>
     * <li>{@code INFO_CHAR_FIRMWARE_VERSION}</li>
     * <li>{@code INFO_CHAR_SOFTWARE_VERSION}</li>
     * <li>{@code INFO_CHAR_HARDWARE_VERSION}</li>
     * </ul>
     *
     * @param device MYNT 设备
     */
    boolean checkInfoService(Device device);

    /**
     * 检查登录/认证服务存在，包括以下特征：
     * <ul>
     * <li>{@code PAIR_CHAR_KEY_REQ}</li>
     * <li>{@code PAIR_CHAR_KEY}</li>
     * <li>{@code PAIR_CHAR_RET}</li>
     * </ul>
     *
     * @param sn MYNT 设备的 BLE SN
     */
    @Deprecated
    boolean checkPairService(String sn);

    /**
     * 检查登录/认证服务存在，包括以下特征：
     * <ul>
     * <li>{@code PAIR_CHAR_KEY_REQ}</li>
     * <li>{@code PAIR_CHAR_KEY}</li>
     * <li>{@code PAIR_CHAR_RET}</li>
     * </ul>
     *
     * @param device MYNT 设备
     */
    @Deprecated
    boolean checkPairService(Device device);

    /**
     * 检查 HID 服务存在，包括以下特征：
     * <ul>
     * <li>{@code HID_CHAR_MODE}</li>
     * <li>{@code HID_CHAR_CUSTOM}</li>
     * </ul>
     *
     * @param sn MYNT 设备的 BLE SN
     */
    boolean checkHidService(String sn);

    /**
     * 检查 HID 服务存在，包括以下特征：
     * <ul>
     * <li>{@code HID_CHAR_MODE}</li>
     * <li>{@code HID_CHAR_CUSTOM}</li>
     * </ul>
     *
     * @param device MYNT 设备
     */
    boolean checkHidService(Device device);

    /**
     * 检查 告警 服务存在，包括以下特征：
     * <ul>
     * <li>{@code ALARM_CHAR_ALWAYS}</li>
     * <li>{@code ALARM_CHAR_NUMBER}</li>
     * <li>{@code ALARM_CHAR_SETTING}</li>
     * <li>{@code ALARM_CHAR_DELAY}</li>
     * </ul>
     *
     * @param sn MYNT 设备的 BLE SN
     */
    boolean checkAlarmService(String sn);

    /**
     * 检查 告警 服务存在，包括以下特征：
     * <ul>
     * <li>{@code ALARM_CHAR_ALWAYS}</li>
     * <li>{@code ALARM_CHAR_NUMBER}</li>
     * <li>{@code ALARM_CHAR_SETTING}</li>
     * <li>{@code ALARM_CHAR_DELAY}</li>
     * </ul>
     *
     * @param device MYNT 设备
     */
    boolean checkAlarmService(Device device);

    /**
     * 检查 事件回调 服务存在，包括以下特征：
     * <ul>
     * <li>{@code CLICK_CHAR_EVENT}</li>
     * </ul>
     *
     * @param sn MYNT 设备的 BLE SN
     */
    @Deprecated
    boolean checkClickService(String sn);

    /**
     * 检查 事件回调 服务存在，包括以下特征：
     * <ul>
     * <li>{@code CLICK_CHAR_EVENT}</li>
     * </ul>
     *
     * @param device MYNT 设备
     */
    @Deprecated
    boolean checkClickService(Device device);

    /**
     * 检查 OAD 服务
     *
     * @param sn MYNT 设备的 BLE SN
     */
    @Deprecated
    void checkOADService(String sn);

    /**
     * 检查 OAD 服务
     *
     * @param device MYNT 设备
     */
    @Deprecated
    void checkOADService(Device device);

    /**
     * 检查 OAD 服务存在
     *
     * @param sn MYNT 设备的 BLE SN
     */
    boolean checkOadService(String sn);

    /**
     * 检查 OAD 服务存在
     *
     * @param device MYNT 设备
     */
    boolean checkOadService(Device device);

    /**
     * 对指定设备写入 固件镜像文件
     *
     * @param sn       MYNT 设备的 BLE SN
     * @param filePath 文件路径
     * @param batch    批量模式
     * @param callback 操作结果回调
     * @see OADUpdater.Callback
     */
    @Deprecated
    void sendOADFile(String sn, String filePath, boolean batch, OADUpdater.Callback callback);

    /**
     * 对指定设备写入 固件镜像文件
     *
     * @param device   MYNT 设备
     * @param filePath 文件路径
     * @param batch    批量模式
     * @param callback 操作结果回调
     * @see OADUpdater.Callback
     */
    @Deprecated
    void sendOADFile(Device device, String filePath, boolean batch, OADUpdater.Callback callback);

    /**
     * 对指定设备写入 固件镜像文件
     *
     * @param sn       MYNT 设备的 BLE SN
     * @param filePath 文件路径
     * @param batch    批量模式
     * @param callback 操作结果回调
     * @see OADUpdater.Callback
     */
    void writeOadFile(String sn, String filePath, boolean batch, OADUpdater.Callback callback);

    /**
     * 对指定设备写入 固件镜像文件
     *
     * @param device   MYNT 设备
     * @param filePath 文件路径
     * @param batch    批量模式
     * @param callback 操作结果回调
     * @see OADUpdater.Callback
     */
    void writeOadFile(Device device, String filePath, boolean batch, OADUpdater.Callback callback);

    /**
     * 对指定设备写入 报警器超时时间
     *
     * @param sn    MYNT 设备的 BLE SN
     * @param delay 超时时间
     */
    @Deprecated
    void alarmDelay(String sn, int delay);

    /**
     * 对指定设备写入 报警器超时时间
     *
     * @param device MYNT 设备
     * @param delay  超时时间
     */
    @Deprecated
    void alarmDelay(Device device, int delay);

    /**
     * 对指定设备写入 报警器超时时间
     *
     * @param sn    MYNT 设备的 BLE SN
     * @param delay 超时时间
     */
    void writeAlarmDelay(String sn, int delay);

    /**
     * 对指定设备写入 报警器超时时间
     *
     * @param device MYNT 设备
     * @param delay  超时时间
     */
    void writeAlarmDelay(Device device, int delay);

    /**
     * 对指定设备写入 报警器次数
     *
     * @param sn  MYNT 设备的 BLE SN
     * @param num 报警次数
     */
    @Deprecated
    void alarmNum(String sn, int num);

    /**
     * 对指定设备写入 报警器次数
     *
     * @param device MYNT 设备
     * @param num    报警次数
     */
    @Deprecated
    void alarmNum(Device device, int num);

    /**
     * 对指定设备写入 报警器次数
     *
     * @param sn  MYNT 设备的 BLE SN
     * @param num 报警次数
     */
    void writeAlarmNum(String sn, int num);

    /**
     * 对指定设备写入 报警器次数
     *
     * @param device MYNT 设备
     * @param num    报警次数
     */
    void writeAlarmNum(Device device, int num);

    /**
     * 立马为指定设备请求 RSSI 值
     *
     * @param sn MYNT 设备的 BLE SN
     * @see #readRssi(String)
     */
    @Deprecated
    void requestRssi(String sn);

    /**
     * 立马为指定设备请求 RSSI 值
     *
     * @param device MYNT 设备
     * @see #readRssi(Device)
     */
    @Deprecated
    void requestRssi(Device device);

    /**
     * 立马为指定设备请求 电池电量信息
     *
     * @param sn MYNT 设备的 BLE SN
     * @see #readBattery(String)
     */
    @Deprecated
    void requestBattery(String sn);

    /**
     * 立马为指定设备请求 电池电量信息
     *
     * @param device MYNT 设备
     * @see #readBattery(Device)
     */
    @Deprecated
    void requestBattery(Device device);

    /**
     * 立马为指定设备请求 INFO 值
     *
     * @param sn MYNT 设备的 BLE SN
     * @see #requestInfo(Device)
     */
    @Deprecated
    void requestInfo(String sn);

    /**
     * 立马为指定设备请求 INFO 值
     *
     * @param device MYNT 设备
     * @see #requestInfo(String)
     */
    @Deprecated
    void requestInfo(Device device);

    /**
     * Deprecated and without Javadoc; unlike the members above, no replacement is named for it.
     */
    @Deprecated
    void requestControlCustomAction(String sn);

    @Deprecated
    void requestControlCustomAction(Device device);

    /**
     * Differs from checkHidService only in letter case and returns void instead of boolean. Both
     * names exist side by side, so match the case exactly when calling or overriding.
     */
    @Deprecated
    void checkHIDService(Device device);

    @Deprecated
    void checkHIDService(String sn);

    /**
     * Result comes back through cb, so callers learn the outcome through onSuccess, onError or
     * onTimeOut rather than a return value.
     */
    void shutdown(String sn, CmdCallBack cb);

    void shutdown(Device device, CmdCallBack cb);

    /**
     * Like shutdown, this reports only through cb; the method itself returns nothing.
     */
    void detectNetwork(String sn, CmdCallBack cb);

    void detectNetwork(Device device, CmdCallBack cb);

    /**
     * No unit or range is stated for value. readLocateInterval hands the stored value back as a
     * plain int through LocateIntervalCallBack.onValue.
     */
    void writeLocateInterval(String sn, int value, CmdCallBack cb);

    void writeLocateInterval(Device device, int value, CmdCallBack cb);

    /**
     * Takes LocateIntervalCallBack rather than plain CmdCallBack, because the read value is
     * delivered through onValue in addition to the outcome hooks.
     */
    void readLocateInterval(String sn, LocateIntervalCallBack cb);

    void readLocateInterval(Device device, LocateIntervalCallBack cb);

    /**
     * Neither alarmLong nor alarm takes a callback; open is the on or off switch, and no result
     * reaches the caller.
     */
    void alarmLong(String sn, boolean open);

    void alarmLong(Device device, boolean open);

    void alarm(String sn, boolean open);

    void alarm(Device device, boolean open);

    /**
     * Returns its reading through StringPairCallBack.onResult as a name and value pair, not as a
     * return value.
     */
    void readIccid(String sn, StringPairCallBack cb);

    void readIccid(Device device, StringPairCallBack cb);

    void bindUserInfo(@Nullable String userId, @Nullable String userInfo);
}
