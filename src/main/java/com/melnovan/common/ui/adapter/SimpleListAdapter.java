package com.melnovan.common.ui.adapter;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 说明 : 封装的ListView适配器
 * 由于项目中经常会出现同种格式的Item，故做此处理
 * <p>
 * 对外提供的方法：
 * 1. 提供 add(), remove(), setList() 等方法，修改列表Item
 * 2. 增删、列表、设置时调用 notifyDataSetChanged() 通知ListView刷新
 * 3. 提供 getItem(int), getItemId(int) 方法返回Item
 * 4. 在 getView() 时使用 ViewHolder 机制创建 View
 * <p>
 * 抽象方法：
 * 1. 普通BaseAdapter中类似数据结构，Adapter中需子在实现创建item布局
 * 2. 普通BaseAdapter中findViewById()，Adapter中子在实现findViewById()
 * 3. 普通BaseAdapter中getView()中的设置item内容，Adapter中子在实现type绑定
 */
public abstract class SimpleListAdapter<DATA, HOLDER> extends BaseAdapter {

    private List<DATA> mList;

    public SimpleListAdapter() {
        this(null);
    }

    /**
     * The given list is kept by reference, not copied, so the caller's later changes to it show up
     * after notifyDataSetChanged. Null starts an empty list.
     */
    public SimpleListAdapter(List<DATA> list) {
        if (list != null) {
            this.mList = list;
        } else {
            this.mList = new ArrayList<>();
        }
    }

    public void add(DATA data) {
        // Null items are ignored and cause no refresh.
        if (data != null) {
            mList.add(data);
            notifyDataSetChanged();
        }
    }

    public void remove(int position) {
        // Out-of-range positions are ignored without notifying.
        if (position >= 0 && position < mList.size()) {
            mList.remove(position);
            notifyDataSetChanged();
        }
    }

    public void remove(DATA data) {
        // Removes only the first equal element and notifies only when one was found.
        if (mList.contains(data)) {
            mList.remove(data);
            notifyDataSetChanged();
        }
    }

    public void setList(List<DATA> list) {
        // A null or empty list is ignored and the current items stay, so this cannot be used to
        // clear the adapter.
        if (list != null && !list.isEmpty()) {
            mList = list;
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
        // The id is just the position, so ids are not stable across insertions or removals.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DATA data = (DATA) getItem(position);
        HOLDER holder;

        // Only freshly inflated rows create a holder. It is stored as the view's tag and read back
        // when the view is reused, so subclasses must not replace that tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(getItemLayoutResId(), parent, false);
            holder = onViewHolderCreate(convertView);
            convertView.setTag(holder);
        } else {
            holder = (HOLDER) convertView.getTag();
        }

        onViewHolderBind(holder, data, position);

        return convertView;
    }

    /**
     * 获取Item布局文件
     *
     * @return R.layout.xxxx_item
     */
    protected abstract int getItemLayoutResId();

    /**
     * 在这里对 ViewHolder 中预加载的 View做初始化
     *
     * @param itemView Call {@link LayoutInflater#inflate(int, ViewGroup, boolean)} to retrieve the root item view.
     * @return HOLDER instance
     */
    protected abstract HOLDER onViewHolderCreate(@NonNull View itemView);

    /**
     * 在此绑定数据到 ViewHolder 中
     *
     * @param holder   The ViewHolder which should be updated to represent the contents of the
     *                 item at the given position in the data set.
     * @param dataItem dataItem at this position
     * @param position The position of the item within the adapter's data set.
     */
    protected abstract void onViewHolderBind(@NonNull HOLDER holder, @NonNull DATA dataItem, int position);

}
