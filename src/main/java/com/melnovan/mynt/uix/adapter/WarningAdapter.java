/*
 * Shows a list of warning banners, each with an icon and a message, with at most one banner per
 * warning type. addData drops an item whose type is already shown, and removeWarning deletes a
 * banner by type. Both work on the base class's mDataList.
 */
package com.melnovan.mynt.uix.adapter;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnovan.common.ui.adapter.SimpleRecyclerViewAdapter;
import com.melnovan.mynt.R;
import com.melnovan.mynt.manager.LanguageManager;

import java.util.ArrayList;

public class WarningAdapter extends SimpleRecyclerViewAdapter<WarningAdapter.WarningItem,
        WarningAdapter.WarningHolder> {

    /**
     * Type value for the Bluetooth warning, used both to skip duplicates and to find the banner to
     * remove.
     */
    public static final int WARNING_TYPE_BLUETOOTH = 1;

    public WarningAdapter() {
        super(new ArrayList<>());
    }

    @Override
    public void addData(WarningItem warningItem) {
        // Returns without adding if any shown item has the same type, so calling this again for a
        // warning that is already shown has no effect.
        for (WarningItem item : mDataList) {
            if (item.type == warningItem.type) {
                return;
            }
        }
        super.addData(warningItem);
    }

    public void removeWarning(int type) {
        // Stays -1 when no item has that type, in which case nothing is removed or refreshed. Only
        // the first match is removed, and addData keeps at most one per type.
        int index = -1;
        int size = mDataList.size();
        for (int i = 0; i < size; i++) {
            if (mDataList.get(i).type == type) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            mDataList.remove(index);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewResource(int viewType) {
        return R.layout.item_warning;
    }

    @Override
    public WarningHolder onViewHolderCreate(View view, int viewType) {
        return new WarningHolder(view);
    }

    @Override
    public void onViewHolderBind(WarningItem item, WarningHolder viewHolder, int position) {
        viewHolder.ivIcon.setImageResource(item.iconRes);
        // The message resource is resolved through LanguageManager at bind time rather than
        // through the view's own resources.
        viewHolder.tvWarning.setText(LanguageManager.getString(item.messageRes));
    }

    public static class WarningHolder extends RecyclerView.ViewHolder {

        ImageView ivIcon;
        TextView tvWarning;

        public WarningHolder(View itemView) {
            super(itemView);
            // The views are found once per holder with ButterKnife's findById, so binding does not
            // search the view tree again.
            ivIcon = (ImageView) ButterKnife.findById(itemView, R.id.iv_icon);
            tvWarning = (TextView) ButterKnife.findById(itemView, R.id.tv_warning);
        }
    }

    public static class WarningItem {

        public int type;
        public int iconRes;
        public int messageRes;

        public WarningItem(int type, @DrawableRes int iconRes, @StringRes int messageRes) {
            this.type = type;
            this.iconRes = iconRes;
            this.messageRes = messageRes;
        }
    }

}
