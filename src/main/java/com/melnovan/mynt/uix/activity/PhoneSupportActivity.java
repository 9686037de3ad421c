/*
 * Shows a help screen: a full-screen ListView whose adapter holds one styled description row
 * followed by six expandable rows, each pairing a logo with styled instructions. The nested
 * adapter builds every SpannableString in buildMsg before adding any item, because each item is
 * constructed with a reference to one of those fields. PhoneLogoItem looks up its views once in
 * initHolder and fills them in updateView. DescriptionItem shows its own styled text in place of
 * the empty label passed to its base class. The left action-bar button closes the screen.
 */
package com.melnovan.mynt.uix.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnovan.common.util.DensityUtils;
import com.melnovan.mynt.R;
import com.melnovan.mynt.uix.adapter.SettingsAdapter;
import com.melnovan.mynt.uix.adapter.settings.SettingsItem;
import com.melnovan.mynt.uix.base.ActionBarActivity;

public class PhoneSupportActivity extends ActionBarActivity {

    private ListView mLvContent;

    private SupportAdapter mSupportAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list is built in code rather than from a layout, so its background and match-parent
        // size are set here before it becomes the content view.
        mLvContent = new ListView(this);
        mLvContent.setBackgroundResource(R.color.app_ui_bg);
        mLvContent.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The adapter's items are all added in its constructor, so the list is complete as soon as
        // it is attached.
        mSupportAdapter = new SupportAdapter(this);
        mLvContent.setAdapter(mSupportAdapter);
        setContentView(mLvContent);
    }

    @Override
    public void onActionBarCreated(View v, Bundle savedInstanceState) {
        super.onActionBarCreated(v, savedInstanceState);
        // Swaps the default left icon for a close icon; the click handler below finishes the
        // activity.
        mBtnLeft.setImageResource(R.drawable.setting_add_safezone_close_25x25dp);
        mTextTitle.setText(findString(R.string.HELP));
    }

    @Override
    protected void onActionBarBtnLeftClick(View v) {
        super.onActionBarBtnLeftClick(v);
        finish();
    }

    /**
     * Inner (non-static) so that buildMsg can read mContext through the enclosing adapter and
     * resolve the highlight colour from resources.
     */
    private class SupportAdapter extends SettingsAdapter {

        /**
         * The values 1 to 7 are distinct and are passed as each item's which argument, so every
         * row gets its own value.
         */
        public static final int WHICH_SUPPORT_HUAWEI = 1;
        public static final int WHICH_SUPPORT_MEIZU = 2;
        public static final int WHICH_SUPPORT_OPPO = 3;
        public static final int WHICH_SUPPORT_SAMSUNG = 4;
        public static final int WHICH_SUPPORT_VIVO = 5;
        public static final int WHICH_SUPPORT_XIAOMI = 6;
        public static final int WHICH_TITLE = 7;

        /**
         * Built once per adapter and shared by reference with the item that displays it.
         */
        private SpannableString mDescription;

        private SpannableString mSupportMsgHuawei;
        private SpannableString mSupportMsgMeizu;
        private SpannableString mSupportMsgOppo;
        private SpannableString mSupportMsgSamsung;
        private SpannableString mSupportMsgVivo;
        private SpannableString mSupportMsgXiaomi;

        public SupportAdapter(Context context) {
            super(context);
            // Must run before the addItem calls, otherwise each item would be given a field that
            // is still null and its updateView would skip setting the text.
            buildMsg();
            // The description row goes first, so it sits above the six logo rows.
            addItem(new DescriptionItem(WHICH_TITLE, mDescription));
            addItem(new PhoneLogoItem(R.drawable.ic_phone_logo_huawei, mSupportMsgHuawei, WHICH_SUPPORT_HUAWEI));
            addItem(new PhoneLogoItem(R.drawable.ic_phone_logo_meizu, mSupportMsgMeizu, WHICH_SUPPORT_MEIZU));
            addItem(new PhoneLogoItem(R.drawable.ic_phone_logo_oppo, mSupportMsgOppo, WHICH_SUPPORT_OPPO));
            addItem(new PhoneLogoItem(R.drawable.ic_phone_logo_samsung, mSupportMsgSamsung, WHICH_SUPPORT_SAMSUNG));
            addItem(new PhoneLogoItem(R.drawable.ic_phone_logo_vivo, mSupportMsgVivo, WHICH_SUPPORT_VIVO));
            addItem(new PhoneLogoItem(R.drawable.ic_phone_logo_xiaomi, mSupportMsgXiaomi, WHICH_SUPPORT_XIAOMI));

            // Called once after all seven items are added, rather than after each addItem.
            notifyItemsChanged();
        }

        private void buildMsg() {
            mDescription = new SpannableString("小觅连接状态不稳定？\n\n小觅时常就在身边但是有错误提示音。可能是在安卓手机锁屏时，小觅程序被关闭所致。建议进入安卓手机设置页面，进行设置。\n\n允许小觅自动启动及在后台持续运行，可以确保小觅的正常运行。");
            // The three spans cover characters 0 to 10, the opening question line up to and
            // including its question mark, making it bold, 1.5 times larger and opaque black; the
            // end index is exclusive.
            mDescription.setSpan(new StyleSpan(Typeface.BOLD), 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mDescription.setSpan(new RelativeSizeSpan(1.5f), 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mDescription.setSpan(new ForegroundColorSpan(0xFF000000), 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // One colour, read from resources, is shared by the separator highlights in all six
            // messages.
            int color = mContext.getResources().getColor(R.color.setting_title_color);

            mSupportMsgHuawei = new SpannableString("【设置】-【通知和状态栏】-【通知管理】-【小觅】-【不勾选】\n\n     -或-\n\n 【设置】-【通知和状态栏】-【通知管理】-【小觅】-【允许通知】-【勾选】");
            // Start and end are hard-coded character indices: here, 38 to 41 land on the
            // three-character separator line that follows five spaces between the two alternative
            // paths. Editing any text before a span shifts its target, so the indices must be
            // recounted.
            mSupportMsgHuawei.setSpan(new ForegroundColorSpan(color), 38, 41, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            mSupportMsgMeizu = new SpannableString("【手机管家】-【省电模式】-【待机耗电管理】-【小觅】-【勾选】\n\n     -或-\n\n【设置】-【通知和状态栏】-【应用通知管理】-【小觅】-【允许通知】-【勾选】");
            mSupportMsgMeizu.setSpan(new ForegroundColorSpan(color), 39, 42, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            mSupportMsgOppo = new SpannableString("【设置】-【电池】-【耗电保护】-【小觅】-【后台冻结】-【不勾选】\n\n     -或-\n\n【设置】-【电池】-【耗电保护】-【小觅】-【检测到异常时自动优化】-【不勾选】\n\n     -或-\n\n【设置】-【通知与状态栏】-【通知管理】-【小觅】-【允许通知】-【勾选】");
            mSupportMsgOppo.setSpan(new ForegroundColorSpan(color), 41, 44, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // This message has three alternative paths and therefore two separator lines, each
            // with its own span.
            mSupportMsgOppo.setSpan(new ForegroundColorSpan(color), 93, 96, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            mSupportMsgSamsung = new SpannableString("【设置】-【通知】-【小觅】-【勾选】\n\n     -或-\n\n【智能管理器】-【应用程序管理】-【管理自动运行】-【小觅】-【勾选】");
            mSupportMsgSamsung.setSpan(new ForegroundColorSpan(color), 26, 29, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            mSupportMsgVivo = new SpannableString("【设置】-【电池】-【后台高耗电】-【小觅】-【勾选】\n\n     -或-\n\n【设置】-【状态栏与通知】-【小觅】-【允许通知】-【勾选】");
            mSupportMsgVivo.setSpan(new ForegroundColorSpan(color), 34, 37, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            mSupportMsgXiaomi = new SpannableString("【设置】-【通知和状态栏】-【通知管理】-【小觅】-【允许通知】-【勾选】\n\n     -或-\n\n【安全中心】-【授权管理】-【自启动管理】-【小觅】-【允许应用自启动】-【允许系统唤醒、允许被其他应用唤醒】");
            mSupportMsgXiaomi.setSpan(new ForegroundColorSpan(color), 44, 47, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Extends the base stretch holder with the logo, arrow and label views that initHolder looks
     * up.
     */
    public static class ImageTextHolder extends SettingsItem.StretchHolder {

        ImageView logoView;

        ImageView arrowView;

        TextView labelView;

    }

    /**
     * A row that shows a logo and expands to show a message. Its two layouts are passed to the
     * base constructor together with the which value.
     */
    public static class PhoneLogoItem extends SettingsItem.StretchItem<ImageTextHolder> {

        private int logoResId;

        private SpannableString message;

        public PhoneLogoItem(@DrawableRes int logoResId, SpannableString message, int which) {
            super(R.layout.item_setting_image, R.layout.item_setting_text, which);
            this.logoResId = logoResId;
            this.message = message;
        }

        @Override
        public Class<?> getItemClass() {
            return ImageTextHolder.class;
        }

        @Override
        protected ImageTextHolder createHolder() {
            return new ImageTextHolder();
        }

        /**
         * Runs when the holder's views are set up, so each findViewById lookup is cached on the
         * holder instead of repeated in updateView.
         */
        @Override
        protected void initHolder(ImageTextHolder textHolder) {
            Context context = textHolder.contentView.getContext();
            // Fixes the collapsed row at 47 dp high, converted to pixels for the current screen
            // density.
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(context, 47));
            textHolder.contentView.setLayoutParams(params);

            textHolder.logoView = (ImageView) textHolder.contentView.findViewById(R.id.iv_logo);

            textHolder.arrowView = (ImageView) textHolder.contentView.findViewById(R.id.iv_arrow);

            // Hands the panel and the arrow view to the base class's bindStretchListener.
            bindStretchListener(textHolder.panel, textHolder.arrowView);

            // The label is looked up inside stretchView, not contentView, so the message appears
            // in the stretch part of the row.
            textHolder.labelView = (TextView) textHolder.stretchView.findViewById(R.id.label);
        }

        @Override
        protected void updateView(SettingsItem.ItemHolder holder, View itemView) {
            ImageTextHolder textHolder = (ImageTextHolder) holder;
            Context context = itemView.getContext();

            // A logoResId of 0 means no logo, and the view keeps whatever image it already has.
            if (logoResId != 0) {
                textHolder.logoView.setImageResource(logoResId);
            }

            // An empty or null message leaves the label text unchanged.
            if (!TextUtils.isEmpty(message)) {
                textHolder.labelView.setText(message);
            }

            textHolder.stretchView.setBackgroundColor(0xFFFFFFFF);

            // divider line under the expanded text
            View divide = new View(context);
            divide.setBackgroundResource(R.color.device_divide);
            // The divider's height comes from a dimension resource in pixels, and its width
            // matches the parent.
            int size = context.getResources().getDimensionPixelSize(R.dimen.device_divide_height);
            ((RelativeLayout) textHolder.stretchView).addView(divide, ViewGroup.LayoutParams.MATCH_PARENT, size);

            // Plain black at 15 sp; spans inside the message, such as the separator colour, still
            // take precedence over this base colour.
            textHolder.labelView.setTextColor(0xFF000000);
            textHolder.labelView.setTextSize(15);
        }
    }

    /**
     * A text row whose label shows a SpannableString instead of the plain text given to the base
     * class.
     */
    public static class DescriptionItem extends SettingsItem.TextItem {

        private SpannableString text2;

        public DescriptionItem(int which, SpannableString text2) {
            // An empty string goes to the base item, and text2 takes its place when the views are
            // updated.
            super(which, "", false);
            this.text2 = text2;
        }

        @Override
        protected void updateViews(SettingsItem.TextHolder holder, View itemView) {
            int margin = DensityUtils.dp2px(itemView.getContext(), 15);
            // Assumes the label sits in a RelativeLayout; the margins of 15 dp above and below are
            // applied by setting the params back on the view.
            RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) holder.labelView.getLayoutParams();
            labelParams.topMargin = margin;
            labelParams.bottomMargin = margin;
            holder.labelView.setLayoutParams(labelParams);

            holder.labelView.setTextSize(18);

            // Without this check a null text2 would leave the label showing the base class's empty
            // text.
            if (!TextUtils.isEmpty(text2)) {
                holder.labelView.setText(text2);
            }
        }
    }
}
