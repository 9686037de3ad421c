/*
 * Extends the device map with a day-by-day GPS track view. MapPresenter delivers a day's raw
 * points to onGpsLocations, which groups nearby points into newest-first entries in mTracks and
 * copies those whose locationType is not 2 into mAccurateTracks. The newest accurate entry gets
 * the marker and the panel selection. Choosing a date clears both lists and the map and requests
 * that day. Push action 103 saves each live point and, for the shown day, merges it into the lists
 * or narrows the circle around the newest accurate entry; FLAG_POLYLINE_VISIBLE decides whether
 * the path or that circle is drawn.
 */
package com.melnovan.mynt.uix.fragment.map;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.melnovan.map.model.CircleOverlay;
import com.melnovan.map.model.GeoPoint;
import com.melnovan.mynt.cloud.api.bean.GpsLocation;
import com.melnovan.mynt.map.layer.DeviceMapLayer;
import com.melnovan.mynt.persistence.db.dao.GpsLocationDao;
import com.melnovan.mynt.presenter.MapPresenter;
import com.melnovan.mynt.presenter.iview.IMapView;
import com.melnovan.mynt.uix.adapter.MapTrackAdapter;
import com.melnovan.mynt.uix.helper.MapBottomViewHelper;
import com.melnovan.mynt.uix.helper.MapHeadViewHelper;
import com.melnovan.mynt.util.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GpsMapFragment extends DeviceMapFragment
        implements IMapView, MapHeadViewHelper.OnDateSelectListener {

    private static final String TAG = GpsMapFragment.class.getSimpleName();

    private MapPresenter mMapPresenter;
    private MapHeadViewHelper mMapHeadViewHelper;
    // 所有服务端返回的轨迹, mTracks.size() >= mAccurateTracks.size()
    private List<MapTrackAdapter.MapTrackBean> mTracks = new ArrayList<>();
    // 所有服务端返回可信的轨迹
    private List<MapTrackAdapter.MapTrackBean> mAccurateTracks = new ArrayList<>();
    /**
     * The currentTime from the last onGpsLocations call; push points are only applied when they
     * fall on the same day as this value.
     */
    private long mCurrentDate;
    /**
     * True while the accurate-track polyline is drawn; while it is set, circles are not drawn, map
     * clicks skip refitting, and type 2 push points change nothing on the map.
     */
    private boolean FLAG_POLYLINE_VISIBLE = false;

    // a base station location circle is only shown within this distance
    private static final int BASE_STATION_LOCATION_VALID_DISTANCE_IN_METER = 2500;
    // aggregate the different real location point which distance is less than this value
    private static final int NEARBY_DISTANCE_RANGE_IN_METER = 100;
    // the track list is updated with a new added track location
    private static final int NEW_TRACK_ADDED = 1;
    // the track list is updated with associate current track
    private static final int NEW_TRACK_UPDATED = 2;

    public static GpsMapFragment newInstance(String sn) {
        // Uses the "device_sn" key that DeviceMapFragment.onCreate reads.
        Bundle args = new Bundle();
        args.putString("device_sn", sn);
        GpsMapFragment fragment = new GpsMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Attached here and detached in onDestroy; load results arrive through onGpsLocations.
        mMapPresenter = new MapPresenter(getContext());
        mMapPresenter.attachView(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        initMapHeadHelper(view);
        return view;
    }

    @Override
    public void onMapLoaded() {
        super.onMapLoaded();

        // Clears what the parent's onMapLoaded just drew before today's points are requested; the
        // parent's panel fill has still run.
        mMapLayer.clearAll();
        mMapPresenter.loadTodayGpsLocations(mSn);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapPresenter.detachView();
    }

    public boolean isTrackerVisible() {
        return FLAG_POLYLINE_VISIBLE;
    }

    public void showTrackPath() {
        // Draws a polyline through every accurate entry in list order (newest first), removes the
        // circle and sets the flag. With no accurate entries nothing changes, including the flag.
        if ( mAccurateTracks != null && !mAccurateTracks.isEmpty()) {
            mMapLayer.removeCircle(mSn);
            List<GeoPoint> points = new ArrayList<>();

            for (MapTrackAdapter.MapTrackBean trackBean : mAccurateTracks) {
                points.add(new GeoPoint(trackBean.latitude, trackBean.longitude));
            }

            showTrackPath(points, mSn);
            FLAG_POLYLINE_VISIBLE = true;
            mMapLayer.fitAll();
        }
    }

    public void hideTrackPath() {
        if ( mAccurateTracks != null && !mAccurateTracks.isEmpty()) {
            // The circle belongs to the newest accurate entry, so it is redrawn only when index 0
            // is selected in the panel.
            if (mMapBottomHelper.getSelectedTrackIndex() == 0) {
                addCircle();
            }

            hideTrackPath(mSn);
            FLAG_POLYLINE_VISIBLE = false;
            mMapLayer.fitAll();
        }
    }

    /**
     * Does nothing for an empty list or an empty id. The last and second-to-last points go to
     * showDirection; with newest-first input these are the two oldest entries.
     */
    private void showTrackPath(List<GeoPoint> points, String userId) {
        if (points == null || points.isEmpty() || TextUtils.isEmpty(userId)) {
            return;
        }

        mMapLayer.addPolyline(userId, points);
        int len = points.size();
        if (len > 1) {
            mMapLayer.showDirection(points.get(len - 1), points.get(len - 2));
        }
    }

    private void hideTrackPath(String userId) {
        if (!TextUtils.isEmpty(userId)) {
            mMapLayer.removePolyline(userId);
            mMapLayer.hideDirection();
        }
    }

    private void updateTrackPath(List<GeoPoint> points, String userId) {
        // Removes the old polyline and arrow, then draws the new points from scratch.
        hideTrackPath(userId);
        showTrackPath(points, userId);
    }

    /**
     * Draws a circle only when mTracks has newer entries than the newest accurate one. Its centre
     * is the newest accurate entry, and its radius is the distance to mTracks' first entry, capped
     * by 2500 m. Example: accurate entry at index 2 and mTracks[0] 800 m away gives an 800 m
     * circle, while 3000 m gives none. An index of 0 or -1 draws nothing.
     */
    private void addCircle() {
        if (mTracks != null && mAccurateTracks != null && mAccurateTracks.size() != 0) {
            MapTrackAdapter.MapTrackBean oldestWrongTrack = mAccurateTracks.get(0);
            int indexOfCurrentTrack = mTracks.indexOf(oldestWrongTrack);
            if (indexOfCurrentTrack > 0) {
                MapTrackAdapter.MapTrackBean previousWrongTrack = mTracks.get(0);
                float distance = AMapUtils.calculateLineDistance(
                        new LatLng(oldestWrongTrack.latitude, oldestWrongTrack.longitude),
                        new LatLng(previousWrongTrack.latitude, previousWrongTrack.longitude));
                if (distance <= BASE_STATION_LOCATION_VALID_DISTANCE_IN_METER) {
                    mMapLayer.addCircle(mSn,
                            new GeoPoint(oldestWrongTrack.latitude, oldestWrongTrack.longitude),
                            distance);
                }
            }
        }
    }

    private void initMapHeadHelper(View rootView) {
        mMapHeadViewHelper = new MapHeadViewHelper(rootView);
        mMapHeadViewHelper.setListener(this);
        mMapHeadViewHelper.selectDate(Calendar.getInstance());
    }

    // 将相近的定位点聚合为轨迹
    private List<MapTrackAdapter.MapTrackBean> aggregateLocation(List<GpsLocation> originTracks) {
        // Sorts the input in place, newest first, and compares each point only with the last entry
        // built. Within 100 m, the point joins that entry, which keeps its newest coordinates and
        // endTime while startTime moves back. Example: points at 10:20 (X), 10:05 (Y, 500 m from
        // X) and 10:00 (50 m from Y) give X 10:20–10:20 and Y 10:00–10:05, marked multiTrack.
        List<MapTrackAdapter.MapTrackBean> trackBeans = new ArrayList<>();

        // sort by time desc
        Collections.sort(originTracks, new Comparator<GpsLocation>() {
            @Override
            public int compare(GpsLocation loc1, GpsLocation loc2) {
                return (int) (loc2.updateTime - loc1.updateTime);
            }
        });

        for (GpsLocation t : originTracks) {
            if (trackBeans.isEmpty()) {
                MapTrackAdapter.MapTrackBean trackBean = new MapTrackAdapter.MapTrackBean();
                trackBean.latitude = t.latitude;
                trackBean.longitude = t.longitude;
                trackBean.startTime = t.updateTime;
                trackBean.endTime = t.updateTime;
                trackBean.locationType = t.locationType;
                trackBeans.add(trackBean);
            } else {
                MapTrackAdapter.MapTrackBean current = trackBeans.get(trackBeans.size() - 1);
                // 距离相差100M以内归为一类
                if (isNearby(current.latitude, current.longitude, t.latitude, t.longitude)) {
                    current.startTime = t.updateTime;
                    // multiTrack is set once an entry spans more than one minute according to
                    // TimeUtils.isSameMinute, and is never cleared here.
                    if (!current.multiTrack
                            && !TimeUtils.isSameMinute(current.startTime, current.endTime)) {
                        current.multiTrack = true;
                    }

                    // update location type in current location if current is inaccurate
                    if (current.locationType == 2) {
                        // An entry stays type 2 only while every point merged into it is type 2;
                        // the first other type it takes is kept.
                        current.locationType = t.locationType;
                    }
                } else {
                    MapTrackAdapter.MapTrackBean trackBean = new MapTrackAdapter.MapTrackBean();
                    trackBean.latitude = t.latitude;
                    trackBean.longitude = t.longitude;
                    trackBean.startTime = t.updateTime;
                    trackBean.endTime = t.updateTime;
                    trackBean.locationType = t.locationType;
                    trackBeans.add(trackBean);
                }

            }
        }

        return trackBeans;
    }

    private boolean isNearby(double lat1, double long1, double lat2, double long2) {
        float distance = AMapUtils.calculateLineDistance(
                new LatLng(lat1, long1), new LatLng(lat2, long2));
        // Uses AMap's straight-line distance; exactly 100 m still counts as nearby.
        return distance <= NEARBY_DISTANCE_RANGE_IN_METER;
    }

    // return the flag to specify the track list update style
    private int addTrackToList(List<MapTrackAdapter.MapTrackBean> beans, MapTrackAdapter.MapTrackBean newTrack) {
        // Expects beans newest first, so the new point is compared only with entry 0. Example:
        // entry 0 starting at 10:00, with a point 40 m away at 10:03, gets endTime 10:03,
        // multiTrack true and the new type, and the method returns NEW_TRACK_UPDATED. A farther
        // point is inserted at index 0.
        if (beans == null || beans.isEmpty()) {
            beans.add(newTrack);
            return NEW_TRACK_ADDED;
        } else {
            MapTrackAdapter.MapTrackBean currentTrack = beans.get(0);
            if (isNearby(currentTrack.latitude, currentTrack.longitude, newTrack.latitude, newTrack.longitude)) {
                currentTrack.endTime = newTrack.startTime;
                if (!TimeUtils.isSameMinute(currentTrack.startTime, currentTrack.endTime)) {
                    currentTrack.multiTrack = true;
                }
                currentTrack.locationType = newTrack.locationType;
                return NEW_TRACK_UPDATED;
            } else {
                beans.add(0, newTrack);
                return NEW_TRACK_ADDED;
            }
        }
    }

    private MapTrackAdapter.MapTrackBean generateTrackBean(double lat, double lng, long timestamp, int type) {
        // A single-point entry: start and end are the same time, and multiTrack is false.
        MapTrackAdapter.MapTrackBean beans = new MapTrackAdapter.MapTrackBean();
        beans.latitude = lat;
        beans.longitude = lng;
        beans.startTime = timestamp;
        beans.endTime = timestamp;
        beans.multiTrack = false;
        beans.locationType = type;
        return beans;
    }

    @Override
    public void onGpsLocations(List<GpsLocation> results, long currentTime, long lastTime) {
        // Stored even when results are empty; in that case the map, which was cleared earlier,
        // stays empty.
        mCurrentDate = currentTime;

        if (!results.isEmpty()) {
            // mTracks is replaced, and mAccurateTracks is rebuilt from the same entry objects,
            // which lets indexOf find accurate entries inside mTracks.
            mTracks = aggregateLocation(results);

            if (mTracks.isEmpty()) {
                // When there is no usable entry, the parent shows the device's own location
                // instead.
                displayDeviceOnMap(mSn);
            } else {
                mAccurateTracks = new ArrayList<>();
                // filter out the inaccurate tracks
                for (MapTrackAdapter.MapTrackBean trackBean : mTracks) {
                    if (trackBean.locationType != 2) {
                        mAccurateTracks.add(trackBean);
                    }
                }
                if (mAccurateTracks.isEmpty()) {
                    displayDeviceOnMap(mSn);
                } else {
                    // 使用服务端返回的最新可信经纬度添加标记
                    MapTrackAdapter.MapTrackBean trackBean = mAccurateTracks.get(0);
                    mMapLayer.addMarkerById(mSn, new GeoPoint(trackBean.latitude, trackBean.longitude));
                    mMapLayer.addTrackerMarker(mSn, new GeoPoint(trackBean.latitude, trackBean.longitude), trackBean.multiTrack);

                    mMapBottomHelper.setTracks(mAccurateTracks);
                    // The newest accurate entry is selected, matching the marker just placed.
                    mMapBottomHelper.selectTrack(0);
                    mMapBottomHelper.showTrack(trackBean);

                    if (FLAG_POLYLINE_VISIBLE) {
                        // The path is redrawn here because a date change keeps the flag set.
                        List<GeoPoint> points = new ArrayList<>();

                        for (MapTrackAdapter.MapTrackBean trackBean1 : mAccurateTracks) {
                            points.add(new GeoPoint(trackBean1.latitude, trackBean1.longitude));
                        }
                        updateTrackPath(points, mSn);
                    } else {
                        // Same rule as addCircle: a newer inaccurate entry must exist within 2500
                        // m of the newest accurate one.
                        if (mTracks.indexOf(trackBean) > 0) {
                            MapTrackAdapter.MapTrackBean previousWrongTrackBean = mTracks.get(0);
                            float distance = AMapUtils.calculateLineDistance(
                                    new LatLng(trackBean.latitude, trackBean.longitude),
                                    new LatLng(previousWrongTrackBean.latitude, previousWrongTrackBean.longitude));
                            if (distance <= BASE_STATION_LOCATION_VALID_DISTANCE_IN_METER) {
                                mMapLayer.addCircle(mSn,
                                        new GeoPoint(trackBean.latitude, trackBean.longitude),
                                        distance);

                            }
                        }
                    }
                    mMapLayer.fitAll();
                }

            }

        }
    }

    @Override
    public void onDateSelected(Calendar date) {
        // Both lists, the map and the panel are emptied before the request, so entries from the
        // previous day do not mix with the new one. The flag stays set, so a visible path is
        // redrawn when data arrives.
        if (mTracks != null) {
            mTracks.clear();
        }
        if (mAccurateTracks != null) {
            mAccurateTracks.clear();
        }

        mMapLayer.clearAll();
        if (FLAG_POLYLINE_VISIBLE) {
            hideTrackPath(mSn);
        }
        mMapBottomHelper.setTracks(new ArrayList<>());
        mMapBottomHelper.showLocation(null, "");

        Calendar currentCalendar = Calendar.getInstance();
        // The request gets its own Calendar holding the chosen time.
        currentCalendar.setTimeInMillis(date.getTimeInMillis());

        mMapPresenter.loadGpsLocations(mSn, currentCalendar);
    }

    @Override
    public void onMoveToLocation(MapTrackAdapter.MapTrackBean trackBean, int index) {
        // index is the position in the panel's accurate list. Index 0, the newest entry, gets the
        // circle and other indices remove it; while the path is shown, circles and refitting are
        // skipped.
        GeoPoint geoPoint = new GeoPoint(trackBean.latitude, trackBean.longitude);
        mMapLayer.setMarkerLocation(mSn, geoPoint, !FLAG_POLYLINE_VISIBLE);
        mMapLayer.removeMarker(mSn);
        mMapLayer.addTrackerMarker(mSn, geoPoint, trackBean.multiTrack);

        if (!FLAG_POLYLINE_VISIBLE) {
            if (index == 0) {
                addCircle();
            } else {
                mMapLayer.removeCircle(mSn);
            }

            mMapLayer.fitAll();
        }
    }

    @Override
    protected void onPushEvent(int action, Object... params) {
        // super is not called, so the parent's handling of action 103 does not run here. params
        // must hold the serial number, then boxed double latitude, double longitude, long
        // timestamp and int type, or the casts throw.
        switch(action) {
            case 103: {
                if (TextUtils.equals((CharSequence) params[0], mSn)) {
                    double lat = (double) params[1];
                    double lng = (double) params[2];
                    long timestamp = (long) params[3];
                    int type = (int) params[4];
                    MapTrackAdapter.MapTrackBean trackBean = generateTrackBean(lat,lng,timestamp,type);
                    // Saved before the day check, so points for other days are still stored
                    // locally.
                    new GpsLocationDao().saveLocation(mSn, lat, lng, timestamp, type);

                    // 只处理当前所选日期的数据，免得多刷其他天的数据
                    if (!TimeUtils.isSameDay(mCurrentDate, timestamp)) {
                        return;
                    }

                    // Type 2 points never enter mAccurateTracks; they can only shrink or create
                    // the circle, and then reach mTracks at the end.
                    if (type == 2) {
                        // 当地图上显示轨迹线路时，不需更新轨迹范围。
                        // 防止其他正常轨迹路径被干扰。
                        if (FLAG_POLYLINE_VISIBLE || (mAccurateTracks == null) || mAccurateTracks.isEmpty()) {
                            return;
                        }

                        // update accurate area in map position
                        MapTrackAdapter.MapTrackBean currentTrackBean = mAccurateTracks.get(0);
                        float distance = AMapUtils.calculateLineDistance(
                                new LatLng(lat, lng), new LatLng(currentTrackBean.latitude, currentTrackBean.longitude));
                        CircleOverlay circle = mMapLayer.getCircle(mSn);
                        if (circle == null) {
                            if (distance <= BASE_STATION_LOCATION_VALID_DISTANCE_IN_METER) {
                                mMapLayer.addCircle(mSn,
                                        new GeoPoint(currentTrackBean.latitude, currentTrackBean.longitude),
                                        distance);
                            }
                        } else {
                            if (distance < circle.getRadius()) {
                                circle.setRadius(Double.valueOf(distance));
                            }
                        }
                    } else {
                        // 当前列表已经被更新，这里要相应地刷新列表
                        int flag = addTrackToList(mAccurateTracks, trackBean);
                        // When an older entry is selected and a new entry goes in front, that
                        // entry's index grows by one, so selectedIndex + 1 keeps the same entry
                        // selected. Example: with index 2 selected, a new entry makes it 3.
                        int selectedIndex = mMapBottomHelper.getSelectedTrackIndex();

                        boolean panelUpdated = (selectedIndex != 0 && flag == NEW_TRACK_ADDED);
                        mMapBottomHelper.setTracks(mAccurateTracks);
                        if (panelUpdated) {
                            mMapBottomHelper.selectTrack(selectedIndex + 1);
                        }
                        // The marker only moves when an entry was added. It goes to the kept
                        // selection, or to the new entry when index 0 was selected; an extended
                        // entry 0 keeps its coordinates.
                        if (flag == NEW_TRACK_ADDED) {
                            MapTrackAdapter.MapTrackBean b = panelUpdated
                                    ? mMapBottomHelper.getSelectedTrack() : mAccurateTracks.get(0);
                            mMapLayer.setMarkerLocation(mSn, new GeoPoint(b.latitude, b.longitude), !FLAG_POLYLINE_VISIBLE);
                            mMapLayer.removeMarker(mSn);
                            mMapLayer.addTrackerMarker(mSn, new GeoPoint(b.latitude, b.longitude), b.multiTrack);
                        }

                        if (FLAG_POLYLINE_VISIBLE) {
                            List<GeoPoint> points = new ArrayList<>();

                            for (MapTrackAdapter.MapTrackBean tBean : mAccurateTracks) {
                                points.add(new GeoPoint(tBean.latitude, tBean.longitude));
                            }
                            updateTrackPath(points, mSn);
                        }

                        mMapLayer.fitAll();

                        // Any accurate point removes the circle.
                        if (mMapLayer.hasCircle(mSn)) {
                            mMapLayer.removeCircle(mSn);
                        }
                    }

                    // Every point, including type 2, is merged into mTracks last against that
                    // list's own entry 0; the same bean may end up in both lists.
                    addTrackToList(mTracks, trackBean);
                }
                break;
            }
            default:
                break;
        }
    }

}
