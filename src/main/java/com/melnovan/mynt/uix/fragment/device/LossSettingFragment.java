/*
 * Shows and edits a device's loss-alert settings: a cover-flow selector of usage scenarios plus
 * three rows for device alarm, phone alarm and sensitivity, looked up by the serial passed to
 * newInstance. Picking a scenario sends the new usage through DeviceSettingPresenter and then asks
 * DeviceManager to write the alarm setting to the device. Each row opens its own settings activity
 * for a result, and on return the label is re-read from the device's selected SportData. Device
 * events re-sync the enabled state, the selected scenario and the labels, so every refresh path
 * reads the current DeviceState rather than caching values.
 */
package com.melnovan.mynt.uix.fragment.device;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.melnovan.common.util.DensityUtils;
import com.melnovan.mynt.LossSettings;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.manager.DeviceManager;
import com.melnovan.mynt.model.SportData;
import com.melnovan.mynt.presenter.DeviceSettingPresenter;
import com.melnovan.mynt.thirdpart.coverflow.FancyCoverFlow;
import com.melnovan.mynt.uix.activity.device.setting.MyntAlarmSettingActivity;
import com.melnovan.mynt.uix.activity.device.setting.PhoneAlarmSettingActivity;
import com.melnovan.mynt.uix.activity.device.setting.SensitivitySettingActivity;
import com.melnovan.mynt.uix.adapter.ControlAntiLostModeChangeAdapter;
import com.melnovan.mynt.uix.base.BaseFragment;
import com.melnovan.mynt.uix.helper.ModeSelector;
import com.melnovan.mynt.uix.view.binder.EnabledStateDisplayer;
import com.melnovan.mynt.uix.view.widget.BaseView;
import com.melnovan.mynt.uix.view.widget.CircleImageView;

public class LossSettingFragment extends BaseFragment implements View.OnClickListener,
        ModeSelector.ModeSelectedChangeListener {

    /**
     * Request codes tie each row's activity to the label onActivityResult refreshes when it
     * returns.
     */
    private final int REQ_MYNT_ALARM = 102;
    private final int REQ_PHONE_ALARM = 103;
    private final int REQ_SENSITIVITY = 104;
    protected static final String ARG_SN = "sn";

    @BindView(R.id.rl_mynt_alarm_setting)
    RelativeLayout mRLMyntAlarmSetting;
    @BindView(R.id.rl_phone_alarm_setting)
    RelativeLayout mRLPhoneAlarmSetting;
    @BindView(R.id.rl_sensitivity_setting)
    RelativeLayout mRLSensitivitySetting;

    @BindView(R.id.v_divide)
    View mViewFrequencyDivide;

    private TextView mTVMyntAlarmSettingValue; // Mynt警报类型
    private TextView mTVPhoneAlarmSettingValue; // 手机提示类型
    private TextView mTVSensitivityValue; // 敏感度

    protected String mDeviceSn;
    protected LinearLayout mContentView;
    private String[] ALARM_VALUE_NAMES;
    private String[] SENSITIVITY_VALUE_NAMES;
    private Unbinder mUnbinder;

    private ModeSelector mModeSelector;
    protected DeviceSettingPresenter mAntiLostSettingPresenter;
    private LossSettings.LossScenario[] mUseProfiles;

    /**
     * The serial is stored under ARG_SN; onCreate reads it back with getArguments() without a null
     * check, so instances need to come from this factory.
     */
    public static LossSettingFragment newInstance(String sn) {
        LossSettingFragment fragment = new LossSettingFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_SN, sn);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceSn = getArguments().getString(ARG_SN);
    }

    /**
     * The bindings are released in onDestroyView. Clearing mUnbinder means a second call does
     * nothing, instead of reaching unbind and its "Bindings already cleared" exception.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mUnbinder != null) {
            mUnbinder.unbind();
            mUnbinder = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_loss_setting, container, false);
        // A new presenter is made per view; onSelectedChange uses it to push scenario changes.
        mAntiLostSettingPresenter = new DeviceSettingPresenter(getContext());

        mContentView = (LinearLayout) view;

        // Binding has to happen before initViews, which uses the bound row fields; the Unbinder is
        // kept for onDestroyView.
        mUnbinder = ButterKnife.bind(this, mContentView);

        TextView mTitleText = view.findViewById(R.id.tv_title);
        mTitleText.setText(findString(R.string.MYNTSETTING_LOSS_TITLE));

        TextView mSubTitleText = view.findViewById(R.id.tv_description);
        mSubTitleText.setText(findString(R.string.MYNTSETTING_LOSS_DESC));

        // Runs before initViews so the name arrays exist when the views are set up.
        initValueString();

        initViews();
        return mContentView;
    }


    /**
     * Builds display names in index order: alarm 0 off, 1 short, 2 middle, 3 long; sensitivity 0
     * low, 1 middle, 2 high.
     */
    private void initValueString() {
        ALARM_VALUE_NAMES = new String[] {findString(R.string.ALARM_TYPE_OFF),
                findString(R.string.ALARM_TYPE_SHORT), findString(R.string.ALARM_TYPE_MIDDLE),
                findString(R.string.ALARM_TYPE_LONG)};
        SENSITIVITY_VALUE_NAMES = new String[] {findString(R.string.SENSITIVITY_TYPE_LOW),
                findString(R.string.SENSITIVITY_TYPE_MIDDLE), findString(R.string.SENSITIVITY_TYPE_HIGH)};
    }

    private void initViews() {
        // When no device matches mDeviceSn, none of the rows, labels or the mode selector are set
        // up.
        DeviceState deviceState = findMTDevice(mDeviceSn);
        if (deviceState != null) {
            boolean enabled = EnabledStateDisplayer.isEnabledFor(deviceState);

            mUseProfiles = initUsageProfile();
            mModeSelector = new ModeSelector(getContext(), mContentView);
            LossUsageAdapter modeChangeAdapter = new LossUsageAdapter(getContext(), mUseProfiles);
            mModeSelector.setAdapter(modeChangeAdapter);
            mModeSelector.setTextColor(getResources().getColor(R.color.device_subtitle));
            // The starting selection comes from getUsageIndex, so the cover flow opens on the
            // device's stored scenario.
            mModeSelector.setSelect(getUsageIndex(deviceState));
            mModeSelector.setEnable(enabled);
            // The listener is attached one second after setup, so any selection change made while
            // building the selector, including setSelect above, does not reach onSelectedChange
            // and write to the device.
            mContentView.postDelayed(() -> mModeSelector.setModeSelectedChangeListener(LossSettingFragment.this), 1000);


            // The three row labels come from fields of the selected SportData: peak gives the
            // alarm duration, total gives the phone alarm type and average gives the sensitivity.
            SportData sportData = deviceState.getSelectedMode();

            mRLMyntAlarmSetting.setEnabled(enabled);
            mRLMyntAlarmSetting.setOnClickListener(this);
            ((TextView) mRLMyntAlarmSetting.findViewById(R.id.tv_setting_name)).setText(findString(R.string.MYNT_ALARM_TYPE));
            mTVMyntAlarmSettingValue = mRLMyntAlarmSetting.findViewById(R.id.tv_setting_value);
            mTVMyntAlarmSettingValue.setText(findString(LossSettings.getAlarmDurationLabelRes(sportData.getPeak())));

            mRLPhoneAlarmSetting.setEnabled(enabled);
            mRLPhoneAlarmSetting.setOnClickListener(this);
            ((TextView) mRLPhoneAlarmSetting.findViewById(R.id.tv_setting_name)).setText(findString(R.string.PHONE_ALARM_TYPE));
            mTVPhoneAlarmSettingValue = mRLPhoneAlarmSetting.findViewById(R.id.tv_setting_value);
            mTVPhoneAlarmSettingValue.setText(findString(LossSettings.getAlarmTypeLabelRes(sportData.getTotal())));

            mRLSensitivitySetting.setEnabled(enabled);
            mRLSensitivitySetting.setOnClickListener(this);
            ((TextView) mRLSensitivitySetting.findViewById(R.id.tv_setting_name)).setText(findString(R.string.SENSITIVITY));
            mTVSensitivityValue = mRLSensitivitySetting.findViewById(R.id.tv_setting_value);
            mTVSensitivityValue.setText(findString(LossSettings.getSensitivityLabelRes(sportData.getAverage())));
            // For device type 1 the divider gets a 21.5dp start margin, converted to pixels for
            // the current density.
            if (deviceState.getDeviceType() == 1) {
                ((LinearLayout.LayoutParams) mViewFrequencyDivide.getLayoutParams())
                        .setMarginStart((int) BaseView.dip2px(getContext(), 21.5f));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DeviceState deviceState = findMTDevice(mDeviceSn);
        SportData sportData = deviceState.getSelectedMode();
        switch (requestCode) {
            case REQ_MYNT_ALARM:
                mTVMyntAlarmSettingValue.setText(findString(LossSettings.getAlarmDurationLabelRes(sportData.getPeak())));
                break;
            case REQ_PHONE_ALARM:
                mTVPhoneAlarmSettingValue.setText(findString(LossSettings.getAlarmTypeLabelRes(sportData.getTotal())));
                break;
            case REQ_SENSITIVITY:
                mTVSensitivityValue.setText(findString(LossSettings.getSensitivityLabelRes(sportData.getAverage())));
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mRLPhoneAlarmSetting) {
            Intent intent = new Intent(getContext(), PhoneAlarmSettingActivity.class);
            intent.putExtra("device_sn", mDeviceSn);
            startActivityForResult(intent, REQ_PHONE_ALARM);
        } else if (v == mRLMyntAlarmSetting) {
            Intent intent = new Intent(getContext(), MyntAlarmSettingActivity.class);
            intent.putExtra("device_sn", mDeviceSn);
            startActivityForResult(intent, REQ_MYNT_ALARM);
        } else if (v == mRLSensitivitySetting) {
            Intent intent = new Intent(getContext(), SensitivitySettingActivity.class);
            intent.putExtra("device_sn", mDeviceSn);
            startActivityForResult(intent, REQ_SENSITIVITY);
        }
    }

    @Override
    public void onSelectedChange(int index) {
        DeviceState deviceState = findMTDevice(mDeviceSn);
        mAntiLostSettingPresenter.updateUsage(mDeviceSn, mUseProfiles[index].getOutlineColor(),
                findString(mUseProfiles[index].getNameRes()), mUseProfiles[index].getColorHex());
        DeviceManager.getInstance().writeAlarmNum(deviceState);
    }

    // 设备状态变化时刷新设置项的可用状态
    @Override
    protected void onDeviceEvent(int event, String deviceSn, Object... args) {
        super.onDeviceEvent(event, deviceSn, args);
        // Only events 1002 and 1003 for this fragment's serial re-apply the enabled state to the
        // three rows and the scenario selector.
        if (TextUtils.equals(deviceSn, mDeviceSn) && (
                event == 1002
                        || event == 1003)) {
            EnabledStateDisplayer enabledStateDisplayer = new EnabledStateDisplayer();
            DeviceState deviceState = findMTDevice(deviceSn);

            enabledStateDisplayer.updateView(deviceState, mRLMyntAlarmSetting);
            enabledStateDisplayer.updateView(deviceState, mRLPhoneAlarmSetting);
            enabledStateDisplayer.updateView(deviceState, mRLSensitivitySetting);

            mModeSelector.setEnable(EnabledStateDisplayer.isEnabledFor(deviceState));
        }
    }

    @Override
    protected void onDeviceDbEvent(int event, Object... args) {
        super.onDeviceDbEvent(event, args);

        // Event 1101 carries the serial in args[0]; the selector is moved only when the stored
        // usage maps to a different index, avoiding a redundant setSelect.
        if (event == 1101) {
            String deviceSn = (String) args[0];
            if (TextUtils.equals(mDeviceSn, deviceSn)) {
                DeviceState deviceState = findMTDevice(deviceSn);
                int positon = getUsageIndex(deviceState);
                if (mModeSelector.getSelectedIndex() != positon) {
                    mModeSelector.setSelect(positon);
                }
            }
        } else if (event == 1114
                || event == 1115) {
            String deviceSn = (String) args[0];
            if (TextUtils.equals(mDeviceSn, deviceSn)) {
                DeviceState deviceState = findMTDevice(deviceSn);

                SportData sportData = deviceState.getSelectedMode();
                mTVMyntAlarmSettingValue.setText(findString(LossSettings.getAlarmDurationLabelRes(sportData.getPeak())));
                mTVPhoneAlarmSettingValue.setText(findString(LossSettings.getAlarmTypeLabelRes(sportData.getTotal())));
                mTVSensitivityValue.setText(findString(LossSettings.getSensitivityLabelRes(sportData.getAverage())));
            }
        }
    }


    /**
     * Order matters: getUsageIndex returns positions in this array, with index 0 the keys scenario
     * and index 9 the custom scenario.
     */
    protected LossSettings.LossScenario[] initUsageProfile() {
        return new LossSettings.LossScenario[] {
                LossSettings.keysScenario,
                LossSettings.walletScenario,
                LossSettings.purseScenario,
                LossSettings.carScenario,
                LossSettings.childScenario,
                LossSettings.petScenario,
                LossSettings.backpackScenario,
                LossSettings.suitcaseScenario,
                LossSettings.luggageCaseScenario,

                LossSettings.customScenario
        };
    }

    /**
     * Maps the stored usage to a selector position; for example usage 3 gives position 3, the car
     * scenario, usage -1 gives 9, custom, and usage 0 or 12 falls through to 0, keys.
     */
    protected int getUsageIndex(DeviceState deviceState) {
        int position = 0;

        int resolution = deviceState.getUsage();
        // -1 对应自定义场景，其余未列出的值使用第一个场景
        switch (resolution) {
            case -1:
                position = 9;
                break;
            case 1:
                position = 1;
                break;
            case 2:
                position = 2;
                break;
            case 3:
                position = 3;
                break;
            case 4:
                position = 4;
                break;
            case 5:
                position = 5;
                break;
            case 6:
                position = 6;
                break;
            case 7:
                position = 7;
                break;
            case 8:
                position = 8;
                break;
        }

        return position;
    }

    /**
     * Feeds the scenario array to the cover flow; item ids are simply positions.
     */
    private class LossUsageAdapter extends ControlAntiLostModeChangeAdapter {
        private Context mContext;
        private LossSettings.LossScenario[] mUsageProfiles;

        public LossUsageAdapter(Context context, LossSettings.LossScenario[] usage_profiles) {
            mContext = context;
            mUsageProfiles = usage_profiles;
        }

        @Override
        public int getModeName(int index) {
            return mUsageProfiles[index].getNameRes();
        }

        @Override
        public int getCount() {
            return mUsageProfiles.length;
        }

        @Override
        public Object getItem(int arg0) {
            return mUsageProfiles[arg0];
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getCoverFlowItem(int position, View convertView, ViewGroup parent) {
            CircleImageView view = (CircleImageView) View.inflate(mContext, R.layout.item_mode_selector, null);
            view.setTag(position);
            view.setBorderWidth((int) BaseView.dip2px(MyntApplication.getInstance(), 2));
            // The selected item shows the large icon, the scenario's own colour and a white
            // border; other items show the small icon and a border in the subtitle colour. An icon
            // resource of 0 leaves the image unset.
            if (mSelectedPosition == position) {
                if (mUsageProfiles[position].getLargeIconRes() != 0) {
                    view.setImageResource(mUsageProfiles[position].getLargeIconRes());
                }
                view.setBackgroundColor(mUsageProfiles[position].getColorHex());
                view.setBorderColor(Color.WHITE);
            } else {
                if (mUsageProfiles[position].getSmallIconRes() != 0) {
                    view.setImageResource(mUsageProfiles[position].getSmallIconRes());
                }
                view.setBackgroundColor("");
                view.setBorderColor(parent.getContext().getResources().getColor(R.color.device_subtitle));
            }

            // Every item is sized 100 by 100 dp.
            FancyCoverFlow.LayoutParams layoutParams = new FancyCoverFlow.LayoutParams(
                    DensityUtils.dp2px(mContext, 100), DensityUtils.dp2px(mContext, 100));

            view.setLayoutParams(layoutParams);
            return view;
        }
    }
}
