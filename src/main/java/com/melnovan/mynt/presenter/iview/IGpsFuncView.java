package com.melnovan.mynt.presenter.iview;

import android.support.annotation.Nullable;

import com.melnovan.mynt.cloud.api.bean.GpsLocation;

public interface IGpsFuncView extends MvpView {

    /**
     * The location may be null, so implementations must cope with having no fix.
     */
    void onRealTimeLocation(@Nullable GpsLocation location);

    void onShutDown();

}
