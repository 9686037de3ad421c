/*
 * Receives intents carrying pay results and hands each one to the app-wide IWXAPI, with this
 * activity as the handler. A pay response becomes a DeviceStateEvent on the app's EventBus before
 * the activity closes. Both onCreate and onNewIntent forward their intent, so a result reaches
 * onResp whether the activity is new or reused.
 */
package com.melnovan.mynt.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.event.DeviceStateEvent;
import com.melnovan.mynt.event.EventBus;
import com.melnovan.mynt.uix.base.BaseActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    private IWXAPI mWxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frag_container);

        mWxApi = MyntApplication.getInstance().getOpenSDK().getWxApi();
        mWxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mWxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // type 5 is the pay response
        if (resp.getType() == 5) {
            Log.i(TAG, "onResp: Wx Pay result: " + resp.errCode);

            // The success flag is true only for errCode 0 and false for every other code.
            EventBus.getInstance().post(new DeviceStateEvent(
                    "",
                    1017,
                    resp.errCode == 0
            ));
            // Only a pay response closes the activity; other response types leave it open.
            finish();
        }
    }
}
