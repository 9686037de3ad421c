/*
 * Home map that plots every device from DeviceRegistry on a clustering layer and opens a device's
 * detail screen when its marker is tapped. onMapLoaded places the first markers and frames them.
 * onHiddenChanged rebuilds them each time the fragment is shown again after the map has loaded.
 * onDeviceEvent moves or restyles single markers, keyed by serial number, as events arrive.
 * Tapping a group of more than one device opens a MultiDevicePopWin, whose item clicks come back
 * through onDeviceClicked. Both routes end in toDeviceActivity, which picks the activity by device
 * type.
 */
package com.melnovan.mynt.uix.fragment.map;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

import com.melnovan.map.model.GeoPoint;
import com.melnovan.mynt.R;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.manager.DeviceRegistry;
import com.melnovan.mynt.map.BaseMapFragment;
import com.melnovan.mynt.map.layer.ClusterMapLayer;
import com.melnovan.mynt.map.layer.DeviceMapLayer;
import com.melnovan.mynt.uix.activity.device.DeviceEsActivity;
import com.melnovan.mynt.uix.activity.device.DeviceGpsActivity;
import com.melnovan.mynt.uix.activity.device.DeviceMyntActivity;
import com.melnovan.mynt.uix.dlg.MultiDevicePopWin;

/**
 * 主页地图.
 *
 */
public class MainMapFragment extends BaseMapFragment<ClusterMapLayer>
        implements DeviceMapLayer.OnDeviceMarkerClickListener, MultiDevicePopWin.OnClickListener {

    public static MainMapFragment newInstance() {
        Bundle args = new Bundle();
        MainMapFragment fragment = new MainMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int generateLayoutId() {
        return R.layout.fragment_map;
    }

    @Override
    protected int generateMapFragContainerResId() {
        return R.id.map;
    }

    @Override
    protected int generateMapLayerContainerResId() {
        return R.id.map_layer;
    }

    @Override
    protected int generateMyLocationBtnResId() {
        return R.id.btn_loc;
    }

    @NonNull
    @Override
    protected ClusterMapLayer createMapLayer(FrameLayout layerContainer) {
        ClusterMapLayer layer = new ClusterMapLayer(getContext(), layerContainer);
        layer.setClickListener(this);
        return layer;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs only after the map has loaded, because the first placement is done in onMapLoaded.
        // Each later showing starts from a cleared layer and then adds or updates one marker per
        // registered device.
        if (!hidden && FLAG_MAP_LOADED) {
            mMapLayer.clearAll();
            for(DeviceState device : DeviceRegistry.getInstance().getDevices()){
                GeoPoint pt = getDeviceLocation(device);
                if (mMapLayer.getMarker(device.getSerialNumber()) == null) {
                    mMapLayer.addMarker(device, pt);
                } else {
                    // An existing marker is moved without animation, and its accuracy circle and
                    // mask are refreshed from the current device state.
                    mMapLayer.setMarkerLocation(device.getSerialNumber(), pt, false);
                    mMapLayer.updateCircle(device.getSerialNumber(), pt, device.getLocationAccuracy());
                    mMapLayer.updateMask(device);
                }
            }
            // Clustering runs once, after every marker is placed, so groups are formed from the
            // full set.
            mMapLayer.clusterMarkers();
        }
    }

    @Override
    public void onMapLoaded() {
        super.onMapLoaded();
        // Stays true unless at least one device gets a non-null marker. Devices with no point are
        // skipped. Example: three devices, only one with a point, whose marker is created, gives
        // false, so the view frames the markers instead of the user.
        boolean allNoLoc = true;
        for(DeviceState device : DeviceRegistry.getInstance().getDevices()){
            GeoPoint pt = getDeviceLocation(device);
            if (pt != null) {
                DeviceMapLayer.MarkerView marker = mMapLayer.addMarker(device, pt);
                allNoLoc = marker == null && allNoLoc;
            }
        }
        if (allNoLoc) {
            // Fallback when no device marker was placed: center on the phone's own location at the
            // map's suitable zoom. If that location is also unknown, the camera is left as it is.
            Location location = mMapAgent.getMapWrapper().getMyLocation();
            if (location != null)
                mMapAgent.getMapWrapper().moveCamera(new GeoPoint(location.getLatitude(),
                        location.getLongitude()), mMapAgent.getMapWrapper().getSuitableZoomLevel());
        } else {
            // Frames all placed markers, with padding so they keep clear of the map edges.
            mMapLayer.fitAllWithPadding(120);
        }
    }

    @Override
    protected void onDeviceEvent(int event, String sn, Object... args) {
        super.onDeviceEvent(event, sn, args);
        if (event == 1002) {
            // For this event the device's marker is placed at the phone's own location, and the
            // marker is created if the serial has none yet. Nothing changes when the phone's
            // location is unknown.
            Location location = mMapAgent.getMapWrapper().getMyLocation();
            if (location != null) {
                GeoPoint pt = new GeoPoint(location.getLatitude(), location.getLongitude());
                if (mMapLayer.getMarker(sn) == null) {
                    mMapLayer.addMarkerById(sn, pt);
                } else {
                    mMapLayer.setMarkerLocation(sn, pt, false);
                }
            }
        }  else if (event == 1015) { // args carry latitude and longitude
            // The first two varargs must be Double values; anything else fails the cast.
            Double latitude = (Double) args[0];
            Double longitude = (Double) args[1];
            GeoPoint pt = new GeoPoint(latitude, longitude);
            mMapLayer.setMarkerLocation(sn, pt, false);
        } else if (event == 1003) {
            // Only the mask of the device with this serial is refreshed.
            mMapLayer.updateMask(findMTDevice(sn));
        }
    }

    @Override
    public void onDeviceMarkerClicked(DeviceMapLayer.MarkerView marker) {
        // A marker standing for several clustered devices opens a list popup anchored under it. A
        // single device navigates directly, using the marker key as its serial.
        if (marker.group!= null && marker.group.size() > 1) {
            MultiDevicePopWin pw = new MultiDevicePopWin(getActivity(), marker);
            pw.showAsDropDown(marker.view);
            pw.setOnClickListener(this);
        } else {
            toDeviceActivity(marker.key);
        }
    }

    @Override
    public void onDeviceClicked(View v, String sn) {
        toDeviceActivity(sn);
    }

    /**
     * Device type 0 opens DeviceMyntActivity, 1 opens DeviceGpsActivity and 2 opens
     * DeviceEsActivity. Any other type returns without navigating. The serial travels as the "sn"
     * extra.
     */
    private void toDeviceActivity(String sn) {
        DeviceState device = findMTDevice(sn);
        Intent deviceIntent;
        switch (device.getDeviceType()) {
            case 0:
                deviceIntent = new Intent(getContext(), DeviceMyntActivity.class);
                break;
            case 1:
                deviceIntent = new Intent(getContext(), DeviceGpsActivity.class);
                break;
            case 2:
                deviceIntent = new Intent(getContext(), DeviceEsActivity.class);
                break;

            default:
                return;
        }
        deviceIntent.putExtra("sn", sn);
        getContext().startActivity(deviceIntent);
        // Applies a right-to-left slide to the transition that startActivity just began.
        getActivity().overridePendingTransition(R.anim.slide_in_right_to_left,
                R.anim.slide_out_right_to_left);
    }
}
