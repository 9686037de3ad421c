/*
 * Shows the advanced settings layout under a title bar with a close button, and plays a closing
 * animation when it leaves.
 */
package com.melnovan.mynt.ui;

import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.melnovan.common.util.DimensionUtils;
import com.melnovan.mynt.R;

public class AdvancedSettingsActivity extends BaseTitleBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_advanced_settings);
    }

    @Override
    public void onViewReady(View titleBar, Bundle savedInstanceState) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Context.getDrawable exists from API 21; older versions go through Resources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                actionBar.setBackgroundDrawable(getDrawable(R.drawable.app_title_bar_bg));
            } else {
                actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.app_title_bar_bg));
            }
        } else {
            // Without an action bar, the layout's own title bar gets the background.
            titleBar.setBackgroundResource(R.drawable.app_title_bar_bg);
        }

        leftButton.setImageResource(R.drawable.close_panel_btn_28dp);

        titleView.setText(R.string.ADVANCED_SETTINGS);
        // Shifts the title 24 dp to the right, converted to pixels for the title bar's display.
        titleView.setTranslationX(DimensionUtils.dpToPx(titleBar, 24));
    }

    @Override
    protected void onLeftClick(View leftButton) {
        finish();
    }

    @Override
    protected void onRightClick(View rightButton) {
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the close animations replace the default transition.
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }
}
