/*
 * Wraps a ListView with a pull-down header and a pull-up footer that the user drags to request a
 * refresh or another page. onTouchEvent turns finger movement into header height or footer margin
 * changes. On release it either starts a refresh or load and notifies the XListViewListener, then
 * animates the part back through the shared Scroller, which computeScroll advances frame by frame
 * with scrollTarget choosing header or footer. The view registers itself as the real scroll
 * listener and forwards events to any client listener, using onScroll to keep totalItemCount
 * current. Clients call stopRefresh and stopLoadMore when their work ends, since refreshing and
 * loading otherwise stay true.
 */
package com.melnovan.mynt.thirdpart.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.melnovan.mynt.R;

public class XListView extends ListView implements AbsListView.OnScrollListener {
    /**
     * States passed to the header and footer setState; the refreshing or loading state is written
     * inline as 2. STATE_NORMAL also serves as the scrollTarget value for the header.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_READY = 1;
    private static final int SCROLL_DURATION = 400;
    /**
     * Footer bottom margin, in pixels, above which releasing the drag starts a load.
     */
    private static final int FOOTER_TRIGGER_HEIGHT = 50;
    /**
     * Divides finger travel so the header or footer moves slower than the finger: a 90 px drag
     * moves it 50 px.
     */
    private static final float OFFSET_RATIO = 1.8f;

    private int totalItemCount;
    /**
     * -1 marks that no previous touch position is known.
     */
    private float lastY = -1;
    /**
     * Chooses what computeScroll animates: 0 for the header, any other value for the footer.
     */
    private int scrollTarget;
    private Scroller scroller;
    private XListViewHeader header;
    private TextView headerHintTime;
    RelativeLayout headerContent;
    /** 头部刷出显示时视图的高度 */
    int headerTriggerHeight;

    private XListViewFooter footer;
    private boolean footerAdded = false;
    private LinearLayout footerContainer;

    private AbsListView.OnScrollListener scrollListener;
    private XListViewListener listener;

    /** 是否可以下拉刷新 */
    private boolean pullRefreshEnable = true;
    /**
     * True from the start of a refresh until stopRefresh; while true, dragging no longer switches
     * the header between normal and ready.
     */
    private boolean refreshing = false;
    /** 是否可以上拉加载 */
    private boolean pullLoadEnable = true;
    /** 是否自动加载 */
    private boolean autoLoadEnable = false;
    /**
     * True from startLoadMore until stopLoadMore; it blocks a second load and freezes the footer
     * state during drags.
     */
    private boolean loading = false;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        scroller = new Scroller(context, new DecelerateInterpolator());
        // Registered through super because the overridden setOnScrollListener below only stores
        // client listeners, so this view stays the one ListView calls.
        super.setOnScrollListener(this);

        header = new XListViewHeader(context);
        headerContent = (RelativeLayout) header.findViewById(R.id.header_content);
        headerHintTime = (TextView) header.findViewById(R.id.header_hint_time);
        addHeaderView(header);

        footer = new XListViewFooter(context);
        footerContainer = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        footerContainer.addView(footer, params);

        ViewTreeObserver observer = header.getViewTreeObserver();
        if (observer != null) {
            observer.addOnGlobalLayoutListener(new HeaderHeightListener(this));
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The flag keeps a second setAdapter call from adding the footer container twice, and
        // adding it before super.setAdapter lets the footer be part of the adapter that is set.
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footerContainer);
        }
        super.setAdapter(adapter);
    }

    /**
     * 设置是否可以下拉刷新
     * 
     * @param enable
     */
    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        // INVISIBLE rather than GONE keeps the header content's layout space.
        headerContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 设置是否可以加载更多
     * 
     * @param enable
     */
    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        if (!pullLoadEnable) {
            footer.setBottomMargin(0);
            footer.hide();
            footer.setPadding(0, 0, 0, 0);
            footer.setOnClickListener(null);
        } else {
            // Enabling clears any pending load flag so the footer starts again in normal state.
            loading = false;
            footer.setPadding(0, 0, 0, 0);
            footer.show();
            footer.setState(STATE_NORMAL);
            footer.setOnClickListener(new FooterClickListener(this));
        }
    }

    public void setAutoLoadEnable(boolean enable) {
        autoLoadEnable = enable;
    }

    public void stopRefresh() {
        // Only a refresh in progress is ended; otherwise the header is left as it is.
        if (refreshing) {
            refreshing = false;
            resetHeader();
        }
    }

    public void stopLoadMore() {
        if (loading) {
            loading = false;
            footer.setState(STATE_NORMAL);
        }
    }

    public void resetFooter() {
        footer.hide();
    }

    public void setRefreshTime(String refreshTime) {
        headerHintTime.setText(refreshTime);
    }

    public void setXListViewListener(XListViewListener l) {
        listener = l;
    }

    public void startRefresh() {
        // Opens the header to the trigger height, then puts it into refreshing state and notifies
        // the listener as a release past the trigger would, with no touch involved.
        header.setVisibleHeight(headerTriggerHeight);

        if (pullRefreshEnable && !refreshing) {
            if (header.getVisibleHeight() > headerTriggerHeight) {
                header.setState(STATE_READY);
            }
            else {
                header.setState(STATE_NORMAL);
            }
        }
        refreshing = true;
        // 2: refreshing state
        header.setState(2);
        notifyRefresh();

    }
    
    private void notifyHeaderScroll() {
        // Only a client listener that also implements HeaderScrollListener hears about header
        // height changes.
        if (scrollListener instanceof HeaderScrollListener) {
           ((HeaderScrollListener) scrollListener).onHeaderScroll(this); 
        }
    }

    private void moveHeader(float deltaY) {
        // Positive deltaY grows the header, negative shrinks it.
        header.setVisibleHeight((int) deltaY + header.getVisibleHeight());

        if (pullRefreshEnable && !refreshing) {
            if (header.getVisibleHeight() > headerTriggerHeight) {
                header.setState(STATE_READY);
            }
            else {
                header.setState(STATE_NORMAL);
            }
        }
        // Keeps the list at its first row while the header resizes.
        setSelection(0);
    }

    private void resetHeader() {
        int height = header.getVisibleHeight();
        // A closed header needs no animation.
        if (height == 0) {
            return;
        }
        // While refreshing, a header at or below the trigger height stays open where it is.
        if (refreshing && height <= headerTriggerHeight) {
            return;
        }
        int target = 0;
        // Example with trigger 120: refreshing at height 200 scrolls by -80 to rest at 120; not
        // refreshing, it scrolls by -200 to 0.
        if (refreshing && height > headerTriggerHeight) {
            target = headerTriggerHeight;
        }
        scrollTarget = STATE_NORMAL;
        // Only the y value is animated; computeScroll copies getCurrY into the header height each
        // frame.
        scroller.startScroll(0, height, 0, target - height, SCROLL_DURATION);

        invalidate();
    }

    private void moveFooter(float deltaY) {
        // deltaY is positive when dragging up, since onTouchEvent negates it. Example: margin 30
        // plus 27 gives 57, above 50, so the footer shows ready.
        int bottomMargin = footer.getBottomMargin() + (int) deltaY;
        if (pullLoadEnable && !loading) {
            if (bottomMargin > FOOTER_TRIGGER_HEIGHT) {
                footer.setState(STATE_READY);
            }
            else {
                footer.setState(STATE_NORMAL);
            }
        }
        footer.setBottomMargin(bottomMargin);
    }

    private void scrollFooterBack() {
        int bottomMargin = footer.getBottomMargin();
        if (bottomMargin > 0) {
            // 1 makes computeScroll move the footer margin instead of the header.
            scrollTarget = 1;
            scroller.startScroll(0, bottomMargin, 0, -bottomMargin, SCROLL_DURATION);
            invalidate();
        }
    }

    final void startLoadMore() {
        loading = true;
        // 2: loading state
        footer.setState(2);
        notifyLoadMore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When no DOWN was seen, the first event seeds lastY so the first MOVE gives a delta of
        // zero instead of a jump from -1.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }

        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            lastY = ev.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            final float deltaY = ev.getRawY() - lastY;
            lastY = ev.getRawY();
            // The header takes the drag when the list is at its top and the header is already open
            // or the finger moves down; otherwise the footer takes it when the last row is showing
            // and the footer is open or the finger moves up.
            if (getFirstVisiblePosition() == 0 && (header.getVisibleHeight() > 0 || deltaY > 0)) {
                moveHeader(deltaY / OFFSET_RATIO);
                notifyHeaderScroll();
            }
            else if (getLastVisiblePosition() == totalItemCount - 1
                    && (footer.getBottomMargin() > 0 || deltaY < 0)) {
                moveFooter(-deltaY / OFFSET_RATIO);
            }
            break;
        default:
            // Any action other than DOWN or MOVE, such as UP or CANCEL, ends the drag.
            lastY = -1;
            if (getFirstVisiblePosition() == 0) {
                // Releasing past the trigger starts a refresh; resetHeader then settles the header
                // at the trigger height or closes it.
                if (pullRefreshEnable && header.getVisibleHeight() > headerTriggerHeight) {
                    refreshing = true;
                    header.setState(2);
                    notifyRefresh();
                }
                resetHeader();
            }
            else if (getLastVisiblePosition() == totalItemCount - 1) {
                // Load starts only when enabled, not already loading and the footer was pulled
                // past 50 px; the footer scrolls back either way.
                if (pullLoadEnable && !loading && footer.getBottomMargin() > FOOTER_TRIGGER_HEIGHT) {
                    startLoadMore();
                }
                scrollFooterBack();
            }
            break;
        }
        // The event still reaches ListView so normal scrolling and item clicks keep working.
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset returns false once the animation has ended, so postInvalidate stops
        // asking for frames then.
        if (scroller.computeScrollOffset()) {
            if (scrollTarget == STATE_NORMAL) {
                header.setVisibleHeight(scroller.getCurrY());
            }
            else {
                footer.setBottomMargin(scroller.getCurrY());
            }
            postInvalidate();
            notifyHeaderScroll();
        }
        super.computeScroll();
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // The client listener is only stored; ListView keeps calling this view, which forwards to
        // it.
        scrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
        // Auto-load fires when scrolling stops with the last row visible; getCount includes the
        // header and footer views, so the footer container must be the last visible row.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && autoLoadEnable && !loading
                && getLastVisiblePosition() == getCount() - 1) {
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Cached for onTouchEvent, which compares it with the last visible position to decide
        // whether the footer can be dragged.
        this.totalItemCount = totalItemCount;
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    private void notifyRefresh() {
        // With pull refresh disabled no onRefresh is sent, though startRefresh still sets
        // refreshing.
        if (pullRefreshEnable && listener != null) {
            listener.onRefresh();
        }
    }

    private void notifyLoadMore() {
        if (pullLoadEnable && listener != null) {
            listener.onLoadMore();
        }
    }

    public interface XListViewListener {
        void onRefresh();

        void onLoadMore();
    }
    
    /**
     * Client scroll listeners implementing this also get a call whenever the header height changes
     * from a drag or the animation.
     */
    public interface HeaderScrollListener extends OnScrollListener {
        
        void onHeaderScroll(View view);
    }
}
