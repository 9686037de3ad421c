package com.melnovan.mynt.api.callback;

import com.melnovan.mynt.api.model.Device;

/**
 * Deprecated; the key is passed through keyStored and keyPaired instead of being managed here.
 */
@Deprecated
public interface KeyCallback {

    /**
     * 此回调将由用户处理如何保存密钥
     *
     * @param device 生成密钥的设备
     * @return 返回用户自定义的加密密码，将用于保存
     */
    String keyStored(Device device);

    /**
     * 将由用户指定Key密钥
     *
     * @param device 指定密钥的设备
     * @param key    用户指定密钥
     */
    void keyPaired(Device device, String key);
}
