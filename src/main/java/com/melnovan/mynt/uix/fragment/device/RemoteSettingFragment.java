/*
 * Shows and edits a device's remote-control setup: a switch that turns control on or off, a
 * stretch panel listing per-button actions, and a reset button in a second panel. The device is
 * found by the serial number passed through newInstance, and initView builds the panels once
 * ButterKnife has bound the views. On firmware at or below 27 the switch changes settings
 * directly. On newer firmware it asks for confirmation, changes the connection mode and waits for
 * device event 1013 before flipping the switch. Device and database events keep the enabled
 * states, the button list and the reset panel in step with the stored device.
 */
package com.melnovan.mynt.uix.fragment.device;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melnovan.mynt.ControlModes;
import com.melnovan.mynt.R;
import com.melnovan.mynt.api.mode.ConnectMode;
import com.melnovan.mynt.manager.DeviceManager;
import com.melnovan.mynt.model.SportSummary;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.preset.ControlPresets;
import com.melnovan.mynt.presenter.DeviceDataPresenter;
import com.melnovan.mynt.presenter.DeviceStatusPresenter;
import com.melnovan.mynt.uix.activity.device.ControlSettingActivity;
import com.melnovan.mynt.uix.base.BaseActivity;
import com.melnovan.mynt.uix.base.BaseFragment;
import com.melnovan.mynt.uix.dlg.MyntReminderPopWin;
import com.melnovan.mynt.uix.helper.device.RemoteSettingStretchHelper;
import com.melnovan.mynt.uix.view.binder.EnabledStateDisplayer;
import com.melnovan.mynt.uix.view.widget.BaseView;
import com.melnovan.mynt.uix.view.widget.StretchPanel;
import com.melnovan.mynt.uix.view.widget.SwitchView;
import com.melnovan.mynt.util.FirmwareUtils;

public class RemoteSettingFragment extends BaseFragment implements RemoteSettingStretchHelper.OnRemoteSettingListener {

    /**
     * Bundle key under which newInstance stores the serial number and onCreate reads it back.
     */
    private static final String ARG_SN = "sn";
    /**
     * Request code for ControlSettingActivity; onActivityResult redraws the button list whatever
     * code comes back.
     */
    public static final int REQ_CONTROL_SETTING = 100;

    private String mDeviceSn;
    private View mContentView;

    @BindView(R.id.fl_control_switch)
    RelativeLayout mRLControlSwitch;
    @BindView(R.id.sth_control)
    SwitchView mSTHControl;
    @BindView(R.id.sp_control_setting)
    StretchPanel mSPControlSetting;
    @BindView(R.id.sp_reset)
    StretchPanel mSPReset;
    private TextView mTvReset;

    private RemoteSettingStretchHelper mSPControlSettingHelper;

    private DeviceStatusPresenter mControlSettingPresenter;
    private DeviceDataPresenter mDevicePresenter;

    /**
     * Set once the user confirms a connect-mode change in onSwitchClick. Event 1013 flips the
     * switch only while this is true and then clears it, so other 1013 events leave the switch
     * alone.
     */
    private boolean FLAG_WAITING_RECONNECT = false;

    public static RemoteSettingFragment newInstance(@NonNull String sn) {
        RemoteSettingFragment fragment = new RemoteSettingFragment();
        Bundle args = new Bundle();
        // Stored as a CharSequence but read with getString in onCreate, which works because the
        // value is a String.
        args.putCharSequence(ARG_SN, sn);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is non-null only when the fragment was made through newInstance.
        mDeviceSn = getArguments().getString(ARG_SN);
        // mDevicePresenter stores the control-enable flag, while mControlSettingPresenter sends
        // the control mode and the button settings.
        mDevicePresenter = new DeviceDataPresenter(getContext());
        mControlSettingPresenter = new DeviceStatusPresenter(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_device_control_setting, container, false);
        // Binding must come before initView, which uses the bound switch and panels.
        ButterKnife.bind(this, mContentView);

        TextView tvTitle = mContentView.findViewById(R.id.tv_title);
        tvTitle.setText(findString(R.string.MYNTSETTING_CONTROL_TITLE));
        TextView tvDescription = mContentView.findViewById(R.id.tv_description);
        tvDescription.setText(findString(R.string.MYNTSETTING_CONTROL_DESC));
        TextView tvSwitchDesc = mContentView.findViewById(R.id.tv_switch_desc);
        tvSwitchDesc.setText(findString(R.string.MYNTSETTING_CONTROL_SWITCH_TITLE));

        initView();
        return mContentView;
    }

    private void initView() {
        // With no device for this serial number the method returns before the panels, the reset
        // view and the helper are created.
        DeviceState device = findMTDevice(mDeviceSn);
        if (device == null) {
            return;
        }

        // Firmware at or below 27 hides the switch row, and the control list is then opened even
        // if control is off.
        boolean switchRemoteControlFor27 = FirmwareUtils.getFirmwareVersion(device) <= 27;
        // This one flag sets the enabled state of the switch, the list items and the reset text
        // alike.
        boolean enabled = EnabledStateDisplayer.isEnabledFor(device);

        if (switchRemoteControlFor27) {
            mRLControlSwitch.setVisibility(View.GONE);
        } else {
            mSTHControl.changeState(device.isControlEnable());
            mSTHControl.setEnabled(enabled);
        }

        // The collapsible button list is the stretch view; a 1dp Space is the always-shown
        // content, so the closed panel takes only 1dp.
        View remoteControlSettingView = View.inflate(getContext(), R.layout.layout_stretch_device_control_setting, null);
        mSPControlSetting.setStretchView(remoteControlSettingView);

        Space space = new Space(getContext());
        space.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) BaseView.dip2px(getContext(), 1)));
        mSPControlSetting.setContentView(space);

        // The helper owns the per-button rows and reports taps back through onControlButtonClick.
        mSPControlSettingHelper = new RemoteSettingStretchHelper(remoteControlSettingView, device);
        mSPControlSettingHelper.setOnRemoteSettingListener(this);
        mSPControlSettingHelper.setStretchEnabled(enabled);

        // The list starts open when control is enabled or the firmware is 27 or lower.
        if (device.isControlEnable() || switchRemoteControlFor27) {
            mSPControlSetting.setStretchViewOpened(true);
        }

        mTvReset = new TextView(getContext());
        mTvReset.setGravity(Gravity.CENTER);
        mTvReset.setTextSize(15.5f);
        mTvReset.setTextColor(getResources().getColor(R.color.device_title));
        mTvReset.setBackgroundResource(R.drawable.button_device_setting_background);
        // dp converted to px for padding of 21.5dp on both sides, 8dp at the top and 10dp at the
        // bottom.
        int padding21dp5 = (int) BaseView.dip2px(getContext(), 21.5f);
        int padding8dp = (int) BaseView.dip2px(getContext(), 8);
        int padding10dp = (int) BaseView.dip2px(getContext(), 10);
        mTvReset.setPadding(padding21dp5, padding8dp, padding21dp5, padding10dp);
        mTvReset.setText(findString(R.string.RESET));
        mTvReset.setOnClickListener(this::onResetClick);
        mTvReset.setEnabled(enabled);
        mSPReset.setStretchView(mTvReset);

        // A 19dp gap is the reset panel's visible content while its button is hidden.
        Space space1 = new Space(getContext());
        space1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) BaseView.dip2px(getContext(), 19)));
        mSPReset.setContentView(space1);

        // Reset is shown only when control is on and the device does not disable reset.
        if (device.isControlEnable() && !device.isResetDisabled()) {
            mSPReset.openStretchView(300);
        }
    }

    /**
     * Asks for confirmation. On OK the device's profile is reapplied through applyProfile, the
     * list is redrawn from the device, and the returned SportSummary is sent through a new
     * DeviceStatusPresenter. Closing without OK changes nothing.
     */
    private void onResetClick(View view) {
        new MyntReminderPopWin((BaseActivity) getActivity())
                .setTitle(R.string.MYNTSETTING_CONTROL_Reset)
                .setMsg(R.string.MYNTSETTING_CONTROL_RESET_MESSAGE)
                .setConfirmButton(R.string.ADD_OK, (window, v) -> {
                    window.dismiss();

                    DeviceState device = findMTDevice(mDeviceSn);
                    SportSummary sport = device.applyProfile();

                    // Redrawn before sending, so the list already shows the reapplied actions.
                    mSPControlSettingHelper.refresh(device);

                    new DeviceStatusPresenter(getContext())
                            .updateDeviceSettings(device.getSerialNumber(), sport);
                })
                .build()
                .showAtWindowBottom();
    }

    /**
     * Path for firmware at or below 27, where the switch flips at once with no dialog or
     * reconnect. Turning on opens the list and, unless reset is disabled, the reset panel, then
     * redraws the list. Turning off closes both and rewrites the selected profile: custom mode,
     * buttons one, two, three and five set to NO_ACTION_ID, and button four set by device type.
     * The enable flag is stored last in both cases.
     */
    private void switchRemoteControlFor27(boolean on) {
        mSTHControl.changeState(on);
        DeviceState device = findMTDevice(mDeviceSn);
        if (on) {
            mSPControlSetting.openStretchView(500);
            if (!device.isResetDisabled()) {
                mSPReset.openStretchView(100);
            }
            mSPControlSettingHelper.refresh(device);
        } else {
            mSPControlSetting.closeStretchView(500);
            if (!device.isResetDisabled()) {
                mSPReset.closeStretchView(100);
            }

            // Set on the device first, because setControlMode below reads it back from the
            // device.
            device.setControlMode(ControlPresets.CUSTOM_MODE_ID);
            SportSummary sport = device.getSelectedProfile();
            sport.setFirstButtonAction(ControlPresets.NO_ACTION_ID);
            sport.setSecondButtonAction(ControlPresets.NO_ACTION_ID);
            sport.setThirdButtonAction(ControlPresets.NO_ACTION_ID);
            // Only the fourth button keeps an action: HELP_ID for device type 1,
            // LONG_PRESS_DOWN_ID for any other type.
            if (device.getDeviceType() == 1) {
                sport.setFourthButtonAction(ControlPresets.HELP_ID);
            } else {
                sport.setFourthButtonAction(ControlPresets.LONG_PRESS_DOWN_ID);
            }
            sport.setFifthButtonAction(ControlPresets.NO_ACTION_ID);

            // The mode goes out before the button settings.
            mControlSettingPresenter.setControlMode(mDeviceSn, device.getControlMode());
            mControlSettingPresenter.updateDeviceSettings(mDeviceSn, sport);
        }

        mDevicePresenter.updateControlEnable(mDeviceSn, on);
    }

    @OnClick(R.id.sth_control)
    public void onSwitchClick(View view) {
        final DeviceState device = findMTDevice(mDeviceSn);
        // The click reads the switch's current state, so on is the requested state, the opposite
        // of what the switch shows.
        final boolean on = !((SwitchView) view).isChecked();
        // Same firmware test as initView, so the path taken matches how the view was built.
        boolean switchRemoteControlFor27 = FirmwareUtils.getFirmwareVersion(device) <= 27;

        if (switchRemoteControlFor27) {
            switchRemoteControlFor27(on);
            return;
        }

        // Newer firmware path: after confirmation the connection mode becomes HID when turning on
        // and BLE when turning off. Cancelling leaves the switch and settings unchanged.
        new MyntReminderPopWin((BaseActivity) getActivity())
                .setTitle(R.string.MYNTSETTING_CONTROL_SWITCH_DIALOG_TITLE)
                .setMsg(on ? R.string.MYNTSETTING_CONTROL_SWITCH_ON_DIALOG_MESSAGE : R.string.MYNTSETTING_CONTROL_SWITCH_OFF_DIALOG_MESSAGE)
                .setConfirmButton(R.string.MYNTSETTING_CONTROL_SWITCH_DIALOG_BUTTON, (window, v) -> {
                    window.dismiss();
                    // 更新连接模式，触发设备重连事件
                    DeviceManager.getInstance().setupConnect(mDeviceSn, on ? ConnectMode.CONNECT_HID : ConnectMode.CONNECT_BLE);
                    // The switch is not flipped here; that happens when event 1013 arrives for
                    // this device.
                    FLAG_WAITING_RECONNECT = true;
                })
                .build()
                .showAtWindowBottom();
    }

    /**
     * Positions 0 to 4 select the first to fifth button's current action, and any other position
     * passes DEFAULT_ACTION. For example, position 3 sends getFourthButtonAction().
     */
    @Override
    public void onControlButtonClick(View v, int position) {
        DeviceState device = findMTDevice(mDeviceSn);
        SportSummary sport = device.getSelectedProfile();
        int buttonLocation = ControlModes.DEFAULT_ACTION;

        switch (position) {
            case 0:
                buttonLocation = sport.getFirstButtonAction();
                break;
            case 1:
                buttonLocation = sport.getSecondButtonAction();
                break;
            case 2:
                buttonLocation = sport.getThirdButtonAction();
                break;
            case 3:
                buttonLocation = sport.getFourthButtonAction();
                break;
            case 4:
                buttonLocation = sport.getFifthButtonAction();
                break;
            default:
        }
        // Passes the serial number, position and current action, so the editor starts from the
        // present choice.
        ControlSettingActivity.toActivityForResult(getActivity(), REQ_CONTROL_SETTING, device.getSerialNumber(), position, buttonLocation);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Redraws for any requestCode or resultCode, so the list matches whatever the device now
        // stores.
        super.onActivityResult(requestCode, resultCode, data);
        DeviceState device = findMTDevice(mDeviceSn);
        mSPControlSettingHelper.refresh(device);
    }

    @Override
    protected void onDeviceEvent(int event, String sn, Object... params) {
        super.onDeviceEvent(event, sn, params);
        // Events for other serial numbers are ignored.
        if (TextUtils.equals(sn, mDeviceSn)) {
            switch (event) {
                case 1002:
                case 1003:
                    // For 1002 and 1003, EnabledStateDisplayer re-enables or disables the switch,
                    // the reset text and the list rows from the current device state.
                    EnabledStateDisplayer displayer = new EnabledStateDisplayer();
                    DeviceState device = findMTDevice(mDeviceSn);
                    displayer.updateView(device, mSTHControl);
                    displayer.updateView(device, mTvReset);

                    mSPControlSettingHelper.setStretchEnabled(EnabledStateDisplayer.isEnabledById(mDeviceSn));
                    break;
                case 1013:
                    // Acts only on a reconnect that onSwitchClick requested.
                    if (!FLAG_WAITING_RECONNECT) {
                        return;
                    }

                    // Flips the switch to the opposite of what it shows, which completes the
                    // change the user confirmed. params[3] carries the device used for the panels.
                    boolean on = !mSTHControl.isChecked();
                    mSTHControl.changeState(on);
                    DeviceState device1 = (DeviceState) params[3];
                    if (on) {
                        mSPControlSetting.openStretchView(500);
                        if (!device1.isResetDisabled()) {
                            mSPReset.openStretchView(100);
                        }
                        mSPControlSettingHelper.refresh(device1);
                    } else {
                        // Turning off closes the reset panel first, then the list.
                        mSPReset.closeStretchView(100);
                        mSPControlSetting.closeStretchView(500);
                    }

                    // Cleared so that a later 1013 event does not flip the switch again.
                    FLAG_WAITING_RECONNECT = false;
                    break;

                default:
            }
        }
    }

    @Override
    protected void onDeviceDbEvent(int event, Object... params) {
        super.onDeviceDbEvent(event, params);
        // 1101 carries the serial number in params[0], and the button list is redrawn from the
        // stored device.
        if (event == 1101) {
            String key = (String) params[0];
            if (TextUtils.equals(mDeviceSn, key)) {
                // 更新按键行为定义
                mSPControlSettingHelper.refresh(findMTDevice(key));
            }
        } else if (event == 1112 || event == 1113) {
            // 1112 and 1113 also carry the serial number in params[0].
            String sn = (String) params[0];
            if (TextUtils.equals(mDeviceSn, sn)) {
                DeviceState device = findMTDevice(mDeviceSn);
                // The reset panel follows isResetDisabled only while control is enabled. The
                // isStretchViewOpened checks keep an open panel from being opened again and a
                // closed one from being closed again.
                if (device.isControlEnable()) {
                    if (device.isResetDisabled()) {
                        if (mSPReset.isStretchViewOpened()) {
                            mSPReset.closeStretchView(300);
                        }
                    } else {
                        if (!mSPReset.isStretchViewOpened()) {
                            mSPReset.openStretchView(300);
                        }
                    }
                }
            }
        }
    }

}
