/*
 * General-purpose pop window with an optional icon, title, message, horizontal row of device
 * avatars, confirm button and "never" action, configured by chained setters that each return this.
 * Each setter ignores a zero resource id, empty text or null or empty data. Otherwise it makes its
 * view visible and fills it, so parts never set keep the visibility the layout gives them. The
 * constructor only inflates and does not call build, so BasePopWin's sizing, animation and dismiss
 * hook apply only once build is called. Setters rely on the views assigned in onViewCreated, which
 * the constructor triggers.
 */
package com.melnovan.mynt.uix.dlg;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melnovan.common.ui.adapter.SimpleRecyclerViewAdapter;
import com.melnovan.mynt.R;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.manager.DeviceRegistry;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.uix.base.BaseActivity;
import com.melnovan.mynt.uix.base.BasePopWin;
import com.melnovan.mynt.uix.view.widget.CircleImageView;
import com.melnovan.mynt.uix.view.widget.HorCenterRecyclerView;
import com.melnovan.mynt.util.AvatarLoader;

import java.util.ArrayList;
import java.util.List;

public class MyntPopWin extends BasePopWin {

    private ImageView mIvIcon;
    private TextView mTvTitle;
    private Button mBtnConfirm;
    private TextView mTvNever;
    private TextView mTvMsg;
    private HorCenterRecyclerView mRvAvatar;

    /**
     * Created in onViewCreated, so the avatar setters below work only after the constructor's
     * setContentView.
     */
    private AvatarAdapter mAvatarAdapter;


    public MyntPopWin(BaseActivity activity) {
        super(activity);
        setContentView(R.layout.popwin_common_icon_title);
    }

    @Override
    public void onViewCreated(View view) {
        mIvIcon = (ImageView) view.findViewById(R.id.dlg_iv_icon);
        mTvTitle = (TextView) view.findViewById(R.id.dlg_tv_title);
        mTvMsg = (TextView) view.findViewById(R.id.dlg_tv_msg);
        mRvAvatar = (HorCenterRecyclerView) view.findViewById(R.id.dlg_rlv);
        mBtnConfirm = (Button) view.findViewById(R.id.dlg_btn_confirm);
        mTvNever = (TextView) view.findViewById(R.id.dlg_tv_never);

        mAvatarAdapter = new AvatarAdapter();
        // The list runs horizontally and is not reversed, so avatars appear in insertion order
        // from the start edge.
        mRvAvatar.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL,
                false));
        mRvAvatar.setAdapter(mAvatarAdapter);

        view.findViewById(R.id.dlg_iv_close).setOnClickListener(v -> dismiss());
    }

    /**
     * A zero id means "no icon": the icon view and its image stay as they were.
     */
    public MyntPopWin setIcon(@DrawableRes int resId) {
        if (resId != 0) {
            if (mIvIcon.getVisibility() == View.GONE) {
                mIvIcon.setVisibility(View.VISIBLE);
            }
            mIvIcon.setImageResource(resId);
        }
        return this;
    }

    public MyntPopWin setTitle(@StringRes int resId) {
        if (resId != 0) {
            // The id is resolved through LanguageManager and then handled as text, so an empty
            // result is ignored like empty text.
            setTitle(LanguageManager.getString(resId));
        }
        return this;
    }

    public MyntPopWin setTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            if (mTvTitle.getVisibility() == View.GONE) {
                mTvTitle.setVisibility(View.VISIBLE);
            }
            mTvTitle.setText(title);
        }
        return this;
    }

    public MyntPopWin setMsg(@StringRes int resId) {
        if (resId != 0) {
            setMsg(LanguageManager.getString(resId));
        }
        return this;
    }

    public MyntPopWin setMsg(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            if (mTvMsg.getVisibility() == View.GONE) {
                mTvMsg.setVisibility(View.VISIBLE);
            }
            mTvMsg.setText(msg);
        }
        return this;
    }

    /**
     * Each id is resolved through DeviceRegistry. A null or empty array reaches the no-op
     * empty-list path, so existing avatars stay.
     */
    public MyntPopWin setAvatars(String[] deviceIds) {
        if (deviceIds != null && deviceIds.length != 0) {
            List<DeviceState> datas = new ArrayList<>();
            for (String deviceId : deviceIds) {
                datas.add(DeviceRegistry.getInstance().getDevice(deviceId));
            }
            return setAvatars(datas);
        } else {
            return setAvatars(new ArrayList<>());
        }
    }


    /**
     * Replaces the whole list through setData; a null or empty list leaves both the data and the
     * row's visibility unchanged.
     */
    public MyntPopWin setAvatars(List<DeviceState> avatars) {
        if (avatars != null && !avatars.isEmpty()) {
            if (mRvAvatar.getVisibility() == View.GONE) {
                mRvAvatar.setVisibility(View.VISIBLE);
            }
            mAvatarAdapter.setData(avatars);
        }
        return this;
    }

    public MyntPopWin addAvatar(DeviceState avatar) {
        if (avatar != null) {
            if (mRvAvatar.getVisibility() == View.GONE) {
                mRvAvatar.setVisibility(View.VISIBLE);
            }
            // Appends one avatar without clearing earlier ones, unlike setAvatars.
            mAvatarAdapter.addData(avatar);
        }
        return this;
    }

    /**
     * The row is hidden when the last avatar is removed, so an empty strip takes no space.
     */
    public MyntPopWin removeAvatar(DeviceState avatar) {
        if (avatar != null) {
            mAvatarAdapter.removeData(avatar);
            if (mAvatarAdapter.getItemCount() == 0 && mRvAvatar.getVisibility() == View.VISIBLE) {
                mRvAvatar.setVisibility(View.GONE);
            }
        }

        return this;
    }

    public MyntPopWin setAvatarItemClickListener(
            SimpleRecyclerViewAdapter.OnItemViewClickListener<DeviceState> listener) {
        // Delegates to the adapter, so the listener applies to avatars added before or after this
        // call.
        mAvatarAdapter.setOnItemViewClickListener(listener);
        return this;
    }


    /**
     * A zero id goes to the empty-text path, which changes nothing, and the listener passed in is
     * dropped.
     */
    public MyntPopWin setConfirmButton(@StringRes int textId, OnClickListener listener) {
        return textId == 0 ? setConfirmButton("", null) : setConfirmButton(LanguageManager
                .getString(textId), listener);
    }

    public MyntPopWin setConfirmButton(String text, OnClickListener listener) {
        if (!TextUtils.isEmpty(text)) {
            if (mBtnConfirm.getVisibility() == View.GONE) {
                mBtnConfirm.setVisibility(View.VISIBLE);
            }
            mBtnConfirm.setText(text);
            // Each call installs a new click handler that replaces the previous one. A null
            // listener leaves a visible button that does nothing, and a click never dismisses the
            // window by itself.
            mBtnConfirm.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(MyntPopWin.this, mBtnConfirm);
                }
            });
        }
        return this;
    }
    /**
     * The background is applied even when textId is zero and the button stays hidden.
     */
    public MyntPopWin setConfirmButton(@StringRes int textId, OnClickListener listener,@DrawableRes int background) {
        mBtnConfirm.setBackgroundResource(background);
        return setConfirmButton(textId, listener);
    }

    public MyntPopWin setConfirmButton(String text, OnClickListener listener,@DrawableRes int background) {
        mBtnConfirm.setBackgroundResource(background);
        return setConfirmButton(text, listener);
    }

    /**
     * Follows the same rules as setConfirmButton: a zero id or empty text leaves the view
     * untouched.
     */
    public MyntPopWin setNeverButton(@StringRes int textId, OnClickListener listener) {
        return textId == 0 ? setNeverButton("", null) : setNeverButton(LanguageManager
                .getString(textId), listener);
    }

    public MyntPopWin setNeverButton(String text, OnClickListener listener) {
        if (!TextUtils.isEmpty(text)) {
            if (mTvNever.getVisibility() == View.GONE) {
                mTvNever.setVisibility(View.VISIBLE);
            }
            mTvNever.setText(text);
            mTvNever.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(MyntPopWin.this, mTvNever);
                }
            });
        }
        return this;
    }

    /**
     * Receives the window as well as the clicked view, so a handler can dismiss it.
     */
    public interface OnClickListener {

        void onClick(PopupWindow dialog, View view);
    }

    /**
     * Starts with an empty list; items arrive through setAvatars and addAvatar.
     */
    private class AvatarAdapter extends SimpleRecyclerViewAdapter<DeviceState, AvatarHolder> {

        AvatarLoader mAvatarDisplayer = new AvatarLoader();

        public AvatarAdapter() {
            super(new ArrayList<>());
        }

        @Override
        public int getItemViewResource(int position) {
            return R.layout.pop_mynt_item;
        }

        @Override
        public AvatarHolder onViewHolderCreate(View itemView, int viewType) {
            return new AvatarHolder(itemView);
        }

        @Override
        public void onViewHolderBind(DeviceState avatar, AvatarHolder holder, int position) {
            // Uses the same loader call as the map marker grid, so avatars look the same in both
            // places.
            mAvatarDisplayer.loadImageWithBackground(holder.mCircleImageView, avatar, true);
        }
    }

    public static class AvatarHolder extends RecyclerView.ViewHolder {

        public CircleImageView mCircleImageView;

        public AvatarHolder(View itemView) {
            super(itemView);

            mCircleImageView = (CircleImageView) itemView.findViewById(R.id
                    .circle_device_icon);
        }
    }
}
