/*
 * Shows a wallet's transaction records by hosting a bill fragment built from the current user's id
 * and token and a wallet address passed in by the caller. toActivity is the entry point that puts
 * the address in the intent. Both the back arrow and finish leave with a left-to-right slide.
 */
package com.melnovan.mynt.uix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.cloud.UserCloudApi;
import com.melnovan.mynt.uix.base.ActionBarActivity;
import com.melnovan.wallet.fragment.AccountBillFragment;

/**
 * @Desc mynt钱包购买记录的Activity, 包含交易记录的Fragment
 */
public class WalletRecordActivity extends ActionBarActivity {

    private String mWalletAddress;

    private static final String EXTRA_WALLET_ADDRESS = "wallet_address";

    /**
     * Starts this screen with the given address and plays the right-to-left slide-in on the
     * calling activity.
     */
    public static void toActivity(Activity fromActivity, String walletAddress) {
        Intent intent = new Intent(fromActivity, WalletRecordActivity.class);
        intent.putExtra(EXTRA_WALLET_ADDRESS, walletAddress);
        fromActivity.startActivity(intent);
        fromActivity.overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frag_container);
        // Null if the activity was started without the extra, and the null is passed on to the
        // fragment unchanged.
        mWalletAddress = getIntent().getStringExtra(EXTRA_WALLET_ADDRESS);

        UserCloudApi.UserPrefs userInfo = MyntApplication.getCurrentUser().getUserPrefs();
        // A recreated activity gets its fragment back from the saved state.
        Fragment accountFragment = getSupportFragmentManager().findFragmentById(R.id.frag_container);
        // Only a fresh start builds and adds the fragment, so recreation does not stack a second
        // one in the container.
        if (accountFragment == null) {
            accountFragment = AccountBillFragment.Companion.newInstance(String.valueOf(userInfo.getUserId()), userInfo.getToken(), mWalletAddress);

            // 切换Fragment
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frag_container, accountFragment)
                    .commit();
        }
        //激活Fragment
        accountFragment.onHiddenChanged(false);

    }

    @Override
    public void onActionBarCreated(View view, Bundle savedInstanceState) {
        super.onActionBarCreated(view, savedInstanceState);

        mBtnLeft.setImageResource(R.drawable.ic_title_back);
        mTextTitle.setText(findString(R.string.WLLTBILL_TXT_TITLE));
    }

    @Override
    protected void onActionBarBtnLeftClick(View view) {
        super.onActionBarBtnLeftClick(view);
        finish();
    }

    /**
     * Overriding finish applies the left-to-right slide on every path that calls finish on this
     * activity, including the back arrow handler.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left_to_right, R.anim.slide_out_left_to_right);
    }
}
