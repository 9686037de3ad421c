/*
 * Hosts one switchable map, Google or Gaode, driven through MapAgent, with a subclass-supplied
 * layer placed over it. onCreateView builds the agent, registers this fragment for lifecycle,
 * event and timeout callbacks, asks the subclass for the layout, container ids and layer, and then
 * shows the map type saved in MapTypeStore. Agent callbacks are passed on to the layer, while this
 * class shows or hides the my-location button and keeps FLAG_MAP_LOADED. Resume, pause, hide and
 * destroy reach both the agent and the layer, and the current map type is saved on destroy so the
 * next view starts with it.
 */
package com.melnovan.mynt.map;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import butterknife.ButterKnife;

import com.melnovan.map.MapWrapper;
import com.melnovan.map.model.CameraPosition2;
import com.melnovan.map.model.GeoPoint;
import com.melnovan.map.settings.MapTypeStore;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.map.layer.DeviceMapLayer;
import com.melnovan.mynt.map.layer.MapLayer;
import com.melnovan.mynt.presenter.DeviceDataPresenter;
import com.melnovan.mynt.uix.base.BaseActivity;
import com.melnovan.mynt.uix.base.BaseFragment;
import com.melnovan.mynt.uix.dlg.MyntReminderPopWin;
import com.melnovan.mynt.util.LocaleUtils;

public abstract class BaseMapFragment<LAYER extends MapLayer>
    extends BaseFragment
    implements MapAgent.OnMapEventListener, MapAgent.OnMapLifecycleListener, MapAgent.OnTimeoutListener
{

    /**
     * Set the first time Play services is found missing, so the fallback toast appears at most
     * once per fragment instance.
     */
    private boolean FLAG_GOOGLE_MAP_TIP_SHOWN = false;

    /**
     * Reset to false on each createMap call that gets past its early return, and set to true only
     * in onMapLoaded, so subclasses can skip map work until the map has loaded.
     */
    protected boolean FLAG_MAP_LOADED = false;

    /**
     * Created in onCreateView; onResume, onPause and onDestroyView dereference it without a check,
     * so they rely on the view having been created first.
     */
    protected MapAgent mMapAgent;

    protected LAYER mMapLayer;

    private ImageButton mBtnMyLocation;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(generateLayoutId(), container, false);

        // The agent gets the application context, so its main-looper Handler and resource lookups
        // don't depend on this fragment's activity.
        mMapAgent = new MapAgent(MyntApplication.getInstance());
        mMapAgent.setLifecycleListener(this);
        mMapAgent.setEventListener(this);
        mMapAgent.setTimeoutListener(this);

        // The layer container is required and a layout without it fails at once, naming both
        // resources; the my-location button below is optional.
        View layerContainer = view.findViewById(generateMapLayerContainerResId());
        if (layerContainer == null) {
            throw new IllegalArgumentException("Layer container not found! layer id: R.id."
                + getResources().getResourceEntryName(generateMapLayerContainerResId())
                + ", layout id: R.layout."
                + getResources().getResourceEntryName(generateLayoutId()));
        }
        // The cast needs the view with that id to be a FrameLayout or a subclass of one, otherwise
        // this throws ClassCastException.
        mMapLayer = createMapLayer((FrameLayout) layerContainer);
        mBtnMyLocation = ButterKnife.findById(view, generateMyLocationBtnResId());
        if (mBtnMyLocation != null) {
            mBtnMyLocation.setOnClickListener(v -> mMapAgent.moveToMyLocation());
            // The button stays hidden until onMapLoaded; onMapCreated hides it again whenever a
            // new map replaces the old one.
            mBtnMyLocation.setVisibility(View.GONE);
        }

        int mapType = new MapTypeStore(MyntApplication.getInstance()).getMapType();
        // The map fragment goes into the activity's FragmentManager, so when the fragment isn't
        // attached yet, creation is retried once after 500 ms and skipped if it is still detached
        // then.
        if (this.getActivity() != null) {
            createMap(mapType);
        } else {
            view.postDelayed(() -> {
                if (this.getActivity() != null) {
                    createMap(mapType);
                }
            }, 500);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        MapTypeStore mapTypeSC = new MapTypeStore(MyntApplication.getInstance());
        // Saved before the agent is destroyed so the next view restores it; a stored 0 is later
        // turned into Google by createMap.
        mapTypeSC.setMapType(mMapAgent.getMapType());

        mMapAgent.destroy();
        mMapLayer.refresh();
    }

    @Override
    public void onResume() {
        super.onResume();

        mMapAgent.resume();
        mMapLayer.onShow();
    }

    @Override
    public void onPause() {
        super.onPause();

        mMapAgent.pause();
        mMapLayer.onHide();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Showing the fragment again reapplies the stored type; createMap returns early when
            // that type is already on screen.
            createMap(new MapTypeStore(MyntApplication.getInstance()).getMapType());
        }
    }

    @Nullable
    protected GeoPoint getDeviceLocation(String serialNumber) {
        return getDeviceLocation(findMTDevice(serialNumber));
    }

    @Nullable
    protected GeoPoint getDeviceLocation(@NonNull DeviceState deviceState) {
        // For an online device, the phone's own location fix stands in for the device position: it
        // is written to the stored device data through DeviceDataPresenter and returned. Without a
        // fix, a 3-second location timer starts and the stored coordinates are used instead.
        // getMapWrapper throws IllegalStateException if this runs before a map has been created.
        if (deviceState.online) {
            Location location = mMapAgent.getMapWrapper().getMyLocation();
            if (location != null) {
                DeviceDataPresenter presenter = new DeviceDataPresenter(getContext());
                presenter.updateLocation(deviceState.getSerialNumber(), location.getLatitude(), location.getLongitude(), location.getAccuracy());
                return new GeoPoint(location.getLatitude(), location.getLongitude());
            } else {
                mMapAgent.startLocationRequestTimer();
            }
        }
        // The stored coordinates come from getLatitude and getLongitude. A zero in either one
        // means no position, so the result is null.
        double lat = deviceState.getLatitude();
        double lng = deviceState.getLongitude();
        if (lat != 0 && lng != 0) {
            return new GeoPoint(lat, lng);
        }
        return null;
    }

    // map types: 0 = none, 1 = Google, 2 = Gaode
    private void createMap(int mapType) {
        if (mapType == mMapAgent.getMapType()) {
            return;
        }

        // Type 0 means nothing is stored yet, and Google is the default in that case.
        if (mapType == 0) {
            mapType = 1;
        }
        // Google is used only when Play services is available, otherwise Gaode. Example: stored 0
        // on a phone without Play services becomes 1, then 2, and the tip toast shows once.
        if (mapType == 1
            && !MyntApplication.getInstance().isGooglePlayServicesAvailable())
        {
            if (!FLAG_GOOGLE_MAP_TIP_SHOWN) {
                FLAG_GOOGLE_MAP_TIP_SHOWN = true;
                showToast(R.string.GOOGLE_UNAVAILABLE_TIPS);
            }
            mapType = 2;
        }

        FLAG_MAP_LOADED = false;
        // The container id comes from the subclass and is read on every switch, not only in
        // onCreateView.
        mMapAgent.showMapFragment(mapType, getActivity().getFragmentManager(), generateMapFragContainerResId());
    }


    ////    MapAgent.OnMapLifecycleListener    ////

    @Override
    public void onMapCreated(MapWrapper mapWrapper) {
        // A newly created map starts without the my-location button; onMapLoaded shows it again.
        if (mBtnMyLocation != null && mBtnMyLocation.getVisibility() == View.VISIBLE) {
            mBtnMyLocation.setVisibility(View.GONE);
        }
        mMapLayer.onMapCreated(mapWrapper);
    }

    @Override
    public void onMapLoaded() {
        if (mBtnMyLocation != null && mBtnMyLocation.getVisibility() == View.GONE) {
            mBtnMyLocation.setVisibility(View.VISIBLE);
        }
        FLAG_MAP_LOADED = true;
        mMapLayer.onMapLoaded();
    }


    ////    OnMapEventListener    ////

    @Override
    public void onMapClick(MapWrapper mapWrapper, GeoPoint latLng) {
        mMapLayer.onMapClick(mapWrapper, latLng);
    }

    @Override
    public void onCameraChange(MapWrapper mapWrapper, CameraPosition2 cameraPosition) {
        mMapLayer.onCameraChange(mapWrapper, cameraPosition);
    }

    @Override
    public void onCameraChangeFinish(MapWrapper mapWrapper, CameraPosition2 cameraPosition) {
        mMapLayer.onCameraChangeFinish(mapWrapper, cameraPosition);
    }

    @Override
    public void onMyLocationChange(Location location) {
        mMapLayer.onMyLocationChange(location);
    }


    ////    MapAgent.OnTimeoutListener    ////

    @Override
    public void onMapLoadTimeout() {
            // MapAgent starts the load timer only for Google maps, so this offer to switch to
            // Gaode appears only after a Google map has gone 10 seconds without loading. It is
            // skipped when the fragment is detached or the locale is Japanese.
            if (getActivity() != null && !LocaleUtils.isJapanese(getContext())) {

                new MyntReminderPopWin((BaseActivity) getActivity())
                        .setMsg(R.string.GAODE_TOGGLE_TIPS)
                        .setConfirmButton(R.string.ADD_OK, (popWin, view) -> {
                            popWin.dismiss();
                            createMap(2);
                        })
                        .build().showAtWindowBottom();
            }

    }

    @Override
    public void onMyLocationRequestTimeout() {
        if (getActivity() != null) {
            // Shown when no fix arrives within 3 seconds of a location request, or right away when
            // the my-location button is pressed while a request is pending; confirming opens the
            // system location settings.
            new MyntReminderPopWin((BaseActivity) getActivity())
                    .setMsg(R.string.LOCATION_TIPS)
                    .setConfirmButton(R.string.ADD_OK, (popWin, view) -> {
                        popWin.dismiss();
                        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    })
                    .build().showAtWindowBottom();
        }
    }


    @Override
    protected void onDeviceEvent(int eventId, String serialNumber, Object... params) {
        super.onDeviceEvent(eventId, serialNumber, params);
        // Only layers that track devices receive per-device updates; for the listed event ids, the
        // device is looked up again by serial number and passed to the layer.
        if (mMapLayer instanceof DeviceMapLayer) {
            // device events after which the device on the map layer is updated
            switch (eventId) {
                case 1002:
                case 1003:
                case 1018:
                    ((DeviceMapLayer) mMapLayer).updateDevice(findMTDevice(serialNumber));
                    break;
            }
        }
    }


    /**
     * Subclass hooks, all read in onCreateView except the map fragment container id, which
     * createMap reads on every map switch.
     */
    @LayoutRes
    protected abstract int generateLayoutId();

    @IdRes
    protected abstract int generateMapFragContainerResId();

    @IdRes
    protected abstract int generateMapLayerContainerResId();

    @IdRes
    protected abstract int generateMyLocationBtnResId();

    /**
     * Must not return null: every lifecycle and map callback in this class dereferences the layer
     * without checking.
     */
    @NonNull
    protected abstract LAYER createMapLayer(FrameLayout container);

}
