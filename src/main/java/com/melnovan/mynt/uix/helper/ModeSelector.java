/*
 * Wraps a cover-flow carousel and a name label so that choosing a mode updates the label, tells
 * the adapter its selected position and passes the position to an optional listener. The
 * constructor looks up and styles both views. setAdapter must come before setSelect has any
 * effect, and it is also where this class registers itself for selection callbacks.
 */
package com.melnovan.mynt.uix.helper;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melnovan.common.util.DensityUtils;
import com.melnovan.mynt.R;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.thirdpart.coverflow.FancyCoverFlow;
import com.melnovan.mynt.uix.adapter.ControlAntiLostModeChangeAdapter;

public class ModeSelector implements AdapterView.OnItemSelectedListener {
    private Context mContext;
    private View mContentView;
    private FancyCoverFlow mFancyCoverFlow;
    private ControlAntiLostModeChangeAdapter mPageAdapter;
    private TextView mTextName;
    private ModeSelectedChangeListener mModeSelectedChangeListener;

    public ModeSelector(Context context, View contentView) {
        mContentView = contentView;
        mContext = context;
        initViews();
    }

    private void initViews() {
        mFancyCoverFlow = (FancyCoverFlow) mContentView.findViewById(R.id.fancyCoverFlow);
        // Unselected items keep full opacity and saturation but shrink to 30% size, with no
        // rotation and 20 dp between items.
        mFancyCoverFlow.setUnselectedAlpha(1.0f);
        mFancyCoverFlow.setUnselectedScale(0.3f);
        mFancyCoverFlow.setSpacing(DensityUtils.dp2px(mContext, 20));
        mFancyCoverFlow.setMaxRotation(0);
        mFancyCoverFlow.setScaleDownGravity(0.0f);
        mFancyCoverFlow.setUnselectedSaturation(1.0f);

        mTextName = (TextView) mContentView.findViewById(R.id.tv_name);
    }

    public void setAdapter(ControlAntiLostModeChangeAdapter pageChangeAdapter) {
        mPageAdapter = pageChangeAdapter;
        mFancyCoverFlow.setAdapter(mPageAdapter);
        // Registering here means onItemSelected only runs once an adapter is set.
        mFancyCoverFlow.setOnItemSelectedListener(this);
    }

    public void setTextColor(@ColorInt int color) {
        mTextName.setTextColor(color);
    }

    public void setEnable(boolean enable) {
        mFancyCoverFlow.setEnabled(enable);
    }

    /**
     * Sets the label directly as well as moving the carousel; does nothing before an adapter is
     * set.
     */
    public void setSelect(int index) {
        if (mPageAdapter != null) {
            mTextName.setText(LanguageManager.getString(mPageAdapter.getModeName(index)));
            mFancyCoverFlow.setSelection(index);
        }
    }

    public int getSelectedIndex(){
        return mFancyCoverFlow.getSelectedItemPosition();
    }

    public void setModeSelectedChangeListener(ModeSelectedChangeListener listener) {
        mModeSelectedChangeListener = listener;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A mode name of 0 means no string resource, so the previous label stays.
        if (mPageAdapter.getModeName(position) != 0) {
            mTextName.setText(LanguageManager.getString(mPageAdapter.getModeName(position)));
        }
        mPageAdapter.setSelectPosition(position);
        if (mModeSelectedChangeListener != null) {
            mModeSelectedChangeListener.onSelectedChange(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public interface ModeSelectedChangeListener {
        void onSelectedChange(int position);
    }
}
