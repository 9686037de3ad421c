/*
 * Shows a device's serial number and software version and lets the user remove the device after
 * confirming in a popup. onCreate reads the serial from the arguments and attaches a
 * DeviceInfoPresenter2, and onDestroy detaches it. Removal completes in two independent steps. The
 * presenter reports the database deletion through onRemoveSuccess, and a device event 1011 for the
 * same serial reports the in-memory deletion. Each step sets its own flag and calls disconnect,
 * which acts only once both flags are set, so the two may arrive in either order.
 */
package com.melnovan.mynt.uix.fragment.device;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melnovan.mynt.R;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.manager.DeviceManager;
import com.melnovan.mynt.presenter.iview.IDeviceInfoView;
import com.melnovan.mynt.presenter.DeviceInfoPresenter2;
import com.melnovan.mynt.uix.base.BaseActivity;
import com.melnovan.mynt.uix.base.BaseFragment;
import com.melnovan.mynt.uix.dlg.MyntReminderPopWin;

/**
 * 设备信息，设备删除
 */
public class BottomFragment extends BaseFragment implements View.OnClickListener, IDeviceInfoView {

    /**
     * Bundle key under which newInstance stores the serial and onCreate reads it back.
     */
    private static final String ARG_SN = "sn";

    @BindView(R.id.tv_remove_device)
    TextView mBtnRemove;
    @BindView(R.id.tv_version)
    TextView mTvVersion;

    private String mDeviceSn;

    /**
     * Set by onRemoveSuccess and, together with FLAG_MEMORY_DELETED, gates disconnect. Both start
     * false and nothing here clears them, so one fragment instance completes at most one removal.
     */
    private boolean FLAG_DB_DELETED;
    private boolean FLAG_MEMORY_DELETED;

    private DeviceInfoPresenter2 mDeviceInfoPresenter;

    public static BottomFragment newInstance(@NonNull String deviceSn) {
        BottomFragment fragment = new BottomFragment();

        Bundle args = new Bundle();
        args.putCharSequence(ARG_SN, deviceSn);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDeviceSn = getArguments().getString(ARG_SN);

        mDeviceInfoPresenter = new DeviceInfoPresenter2(getContext());
        mDeviceInfoPresenter.attachView(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mDeviceInfoPresenter.detachView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_bottom, container, false);
        ButterKnife.bind(this, view);

        mBtnRemove.setText(findString(R.string.MYNTSETTING_REMOVE));

        // The remove button gets its click listener only when the device is in the cached device
        // list at view creation; otherwise tapping it does nothing.
        DeviceState device = findMTDevice(mDeviceSn);
        if (device != null) {
            mBtnRemove.setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed on every resume so the label follows the cached state: serial "A1" with
        // version "2.0" renders as "A1 (v2.0)".
        DeviceState device = findMTDevice(mDeviceSn);
        if (device != null) {
            mTvVersion.setText(mDeviceSn + " (v" + device.getSoftwareVersion() + ")");
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnRemove) {
            new MyntReminderPopWin((BaseActivity) getActivity())
                    .setTitle(R.string.REMOVE_TITLE)
                    .setMsg(R.string.REMOVE_MESSAGE)
                    .setConfirmButton(R.string.SECURE_AREA_DELETE_CONFIRM, (btnOkClickedPopupWindow, v1) -> {
                        // The popup closes before the presenter call; the removal result arrives
                        // later through onRemoveSuccess.
                        btnOkClickedPopupWindow.dismiss();
                        mDeviceInfoPresenter.removeDevice(mDeviceSn);
                    })
                    .build()
                    .showAtWindowBottom();
        }
    }

    private String getVersionCode() {
        String versionCode = "0";

        try {
            versionCode = String.valueOf(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    @Override
    public void onAuthorizeWXSuccess() {

    }

    @Override
    public void onRemoveSuccess() {
        FLAG_DB_DELETED = true;

        disconnect();
    }

    /**
     * 接收设备相关事件
     *
     * @param event 设备相关事件
     * @param sn 设备SN
     */
    @Override
    protected void onDeviceEvent(int event, String sn, Object... data) {
        super.onDeviceEvent(event, sn, data);

        // Sets the second flag, only for this fragment's device.
        if (event == 1011 && mDeviceSn.equals(sn)) {
            FLAG_MEMORY_DELETED = true;

            disconnect();
        }
    }

    private void disconnect() {
        // Passes only after both deletions are reported; it then disconnects through the
        // DeviceManager singleton and closes the hosting activity.
        if (FLAG_DB_DELETED && FLAG_MEMORY_DELETED) {
            DeviceManager.getInstance().disconnectDevice(mDeviceSn);
            getActivity().finish();
        }
    }

}
