/*
 * Hosts a ShowcaseView for one showcase, whose ID comes from the launching intent. While the
 * window is attached, a callback receiver is registered with ShowcaseManager. As the manager's
 * callback, the activity takes ShowcaseInfo updates in updateInfo and closes in dismiss. Each
 * update is compared with the previous info, so the view's highlight and offset change and redraw
 * only when they differ, while the overlay helper gets every update. Touch downs and ups are
 * classified and reported to the manager, and the back key is ignored.
 */
package com.melnovan.showcase;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Activity for show a showcase.
 */
public class ShowcaseActivity extends Activity implements ShowcaseManager.Callback {
    private static final String TAG = "ShowcaseActivity";

    /**
     * -1 is kept when the intent carries no ID extra.
     */
    private long showcaseId = -1L;

    private ShowcaseManager.CallbackReceiver listenerHelper;

    private ShowcaseView showcaseView;
    private OverlayHelper overlayHelper;

    /**
     * Last info received; null before the first updateInfo and after a null update.
     */
    private ShowcaseInfo info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Window features must be requested before setContentView, or the framework throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_showcase);

        readIntent();
        bindViews();
    }

    private void readIntent() {
        showcaseId = getIntent().getLongExtra("showcase.extra.ID", -1L);
    }

    private void bindViews() {
        showcaseView = (ShowcaseView) findViewById(R.id.showcase_view);

        overlayHelper = new OverlayHelper((ViewGroup) findViewById(android.R.id.content));
    }

    /**
     * Rebuilds the view's rectangles: one for each gravity value 0 to 3, the same values as the
     * ShowcaseInfo GRAVITY constants, then the highlight bounds. Does nothing unless both info and
     * a highlight exist.
     */
    private void updateHighlights() {
        if ((info != null) && (showcaseView.getHighlight() != null)) {
            RectF rect;

            showcaseView.clearRects();

            // 获取4个方向的边界矩形
            for (int gravity : new int[]{0, 1, 2, 3}) {
                rect = overlayHelper.computeRect(showcaseView.getHighlight(), gravity, info.getOffsetY(), info.isFullscreen());
                showcaseView.addRects(rect);
            }

            // 获取高亮区域矩形
            showcaseView.addRects(showcaseView.getHighlight().getBounds());

            showcaseView.invalidate();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A fresh receiver is made on each attach and released on detach, so registration lasts
        // exactly as long as the window is attached.
        listenerHelper = new ShowcaseManager.CallbackReceiver(this);

        listenerHelper.register(this);
        ShowcaseManager.notifyAttached(this, showcaseId);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        listenerHelper.unregister();
        listenerHelper = null;
        ShowcaseManager.notifyDetached(this, showcaseId);
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret;

        // Only down and up are classified. The highlight is tested first, so a touch inside both
        // the highlight and the overlay rectangle reports 1, and a touch only in the overlay
        // reports 2. These events are always consumed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                /*
                  点中高亮区域：1
                  点中叠层区域：2
                  点中其他区域：0
                 */
                int type;

                float x = event.getX();
                float y = event.getY();

                boolean highlightHit = false;
                boolean overlayHit = false;

                Highlight highlight = showcaseView.getHighlight();
                if (highlight != null) {
                    highlightHit = highlight.contains(x, y);
                }

                if (highlightHit) {
                    type = 1;
                } else {
                    type = 0;
                }

                if (!highlightHit) {
                    RectF overlay = overlayHelper.getOverlayRect();
                    overlayHit = overlay != null && (overlay.contains(x, y));
                }

                if (overlayHit) {
                    type = 2;
                }

                ShowcaseManager.notifyTouch(this, showcaseId, type, event);

                ret = true;

                break;
            default:
                ret = super.onTouchEvent(event);
                break;
        }

        return ret;
    }

    @Override
    public void finish() {
        super.finish();
        // 去掉转场效果
        overridePendingTransition(0, 0);
    }

    /**
     * 更新信息
     *
     * @param info showcase信息
     */
    @Override
    public void updateInfo(ShowcaseInfo info) {
        ShowcaseInfo oldInfo = this.info;
        this.info = info;

        applyInfo(info, oldInfo);
    }

    /**
     * 隐藏showcase视图
     */
    @Override
    public void dismiss() {
        finish();
    }

    private void applyInfo(ShowcaseInfo info, ShowcaseInfo oldInfo) {
        Highlight highlight = null;

        boolean highlightChanged = false;

        // 更新高亮
        if (info == null) {
            // A null update clears the highlight only if something was shown before; the highlight
            // stays null, so the view falls back to a plain mask.
            highlightChanged = (oldInfo != null);
        } else {
            highlight = new Highlight.Builder()
                    .setShape(info.getShape())
                    .setBounds(info.getBounds())
                    .setRadius(info.getRadius())
                    .setOffsetX(info.getOffsetX())
                    .build();

            if (oldInfo == null) {
                highlightChanged = true;
            } else {
                // Relies on Highlight.equals so that an identical highlight is neither replaced
                // nor redrawn.
                highlightChanged = !highlight.equals(showcaseView.getHighlight());
            }
        }

        if (highlightChanged) {
            showcaseView.setHighlight(highlight);
        }

        // 更新空白区域偏移
        float oldOffsetX = showcaseView.getOffsetX();
        float oldOffsetY = showcaseView.getOffsetY();

        float offsetX = 0;
        float offsetY = 0;

        if (info != null) {
            offsetX = info.getPaddingX();
            offsetY = info.getPaddingY();
        }

        // A 0.01 tolerance ignores float noise: going from 10.0 to 10.005 counts as no change, to
        // 10.02 as a change. Null info resets both offsets to 0.
        boolean positionChanged = (Math.abs(offsetX - oldOffsetX) >= 0.01) ||
                Math.abs(offsetY - oldOffsetY) >= 0.01;

        if (positionChanged) {
            showcaseView.setOffset(offsetX, offsetY);
        }

        if (highlightChanged || positionChanged) {
            showcaseView.invalidate();
        }

        // 更新叠层信息
        overlayHelper.update(info, oldInfo, highlight);
    }

}
