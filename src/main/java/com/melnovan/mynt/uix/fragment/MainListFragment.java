/*
 * Main list of the user's devices, alongside a warning list that can show a Bluetooth-off notice.
 * onCreate builds the presenter and preferences helper, and onCreateView binds both RecyclerViews
 * to their adapters. onViewCreated adds the initial Bluetooth warning, registers a receiver that
 * adds or removes it, and shows an animated add tip on the first visit. Tapping a device opens a
 * detail activity chosen by device type, and tapping the Bluetooth warning offers to enable the
 * adapter. BaseFragment's BLE, device and database events either patch one device's flag or reload
 * the list from the presenter, and BLE-driven refreshes are limited to one per second.
 */
package com.melnovan.mynt.uix.fragment;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melnovan.bluetooth.BluetoothSupport;
import com.melnovan.common.ui.adapter.SimpleRecyclerViewAdapter;
import com.melnovan.mynt.R;
import com.melnovan.mynt.persistence.prefs.AppInfoPrefs;
import com.melnovan.mynt.presenter.MainListPresenter;
import com.melnovan.mynt.uix.activity.device.DeviceEsActivity;
import com.melnovan.mynt.uix.activity.device.DeviceGpsActivity;
import com.melnovan.mynt.uix.activity.device.DeviceMyntActivity;
import com.melnovan.mynt.uix.adapter.DeviceProfileAdapter;
import com.melnovan.mynt.uix.adapter.WarningAdapter;
import com.melnovan.mynt.uix.base.BaseActivity;
import com.melnovan.mynt.uix.base.BaseFragment;
import com.melnovan.mynt.uix.dlg.MyntReminderPopWin;

import java.util.NoSuchElementException;

public class MainListFragment extends BaseFragment {

    /**
     * Time in ms of onBleEvent's last notifyDataSetChanged. Starting at 0 lets the first event
     * refresh.
     */
    private long mLastRssiUpdateTime = 0;

    private MainListPresenter mMainListPresenter;
    private AppInfoPrefs mAppInfoPreferHelper;

    @BindView(R.id.rv_warning)
    RecyclerView mRvWarning;
    @BindView(R.id.rv_device_profile)
    RecyclerView mRvDeviceProfile;
    @BindView(R.id.rl_add_arrow)
    RelativeLayout mRlAddTips;

    private WarningAdapter mWarningAdapter;
    private DeviceProfileAdapter mDeviceProfileAdapter;

    /**
     * Type 1 is the Bluetooth-off warning this fragment adds. All other types are ignored.
     */
    private SimpleRecyclerViewAdapter.OnItemViewClickListener<WarningAdapter.WarningItem> mWarningItemClickListener = (view, position, item) -> {

        switch (item.type) {
            case 1:
                // open Bluetooth
                new MyntReminderPopWin((BaseActivity) getActivity())
                        .setTitle(R.string.DETECTION_BLUETOOTH_TITLE)
                        .setMsg(R.string.DETECTION_BLUETOOTH_SUBTITLE)
                        .setConfirmButton(R.string.ADD_OK, (window, view2) -> {
                            // Enables the adapter and dismisses only if an adapter exists and is
                            // off. If Bluetooth is already on, the popup stays open. Once STATE_ON
                            // arrives, mBluetoothReceiver removes the warning.
                            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                            if (null != adapter && !adapter.isEnabled()) {
                                adapter.enable();

                                window.dismiss();
                            }
                        })
                        .build()
                        .showAtWindowBottom();
                break;
            default:
                break;
        }
    };

    private DeviceProfileAdapter.OnItemClickListener mDeviceItemClickListener = (view, position, device) -> {

        Intent intent;
        // Type 1 opens DeviceGpsActivity, type 2 opens DeviceEsActivity, and any other value opens
        // DeviceMyntActivity. Each gets the serial number as the "sn" extra.
        if (device.getDeviceType() == 1) {
            intent = new Intent(getContext(), DeviceGpsActivity.class);
        } else if (device.getDeviceType() == 2) {
            intent = new Intent(getContext(), DeviceEsActivity.class);
        } else {
            intent = new Intent(getContext(), DeviceMyntActivity.class);
        }
        intent.putExtra("sn", device.getSerialNumber());
        startActivity(intent);
        // Must come right after startActivity so that the slide animations apply to that
        // transition.
        getActivity().overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left);
    };

    public static MainListFragment newInstance() {
        Bundle args = new Bundle();
        MainListFragment fragment = new MainListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, before onCreateView, which needs mMainListPresenter.getDeviceList().
        mMainListPresenter = new MainListPresenter(getContext());
        mAppInfoPreferHelper = new AppInfoPrefs(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_list, container, false);
        ButterKnife.bind(this, view);

        mRvWarning.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mWarningAdapter = new WarningAdapter();
        mWarningAdapter.setOnItemViewClickListener(mWarningItemClickListener);
        mRvWarning.setAdapter(mWarningAdapter);

        mRvDeviceProfile.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // Starts from a snapshot of the device list, which reloadList replaces later.
        mDeviceProfileAdapter = new DeviceProfileAdapter(mMainListPresenter.getDeviceList());
        mDeviceProfileAdapter.setOnItemClickListener(mDeviceItemClickListener);
        mRvDeviceProfile.setAdapter(mDeviceProfileAdapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Adds the warning here for the current state, because the receiver registered below only
        // reports later changes.
        if (!BluetoothSupport.isEnabled()) {
            mWarningAdapter.addData(new WarningAdapter.WarningItem(1, R.drawable.dialog_bluetooth_26dp, R.string.BLUETOOTH_CLOSE_TITLE));
        }
        // Registered once per view, paired with the unregister in onDestroyView.
        getContext().registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Shows the arrow on the first visit. hideAddTip clears the stored flag so that later
        // visits skip it.
        if (mAppInfoPreferHelper.isFirstMainList()) {
            mRlAddTips.setVisibility(View.VISIBLE);
            mRlAddTips.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.list_add_mynt_arrow));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregisters here to match the registration in onViewCreated, so each view lifetime holds
        // one registration.
        if (null != mBluetoothReceiver) {
            getContext().unregisterReceiver(mBluetoothReceiver);
        }
    }

    public void hideAddTip() {
        mRlAddTips.clearAnimation();
        mRlAddTips.setVisibility(View.GONE);
        // Persists the flag, so the tip stays hidden on future visits too.
        mAppInfoPreferHelper.setFirstMainList(false);
    }

    public void reloadList() {
        // The adapter is null before onCreateView, so a reload requested earlier is ignored.
        if (null != mDeviceProfileAdapter) {
            mDeviceProfileAdapter.setList(mMainListPresenter.getDeviceList());
        }
    }

    @Override
    protected void onBleEvent(int msgId, Object... args) {
        super.onBleEvent(msgId, args);

        // BLE events that arrive before the view exists are dropped.
        if (null == mDeviceProfileAdapter) {
            return;
        }
        switch (msgId) {
            case 12:
                try {
                    // For id 12, args[0] is a serial number and args[1] a Boolean. An unknown
                    // serial makes getData throw NoSuchElementException, and the method then
                    // returns without refreshing.
                    mDeviceProfileAdapter.getData((String) args[0]).initialized = (Boolean) args[1];
                } catch (NoSuchElementException e) {
                    e.printStackTrace();
                    return;
                }
                break;
            // Id 13 changes no data but still reaches the throttled refresh. Every other id
            // returns early.
            case 13:
                break;
            default:
                return;
        }

        // refresh the list at most once per second
        long now = System.currentTimeMillis();
        // Example: after a refresh at t=5000, events at t=5400 and t=5900 are skipped and t=6001
        // refreshes. A change from a skipped event appears only when a later event passes this
        // check.
        if (now - mLastRssiUpdateTime > 1000) {
            mDeviceProfileAdapter.notifyDataSetChanged();
            mLastRssiUpdateTime = now;
        }
    }

    @Override
    protected void onDeviceEvent(int msgId, String sn, Object... args) {
        super.onDeviceEvent(msgId, sn, args);

        switch (msgId) {
            // Each of these ids replaces the whole list with the presenter's current data; 1006 to
            // 1008 follow the registry's reload of a device, which replaces its object.
            case 1002:
            case 1003:
            case 1006:
            case 1007:
            case 1008:
            case 1010:
            case 1011:
            case 1014:
            case 1019:
                reloadList();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDeviceDbEvent(int msgId, Object... args) {
        super.onDeviceDbEvent(msgId, args);

        switch (msgId) {
            // These three database event ids reload the list. All others are ignored.
            case 1104:
            case 1110:
            case 1112:
                reloadList();
                break;
        }
    }

    /**
     * A field initializer, so the receiver exists from construction, before onViewCreated
     * registers it.
     */
    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra counts as STATE_OFF. Intermediate states such as turning on or
                // off match no case and are ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        if (null != mWarningAdapter) {
                            mWarningAdapter.removeWarning(1);
                        }
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        if (null != mWarningAdapter) {
                            // Uses the same type 1 item as onViewCreated, so removeWarning(1) can
                            // clear it when Bluetooth comes back on.
                            mWarningAdapter.addData(new WarningAdapter.WarningItem(1, R.drawable.dialog_bluetooth_26dp, R.string.BLUETOOTH_CLOSE_TITLE));
                        }
                        break;
                }
            }
        }

    };
}
