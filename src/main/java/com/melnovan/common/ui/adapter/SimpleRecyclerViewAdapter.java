package com.melnovan.common.ui.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 说明 : 对于 RecyclerView.Adapter 更进一步的封装
 * <p/>
 * 主要做了以下几点优化：
 * 【1】内置了 ViewHolder 的定义
 * 【2】自定义了item点击监听事件接口
 * 【3】提供了 setData(), addData(), removeData(), getItem
 * <p/>
 * 使用手册：
 * 【1】在 onViewHolderCreate() 中调用 ViewHolder 默认的构造器进行实例化
 * <p/>
 * 本类注意事项：
 * 【1】不支持多套布局，不可复用
 */
public abstract class SimpleRecyclerViewAdapter<Data, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements View.OnClickListener {

    /**
     * Kept by reference. It must support add and remove for addData and removeData to work.
     */
    protected List<Data> mDataList;
    private OnItemViewClickListener<Data> mOnItemClickListener;

    public SimpleRecyclerViewAdapter(@NonNull List<Data> dataList) {
        mDataList = dataList;
    }

    public void setOnItemViewClickListener(@Nullable OnItemViewClickListener<Data> listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Always 0, so getItemViewResource and onViewHolderCreate always receive viewType 0.
        return 0;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(getItemViewResource(viewType), parent, false);
        // This adapter is the one click listener for every item view, and it finds the row from
        // the view's tag.
        view.setOnClickListener(this);
        return onViewHolderCreate(view, viewType);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        Data data = mDataList.get(position);
        // onClick reads this position. Changes made through this class call notifyDataSetChanged,
        // which rebinds the rows and refreshes the tag.
        holder.itemView.setTag(position);

        onViewHolderBind(data, holder, position);
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    @Override
    public void onClick(View v) {
        if (mOnItemClickListener != null) {
            // The tag must still be the Integer set in onBindViewHolder. A subclass that replaces
            // the item view's tag breaks this cast.
            int position = (int) v.getTag();
            mOnItemClickListener.onItemViewClick(v, position, mDataList.get(position));
        }
    }

    /********************************************************* callback / abstract method begin *********************************************************/

    /**
     * 定义子类 ItemView的 layout
     *
     * @param viewType 类型
     * @return layout 的 Id
     */
    public abstract int getItemViewResource(int viewType);

    /**
     * When a view is button, tab, card, etc, create the convertViewHolder here
     *
     * @param convertView ConvertView
     * @param viewType    Type
     * @return The specific view holder which you want to return
     */
    public abstract VH onViewHolderCreate(View convertView, int viewType);

    /**
     * When refreshing list data( refresh UI interface ), before display it on screen, call it to bind real data to view
     *
     * @param data     Data to bind
     * @param viewHolder   View holder
     * @param position Item position
     */
    public abstract void onViewHolderBind(Data data, VH viewHolder, int position);

    /*********************************************************  callback / abstract method end  *********************************************************/


    public void setData(List<Data> dataList) {
        // The new list is kept by reference, not copied.
        mDataList = dataList;
        notifyDataSetChanged();
    }

    public void addData(Data data) {
        mDataList.add(data);
        notifyDataSetChanged();
    }

    public void removeData(Data data) {
        // Removes the first equal element and notifies even when nothing was removed.
        mDataList.remove(data);
        notifyDataSetChanged();
    }

    public Data getItem(int position) {
        // Unlike the list's own get, the message gives both index and size, e.g. "index: 5, size:
        // 3".
        if ((position >= 0 && position < mDataList.size())) {
            return mDataList.get(position);
        } else {
            throw new IndexOutOfBoundsException("Your index is out of range! index: " + (position) + ", size: " + mDataList.size());
        }
    }

    public boolean containsItem(Data data) {
        return mDataList.contains(data);
    }

    /*
     * Listener if Item be clicked
     */
    public interface OnItemViewClickListener<Data> {
        void onItemViewClick(View view, int position, Data itemData);
    }
}
