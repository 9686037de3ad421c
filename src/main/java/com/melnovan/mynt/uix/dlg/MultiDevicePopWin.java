/*
 * Pop window listing, in a grid, the devices grouped under one map marker. Each cell shows the
 * avatar, a mask for disabled devices, the share tag and the name. The constructor sizes the
 * window from the group size, and a touch outside the window dismisses it. Tapping a cell passes
 * the marker's key as the device id to the listener from setOnClickListener. That listener is read
 * at tap time, so it may be set after construction. The adapter and the click handler both read
 * mRootMarker.group directly.
 */
package com.melnovan.mynt.uix.dlg;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melnovan.mynt.R;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.manager.DeviceRegistry;
import com.melnovan.mynt.map.layer.DeviceMapLayer;
import com.melnovan.mynt.uix.view.widget.BaseView;
import com.melnovan.mynt.uix.view.widget.CircleImageView;
import com.melnovan.mynt.util.AvatarLoader;
import com.melnovan.mynt.util.FirmwareUtils;

public class MultiDevicePopWin extends PopupWindow {

    private static final int VERTICAL_MARGIN = 5;
    private static final int HORIZONTAL_MARGIN = 5;
    private static final int VERTICAL_INTERVAL = 3;
    /**
     * Gap in dp between adjacent cells, used by getPopWinWidth.
     */
    private static final int HORIZONTAL_INTERVAL = 3;

    private DeviceMapLayer.MarkerView mRootMarker;
    private OnClickListener mClickListener;

    public MultiDevicePopWin(Activity activity, @NonNull DeviceMapLayer.MarkerView rootMarker) {
        mRootMarker = rootMarker;
        View root = activity.getLayoutInflater().inflate(R.layout.popwin_multi_map_marker, null);
        GridView gvMarkers = (GridView) root.findViewById(R.id.gv_map_markers);
        gvMarkers.setAdapter(new MarkerGridAdapter());
        gvMarkers.setOnItemClickListener((parent, view, position, id) -> {
            // Null group entries are skipped here, matching the invisible cells the adapter
            // renders for them.
            DeviceMapLayer.MarkerView clickedMarker = mRootMarker.group.get(position);
            if (mClickListener != null && clickedMarker != null) {
                mClickListener.onDeviceClicked(view, clickedMarker.key);
            }
        });

        // The size is computed from the group size at construction only; later changes to the
        // group do not resize the window.
        int width = (int) BaseView.dip2px(activity, getPopWinWidth(mRootMarker.group.size()));
        int height = (int) BaseView.dip2px(activity, getPopWinHeight(mRootMarker.group.size()));
        setContentView(root);
        setWidth(width);
        setHeight(height);
        setFocusable(true);
        // This lets the interceptor below receive ACTION_OUTSIDE, which it turns into a dismiss.
        setOutsideTouchable(true); // mark for the function:#setTouchInterceptor
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consume = false;
                // Every other action returns false so touches inside the window still reach the
                // grid.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismiss();
                    consume = true;
                }
                return consume;
            }
        });

        update();
    }

    public void setOnClickListener(OnClickListener listener) {
        mClickListener = listener;
    }

    /**
     * Three or more markers use a fixed 259dp. Otherwise the width is 80dp per cell, 3dp per gap
     * and 6dp on each side. Two markers give 160 + 3 + 12 = 175dp, one gives 92dp, and zero gives
     * 12 - 3 = 9dp.
     */
    int getPopWinWidth(final int markerSize) {
        return (markerSize >= 3) ? 259 : 80 * markerSize + HORIZONTAL_INTERVAL * (markerSize - 1)
                + 6 + 6;
    }

    /**
     * More than three markers use the taller 219dp height; three or fewer use 116dp.
     */
    int getPopWinHeight(final int markerSize) {
        return (markerSize > 3) ? 219 : 116;
    }

    public interface OnClickListener {

        void onDeviceClicked(View v, String deviceId);
    }

    private class MarkerGridAdapter extends BaseAdapter {

        /**
         * One loader instance is shared by all cells of this grid.
         */
        private AvatarLoader mAvatarDisplayer = new AvatarLoader();


        @Override
        public int getCount() {
            return mRootMarker.group.size();
        }

        @Override
        public Object getItem(int position) {
            return mRootMarker.group.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MarkerViewHolder holder;
            // Recycled cells reuse the holder stored in their tag, so findViewById runs only when
            // a cell is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.map_icon, parent, false);
                holder = new MarkerViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (MarkerViewHolder) convertView.getTag();
            }
            DeviceMapLayer.MarkerView markerView = (DeviceMapLayer.MarkerView) getItem(position);
            // A null entry in the group leaves its cell empty.
            convertView.setVisibility(markerView == null ? View.INVISIBLE : View.VISIBLE);
            if (markerView == null) {
                return convertView;
            }
            DeviceState deviceState = DeviceRegistry.getInstance().getDevice(markerView.key);
            mAvatarDisplayer.loadImageWithBackground(holder.avatarView, deviceState, true);

            // mask the avatar unless the device is enabled
            holder.avatarView.setMaskColor(FirmwareUtils.isEnabled(deviceState)
                    ? Color.TRANSPARENT
                    : convertView.getContext().getResources().getColor(R.color.disconnect_mask_color));

            // GPS共享标志
            holder.gpsShareTagView.setVisibility(markerView.showShareTag ? View.VISIBLE : View.GONE);

            // The label shows the device's name.
            holder.nameView.setText(deviceState.getName());
            holder.nameView.setVisibility(View.VISIBLE);
            return convertView;
        }

    }

    /**
     * Caches the three child views of a grid cell so each bind avoids repeated lookups.
     */
    private class MarkerViewHolder {

        CircleImageView avatarView;
        ImageView gpsShareTagView;
        TextView nameView;

        public MarkerViewHolder(View itemView) {
            avatarView = (CircleImageView) itemView.findViewById(R.id.icon);
            gpsShareTagView = (ImageView) itemView.findViewById(R.id.iv_gps_share_tag);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
        }
    }
}
