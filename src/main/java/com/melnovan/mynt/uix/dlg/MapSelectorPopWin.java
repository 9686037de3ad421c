/*
 * Pop window offering two map choices, each reporting a map type number to the caller's listener:
 * 2 for the GaoDe button and 1 for Google. The constructor inflates the layout, which runs
 * onViewCreated, and then calls build. onViewCreated highlights the button matching the type
 * currently saved in MapTypeStore.
 */
package com.melnovan.mynt.uix.dlg;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.melnovan.map.settings.MapTypeStore;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.uix.base.BaseActivity;
import com.melnovan.mynt.uix.base.BasePopWin;

public class MapSelectorPopWin extends BasePopWin implements View.OnClickListener {

    private ImageView mImageClose;
    private Button mBtnGaoDe;
    private Button mBtnGoogle;

    private MapPopWinListener mMapPopWinListener;

    public MapSelectorPopWin(Activity activity, MapPopWinListener listener) {
        // The activity must be a BaseActivity, or this cast throws ClassCastException.
        super((BaseActivity) activity);
        mMapPopWinListener = listener;
        setContentView(R.layout.popwin_map);
        build();
    }

    @Override
    public void onViewCreated(View view) {
        mImageClose = (ImageView) view.findViewById(R.id.dlg_iv_close);
        mImageClose.setOnClickListener(v -> dismiss());
        mBtnGaoDe = (Button) view.findViewById(R.id.btn_gaode);
        mBtnGaoDe.setText(LanguageManager.getString(R.string.MAP_GAODE));
        mBtnGoogle = (Button) view.findViewById(R.id.btn_google);
        mBtnGoogle.setText(LanguageManager.getString(R.string.MAP_GOOGLE));

        // A stored type of 2 selects the GaoDe highlight; any other value highlights Google.
        final boolean isGaoDe = new MapTypeStore(MyntApplication.getInstance())
                .getMapType() == 2;
        if (isGaoDe) {
            mBtnGaoDe.setBackgroundColor(Color.parseColor("#33ffffff"));
            mBtnGoogle.setBackgroundColor(0);
        } else {
            mBtnGaoDe.setBackgroundColor(0);
            mBtnGoogle.setBackgroundColor(Color.parseColor("#33ffffff"));
        }

        mBtnGaoDe.setOnClickListener(this);
        mBtnGoogle.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_gaode:
                mMapPopWinListener.onMapSelect(2);
                break;
            case R.id.btn_google:
                mMapPopWinListener.onMapSelect(1);
                break;
        }
    }

    public interface MapPopWinListener {
        void onMapSelect(int type);
    }
}
