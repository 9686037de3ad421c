/*
 * Edits a secure location as a point on a map with a radius circle. A seek bar sets the radius
 * from 20 to 300 metres in 1-metre steps. Each move of the seek bar resizes the circle, moves a
 * floating metre label above the thumb, updates the bar's three node states and writes the radius
 * back through setSecureRadius. toSecureLocation shows a saved entry, while toMyLocation centres
 * on the device's current position. Any pending address lookup is cancelled when the fragment is
 * destroyed.
 */
package com.melnovan.mynt.uix.fragment.setting;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melnovan.map.AddressTextTask;
import com.melnovan.map.MapWrapper;
import com.melnovan.map.model.CircleOverlay;
import com.melnovan.map.model.GeoPoint;
import com.melnovan.map.model.MarkerOverlay;
import com.melnovan.map.options.MapCircleOptions;
import com.melnovan.map.options.MapMarkerOptions;
import com.melnovan.mynt.R;
import com.melnovan.mynt.uix.view.widget.DeviceSettingSeekBar;

@Deprecated
public class SecureGPSFragment extends SecureBaseFragment
        implements SeekBar.OnSeekBarChangeListener {

    private static final int LOCATION_CHANGE = 0x01;

    /**
     * The seek bar range of 0 to 280 equals SECURE_RADIUS_MAX minus SECURE_RADIUS_MIN at a step of
     * 1.
     */
    private static final int SECURE_RADIUS_MAX = 300;
    private static final int SECURE_RADIUS_MIN = 20;

    private static final int SEEKBAR_MAX = 280;

    private DeviceSettingSeekBar mSeekBar;
    private TextView mFloatRadiusInfo;

    private Activity mActivity;

    private MapWrapper mMapWrapper;

    private CircleOverlay mCircle;
    private MarkerOverlay mLocationMarker;

    private boolean mChangeAddress;

    private ProgressBar mProgressBar;
    private TextView mTextAddress;

    private AddressTextTask mLocationAnalysisTask;

    private int mStep;

    private float mSeekBarStartPixelX;


    public SecureGPSFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_secure_gps, container, false);
        mProgressBar = (ProgressBar) root.findViewById(R.id.progress_bar);
        mTextAddress = (TextView) root.findViewById(R.id.address);
        mSeekBar = (DeviceSettingSeekBar) root.findViewById(R.id.seekBar);
        mFloatRadiusInfo = (TextView) root.findViewById(R.id.tv_range);
        mSeekBar.setMax(SEEKBAR_MAX);
        mSeekBar.setOnSeekBarChangeListener(this);

        mActivity = getActivity();

        // getRadius and getProgress depend on mStep, so they give correct values only after
        // onCreateView has run.
        mStep = 1;

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSeekBar.getLayoutParams();
        // The seek bar's left margin in its RelativeLayout is used to turn the thumb's x position
        // within the bar into the parent's coordinates.
        mSeekBarStartPixelX = lp.leftMargin;

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel(true) also interrupts the lookup if it is already running.
        if (mLocationAnalysisTask != null && !mLocationAnalysisTask.isCancelled()) {
            mLocationAnalysisTask.cancel(true);
        }
    }

    private void initMap() {
    }

    @Override
    public boolean isValid() {
        // Either coordinate being exactly 0 counts as invalid; for example, latitude 0 with
        // longitude 10 fails.
        return mLocation.getLongitude() != 0 && mLocation.getLatitude() != 0;
    }

    @Override
    public void updateSecureLocation() {

    }

    private void postTimeoutCallback(Runnable r, long timeoutMillis) {
        // Without a view there is nothing to post on, so the callback is silently dropped.
        if (getView() != null) {
            getView().postDelayed(r, timeoutMillis);
        }
    }

    private void removeTimeoutCallbacks() {
        removeTimeoutCallback(mMapLoadedTimeoutCallback, mMapLocationTimeoutCallback);
    }

    private void removeTimeoutCallback(Runnable... rs){
        if (getView() != null) {
            for (Runnable r : rs) {
                getView().removeCallbacks(r);
            }
        }
    }

    private void toMyLocation() {
        Location myLocation = mMapWrapper.getMyLocation();
        // Set to true when centring on the device's position, and to false in toSecureLocation
        // when showing a saved entry.
        mChangeAddress = true;
        if (myLocation != null) {
            GeoPoint gp = new GeoPoint(myLocation.getLatitude(), myLocation.getLongitude());

            setLocation(gp.latitude, gp.longitude);
            // Radius 20 is the minimum, so the circle starts with radius 20.
            addMarker(gp, 20);
            mMapWrapper.moveCamera(new GeoPoint(myLocation.getLatitude(),
                            myLocation.getLongitude()),
                    mMapWrapper.getSuitableZoomLevel());
        } else {
            // When the map has no current location, the location-timeout callback runs at once
            // instead of waiting.
            mMapLocationTimeoutCallback.run();
        }
    }

    private void addMarker(GeoPoint gp, double rad) {
        MapMarkerOptions marker = new MapMarkerOptions();

        marker.setPosition(gp);
        // Anchoring at 0.5, 0.5 centres the dot on the point. The z-index of 10 keeps it above the
        // circle's 9.
        marker.setAnchor(0.5f, 0.5f);
        marker.setIcon(mMapWrapper.fromResource(R.drawable.dot_red));
        marker.setZIndex(10);

        mLocationMarker = mMapWrapper.addMarker(marker);

        MapCircleOptions circleOptions = new MapCircleOptions();
        circleOptions.setCenter(gp)
                .setRadius(rad)
                .setStrokeColor(Color.parseColor("#b25690D0"))
                .setFillColor(Color.parseColor("#b25690D0"))
                .setStrokeWidth(3f)
                .setZIndex(9f);

        mCircle = mMapWrapper.addCircle(circleOptions);
    }

    public void toSecureLocation() {
        mChangeAddress = false;

        GeoPoint gp = new GeoPoint(mLocation.getLatitude(), mLocation.getLongitude());

        mMapWrapper.moveCamera(gp, mMapWrapper.getSuitableZoomLevel());

        addMarker(gp, mLocation.getState());
        // A saved radius of 100 gives progress (100 - 20) / 1 = 80.
        int init = getProgress(mLocation.getState());

        // The node state is set before setProgress. setProgress then fires onProgressChanged,
        // which sets it again for the same value.
        updateSeekBarNodePosition(init);

        mSeekBar.setProgress(init);
        mTextAddress.setText(mLocation.getHint());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (mCircle != null) {
            // The circle is resized only once addMarker has created it.
            mCircle.setRadius(Double.valueOf(getRadius(progress)));
        }
        updateRadiusLabel(progress);
        updateSeekBarNodePosition(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mFloatRadiusInfo.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mFloatRadiusInfo.setVisibility(View.GONE);
    }

    private void updateSeekBarNodePosition(int progress) {
        // Node 0 is at the minimum radius, node 2 at the maximum, and node 1 anywhere in between.
        if (progress == 0) {
            mSeekBar.setSelectedPosition(0);
        } else if (progress == SEEKBAR_MAX){
            mSeekBar.setSelectedPosition(2);
        } else {
            mSeekBar.setSelectedPosition(1);
        }
    }

    private void updateRadiusLabel(int progress) {
        mFloatRadiusInfo.setText(getRadius(progress) + "m");
        // Centres the label over the thumb: the bar's left offset plus the thumb's centre, minus
        // half the label's width.
        mFloatRadiusInfo.setX(mSeekBarStartPixelX + mSeekBar.getThumb().getBounds().centerX() - mFloatRadiusInfo.getWidth() / 2);

        // Also runs when setProgress is called from code. Because getRadius(getProgress(r))
        // returns r at a step of 1, restoring a saved radius does not mark it changed.
        setSecureRadius(getRadius(progress));
    }

    private int getRadius(int progress) {
        // For example, progress 80 gives 80 * 1 + 20 = 100 metres, and progress 280 gives 300.
        return progress * mStep + SECURE_RADIUS_MIN;
    }

    private int getProgress(int radius) {
        // Inverse of getRadius; integer division would drop any remainder if mStep were larger
        // than 1.
        return (radius - SECURE_RADIUS_MIN) / mStep;
    }

    private Runnable mMapLoadedTimeoutCallback = null;
    private Runnable mMapLocationTimeoutCallback = null;

    /**
     * Timeouts are 10 seconds for the map to load and 3 seconds to get a location.
     */
    private final int TIMEOUT_MAP_LOADED_MILLIS = 10 * 1000;
    private final int TIMEOUT_MAP_LOCATION_MILLIS = 3 * 1000;
}
