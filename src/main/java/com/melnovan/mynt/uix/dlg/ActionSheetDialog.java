/*
 * builder() has to run first, because it creates the dialog and the item container that
 * setCancelable and show use. addSheetItem only records items in a list. show() rebuilds one row
 * per item from that list each time it is called, so items added after a show appear on the next
 * show. The cancel row sits in its own block under the items and only dismisses, without calling
 * any listener.
 */
package com.melnovan.mynt.uix.dlg;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnovan.mynt.uix.view.widget.BaseView;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet of text items over a cancel row. Clicking an item dismisses the sheet and hands
 * the item's position and tag to its listener.
 */
public class ActionSheetDialog {

    /**
     * ARGB text colours of a row.
     */
    public enum SheetItemColor {
        Blue(0xFF037BFF), Red(0xFFFD4A2E), Black(0xFF000000);

        final int color;

        SheetItemColor(int color) {
            this.color = color;
        }
    }

    public interface OnSheetItemClickListener {
        void onSheetActionClick(int which, Object tag);
    }

    /**
     * One recorded item; show() turns each into a row.
     */
    private static class SheetItem {
        String name;
        Object tag;
        SheetItemColor color;
        OnSheetItemClickListener listener;
    }

    private final Context mContext;
    /**
     * Insertion order gives both the row order and the which value passed to listeners.
     */
    private final List<SheetItem> mItems = new ArrayList<>();
    private Dialog mDialog;
    private LinearLayout mItemLayout;

    public ActionSheetDialog(Context context) {
        mContext = context;
    }

    /**
     * Calling it again builds a new dialog and container, and drops the views of the old ones.
     */
    public ActionSheetDialog builder() {
        int padding = dp(8);
        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        mItemLayout = new LinearLayout(mContext);
        mItemLayout.setOrientation(LinearLayout.VERTICAL);
        mItemLayout.setBackgroundColor(Color.WHITE);
        root.addView(mItemLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The cancel row is 48 dp tall and 8 dp below the item block.
        TextView cancel = createRow(mContext.getString(android.R.string.cancel), SheetItemColor.Blue);
        cancel.setOnClickListener(v -> mDialog.dismiss());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        lp.topMargin = padding;
        root.addView(cancel, lp);

        mDialog = new Dialog(mContext);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(root);
        Window window = mDialog.getWindow();
        // The window background is transparent, so only the white rows and the gap between the
        // blocks show; the window is full width and pinned to the bottom.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancel) {
        mDialog.setCancelable(cancel);
        mDialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public ActionSheetDialog addSheetItem(String name, Object tag, SheetItemColor color,
                                          OnSheetItemClickListener listener) {
        SheetItem item = new SheetItem();
        item.name = name;
        item.tag = tag;
        // A null colour falls back to Blue, because createRow reads color.color.
        item.color = color == null ? SheetItemColor.Blue : color;
        item.listener = listener;
        mItems.add(item);
        return this;
    }

    public void show() {
        // Clearing first keeps a repeated show from adding the rows twice.
        mItemLayout.removeAllViews();
        for (int i = 0; i < mItems.size(); i++) {
            final int which = i;
            final SheetItem item = mItems.get(i);
            TextView row = createRow(item.name, item.color);
            row.setOnClickListener(v -> {
                // The sheet is dismissed before the listener runs.
                mDialog.dismiss();
                if (item.listener != null) {
                    item.listener.onSheetActionClick(which, item.tag);
                }
            });
            mItemLayout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        }
        mDialog.show();
    }

    private TextView createRow(String text, SheetItemColor color) {
        TextView row = new TextView(mContext);
        row.setText(text);
        row.setTextColor(color.color);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        row.setGravity(Gravity.CENTER);
        row.setBackgroundColor(Color.WHITE);
        return row;
    }

    /**
     * Result truncated to whole pixels.
     */
    private int dp(int value) {
        return (int) BaseView.dip2px(mContext, value);
    }
}
