/*
 * Shows settings rows in which each BaseItem builds its own view in getView. The adapter keeps the
 * item list, gives each item class a view type id through ViewTypeRegistry, and pushes the event
 * and stretch listeners onto the items. setItems is the only place where types are registered and
 * listeners are applied, so after addItem, removeItem or clearItems a caller should call
 * notifyItemsChanged(). That call registers new item classes, wires the listeners and refreshes
 * the list. By default the stretch listener is an ItemStretchTracker, which keeps at most one
 * StretchItem open.
 */
package com.melnovan.mynt.uix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melnovan.common.util.DensityUtils;
import com.melnovan.mynt.uix.adapter.settings.SettingsItem.BaseItem;
import com.melnovan.mynt.uix.adapter.settings.SettingsItem.OnItemEventListener;
import com.melnovan.mynt.uix.adapter.settings.SettingsItem.OnItemStretchListener;
import com.melnovan.mynt.uix.adapter.settings.SettingsItem.SpaceItem;
import com.melnovan.mynt.uix.adapter.settings.SettingsItem.StretchItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SettingsAdapter extends BaseAdapter {

    protected Context mContext;
    private List<BaseItem<?>> mSettingItems;
    private OnItemEventListener mItemEventListener;
    private OnItemStretchListener mItemStretchListener;
    /**
     * Class-to-id map that only grows. Ids stay stable across setItems calls, and the type count
     * includes every class ever registered.
     */
    private ViewTypeRegistry mViewTypes = new ViewTypeRegistry();

    public SettingsAdapter(Context context) {
        this(context, null);
    }

    public SettingsAdapter(Context context, List<BaseItem<?>> settingItems) {
        this.mContext = context;
        // The tracker is set before setItems so the first items already get it. The event listener
        // is still null at this point.
        this.mItemStretchListener = new ItemStretchTracker();

        setItems(settingItems);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * heightDip is converted to pixels here, so the SpaceItem holds a pixel height.
     */
    public SpaceItem buildEmptyItem(int heightDip) {
        return new SpaceItem(DensityUtils.dip2px(mContext, heightDip));
    }

    public List<BaseItem<?>> getItems() {
        return mSettingItems;
    }

    public BaseItem<?> getSettingsItem(int position) {
        return mSettingItems == null ? null : mSettingItems.get(position);
    }

    /**
     * Returns the index of the first item with that view type, or -1 when there is none or no
     * list.
     */
    public int getLocation(int viewType) {
        if (mSettingItems != null) {
            for (int i = 0, size = mSettingItems.size(); i < size; ++i) {
                if (mSettingItems.get(i).getViewType() == viewType) {
                    return i;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Returns null only when there is no list. If nothing matches, the result is an empty array.
     */
    public Integer[] getLocations(int viewType) {
        if (mSettingItems == null) {
            return null;
        } else {
            ArrayList<Integer> list = new ArrayList<>();
            for (int i = 0, size = mSettingItems.size(); i < size; ++i) {
                if (mSettingItems.get(i).getViewType() == viewType) {
                    list.add(i);
                }
            }
            return list.toArray(new Integer[list.size()]);
        }
    }

    /**
     * The list is created lazily. The new item gets no listeners and no registered type until
     * setItems runs again.
     */
    public void addItem(BaseItem<?> item) {
        if (mSettingItems == null) {
            mSettingItems = new ArrayList<>();
        }
        mSettingItems.add(item);
    }

    public void addItem(int location, BaseItem<?> item) {
        if (mSettingItems == null) {
            mSettingItems = new ArrayList<>();
        }
        mSettingItems.add(location, item);
    }

    public void addEmptyItem(int heightDip) {
        addItem(buildEmptyItem(heightDip));
    }

    /**
     * Out-of-range indexes are ignored. Like every mutator here, this does not refresh the view.
     */
    public void removeItem(int index) {
        if (mSettingItems != null && index >=0 && index < getCount()) {
            mSettingItems.remove(index);
        }
    }

    public void removeItem(BaseItem<?> item) {
        if (mSettingItems != null) {
            mSettingItems.remove(item);
        }
    }

    /**
     * The iterator's remove is used so deleting during the loop does not throw
     * ConcurrentModificationException. Every matching item is removed, not just the first.
     */
    public void removeItemWhich(int viewType) {
        if (mSettingItems != null) {
            Iterator<BaseItem<?>> iterator = mSettingItems.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getViewType() == viewType) {
                    iterator.remove();
                }
            }
        }
    }

    public void clearItems() {
        if (mSettingItems != null) {
            mSettingItems.clear();
        }
    }

    /**
     * Re-runs setItems on the current list, which registers the classes of added items and applies
     * both listeners to them, then refreshes.
     */
    public void notifyItemsChanged() {
        notifyItemsChanged(mSettingItems);
    }

    public void notifyItemsChanged(List<BaseItem<?>> settingItems) {
        setItems(settingItems);
        notifyDataSetChanged();
    }

    public void setItems(List<BaseItem<?>> settingItems) {
        this.mSettingItems = settingItems;

        // The field was just assigned, so the null check in updateViewTypes guards this same list.
        updateViewTypes(settingItems);
        // The stored listeners are re-applied so that items in a new list get the same listeners
        // as the old ones.
        setOnItemEventListener(mItemEventListener);
        setOnItemStretchListener(mItemStretchListener);
    }

    protected void updateViewTypes(List<BaseItem<?>> settingItems) {
        if (mSettingItems != null) {
            for (BaseItem<?> settingItem : settingItems) {
                mViewTypes.register(settingItem.getItemClass());
            }
        }
    }

    public void setOnItemEventListener(OnItemEventListener listener) {
        this.mItemEventListener = listener;

        if (mSettingItems != null) {
            for (BaseItem<?> item : mSettingItems) {
                item.setEventListener(listener);
            }
        }
    }

    public void setOnItemStretchListener(OnItemStretchListener listener) {
        this.mItemStretchListener = listener;

        if (mSettingItems != null) {
            for (BaseItem<?> item : mSettingItems) {
                // Only StretchItem rows take a stretch listener. Other items are skipped.
                if (item instanceof StretchItem) {
                    ((StretchItem) item).setStretchListener(listener);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return mSettingItems == null ? 0 : mSettingItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mSettingItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        // The item's class must already be registered through setItems. getTypeId returns null for
        // an unknown class, and unboxing that null throws.
        Class<?> itemClass = mSettingItems.get(position).getItemClass();
        return mViewTypes.getTypeId(itemClass);
    }

    @Override
    public int getViewTypeCount() {
        return mViewTypes.getTypeCount();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        return mSettingItems.get(i).getView(mContext, convertView, parent);
    }

    /**
     * Accordion behavior: opening one StretchItem closes the one opened before it.
     */
    public static class ItemStretchTracker implements OnItemStretchListener {

        protected StretchItem<?> currentItem;

        @Override
        public void onItemStretchOpen(StretchItem<?> item) {
            // Reopening the item that is already open does nothing. Otherwise the previous item is
            // closed before the new one is opened, so only one item stays open.
            if (currentItem != item) {
                if (currentItem != null) {
                    currentItem.closeStretch();
                }
                currentItem = item;
                currentItem.openStretch();
            }
        }

        @Override
        public void onItemStretchClose(StretchItem<?> item) {

        }

    }

    private static class ViewTypeRegistry {

        private HashMap<Class<?>, Integer> typeIndexMap = new HashMap<>();
        private int nextTypeId = 0;

        public boolean isRegistered(Class<?> itemClass) {
            return typeIndexMap.containsKey(itemClass);
        }

        public void register(Class<?> itemClass) {
            if (!isRegistered(itemClass)) {
                // Ids are handed out in registration order starting at 0. For example, the first
                // three distinct classes get 0, 1 and 2, which keeps them below getTypeCount as
                // BaseAdapter requires.
                typeIndexMap.put(itemClass, nextTypeId++);
            }
        }

        public Integer getTypeId(Class<?> itemClass) {
            return typeIndexMap.get(itemClass);
        }

        public int getTypeCount() {
            return typeIndexMap.size();
        }

    }

}
