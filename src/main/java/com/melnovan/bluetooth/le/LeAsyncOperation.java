/*
 * Describes one pending asynchronous BLE request: the kind of event and UUID being waited for, the
 * timeout for that wait, the work to run as a FunctionCallback, and the LeAsyncResultCallback that
 * receives the outcome. All fields are public and mutable, and toString shows the UUID in BleUuids
 * short form.
 */
package com.melnovan.bluetooth.le;

import java.util.UUID;

/**
 * 异步方式BLE操作类
 */
public class LeAsyncOperation {

    /**
     * 等待超时的操作的类型
     */
    public int waitType;

    /**
     * 当前等待操作的超时时长
     */
    public int timeout;

    /**
     * 等待超时的uuid
     */
    public UUID waitUuid;

    /**
     * 实际要处理的工作
     */
    public FunctionCallback function;

    /**
     * 阅读异步处理结果的回调接口
     */
    public LeAsyncResultCallback resultCallback;

    /**
     * Defaults are waitType -1, no uuid, timeout 0, and no work or callback.
     */
    public LeAsyncOperation() {
        this(-1, null, 0, null, null);
    }

    public LeAsyncOperation(int waitType, UUID waitUuid, int timeout, FunctionCallback function, LeAsyncResultCallback resultCallback) {
        this.waitType = waitType;
        this.waitUuid = waitUuid;
        this.timeout = timeout;
        this.function = function;
        this.resultCallback = resultCallback;
    }

    @Override
    public String toString() {
        return "LeAsyncOperation[ waitType="+waitType+", waitUuid="+(waitUuid == null ? "null" : BleUuids.getShortUuid(waitUuid))+", timeout="+timeout+"]";
    }

    /**
     * 实际要处理的工作
     */
    public interface FunctionCallback {

        /**
         * 实际要处理的工作
         */
        boolean process();
    }
}
