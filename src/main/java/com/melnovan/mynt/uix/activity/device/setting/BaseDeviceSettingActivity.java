/*
 * Base screen for editing one device setting. onCreate sets a shared layout, binds its thumbnail,
 * description and content views, reads the device serial from the intent, then fills those views
 * from the subclass's LayoutResource and inflates its content into mFLContent. Subclasses call
 * super.onCreate first and then look up their own widgets inside mFLContent. The action bar title
 * comes from the same LayoutResource, and its left button closes the screen.
 */
package com.melnovan.mynt.uix.activity.device.setting;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melnovan.mynt.R;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.uix.base.ActionBarActivity;

public abstract class BaseDeviceSettingActivity extends ActionBarActivity {

    @BindView(R.id.iv_thumb)
    ImageView mIVThumb;

    @BindView(R.id.tv_description)
    TextView mTVDescription;

    @BindView(R.id.fl_content)
    FrameLayout mFLContent;

    /**
     * Taken from the "device_sn" intent extra, and null if that extra is absent; subclasses pass
     * it to findMTDevice to reach the device they edit.
     */
    protected String mDeviceSn;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_setting);

        // Must come after setContentView, because the bound views are looked up in the window's
        // decor view.
        ButterKnife.bind(this);

        mDeviceSn = getIntent().getStringExtra("device_sn");
        initView();
    }

    @Override
    public void onActionBarCreated(View root, Bundle savedInstanceState) {
        LayoutResource res = getLayoutResource();
        mTextTitle.setText(findString(res.getTitleResId()));
        mBtnLeft.setImageResource(R.drawable.ic_title_back);
    }

    @Override
    protected void onActionBarBtnLeftClick(View v) {
        super.onActionBarBtnLeftClick(v);
        finish();
    }

    private void initView() {

        DeviceState device = findMTDevice(mDeviceSn);
        // With no device for the serial, the content layout is never inflated, so widgets a
        // subclass looks up in mFLContent are not there.
        if (device == null) {
            return;
        }

        LayoutResource res = getLayoutResource();
        mIVThumb.setImageResource(res.getThumbnailResId());
        mTVDescription.setText(findString(res.getDescriptionResId()));
        // Passing true attaches the inflated layout as a child of mFLContent.
        getLayoutInflater().inflate(res.getContentResId(), mFLContent, true);
    }


    @NonNull
    protected abstract LayoutResource getLayoutResource();

    public interface LayoutResource {

        int getTitleResId();

        int getThumbnailResId();

        int getDescriptionResId();

        int getContentResId();
    }

}
