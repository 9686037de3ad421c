/*
 * Adapter over CmdCallBack whose success, error and timeout handlers do nothing. A subclass only
 * has to implement onModeAction and overrides the others when it needs them.
 */
package com.melnovan.mynt.api.internal.cmd.callback;

import com.melnovan.mynt.api.mode.ConnectMode;
import com.melnovan.mynt.api.model.Device;

public abstract class ActionCallBack implements CmdCallBack {

    @Override
    public void onSuccess(String sn) {

    }

    @Override
    public void onError(String sn, int errorCode) {

    }

    @Override
    public void onTimeOut(String sn) {

    }

    public abstract void onModeAction(ConnectMode mode, Device.Action action);

}
