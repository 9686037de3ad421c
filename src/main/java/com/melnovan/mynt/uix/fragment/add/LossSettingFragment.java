/*
 * Loss-settings step after a device is bound: it lists usage scenarios in a ModeSelector and shows
 * the selected scenario's settings through a LossProfileHelper. It saves the device's info and
 * config through DeviceInfoPresenter, then opens TrainingActivity for the device. Subclasses
 * change the scenario list, the profile layout and the helper through the protected hooks, which
 * initViews calls in a fixed order.
 */
package com.melnovan.mynt.uix.fragment.add;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.melnovan.mynt.R;
import com.melnovan.mynt.LossSettings;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.presenter.DeviceInfoPresenter;
import com.melnovan.mynt.uix.activity.TrainingActivity;
import com.melnovan.mynt.uix.adapter.AntiLostUsageAdapter;
import com.melnovan.mynt.uix.helper.LossProfileHelper;
import com.melnovan.mynt.uix.helper.ModeSelector;

public class LossSettingFragment extends BaseAddFragment implements ModeSelector.ModeSelectedChangeListener {

    protected static final String ARG_SN = "sn";

    protected DeviceState mDevice;
    private DeviceInfoPresenter mAddSettingPresenter;

    protected LossProfileHelper mLossProfileHelper;
    private ModeSelector mModeSelector;

    protected LossSettings.LossScenario[] mUseProfiles;
    /**
     * Index into mUseProfiles used for the first selection, the first binding and the first save.
     * Here 0 is keysScenario, and in GpsLossSettingFragment it is gpsChildScenario.
     */
    protected int mDefaultIndex = 0; // 默认为钥匙防丢

    private View mContentView;
    private Button mBtnOk;

    public static LossSettingFragment newInstance(String sn) {
        LossSettingFragment fragment = new LossSettingFragment();

        Bundle args = new Bundle();
        args.putString(ARG_SN, sn);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public String getFragmentTag() {
        return "LossSettingFragment";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_loss_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContentView = view;
        initViews();
    }

    private void initViews() {
        // The scenario list and mDevice are set before anything else because the adapter,
        // initLossProfile and the first save all read them. mDevice is looked up by the sn
        // argument that newInstance writes.
        mUseProfiles = getUseProfiles();
        mAddSettingPresenter = new DeviceInfoPresenter(getContext());
        mDevice = findMTDevice(getArguments().getString(ARG_SN));

        mModeSelector = new ModeSelector(getContext(), mContentView);
        mModeSelector.setAdapter(new AntiLostUsageAdapter(getContext(), mUseProfiles));
        mModeSelector.setSelect(mDefaultIndex);
        // The listener is registered after setSelect, so the initial selection cannot reach
        // onSelectedChange through it. For that reason the default scenario is saved explicitly
        // below.
        mModeSelector.setModeSelectedChangeListener(this);

        // 优先使用已 inflate 的布局，否则从 ViewStub 加载
        View layout = mContentView.findViewById(R.id.inflated_loss_profile);
        if (layout == null) {
            ViewStub lossStub = (ViewStub) mContentView.findViewById(R.id.stub_loss_profile);
            // The stub layout comes from generateLossProfileLayoutId, so a subclass such as
            // GpsLossSettingFragment can supply its own profile view.
            lossStub.setLayoutResource(generateLossProfileLayoutId());
            layout = lossStub.inflate();
        }
        mLossProfileHelper = initLossProfile(layout);

        // Saves only the device info for the default scenario. In this class the name change and
        // saveDeviceConfig run only from onSelectedChange.
        mAddSettingPresenter.saveDeviceInfo(mDevice, mUseProfiles[mDefaultIndex]);

        TextView tvDescription = (TextView) mContentView.findViewById(R.id.tv_description);
        tvDescription.setText(findString(R.string.ADD_MYNT_TIPS));

        mBtnOk = (Button) mContentView.findViewById(R.id.btn_ok);
        mBtnOk.setText(findString(R.string.ADD_OK));
        mBtnOk.setOnClickListener(v -> {
            toTrainingActivity();
        });
    }

    @Override
    public void onSelectedChange(int position) {
        // position indexes mUseProfiles in adapter order; for example, position 1 is
        // walletScenario in this class. The name is set before saving so the saved info carries
        // the scenario's name.
        LossSettings.LossScenario profileSettings = mUseProfiles[position];

        mDevice.setName(findString(profileSettings.getNameRes()));
        mAddSettingPresenter.saveDeviceInfo(mDevice, profileSettings);
        mAddSettingPresenter.saveDeviceConfig(mDevice.getSerialNumber(), profileSettings);

        // Runs last, so the helper shows the scenario that was just saved.
        onLossProfileChanged(profileSettings);
    }

    @LayoutRes
    protected int generateLossProfileLayoutId() {
        return R.layout.layout_device_loss_profile;
    }

    protected LossProfileHelper initLossProfile(View layout) {
        LossProfileHelper helper = new LossProfileHelper(layout);
        helper.setTipText(R.string.ADD_COLLECT_HINT);
        // Binds the default scenario with the device type, so mDevice must already be found.
        // Subclasses that override this method may bind differently.
        helper.bindProfileMode(mUseProfiles[mDefaultIndex], 0, mDevice.getDeviceType());
        return helper;
    }

    protected LossSettings.LossScenario[] getUseProfiles() {
        return new LossSettings.LossScenario[]{
                LossSettings.keysScenario,
                LossSettings.walletScenario,

                LossSettings.purseScenario,
                LossSettings.carScenario,
                LossSettings.childScenario,
                LossSettings.petScenario,
                LossSettings.backpackScenario,
                LossSettings.suitcaseScenario,
                LossSettings.luggageCaseScenario
        };
    }

    protected void onLossProfileChanged(LossSettings.LossScenario profileSettings) {
        mLossProfileHelper.bindProfileMode(profileSettings, 0, mDevice.getDeviceType());
    }

    /**
     * Passes the serial as device_sn and finishes the host activity, which removes the add flow
     * from the back stack.
     */
    protected void toTrainingActivity() {
        Intent intent = new Intent(getContext(), TrainingActivity.class);
        intent.putExtra("device_sn", mDevice.getSerialNumber());
        startActivity(intent);
        getActivity().finish();
    }
}
