/*
 * Result contract for a device command, with each outcome reported alongside the device's SN.
 */
package com.melnovan.mynt.api.internal.cmd.callback;

public interface CmdCallBack {

    void onSuccess(String sn);

    void onError(String sn, int errorCode);

    void onTimeOut(String sn);

}
