/*
 * Training page where the user rings the device from the phone. The view shows a title, a message
 * and the device avatar, and the ring button toggles the device alarm through DeviceManager. When
 * BLE event 12 reports success for this fragment's serial, the button halo stops, the state halo
 * takes the device colour and plays, and the button turns green. Two seconds later the long alarm
 * is switched off and TrainingActivity moves to the next page. mAdvanceScheduled keeps repeated
 * success events from scheduling more than one advance.
 */
package com.melnovan.mynt.uix.fragment.training;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melnovan.mynt.R;
import com.melnovan.mynt.manager.DeviceManager;
import com.melnovan.mynt.uix.activity.TrainingActivity;
import com.melnovan.mynt.uix.base.BaseFragment;
import com.melnovan.mynt.uix.view.widget.CircleImageView;
import com.melnovan.mynt.uix.view.widget.HaloView;
import com.melnovan.mynt.uix.view.widget.SimpleHaloView;
import com.melnovan.mynt.util.AvatarLoader;

public class DeviceAlarmFragment extends BaseFragment {

    private String mDeviceSn;
    /**
     * True while a delayed advance is pending; cleared when that runnable runs.
     */
    private boolean mAdvanceScheduled;

    @BindView(R.id.civ_avatar)
    CircleImageView mCivAvatar;
    @BindView(R.id.shv_ring_state)
    SimpleHaloView mShvRingState;
    @BindView(R.id.btn_ring)
    ImageButton mBtnRing;
    @BindView(R.id.hv_button_halo)
    HaloView mHvRing;

    public static DeviceAlarmFragment newInstance(String deviceSn) {

        DeviceAlarmFragment fragment = new DeviceAlarmFragment();

        Bundle args = new Bundle();
        // Stored as a CharSequence and read back with getString in onCreate.
        args.putCharSequence("device_sn", deviceSn);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Arguments are not null-checked, so the fragment must be built through newInstance.
        mDeviceSn = args.getString("device_sn");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_training_mynt_alarm, container, false);
        // Binding must come before the avatar load below, which uses mCivAvatar.
        ButterKnife.bind(this, view);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        tvTitle.setText(findString(R.string.EDUCATION_MYNTRING_TITLE));

        TextView tvDecription = (TextView) view.findViewById(R.id.tv_description);
        tvDecription.setText(findString(R.string.EDUCATION_MYNTRING_MESSAGE));

        AvatarLoader avatarLoader = new AvatarLoader();
        avatarLoader.loadImage(mCivAvatar, findMTDevice(mDeviceSn));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The halo restarts on every resume; it is stopped only when a ring succeeds.
        mHvRing.startAnim();
    }

    @Override
    protected void onBleEvent(int what, Object... data) {
        super.onBleEvent(what, data);

        // Events arriving after detach are ignored.
        if (getActivity() == null) {
            return;
        }

        // For code 12, data[0] is the serial String and data[1] a boolean result. Events for other
        // devices or failed results change nothing.
        if (what == 12) {
            String serial = (String) data[0];
            if (!TextUtils.equals(serial, mDeviceSn)) {
                return;
            }

            boolean result = (boolean) data[1];
            if (!result) {
                return;
            }

            mHvRing.stopAnim();

            String deviceColorStr = findMTDevice(mDeviceSn).getUsageColorGradient();
            // Only the first six characters are used as RGB hex. Example: "FF8800AA" gives
            // "#FF8800". Shorter strings leave the halo colour as it was.
            if (deviceColorStr.length() >= 6) {
                deviceColorStr = deviceColorStr.substring(0, 6);
                mShvRingState.setHaloColor(Color.parseColor("#" + deviceColorStr));
            }

            mShvRingState.playAnim();
            mBtnRing.setBackgroundResource(R.drawable.app_button_green_background);

            // A later success still replays the animation but does not queue a second advance.
            if (mAdvanceScheduled) {
                return;
            }
            mAdvanceScheduled = true;
            // After 2000 ms the flag is cleared, then the long alarm is turned off and the page
            // advances, but only while the fragment is still attached.
            mHvRing.postDelayed(() -> {
                mAdvanceScheduled = false;
                if (getActivity() != null) {
                    DeviceManager.getInstance().alarmLong(findMTDevice(mDeviceSn), false);
                    ((TrainingActivity) getActivity()).toNextPage();
                }
            }, 2000);
        }
    }

    @OnClick(R.id.btn_ring)
    public void onRingClick(View view) {
        // Each tap flips the alarm state; the success event above drives the visible response.
        DeviceManager.getInstance().toggleAlarm(findMTDevice(mDeviceSn));
    }

}
