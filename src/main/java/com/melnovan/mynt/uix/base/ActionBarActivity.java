/*
 * Installs the titlebar layout as the support action bar's custom view and keeps its buttons,
 * logo, titles, dot and right-hand text in protected fields. Clicks on four of those views go
 * through one shared listener to empty hook methods that subclasses override. Subclasses customize
 * the bar in onActionBarCreated, which runs after the fields are bound and the listener is
 * attached but before the left button's drawable is set to mirror in right-to-left locales.
 */
package com.melnovan.mynt.uix.base;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovan.mynt.R;

import java.util.Locale;

public abstract class ActionBarActivity extends BaseKillActivity {

    /**
     * These view fields are assigned only when getSupportActionBar returns non-null, so without an
     * action bar they stay null and subclass code that uses them must allow for that.
     */
    protected ImageButton mBtnLeft;
    protected ImageButton mBtnRight;
    protected ImageView mImgLogo;
    protected TextView mTextTitle;
    protected TextView mTextSubTitle;
    protected ImageView mImgDot;
    protected TextView mTextRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCustomActionBar(savedInstanceState);
    }

    private void setCustomActionBar(Bundle savedInstanceState) {
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            // setCustomView inflates the layout, and getCustomView on the next line returns that
            // inflated view, whose children are looked up below.
            actionBar.setCustomView(R.layout.titlebar);
            View view = actionBar.getCustomView();
            view.setBackgroundResource(R.drawable.app_title_bar);

            mBtnLeft = (ImageButton) view.findViewById(R.id.btn_left);
            mBtnRight = (ImageButton) view.findViewById(R.id.btn_right);

            mImgLogo = (ImageView) view.findViewById(R.id.img_logo);
            mTextTitle = (TextView) view.findViewById(R.id.text_title);
            mTextSubTitle = (TextView) view.findViewById(R.id.text_sub_title);
            mImgDot = (ImageView) view.findViewById(R.id.iv_dot);
            mTextRight = (TextView) view.findViewById(R.id.tv_right);

            mBtnLeft.setOnClickListener(mActionBarClickListener);
            mBtnRight.setOnClickListener(mActionBarClickListener);
            mImgLogo.setOnClickListener(mActionBarClickListener);
            mTextRight.setOnClickListener(mActionBarClickListener);

            // Runs after the listeners are attached, so a subclass can read or reconfigure any
            // cached view here; savedInstanceState is passed through unchanged from onCreate.
            onActionBarCreated(view, savedInstanceState);

            // Mirror the left button's drawable for right-to-left layouts.
            int dir = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());
            if (dir == View.LAYOUT_DIRECTION_RTL) {
                Drawable arrow = mBtnLeft.getDrawable();
                if (arrow != null) {
                    // An auto-mirrored drawable draws flipped whenever its view's layout direction
                    // is RTL.
                    arrow.setAutoMirrored(true);
                    mBtnLeft.setImageDrawable(arrow);
                }
            }
        }
    }

    /**
     * Empty hook; the base implementation does nothing.
     */
    public void onActionBarCreated(View custom_view, Bundle savedInstanceState) {

    }

    /**
     * Dispatches by view id: each of the four ids has its own hook, the logo maps to the center
     * hook, and any other id is ignored.
     */
    private View.OnClickListener mActionBarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btn_left:
                onActionBarBtnLeftClick(v);
                break;
            case R.id.btn_right:
                onActionBarBtnRightClick(v);
                break;
            case R.id.img_logo:
                onActionBarBtnCenterClick(v);
                break;
            case R.id.tv_right:
                onActionBarTextRightClick(v);
                break;
            default:
                break;
            }
        }
    };

    protected void onActionBarBtnLeftClick(View v) {

    }

    protected void onActionBarBtnRightClick(View v) {

    }

    protected void onActionBarBtnCenterClick(View v) {

    }

    protected void onActionBarTextRightClick(View v) {

    }
}
