/*
 * Shows one device on a map and drives the bottom panel from that device's state; the device is
 * identified by the serial number passed in the arguments. onCreate reads the serial number and
 * builds the presenters, and onCreateView builds the bottom helper. onMapLoaded then places the
 * marker and fills the panel, so the helper must exist before the map finishes loading. The
 * panel's button callbacks route back here to ring, reconnect, report or cancel a loss, share, or
 * navigate. Push and device events from the base class update the marker and panel only for this
 * serial number.
 */
package com.melnovan.mynt.uix.fragment.map;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.melnovan.map.model.GeoPoint;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.model.LocationRecord;
import com.melnovan.mynt.cloud.api.DeviceApi;
import com.melnovan.mynt.cloud.api.bean.Page;
import com.melnovan.mynt.manager.DeviceManager;
import com.melnovan.mynt.map.BaseMapFragment;
import com.melnovan.mynt.map.MapUri;
import com.melnovan.mynt.map.layer.DeviceMapLayer;
import com.melnovan.mynt.persistence.prefs.AppInfoPrefs;
import com.melnovan.mynt.presenter.DeviceDataPresenter;
import com.melnovan.mynt.presenter.DeviceFuncPresenter;
import com.melnovan.mynt.presenter.DeviceInfoPresenter2;
import com.melnovan.mynt.uix.activity.report.ReportLossActivity;
import com.melnovan.mynt.uix.activity.report.ShareDeviceActivity;
import com.melnovan.mynt.uix.adapter.MapTrackAdapter;
import com.melnovan.mynt.uix.base.BaseActivity;
import com.melnovan.mynt.uix.dlg.MyntReminderPopWin;
import com.melnovan.mynt.uix.helper.MapBottomViewHelper;
import com.melnovan.mynt.util.TimeUtils;

import java.util.Collections;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * 设备地图。
 */
public class DeviceMapFragment extends BaseMapFragment<DeviceMapLayer>
                               implements MapBottomViewHelper.MapBottomFunctionCallback {

    /**
     * Serial number of the shown device, read from the "device_sn" argument in onCreate; it keys
     * marker lookups, presenter queries and event filtering.
     */
    protected String mSn;
    protected MapBottomViewHelper mMapBottomHelper;

    protected DeviceInfoPresenter2 mDeviceInfoPresenter;
    protected DeviceDataPresenter mDevicePresenter;


    /**
     * Stores the serial number under "device_sn", the key onCreate reads back; a subclass factory
     * must use the same key.
     */
    public static DeviceMapFragment newInstance(String sn) {

        DeviceMapFragment fragment = new DeviceMapFragment();

        Bundle args = new Bundle();
        args.putString("device_sn", sn);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments returns null when no arguments were set, so the fragment must be created
        // through a factory that sets them.
        Bundle args = getArguments();
        mSn = args.getString("device_sn");
        mDeviceInfoPresenter = new DeviceInfoPresenter2(getContext());
        mDevicePresenter = new DeviceDataPresenter(getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper is only created in onCreateView, so it is null when no view was ever built.
        if (null != mMapBottomHelper) {
            mMapBottomHelper.cancelLocationTask();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The base class inflates the layout, and the helper is given that root view.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        initMapBottomHelper(view);
        return view;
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
    protected DeviceMapLayer createMapLayer(FrameLayout layout) {
        return new DeviceMapLayer(getContext(), layout);
    }

    /**
     * Nothing is shown when the device is null or its type is 1. For other devices, if the
     * presenter's record says report mode and found, the track history is loaded instead.
     * Otherwise the current location and a time text go to the panel, and a reminder popup appears
     * when no location is known.
     */
    private void initMapBottomData(DeviceState device) {

        boolean notifyLocationNotSet = true;

        if (null != device && device.getDeviceType() != 1) {

            // Report mode and found state come from the presenter's own record, not from the
            // device passed in.
            DeviceState reportDevice = mDevicePresenter.getDevice(mSn);

            if (null != reportDevice && reportDevice.isReportMode() && reportDevice.isFound()) {

                addFoundLocations();
            } else {

                // 设置经纬度，回显定位面板。
                GeoPoint currentLocation = getDeviceLocation(device);
                notifyLocationNotSet = (currentLocation == null);
                if (notifyLocationNotSet) {
                    showNoLocationPop();
                }

                // Online devices show the "now" text; offline ones show the formatted
                // getLocationTime value.
                String time = device.online
                        ? findString(R.string.DISCONNECT_TIME_NOW)
                        : TimeUtils.formatDisconnectTime(device.getLocationTime());
                // currentLocation may be null here; the helper gets it together with the time
                // text.
                mMapBottomHelper.showLocation(currentLocation, time);
            }
        }
    }

    private void initMapBottomHelper(View view) {
        // setCallback(this) routes the panel's buttons to the click methods below.
        mMapBottomHelper = new MapBottomViewHelper(MyntApplication.getInstance(), view, mSn);
        mMapBottomHelper.setCallback(this);
    }

    @Override
    public void onMapLoaded() {
        super.onMapLoaded();

        // 回显我们物件标点位置
        DeviceState device = findMTDevice(mSn);
        displayDeviceOnMap(device);

        initMapBottomData(device);
    }

    @Override
    public void onRingClick() {

        // The device must be known for this serial number, because the result is used without a
        // check.
        DeviceState device = findMTDevice(mSn);

        // Only online devices get the alarm toggled; offline ones get a toast that includes the
        // device name.
        if (device.online) {
            DeviceManager.getInstance().toggleAlarm(device);
        } else {
            showToast(findString(R.string.OFFLINE_TIPS, device.getName()));
        }
    }

    @Override
    public void onReconnectClick() {
        // When connectDevice returns false, a toast is shown and updateSignal is called with the
        // device's current flags and true; when it returns true, nothing else happens here.
        if (!DeviceManager.getInstance().connectDevice(mSn)) {
            showToast(R.string.TOAST_AUTO_CONNECT);
            mDevicePresenter.updateSignal(mSn,findMTDevice(mSn).getFlags(),true);
        }
    }

    @Override
    public void onReportLostClick() {
        ReportLossActivity.toActivity(getActivity(), mSn);
    }

    @Override
    public void onCancelReportLostClick() {

        // A fresh presenter is created on each click, and reportDevice is called with false for
        // this serial number.
        DeviceFuncPresenter presenter = new DeviceFuncPresenter(getContext());
        presenter.reportDevice(mSn, false);
    }

    @Override
    public void onAskHelpClick() {
        Intent intent = new Intent(getContext(), ShareDeviceActivity.class);
        // Uses the same "device_sn" key as the fragment arguments, then applies the custom open
        // and close animations.
        intent.putExtra("device_sn", mSn);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
    }

    @Override
    public void onNavigationClick() {
        // Navigation needs a marker, its position and the phone's own location; if any of them is
        // missing, the click does nothing.
        DeviceMapLayer.MarkerView markerView = mMapLayer.getMarker(mSn);
        if (markerView != null) {
            final GeoPoint destinationPoint = markerView.getLocation();
            final Location currentLocation = mMapAgent.getMapWrapper().getMyLocation();

            if (currentLocation != null && destinationPoint != null) {
                // The callback gets a MapUri or null. With null, a geo: view intent is sent, e.g.
                // "geo:31.2,121.5" for a marker at latitude 31.2 and longitude 121.5, and a
                // failure to start it shows a no-app toast. Otherwise the route runs from the
                // phone's location to the marker.
                MapUri.selectMapApp(getActivity(), mapUri -> {
                    if (mapUri == null) {
                        try {
                            // 未选择地图应用时，通过geo协议打开系统地图
                            Uri baiduMapUri = Uri.parse("geo:" + destinationPoint.latitude + "," + destinationPoint.longitude);
                            Intent intent = new Intent(Intent.ACTION_VIEW, baiduMapUri);
                            getActivity().startActivity(intent);
                        } catch (Exception e) {
                            showToast(R.string.NAVIGATION_NO_APP);
                            e.printStackTrace();
                        }
                    } else {
                        mapUri.navigateRoute(currentLocation.getLatitude(),
                                currentLocation.getLongitude(),
                                destinationPoint.latitude,
                                destinationPoint.longitude);
                    }
                });
            }
        }
    }

    @Override
    public void onMoveToLocation(MapTrackAdapter.MapTrackBean trackBean, int index) {
        // Here index is ignored and only the device marker moves to the track point;
        // GpsMapFragment overrides this.
        mMapLayer.moveMarkerTo(mSn, new GeoPoint(trackBean.latitude, trackBean.longitude));
    }

    protected void displayDeviceOnMap(String sn) {
        // Looks up the device by serial number, then uses the overload below.
        DeviceState device = findMTDevice(sn);

        displayDeviceOnMap(device);
    }

    /**
     * 回显设备在地图的坐标。<br>
     *
     * @param device 物件信息
     */
    protected void displayDeviceOnMap(DeviceState device) {
        Log.i(TAG, "displayDeviceOnMap.");

        // With no device location, no marker is added and the camera is centred on the phone's own
        // location; if that is unknown too, the map stays as it is.
        GeoPoint location = getDeviceLocation(device);
        if (location == null) {
            Location l = mMapAgent.getMapWrapper().getMyLocation();
            if (l != null) {
                GeoPoint l2 = new GeoPoint(l.getLatitude(), l.getLongitude());
                mMapAgent.getMapWrapper().moveCamera(l2, mMapAgent.getMapWrapper().getSuitableZoomLevel());
            }
        } else {
            // The first call adds the marker and later calls move it, so repeated calls reuse the
            // marker found for this serial number.
            if (mMapLayer.getMarker(device.getSerialNumber()) == null) {
                mMapLayer.addMarker(device, location);
            } else {
                mMapLayer.moveMarkerTo(device.getSerialNumber(), location);
            }
            mMapLayer.fitAll();

            // 第一次进入地图界面时弹出地图提示
            if (device.getLocationAccuracy() > 0) {
                AppInfoPrefs prefs = new AppInfoPrefs(getContext());
                if (prefs.isFirstDeviceMap()) {
                    mMapLayer.showTip(findString(R.string.MYNTSETTING_FRIST_NOTICE), location);
                    prefs.setFirstDeviceMap(false);
                }
            }
        }
    }

    private void showNoLocationPop() {
        // The cast requires the host activity to be a BaseActivity; the confirm button only
        // dismisses the popup.
        new MyntReminderPopWin((BaseActivity) getActivity())
            .setMsg(R.string.NO_LOCATION_TITLE)
            .setConfirmButton(R.string.ADD_OK, (w, v) -> w.dismiss())
            .build()
            .showAtWindowBottom();
    }

    /**
     * 获取设备上次断连时的经纬度<br>
     *
     */
    private LocationRecord getDeviceDisconnectLocation() {
        // Latitude and longitude are read from getLatitude and getLongitude, with
        // getLocationTime as the time. Either coordinate being exactly 0 yields null.
        DeviceState device = mDevicePresenter.getDevice(mSn);
        // The presenter must know the device, because its record is read without a check. Because
        // zero counts as unset, a real point on the equator or the prime meridian is dropped as
        // well.
        double latitude = device.getLatitude();
        double longitude = device.getLongitude();
        LocationRecord loc2 = null;
        if (latitude != 0 && longitude != 0) {
            loc2 = new LocationRecord();
            loc2.setLatitude(latitude);
            loc2.setLongitude(longitude);
            loc2.setTime(device.getLocationTime());
            loc2.setEnabled(true);
        }
        return loc2;
    }

    private void addFoundLocations() {
        // Loads page 1 with up to 100 records for this serial number. It adds the device's last
        // disconnect location when one exists, then hands the list to the panel newest first.
        // Results are observed on the main thread so the panel can be updated directly, and errors
        // go to onException.
        if (null != mMapBottomHelper) {

            DeviceApi api = new DeviceApi(getContext());
            api.getLocations(mSn, 1, 100)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Page<List<LocationRecord>>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            DeviceMapFragment.this.onException(e);
                        }

                        @Override
                        public void onNext(Page<List<LocationRecord>> listPage) {

                            List<LocationRecord> locationList = listPage.getData();

                            // Each call builds a new record, so the presence check and the added
                            // record are separate objects. The page's list must accept add and
                            // sort.
                            if (getDeviceDisconnectLocation() != null) {
                                locationList.add(getDeviceDisconnectLocation());
                            }

                            // 按照时间降序排序
                            Collections.sort(locationList, (lhs, rhs) -> Long.compare(rhs.getTime(), lhs.getTime()));
                            // Example: records at times 100, 300 and 200 reach the panel as 300,
                            // 200, 100; Long.compare avoids the overflow that subtracting large
                            // times could cause.
                            mMapBottomHelper.showDeviceTracks(locationList);
                        }
                    });
        }

    }

    @Override
    protected void onPushEvent(int action, Object... params) {
        // The base class handles the event first. Action 103 for this device moves the marker and
        // the panel to the device's stored location; other serial numbers and other actions are
        // ignored here.
        super.onPushEvent(action, params);
        switch(action) {
            case 103:
                // For action 103, params[0] must be the serial number as a String.
                String sn = (String) params[0];
                if (TextUtils.equals(sn, mSn)) {

                    // The position comes from the presenter's record, not from the event
                    // parameters; nothing changes when that record has no coordinates.
                    LocationRecord followedLoc = getDeviceDisconnectLocation();
                    if (followedLoc != null) {
                        mMapLayer.moveMarkerTo(mSn, new GeoPoint(followedLoc.getLatitude(), followedLoc.getLongitude()));
                        mMapBottomHelper.showDeviceLocation(followedLoc);
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDeviceEvent(int event, String sn, Object... params) {
        super.onDeviceEvent(event, sn, params);
        // Device events reach the panel only for this serial number, while BLE events below are
        // passed on without filtering.
        if (TextUtils.equals(sn, mSn)) {
            mMapBottomHelper.onNotification(sn, event, params);
        }
    }

    @Override
    protected void onBleEvent(int event, Object... params) {
        super.onBleEvent(event, params);
        mMapBottomHelper.onDeviceEvent(event, params);
    }

}
