/*
 * Builds one settings-list row that shows a title, optional content text and a cancel icon that
 * can be hidden. It plugs into SettingsItem's holder pattern: the base getView inflates the
 * safe-area layout, createHolder and findViews cache the three child views, and updateViews
 * rewrites them on every bind. Taps are split by view id: the cancel icon goes to
 * OnItemCancelListener, and any other tap goes to the shared OnItemEventListener through
 * notifyButtonClick.
 */
package com.melnovan.mynt.uix.adapter.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovan.mynt.R;

public class AppSettingsItem extends SettingsItem {

    /**
     * Passes the tapped item itself rather than a view, so the receiver can find which entry to
     * remove or act on.
     */
    public interface OnItemCancelListener {
        void onItemCancel(AppItem item);
    }

    /**
     * Caches the views found once, when the row is first inflated. It is then reused from the view
     * tag on recycled rows.
     */
    public static class AppItemHolder extends SettingsItem.ItemHolder {

        public TextView titleView;

        public TextView contentView;

        public ImageView cancelView;
    }

    public static class AppItem extends SettingsItem.BaseItem implements View.OnClickListener {

        protected String title;

        protected String content;

        /**
         * Controls only whether the icon is shown. The click listener is attached to the icon
         * either way.
         */
        protected boolean cancelable; // 是否显示取消按钮

        protected OnItemCancelListener cancelListener;

        public AppItem(int viewType, String title) {
            this(viewType, title, null);
        }

        /**
         * Both constructors use the same layout. A null content is later shown as an empty string.
         */
        public AppItem(int viewType, String title, String content) {
            super(R.layout.item_setting_safe_area, viewType);
            setTitle(title);
            setContent(content);
        }

        public AppItem setTitle(String title) {
            this.title = title;
            return this;
        }

        public AppItem setContent(String content) {
            this.content = content;
            return this;
        }

        public AppItem setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public void setCancelListener(OnItemCancelListener cancelListener) {
            this.cancelListener = cancelListener;
        }

        @Override
        public Class<?> getItemClass() {
            return AppItemHolder.class;
        }

        @Override
        protected AppItemHolder createHolder() {
            return newHolder();
        }

        protected AppItemHolder newHolder() {
            return new AppItemHolder();
        }

        /**
         * The base class hands over the holder as an ItemHolder. The cast holds because
         * createHolder always returns an AppItemHolder.
         */
        @Override
        protected void findViews(ItemHolder holder, View view) {
            findViews((AppItemHolder) holder, view);
        }

        protected void findViews(AppItemHolder holder, View view) {
            holder.titleView = (TextView) view.findViewById(R.id.title);
            holder.contentView = (TextView) view.findViewById(R.id.content);
            holder.cancelView = (ImageView) view.findViewById(R.id.cancel);
        }

        @Override
        protected void updateView(ItemHolder holder, View view) {
            updateViews((AppItemHolder) holder, view);
        }

        /**
         * Runs on every getView, including for recycled rows, so every field is rewritten and
         * nothing left over from another item stays visible.
         */
        protected void updateViews(AppItemHolder holder, View view) {
            view.setOnClickListener(this);
            setTitleText(holder.titleView, title);
            setContentText(holder.contentView, content);
            setCancelVisible(holder.cancelView, cancelable);
        }

        protected void setTitleText(TextView tv, String title) {
            tv.setText(title == null ? "" : title);
        }

        protected void setContentText(TextView tv, String content) {
            tv.setText(content == null ? "" : content);
        }

        protected void setCancelVisible(ImageView cv, boolean visible) {
            // GONE also frees the icon's space in the layout, where INVISIBLE would keep it.
            cv.setVisibility(visible ? View.VISIBLE : View.GONE);
            cv.setOnClickListener(this);
        }

        /**
         * Only a view with the cancel id goes to the cancel listener, and if that listener is null
         * the tap is dropped. The row root and any other view are reported as button clicks.
         */
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.cancel) {
                if (cancelListener != null) {
                    cancelListener.onItemCancel(this);
                }
            } else {
                notifyButtonClick(v);
            }
        }
    }

}
