/*
 * Runs the map's bottom panel: an address and time readout with a go button, a horizontal timeline
 * of track points, and a row of device function buttons. The constructor inflates the panel from a
 * ViewStub if needed, anchors the map views above it, and then wires the views. Taps on device
 * buttons, the go button and timeline items are passed to a MapBottomFunctionCallback. Tracks
 * arrive through showDeviceTracks (adapter mode 1) or setTracks (mode 0). Selecting a track starts
 * an AddressTextTask that fills the readout when its address arrives, and each new lookup cancels
 * the previous one. onDeviceEvent and onNotification turn numeric event codes into
 * DeviceFuncHelper states.
 */
package com.melnovan.mynt.uix.helper;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnovan.common.ui.adapter.SimpleRecyclerViewAdapter;
import com.melnovan.map.AddressTextTask;
import com.melnovan.map.model.GeoPoint;
import com.melnovan.mynt.R;
import com.melnovan.mynt.model.LocationRecord;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.notice.OvalToast;
import com.melnovan.mynt.uix.adapter.MapTrackAdapter;
import com.melnovan.mynt.uix.helper.device.DeviceFuncHelper;
import com.melnovan.mynt.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the go button's click listener and as the timeline adapter's item listener.
 */
public class MapBottomViewHelper implements View.OnClickListener, SimpleRecyclerViewAdapter.OnItemViewClickListener {
    private final String tag = MapBottomViewHelper.class.getSimpleName();

    /**
     * After inflateLayout this points at the inflated bottom panel, not at the root passed in, so
     * all later lookups stay inside the panel.
     */
    private View rootView;
    private Context context;

    private TextView addressView;
    private TextView timeView;
    private RelativeLayout goButton;
    private RecyclerView timeline;

    private DeviceFuncHelper deviceFuncHelper;
    private ViewGroup functionContainer;

    private MapTrackAdapter trackAdapter;
    /**
     * Holds the latest address lookup so a newer request or cancelLocationTask can stop it.
     */
    private AddressTextTask locationTask;
    /**
     * May be null; every forward checks it, so taps do nothing until setCallback is called.
     */
    private MapBottomFunctionCallback callback;
    private String deviceId;

    public interface MapBottomFunctionCallback {
        void onRingClick();
        void onReconnectClick();
        void onReportLostClick();
        void onCancelReportLostClick();
        void onAskHelpClick();

        void onNavigationClick();
        void onMoveToLocation(MapTrackAdapter.MapTrackBean bean, int index);
    }

    /**
     * A no-op implementation, so a caller can subclass it and override only the events it cares
     * about.
     */
    public static class EmptyFunctionCallback implements MapBottomFunctionCallback {

        @Override
        public void onRingClick() {
        }

        @Override
        public void onReconnectClick() {
        }

        @Override
        public void onReportLostClick() {
        }

        @Override
        public void onCancelReportLostClick() {
        }

        @Override
        public void onAskHelpClick() {
        }

        @Override
        public void onNavigationClick() {
        }

        @Override
        public void onMoveToLocation(MapTrackAdapter.MapTrackBean bean, int index) {
        }
    }

    public MapBottomViewHelper(Context context, View root, String deviceId) {
        this.rootView = root;
        this.context = context;
        this.deviceId = deviceId;

        // Must run before initViews, because it re-points rootView at the panel that initViews
        // searches.
        inflateLayout();
        initViews();
    }

    private void initViews() {
        addressView = (TextView) rootView.findViewById(R.id.tv_address);
        addressView.setText(LanguageManager.getString(R.string.MAP_DATE_NULL));
        timeView = (TextView) rootView.findViewById(R.id.tv_time);
        timeView.setText(LanguageManager.getString(R.string.MAP_ADDRESS_UPDATING));

        goButton = (RelativeLayout) rootView.findViewById(R.id.btn_go);
        goButton.setOnClickListener(this);

        timeline = (RecyclerView) rootView.findViewById(R.id.rv_timeline);
        // reverseLayout is true, so position 0 is laid out at the end of the row instead of the
        // start.
        LinearLayoutManager mgr = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true);
        timeline.setLayoutManager(mgr);
        timeline.setHasFixedSize(true);

        trackAdapter = new MapTrackAdapter();
        trackAdapter.setOnItemViewClickListener(this);

        timeline.setAdapter(trackAdapter);

        functionContainer = (ViewGroup) rootView.findViewById(R.id.ll_device_function);
        deviceFuncHelper = new DeviceFuncHelper(functionContainer);
        deviceFuncHelper.refreshByDeviceId(deviceId);
        deviceFuncHelper.setDeviceFuncListener(new DeviceFuncHelper.DeviceFuncListener() {
            @Override
            public void onRingClick(View btn) {
                if (callback != null) {
                    callback.onRingClick();
                }
            }

            @Override
            public void onReconnectClick(View btn) {
                // The reconnect button is hidden only after the callback has been told; with no
                // callback the tap changes nothing.
                if (callback != null) {
                    callback.onReconnectClick();
                    deviceFuncHelper.setReconnectVisible(false);
                }
            }

            @Override
            public void onReportClick(View btn) {
                if (callback != null) {
                    callback.onReportLostClick();
                }
            }

            @Override
            public void onFoundClick(View btn) {
                if (callback != null) {
                    callback.onCancelReportLostClick();
                }
            }

            @Override
            public void onAskHelpClick(View btn) {
                if (callback != null) {
                    callback.onAskHelpClick();
                }
            }
        });
    }

    /**
     * Builds seven fixed points whose times descend from first to last; bean3 is a multi-track
     * entry spanning 1494406760 - 1494404960 = 1800 seconds. It shows them in mode 0.
     */
    private void loadSampleTracks() {
        List<MapTrackAdapter.MapTrackBean> list = new ArrayList<>();

        MapTrackAdapter.MapTrackBean bean0 = new MapTrackAdapter.MapTrackBean();
        bean0.latitude = 31.499405;
        bean0.longitude = 120.387222;
        bean0.startTime = 1494414438;
        bean0.endTime = 1494414438;
        list.add(bean0);

        MapTrackAdapter.MapTrackBean bean1 = new MapTrackAdapter.MapTrackBean();
        bean1.latitude = 31.500105;
        bean1.longitude = 120.364891;
        bean1.startTime = 1494412339;
        bean1.endTime = 1494412339;
        list.add(bean1);

        MapTrackAdapter.MapTrackBean bean2 = new MapTrackAdapter.MapTrackBean();
        bean2.latitude = 31.499405;
        bean2.longitude = 120.387222;
        bean2.startTime = 1494412052;
        bean2.endTime = 1494412052;
        list.add(bean2);

        MapTrackAdapter.MapTrackBean bean3 = new MapTrackAdapter.MapTrackBean();
        bean3.latitude = 31.500105;
        bean3.longitude = 120.364891;
        bean3.startTime = 1494404960;
        bean3.endTime = 1494406760;
        bean3.multiTrack = true;
        list.add(bean3);

        MapTrackAdapter.MapTrackBean bean4 = new MapTrackAdapter.MapTrackBean();
        bean4.latitude = 31.487103;
        bean4.longitude = 120.381462;
        bean4.startTime = 1494404545;
        bean4.endTime = 1494404545;
        list.add(bean4);

        MapTrackAdapter.MapTrackBean bean5 = new MapTrackAdapter.MapTrackBean();
        bean5.latitude = 31.500105;
        bean5.longitude = 120.364891;
        bean5.startTime = 1494391402;
        bean5.endTime = 1494391402;
        list.add(bean5);

        MapTrackAdapter.MapTrackBean bean6 = new MapTrackAdapter.MapTrackBean();
        bean6.latitude = 31.499405;
        bean6.longitude = 120.387222;
        bean6.startTime = 1494389363;
        bean6.endTime = 1494389363;
        list.add(bean6);

        trackAdapter.setData(list);
        trackAdapter.setTrackMode(0);
    }

    private void inflateLayout() {
        // Reuses the panel if it was already inflated, because a ViewStub leaves the hierarchy
        // after its first inflate and could not be found again.
        View layout = rootView.findViewById(R.id.inflateId_layout_map_bottom);
        if (layout == null) {
            ViewStub mapBottomStub = (ViewStub) rootView.findViewById(R.id.stub_map_bottom);
            layout = mapBottomStub.inflate();
        }

        // 记录root，设置map和map_layer的锚点
        View root = rootView;
        // The local root keeps the outer layout so the map views, which live outside the panel,
        // can still be found.
        rootView = layout;

        // Anchors both map frames above the panel so the panel does not cover them; the casts
        // require RelativeLayout parents.
        FrameLayout map = (FrameLayout) root.findViewById(R.id.map);
        ((RelativeLayout.LayoutParams) map.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.inflateId_layout_map_bottom);

        FrameLayout mapLayer = (FrameLayout) root.findViewById(R.id.map_layer);
        ((RelativeLayout.LayoutParams) mapLayer.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.inflateId_layout_map_bottom);
    }

    public void cancelLocationTask() {
        if (locationTask != null && !locationTask.isCancelled()) {
            // Passes true so the running lookup may be interrupted, not just flagged.
            locationTask.cancel(true);
        }
    }

    public void setFunctionVisible(boolean show) {
        if (functionContainer == null) return;
        int vis = functionContainer.getVisibility();
        // Acts only on a real change: showing when GONE or hiding when VISIBLE. An INVISIBLE
        // container is left as it is, so show=true with INVISIBLE returns early.
        if (!(show && vis == View.GONE) && !(!show && vis == View.VISIBLE))
            return;

        int visibility = show ? View.VISIBLE : View.GONE;
        functionContainer.setVisibility(visibility);
    }

    public void setCallback(MapBottomFunctionCallback callback) {
        this.callback = callback;
    }

    public void selectTrack(int index) {
        if (trackAdapter != null) {
            trackAdapter.setSelectedIndex(index);
        }
    }

    /**
     * Relies on trackAdapter, which the constructor always creates.
     */
    public MapTrackAdapter.MapTrackBean getSelectedTrack() {
        return trackAdapter.getSelectedTrack();
    }

    public int getSelectedTrackIndex() {
        return trackAdapter.getSelectedTrackIndex();
    }

    /**
     * Each record becomes a point with start and end both set to the record time; a null list
     * leaves the timeline unchanged.
     */
    public void showDeviceTracks(List<LocationRecord> list) {
        if (list == null) {
            return;
        }
        List<MapTrackAdapter.MapTrackBean> tracks = new ArrayList<>();
        MapTrackAdapter.MapTrackBean bean;
        for (LocationRecord bean0 : list) {
            bean = new MapTrackAdapter.MapTrackBean();
            bean.latitude = bean0.getLatitude();
            bean.longitude = bean0.getLongitude();
            bean.startTime = bean0.getTime();
            bean.endTime = bean0.getTime();
            bean.disconnectLocation = bean0.isEnabled();
            tracks.add(bean);
        }

        // Mode 1 also makes showTrack format times with disconnect wording.
        trackAdapter.setTrackMode(1);
        trackAdapter.setData(tracks);
    }

    public void setTracks(List<MapTrackAdapter.MapTrackBean> list) {
        if (list != null) {
            trackAdapter.setData(list);
            // Resets to mode 0 so points set here are not formatted as disconnect locations.
            if (trackAdapter.getTrackMode() != 0) {
                trackAdapter.setTrackMode(0);
            }
        }
    }

    public void showDeviceLocation(LocationRecord record) {
        if (record != null) {
            GeoPoint point = new GeoPoint(record.getLatitude(), record.getLongitude());
            String time = TimeUtils.formatDisconnectTime(record.getTime());
            showLocation(point, time);
        }
    }

    public void showTrack(MapTrackAdapter.MapTrackBean bean) {
        if (bean != null) {
            GeoPoint point = new GeoPoint(bean.latitude, bean.longitude);
            // The time format is chosen by the adapter's current mode, not by the point itself.
            boolean disconnect = this.trackAdapter.getTrackMode() == 1;
            String time = bean.formatTime(disconnect);
            showLocation(point, time);
        }
    }

    public void showLocation(GeoPoint point, final String time) {
        // A coordinate of exactly 0 on either axis counts as no location. For example, (0, 120.38)
        // cancels any pending lookup, hides the time and go button, and shows the no-location
        // text.
        if (point == null || point.latitude == 0 || point.longitude == 0) {
            cancelLocationTask();
            timeView.setVisibility(View.INVISIBLE);
            goButton.setVisibility(View.INVISIBLE);
            addressView.setText(LanguageManager.getString(R.string.NO_LOCATION_TITLE));
            return;
        }

        Log.i(tag, "showLocation: time=" + time);

        // 取消之前的任务
        if (locationTask != null && !locationTask.isCancelled()) {
            locationTask.cancel(true);
        }

        // 创建新的任务
        locationTask = new AddressTextTask(context) {
            // The anonymous task captures time, which is why it is final. The address and time are
            // written only after the lookup returns.
            @Override
            protected void onPostExecute(String str) {
                String address = str;
                super.onPostExecute(str);
                // An empty address leaves the earlier text and visibility in place. The time is
                // shown only when it is non-empty, so a previously hidden time view stays hidden.
                if (!TextUtils.isEmpty(address) && addressView != null) {
                    addressView.setText(address);
                    goButton.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(time)) {
                        Log.i(tag, "onPostExecute: set time: " + time);
                        timeView.setText(time);
                        timeView.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        // 获取地址
        locationTask.execute(point);
    }

    /**
     * Event 12 expects args[0] to be a device id and args[1] a ring flag; event 5 expects args[0]
     * to be a device id. Events for any other device id are ignored.
     */
    public void onDeviceEvent(int event, Object... args) {
        switch (event) {
            case 12:
                String deviceId = (String) args[0];
                if (TextUtils.equals(this.deviceId, deviceId)) {
                    boolean ring = (boolean) args[1];
                    deviceFuncHelper.setRingState(ring);
                }
                break;
            case 5:
                if (TextUtils.equals(this.deviceId, (String) args[0])) {
                    deviceFuncHelper.setState(6);
                }
                break;
        }
    }

    /**
     * These notifications are not filtered by device. For 1014, args[0] picks between state 3 and
     * a full refresh, and args[1] false shows a failure toast in both cases.
     */
    public void onNotification(String tag, int event, Object... args) {
        switch (event) {
            case 1002:
                deviceFuncHelper.setState(1);
                break;
            case 1003:
                deviceFuncHelper.refreshByDeviceId(deviceId);
                break;
            case 1020:
                boolean howling = (boolean) args[0];
                deviceFuncHelper.setState(howling ? 4 : 5);
                break;
            case 1014:
                boolean needHowling = (boolean) args[0];
                if (needHowling) {
                    deviceFuncHelper.setState(3);
                } else {
                    deviceFuncHelper.refreshByDeviceId(deviceId);
                }
                boolean success = (boolean) args[1];
                if (!success) {
                    OvalToast.showToastById(context, R.string.NOTI_POSTPONE_FAILED, Toast.LENGTH_SHORT);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (callback == null) {
            return;
        }
        // Only the go button registers this listener.
        switch (v.getId()) {
            case R.id.btn_go:
                callback.onNavigationClick();
                break;
        }
    }

    /**
     * Marks the point selected and refreshes the address readout before telling the callback, so
     * the panel is already updated when the map moves.
     */
    public void onTrackItemClick(View view, int position, MapTrackAdapter.MapTrackBean bean) {
        trackAdapter.setSelectedIndex(position);
        showTrack(bean);

        if (callback != null) {
            callback.onMoveToLocation(bean, position);
        }
    }

    @Override
    public void onItemViewClick(View view, int position, Object object) {
        // The cast assumes the adapter holds only MapTrackBean items.
        onTrackItemClick(view, position, (MapTrackAdapter.MapTrackBean) object);
    }
}
