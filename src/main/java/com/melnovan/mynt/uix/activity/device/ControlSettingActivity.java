/*
 * Lets the user pick which phone function a single device button gesture triggers, then saves that
 * choice to the device's selected profile. The starting intent carries the device serial, the
 * gesture type (0 to 4) and the action value currently linked to it. Those three values choose the
 * title, the first category shown and the highlighted row in the list. Picking a category rebuilds
 * the list. Tapping a row's link text updates the highlight and hands the changed profile to the
 * presenter.
 */
package com.melnovan.mynt.uix.activity.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovan.common.ui.adapter.SimpleRecyclerViewAdapter;
import com.melnovan.mynt.ControlModes;
import com.melnovan.mynt.ControlModes.ModeItem;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.model.SportSummary;
import com.melnovan.mynt.presenter.DeviceStatusPresenter;
import com.melnovan.mynt.uix.base.ActionBarActivity;
import com.melnovan.mynt.uix.helper.device.ControlSettingCategoryHelper;

import java.util.List;

public class ControlSettingActivity extends ActionBarActivity implements ControlSettingCategoryHelper.OnCategorySelectListener {

    private static final String TAG = ControlSettingActivity.class.getSimpleName();

    public static final String EXTRA_CONTROL_TYPE = "control_type";
    public static final String EXTRA_ACTION_VALUE = "action_value";

    /**
     * Writes the serial under the literal key "device_sn", which onCreate reads back with the same
     * literal; both must stay in sync.
     */
    public static void toActivityForResult(Activity context, int requestCode, String deviceSn, int controlType, int actionValue) {
        Intent intent = new Intent(context, ControlSettingActivity.class);
        intent.putExtra("device_sn", deviceSn);
        intent.putExtra(EXTRA_CONTROL_TYPE, controlType);
        intent.putExtra(EXTRA_ACTION_VALUE, actionValue);
        context.startActivityForResult(intent, requestCode);
    }


    private String mDeviceSn;
    private int mControlType;
    private DeviceStatusPresenter mControlSettingPresenter;
    /**
     * True only when the device type is 1; it is passed to every ControlModes.buildItems call so
     * both list builds filter the same way.
     */
    private boolean FLAG_GPS = false;

    private ControlSettingCategoryHelper mControlSettingCategoryHelper;
    private RecyclerView mRVSettingItems;
    private ControlSettingFunctionAdapter mControlSettingFunctionAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Intent intent = getIntent();
        // Falls back to ControlModes.NO_ACTION_VALUE when the caller supplied no linked action.
        int linkedActionValue = intent.getIntExtra(EXTRA_ACTION_VALUE, ControlModes.NO_ACTION_VALUE);
        mControlType = intent.getIntExtra(EXTRA_CONTROL_TYPE, 0);
        mDeviceSn = intent.getStringExtra("device_sn");

        // findMTDevice must return a device for this serial here, since its type is read without a
        // null check.
        FLAG_GPS = findMTDevice(mDeviceSn).getDeviceType() == 1;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_control_setting);

        TextView ctvTitle = (TextView) findViewById(R.id.tv_tip);
        ctvTitle.setText(findString(R.string.ADD_MYNT_TIPS));
        TextView camera = (TextView) findViewById(R.id.tv_camera);
        camera.setText(findString(R.string.MODE_SHUTTER));
        TextView music = (TextView) findViewById(R.id.tv_music);
        music.setText(findString(R.string.MODE_MUSIC));
        TextView ppt = (TextView) findViewById(R.id.tv_ppt);
        ppt.setText(findString(R.string.MODE_PPT));
        TextView phone = (TextView) findViewById(R.id.tv_phone);
        phone.setText(findString(R.string.MODE_PHONE));

        // init control setting mode func category
        ModeItem modeItem = ControlModes.getItem(linkedActionValue);
        // Receives the linked item's group unchanged, even when it is -1; only the list build
        // below substitutes a default.
        mControlSettingCategoryHelper = new ControlSettingCategoryHelper(
            findViewById(R.id.ll_control_category),
            modeItem.group
        );
        mControlSettingCategoryHelper.setOnCategorySelectListener(this);

        // init recycler view
        mRVSettingItems = (RecyclerView) findViewById(R.id.rv_setting_items);
        mRVSettingItems.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // A group of -1 means the linked action belongs to no category, so the list opens on group
        // 0 instead.
        List<ModeItem> modeItemList = ControlModes.buildItems(
            modeItem.group != -1 ? modeItem.group : 0,
            mControlType,
            FLAG_GPS
        );
        mControlSettingFunctionAdapter = new ControlSettingFunctionAdapter(modeItemList, linkedActionValue);
        mRVSettingItems.setAdapter(mControlSettingFunctionAdapter);

        mControlSettingPresenter = new DeviceStatusPresenter(MyntApplication.getInstance());
    }

    @Override
    public void onActionBarCreated(View rootView, Bundle savedInstanceState) {
        super.onActionBarCreated(rootView, savedInstanceState);

        // Maps the gesture type to its title: 0 click, 1 double click, 2 triple click, 3 hold, 4
        // click-hold. Any other value leaves the title as the base class set it.
        switch (mControlType) {
            case 0:
                mTextTitle.setText(findString(R.string.CLICK));
                break;
            case 1:
                mTextTitle.setText(findString(R.string.DOUBLE_CLICK));
                break;
            case 2:
                mTextTitle.setText(findString(R.string.TRIPLE_CLICK));
                break;
            case 3:
                mTextTitle.setText(findString(R.string.HOLD));
                break;
            case 4:
                mTextTitle.setText(findString(R.string.CLICK_HOLD));
                break;
            default:
                break;
        }

        mBtnLeft.setImageResource(R.drawable.ic_title_back);
    }

    @Override
    protected void onActionBarBtnLeftClick(View view) {
        super.onActionBarBtnLeftClick(view);

        finish();
    }

    @Override
    public void onCategorySelected(int group) {
        // Rebuilds the list for the tapped group with the same gesture type and GPS flag. The
        // adapter's linked value is kept, so a row keeps its highlight if it shows up in the new
        // group.
        List<ModeItem> modeItemList = ControlModes.buildItems(group, mControlType, FLAG_GPS);
        mControlSettingFunctionAdapter.setData(modeItemList);
    }

    /**
     * Reads the device's selected profile, overwrites the one field that belongs to the current
     * gesture type, and passes the whole profile to the presenter. The other gestures' values
     * therefore go out unchanged.
     */
    private void linkControlFunction(ModeItem modeItem, boolean isLink) {

        // 获取设备当前的配置数据，
        // 更新对应按键类型的动作后交给 presenter 处理
        SportSummary sportSummary = findMTDevice(mDeviceSn).getSelectedProfile();

        // Unlinking stores ControlModes.NO_ACTION_VALUE rather than the row's key.
        int actionValue = isLink ? modeItem.key : ControlModes.NO_ACTION_VALUE;

        // The gesture type picks the setter: for example, type 1 with a row key of k calls
        // setPeak(k). An unknown type changes nothing, but the profile is still sent.
        switch (mControlType) {
            case 0:
                sportSummary.setTotal(actionValue);
                break;
            case 1:
                sportSummary.setPeak(actionValue);
                break;
            case 2:
                sportSummary.setAverage(actionValue);
                break;
            case 3:
                sportSummary.setMinimum(actionValue);
                break;
            case 4:
                sportSummary.setMaximum(actionValue);
                break;
            default:
                break;
        }

        mControlSettingPresenter.updateDeviceSettings(mDeviceSn, sportSummary);
    }

    private class ControlSettingFunctionHolder extends RecyclerView.ViewHolder {

        ImageView ivThumb;
        TextView tvName;
        TextView tvLink;

        public ControlSettingFunctionHolder(View itemView) {
            super(itemView);

            ivThumb = (ImageView) itemView.findViewById(R.id.iv_thumb);
            tvName = (TextView) itemView.findViewById(R.id.tv_function_name);
            tvLink = (TextView) itemView.findViewById(R.id.tv_link);
        }
    }

    /**
     * Holds one linked action value for the whole list, so at most one row shows the unlink label
     * at a time.
     */
    private class ControlSettingFunctionAdapter extends SimpleRecyclerViewAdapter<ModeItem, ControlSettingFunctionHolder> {

        private int mLinkedActionValue;

        public ControlSettingFunctionAdapter(@NonNull List<ModeItem> modeItems, int linkedActionValue) {
            super(modeItems);
            mLinkedActionValue = linkedActionValue;
        }

        @Override
        public int getItemViewResource(int viewType) {
            return R.layout.item_device_setting_function;
        }

        @Override
        public ControlSettingFunctionHolder onViewHolderCreate(View rootView, int viewType) {
            return new ControlSettingFunctionHolder(rootView);
        }

        @Override
        public void onViewHolderBind(ModeItem item, ControlSettingFunctionHolder holder, int position) {
            holder.ivThumb.setImageResource(item.iconRes);
            holder.tvName.setText(ControlSettingActivity.this.findString(item.titleRes));

            // Rows whose checked flag is false show a disabled link control.
            holder.tvLink.setEnabled(item.checked);
            // The row whose key equals the linked value is drawn selected and labelled unlink.
            // Every other row is labelled link.
            holder.tvLink.setSelected(item.key == mLinkedActionValue);
            holder.tvLink.setText(ControlSettingActivity.this.findString(item.key == mLinkedActionValue
                ? R.string.MYNTSETTING_CONTROL_UNLINK : R.string.MYNTSETTING_CONTROL_LINK));

            // Tapping the linked row clears the link. Tapping any other row moves the link to it,
            // which replaces any previous link because only one value is kept. The list is
            // refreshed before the profile is sent.
            holder.tvLink.setOnClickListener(view -> {
                if (mLinkedActionValue == item.key) {
                    // -1 only clears the highlight in the list; the value written to the profile
                    // comes from linkControlFunction.
                    setLinkedAction(-1);
                    ControlSettingActivity.this.linkControlFunction(item, false);
                } else {
                    setLinkedAction(item.key);
                    ControlSettingActivity.this.linkControlFunction(item, true);
                }
            });
        }

        /**
         * Redraws every row because both the old and the new linked row change their label.
         */
        public void setLinkedAction(int linkedActionValue) {
            mLinkedActionValue = linkedActionValue;
            notifyDataSetChanged();
        }
    }
}
