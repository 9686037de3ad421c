/*
 * Ignores success, error and timeout by default, so subclasses only receive the read interval
 * through onValue.
 */
package com.melnovan.mynt.api.internal.cmd.callback;

public abstract class LocateIntervalCallBack implements CmdCallBack {

    @Override
    public void onSuccess(String sn) {

    }

    @Override
    public void onError(String sn, int errorCode) {

    }

    @Override
    public void onTimeOut(String sn) {

    }

    public abstract void onValue(int value);

}
