/*
 * Pairing step shown while waiting for the device to be bound: it animates an arrow hint, sets the
 * pairing subtitle and then reacts to device events. A bind event that reports success moves on to
 * loss settings for that device's serial. An event that reports bound but not success closes the
 * host activity.
 */
package com.melnovan.mynt.uix.fragment.add;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovan.mynt.R;
import com.melnovan.mynt.api.model.Device;

public class ClickBindFragment extends BaseAddFragment {

    public static ClickBindFragment newInstance(String sn) {
        ClickBindFragment fragment = new ClickBindFragment();

        Bundle args = new Bundle();
        args.putString(ARG_SN, sn);

        fragment.setArguments(args);

        return fragment;
    }

    private static final String ARG_SN = "sn";

    @Override
    public String getFragmentTag() {
        return "ClickBindFragment";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_click_bind, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView ivArrow = (ImageView) view.findViewById(R.id.iv_arrow);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.mynt_guide_hint_arrow);
        ivArrow.startAnimation(animation);

        TextView tvDescription = (TextView) view.findViewById(R.id.tv_description);
        tvDescription.setText(findString(R.string.PAIR_PAIRING_SUBTITLE));
    }

    @Override
    protected void onDeviceEvent(int type, String address, Object... body) {
        super.onDeviceEvent(type, address, body);

        // 设备绑定事件
        if (type == 1013) {
            // The body is read by position: index 0 is the Device, index 1 is success and index 2
            // is bound. Each cast fails if the sender puts another type in that slot.
            boolean success = (Boolean) body[1];
            boolean bound = (Boolean) body[2];

            // 单击绑定
            if (success && bound) {
                final Device device = (Device) body[0];
                toNextFragment(LossSettingFragment.newInstance(device.serial), false);
            }

            // When bound is false, neither branch runs and the fragment stays on screen waiting
            // for another event.
            if (bound && !success) {
                getActivity().finish();
                // Called after finish so the closing animation replaces the default transition.
                getActivity().overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
            }
        }
    }
}
