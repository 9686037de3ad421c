/*
 * Binds a list of MapTrackBean entries from SimpleRecyclerViewAdapter's mDataList into timeline
 * rows, each made of a point, a time label and two connecting line halves. One selected index
 * enlarges its point, and setSelectedIndex redraws every row. The track mode chooses the label
 * text: lost mode shows a disconnect-address string or a disconnect time, and any other mode shows
 * clock times. Each row is as wide as its label or a fixed width for single or multi tracks,
 * whichever is larger. The line halves are hidden at the two ends of the list.
 */
package com.melnovan.mynt.uix.adapter;

import android.support.constraint.Guideline;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnovan.common.ui.adapter.SimpleRecyclerViewAdapter;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.uix.view.widget.BaseView;
import com.melnovan.mynt.uix.view.widget.PointView;
import com.melnovan.mynt.util.TimeUtils;

import java.util.ArrayList;

public class MapTrackAdapter extends SimpleRecyclerViewAdapter<MapTrackAdapter.MapTrackBean, MapTrackAdapter.MapTrackHolder> {
    public static final int TRACK_MODE_GPS = 0;
    public static final int TRACK_MODE_LOST = 1;
    /**
     * These pixel sizes are computed once at class load from the application instance, so that
     * instance must exist before this class is first touched.
     */
    private static final float LEN_PER_HOUR = BaseView.dip2px(MyntApplication.getInstance(), 30);
    private static final float LEN_PER_MINUTE = BaseView.dip2px(MyntApplication.getInstance(), 1);
    private static final int SECONDS_OF_ONE_HOUR = 60 * 60;
    private static final float MULTI_TRACK_ITEM_WIDTH = BaseView.dip2px(MyntApplication.getInstance(), 90);
    private static final float SINGLE_TRACK_ITEM_WIDTH = BaseView.dip2px(MyntApplication.getInstance(), 70);
    private static final String TAG = MapTrackAdapter.class.getSimpleName();
    /**
     * Only the two deprecated line-length helpers read this value.
     */
    private double mLenPerMinute = LEN_PER_MINUTE;// in unit: MINUTE

    /**
     * Starts at 0 even when the list is empty. getSelectedTrack returns null in that case.
     */
    private int mSelectedIndex = 0;

    /**
     * Defaults to lost mode. Any stored value other than TRACK_MODE_LOST formats clock times.
     */
    private int TRACK_MODE = TRACK_MODE_LOST;

    public MapTrackAdapter() {
        super(new ArrayList<MapTrackAdapter.MapTrackBean>());
    }

    @Override
    public int getItemViewResource(int viewType) {
        return R.layout.item_device_map_track_timeline;
    }

    @Override
    public MapTrackHolder onViewHolderCreate(View convertView, int viewType) {
        return new MapTrackHolder(convertView);
    }

    @Override
    public void onViewHolderBind(MapTrackBean item, MapTrackHolder holder, int position) {
        boolean selected = position == mSelectedIndex;

        holder.pvTrack.setSelected(selected);
        holder.pvTrack.setPointColor(holder.itemView.getContext().getResources()
                .getColor(item.multiTrack ? R.color.device_map_tracker_orange : R.color.device_map_tracker_blue));
        ViewGroup.LayoutParams vlp = holder.pvTrack.getLayoutParams();
        if (vlp != null) {
            // The point is square: 40 dp when selected and 30 dp otherwise.
            vlp.height = vlp.width = (int) BaseView.dip2px(holder.itemView.getContext(), selected ? 40 : 30);
            holder.pvTrack.setLayoutParams(vlp);
        }

        holder.tvTime.setText(item.formatTime(TRACK_MODE == TRACK_MODE_LOST));

        // The width is 0 before the first layout, and measure(0, 0) uses an unspecified spec to
        // get the label's natural width.
        int minWidth = holder.tvTime.getWidth();
        if (minWidth == 0) {
            holder.tvTime.measure(0, 0);
            minWidth = holder.tvTime.getMeasuredWidth();
        }
        // Example: at density 2 a multi-track row has a minimum of 180 px. A 120 px label gives a
        // 180 px row, and a 200 px label gives a 200 px row.
        int itemWidth = (int) (item.multiTrack ? MULTI_TRACK_ITEM_WIDTH : SINGLE_TRACK_ITEM_WIDTH);
        if (itemWidth >= minWidth) {
            minWidth = itemWidth;
        }

        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if (lp != null) {
            lp.width = minWidth;
            holder.itemView.setLayoutParams(lp);
        }
        // Example with 3 rows: row 0 hides its right half, row 2 hides its left half, and row 1
        // shows both.
        holder.vRightLine.setVisibility((position != 0 ? View.VISIBLE : View.INVISIBLE));
        holder.vLeftLine.setVisibility(position != mDataList.size() - 1 ? View.VISIBLE
                : View.INVISIBLE);
    }

    @Deprecated
    private int calculateLeftLineLength(View vLineView, MapTrackBean current, MapTrackBean prev, int oriLen) {
        int len = oriLen;
        if (prev == null) {// when current is first one
            vLineView.setVisibility(View.INVISIBLE);
        } else {
            // The gap in seconds is divided by 60 as a long, so partial minutes are dropped, then
            // scaled and halved for one side. Example: a 600 s gap is 10 minutes, or 5 ×
            // mLenPerMinute, and the result is never below oriLen.
            int calucLen = (int) ((current.startTime - prev.endTime) / 60 * mLenPerMinute / 2);
            len = calucLen >= oriLen ? calucLen : oriLen;

            vLineView.setVisibility(View.VISIBLE);
        }

        return len;
    }

    @Deprecated
    private int calculateRightLineLength(View vLineView, MapTrackBean current, MapTrackBean nextItem, int oriLen) {
        int len = oriLen;
        if (nextItem == null) {// when current is last one
            vLineView.setVisibility(View.INVISIBLE);
        } else {
            // Mirrors the left side, using the gap to the next item instead of the previous one.
            int calucLen = (int) ((nextItem.startTime - current.endTime) / 60 * mLenPerMinute / 2);
            len = calucLen >= oriLen ? calucLen : oriLen;

            vLineView.setVisibility(View.VISIBLE);
        }

        return len;
    }

    public void setSelectedIndex(int index) {
        // An out-of-range index is ignored, so the previous selection and rows stay unchanged.
        if (index < 0 || index >= mDataList.size()) {
            return;
        }

        mSelectedIndex = index;
        notifyDataSetChanged();
    }

    public MapTrackBean getSelectedTrack() {
        // Checks the bounds again because the list can shrink after a selection was made.
        return mSelectedIndex >= 0 && mSelectedIndex < mDataList.size() ? mDataList.get(mSelectedIndex) : null;
    }

    public int getSelectedTrackIndex() {
        return mSelectedIndex;
    }

    public void setTrackMode(int mode) {
        this.TRACK_MODE = mode;
    }

    public int getTrackMode() {
        return this.TRACK_MODE;
    }

    public class MapTrackHolder extends RecyclerView.ViewHolder {
        View vLeftLine;
        View vRightLine;
        PointView pvTrack;
        TextView tvTime;
        Guideline guideline;

        public MapTrackHolder(View itemView) {
            super(itemView);
            vLeftLine = itemView.findViewById(R.id.v_left_line);
            vRightLine = itemView.findViewById(R.id.v_right_line);
            pvTrack = (PointView) itemView.findViewById(R.id.pv_track);
            tvTime = (TextView) itemView.findViewById(R.id.tv_time);
            guideline = (Guideline) itemView.findViewById(R.id.guideline);
        }
    }

    /**
     * Entity class, corresponding to one timeline item which covers a
     * period of the time.
     *
     */
    public static class MapTrackBean {
        public double latitude;
        public double longitude;
        public boolean multiTrack = false;
        /**
         * Seconds since the epoch. formatTime multiplies by 1000 because DateFormat expects
         * milliseconds, and endTime is used the same way.
         */
        public long startTime; // value: standard timestamp (unit : second)
        public long endTime;
        public int locationType;
        public boolean disconnectLocation;//is this address from disconnect address

        private final String timeFormat = "HH:mm";

        /**
         * In lost mode the text is the disconnect-address string when disconnectLocation is set,
         * and otherwise a disconnect time from startTime. Outside lost mode, single tracks show
         * one 24-hour "HH:mm" time and multi tracks show a "start-end" pair in the same pattern.
         */
        public String formatTime(boolean isLost) {
            if (isLost) {
                return disconnectLocation ? LanguageManager.getString(R.string.DISCONNECT_ADDRESS)
                        : TimeUtils.formatDisconnectTime(startTime);
            }

            if (!multiTrack) {// single
                return (String) DateFormat.format(timeFormat, startTime * 1000);
            } else {// multi track, format time in format "20:01-21:09"
                return DateFormat.format(timeFormat, startTime * 1000)
                        + "-" + DateFormat.format(timeFormat, endTime * 1000);
            }
        }

        @Override
        public String toString() {
            return "MapTrackBean{" +
                    "latitude=" + latitude +
                    ", longitude=" + longitude +
                    ", multiTrack=" + multiTrack +
                    ", startTime=" + startTime +
                    ", endTime=" + endTime +
                    ", locationType=" + locationType +
                    ", FLAG_DISCONNECT_LOCATION=" + disconnectLocation +
                    '}';
        }
    }
}
