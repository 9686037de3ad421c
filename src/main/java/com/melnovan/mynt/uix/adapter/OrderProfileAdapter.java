/*
 * Shows a fixed list of title and description pairs through BaseListAdapter, which inflates
 * item_charge_detail for each row and passes each ProfileItem and its holder to bindData.
 */
package com.melnovan.mynt.uix.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.melnovan.mynt.R;

import java.util.List;

public class OrderProfileAdapter extends BaseListAdapter<OrderProfileAdapter.ProfileItem, OrderProfileAdapter
        .ProfileHolder> {

    public OrderProfileAdapter(Context context) {
        this(context, null);
    }

    /**
     * A null list leaves the base class's mList as it is. A non-null list is used directly,
     * without a copy.
     */
    public OrderProfileAdapter(Context context, List<ProfileItem> profileList) {
        super(context);
        if (profileList != null) {
            this.mList = profileList;
        }
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.item_charge_detail;
    }

    @Override
    protected ProfileHolder onCreateViewHolder(View itemView) {
        return new ProfileHolder(itemView);
    }

    @Override
    public void bindData(ProfileItem item, ProfileHolder holder, View convertView) {
        // Only the two text views are set, because each row shows just its item's title and
        // description.
        holder.tvName.setText(item.title);
        holder.tvDescription.setText(item.description);
    }

    public static class ProfileHolder extends BaseListAdapter.ViewHolder {

        public TextView tvName;
        public TextView tvDescription;

        /**
         * The views are looked up once per inflated row, so bindData can set text without
         * searching the view tree again.
         */
        public ProfileHolder(View itemView) {
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvDescription = (TextView) itemView.findViewById(R.id.tv_description);
        }
    }

    public static class ProfileItem {

        public String title;
        public String description;
    }

}
