/*
 * Shows an onboarding pager with a row of dot indicators. Each page has an image, a title and a
 * subtitle taken from the adapter's resource table. The last page shows a start button that opens
 * PermissionCheckActivity and closes this screen. At creation one non-clickable dot is added for
 * each page, and onPageSelected checks the dot that matches the current page.
 */
package com.melnovan.mynt.uix.activity;

import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melnovan.common.util.DensityUtils;
import com.melnovan.mynt.R;
import com.melnovan.mynt.uix.base.BaseActivity;

public class IntroActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    /**
     * Created in onCreate before the dots, because the number of dots comes from its getCount.
     */
    IntroPagerAdapter mAdapter;
    @BindView(R.id.viewPager)
    ViewPager mViewPager;
    @BindView(R.id.rg_index)
    RadioGroup mRadioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        ButterKnife.bind(this);
        mViewPager.addOnPageChangeListener(this);
        mAdapter = new IntroPagerAdapter();
        mViewPager.setAdapter(mAdapter);

        // The dots are 7dp squares spaced 7dp apart, converted to pixels by DensityUtils.
        int radioButtonSize = DensityUtils.dp2px(this, 7);
        int radioButtonMargin = DensityUtils.dp2px(this, 7);
        initDots(mAdapter.getCount(), R.drawable.intro_selector_dot, radioButtonSize, radioButtonMargin);
        // The first dot is checked by hand to match the pager's starting page, 0.
        setRadioButtonChecked(0, true);
    }

    private void initDots(int count, int resId, int size, int margin) {
        // A count of zero or less adds no dots.
        if (count <= 0) return;

        for (int i = 0; i < count; i++) {
            RadioButton rb = new RadioButton(this);
            // The dots are not clickable, so they only reflect the pager and tapping them cannot
            // change which one is checked.
            rb.setClickable(false);

            if (resId != 0) {
                // An empty StateListDrawable replaces the default radio circle, so the background
                // resource alone draws the dot in both checked and unchecked states.
                rb.setButtonDrawable(new StateListDrawable());
                rb.setBackgroundResource(resId);
            }

            RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(size, size);
            // Margins go only between dots, so n dots take n*size + (n-1)*margin; two dots at 7dp
            // take 21dp.
            if (i > 0) {
                lp.leftMargin = margin;
            }

            mRadioGroup.addView(rb, lp);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Checking the new dot makes the RadioGroup uncheck the previous one, so only one dot is
        // lit at a time.
        setRadioButtonChecked(position, true);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void setRadioButtonChecked(int position, boolean checked) {
        // Returns without doing anything after unbind has set the group to null.
        if (mRadioGroup == null) return;

        final RadioButton radioButton = (RadioButton)
                mRadioGroup.getChildAt(position);
        radioButton.setChecked(checked);
    }

    private void toSetup() {
        // The activity finishes after starting setup, so pressing back from setup does not come
        // back to the intro.
        PermissionCheckActivity.toActivity(this);
        finish();
    }

    class IntroPagerAdapter extends PagerAdapter implements View.OnClickListener {

        /**
         * Image, title, subtitle
         */
        int[][] mResIds = new int[][]{
                {R.drawable.img_welcome_page_1_301x277dp, R.string.INTRO_PAGE1_TITLE, R.string.INTRO_PAGE1_SUBTITLE},
                {R.drawable.img_welcome_page_2_301x277dp, R.string.INTRO_PAGE2_TITLE, R.string.INTRO_PAGE2_SUBTITLE}
        };

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page view is its own key, because instantiateItem returns the view itself.
            return view == object;
        }

        @Override
        public int getCount() {
            return mResIds.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view is inflated without attaching it and then added explicitly, because a
            // PagerAdapter must put the page into the container itself.
            View view = getLayoutInflater().inflate(R.layout.page_item_intro, container, false);
            bindIntroItem(view, position);
            container.addView(view);

            return view;
        }

        private void bindIntroItem(View view, int position) {
            // Each row holds the drawable at [0], the title string at [1] and the subtitle string
            // at [2].
            int[] resIds = mResIds[position];

            ImageView ivIcon = ButterKnife.findById(view, R.id.intro_image);
            TextView tvTitle = ButterKnife.findById(view, R.id.intro_title);
            TextView tvSubTitle = ButterKnife.findById(view, R.id.intro_desc);
            Button btnStart = ButterKnife.findById(view, R.id.btn_start);

            ivIcon.setImageResource(resIds[0]);
            tvTitle.setText(findString(resIds[1]));
            tvSubTitle.setText(findString(resIds[2]));
            // Only the last page, index 1 with the two rows here, shows the start button; every
            // page gets the listener, but on the other pages the button is hidden.
            if (position == mResIds.length - 1) {
                btnStart.setVisibility(View.VISIBLE);
            } else {
                btnStart.setVisibility(View.GONE);
            }
            btnStart.setOnClickListener(this);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added and returned.
            container.removeView((View) object);
        }

        @Override
        public void onClick(View v) {
            // Only btn_start is handled; clicks from any other id are ignored.
            switch (v.getId()) {
                case R.id.btn_start:
                    toSetup();
                    break;
            }
        }
    }
}
