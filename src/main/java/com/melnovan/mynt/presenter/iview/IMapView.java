package com.melnovan.mynt.presenter.iview;

import com.melnovan.mynt.cloud.api.bean.GpsLocation;

import java.util.List;

public interface IMapView extends MvpView {

    /**
     * The start and end times of the range are passed alongside the location list.
     */
    void onGpsLocations(List<GpsLocation> locations, long startTime, long endTime);

}
