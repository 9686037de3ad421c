/*
 * Popup offering two share targets, a session or a timeline, along with a title, a tip message and
 * an address line. The constructor sets the layout, applies fixPopWindowCloseBug to the close icon
 * and calls build(). onViewCreated localizes the texts and sends clicks on the close icon and both
 * share buttons to onClick. Callers can replace the title, fill the address and register an
 * OnWechatSelectorListener, which is told which target was chosen. Share clicks leave the popup
 * open; only the close icon dismisses it.
 */
package com.melnovan.mynt.uix.dlg;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnovan.mynt.R;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.uix.base.BaseActivity;
import com.melnovan.mynt.uix.base.BasePopWin;

public class WechatSelectorPopWin extends BasePopWin implements View.OnClickListener {

    private RelativeLayout mBtnShareWxscenesession;
    private RelativeLayout mBtnShareWxTimeline;
    private TextView mTextLocation;
    private TextView mTextTitle;
    private TextView mTextTipMsg;

    private OnWechatSelectorListener mButtonClickListener;

    public WechatSelectorPopWin(Activity activity) {
        super((BaseActivity) activity);

        setContentView(R.layout.popwin_ask_friend_help_location);
        fixPopWindowCloseBug(R.id.dlg_iv_close);

        build();
    }

    @Override
    public void onViewCreated(View contentView) {

        // Unlike the share buttons, the close icon's click also goes through onClick, where it
        // dismisses the popup.
        contentView.findViewById(R.id.dlg_iv_close).setOnClickListener(this);

        mTextTitle = ((TextView) contentView.findViewById(R.id.tv_ask_preview_title));
        mTextTitle.setText(LanguageManager.getString(R.string.ANK_STW_DIALOG_TITLE));
        mTextTipMsg = ((TextView) contentView.findViewById(R.id.tv_ask_preview_msg));
        mTextTipMsg.setText(LanguageManager.getString(R.string.ANK_STW_DIALOG_DESC));
        mTextLocation = ((TextView) contentView.findViewById(R.id.tv_ask_preview_location));
        ((TextView) contentView.findViewById(R.id.tv_share_wechat_friend)).setText(LanguageManager.getString(R.string.BTN_ANK_STW_STF));
        mBtnShareWxscenesession = ((RelativeLayout) contentView.findViewById(R.id.btn_share_wxscenesession));
        mBtnShareWxscenesession.setOnClickListener(this);

        ((TextView) contentView.findViewById(R.id.tv_share_wechat_moments)).setText(LanguageManager.getString(R.string.BTN_ANK_STW_STM));
        mBtnShareWxTimeline = ((RelativeLayout) contentView.findViewById(R.id.btn_share_timeline));
        mBtnShareWxTimeline.setOnClickListener(this);

    }

    /**
     * Relies on onViewCreated having set mTextLocation. The address starts with whatever text the
     * layout gives it.
     */
    public void setAddress(String address) {
        mTextLocation.setText(address);
    }

    /**
     * Replaces the localized default title that onViewCreated sets.
     */
    public void setTitle(String title) {
        mTextTitle.setText(title);
    }

    public void setShareButtonClickListener(OnWechatSelectorListener listener) {
        mButtonClickListener = listener;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.dlg_iv_close:
                dismiss();
                break;
            case R.id.btn_share_wxscenesession:
                // Without a listener, share clicks do nothing, and the popup stays open in either
                // case.
                if (null != mButtonClickListener) {
                    mButtonClickListener.onSessionSelected();
                }
                break;
            case R.id.btn_share_timeline:
                if (null != mButtonClickListener) {
                    mButtonClickListener.onMomentSelected();
                }
                break;
        }
    }

    /**
     * One method for each share button. Neither method dismisses the popup.
     */
    public interface OnWechatSelectorListener {
        void onSessionSelected();

        void onMomentSelected();
    }
}
