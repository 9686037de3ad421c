/*
 * Feeds a RecyclerView with one row per DeviceState followed by a single footer row. Each device
 * row gets a click handler when it is created. The handler reads the row position from the view's
 * tag, which onBindViewHolder rewrites on every bind, then looks the device up in the current
 * list. Binding sets the background, the avatar mask, the badges and the texts from the device
 * state, and dims devices that FirmwareUtils reports as not enabled. setList swaps the backing
 * list and redraws every row, and getData finds a device by serial number.
 */
package com.melnovan.mynt.uix.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovan.mynt.ControlModes;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.uix.view.binder.ConnectionTextDisplayer;
import com.melnovan.mynt.uix.view.binder.DistanceTextDisplayer;
import com.melnovan.mynt.uix.view.binder.HaloStateDisplayer;
import com.melnovan.mynt.uix.view.widget.BaseView;
import com.melnovan.mynt.uix.view.widget.CircleImageView;
import com.melnovan.mynt.util.AvatarLoader;
import com.melnovan.mynt.util.FirmwareUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * Show disconnected device with a mask color.
 */
public class DeviceProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Device rows fill positions 0 to size-1, and the footer type is used only for the final
     * position.
     */
    private static final int VIEW_TYPE_DEVICE = 1;
    private static final int VIEW_TYPE_FOOT = 2;

    /**
     * Stored by reference from the constructor or setList, so later edits to the caller's list
     * reach this adapter. They appear on screen only after a notify call.
     */
    List<DeviceState> mDeviceList;
    private OnItemClickListener mItemClickListener;
    /**
     * One loader instance serves every row.
     */
    private AvatarLoader mAvatarDisplayer = new AvatarLoader();


    public DeviceProfileAdapter() {
        this(new ArrayList<>());
    }

    /**
     * The list must not be null, because getItemCount and binding call methods on it directly.
     */
    public DeviceProfileAdapter(@NonNull List<DeviceState> list) {
        this.mDeviceList = list;
    }

    public void setList(@NonNull List<DeviceState> list) {
        this.mDeviceList = list;
        // Redraws every row with no per-item change animations.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // The extra item is the footer, so an empty list still yields one row.
        return mDeviceList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 3 devices, positions 0, 1 and 2 are device rows and position 3 is the
        // footer.
        if (position < mDeviceList.size()) {
            return VIEW_TYPE_DEVICE;
        } else {
            return VIEW_TYPE_FOOT;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == VIEW_TYPE_DEVICE) {
            View view = inflater.inflate(R.layout.item_main_device, parent, false);
            // The listener is attached once per created view and relies on the tag set at bind
            // time. The position it reads is the one from the last bind, and the device is fetched
            // from the list as it is at click time.
            view.setOnClickListener(v -> {
                int position = (int) v.getTag();
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(v, position, mDeviceList.get(position));
                }
            });
            holder = new DeviceProfileHolder(view);
        } else {
            View view = inflater.inflate(R.layout.view_empty_foot, parent, false);
            holder = new FootHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
        // The tag is set on footer rows as well, but only device rows have a click handler that
        // reads it.
        holder1.itemView.setTag(position);
        Context context = holder1.itemView.getContext();

        if (holder1 instanceof DeviceProfileHolder) {
            DeviceState deviceState = mDeviceList.get(position);
            DeviceProfileHolder holder = (DeviceProfileHolder) holder1;

            // This single flag drives the background, the avatar mask and nothing else in the row.
            boolean connected = FirmwareUtils.isEnabled(deviceState);
            holder.itemView.setBackgroundResource(connected ? R.drawable.main_list_item_connected_background
                            : R.drawable.main_list_item_disconnected_background);
            mAvatarDisplayer.loadImage(holder.civAvatar, deviceState);
            // The mask is 0 for enabled devices and the disconnect mask color otherwise.
            holder.civAvatar.setMaskColor(connected ? 0 : context.getResources().getColor(R.color.disconnect_mask_color));
            // The share tag is shown only for device type 1 when the user is not the owner. Both
            // branches set visibility because holders are reused for other devices.
            if (deviceState.getDeviceType() == 1 && !deviceState.isOwner()) {
                holder.ivShareTag.setVisibility(View.VISIBLE);
            } else {
                holder.ivShareTag.setVisibility(View.GONE);
            }
            // A new displayer object is created on every bind.
            new HaloStateDisplayer().updateView(deviceState, holder.itemView);
            holder.tvName.setText(deviceState.getName());

            new DistanceTextDisplayer().updateView(deviceState, holder.tvState);
            new ConnectionTextDisplayer().updateView(deviceState, holder.tvSubState);

            //if device firmware version >= 29 and not in AutoReconnect, don't show device control mode
            if ((FirmwareUtils.getFirmwareVersion(deviceState) < 29) || deviceState.isControlEnable()) {
                // This restores visibility that an earlier bind of this recycled holder may have
                // set to GONE in the else branch.
                if (holder.ivControlMode.getVisibility() == View.GONE) {
                    holder.ivControlMode.setVisibility(View.VISIBLE);
                }
                final ControlModes.ModeDefinition controlMode = ControlModes.modeFor(deviceState.getControlMode());

                holder.ivControlMode.setImageResource(controlMode.getIconRes());
            } else {
                holder.ivControlMode.setVisibility(View.GONE);
            }

            int resId;
            // Types 1 and 2 have their own list images, and any other type falls back to the
            // default image.
            switch (deviceState.getDeviceType()) {
                case 1:
                    resId = R.drawable.img_list_gps_150x90dp;
                    break;
                case 2:
                    resId = R.drawable.img_list_es_150x90dp;
                    break;
                default:
                    resId = R.drawable.img_list_mynt_150x90dp;
                    break;
            }
            Drawable drawable = context.getResources().getDrawable(resId);
            // Auto-mirroring lets the drawable flip in right-to-left layouts.
            drawable.setAutoMirrored(true);
            holder.ivTypeTag.setImageDrawable(drawable);

            if (MyntApplication.developMode) {
                holder.tvSn.setText(deviceState.getSerialNumber());
                holder.tvSn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Has no fields, and onBindViewHolder binds nothing to it beyond the tag.
     */
    public static class FootHolder extends RecyclerView.ViewHolder {

        public FootHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Caches the child views once per inflated row so binding does not search the hierarchy again.
     */
    public static class DeviceProfileHolder extends RecyclerView.ViewHolder {
        public TextView tvName;
        public CircleImageView civAvatar;
        public ImageView ivShareTag;
        public ImageView ivTypeTag;
        public TextView tvState;
        public TextView tvSubState;
        public TextView tvSn;
        public ImageView ivControlMode;

        public DeviceProfileHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            civAvatar = (CircleImageView) itemView.findViewById(R.id.civ_avatar);
            ivShareTag = (ImageView) itemView.findViewById(R.id.iv_share_tag);
            ivTypeTag = (ImageView) itemView.findViewById(R.id.iv_mynt_type);
            // The locale is checked only when the holder is built. For right-to-left locales the
            // type tag is shifted by -40 dp converted to pixels.
            if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
                ivTypeTag.setTranslationX(BaseView.dip2px(itemView.getContext(), -40));
            }
            tvSn = (TextView) itemView.findViewById(R.id.tv_sn);
            tvState = (TextView) itemView.findViewById(R.id.tv_distance);
            tvSubState = (TextView) itemView.findViewById(R.id.tv_disconnect_time);
            ivControlMode = (ImageView) itemView.findViewById(R.id.iv_control_mode);
        }
    }

    /**
     * Does a linear scan that returns the first device with an equal serial number.
     * TextUtils.equals treats two nulls as equal, so a null argument matches a device whose serial
     * number is null.
     */
    public DeviceState getData(String serialNumber) {
        for (DeviceState device : mDeviceList) {
            if (TextUtils.equals(device.getSerialNumber(), serialNumber)) {
                return device;
            }
        }
        // When nothing matches the call throws instead of returning null, so callers must either
        // catch the exception or know the serial number is present.
        throw new NoSuchElementException("Not found device with sn=" + serialNumber);
    }

    /**
     * Receives the clicked view, its bound position and the device at that position in the list.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position, DeviceState deviceState);
    }
}
