/*
 * First step of the add flow: the screen offers one row per device kind, and tapping a row opens
 * the pairing guide for that kind. The ButterKnife binding in onViewCreated fills the fields and
 * wires the three click handlers through ChooseFragment_ViewBinding.
 */
package com.melnovan.mynt.uix.fragment.add;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melnovan.mynt.R;

public class ChooseFragment extends BaseAddFragment {

    public static ChooseFragment newInstance() {
        return new ChooseFragment();
    }

    @BindView(R.id.tv_tip)
    TextView mTvTip;

    @BindView(R.id.rl_mynt_es)
    RelativeLayout mRlContentEs;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_choose, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fills mTvTip and mRlContentEs from the inflated layout and attaches the row click
        // handlers below.
        ButterKnife.bind(this, view);
    }

    /**
     * Each row handler passes isReplace true, while the later steps pass false. GuideFragment then
     * shows its new-pairing text for the chosen MYNT_TYPE.
     */
    @OnClick(R.id.rl_mynt)
    public void onMyntClicked(View view) {
        GuideFragment fragment = GuideFragment.newInstance(GuideFragment.VIEW_TYPE_NEW, MYNT_TYPE_MYNT);
        toNextFragment(fragment, true);
    }

    @OnClick(R.id.rl_mynt_gps)
    public void onGpsClicked(View view) {
        GuideFragment fragment = GuideFragment.newInstance(GuideFragment.VIEW_TYPE_NEW, MYNT_TYPE_GPS);
        toNextFragment(fragment, true);
    }

    @OnClick(R.id.rl_mynt_es)
    public void onEsClicked(View view) {
        GuideFragment fragment = GuideFragment.newInstance(GuideFragment.VIEW_TYPE_NEW, MYNT_TYPE_ES);
        toNextFragment(fragment, true);
    }

    @Override
    public String getFragmentTag() {
        return "ChooseFragment";
    }

}
