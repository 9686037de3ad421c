/*
 * Full-screen pager over the photos from PhotoPagerAdapter, starting at the last one, with an
 * action bar that hides itself 3 seconds after being shown. The touch, gesture and page listeners
 * are each given this activity. The delete button removes the only remaining photo and closes the
 * screen. With more photos it scrolls to a neighbour and swaps in a PageSelectionListener given
 * the deleted index and the index to land on.
 */
package com.melnovan.mynt.ui;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.melnovan.mynt.R;
import com.melnovan.mynt.ui.adapter.PhotoPagerAdapter;

public class PhotoPreviewActivity extends BaseTitleBarActivity {

    ViewPager pager;
    PhotoPagerAdapter adapter;
    GestureDetector gestureDetector;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setupPager();
    }

    @Override
    public void configureTitleBar(View titleBar, Bundle savedInstanceState) {
        closeButton.setImageResource(R.drawable.title_bar_close_btn_white_40dp);
        actionButton.setImageResource(R.drawable.title_bar_delete_btn_40dp);
    }

    public void setupPager() {
        pager = new ViewPager(this);
        pager.setBackgroundResource(R.color.black);
        adapter = new PhotoPagerAdapter(this);
        pager.setAdapter(adapter);

        // Opens on the last photo; ViewPager clamps the -1 from an empty adapter to 0.
        pager.setCurrentItem(adapter.getCount() - 1, true);

        setContentView(pager, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        gestureDetector = new GestureDetector(this, new PreviewGestureListener(
                this));
        pager.setOnTouchListener(new PreviewTouchListener(this));
        pager.setOnPageChangeListener(pageListener);

        // The first automatic hide comes 3000 ms after setup.
        postDelayed(hideActionBarTask, 3000);
    }

    /**
     * Hiding cancels the pending automatic hide; showing schedules a new one so the bar goes away
     * 3 s later.
     */
    public void toggleActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (actionBar.isShowing()) {
                actionBar.hide();
                pager.removeCallbacks(hideActionBarTask);
            } else {
                actionBar.show();
                pager.postDelayed(hideActionBarTask, 3000);
            }
        }
    }

    public void setActionBarVisible(boolean visible) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Does nothing when the bar is already in the requested state, so repeated calls
            // schedule no extra hide tasks.
            if (actionBar.isShowing() != visible) {
                if (visible) {
                    actionBar.show();
                    pager.postDelayed(hideActionBarTask, 3000);
                } else {
                    actionBar.hide();
                    pager.removeCallbacks(hideActionBarTask);
                }
            }
        }
    }

    @Override
    protected void onBackClick( View v ) {
        finish();
    }

    @Override
    protected void onActionClick( View v ) {
        int index = pager.getCurrentItem();
        int count = adapter.getCount();
        // With a single photo, deleting it leaves nothing to show, so the screen closes after a
        // toast.
        if (count == 1) {
            // delete the last item
            Toast.makeText(this, R.string.NO_PHOTOS,
                    Toast.LENGTH_SHORT).show();
            adapter.removeItem(index);
            finish();
        } else {
            int newindex;
            int target;
            // Example with 5 photos: deleting index 4, the last, makes target and newindex 3;
            // deleting index 1 makes target 2 and newindex 1.
            if (index == count - 1) {
                newindex = count - 2;
                target = newindex;
            } else {
                target = index + 1;
                newindex = index;
            }
            pager.setCurrentItem(target, true);
            // This replaces pageListener for the pager.
            pager.setOnPageChangeListener(new PageSelectionListener(
                    this, index, newindex));
            // Restarts the 3-second hide timer after the delete.
            pager.removeCallbacks(hideActionBarTask);
            pager.postDelayed(hideActionBarTask, 3000);
        }
    }

    ViewPager.OnPageChangeListener pageListener = new PreviewPageListener(this);

    private Runnable hideActionBarTask = new HideActionBarTask(this);

    /**
     * Runs the task through the pager's message queue.
     */
    private void postDelayed(Runnable action, long delayMillis) {
        pager.postDelayed(action, delayMillis);
    }

    @SuppressWarnings("unused")
    private void removeCallbacks(Runnable action) {
        pager.removeCallbacks(action);
    }

}
