/*
 * Builds the rows of a settings list. Each BaseItem subclass inflates its own layout in getView,
 * caches child views in an ItemHolder kept as the view's tag, and fills them from its fields on
 * every bind. The order is createHolder, then findViews once for each newly inflated view, then
 * updateView on every call. User actions go out through OnItemEventListener: button clicks, plus
 * value changes as a Boolean from switches, a ChoiceOption from range bars and an Integer from
 * seek bars. StretchItem rows wrap a tappable header and an expandable panel in a StretchPanel,
 * and report opening and closing through OnItemStretchListener.
 */
package com.melnovan.mynt.uix.adapter.settings;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnovan.common.util.DensityUtils;
import com.melnovan.mynt.R;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.thirdpart.rangebar.RangeBar;
import com.melnovan.mynt.uix.view.widget.StretchPanel;
import com.melnovan.mynt.uix.view.widget.SwitchView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 设置项/界面 处理对象
 */
public class SettingsItem {

    /**
     * 事件监听接口
     */
    public interface OnItemEventListener {
        /**
         * The view argument is whatever view the item registered itself on, such as the whole row
         * for ClickItem.
         */
        void onItemButtonClick(BaseItem<?> item, View view);

        /**
         * The runtime type of the value depends on the item: Boolean for SwitchItem, ChoiceOption
         * for StretchRangeBarItem and Integer for StretchSeekBarItem.
         */
        void onItemValueChange(BaseItem<?> item, Object value);
    }

    /**
     * Fired only after a header tap that actually changed the panel's state.
     */
    public interface OnItemStretchListener {
        void onItemStretchOpen(StretchItem<?> item);

        void onItemStretchClose(StretchItem<?> item);
    }

    /**
     * 设置项基类——可获取项目对应的View实例
     */
    public static abstract class BaseItem<Holder extends ItemHolder> {

        /**
         * Optional. When it is null, notifyValueChange and notifyButtonClick do nothing.
         */
        protected OnItemEventListener eventListener;
        /**
         * A layout resource inflated by getView. SpaceItem passes -1 and overrides getView, so
         * that value is never inflated.
         */
        protected int layoutId;
        protected int viewType;

        public BaseItem(int layoutId, int viewType) {
            this.layoutId = layoutId;
            this.viewType = viewType;
        }

        public int getViewType() {
            return viewType;
        }

        /**
         * Returns the raw BaseItem type, so chained calls after this one see only BaseItem
         * methods.
         */
        public BaseItem setViewType(int viewType) {
            this.viewType = viewType;
            return this;
        }

        public BaseItem setEventListener(OnItemEventListener eventListener) {
            this.eventListener = eventListener;
            return this;
        }

        /**
         * A fresh view is inflated against parent so it gets matching layout params, but it is not
         * attached, because the list attaches it. A recycled view supplies its holder from the
         * tag. The unchecked cast assumes that convertView was built by an item with the same
         * holder type.
         */
        @SuppressWarnings("unchecked")
        public View getView(Context context, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(layoutId, parent, false);

                holder = createHolder();
                findViews(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // Runs for both new and recycled views, so a reused view always shows this item's
            // data.
            updateView(holder, convertView);
            return convertView;
        }

        public abstract Class<?> getItemClass();

        protected abstract Holder createHolder();

        protected abstract void findViews(Holder holder, View root);

        protected abstract void updateView(Holder holder, View root);

        protected void notifyValueChange(Object value) {
            if (eventListener != null) {
                eventListener.onItemValueChange(this, value);
            }
        }

        protected void notifyButtonClick(View v) {
            if (eventListener != null) {
                eventListener.onItemButtonClick(this, v);
            }
        }
    }

    /**
     * Empty marker type, so BaseItem can be bound to any holder that a subclass defines.
     */
    public static abstract class ItemHolder {

    }

    /**
     * 文本设置项 单项文字显示
     */
    public static class TextHolder extends ItemHolder {

        public TextView labelView;
    }

    public static class TextItem extends BaseItem<TextHolder> {

        protected String text;
        /**
         * On by default, so labels are truncated with an ellipsis unless the three-argument
         * constructor passes false.
         */
        private boolean singleLine = true;

        public TextItem(int viewType, String text) {
            super(R.layout.item_setting_text, viewType);
            setText(text);
        }

        public TextItem(int viewType, String text, boolean singleLine) {
            this(viewType, text);
            this.singleLine = singleLine;
        }

        public TextItem setText(String text) {
            this.text = text;
            return this;
        }

        @Override
        public Class<?> getItemClass() {
            return TextHolder.class;
        }

        @Override
        protected TextHolder createHolder() {
            return newHolder();
        }

        protected TextHolder newHolder() {
            return new TextHolder();
        }

        @Override
        protected void findViews(TextHolder holder, View root) {
            // Single-line mode is applied only when the view is first created. A recycled view
            // keeps whatever mode the item that created it applied.
            holder.labelView = (TextView) root.findViewById(R.id.label);
            if (singleLine) {
                holder.labelView.setSingleLine(singleLine);
                holder.labelView.setEllipsize(TextUtils.TruncateAt.END);
            }
        }

        @Override
        protected void updateView(TextHolder holder, View root) {
            updateViews(holder, root);
        }

        protected void updateViews(TextHolder holder, View root) {
            setTextValue(holder.labelView, text);
        }

        protected void setTextValue(TextView label, String text) {
            label.setText(text);
        }
    }


    public static class StretchHolder extends ItemHolder {

        public StretchPanel panel;

        public View contentView;

        public View stretchView;
    }

    static class StretchListHolder extends StretchHolder {

        public List<View> items;
    }


    /**
     * Extends the raw BaseItem. The Holder parameter exists only so subclasses can receive their
     * own holder type in initHolder.
     */
    public static abstract class StretchItem<Holder extends StretchHolder> extends BaseItem {

        protected int contentLayout;
        protected int stretchLayout;

        protected OnItemStretchListener stretchListener;

        /**
         * Weak, so the item does not keep the view alive. It is set in setupPanel to the most
         * recently set up panel, and getStretchPanel returns null before any view exists or after
         * the panel is collected.
         */
        protected WeakReference<StretchPanel> stretchPanelRef;

        public StretchItem(int contentLayout, int stretchLayout, int viewType) {
            super(R.layout.item_setting_stretch, viewType);
            this.contentLayout = contentLayout;
            this.stretchLayout = stretchLayout;
        }

        public StretchPanel getStretchPanel() {
            return stretchPanelRef == null ? null : stretchPanelRef.get();
        }

        public boolean isStretchOpened() {
            StretchPanel panel = getStretchPanel();
            return panel != null && panel.isStretchViewOpened();
        }

        /**
         * Returns true only when a panel exists and was closed. The 200 ms duration matches the
         * arrow rotation in rotateView.
         */
        public boolean openStretch() {
            boolean stated = false;

            StretchPanel panel = getStretchPanel();
            if (panel != null && !panel.isStretchViewOpened()) {
                panel.openStretchView(200L);
                stated = true;
            }

            return stated;
        }

        /**
         * Mirror of openStretch: true only when a panel exists and was open, so callers can tell
         * whether anything changed.
         */
        public boolean closeStretch() {
            boolean stated = false;

            StretchPanel panel = getStretchPanel();
            if (panel != null && panel.isStretchViewOpened()) {
                panel.closeStretchView(200L);
                stated = true;
            }

            return stated;
        }

        public StretchItem setStretchListener(OnItemStretchListener stretchListener) {
            this.stretchListener = stretchListener;
            return this;
        }

        abstract protected void initHolder(Holder holder);

        @Override
        protected void findViews(ItemHolder holder, View root) {
            // The cast relies on createHolder returning this subclass's StretchHolder type.
            setupPanel((Holder) holder, root);
        }

        // 将内容视图与展开视图装入 StretchPanel
        protected void setupPanel(Holder holder, View root) {
            Context context = root.getContext();

            // Both layouts are inflated without a parent, so they get no layout params. Subclasses
            // set the header's params themselves in initHolder.
            holder.contentView = View.inflate(context, contentLayout, null);
            holder.stretchView = View.inflate(context, stretchLayout, null);

            // The inflated root of the item_setting_stretch layout must be a StretchPanel for this
            // cast to succeed.
            StretchPanel panel = (StretchPanel) root;
            panel.setStretchView(holder.stretchView);
            panel.setContentView(holder.contentView);
            holder.panel = panel;

            // Replaced each time a new view is set up for this item, so open and close act on the
            // latest panel.
            stretchPanelRef = new WeakReference<>(panel);

            // A header tap toggles the panel through stretchPanelRef. The stretch listener is told
            // only when closeStretch or openStretch returns true, meaning the state really
            // changed.
            holder.contentView.setOnClickListener(view -> {
                if (isStretchOpened()) {
                    if (closeStretch()) {
                        if (stretchListener != null) {
                            stretchListener.onItemStretchClose(StretchItem.this);
                        }
                    }
                } else {
                    if (openStretch()) {
                        if (stretchListener != null) {
                            stretchListener.onItemStretchOpen(StretchItem.this);
                        }
                    }
                }
            });

            // Called last, because subclasses look up children inside contentView and stretchView
            // and use holder.panel, and all of these are set just above.
            initHolder(holder);
        }

        /**
         * Rotates the arrow as the animation starts. The panel still reports its old state at that
         * moment, so "opened" means it is about to close and the arrow turns from 90 back to 0
         * degrees.
         */
        protected void bindStretchListener(StretchPanel panel, View iv) {
            panel.setOnStretchListener(
                    new StretchPanel.OnStretchListener() {

                        @Override
                        public void onStretchStart(StretchPanel panel) {
                            if (panel.isStretchViewOpened()) { // rotate to fold
                                rotateView(iv, 90f, 0f);
                            } else {  // rotate to expand
                                rotateView(iv, 0f, 90f);
                            }
                        }

                        @Override
                        public void onStretchEnd(StretchPanel panel) {

                        }
                    }
            );
        }

        private void rotateView(View fromView, float fromDegrees, float toDegrees) {
            // Both pivots are 0.5 relative to the view itself, so the arrow turns about its own
            // centre.
            RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees,
                    Animation.RELATIVE_TO_SELF,
                    0.5f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f
            );
            animation.setDuration(200L);
            animation.setFillAfter(true);// 设置动画结束后保持当前的位置（即不返回到动画开始前的位置）
            fromView.startAnimation(animation);
        }
    }

    public static class StretchRangeBarHolder extends StretchHolder {

        public TextView titleView;

        public TextView valueView;

        public ImageView arrowView;

        public View lineView;

        public RangeBar rangeBar;
    }

    /**
     * A stretch row whose header shows a title and the label of the selected option. Its panel
     * holds a RangeBar with one labelled tick per option.
     */
    public static class StretchRangeBarItem extends StretchItem{

        private int titleRes;
        /**
         * In dp, converted when bound and applied as the divider line's left margin. Values of 0
         * or less leave the margin untouched.
         */
        private int leftMargin;
        private ChoiceOption[] options;
        private String[] labels;
        /**
         * Index into options, with a default of 0.
         */
        private int selectedIndex;

        /**
         * labels copies each option's label in order. selectedIndex becomes the last index whose
         * code equals selectValue, or stays 0 if none does. For example, codes {10, 20, 30} with
         * selectValue 20 give index 1. options must hold at least one entry, because updateViews
         * reads options[selectedIndex].
         */
        public StretchRangeBarItem(int viewType, int titleRes, int leftMargin, ChoiceOption[] options, int selectValue) {
            super(R.layout.item_setting_label, R.layout.item_setting_rangbar, viewType);
            this.leftMargin = leftMargin;
            this.options = options;
            this.titleRes = titleRes;
            labels = new String[options.length];
            for (int i = 0; i < labels.length; i++){
                labels[i] = options[i].getLabel();
                if (selectValue == options[i].getCode()){
                    selectedIndex = i;
                }
            }
        }

        /**
         * A value with no matching code keeps the previous index. The view changes only on the
         * next getView.
         */
        public void setSelectedValue(int value){
            for (int i = 0; i < options.length; i++){
                if (value == options[i].getCode()){
                    selectedIndex = i;
                }
            }
        }

        @Override
        protected void initHolder(StretchHolder pickerHolder) {
            initHolder((StretchRangeBarHolder)  pickerHolder);
        }

        @Override
        protected void updateView(ItemHolder holder, View root) {
            updateViews((StretchRangeBarHolder) holder, root);
        }

        @Override
        protected ItemHolder createHolder() {
            return newHolder();
        }

        protected StretchRangeBarHolder newHolder() {
            return new StretchRangeBarHolder();
        }

        protected void initHolder(StretchRangeBarHolder holder) {
            // Gives the header a fixed 50 dp height at full width, replacing the missing params
            // left by the parentless inflate.
            holder.contentView.
                    setLayoutParams(new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            DensityUtils.dpToPx(holder.contentView.getContext(), 50)
                    ));

            holder.titleView = ButterKnife.findById(holder.contentView, R.id.tv_name);
            holder.arrowView = ButterKnife.findById(holder.contentView, R.id.iv_arrow);
            holder.valueView = ButterKnife.findById(holder.contentView, R.id.tv_value);
            holder.lineView = ButterKnife.findById(holder.contentView, R.id.v_line);
            bindStretchListener(holder.panel, holder.arrowView);

            holder.rangeBar = ButterKnife.findById(holder.stretchView, R.id.rangebar);
        }

        /**
         * The margin is written into the line's existing params in place. A recycled row therefore
         * keeps an earlier margin when this item's leftMargin is 0 or less.
         */
        protected void updateViews(StretchRangeBarHolder holder, View root) {
            Context context = root.getContext();
            if (leftMargin > 0) {
                ViewGroup.MarginLayoutParams lp =
                        (ViewGroup.MarginLayoutParams) holder.lineView.getLayoutParams();
                lp.leftMargin = DensityUtils.dpToPx(context, leftMargin);
            }

            //set content
            holder.valueView.setText(options[selectedIndex].getLabel());
            holder.titleView.setText(LanguageManager.getString(titleRes));
            // Only the right pin is used as the selection. The listener updates the label and
            // selectedIndex, then reports the chosen ChoiceOption. It is replaced on each bind, so
            // the holder captured here is always the current one.
            holder.rangeBar.setOnRangeBarChangeListener((rangeBar, leftPinIndex, rightPinIndex) -> {
                holder.valueView.setText(options[rightPinIndex].getLabel());
                selectedIndex = rightPinIndex;
                notifyValueChange(options[rightPinIndex]);
            });
            // One tick for each option, labelled in order, starting at selectedIndex.
            holder.rangeBar.setTickCount(options.length, labels, selectedIndex);
        }

        @Override
        public Class<?> getItemClass() {
            return StretchRangeBarHolder.class;
        }
    }


    public static class StretchSeekBarHolder extends StretchHolder {

        public TextView titleView;

        public TextView valueView;

        public ImageView arrowView;

        public View lineView;

        public TextView stepView;
        public SeekBar seekBar;
    }

    /**
     * Edits a value from 5000 to 20000 with a SeekBar that runs from 0 to 15000. The shown and
     * reported value is minValue plus the bar's progress.
     */
    public static class StretchSeekBarItem extends StretchItem {

        /**
         * Static and not final, so these bounds are shared by every instance.
         */
        private static int minValue = 5000;
        private static int maxValue = 20000;

        private int leftMargin;
        /**
         * Holds the actual value, not the bar's offset from minValue.
         */
        private int progress;
        private int titleRes;

        public StretchSeekBarItem(int viewType, int titleRes, int leftMargin, int progress) {
            super(R.layout.item_setting_label, R.layout.item_setting_seekbar, viewType);
            this.leftMargin = leftMargin;
            this.progress = progress;
            this.titleRes = titleRes;
        }

        @Override
        protected void initHolder(StretchHolder holder) {
            initHolder((StretchSeekBarHolder) holder);
        }

        @Override
        protected void updateView(ItemHolder holder, View root) {
            updateViews((StretchSeekBarHolder) holder, root);
        }

        @Override
        public Class<?> getItemClass() {
            return StretchSeekBarHolder.class;
        }

        @Override
        protected ItemHolder createHolder() {
            return newHolder();
        }

        protected StretchSeekBarHolder newHolder() {
            return new StretchSeekBarHolder();
        }

        /**
         * Stores the value only. The bar and texts change on the next bind.
         */
        public void setValue(int value) {
            this.progress = value;
        }

        protected void initHolder(StretchSeekBarHolder holder) {
            holder.contentView.
                    setLayoutParams(new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            DensityUtils.dpToPx(holder.contentView.getContext(), 50)
                    ));

            holder.titleView = ButterKnife.findById(holder.contentView, R.id.tv_name);
            holder.arrowView = ButterKnife.findById(holder.contentView, R.id.iv_arrow);
            holder.valueView = ButterKnife.findById(holder.contentView, R.id.tv_value);
            holder.lineView = ButterKnife.findById(holder.contentView, R.id.v_line);
            bindStretchListener(holder.panel, holder.arrowView);

            holder.seekBar = ButterKnife.findById(holder.stretchView, R.id.seekBar);
            holder.stepView = ButterKnife.findById(holder.stretchView, R.id.tv_step_value);

            // Example: with max 20000 and min 5000, the bar spans 0 to 15000.
            holder.seekBar.setMax(maxValue - minValue);
            holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Texts follow every change, including the programmatic setProgress in
                    // updateViews. Only user drags store the value and report it. For example,
                    // dragging to 3000 stores and reports 8000.
                    setStepText(holder.stepView, minValue + progress);
                    setValueText(holder.valueView, minValue + progress);

                    if (fromUser) {
                        setValue(minValue + progress);
                        notifyValueChange(minValue + progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        /**
         * A progress of 5000 or less is shown as 5000 with the bar at 0. A larger value shifts the
         * bar by minValue, so 12000 puts the bar at 7000. Above 20000 the text shows the raw
         * number, while SeekBar clamps the bar at its max.
         */
        protected void updateViews(StretchSeekBarHolder holder, View root) {
            Context context = root.getContext();
            if (leftMargin > 0) {
                ViewGroup.MarginLayoutParams lp =
                        (ViewGroup.MarginLayoutParams) holder.lineView.getLayoutParams();
                lp.leftMargin = DensityUtils.dpToPx(context, leftMargin);
            }

            //set content
            setStepText(holder.stepView, progress - minValue > 0 ? progress : minValue);
            setValueText(holder.valueView, progress - minValue > 0 ? progress : minValue);

            holder.seekBar.setProgress(progress - minValue > 0 ? (progress - minValue) : 0);
            holder.titleView.setText(LanguageManager.getString(titleRes));
        }

        /**
         * setStepText and setValueText produce the same text: the number followed by the same
         * localized string.
         */
        public void setStepText(TextView step, int value) {
            step.setText(value + LanguageManager.getString(R.string.GPS_EXERCISE_STEPS));
        }

        public void setValueText(TextView value, int progress) {
            value.setText(progress + LanguageManager.getString(R.string.GPS_EXERCISE_STEPS));
        }
    }

    public static class ArrowHolder extends ItemHolder {

        public TextView titleView;

        public ImageView arrowView;

        public View itemView;
    }

    public static class ClickHolder extends ItemHolder {

        public TextView titleView;

        public TextView contentView;

        public ImageView arrowView;

        public View lineView;
    }

    /**
     * 可点击项目 单项文字显示+箭头
     */
    public static class ClickItem extends BaseItem<ClickHolder> implements View.OnClickListener {

        protected String title;

        protected String content;

        /**
         * -1 keeps the layout's own height. Any other value is written to the root's existing
         * params as pixels, with no dp conversion.
         */
        protected int height = -1;

        /**
         * The one-argument constructor makes the arrow visible.
         */
        private boolean arrowVisible; // 箭头按钮可见性

        /**
         * Starts false, so the divider stays hidden unless setLineVisible(true) is called.
         */
        private boolean lineVisible;

        public ClickItem(int viewType, String title) {
            this(viewType, title, null, true);
        }

        public ClickItem(int viewType, String title, boolean arrowVisible, int height) {
            this(viewType, title, null, arrowVisible);
            this.height = height;

        }

        public ClickItem(int viewType, String title, String content, boolean arrowVisible) {
            super(R.layout.item_setting_click, viewType);
            setTitle(title);
            setContent(content);
            setArrowVisible(arrowVisible);
        }

        public ClickItem setTitle(String title) {
            this.title = title;
            return this;
        }

        public ClickItem setContent(String content) {
            this.content = content;
            return this;
        }

        public ClickItem setArrowVisible(boolean visible) {
            this.arrowVisible = visible;
            return this;
        }

        public ClickItem setLineVisible(boolean visible){
            this.lineVisible = visible;
            return this;
        }

        @Override
        public Class<?> getItemClass() {
            return ClickHolder.class;
        }

        @Override
        protected ClickHolder createHolder() {
            return newHolder();
        }

        protected ClickHolder newHolder() {
            return new ClickHolder();
        }

        @Override
        protected void findViews(ClickHolder holder, View root) {
            holder.titleView = (TextView) root.findViewById(R.id.title);
            holder.contentView = (TextView) root.findViewById(R.id.content);
            holder.arrowView = (ImageView) root.findViewById(R.id.iv_arrow);
            holder.lineView = root.findViewById(R.id.v_line);
        }

        @Override
        protected void updateView(ClickHolder holder, View root) {
            updateViews(holder, root);
        }

        protected void updateViews(ClickHolder holder, View root) {
            // When height is -1 the params are left alone, so a recycled row keeps a height set
            // earlier by another item.
            if (height != -1) {
                ViewGroup.LayoutParams lp = root.getLayoutParams();
                lp.height = height;
            }
            root.setOnClickListener(this);
            holder.arrowView.setVisibility(arrowVisible ? View.VISIBLE : View.GONE);
            holder.lineView.setVisibility(lineVisible ? View.VISIBLE : View.GONE);

            setTitleText(holder.titleView, title);
            setContentText(holder.contentView, content);
        }

        protected void setTitleText(TextView tv, String title) {
            tv.setText(title == null ? "" : title);
        }

        protected void setContentText(TextView tv, String content) {
            tv.setText(content == null ? "" : content);
        }

        /**
         * Registered on the row root, so the view reported is the whole row.
         */
        @Override
        public void onClick(View v) {
            notifyButtonClick(v);
        }
    }

    public static class TitleHolder extends ItemHolder {

        public TextView titleView;
    }

    /**
     * The title is stored as a resource id and looked up through LanguageManager on every bind,
     * not kept as text.
     */
    public static class TitleItem extends BaseItem<TitleHolder> {

        protected int titleRes;

        public TitleItem(int viewType, int titleRes) {
            super(R.layout.item_setting_title, viewType);
            setTitleRes(titleRes);
        }

        public TitleItem setTitleRes(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        @Override
        protected TitleHolder createHolder() {
            return newHolder();
        }

        protected TitleHolder newHolder() {
            return new TitleHolder();
        }

        @Override
        protected void findViews(TitleHolder holder, View root) {
            holder.titleView = (TextView) root.findViewById(R.id.tv_title);
        }

        @Override
        protected void updateView(TitleHolder holder, View root) {
            updateViews(holder, root);
        }

        protected void updateViews(TitleHolder holder, View root) {
            holder.titleView.setText(LanguageManager.getString(titleRes));
        }

        @Override
        public Class<?> getItemClass() {
            return TitleHolder.class;
        }
    }

    public static class SwitchHolder extends ItemHolder {

        public TextView titleView;

        public SwitchView switchView;
    }

    public static class SwitchItem extends BaseItem<SwitchHolder> {

        protected String title;
        protected boolean checked;

        public SwitchItem(int viewType, String title, boolean checked) {
            super(R.layout.item_setting_switch, viewType);
            setTitle(title);
            setChecked(checked);
        }

        public SwitchItem setTitle(String title) {
            this.title = title;
            return this;
        }

        public SwitchItem setChecked(boolean checked) {
            this.checked = checked;
            return this;
        }

        public boolean isChecked() {
            return checked;
        }

        @Override
        public Class<?> getItemClass() {
            return SwitchHolder.class;
        }

        @Override
        protected SwitchHolder createHolder() {
            return newHolder();
        }


        protected SwitchHolder newHolder() {
            return new SwitchHolder();
        }

        @Override
        protected void findViews(SwitchHolder holder, View root) {
            holder.titleView = (TextView) root.findViewById(R.id.title);
            holder.switchView = (SwitchView) root.findViewById(R.id.switchView);
        }

        @Override
        protected void updateView(SwitchHolder holder, View root) {
            updateViews(holder, root);
        }

        /**
         * The callback stores the new state, pushes it back to the view, then reports a Boolean.
         * It is replaced on each bind, so a recycled switch always updates the item it currently
         * shows.
         */
        protected void updateViews(SwitchHolder holder, View root) {
            setTitleText(holder.titleView, title);
            holder.switchView.setCallBack(new SwitchView.SwitchViewCallBack() {
                @Override
                public void SwitchViewCallBack(boolean isOn) {
                    setChecked(isOn);
                    setSwitchState(holder.switchView, isOn);
                    notifyValueChange(isOn);
                }
            });
            // Restores the switch from the stored checked value, so a recycled view shows this
            // item's state.
            setSwitchState(holder.switchView, checked);
        }

        protected void setTitleText(TextView tv, String title) {
            tv.setText(title);
        }

        protected void setSwitchState(SwitchView switchView, boolean checked) {
            switchView.changeState(checked);
        }
    }

    /**
     * A fixed-height blank gap. It uses no layout, holder or view lookup, so layoutId and viewType
     * are -1 and the abstract hooks do nothing.
     */
    public static class SpaceItem extends BaseItem<SettingsItem.ItemHolder> {

        private int height;

        public SpaceItem(int height) {
            super(-1, -1);
            this.height = height;
        }

        @Override
        protected ItemHolder createHolder() {
            return null;
        }

        @Override
        protected void findViews(ItemHolder holder, View root) {

        }

        @Override
        protected void updateView(ItemHolder holder, View root) {

        }

        @Override
        public Class<?> getItemClass() {
            return SettingsItem.ItemHolder.class;
        }

        @Override
        public View getView(Context context, View convertView, ViewGroup parent) {
            FrameLayout rl = new FrameLayout(context);
            View spaceView = new View(context);
            spaceView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    height));
            rl.addView(spaceView);
            return rl;
        }
    }
}
