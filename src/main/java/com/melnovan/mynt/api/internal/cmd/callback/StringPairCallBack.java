/*
 * No-op adapter over CmdCallBack that delivers a name/value string result through onResult.
 * Subclasses override the other handlers only when they need them.
 */
package com.melnovan.mynt.api.internal.cmd.callback;

public abstract class StringPairCallBack implements CmdCallBack {

    /**
     * Named error codes, all negative.
     */
    public static final int ERROR_UNKNOWN = -1;
    public static final int ERROR_BUSY = -2;
    public static final int ERROR_INVALID = -3;

    @Override
    public void onSuccess(String sn) {

    }

    @Override
    public void onError(String sn, int errorCode) {

    }

    @Override
    public void onTimeOut(String sn) {

    }

    public abstract void onResult(String name, String value);

}
