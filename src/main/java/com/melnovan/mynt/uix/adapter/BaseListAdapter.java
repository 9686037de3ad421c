/*
 * Generic base for ListView adapters that hold a list of DATA and render each element through a
 * view holder made by a subclass. Subclasses supply the row layout, build a holder for a new row
 * view and bind an element into it, while getView handles inflation and row reuse.
 */
package com.melnovan.mynt.uix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<DATA, VH extends BaseListAdapter.ViewHolder>
        extends BaseAdapter {

    protected  List<DATA> mList = new ArrayList<DATA>();
    protected Context mContext;

    public BaseListAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Null elements are ignored, so this method never adds a null entry.
     */
    public void add(DATA bean) {
        if (bean != null) {
            mList.add(bean);
            notifyDataSetChanged();
        }
    }

    /**
     * A null or empty argument is ignored, so this cannot clear the list; otherwise the given list
     * object itself is stored.
     */
    public void setList(List<DATA> devices) {
        if (devices != null && !devices.isEmpty()) {
            mList = devices;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A row is inflated only when no recycled view is offered. Its holder is kept in the view's
     * tag and read back on reuse, so bindData always gets a holder made by onCreateViewHolder.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        DATA contact = mList.get(position);
        VH holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(getItemLayoutId(), parent, false);
            holder = onCreateViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (VH) convertView.getTag();
        }

        bindData(contact, holder, convertView);

        return convertView;
    }

    protected abstract VH onCreateViewHolder(View convertView);

    public abstract void bindData(final DATA bean, final VH holder, View convertView);

    protected abstract int getItemLayoutId();

    public static abstract class ViewHolder {
    }

}
