package com.melnovan.mynt.presenter.iview;

/**
 * Result of a report for device sn; isGpsMode tells which mode it concerned.
 */
public interface IDeviceFuncView extends MvpView {

    void onReportResult(String sn, boolean isGpsMode, boolean success);

}
