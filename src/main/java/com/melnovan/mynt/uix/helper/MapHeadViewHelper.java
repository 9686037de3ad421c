/*
 * Builds the map's top date strip: a horizontal row of day cells and a text showing the selected
 * date. The row holds the past 31 days, which can be selected, followed by the rest of the current
 * month, greyed out. The constructor inflates the header from a ViewStub if needed, moves the map,
 * map layer and locate button below it, fills the list and selects today. Tapping an enabled cell
 * makes it the only selected one, updates the date text and notifies OnDateSelectListener.
 * selectDate does the same from code but does not notify the listener.
 */
package com.melnovan.mynt.uix.helper;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.uix.view.widget.BaseView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MapHeadViewHelper {

    private static final String TAG = MapHeadViewHelper.class.getSimpleName();

    private View container;
    private RecyclerView dateList;
    private TextView currentDateText;
    private DateAdapter dateAdapter;
    private OnDateSelectListener listener;

    public interface OnDateSelectListener {
        void onDateSelected(Calendar date);
    }

    /**
     * selected is set on one item at a time by selectDate or a tap; enabled false makes the cell
     * grey and ignore taps.
     */
    private class DateItem {
        Calendar date;
        boolean selected;
        boolean enabled;
    }

    public MapHeadViewHelper(View root) {
        initView(root);

        // 过去 31 天可选，本月剩余日期不可选
        List<DateItem> list = new ArrayList<>();

        Calendar today = Calendar.getInstance();
        long time = today.getTimeInMillis();

        final long DAY = 24 * 60 * 60 * 1000;

        // Counting i from 30 down to 0 gives 31 entries, oldest first, ending with today at index
        // 30. Each keeps the current time of day shifted back by whole days.
        for (int i = 30; i >= 0; i--) {
            DateItem item = new DateItem();
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(time - i * DAY);
            item.date = date;
            item.enabled = true;
            list.add(item);
        }

        // For example, on the 10th of a 31-day month, days 11 to 31 are added disabled: 21 cells,
        // 52 in total.
        int maxDay = today.get(Calendar.DAY_OF_MONTH);
        int actualMaxDay = today.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = maxDay + 1; i <= actualMaxDay; i++) {
            DateItem item = new DateItem();
            Calendar date = Calendar.getInstance();
            // A fresh instance keeps today's year, month and time; only the day is moved forward.
            date.set(Calendar.DAY_OF_MONTH, i);
            item.date = date;
            item.enabled = false;
            list.add(item);
        }

        dateAdapter.setList(list);
        // Today sits at index 30, so this selects it and scrolls to position 27.
        selectDate(Calendar.getInstance());
    }

    private void initView(View root) {
        // Reuses the header if it was already inflated, since the stub is gone from the hierarchy
        // after its first inflate.
        container = root.findViewById(R.id.inflateId_layout_map_head);
        if (container == null) {
            ViewStub stub = (ViewStub) root.findViewById(R.id.stub_map_head);
            container = stub.inflate();
        }

        dateList = (RecyclerView) container.findViewById(R.id.rv_date);

        LinearLayoutManager mgr = new LinearLayoutManager(container.getContext(), LinearLayoutManager.HORIZONTAL, false);
        dateList.setLayoutManager(mgr);

        currentDateText = (TextView) container.findViewById(R.id.text_current_date);

        dateAdapter = new DateAdapter();
        dateList.setAdapter(dateAdapter);

        // Places the map and its layer below the header so the header does not cover them; the
        // casts require RelativeLayout parents.
        FrameLayout mapLayout = (FrameLayout) root.findViewById(R.id.map);
        ((RelativeLayout.LayoutParams) mapLayout.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.inflateId_layout_map_head);

        FrameLayout mapLayoutLayer = (FrameLayout) root.findViewById(R.id.map_layer);
        ((RelativeLayout.LayoutParams) mapLayoutLayer.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.inflateId_layout_map_head);

        ImageButton locBtn = (ImageButton) root.findViewById(R.id.btn_loc);
        RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams) locBtn.getLayoutParams());
        // The locate button is moved from the parent's top edge to just below the header.
        lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.BELOW, R.id.inflateId_layout_map_head);
    }

    public void setListener(OnDateSelectListener listener) {
        this.listener = listener;
    }

    public void selectDate(@NonNull Calendar date) {
        if (dateAdapter != null) {
            int index = dateAdapter.selectDate(date);
            if (index != -1) {
                // Scrolls to three cells before the match so up to three earlier days stay in
                // view; index 30 scrolls to 27, and an index of 3 or less scrolls to itself. An
                // unmatched date changes neither the list nor the text.
                dateList.scrollToPosition(index > 3 ? index - 3 : index);
                updateDateText(date);
            }
        }
    }

    private void updateDateText(@NonNull Calendar date) {
        currentDateText.setText(DateFormat.format("yyyy-MM-dd", date));
    }

    private class DateHolder extends RecyclerView.ViewHolder {

        TextView tvDate;

        public DateHolder(View itemView) {
            super(itemView);
            tvDate = (TextView) itemView;
        }
    }

    private class DateAdapter extends RecyclerView.Adapter<DateHolder> {

        private List<DateItem> mDateList;

        private final int DATE_WIDTH = (int) BaseView.dip2px(MyntApplication.getInstance(), 30.0F);
        private final int PADDING_HORIZONTAL = (int) BaseView.dip2px(MyntApplication.getInstance(), 14.0F);

        /**
         * A null list is replaced by an empty one so getItemCount and add never see null.
         */
        public DateAdapter(List<DateItem> list) {
            super();
            mDateList = list == null ? new ArrayList<DateItem>() : list;
        }

        public DateAdapter() {
            this(null);
        }

        /**
         * Does not notify the view. The constructor follows with selectDate, which calls
         * notifyDataSetChanged once it finds a match.
         */
        public void setList(@NonNull List<DateItem> list) {
            mDateList = list;
        }

        public List<DateItem> getList() {
            return mDateList;
        }

        public void add(@NonNull DateItem item) {
            mDateList.add(item);
        }

        /**
         * Compares year, month and day only, ignoring the time. The first match becomes the sole
         * selected item, even a disabled one, and its position is returned. Without a match, -1 is
         * returned and the selection is unchanged.
         */
        public int selectDate(Calendar date) {
            int index = -1;

            for (DateItem item : mDateList) {
                if (item.date.get(Calendar.YEAR) == date.get(Calendar.YEAR)
                        && item.date.get(Calendar.MONTH) == date.get(Calendar.MONTH)
                        && item.date.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH)) {
                    for (DateItem other : mDateList) {
                        other.selected = false;
                    }
                    item.selected = true;
                    notifyDataSetChanged();
                    index = mDateList.indexOf(item);
                    break;
                }
            }
            return index;
        }

        @Override
        public DateHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView text = new TextView(parent.getContext());
            text.setGravity(Gravity.CENTER);
            text.setTextSize(15.5f);
            // Square cells of 30dp with 14dp margins on the left and right.
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(DATE_WIDTH, DATE_WIDTH);
            lp.setMargins(PADDING_HORIZONTAL, 0, PADDING_HORIZONTAL, 0);

            text.setLayoutParams(lp);
            return new DateHolder(text);
        }

        @Override
        public void onBindViewHolder(DateHolder holder, int position) {
            DateItem item = mDateList.get(position);
            holder.tvDate.setText(String.valueOf(item.date.get(Calendar.DAY_OF_MONTH)));
            setSelected(holder.tvDate, item.selected, item.enabled);
            // The tag carries the item bound to this holder, so the shared click lambda reads the
            // right item after the holder is recycled.
            holder.tvDate.setTag(item);
            holder.tvDate.setOnClickListener(v -> {
                DateItem i = (DateItem) v.getTag();
                // Taps on disabled future days are ignored entirely.
                if (i.enabled) {
                    i.selected = true;
                    for (DateItem it : mDateList) {
                        if (it != i) {
                            it.selected = false;
                        }
                    }

                    notifyDataSetChanged();
                    updateDateText(i.date);
                    if (listener != null) {
                        listener.onDateSelected(i.date);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDateList.size();
        }

        // *******************************************
        // *  Private Methods
        // *******************************************

        private void setSelected(TextView text, boolean selected, boolean enabled) {
            // Selection styling wins over enabled. Unselected cells are black if enabled and grey
            // if not, and a background resource of 0 clears the highlight.
            if (selected) {
                text.setTextColor(MyntApplication.getInstance().getResources().getColor(R.color.white));
                text.setBackgroundResource(R.drawable.map_loc_background);
                text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            } else {
                int color = enabled ? R.color.black : R.color.text_gray_color;
                text.setTextColor(MyntApplication.getInstance().getResources().getColor(color));
                text.setBackgroundResource(0);
                text.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            }
        }
    }
}
