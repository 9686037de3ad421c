/*
 * Drives a device-pairing screen that scans nearby devices, places an avatar tag for each one
 * around a radar-like layout, and connects to whichever tag the user taps. Scan and BLE events
 * flow through onBleEvent into the inner tag manager, which adds, moves and removes tags while the
 * view state is still scanning. A tap records the serial as the pairing target, asks the presenter
 * to connect, and switches the view state so later scan events are ignored. Later events for that
 * serial, or the connect timeout, choose the next fragment from the device type or the scan mode.
 */
package com.melnovan.mynt.uix.fragment.add;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovan.common.Logger;
import com.melnovan.common.cloud.exception.CloudException;
import com.melnovan.mynt.BitOps;
import com.melnovan.mynt.LossSettings;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.api.model.Device;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.manager.DeviceManager;
import com.melnovan.mynt.manager.DeviceRegistry;
import com.melnovan.mynt.presenter.ScanPresenter;
import com.melnovan.mynt.presenter.iview.IScanView;
import com.melnovan.mynt.uix.base.BaseActivity;
import com.melnovan.mynt.uix.dlg.MyntReminderPopWin;
import com.melnovan.mynt.uix.helper.AvatarRingLayout;
import com.melnovan.mynt.uix.view.widget.CircleImageView;
import com.melnovan.mynt.uix.view.widget.CircleView;
import com.melnovan.mynt.uix.view.widget.ScanWaveView;
import com.melnovan.mynt.util.CompareUtil;
import com.melnovan.mynt.util.RssiUtils;
import com.melnovan.mynt.util.ViewAnimations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class ScanFragment extends BaseAddFragment implements IScanView {
    private static final String ARG_SCAN_MODEL_TYPE = "scan_model_type";

    /**
     * Scan modes passed to newInstance; isFiltered compares them directly with a device's version
     * number, so their numeric values matter.
     */
    public static final int SCAN_MODEL_MYNT = 0x01;
    public static final int SCAN_MODEL_GPS = 0x02;
    public static final int SCAN_MODEL_ES = 0x03;

    /**
     * While the state is VIEW_STATE_SCAN, tags follow scan events; animateToCenter switches it to
     * VIEW_STATE_CONNECTING, which makes handleBleEvent drop every later event.
     */
    private static final int VIEW_STATE_SCAN = 0;
    private static final int VIEW_STATE_CONNECTING = 1;

    private ImageView mImageView;
    private CircleView mCircleProcessBar;
    private TextView mTvBellowTip;
    private DeviceTagManager mTagManager;
    private ScanWaveView mScanWaveView;

    /**
     * The registry lookup decides which found devices may become tags, and the manager supplies
     * the scan results, so both are read throughout the tag code.
     */
    private DeviceRegistry mDeviceManager = DeviceRegistry.getInstance();
    private DeviceManager mBLEManager = DeviceManager.getInstance();

    private Handler mHandler;
    private ScanPresenter mScanPresenter;
    private int mScanMode;
    /**
     * Serial of the tag the user tapped; null until a tap, so isPairing rejects every device event
     * before that.
     */
    private String mPairSn;
    /**
     * Maps each shown serial to its palette colour, so a tag keeps its colour and two shown tags
     * never share one while free colours remain.
     */
    private HashMap<String, String> mFoundAvatarColorIndexes = new HashMap<>();
    /**
     * Multiplied by 1000 in onAllowConnect, giving a 120000 ms delay before the timeout runnable
     * fires.
     */
    private static final int CONNECT_TIMEOUT_SECONDS = 120;

    private int mViewState = VIEW_STATE_SCAN;

    /**
     * The mode is kept in the arguments bundle and read back in onCreate, so it is restored with
     * the fragment.
     */
    public static ScanFragment newInstance(int model) {
        ScanFragment fragment = new ScanFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SCAN_MODEL_TYPE, model);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getFragmentTag() {
        return "ScanFragment";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is assumed non-null, which holds when the fragment is built through
        // newInstance.
        mScanMode = getArguments().getInt(ARG_SCAN_MODEL_TYPE);
        mScanPresenter = new ScanPresenter(getContext());
        mHandler = new Handler();
    }

    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater,
                      @Nullable ViewGroup container,
                      @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scan, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mImageView = view.findViewById(R.id.iv_phone);
        mScanWaveView = view.findViewById(R.id.scan_wave);
        mTvBellowTip = view.findViewById(R.id.tv_bellow_tip);
        // Sets the initial prompt; the tag click listener later replaces it with the connecting
        // text.
        mTvBellowTip.setText(findString(R.string.CLICK_MYNT_CONNECT));
        mScanWaveView.startWave(true);

        // Slides the phone image up from half its own height below to its resting place over one
        // second, keeping the end position.
        TranslateAnimation tr = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
        tr.setDuration(1000);
        tr.setFillAfter(true);
        mImageView.startAnimation(tr);
        mImageView.setVisibility(View.VISIBLE);

        mCircleProcessBar = view.findViewById(R.id.circle_processbar);

        // The lambda reads mTagManager only when clicked, so assigning the manager a few lines
        // later is enough.
        mImageView.setOnClickListener(v -> {
            mTagManager.refresh();
        });

        ViewGroup tagContainer = view.findViewById(R.id.rl_tag);
        // Constructing the manager registers a layout listener; its first sync returns early
        // because the layout is not ready yet.
        mTagManager = new DeviceTagManager(tagContainer);

        mBLEManager.search();
        // The 300 ms delay gives the search time to report devices and the container time to lay
        // out, since limitTags does nothing before initLayout has run.
        mHandler.postDelayed(() -> mTagManager.refresh(), 300L);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The presenter is bound to this view only between resume and pause, so its callbacks are
        // not delivered while the fragment is paused.
        mScanPresenter.attachView(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mScanPresenter.detachView();
        // Cancelling the pending timeout stops a paused fragment from navigating away on its own.
        mHandler.removeCallbacks(mConnectTimeoutRunnable);
    }

    /**
     * Matches only the serial the user tapped, so events for other devices found during the scan
     * are ignored.
     */
    private boolean isPairing(Device device) {
        return mPairSn != null && device.serial.equals(mPairSn);
    }

    @Override
    protected void onDeviceEvent(int theId, String theSn, Object... args) {
        super.onDeviceEvent(theId, theSn, args);
        Device device;
        boolean result;
        boolean tokenValid;
        DeviceState state;

        // Only event 1013 is handled here; args carry the device, a result flag, a token flag and
        // the device state in that order.
        switch (theId) {
            case 1013:
                device = (Device) args[0];
                result = (Boolean) args[1];
                tokenValid = (Boolean) args[2];
                state = (DeviceState) args[3];

                if (isPairing(device)) {
                    // Both flags must be true; otherwise a toast is shown and the screen stays.
                    if (tokenValid && result) {
                        // Device types 0 and 2 share the loss-setting screen, type 1 gets the GPS
                        // variant, and any other type leaves the screen unchanged.
                        switch (state.getDeviceType()) {
                            case 0:
                            case 2:
                                toNextFragment(
                                        LossSettingFragment.newInstance(state.getSerialNumber()),
                                        false);
                                break;
                            case 1:
                                toNextFragment(
                                        GpsLossSettingFragment.newInstance(state.getSerialNumber()),
                                        false);
                                break;
                        }
                    } else {
                        showToast("onBindOverFail");
                    }
                }
                break;
        }
    }

    @Override
    protected void onBleEvent(int theId, Object... args) {
        super.onBleEvent(theId, args);
        boolean result;
        Device device;
        DeviceState state;
        boolean needChangePwd = false;

        switch (theId) {
            // Events 2, 3 and 13 only affect devices that DeviceRegistry does not already hold, so
            // devices already owned are never shown as tags.
            case 2:
                String sn = ((Device) args[0]).serial;
                if (mDeviceManager.getDevice(sn) == null) {
                    mTagManager.handleBleEvent(sn, DeviceTagManager.ACTION_ADD);
                }
                break;
            case 3:
                String sn1 = ((Device) args[0]).serial;
                if (mDeviceManager.getDevice(sn1) == null) {
                    mTagManager.handleBleEvent(sn1, DeviceTagManager.ACTION_REMOVE);
                }
                break;
            case 13:
                String sn2 = ((Device) args[0]).serial;
                if (mDeviceManager.getDevice(sn2) == null) {
                    mTagManager.handleBleEvent(sn2, DeviceTagManager.ACTION_UPDATE);
                }
                break;
            // Args carry the device, a result flag and the state; a null state leaves
            // needChangePwd false.
            case 8:
                device = (Device) args[0];
                result = (Boolean) args[1];
                state = (DeviceState) args[2];
                needChangePwd =
                        state != null && BitOps.testBits(state.getFlags(), 2, 3);
                if (isPairing(device)) {
                    // The only case that stays on this screen is a failed result combined with
                    // both flag bits set; a null state always proceeds.
                    if (result || !needChangePwd) {
                        toNextFragment(ClickBindFragment.newInstance(device.serial), false);
                    }
                }
                break;

            // Routes to guide step 2 for the current mode, the same target the connect timeout
            // uses; an unknown mode does nothing.
            case 17:
                device = (Device) args[0];
                if (isPairing(device)) {
                    switch (mScanMode) {
                        case SCAN_MODEL_MYNT:
                            toNextFragment(GuideFragment.newInstance(2, SCAN_MODEL_MYNT),
                                    false);
                            break;
                        case SCAN_MODEL_GPS:
                            toNextFragment(GuideFragment.newInstance(2, SCAN_MODEL_GPS),
                                    false);
                            break;
                        case SCAN_MODEL_ES:
                            toNextFragment(GuideFragment.newInstance(2, SCAN_MODEL_ES),
                                    false);
                            break;
                    }
                }
                break;
        }
    }


    @Override
    public void onException(Throwable e) {
        // Error code 110006 from the cloud gets its own popup showing the serial being paired;
        // every other error, cloud or not, goes to the base handler.
        if (e instanceof CloudException) {
            int errorCode = ((CloudException) e).getErrorCode();
            if (errorCode == 110006) {
                MyntReminderPopWin menuPopWindow = new MyntReminderPopWin((BaseActivity) getActivity());
                menuPopWindow.setTitle(R.string.BIND_ERROR_TITLE)
                        .setMsg(findString(R.string.BIND_ERROR_MESSAGE) + "\n" + mPairSn)
                        .setConfirmButton(R.string.BIND_ERROR_BUTTON, (popupWindow, menuItem)
                                -> popupWindow.dismiss());
                // Dismissing the popup closes the whole activity, so the user leaves the add flow
                // entirely.
                menuPopWindow.setOnDismissListener(() -> getActivity().finish());
                menuPopWindow.build().showAtWindowBottom();
            } else {
                super.onException(e);
            }
        } else {
            super.onException(e);
        }
    }

    /**
     * Takes the first palette entry not held by another serial and stores it. With entries A, B, C
     * and A already in use, a new serial gets B. When every entry is in use it returns entry 0
     * without storing it, so the serial is looked up again on the next call.
     */
    public String generateFoundColor(String sn) {
        if (mFoundAvatarColorIndexes.get(sn) == null) {
            for (String s : LossSettings.COLOR_PALETTE) {
                if (!isFoundAvatarColorUsed(s)) {
                    mFoundAvatarColorIndexes.put(sn, s);
                    return s;
                }
            }

            return LossSettings.COLOR_PALETTE[0];
        } else {
            return mFoundAvatarColorIndexes.get(sn);
        }
    }

    /**
     * Called when a tag is removed so its colour can go to the next device found.
     */
    public void removeFoundColor(String sn) {
        mFoundAvatarColorIndexes.remove(sn);
    }

    /**
     * Linear scan over the values; the map holds at most one entry per shown tag, so it stays
     * small.
     */
    private boolean isFoundAvatarColorUsed(String color) {
        boolean result = false;

        for (Map.Entry<String, String> entry : mFoundAvatarColorIndexes.entrySet()) {
            if (color.equals(entry.getValue())) {
                result = true;
                break;
            }
        }

        return result;
    }

    @Override
    public void onAllowConnect(String sn) {
        // The timeout is armed together with the connect request and is cancelled only in onPause,
        // so a fragment still resumed after 120 seconds moves to guide step 2.
        mBLEManager.connectDevice(sn);
        mHandler.postDelayed(mConnectTimeoutRunnable, CONNECT_TIMEOUT_SECONDS * 1000);
    }

    /**
     * Routes by scan mode to guide step 2; an unrecognised mode leaves the screen as it is.
     */
    private Runnable mConnectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            switch (mScanMode) {
                case SCAN_MODEL_MYNT:
                    toNextFragment(GuideFragment.newInstance(2, SCAN_MODEL_MYNT),
                            false);
                    break;
                case SCAN_MODEL_GPS:
                    toNextFragment(GuideFragment.newInstance(2, SCAN_MODEL_GPS),
                            false);
                    break;
                case SCAN_MODEL_ES:
                    toNextFragment(GuideFragment.newInstance(2, SCAN_MODEL_ES),
                            false);
                    break;
            }
        }
    };

    /**
     * Owns the avatar tags: it reserves a slot in the ring layout for each device, places the tag
     * along that slot by a radius value, and animates tags in, out and to the centre. All work
     * waits for the first non-empty layout of the container, because the ring geometry is built
     * from its size.
     */
    class DeviceTagManager {
        public static final int ACTION_ADD = 1;
        public static final int ACTION_REMOVE = 2;
        public static final int ACTION_UPDATE = 3;

        private AvatarRingLayout radarHelper;
        private RssiUtils.RssiCurve rssiConverter;
        private ViewGroup container;
        private Context context;
        private int avatarSize;
        /**
         * Set once by initLayout; addTag, syncWithBle and limitTags depend on radarHelper and
         * maxRadius, which exist only after that.
         */
        private boolean layoutReady = false;
        /**
         * Stored by setPaused, which also triggers a resync when unpausing.
         */
        private boolean paused = false;

        /**
         * Divides a node's length in addTag to give each tag its lower radius bound.
         */
        private float maxRadius;
        /**
         * Keyed by serial, so one device has at most one tag; the click listener and the
         * ACTION_REMOVE path look tags up here.
         */
        private HashMap<String, DeviceTag> tags = new HashMap<>();

        DeviceTagManager(ViewGroup container) {
            this.context = container.getContext();
            this.container = container;
            // Tag views are added at this square size, and moveView uses half of the same
            // dimension to centre them.
            this.avatarSize = context.getResources().getDimensionPixelSize(R.dimen.home_device_width);
            this.rssiConverter = new RssiUtils.RssiCurve();
            // Returns at once here because layoutReady is still false.
            syncWithBle();

            container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(
                        View v,
                        int left,
                        int top,
                        int right,
                        int bottom,
                        int oldLeft,
                        int oldTop,
                        int oldRight,
                        int oldBottom) {
                    int w = v.getWidth();
                    int h = v.getHeight();

                    // Early layout passes may report zero size; the listener waits for a real
                    // size, then removes itself so initLayout runs exactly once.
                    if (w > 0 && h > 0) {
                        ScanFragment.DeviceTagManager.this.container.removeOnLayoutChangeListener(this);
                        initLayout(w, h);
                    }
                }
            });
        }

        private void initLayout(int w, int h) {
            radarHelper = new AvatarRingLayout(context, new RectF(0, 0, w, h));
            maxRadius = radarHelper.getMaxAngle();
            layoutReady = true;

            // In develop mode the helper is also attached to the container, and addTag shows the
            // serial on each tag.
            if (MyntApplication.developMode) {
                radarHelper.attachTo(container);
            }
        }

        /**
         * Unknown devices keep their current radius; known ones take the value the curve produces
         * from the device's battery field, which clampRadius later limits.
         */
        private float computeRadius(DeviceTag tag) {
            Device device = mBLEManager.findDevice(tag.sn);
            return device == null ? tag.radius : rssiConverter.getLevel(device.battery);
        }

        public void setPaused(boolean paused) {
            this.paused = paused;
            if (!paused) {
                updateWhenReady();
            }
        }

        public void refresh() {
            limitTags();
        }

        /**
         * Posts itself to the container until the layout is ready, then syncs once; the retry
         * repeats on every message loop pass until initLayout has run.
         */
        private void updateWhenReady() {
            if (layoutReady) {
                syncWithBle();
            } else {
                container.post(() -> updateWhenReady());
            }
        }

        private DeviceTag findTag(String sn) {
            return tags.get(sn);
        }

        /**
         * Returns null without a tag when the ring has no free node, so the node count caps how
         * many tags can show.
         */
        private DeviceTag addTag(String sn) {
            AvatarRingLayout.AvatarNode node = radarHelper.acquireNode();
            if (node == null) {
                return null;
            }

            TagView tagView = new TagView();

            if (MyntApplication.developMode) {
                tagView.nameText.setText(sn);
            }

            DeviceTag tag = new DeviceTag(sn, tagView, node);
            tags.put(sn, tag);
            // Longer nodes give a smaller ratio. With length 30 and maxRadius 100, ratio is 0.7
            // and the starting radius is (0.7 + 1) * 0.5 = 0.85, halfway between the lower bound
            // and 1.
            tag.ratio = 1 - node.length / maxRadius;
            tag.radius = (tag.ratio + 1) * 0.5f;

            float r = computeRadius(tag);

            // The serial on the view is how tagClickListener finds the tag again.
            tagView.root.setTag(sn);
            tagView.avatarIcon.setBackgroundColor(generateFoundColor(sn));
            tagView.avatarIcon.setPadding(10);
            // Picks the icon by scan mode; any other mode keeps the layout's default image.
            switch (mScanMode) {
                case SCAN_MODEL_MYNT:
                    tagView.avatarIcon.setImageResource(R.drawable.loss_settings_mynt_55dp);
                    break;
                case SCAN_MODEL_GPS:
                    tagView.avatarIcon.setImageResource(R.drawable.loss_settings_gps_55dp);
                    break;
                case SCAN_MODEL_ES:
                    tagView.avatarIcon.setImageResource(R.drawable.ic_scan_type_es_60x60dp);
            }
            container.addView(tagView.root, avatarSize, avatarSize);

            // The first placement is immediate, not animated, since the view has just been added.
            applyRadius(tag, r, false);
            showView(tagView.root);
            tagView.root.setOnClickListener(tagClickListener);
            tagView.root.setTag(sn);

            return tag;
        }

        /**
         * Releases the ring node and colour so a new device can reuse them; the view fades out and
         * leaves the container a second later.
         */
        private DeviceTag removeTag(String sn) {
            DeviceTag tag = tags.remove(sn);

            if (tag != null) {
                radarHelper.releaseNode(tag.scanResult);
                removeFoundColor(sn);
                hideView(tag.view.root);
            }

            return tag;
        }

        /**
         * The tapped tag's serial becomes mPairSn, which the device and BLE handlers match, before
         * the connect request and the move to the centre.
         */
        private View.OnClickListener tagClickListener = v -> {
            String sn = (String) v.getTag();
            ScanFragment.DeviceTag tag = findTag(sn);
            if (tag != null) {
                mPairSn = sn;
                mScanPresenter.requestConnect(sn);
                mTvBellowTip.setText(findString(R.string.PAIR_CONNECTING));
                animateToCenter(tag);

                mCircleProcessBar.setVisibility(View.VISIBLE);
                mCircleProcessBar.startAnim();
            }
        };

        /**
         * Ignored once connecting has begun, so the chosen tag is not moved or removed by scan
         * updates.
         */
        public void handleBleEvent(String sn, int action) {
            if (mViewState == VIEW_STATE_SCAN) {
                switch (action) {
                    case ACTION_ADD: {
                        upsertTag(sn);
                        break;
                    }
                    case ACTION_REMOVE: {
                        removeTag(sn);
                        break;
                    }

                    case ACTION_UPDATE: {
                        updateTagPosition(sn);
                        break;
                    }
                }
            }
        }

        // Returns true when the device is unknown or its hardware type does not match the scan mode
        private boolean isFiltered(String sn) {
            // Worked cases: version 2 passes only in GPS mode (2), versions 0 and 1 only in MYNT
            // mode (1), version 3 only in ES mode (3); an unknown device stays filtered.
            boolean result = false;
            Device device = mBLEManager.findDevice(sn);

            if (device != null) {
                Log.i(TAG, "filterDevice: Device hardwareType=" + device.version +
                        ", sn=" + sn);
            }

            if (device != null) {
                result = (device.version == 2 && mScanMode == 2) ||
                        ((device.version == 1 || device.version == 0) && mScanMode == 1) ||
                        (device.version == 3 && mScanMode == 3);
            }

            return !result;
        }

        /**
         * Adds a tag for a new allowed device or animates an existing one to its new radius;
         * filtered devices are left alone, even if they already have a tag.
         */
        private void upsertTag(String sn) {
            if (!isFiltered(sn)) {
                DeviceTag tag = findTag(sn);
                if (tag == null) {
                    addTag(sn);
                } else {
                    applyRadius(tag, computeRadius(tag), true);
                }
            }
        }

        /**
         * Unlike upsertTag this does not filter, and it does nothing for a device without a tag.
         */
        private void updateTagPosition(String sn) {
            DeviceTag tag = findTag(sn);
            if (tag != null) {
                animateRadius(tag, computeRadius(tag));
            }
        }

        /**
         * Reconciles the tags with the manager's found serials: keys CompareUtil reports through
         * left are upserted, entries it reports through right are removed.
         */
        private void syncWithBle() {
            if (!layoutReady) {
                return;
            }

            CompareUtil<String, Map.Entry<String, DeviceTag>> compareUtil = new CompareUtil<>();

            // Results are collected first and applied after the comparison, so tags is not changed
            // while it is being iterated.
            final ArrayList<String> unexpectedSns = new ArrayList<>();
            final ArrayList<String> missingSns = new ArrayList<>();

            compareUtil.compare(
                    mBLEManager.getFoundSns(),
                    tags.entrySet(),
                    new CompareUtil.Comparator<String, Map.Entry<String, DeviceTag>>() {
                        @Override
                        public boolean equals(String key, Map.Entry<String, DeviceTag> value) {
                            return key.equals(value.getKey());
                        }

                        @Override
                        public void left(String key, boolean finished) {
                            if (!finished) {
                                unexpectedSns.add(key);
                            }
                        }

                        @Override
                        public void right(Map.Entry<String, DeviceTag> value, boolean finished) {
                            if (!finished) {
                                missingSns.add(value.getKey());
                            }
                        }
                    }
            );

            for (String sn : unexpectedSns) {
                upsertTag(sn);
            }

            for (String sn : missingSns) {
                removeTag(sn);
            }
        }

        /**
         * Runs only when more devices are found than the ring has nodes; it keeps the top
         * maxTagCount devices by battery value, drops every other tag, and upserts the remaining
         * winners.
         */
        private void limitTags() {
            if (!layoutReady) {
                return;
            }

            int maxTagCount = radarHelper.getNodeCount();
            Logger.log("ScanFragment", "" + maxTagCount);
            Set<String> scanSns = mBLEManager.getFoundSns();

            if (scanSns.size() > maxTagCount) {
                LinkedList<Device> orderedDevices = new LinkedList<>();

                for (String sn : scanSns) {
                    Device device = mBLEManager.findDevice(sn);
                    if (device != null) {
                        // Keep at most maxTagCount devices, ordered by descending battery
                        int targetIndex = orderedDevices.size();
                        for (int i = targetIndex - 1; i >= 0; --i) {
                            Device d = orderedDevices.get(i);
                            if (device.battery > d.battery) {
                                targetIndex = i;
                            } else {
                                break;
                            }
                        }
                        orderedDevices.add(targetIndex, device);

                        if (orderedDevices.size() > maxTagCount) {
                            orderedDevices.removeLast();
                        }
                    }
                }

                ArrayList<String> sns = new ArrayList<>();

                // Each tag whose device is among the winners is removed from orderedDevices, so
                // that list ends up holding only winners that still need tags.
                for (Map.Entry<String, ScanFragment.DeviceTag> entry : tags.entrySet()) {
                    String sn = entry.getKey();

                    boolean found = false;
                    for (int i = orderedDevices.size() - 1; i >= 0; --i) {
                        Device device = orderedDevices.get(i);
                        if (sn.equals(device.serial)) {
                            found = true;
                            orderedDevices.remove(i);
                            break;
                        }
                    }

                    if (!found) {
                        sns.add(sn);
                    }
                }

                for (String sn : sns) {
                    removeTag(sn);
                }

                // Winners still pass through isFiltered, so fewer than maxTagCount tags may show.
                for (Device d : orderedDevices) {
                    upsertTag(d.serial);
                }
            }
        }

        /**
         * Switching the view state first stops scan events from touching the tags during and after
         * the move.
         */
        public void animateToCenter(DeviceTag tag) {
            RectF rectF = radarHelper.getBounds();
            PointF targetPosition = new PointF(rectF.centerX(), rectF.centerY());
            mViewState = VIEW_STATE_CONNECTING;
            mScanWaveView.startWave(false);
            {
                ValueAnimator va = ValueAnimator.ofFloat(0, 1);
                // The start is the tag's current centre in the container, and each frame
                // interpolates linearly from it to the ring bounds' centre.
                int startX = tag.view.root.getLeft() + tag.view.root.getWidth() / 2;
                int startY = tag.view.root.getTop() + tag.view.root.getHeight() / 2;
                va.setInterpolator(new AccelerateDecelerateInterpolator());
                va.addUpdateListener(animation ->
                {
                    float v = (Float) animation.getAnimatedValue();

                    moveView(tag.view.root,
                            new PointF(
                                    startX + (targetPosition.x - startX) * v,
                                    startY + (targetPosition.y - startY) * v));
                });
                va.addListener(new Animator.AnimatorListener() {
                                   @Override
                                   public void onAnimationStart(Animator animator) {

                                   }

                                   @Override
                                   public void onAnimationEnd(Animator animator) {
                                       Animation scaleAnimation = new ScaleAnimation(
                                               1f,
                                               1.3f,
                                               1f,
                                               1.3f,
                                               Animation.RELATIVE_TO_SELF,
                                               0.5f,
                                               Animation.RELATIVE_TO_SELF,
                                               0.5f);
                                       scaleAnimation.setFillAfter(true);
                                       scaleAnimation.setDuration(200);
                                       tag.view.root.startAnimation(scaleAnimation);

                                       // Other serials are collected before removal because
                                       // removeTag changes tags, which would break the iteration
                                       // over its entry set.
                                       ArrayList<String> sns = new ArrayList<>();

                                       for (Map.Entry<String, ScanFragment.DeviceTag> entry : tags.entrySet()) {
                                           String sn = entry.getKey();
                                           if (!sn.equals(tag.sn)) {
                                               sns.add(sn);
                                           }
                                       }

                                       for (String sn : sns) {
                                           removeTag(sn);
                                       }
                                   }

                                   @Override
                                   public void onAnimationCancel(Animator animator) {

                                   }

                                   @Override
                                   public void onAnimationRepeat(Animator animator) {
                                   }
                               }
                );
                va.setDuration(300);
                va.start();
            }
        }

        private void animateRadius(DeviceTag tag, float newRadius) {
            // Starts from the tag's stored radius; each frame goes through applyRadius without
            // animation, so the value is clamped and tag.radius follows it.
            ValueAnimator va = ValueAnimator.ofFloat(tag.radius, newRadius);
            va.setInterpolator(new AccelerateDecelerateInterpolator());
            va.addUpdateListener(animation ->
            {
                float v = (Float) animation.getAnimatedValue();
                applyRadius(tag, v, false);
            });
            va.setDuration(300);
            va.start();
        }

        private void showView(View view) {
            view.setVisibility(View.VISIBLE);
            Animation animation = ViewAnimations.popInAnimation();
            view.startAnimation(animation);
        }

        private void hideView(View view) {
            Animation animation = ViewAnimations.popOutAnimation();

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            view.startAnimation(animation);
            // Removal is delayed one second, independent of the pop-out listener, so the view
            // leaves the container even if that animation does not finish.
            container.postDelayed(() -> container.removeView(view), 1000);
        }

        /**
         * Keeps the radius within the tag's ratio and 1; with ratio 0.7, an input of 0.4 becomes
         * 0.7 and 1.3 becomes 1.
         */
        private float clampRadius(DeviceTag tag, float radius) {
            if (radius < tag.ratio) {
                radius = tag.ratio;
            } else if (radius > 1) {
                radius = 1;
            }
            return radius;
        }

        /**
         * When apply is true the clamped value is animated; otherwise the tag jumps there at once.
         */
        private void applyRadius(DeviceTag tag, float radius, boolean apply) {
            float limitedRadius = clampRadius(tag, radius);
            if (apply) {
                animateRadius(tag, limitedRadius);
            } else {
                moveTag(tag, limitedRadius);
            }
        }

        private void moveTag(DeviceTag tag, float radius) {
            // The node turns the radius into a point, and the stored radius becomes the start
            // value for the next animation.
            PointF point = tag.scanResult.pointAtLength(radius);
            moveView(tag.view.root, point);
            tag.radius = radius;
        }

        /**
         * The point is the wanted centre, so half the avatar width is subtracted: with a 100 px
         * avatar and point (300, 200), the margins become 250 and 150.
         */
        private void moveView(View view, PointF point) {
            float hsw = 0.5f * view.getContext().getResources()
                    .getDimensionPixelSize(R.dimen.home_device_width);

            ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            // The container's child params are cast to margin params; a view without params is not
            // moved.
            if (layoutParams != null) {
                layoutParams.setMarginStart((int) (point.x - hsw));
                layoutParams.topMargin = (int) (point.y - hsw);
                view.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Joins a serial with its view and its reserved ring node; ratio is the lowest radius
     * clampRadius allows, and radius is the current position passed to pointAtLength.
     */
    static class DeviceTag {
        public final String sn;
        float ratio;
        public float radius;
        public final ScanFragment.TagView view;
        public final AvatarRingLayout.AvatarNode scanResult;

        DeviceTag(String sn,
                  ScanFragment.TagView tagView,
                  AvatarRingLayout.AvatarNode scanResult) {
            this.sn = sn;
            this.view = tagView;
            this.scanResult = scanResult;
        }
    }

    /**
     * The initializer inflates the tag layout from the fragment's activity, so a tag view can only
     * be built while the fragment is attached.
     */
    class TagView {
        View root;
        CircleImageView avatarIcon;
        TextView nameText;

        {
            root = View.inflate(getActivity(), R.layout.scan_device_avatar_icon_layout,
                    null);
            avatarIcon = root.findViewById(R.id.device_scan_icon);
            nameText = root.findViewById(R.id.tv_tag);
        }
    }


}
