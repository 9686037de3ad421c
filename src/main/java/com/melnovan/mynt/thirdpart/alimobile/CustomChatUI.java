/*
 * Restyles the chat page: message bubbles and the default avatar come from app drawables, the
 * title bar is rebuilt as a frame with a close button and a centred title, and the input row is
 * rebuilt. adjustCustomInputViewPlugins keeps only the library plugin with ID 3 and adds its own
 * text field and send button, placed at indexes 0, 1 and 2. The field and the button share state
 * through a text watcher that enables sending only when there is text. Each send first calls
 * AliTrackHelper.initTrack and then sends the message.
 */
package com.melnovan.mynt.thirdpart.alimobile;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.mobileim.aop.Pointcut;
import com.alibaba.mobileim.aop.custom.IMChattingPageUI;
import com.alibaba.mobileim.aop.model.YWInputViewPlugin;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageChannel;
import com.melnovan.mynt.R;
import com.melnovan.mynt.manager.LanguageManager;

import java.util.ArrayList;
import java.util.List;

public class CustomChatUI extends IMChattingPageUI {
    public CustomChatUI(Pointcut pointcut) {
        super(pointcut);
    }

    @Override
    public int getMsgBackgroundResId(YWConversation ywConversation, YWMessage ywMessage, boolean self) {
        // self picks the right-side bubble for the user's own messages and the left-side bubble
        // for everyone else's.
        return self ? R.drawable.mq_bg_msg_right : R.drawable.mq_bg_msg_left;
    }

    @Override
    public int getDefaultHeadImageResId() {
        return R.drawable.pub_ico_single_120;
    }

    @Override
    public View getCustomTitleView(Fragment fragment, Context context, LayoutInflater layoutInflater, YWConversation ywConversation) {
        FrameLayout bar = new FrameLayout(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        bar.setLayoutParams(params);
        bar.setBackgroundResource(R.drawable.app_title_bar);

        ImageButton back = new ImageButton(context);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        back.setLayoutParams(flp);
        // The 40dp right padding widens the tappable area to the right of the icon.
        back.setPadding(dp2px(context, 10), 0, dp2px(context, 40), 0);
        back.setImageResource(R.drawable.setting_add_safezone_close_25x25dp);
        back.setBackgroundResource(R.color.transparent);
        bar.addView(back);

        TextView title = new TextView(context);
        title.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        title.setPadding(0, dp2px(context, 15), 0, dp2px(context, 15));
        title.setText(LanguageManager.getString(R.string.QA_TITLE));
        title.setTextSize(18f);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(context.getResources().getColor(R.color.white));
        bar.addView(title);

        // The close button finishes the activity that hosts the chat fragment.
        back.setOnClickListener(v -> fragment.getActivity().finish());
        return bar;
    }

    @Override
    public int getExpandViewCheckedBgResId() {
        return R.drawable.q_a_photo_btn_down_40dp;
    }

    @Override
    public int getExpandViewUnCheckedBgResId() {
        return R.drawable.q_a_photo_btn_40dp;
    }

    @Override
    public boolean needHideVoiceView() {
        return true;
    }

    @Override
    public List<YWInputViewPlugin> adjustCustomInputViewPlugins(Fragment fragment, YWConversation conversation, List<YWInputViewPlugin> inputViewPlugins) {
        List<YWInputViewPlugin> plugins = new ArrayList<>();
        Context context = fragment.getContext();
        final int padding = dp2px(context, 5);
        ImageButton extBtn = new ImageButton(context);
        ImageButton sendBtn = new ImageButton(context);
        EditText input = new EditText(context);
        // Only the plugin with ID 3 is carried over, at index 0; every other default plugin is
        // dropped.
        for (YWInputViewPlugin plugin : inputViewPlugins) {
            if (plugin.getId() == 3) {
                plugin.setIndex(0);
                plugins.add(plugin);
            }
        }

        // Width 0 with weight 1 lets the field stretch over the width the other items leave, at a
        // fixed 36dp height.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0,
                dp2px(context, 36), 1);
        llp.gravity = Gravity.CENTER_VERTICAL;
        input.setLayoutParams(llp);
        input.setPadding(padding, padding, padding, padding);
        input.setHint(R.string.QA_PLACEHOLDER);
        input.setBackgroundResource(0);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty text disables the button and shows the normal image, and any text enables
                // it with the pressed image. Clearing the field after a send runs this branch
                // again, which disables the button.
                if (TextUtils.isEmpty(editable.toString())) {
                    sendBtn.setEnabled(false);
                    sendBtn.setImageResource(R.drawable.q_a_send_btn_58x36dp);
                } else {
                    sendBtn.setEnabled(true);
                    sendBtn.setImageResource(R.drawable.q_a_send_btn_down_58x36dp);
                }
            }
        });
        // 5 and 6 are the IDs given to the new field and button plugins; setIndex places them
        // after the kept plugin.
        YWInputViewPlugin inputViewPlugin = new YWInputViewPlugin(input, 5);
        inputViewPlugin.setIndex(1);
        plugins.add(inputViewPlugin);

        llp = new LinearLayout.LayoutParams(dp2px(context, 58), dp2px(context, 36));
        llp.gravity = Gravity.CENTER_VERTICAL;
        sendBtn.setLayoutParams(llp);
        sendBtn.setPadding(padding, padding, padding, padding);
        sendBtn.setScaleType(ImageView.ScaleType.FIT_XY);
        sendBtn.setImageResource(R.drawable.q_a_send_btn_58x36dp);
        sendBtn.setBackgroundResource(R.color.transparent);
        // Starts disabled because the field starts empty and the watcher runs only on later text
        // changes.
        sendBtn.setEnabled(false);
        sendBtn.setOnClickListener(v -> {
            // Tracking setup runs on each send until it reports success once; the text is then
            // sent with 10000L and a null callback.
            AliTrackHelper.initTrack();
            String content = input.getText().toString();
            conversation.getMessageSender().sendMessage(YWMessageChannel.createTextMessage(content),
                    10000L, null);
            input.setText("");
        });
        YWInputViewPlugin sendBtnPlugin = new YWInputViewPlugin(sendBtn, 6);
        sendBtnPlugin.setIndex(2);
        plugins.add(sendBtnPlugin);

        return plugins;
    }

    /**
     * Converts dp to pixels with the screen density and truncates the result: at density 1.5, 5dp
     * gives 7.5, which becomes 7.
     */
    private int dp2px(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
