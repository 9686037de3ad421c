/*
 * Places a top bar and a single content view in one root view group and keeps the content's top
 * margin in step with the bar style: NORMAL adds the bar height to the content's own margin,
 * OVERLAY shows the bar over the content, and NONE hides the bar. initialize reads the bar height
 * and the starting style from the theme. Every setter that swaps the bar or the content ends in
 * refresh, which reapplies the stored style and brings the bar forward. contentTopMargin keeps the
 * content's baseline margin, so restyling starts from it instead of adding the bar height again.
 */
package com.melnovan.common.ui.extension;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.melnovan.common.ui.R;

/**
 * Use TopBarLayout to manage the top bar for a page.
 */
public class TopBarLayout implements ITopBar {

    static final String TAG = TopBarLayout.class.getName();

    private LayoutInflater inflater;

    private Context context;

    private ViewGroup rootViewGroup;

    private int topBarStyle;
    private View topBar;
    /**
     * Pixel height from the theme attribute topBarSize, or 0 when the theme lacks it; sizeTopBar
     * forces the bar to this height, and NORMAL offsets the content by it.
     */
    private int topBarSize;

    private View contentView;
    /**
     * Baseline top margin read from the content's params by updateContentMargin; applyStyle adds
     * topBarSize to it.
     */
    private int contentTopMargin;

    /**
     * Constructor that creates a new root view group.
     */
    public TopBarLayout(Context context) {
        // With null, initialize creates a fresh RelativeLayout as the root.
        this(context, null);
    }

    /**
     * Constructor without id parameters
     */
    public TopBarLayout(Context context, ViewGroup rootViewGroup) {
        initialize(context, rootViewGroup);
    }

    /**
     * Constructor with id parameters
     */
    public TopBarLayout(Context context, ViewGroup rootViewGroup, int topBarId, int contentViewId) {
        initialize(context, rootViewGroup);
        // Needs a non-null rootViewGroup that contains both ids, because the lookups use the
        // parameter and sizeTopBar and updateContentMargin dereference the results.
        topBar = rootViewGroup.findViewById(topBarId);
        contentView = rootViewGroup.findViewById(contentViewId);
        sizeTopBar();
        updateContentMargin();
        refresh();
    }

    private void initialize(Context context, ViewGroup rootViewGroup) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (rootViewGroup == null) {
            this.rootViewGroup = createRootViewGroup(context);
        } else {
            this.rootViewGroup = rootViewGroup;
        }
        // read attribute topBarSize, topBarStyle from theme
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[]{
                R.attr.topBarSize,
                R.attr.topBarStyle
        });
        // Indexes 0 and 1 follow the order of the attribute array, with defaults of 0 px and
        // STYLE_NORMAL.
        topBarSize = typedArray.getDimensionPixelSize(0, 0);
        topBarStyle = typedArray.getInt(1, STYLE_NORMAL);
        typedArray.recycle();
    }

    private ViewGroup createRootViewGroup(Context context) {
        RelativeLayout relativeLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        return relativeLayout;
    }

    /**
     * get root view group so that user could customize the container.
     */
    @Override
    public ViewGroup getRootViewGroup() {
        return rootViewGroup;
    }

    @Override
    public View getTopBar() {
        return topBar;
    }

    @Override
    public void setTopBar(int layoutResId) {
        // Inflating against rootViewGroup without attaching keeps the layout's layout_ attributes
        // as params of the root's type.
        setTopBar(inflater.inflate(layoutResId, rootViewGroup, false));
    }

    /**
     * Replaces the current top bar, if any.
     */
    @Override
    public void setTopBar(View topBar) {
        // The old bar is removed first so the root holds one bar; the new view must have no
        // parent, or addView throws.
        removeTopBar();
        rootViewGroup.addView(topBar);
        this.topBar = topBar;
        // Runs after addView, when the bar surely has layout params, and overrides any height from
        // the layout with topBarSize.
        sizeTopBar();
        refresh();
    }

    private void sizeTopBar() {
        // set layoutParams size
        View topBar = this.topBar;
        ViewGroup.LayoutParams layoutParams = topBar.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = topBarSize;
        topBar.setLayoutParams(layoutParams);
    }

    protected void removeTopBar() {
        if (topBar != null) {
            // remove current top bar
            rootViewGroup.removeView(topBar);
            topBar = null;
        }
    }

    @Override
    public View getContentView() {
        return contentView;
    }

    @Override
    public void setContentView(int layoutResId) {
        setContentView(inflater.inflate(layoutResId, rootViewGroup, false));
    }

    @Override
    public void setContentView(View view) {
        // updateContentMargin must read the new view's margin before refresh writes the offset
        // into it.
        removeContentView();
        rootViewGroup.addView(view);
        this.contentView = view;
        updateContentMargin();
        refresh();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        removeContentView();
        rootViewGroup.addView(view, layoutParams);
        this.contentView = view;
        updateContentMargin();
        refresh();
    }

    private void updateContentMargin() {
        View contentView = this.contentView;
        // Only margin-capable params carry a top margin; for other kinds contentTopMargin is
        // unchanged and applyStyle skips the margin step.
        if (contentView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            contentTopMargin = ((ViewGroup.MarginLayoutParams) contentView.getLayoutParams()).topMargin;
        }
    }

    /**
     * Don't support now.
     */
    @Override
    public void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
        // Always throws; replace the content with setContentView instead.
        throw new RuntimeException("Only support one content view.");
    }

    protected void removeContentView() {
        if (contentView != null) {
            // remove current content view
            rootViewGroup.removeView(contentView);
            contentView = null;
        }
    }

    @Override
    public int getTopBarStyle() {
        return topBarStyle;
    }

    /**
     * Change top bar style. The initial style is read from the theme attribute topBarStyle.
     */
    @Override
    public void setTopBarStyle(int style) {
        // Unknown values are only logged, and the style and layout stay as they were.
        switch (style) {
            case STYLE_NONE:
            case STYLE_NORMAL:
            case STYLE_OVERLAY:
                applyStyle(style);
                break;
            default:
                Log.w(TAG, "Unexpected style: " + style);
                break;
        }
    }

    /**
     * apply the current style and bringTopBarToFront
     */
    protected void refresh() {
        applyStyle(topBarStyle);
        bringTopBarToFront();
    }

    /**
     * With no content view only topBarStyle is stored; refresh applies it once content is set.
     * With no top bar the margin returns to the baseline whatever the style.
     */
    private void applyStyle(int style) {
        if (contentView != null) {
            View contentView = this.contentView;
            // Example: a content margin of 8 and a bar size of 56 give 64 under NORMAL, and 8
            // under OVERLAY or NONE.
            int newTopMargin = contentTopMargin;
            if (topBar != null) {
                if (style == STYLE_NORMAL) {
                    // offset next layout by top bar height.
                    newTopMargin += topBarSize;
                    setTopBarVisibility(View.VISIBLE);
                } else if (style == STYLE_OVERLAY) {
                    setTopBarVisibility(View.VISIBLE);
                } else {
                    setTopBarVisibility(View.GONE);
                }
            }

            // update content layout margin
            if (contentView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams =
                        (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
                marginLayoutParams.topMargin = newTopMargin;
                contentView.setLayoutParams(marginLayoutParams);
            }
        }
        topBarStyle = style;
    }

    /**
     * To make sure topBar is alway on the top.
     */
    private void bringTopBarToFront() {
        if (contentView != null && topBar != null) {
            // bringChildToFront moves the bar to the end of the child order, so it is drawn after
            // the content and above it.
            rootViewGroup.bringChildToFront(topBar);
        }
    }

    private void setTopBarVisibility(int visibility) {
        topBar.setVisibility(visibility);
    }

}
