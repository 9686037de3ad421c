package com.melnovan.mynt.presenter.iview;

public interface IScanView extends MvpView {

    /**
     * Called with the serial number of a device that is allowed to connect.
     */
    void onAllowConnect(String sn);

}
