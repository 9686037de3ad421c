package com.melnovan.mynt.presenter.iview;

import com.melnovan.mynt.device.DeviceState;

public interface IPushLocalDataProcessView extends MvpView {

    /**
     * dataType tells which kind of pushed update produced this deviceState.
     */
    void onGetUpdateSuccess(int dataType, DeviceState deviceState);

}
