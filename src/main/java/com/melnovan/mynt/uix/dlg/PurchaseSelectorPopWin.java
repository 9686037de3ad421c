/*
 * Shows a popup where the user picks one of two purchase options and then presses a buy button.
 * The only state is the int mBuyType, which clicks on the two option images change and which the
 * buy button reads to choose the BuyClickListener callback. Every handled click ends in
 * changeBuyType(), which redraws the check marks and backgrounds from mBuyType, so the visuals
 * follow the stored choice. onViewCreated looks up and localizes the views and also paints the
 * starting selection.
 */
package com.melnovan.mynt.uix.dlg;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovan.mynt.R;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.uix.base.BaseActivity;
import com.melnovan.mynt.uix.base.BasePopWin;

public class PurchaseSelectorPopWin extends BasePopWin implements View.OnClickListener {

    /**
     * The two selectable purchase kinds. mBuyType holds one of them and starts as BUY_TYPE_MYNT,
     * so the Mynt option is preselected.
     */
    private static final int BUY_TYPE_MYNT = 1;
    private static final int BUY_TYPE_BATTERY = 2;

    /**
     * Optional. While it is null, pressing buy only re-runs changeBuyType and notifies no one.
     */
    private BuyClickListener mBuyClickListener;

    private int mBuyType = BUY_TYPE_MYNT;

    private ImageView mIvClose;
    private ImageView mIvMyntCheck;
    private ImageView mIvMynt;
    private ImageView mIvBatteryCheck;
    private ImageView mIvBattery;
    private Button mBtnBuy;

    public PurchaseSelectorPopWin(Activity activity) {
        // The cast throws ClassCastException if the given activity is not a BaseActivity.
        super((BaseActivity) activity);

        setContentView(R.layout.popwin_buy);

        build();
    }

    @Override
    public void onViewCreated(View contentView) {

        mIvClose = (ImageView) contentView.findViewById(R.id.dlg_iv_close);
        // The close icon dismisses directly instead of going through onClick, so it never reaches
        // changeBuyType.
        mIvClose.setOnClickListener(v -> dismiss());

        ((TextView) contentView.findViewById(R.id.tv_title)).setText(LanguageManager.getString(R.string.BUYMORE_TITLE));

        mIvMyntCheck = ((ImageView) contentView.findViewById(R.id.iv_check_mynt));
        mIvMynt = ((ImageView) contentView.findViewById(R.id.iv_mynt));
        mIvMynt.setOnClickListener(this);
        ((TextView) contentView.findViewById(R.id.tv_mynt)).setText(LanguageManager.getString(R.string.BUYMORE_MYNT));

        ((TextView) contentView.findViewById(R.id.tv_or)).setText(LanguageManager.getString(R.string.BUYMORE_OR));

        mIvBatteryCheck = ((ImageView) contentView.findViewById(R.id.iv_check_battery));
        mIvBattery = ((ImageView) contentView.findViewById(R.id.iv_battery));
        mIvBattery.setOnClickListener(this);
        ((TextView) contentView.findViewById(R.id.tv_battery)).setText(LanguageManager.getString(R.string.BUYMORE_BATTERY));

        mBtnBuy = ((Button) contentView.findViewById(R.id.btn_buy));
        mBtnBuy.setText(LanguageManager.getString(R.string.BUYMORE_BUY));
        mBtnBuy.setOnClickListener(this);

        // Paints the initial selection so the check marks match mBuyType before any click.
        changeBuyType();
    }

    public void setBuyClickListener(BuyClickListener listener) {
        mBuyClickListener = listener;
    }

    @Override
    public void onClick(View v) {

        // The two images only store the choice. Only the buy button calls out to the listener.
        switch (v.getId()) {
            case R.id.iv_mynt:
                // change Mynt type.
                mBuyType = BUY_TYPE_MYNT;
                break;
            case R.id.iv_battery:
                // change battery type.
                mBuyType = BUY_TYPE_BATTERY;
                break;
            case R.id.btn_buy:
                if (null != mBuyClickListener) {
                    // Any value other than BUY_TYPE_MYNT, which here can only be BUY_TYPE_BATTERY,
                    // reaches onBuyBattery.
                    if (BUY_TYPE_MYNT == mBuyType) {
                        mBuyClickListener.onBuyMynt();
                    } else {
                        mBuyClickListener.onBuyBattery();
                    }
                }
                break;
        }
        // Runs after every handled click, including buy, where mBuyType is unchanged and the
        // redraw repeats the current state.
        changeBuyType();
    }

    /**
     * Keeps exactly one check mark visible. The selected image gets #0F000000, which in
     * Color.parseColor's #AARRGGBB form is black at alpha 0x0F of 0xFF, a faint shade. The other
     * image gets white.
     */
    private void changeBuyType() {

        switch (mBuyType) {
            case BUY_TYPE_MYNT:
                mIvMyntCheck.setVisibility(View.VISIBLE);
                mIvBatteryCheck.setVisibility(View.GONE);

                mIvMynt.setBackgroundColor(Color.parseColor("#0F000000"));
                mIvBattery.setBackgroundColor(Color.parseColor("#FFFFFF"));
                break;
            case BUY_TYPE_BATTERY:
                mIvMyntCheck.setVisibility(View.GONE);
                mIvBatteryCheck.setVisibility(View.VISIBLE);

                mIvMynt.setBackgroundColor(Color.parseColor("#FFFFFF"));
                mIvBattery.setBackgroundColor(Color.parseColor("#0F000000"));
                break;
        }
    }

    /**
     * Receives the buy press. Exactly one method is called per press, chosen by the current
     * selection.
     */
    public interface BuyClickListener {

        void onBuyMynt();

        void onBuyBattery();

    }
}
