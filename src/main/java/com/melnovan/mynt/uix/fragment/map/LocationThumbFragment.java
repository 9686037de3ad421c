/*
 * Shows one device on a small map that cannot be panned and turns that device's position into an
 * address for the hosting activity. The serial number goes from newInstance into the argument
 * bundle, and onCreate reads it back. Both onMapLoaded and requestDeviceLocation then look up the
 * device's point by that serial. requestDeviceLocation answers from the AddressDao cache when the
 * coordinates are stored there. Otherwise it runs an AddressLookupTask, caches the result and
 * passes it on. Taps on the map or on the marker reach the host as onThumbClicked.
 */
package com.melnovan.mynt.uix.fragment.map;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;

import com.melnovan.map.AddressLookupTask;
import com.melnovan.map.MapWrapper;
import com.melnovan.map.model.Address2;
import com.melnovan.map.model.GeoPoint;
import com.melnovan.mynt.R;
import com.melnovan.mynt.map.BaseMapFragment;
import com.melnovan.mynt.map.layer.DeviceMapLayer;
import com.melnovan.mynt.persistence.db.dao.AddressDao;

/**
 * Device location thumb.
 *
 */
public class LocationThumbFragment extends BaseMapFragment<DeviceMapLayer>
        implements DeviceMapLayer.OnDeviceMarkerClickListener {

    /**
     * Set in onAttach and cleared in onDetach, so every use checks it for null first; results that
     * arrive after detach are dropped.
     */
    private FragmentInteractionListener mInteractionListener;
    private String mDeviceSn;
    /**
     * Holds only the latest lookup; requestDeviceLocation cancels the previous one before starting
     * another.
     */
    private AddressLookupTask mAddressAnalysisTask;
    private AddressDao mAddressDao;

    public static LocationThumbFragment newInstance(String deviceSn) {
        Bundle args = new Bundle();
        // The key "device_sn" must match the one onCreate reads back.
        args.putString("device_sn", deviceSn);
        LocationThumbFragment fragment = new LocationThumbFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 刷新设备定位的地址
     *
     */
    public void requestDeviceLocation() {
        // Needs onCreate to have run, because the DAO is created there. When the device has no
        // known point, nothing is requested and the host gets no callback.
        GeoPoint deviceGeoPoint = getDeviceLocation(mDeviceSn);
        if (deviceGeoPoint != null) {
            // address of this location is stored already, just take it out from db
            if (mAddressDao.hasAddress(deviceGeoPoint.latitude, deviceGeoPoint.longitude)) {
                if (mInteractionListener != null) {
                    // The coordinate pair is the cache key, and hasAddress and findAddress take
                    // the same pair. The stored address is only read when a listener is attached.
                    Address2 address = mAddressDao.findAddress(deviceGeoPoint.latitude, deviceGeoPoint.longitude);
                    mInteractionListener.onDeviceLocation(address);
                }

            } else {
                // A new request replaces any task still held from an earlier call.
                if (mAddressAnalysisTask != null) mAddressAnalysisTask.cancel(true);
                mAddressAnalysisTask = new AddressLookupTask(getContext()) {
                    @Override
                    protected void onPostExecute(Address2 address) {
                        // The result is routed through handleAddressResult, which still calls the
                        // superclass onPostExecute first.
                        handleAddressResult(address);
                    }

                    protected void handleAddressResult(Address2 address) {
                        super.onPostExecute(address);
                        // A null address is neither cached nor reported, so the host hears nothing
                        // for that request.
                        if (address != null) {
                            // Saving before reporting means the next request for the same
                            // coordinates takes the cache branch instead of starting another task.
                            mAddressDao.saveAddress(address);
                            if (mInteractionListener != null) {
                                mInteractionListener.onDeviceLocation(address);
                            }
                        }
                    }
                };
                mAddressAnalysisTask.execute(deviceGeoPoint);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement FragmentInteractionListener; otherwise attaching throws
        // a RuntimeException.
        if (context instanceof FragmentInteractionListener) {
            mInteractionListener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement FragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mInteractionListener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // mDeviceSn stays null when no arguments were supplied, and getDeviceLocation then
            // receives null.
            mDeviceSn = getArguments().getString("device_sn");
        }
        mAddressDao = new AddressDao();
    }

    @Override
    protected int generateLayoutId() {
        return R.layout.fragment_location_thumb;
    }

    @Override
    protected int generateMapFragContainerResId() {
        return R.id.fl_map;
    }

    @Override
    protected int generateMapLayerContainerResId() {
        return R.id.fl_map_layer;
    }

    @Override
    protected int generateMyLocationBtnResId() {
        return 0;
    }

    @NonNull
    @Override
    protected DeviceMapLayer createMapLayer(FrameLayout layerContainer) {
        DeviceMapLayer layer = new DeviceMapLayer(getContext(), layerContainer);
        layer.setClickListener(this);
        return layer;
    }

    @Override
    public void onMapCreated(MapWrapper wrapper) {
        super.onMapCreated(wrapper);
        wrapper.setEnabled(false);  // 禁用touch,onMapClick会响应
    }

    @Override
    public void onMapLoaded() {
        super.onMapLoaded();
        GeoPoint deviceGeoPoint = getDeviceLocation(mDeviceSn);
        if (deviceGeoPoint != null) {
            // The marker is keyed by the serial and fitAll frames it. Without a device point, the
            // camera moves to the user's own location instead.
            mMapLayer.addMarkerById(mDeviceSn, deviceGeoPoint);
            mMapLayer.fitAll();
        } else {
            mMapAgent.moveToMyLocation();
        }
    }

    @Override
    public void onMapLoadTimeout() {

    }

    @Override
    public void onMyLocationRequestTimeout() {

    }

    @Override
    public void onMapClick(MapWrapper map, GeoPoint point) {
        super.onMapClick(map, point);
        if (mInteractionListener != null) {
            // Map taps and marker taps (onDeviceMarkerClicked below) lead to the same host
            // callback.
            mInteractionListener.onThumbClicked();
        }
    }

    @Override
    public void onDeviceMarkerClicked(DeviceMapLayer.MarkerView marker) {
        if (mInteractionListener != null) {
            mInteractionListener.onThumbClicked();
        }
    }

    public interface FragmentInteractionListener {
        void onThumbClicked();
        void onDeviceLocation(Address2 address);
    }
}
