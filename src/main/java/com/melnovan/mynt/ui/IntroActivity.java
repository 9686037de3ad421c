/*
 * Shows a three-page swipeable introduction with a row of indicator dots, in one of two modes
 * chosen from the launching intent. When started with the BUY action, every page shows two buttons
 * that open purchase URLs in a browser, and back or close leaves the screen. Otherwise only the
 * last page shows buttons, one leading to login and one straight to home, and back is ignored.
 * Reaching home, either directly or after login returns result code 1, records in default shared
 * preferences that the intro was completed.
 */
package com.melnovan.mynt.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melnovan.common.util.DimensionUtils;
import com.melnovan.mynt.R;

public class IntroActivity extends BaseTitleBarActivity implements
        ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Request code for the login screen; goHome also passes it when starting the home screen.
     */
    public static final int REQUEST_LOGIN = 1;

    ViewPager viewPager;
    IntroPagerAdapter pagerAdapter;
    RadioGroup dotGroup;

    /**
     * True only when the launching intent's action is the BUY action; it switches the buttons,
     * back handling and close animation.
     */
    boolean fromBuyAction = false;;

    String buyMyntUrl;
    String buyBatteryUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The mode is read before super.onCreate, so fromBuyAction is already set while the base
        // class's onCreate runs.
        Intent intent = getIntent();;
        if (intent != null) {
            String action = intent.getAction();
            // A null action counts as not buying, so a plain launch gets the login and home flow.
            fromBuyAction = action != null &&
                    action.equals("com.melnovan.mynt.action.BUY");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introx);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setOnPageChangeListener(this);
        pagerAdapter = new IntroPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // Dots are 10dp squares with 6dp gaps, converted to pixels for the current screen density.
        int dotSize = DimensionUtils.dpToPx(this, 10);
        int margin = DimensionUtils.dpToPx(this, 6);
        showDots(pagerAdapter.getCount(), R.drawable.intro_selector_dot, dotSize, margin);
        // Marks the first dot as current, matching the page the pager starts on.
        setDotChecked(0, true);

        buyMyntUrl = getString(R.string.BUY_MYNT_URL);
        buyBatteryUrl = getString(R.string.BUY_BATTERY_URL);
    }

    @Override
    public void configureTitleBar(View titleBar, Bundle savedInstanceState) {
        // The close button appears only in buy mode, the only mode where leaving is allowed.
        if( fromBuyAction ) {
            closeButton.setVisibility( View.VISIBLE );
            closeButton.setImageResource( R.drawable.title_bar_close_btn_dark_40dp );
        } else {
            closeButton.setVisibility( View.GONE );
        }
        secondaryButton.setVisibility( View.GONE );
        actionButton.setVisibility( View.GONE );
    }

    @Override
    public void finish() {
        super.finish();
        // The custom close animation applies only in buy mode; other exits use the default
        // transition.
        if (fromBuyAction) {
            overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
        }
    }

    @Override
    public void onBackPressed() {
        // Outside buy mode back does nothing, so the user must leave through the buttons on the
        // last page.
        if (fromBuyAction) {
            super.onBackPressed();
        }
    }

    /**
     * Builds the indicator as a RadioGroup of RadioButtons and lays it over the whole window by
     * adding it to the decor view, pinned bottom-centre 80dp above the edge. With a count of 0
     * nothing is built and dotGroup stays null, which setDotChecked checks for.
     */
    private void showDots(int count, int background, int size, int margin) {
        if ( count > 0 ) {
            // container
            dotGroup = new RadioGroup( this );
            dotGroup.setOrientation( RadioGroup.HORIZONTAL );
            dotGroup.setGravity( Gravity.CENTER );
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT );
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            layoutParams.bottomMargin = DimensionUtils.dpToPx( this, 80 );

            // dots
            for ( int i = 0; i < count; i++ ) {
                RadioButton dot = new RadioButton( this );
                // Not clickable, so dots only reflect the current page and tapping them changes
                // nothing.
                dot.setClickable( false );
                if ( background != 0 ) {
                    // An empty StateListDrawable removes the default radio circle, so only the
                    // background selector draws the dot.
                    dot.setButtonDrawable( new StateListDrawable() );
                    dot.setBackgroundResource( background );
                }
                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                        size, size );
                // The margin goes only before the second and later dots: 3 dots of 10dp with 6dp
                // gaps make a row 3*10 + 2*6 = 42dp wide.
                if (i > 0) {
                    params.leftMargin = margin;
                }
                dotGroup.addView( dot, params );
            }
            ( (FrameLayout) getWindow().getDecorView() )
                    .addView( dotGroup, layoutParams );
        }
    }

    /**
     * Checking a button in a RadioGroup unchecks the one checked before, so only one dot is lit.
     * position must be a valid page index from 0 to count-1.
     */
    private void setDotChecked(int position, boolean checked) {
        if( dotGroup != null ) {
            RadioButton dot = (RadioButton) dotGroup.getChildAt( position );
            dot.setChecked( checked );
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons of every page share this listener; their ids tell left from right.
        switch (v.getId()) {
        case R.id.btn_left:
            onLeftButtonClick();
            break;
        case R.id.btn_right:
            onRightButtonClick();
            break;
        }
    }

    @Override
    protected void onBackClick( View v ) {
        if (fromBuyAction) {
            overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
            finish();
        }
    }

    /**
     * Left button: the Mynt purchase URL in buy mode, the login screen otherwise.
     */
    private void onLeftButtonClick() {
        if (fromBuyAction) {
            openUrl(buyMyntUrl);
        } else {
            openLogin();
        }
    }

    /**
     * Right button: the battery purchase URL in buy mode, the home screen otherwise.
     */
    private void onRightButtonClick() {
        if (fromBuyAction) {
            openUrl(buyBatteryUrl);
        } else {
            goHome();
        }
    }

    /**
     * Login is started for a result, which onActivityResult handles. CLEAR_TOP with SINGLE_TOP
     * reuses a LoginActivity already in the task instead of stacking a new one.
     */
    private void openLogin() {
        Intent intent = new Intent( this, LoginActivity.class );
        intent.putExtra( "viewType", 0 );
        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP );
        startActivityForResult( intent, REQUEST_LOGIN );
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW for it, usually a browser.
     */
    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    class IntroPagerAdapter extends PagerAdapter {

        /**
         * Each row holds an image, a title string and a description string, read by bindPage at
         * indexes 0, 1 and 2. The number of rows is the page count.
         */
        int[][] pages = new int[][] {
                { R.drawable.app_introduction_1_360dp, R.string.INTRO_LABEL_1_TITLE, R.string.INTRO_LABEL_1_INTRO },
                { R.drawable.app_introduction_2_360dp, R.string.INTRO_LABEL_2_TITLE, R.string.INTRO_LABEL_2_INTRO },
                { R.drawable.app_introduction_3_360dp, R.string.INTRO_LABEL_3_TITLE, R.string.INTRO_LABEL_3_INTRO }
        };

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by their own view, because instantiateItem returns the inflated view
            // as the key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with attachToRoot false and added by hand, so the page view itself can be
            // returned as the key.
            View pageView = getLayoutInflater().inflate(R.layout.intro_item, container, false);
            bindPage(pageView, position);
            container.addView(pageView);
            return pageView;
        }

        private void bindPage(View pageView, int position) {
            int[] data = pages[position];
            ImageView picture = (ImageView) pageView.findViewById(R.id.intro_image);
            TextView title = (TextView) pageView.findViewById(R.id.intro_title);
            TextView desc = (TextView) pageView.findViewById(R.id.intro_desc);
            Button leftButton = (Button) pageView.findViewById(R.id.btn_left);
            Button rightButton = (Button) pageView.findViewById(R.id.btn_right);

            // Puts the left button in its selected state for any state-dependent drawable.
            leftButton.setSelected(true);

            picture.setImageResource(data[0]);
            title.setText(data[1]);
            desc.setText(data[2]);

            // Both buttons start hidden. They are shown on every page in buy mode, or otherwise
            // only on the last page (position 2 of 3).
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);

            if (fromBuyAction) {
                leftButton.setText(R.string.INTRO_BUY_MYNT);
                rightButton.setText(R.string.INTRO_BUY_BATTERY);

                leftButton.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.VISIBLE);
            } else if (position == getCount() - 1) {
                leftButton.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.VISIBLE);
            }

            leftButton.setOnClickListener(IntroActivity.this);
            rightButton.setOnClickListener(IntroActivity.this);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }

    @Override
    public void onPageSelected(int position) {
        // Only the new dot is checked; the RadioGroup unchecks the previous one.
        setDotChecked(position, true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float arg1, int arg2) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1 from login leads home; any other result leaves the intro open.
        if (REQUEST_LOGIN == requestCode) {
            if (resultCode == 1) {
                goHome();
            }
        }
    }

    /**
     * The flag is written with commit, which completes before returning, so it is stored before
     * this activity finishes. Home is then started with CLEAR_TOP and SINGLE_TOP, and the intro
     * closes.
     */
    private void goHome() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("first_show_intro_done", true);
        editor.commit();

        Intent intent = new Intent( this, HomeActivity.class );
        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP );
        startActivityForResult(intent, REQUEST_LOGIN);
        finish();
    }

}
