/*
 * Shows a list of orders grouped by month, with a month header before each month's orders and a
 * loading row at the end. arrangeDataList builds the backing list by inserting OrderMonthInfo
 * markers into each incoming batch. getItemViewType maps each position to a header, order row or
 * bottom row, and onBindViewHolder formats each row from the order's createTime, which is in
 * seconds. setDataList replaces the rows, and addDataList appends a page that continues from the
 * current last order. notifyNoMoreData hides the bottom spinner.
 */
package com.melnovan.mynt.uix.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnovan.mynt.R;
import com.melnovan.mynt.cloud.api.bean.OrderInfo;
import com.melnovan.mynt.util.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class OrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String TAG = OrderAdapter.class.getSimpleName();
    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder: month
     * header, order row, and the single trailing bottom row.
     */
    private final int VIEW_TYPE_MONTH = 1;
    private final int VIEW_TYPE_DAY = 2;
    private final int VIEW_TYPE_BOTTOM = 3;

    /**
     * Bottom row states: NORMAL shows the progress bar, NO_MORE hides it.
     */
    private final int BOTTOM_STATE_NORMAL = 1;
    private final int BOTTOM_STATE_NO_MORE = 2;

    private final Context mContext;
    /**
     * Holds both header markers and real orders. Each header comes right before the first order of
     * its month, so the last entry is always an order whenever the list is not empty.
     */
    private List<OrderInfo> mOrderList = new ArrayList<>();
    private int mBottomState = BOTTOM_STATE_NORMAL;
    private OnItemClickListener mOnItemClickListener;

    public OrderAdapter(Context context) {
        this(context, null);
    }

    /**
     * A null list leaves the rows empty. Otherwise arrangeDataList runs while mOrderList is still
     * empty, so the first order gets a month header.
     */
    public OrderAdapter(Context context, @Nullable List<OrderInfo> orderList) {
        this.mContext = context;
        if (orderList != null) {
            Log.i(TAG, "Set data list.");
            this.mOrderList = arrangeDataList(orderList);
        }
    }

    @Override
    public int getItemCount() {
        Log.i(TAG, "getItemCount: list size: " + mOrderList.size());
        // The extra 1 is the bottom row, so even an empty adapter shows the bottom row at position
        // 0.
        return mOrderList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The only position past the data is size(), which is the bottom row.
        if (position >= mOrderList.size()) {
            Log.i(TAG, "bottom type in position: " + position);
            return VIEW_TYPE_BOTTOM;
        }
        // Headers are told apart from orders only by their class, not by any field.
        if (mOrderList.get(position) instanceof OrderMonthInfo) {
            Log.i(TAG, "month type in position: " + position);
            return VIEW_TYPE_MONTH;
        }
        Log.i(TAG, "day type in position: " + position);
        return VIEW_TYPE_DAY;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the three known view types reach this method, so holder is never left null here.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case VIEW_TYPE_BOTTOM:
                Log.i(TAG, "create bottom holder.");
                holder = new BottomHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout
                        .item_bottom_load, parent, false));
                break;
            case VIEW_TYPE_DAY:
                Log.i(TAG, "create day holder at.");
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout
                        .item_order_day_detail, parent, false);
                // The listener is attached once per created order view. It reads the position from
                // the view's tag, which onBindViewHolder sets, so a recycled view reports the row
                // it was last bound to. Header and bottom rows get no click listener.
                itemView.setOnClickListener(v -> {
                    if (mOnItemClickListener != null) {
                        // setTag(position) boxed the int into an Integer, and this cast unboxes
                        // it.
                        int position = (int) v.getTag();
                        mOnItemClickListener.onItemClick(v, mOrderList.get(position), position);
                    }
                });
                holder = new DayHolder(itemView);
                break;
            case VIEW_TYPE_MONTH:
                Log.i(TAG, "create month holder.");
                holder = new MonthHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout
                       .item_order_month_detail, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MonthHolder) {
            Log.i(TAG, "Bind month data at position: " + position);
            // createTime is in seconds and is multiplied by 1000L to get milliseconds. A header's
            // createTime is copied from the first order of its month.
            String month = DateFormat.format("yyyy-MM", mOrderList.get(position).getCreateTime()
                    * 1000L).toString();
            ((MonthHolder) holder).tvMonth.setText(month);
        } else if (holder instanceof DayHolder) {
            Log.i(TAG, "Bind day data at position: " + position);
            // Refreshed on every bind because a recycled view can move to a new position.
            holder.itemView.setTag(position);
            OrderInfo order = mOrderList.get(position);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(order.getCreateTime() * 1000L);
            // Calendar.DATE is the day of the month. For example, an order created on the 5th
            // shows "5" followed by the suffix.
            int date = calendar.get(Calendar.DATE);
            ((DayHolder) holder).tvDate.setText(date + "日");
            String time = DateFormat.format("HH:mm", order.getCreateTime() * 1000L).toString();
            ((DayHolder) holder).tvTime.setText(time);
            ((DayHolder) holder).tvPrice.setText("¥" + String.valueOf(order.getPrice()));
            ((DayHolder) holder).tvChargeMonth.setText("购买时长：" + order.getChargeMonth()
                    +"个月");

            // Only status 3 counts as success. Any other value shows the failure text and color.
            boolean isSuccess = order.getStatus() == 3;
            ((DayHolder) holder).tvStatus.setText(isSuccess ? "充值成功" : "充值失败");
            ((DayHolder) holder).tvStatus.setTextColor(mContext.getResources().getColor(isSuccess ?
                    R.color.charge_pay_success : R.color.charge_pay_fail));

        } else if (holder instanceof BottomHolder) {
            // The progress bar stays visible until notifyNoMoreData sets NO_MORE, and nothing in
            // this class sets it back to NORMAL.
            Log.i(TAG, "Bind bottom data at position: " + position);
            ((BottomHolder) holder).pbLoad.setVisibility(mBottomState == BOTTOM_STATE_NORMAL ?
                    View.VISIBLE : View.GONE);
        }
    }

    /**
     * Marker type for header rows. Only its createTime is ever set, and it is used just to format
     * the month.
     */
    private class OrderMonthInfo extends OrderInfo { }

    public static class MonthHolder extends RecyclerView.ViewHolder {

        TextView tvMonth;

        public MonthHolder(View itemView) {
            super(itemView);
            tvMonth = (TextView) itemView.findViewById(R.id.tv_month);
        }
    }

    public static class DayHolder extends RecyclerView.ViewHolder {

        TextView tvDate;
        TextView tvTime;
        TextView tvPrice;
        TextView tvChargeMonth;
        TextView tvStatus;
        View vDivide;

        public DayHolder(View itemView) {
            super(itemView);
            tvDate = (TextView) itemView.findViewById(R.id.tv_date);
            tvTime = (TextView) itemView.findViewById(R.id.tv_time);
            tvPrice = (TextView) itemView.findViewById(R.id.tv_price);
            tvChargeMonth = (TextView) itemView.findViewById(R.id.tv_charge_month);
            tvStatus = (TextView) itemView.findViewById(R.id.tv_status);
            vDivide = itemView.findViewById(R.id.v_divide);
        }
    }

    public static class BottomHolder extends RecyclerView.ViewHolder {

        ProgressBar pbLoad;

        public BottomHolder(View itemView) {
            super(itemView);
            pbLoad = (ProgressBar) itemView.findViewById(R.id.pb_load);
        }
    }

    /**
     * Null input is ignored and the current rows stay; an empty list clears them. The old rows are
     * cleared before arranging, so the first new order always gets a month header.
     */
    public void setDataList(List<OrderInfo> orderList) {
        if (orderList != null) {
            Log.i(TAG, "Set data list.");
            mOrderList.clear();
            mOrderList = arrangeDataList(orderList);
            notifyDataSetChanged();
        }
    }

    /**
     * A null or empty batch is ignored. A batch whose first order is in the same month as the
     * current last order gets no new header at its start, so paging does not repeat a header.
     */
    public void addDataList(List<OrderInfo> orderList) {
        if (orderList != null && !orderList.isEmpty()) {
            Log.i(TAG, "Add data list.");
            mOrderList.addAll(arrangeDataList(orderList));
            notifyDataSetChanged();
        }
    }

    /**
     * The bottom row is rebound with the progress bar hidden. The data rows are unchanged.
     */
    public void notifyNoMoreData() {
        Log.i(TAG, "notifyNoMoreData");
        mBottomState = BOTTOM_STATE_NO_MORE;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    // Inserts a month header entry before each order that starts a new month.
    private List<OrderInfo> arrangeDataList(List<OrderInfo> orderList) {
        Log.i(TAG, "Before arrange:");
        for (OrderInfo orderInfo : orderList) {
            Log.i(TAG, "create_time=" + DateFormat.format("yyyy-MM-dd",
                    orderInfo.getCreateTime()*1000L));
        }

        // Builds a new list. The input is not changed, and the caller decides whether to replace
        // or append.
        List<OrderInfo> arrangedList = new ArrayList<>();
        int size = orderList.size();
        for (int i = 0; i < size; i++) {
            OrderInfo currInfo = orderList.get(i);
            // The first new order is compared with the current last entry, which is always an
            // order. For example, with a March order last and a batch of [Mar 30, Apr 2], the
            // result is [Mar 30, April header, Apr 2]. With an empty adapter it would be [March
            // header, Mar 30, April header, Apr 2].
            if (i == 0) {
                if (mOrderList.isEmpty() || !TimeUtils.isSameMonth(currInfo.getCreateTime(),
                        mOrderList.get(mOrderList.size() - 1).getCreateTime())) {
                    OrderInfo monthInfo = new OrderMonthInfo();
                    monthInfo.setCreateTime(currInfo.getCreateTime());
                    arrangedList.add(monthInfo);
                }
                arrangedList.add(currInfo);
            } else {
                // Later orders are compared only with the order just before them in the batch, so
                // the batch must be ordered by time to get one header per month. For example,
                // [Apr, May, Apr] yields three headers.
                OrderInfo lastInfo = orderList.get(i - 1);
                if (!TimeUtils.isSameMonth(currInfo.getCreateTime(), lastInfo.getCreateTime())) {
                    OrderInfo monthInfo = new OrderMonthInfo();
                    monthInfo.setCreateTime(currInfo.getCreateTime());
                    arrangedList.add(monthInfo);
                }
                arrangedList.add(currInfo);
            }
        }
        Log.i(TAG, "After arrange: ");
        for (OrderInfo orderInfo : arrangedList) {
            if (orderInfo instanceof OrderMonthInfo) {
                Log.i(TAG, "This is month info, " + DateFormat.format("yyyy-MM",
                        orderInfo.getCreateTime()*1000L));
            } else {
                Log.i(TAG, "This is day info, " + DateFormat.format("yyyy-MM-dd",
                        orderInfo.getCreateTime()*1000L));
            }
        }
        return arrangedList;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, OrderInfo orderInfo, int position);
    }

}
