/*
 * Shows a tip, a text plus an image, matching the device's state: online, connecting, nearby,
 * reported, or disconnected for a long or short time. initView picks the first tip from the stored
 * device, and BLE and device events switch tips later. Rotating tips run on a java.util.Timer
 * whose RotationTask posts each item to mHandler, which sets the views. Every show method first
 * cancels the timer through checkPollingTask, so fixed tips are not overwritten by an old
 * rotation. For a disconnected device with a stored position, the phone's location is fetched and
 * compared with it.
 */
package com.melnovan.mynt.uix.fragment.device;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.melnovan.map.LocationUtil;
import com.melnovan.mynt.R;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.uix.base.BaseFragment;
import com.melnovan.mynt.util.FirmwareUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TipFragment extends BaseFragment {

    /**
     * Message what for a tip item posted by RotationTask.
     */
    private static final int MSG_POLLING = 10;
    /**
     * Milliseconds between tip changes, 10 seconds.
     */
    private static final int POLLING_INTERVAL = 10000;

    private View mContentView;
    @BindView(R.id.tv_title)
    TextView mTextTitle;
    @BindView(R.id.iv_thumb)
    ImageView mImageThumb;
    @BindView(R.id.tv_description)
    TextView mTextDescription;

    protected String mDeviceSn;

    private Timer mPollingTimer;

    /**
     * True when the device type is 0, and also when the device is not found. It picks between two
     * image variants for the alarm and ask-help tips.
     */
    private boolean FLAG_MYNT_OR_ES = true;

    /**
     * Receives items from RotationTask's Timer thread and sets the text and image here. A null
     * item, or a fragment with no activity, leaves the views as they are.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_POLLING:
                    TipItem item = (TipItem) msg.obj;
                    if (item != null && getActivity() != null) {
                        mTextDescription.setText(findString(item.textResId));
                        mImageThumb.setImageResource(item.imageResId);
                    }
                    break;

                default:
            }
        }
    };

    public static TipFragment newInstance(@NonNull String sn) {
        TipFragment fragment = new TipFragment();
        Bundle args = new Bundle();
        args.putCharSequence("device_sn", sn);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceSn = getArguments().getString("device_sn");
        DeviceState d = findMTDevice(mDeviceSn);
        if (d != null) {
            FLAG_MYNT_OR_ES = d.getDeviceType() == 0;
        }
        // Created here so checkPollingTask has a timer to cancel before the first tip is shown.
        mPollingTimer = new Timer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued tip messages so none reach the views after destroy.
        mHandler.removeCallbacksAndMessages(null);
        if (mPollingTimer != null) {
            mPollingTimer.cancel();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_device_tip, container, false);
        ButterKnife.bind(this, mContentView);

        TextView tvTitle = mContentView.findViewById(R.id.tv_title);
        tvTitle.setText(findString(R.string.MYNTSETTING_TIPS_TITLE));

        return mContentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the views exist, because every tip writes to the bound views.
        initView();
    }

    protected void initView() {
        DeviceState state = findMTDevice(mDeviceSn);
        if (state == null) {
            return;
        }

        // Enabled gives the online rotation and connecting gives the connecting tip; otherwise the
        // stored position decides.
        if (FirmwareUtils.isEnabled(state)) {
            showOnlineTips();
        } else {
            if (state.connecting) {
                showConnectingTips();
            } else {
                double lat = state.getLatitude();
                double lng = state.getLongitude();
                // Coordinates of 0,0 count as no stored position, so the disconnected tip shows
                // without a location lookup.
                if (lat == 0 && lng == 0) {
                    showDisconnectedTip();
                } else {
                    processDisconnectLocation(lat, lng);
                }
            }
        }
    }

    @Override
    protected void onBleEvent(int event, Object... params) {
        super.onBleEvent(event, params);
        switch (event) {
            case 5:
                // For BLE event 5, params[0] is the serial number.
                String sn = (String) params[0];
                if (TextUtils.equals(mDeviceSn, sn)) {
                    showConnectingTips();
                }
                break;

            default:
        }
    }

    @Override
    protected void onDeviceEvent(int event, String sn, Object... params) {
        super.onDeviceEvent(event, sn, params);
        if (TextUtils.equals(sn, mDeviceSn)) {
            switch (event) {
                case 1002:
                    showOnlineTips();
                    break;
                case 1003:
                    showWalkAroundTips();
                    break;
                case 1014:
                    // For 1014, params[0] is reported and params[1] is disconnected. Nothing
                    // changes unless disconnected is true. A reported device gets the reported
                    // rotation; otherwise the position check runs as in initView.
                    boolean reported = (boolean) params[0];
                    boolean disconnected = (boolean) params[1];
                    if (disconnected) {
                        if (reported) {
                            showReportedTip();
                        } else {
                            DeviceState state = findMTDevice(mDeviceSn);
                            double lat = state.getLatitude();
                            double lng = state.getLongitude();
                            processDisconnectLocation(lat, lng);
                        }
                    }
                    break;
            }
        }
    }

    private void showOnlineTips() {
        checkPollingTask();
        // A cancelled Timer cannot schedule again, so a new one is made before scheduling.
        mPollingTimer = new Timer();
        RotationTask rotationTask = new RotationTask();
        rotationTask.addEntry(new TipItem(R.string.MYNTSETTING_TIPS_RING_DESC, R.drawable.img_tips_device_alarm_200x120dp));
        rotationTask.addEntry(new TipItem(R.string.MYNTSETTING_TIPS_ALARM_DESC, FLAG_MYNT_OR_ES ? R.drawable.img_tips_phone_alarm_mynt_200x120dp : R.drawable.img_tips_phone_alarm_es_200x120dp));
        // Delay 0 shows the first tip at once, then the two tips alternate every 10 seconds.
        mPollingTimer.schedule(rotationTask, 0, POLLING_INTERVAL);
    }

    private void showConnectingTips() {
        checkPollingTask();
        mTextDescription.setText(findString(R.string.MYNTSETTING_TIPS_CONNECT_DESC));
        mImageThumb.setImageResource(R.drawable.img_tips_connecting_200x120dp);
    }

    private void showWalkAroundTips() {
        checkPollingTask();

        mTextDescription.setText(findString(R.string.MYNTSETTING_TIPS_WALK));
        mImageThumb.setImageResource(R.drawable.img_tips_walk_around_200x120dp);
    }

    /**
     * A device in report mode gets the reported rotation; otherwise the age of the last location
     * chooses the tip.
     */
    private void showDisconnectedTip() {
        checkPollingTask();
        DeviceState device = findMTDevice(mDeviceSn);

        // 先判断设备是否被上报为丢失
        if (device.isReportMode()) {
            showReportedTip();
        } else {
            // 断开时间超过 1h
            long seconds = device.getLocationTime();
            // getLocationTime is in seconds. A value 1000 s before now gives a difference of
            // 1,000,000 ms, under 3,600,000, so the map tip shows. A value 4000 s before now gives
            // 4,000,000 ms, so the notification tip shows.
            long milliseconds = seconds * 1000;
            long now = System.currentTimeMillis();
            if (now - milliseconds > 3600000) {
                mTextDescription.setText(findString(R.string.MYNTSETTING_TIPS_NOTICE));
                mImageThumb.setImageResource(R.drawable.img_tips_open_notification_200x120dp);
            } else {
                showMapTip();
            }
        }
    }

    private void showReportedTip() {
        checkPollingTask();
        mPollingTimer = new Timer();
        RotationTask rotationTask = new RotationTask();
        rotationTask.addEntry(new TipItem(R.string.MYNTSETTING_TIPS_ASKHELP_DESC, FLAG_MYNT_OR_ES ? R.drawable.img_tips_ask_help_mynt_200x120dp : R.drawable.img_tips_ask_help_es_200x120dp));
        rotationTask.addEntry(new TipItem(R.string.MYNTSETTING_TIPS_MAP_DESC, R.drawable.img_tips_map_200x120dp));
        mPollingTimer.schedule(rotationTask, 0, POLLING_INTERVAL);
    }

    private void showMapTip() {
        checkPollingTask();
        mImageThumb.setImageResource(R.drawable.img_tips_map_200x120dp);
        mTextDescription.setText(findString(R.string.MYNTSETTING_TIPS_MAP_DESC));
    }

    /**
     * Shows the disconnected tip at once, then starts a phone location fix. If the fix is within
     * 500 m of lat,lng, the walk-around tip replaces it; otherwise the disconnected tip is shown
     * again. If location is disabled or times out, the disconnected tip stays. Each callback does
     * nothing once the fragment's activity is finishing.
     */
    private void processDisconnectLocation(double lat, double lng) {
        LocationUtil mLocationUtil = new LocationUtil(getContext(), new LocationUtil.LocationCallback() {
            @Override
            public void onLocationRequest(Location location) {
                if (!isActivityFinish(TipFragment.this)) {
                    LatLng locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    LatLng phoneLatLng = new LatLng(lat, lng);
                    // AMapUtils.calculateLineDistance gives the distance in metres between the
                    // phone's fix and the device's stored coordinates.
                    float distance = AMapUtils.calculateLineDistance(locationLatLng, phoneLatLng);
                    if (distance < 500) {
                        showWalkAroundTips();
                    } else {
                        showDisconnectedTip();
                    }
                }
            }

            @Override
            public void onLocationDisabled() {
                if (!isActivityFinish(TipFragment.this)) {
                    showDisconnectedTip();
                }
            }

            @Override
            public void onLocationTimeout() {
                if (!isActivityFinish(TipFragment.this)) {
                    showDisconnectedTip();
                }
            }
        });
        mLocationUtil.startLocating();

        // 先显示默认
        showDisconnectedTip();
    }

    /**
     * cancel stops the timer and its task, and purge drops cancelled tasks from its queue.
     */
    private void checkPollingTask() {
        if (mPollingTimer != null) {
            mPollingTimer.cancel();
            mPollingTimer.purge();
        }
    }

    /**
     * Holds one tip as a string resource id and a drawable resource id.
     */
    private class TipItem {

        public int textResId;
        public int imageResId;

        public TipItem(int textId, int imageId) {
            textResId = textId;
            imageResId = imageId;
        }
    }

    /**
     * Cycles through its entries in the order they were added. Entries are added before the task
     * is scheduled, because run reads the list on the Timer's thread.
     */
    private class RotationTask extends TimerTask {

        private List<TipItem> entries = new ArrayList<>();
        private int index = 0;

        public void addEntry(@NonNull TipItem entry) {
            entries.add(entry);
        }

        @Override
        public void run() {
            TipItem item = null;
            // An empty list sends a null item, which the handler ignores.
            if (!entries.isEmpty()) {
                item = entries.get(index);
                // 分别显示，切换到第一条
                if (index == entries.size() - 1) {
                    index = 0;
                } else {
                    index++;
                }
            }
            mHandler.sendMessage(Message.obtain(mHandler, MSG_POLLING, item));
        }
    }
}
