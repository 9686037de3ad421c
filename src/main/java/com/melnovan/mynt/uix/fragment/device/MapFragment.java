package com.melnovan.mynt.uix.fragment.device;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melnovan.map.AddressTextTask;
import com.melnovan.map.MapWrapper;
import com.melnovan.map.model.GeoPoint;
import com.melnovan.mynt.R;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.map.BaseMapFragment;
import com.melnovan.mynt.map.layer.DeviceMapLayer;
import com.melnovan.mynt.uix.activity.device.DeviceMapActivity;
import com.melnovan.mynt.uix.activity.device.RealTimeActivity;
import com.melnovan.mynt.uix.activity.device.setting.FrequencySettingActivity;
import com.melnovan.mynt.uix.base.BaseActivity;
import com.melnovan.mynt.uix.dlg.MyntReminderPopWin;
import com.melnovan.mynt.uix.view.binder.EnabledStateDisplayer;
import com.melnovan.mynt.util.TimeUtils;

public class MapFragment extends BaseMapFragment<DeviceMapLayer>
        implements View.OnClickListener, DeviceMapLayer.OnDeviceMarkerClickListener {

    private static final String ARG_SN = "sn";

    @BindView(R.id.fl_map_container)
    FrameLayout mFLMapContainer;
    @BindView(R.id.iv_loc)
    ImageView mIVLocation;
    @BindView(R.id.tv_no_location_msg)
    TextView mTVNoLocationMsg;
    @BindView(R.id.tv_location)
    TextView mTVLocation;
    @BindView(R.id.tv_location_time)
    TextView mTVLocationTime;
    @BindView(R.id.iv_arrow)
    ImageView mIVArrow;
    @BindView(R.id.tv_real_time)
    TextView mBtnRealTime;
    @BindView(R.id.ll_real_time)
    LinearLayout mLLRealTime;

    private String mSn;
    private AddressTextTask mLocationAnalysisTask;

    /**
     * The serial is stored under ARG_SN and read back in onCreate; without arguments mSn stays
     * null.
     */
    public static MapFragment newInstance(@NonNull String sn) {
        MapFragment fragment = new MapFragment();
        Bundle arguments = new Bundle();
        arguments.putCharSequence(ARG_SN, sn);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSn = getArguments().getString(ARG_SN);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before the map has loaded, mMapAgent and mMapLayer are not used here; afterwards
        // returning to the screen turns off my-location and re-fits the markers.
        if (FLAG_MAP_LOADED) {
            mMapAgent.getMapWrapper().setMyLocationEnabled(false);
            mMapLayer.fitAll();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the pending lookup stops its result from updating views after the fragment is
        // destroyed.
        if (mLocationAnalysisTask != null && !mLocationAnalysisTask.isCancelled()) {
            mLocationAnalysisTask.cancel(true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base class inflates the layout named by generateLayoutId, so binding and click
        // wiring come after it.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.findViewById(R.id.map_layer).setOnClickListener(this);
        view.findViewById(R.id.rl_location).setOnClickListener(this);
        ButterKnife.bind(this, view);

        TextView mTitleText = view.findViewById(R.id.tv_title);
        mTitleText.setText(findString(R.string.MYNTSETTING_MAP_TITLE));

        TextView mSubTitleText = view.findViewById(R.id.tv_description);
        mSubTitleText.setText(findString(R.string.MYNTSETTING_MAP_DESC));

        mTVNoLocationMsg.setText(findString(R.string.NO_LOCATION_TITLE));

        DeviceState deviceState = findMTDevice(mSn);
        if (deviceState != null) {
            // The real-time row appears only for device type 1 when the current user owns the
            // device, and it is enabled by the same rule as the device's other controls.
            if (deviceState.getDeviceType() == 1 && deviceState.isOwner()) {
                mBtnRealTime.setText(findString(R.string.MYNTSETTING_MAP_REALTIME_TITLE));

                TextView tvRealTimeDesc = view.findViewById(R.id.tv_real_time_desc);
                tvRealTimeDesc.setText(findString(R.string.MYNTSETTING_MAP_REALTIME_DESC));

                mLLRealTime.setVisibility(View.VISIBLE);
                mBtnRealTime.setOnClickListener(this);
                mBtnRealTime.setEnabled(EnabledStateDisplayer.isEnabledFor(deviceState));
            }
            mIVArrow.setOnClickListener(this);
        }

        return view;
    }


    @Override
    protected int generateLayoutId() {
        return R.layout.fragment_device_map;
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
        return 0;
    }

    @NonNull
    @Override
    protected DeviceMapLayer createMapLayer(FrameLayout parent) {
        DeviceMapLayer layer = new DeviceMapLayer(getContext(), parent);
        layer.setClickListener(this);
        return layer;
    }

    @Override
    public void onMapCreated(MapWrapper mapWrapper) {
        super.onMapCreated(mapWrapper);
        // The map wrapper is disabled; taps on the preview go to the map_layer click listener,
        // which opens the full map.
        mapWrapper.setEnabled(false);
    }

    @Override
    public void onMapLoaded() {
        super.onMapLoaded();
        // The first location is shown as soon as the map can display a marker.
        GeoPoint gp = getDeviceLocation(mSn);
        showDeviceLocation(gp);
    }

    @Override
    public void onMyLocationRequestTimeout() {

    }

    @Override
    public void onMapLoadTimeout() {

    }

    @Override
    public void onDeviceMarkerClicked(DeviceMapLayer.MarkerView marker) {
        DeviceMapActivity.toActivity(getActivity(), mSn);
    }

    @Override
    public void onClick(View v) {
        // The map area, the location row and the arrow all open the full device map; only the
        // real-time button takes the separate path.
        switch (v.getId()) {
            case R.id.map_layer:
            case R.id.rl_location:
            case R.id.iv_arrow:
                DeviceMapActivity.toActivity(getActivity(), mSn);
                break;
            case R.id.tv_real_time:
                toRealTimeActivity();
                break;
        }
    }

    @Override
    protected void onDeviceEvent(int event, String deviceSn, Object... args) {
        super.onDeviceEvent(event, deviceSn, args);

        // Events for other devices, or events that arrive before the map has loaded, are ignored.
        if (TextUtils.equals(mSn, deviceSn) && FLAG_MAP_LOADED) {
            if (event == 1002) {
                GeoPoint gp = getDeviceLocation(mSn);
                showDeviceLocation(gp);
            } else if (event == 1015) {
                // Event 1015 carries latitude in args[0] and longitude in args[1] as Double; event
                // 1002 re-reads the stored location instead.
                GeoPoint gp = new GeoPoint((Double) args[0], (Double) args[1]);
                showDeviceLocation(gp);
            }
            // Events 1002 and 1003 also refresh whether the real-time button is enabled.
            if (event == 1002
                    || event == 1003) {
                DeviceState deviceState = findMTDevice(mSn);
                new EnabledStateDisplayer().updateView(deviceState, mBtnRealTime);
            }
        }
    }

    private void showDeviceLocation(GeoPoint gp) {
        // Example: (0.0, 114.0) gives showAddr false, so the map is hidden and the no-location
        // message shown.
        boolean showAddr = gp != null // 任一坐标为0视为定位失败
                && gp.latitude != 0.0 && gp.longitude != 0.0;
        if (showAddr) {
            // Visibility is switched only when the container's state actually changes, so repeated
            // updates leave the views alone.
            if (mFLMapContainer.getVisibility() != View.VISIBLE) {
                mFLMapContainer.setVisibility(View.VISIBLE);
                mIVLocation.setVisibility(View.VISIBLE);
                mTVLocation.setVisibility(View.VISIBLE);
                mTVLocationTime.setVisibility(View.VISIBLE);
                mIVArrow.setVisibility(View.VISIBLE);
                mTVNoLocationMsg.setVisibility(View.GONE);
            }

            // The marker is created once per serial and moved afterwards, and fitAll keeps it in
            // view.
            if (mMapLayer.getMarker(mSn) == null) {
                mMapLayer.addMarkerById(mSn, gp);
            } else {
                mMapLayer.moveMarkerTo(mSn, gp);
            }

            mMapLayer.fitAll();

            // Only one address lookup runs at a time; the older one is cancelled so its result
            // cannot overwrite a newer address.
            if (mLocationAnalysisTask != null && !mLocationAnalysisTask.isCancelled()) {
                mLocationAnalysisTask.cancel(true);
            }

            mLocationAnalysisTask = new AddressTextTask(getContext()) {
                @Override
                protected void onPostExecute(String o) {
                    showLocationText(o);
                }

                protected void showLocationText(String address) {
                    super.onPostExecute(address);
                    // The views are touched only while the fragment is attached to an activity.
                    if (getActivity() != null) {
                        // An empty address means the lookup failed: the no-location text is shown
                        // and the time is hidden.
                        if (TextUtils.isEmpty(address)) {
                            mTVLocation.setText(findString(R.string.NO_LOCATION_TITLE));
                            mTVLocationTime.setVisibility(View.GONE);
                        } else {
                            mTVLocation.setText(address);
                            mTVLocationTime.setVisibility(View.VISIBLE);
                            DeviceState deviceState = findMTDevice(mSn);
                            if(deviceState != null) {
                                // An online device shows the "now" text; otherwise the time comes
                                // from the device's last location timestamp.
                                if (deviceState.online) {
                                    mTVLocationTime.setText(findString(R.string.DISCONNECT_TIME_NOW));
                                } else{
                                    mTVLocationTime.setText(TimeUtils.formatDisconnectTime(deviceState.getLocationTime()));
                                }
                            }
                        }
                    }
                }
            };
            mLocationAnalysisTask.execute(gp);
        } else {
            if (mFLMapContainer.getVisibility() != View.GONE) {
                mFLMapContainer.setVisibility(View.GONE);
                mIVLocation.setVisibility(View.GONE);
                mTVLocation.setVisibility(View.GONE);
                mTVLocationTime.setVisibility(View.GONE);
                mIVArrow.setVisibility(View.GONE);
                mTVNoLocationMsg.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Does nothing for an unknown device; otherwise one of three branches runs, checked in order.
     */
    private void toRealTimeActivity() {
        DeviceState deviceState = findMTDevice(mSn);
        if (deviceState != null) {
            // While the device is online a reminder dialog is shown, with a single button that
            // only dismisses it, instead of opening real-time tracking.
            if (deviceState.online) {
                MyntReminderPopWin myntReminderPopWin = new MyntReminderPopWin((BaseActivity) getActivity());
                myntReminderPopWin
                        .setTitle(R.string.REALTIME_DIALOG_BLE_OPEN_TITLE)
                        .setMsg(R.string.REALTIME_DIALOG_BLE_OPEN_MESSAGE)
                        .setConfirmButton(R.string.GPS_DIALOG_YES, (window, item) -> window.dismiss())
                        .build().showAtWindowBottom();
            } else if (deviceState.getSelectedMode().getMinimum() == 3) {
                MyntReminderPopWin myntReminderPopWin = new MyntReminderPopWin((BaseActivity) getActivity());
                myntReminderPopWin.setTitle(R.string.REALTIME_DIALOG_LOCATION_SLOW_TITLE)
                        .setMsg(R.string.REALTIME_DIALOG_LOCATION_SLOW_MESSAGE)
                        .setConfirmButton("去设置", (window, item) -> {
                        window.dismiss();
                        Intent intent = new Intent(getContext(), FrequencySettingActivity.class);
                        intent.putExtra("device_sn", mSn);
                        startActivity(intent);
                        })
                        .build().showAtWindowBottom();
            } else {
                // 跳转到实时定位
                RealTimeActivity.toActivity(getActivity(), mSn);
            }
        }
    }
}
