/*
 * Shows a list of named check steps. Each row has a state icon that spins a loading image until
 * notifyStateChanged marks that step checked, then shows a check mark. setList builds unchecked
 * items from plain names. Two flags, set through setStateVisible and setDivideMargin, control
 * whether the icon is shown and whether dividers are indented, and bindData applies both on every
 * bind.
 */
package com.melnovan.mynt.uix.adapter;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnovan.mynt.R;
import com.melnovan.mynt.uix.view.widget.BaseView;

import java.util.ArrayList;
import java.util.List;

public class SimDetectionAdapter extends BaseListAdapter<SimDetectionAdapter.DetectionItem, SimDetectionAdapter.DetectionHolder> {

    private boolean FLAG_STATE_VISIBLE = true;
    private boolean FLAG_DIVIDE_MARGIN = false;

    public SimDetectionAdapter(Context context) {
        super(context);
    }

    /**
     * The flag is read in bindData, so the refresh applies it to every visible row.
     */
    public void setStateVisible(boolean stateVisible) {
        FLAG_STATE_VISIBLE = stateVisible;

        notifyDataSetChanged();
    }

    public void setDivideMargin(boolean divideMargin) {
        FLAG_DIVIDE_MARGIN = divideMargin;

        notifyDataSetChanged();
    }

    /**
     * A null array keeps the current list. Every new item starts unchecked. This method does not
     * refresh the view.
     */
    public void setList(String[] items) {
        if (items != null) {
            List<DetectionItem> list = new ArrayList<>();
            for (String item : items) {
                DetectionItem simDetectionItem = new DetectionItem();
                simDetectionItem.name = item;
                simDetectionItem.checked = false;
                list.add(simDetectionItem);
            }
            mList = list;
        }
    }

    /**
     * Out-of-range positions are ignored.
     */
    public void notifyStateChanged(int position, boolean checked) {
        if (position >= 0 && position < getCount()) {
            mList.get(position).checked = checked;
            notifyDataSetChanged();
        }
    }

    /**
     * Every row goes back to the spinning loading icon on its next bind.
     */
    public void resetState() {
        for (DetectionItem item : mList) {
            item.checked = false;
        }

        notifyDataSetChanged();
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.item_sim_detection;
    }

    @Override
    protected DetectionHolder onCreateViewHolder(View itemView) {
        return new DetectionHolder(itemView);
    }

    @Override
    public void bindData(DetectionItem item, DetectionHolder holder, View convertView) {
        holder.tvName.setText(item.name);
        // The visibility changes only when it disagrees with the flag. A view that is INVISIBLE
        // matches neither case and stays as it is.
        if ((FLAG_STATE_VISIBLE && holder.ivState.getVisibility() == View.GONE)
                || (!FLAG_STATE_VISIBLE && holder.ivState.getVisibility() == View.VISIBLE)) {
            holder.ivState.setVisibility(FLAG_STATE_VISIBLE ? View.VISIBLE : View.GONE);
        }
        if (item.checked) {
            // Clearing the animation matters because a recycled view may still be running the
            // rotation from an unchecked row.
            holder.ivState.setImageResource(R.drawable.myntgps_check_ok_18dp);
            holder.ivState.clearAnimation();
        } else {
            holder.ivState.setImageResource(R.drawable.myntgps_simcard_loading_22dp);
            holder.ivState.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.rotate));
        }

        // The current start margin is read so that the existing comment's comparison can skip a
        // layout-param write when nothing changes.
        int margin = ((RelativeLayout.LayoutParams) holder.vDivide.getLayoutParams()).getMarginStart();
        // The margin is changed only when it disagrees with the target. The last row always gets 0,
        // and 21 dp is converted to pixels, giving 42 px at density 2.0.
        int target = FLAG_DIVIDE_MARGIN && mList.indexOf(item) < getCount() - 1 ?
                (int) BaseView.dip2px(mContext, 21.0F) : 0;
        if (margin != target) {
            ((RelativeLayout.LayoutParams) holder.vDivide.getLayoutParams()).setMarginStart(target);
        }
    }

    public static class DetectionHolder extends BaseListAdapter.ViewHolder {

        TextView tvName;
        ImageView ivState;
        View vDivide;

        public DetectionHolder(View itemView) {
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            ivState = (ImageView) itemView.findViewById(R.id.iv_state);
            vDivide = itemView.findViewById(R.id.v_divide);
        }
    }

    public static class DetectionItem {
        public String name;
        public boolean checked;
    }

}
