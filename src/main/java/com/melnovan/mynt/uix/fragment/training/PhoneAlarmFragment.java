/*
 * Training page asking the user to press the device's button so that the phone rings. The view
 * shows a title, then a message, background and halo layout that depend on the device type, and
 * the halo animates from onResume. BLE events 19 and 20 carrying a long press from this fragment's
 * device schedule one advance of TrainingActivity after 1 second. mAdvanceScheduled ensures that
 * only the first such press counts.
 */
package com.melnovan.mynt.uix.fragment.training;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melnovan.mynt.R;
import com.melnovan.mynt.api.event.ActionEvent;
import com.melnovan.mynt.api.event.ClickEvent;
import com.melnovan.mynt.api.model.Device;
import com.melnovan.mynt.uix.activity.TrainingActivity;
import com.melnovan.mynt.uix.base.BaseFragment;
import com.melnovan.mynt.uix.view.widget.BaseView;
import com.melnovan.mynt.uix.view.widget.HaloView;

public class PhoneAlarmFragment extends BaseFragment {

    private String mDeviceSn;
    /**
     * Set on the first matching long press and never reset, so each instance advances at most
     * once.
     */
    private boolean mAdvanceScheduled;

    @BindView(R.id.iv_background)
    ImageView mIvBackground;
    @BindView(R.id.tv_title)
    TextView mTvTitle;
    @BindView(R.id.tv_description)
    TextView mTvDescription;
    @BindView(R.id.hv_device_button)
    HaloView mHvDeviceButton;

    public static PhoneAlarmFragment newInstance(String deviceSn) {

        PhoneAlarmFragment fragment = new PhoneAlarmFragment();

        Bundle args = new Bundle();
        // Stored as a CharSequence and read back with getString in onCreate.
        args.putCharSequence("device_sn", deviceSn);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Without arguments the serial stays null and findMTDevice is called with null.
            mDeviceSn = getArguments().getString("device_sn");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_training_phone_alarm, container, false);
        // Bound fields are null until this call, and everything below uses them.
        ButterKnife.bind(this, view);
        mTvTitle.setText(findString(R.string.EDUCATION_PHONERING_TITLE));

        // Device type 0 gets its own message, background and halo geometry. Other types keep the layout
        // defaults and a different message.
        if (findMTDevice(mDeviceSn).getDeviceType() == 0) {
            mTvDescription.setText(findString(R.string.EDUCATION_PHONERING_MESSAGE));
            mIvBackground.setImageResource(R.drawable.img_training_phone_alarm_mynt_360x554dp);

            // The params are changed in place before the view is returned, so the first layout
            // already uses them.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mHvDeviceButton.getLayoutParams();
            // 40 dp wide and 80 dp tall, converted to pixels.
            layoutParams.width = (int) BaseView.dip2px(getContext(), 40f);
            layoutParams.height = (int) BaseView.dip2px(getContext(), 80f);
            // The biases place the button within its constraints, just left of and above centre.
            layoutParams.horizontalBias = 0.498f;
            layoutParams.verticalBias = 0.408f;

            mHvDeviceButton.setHaloType(0);
            // Corner radius of 45 dp, converted to pixels.
            mHvDeviceButton.setHaloCornerRadius((int) BaseView.dip2px(getContext(), 45f));
            mHvDeviceButton.setHaloScale(new float[]{0.61f, 1.0f, 0.65f, 1.0f});
        } else {
            mTvDescription.setText(findString(R.string.EDUCATION_PHONERING_ES_MESSAGE));
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts on every resume; this class never stops it.
        mHvDeviceButton.startAnim();
    }

    @Override
    protected void onBleEvent(int what, Object... data) {
        super.onBleEvent(what, data);

        // Two event codes are handled alike: data[0] must be a Device with a matching serial.
        // data[1] is an ActionEvent for 20 and a ClickEvent for 19. Only the first matching long
        // press schedules the page advance, so repeats cannot skip a page.
        if (what == 20) {
            // Casts data[0] to Device, so an event of this code with another payload type throws
            // ClassCastException.
            if (TextUtils.equals(mDeviceSn, ((Device)data[0]).serial)) {
                ActionEvent event = (ActionEvent) data[1];
                if (!mAdvanceScheduled && (event == ActionEvent.ACTION_LONG_PRESS_DOWN || event == ActionEvent.ACTION_LONG_CLICK)) {
                    mAdvanceScheduled = true;
                    // The title view supplies the main-thread post. The page advances only if the
                    // fragment is still attached after 1000 ms.
                    mTvTitle.postDelayed(() -> {
                        if (getActivity() != null) {
                            ((TrainingActivity)getActivity()).toNextPage();
                        }
                    }, 1000L);
                }
            }
        } else if (what == 19) {
            // Same serial check as above, but data[1] is read as a ClickEvent.
            if (TextUtils.equals(mDeviceSn, ((Device)data[0]).serial)) {
                ClickEvent event = (ClickEvent) data[1];
                if (!mAdvanceScheduled && event == ClickEvent.LongClick) {
                    mAdvanceScheduled = true;
                    // Same delayed advance and attachment check as the code-20 branch.
                    mTvTitle.postDelayed(() -> {
                        if (getActivity() != null) {
                            ((TrainingActivity)getActivity()).toNextPage();
                        }
                    }, 1000L);
                }
            }
        }
    }

}
