/*
 * Shows a custom toast from an inflated oval layout holding an optional icon, title and tip,
 * centred vertically on the screen. The simpler helpers resolve a string resource or pass the text
 * straight through.
 */
package com.melnovan.mynt.notice;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnovan.mynt.R;
import com.melnovan.mynt.manager.LanguageManager;

public class OvalToast {

    public static final int NO_ICON = 0;
    public static final int DURATION_LONG = Toast.LENGTH_LONG;

    public static void showToastById(Context context, int titleId, int duration) {
        OvalToast.showToast(context, LanguageManager.getString(titleId), duration);
    }

    public static void showToast(Context context, String title, int duration) {
        // The given text goes into the tip view, and the title view is hidden because title is
        // passed as null.
        showToastWithIcon(context, NO_ICON, null, title, duration);
    }

    public static void showToastWithIcon(Context context, int iconId, String title, String tip, int duration) {
        View layout = LayoutInflater.from(context).inflate(R.layout.toast_oval, null);

        ImageView ivIcon = (ImageView) layout.findViewById(R.id.toast_icon);
        // An icon id of 0 hides the icon view; any other id is set as its background.
        if (iconId == NO_ICON) {
            ivIcon.setVisibility(View.GONE);
        } else {
            ivIcon.setBackgroundResource(iconId);
        }

        TextView tvTitle = (TextView) layout.findViewById(R.id.toast_title);
        // TextUtils.isEmpty treats null and empty strings alike, so either one hides that row.
        if (TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(title);
        }

        TextView tvTip = (TextView) layout.findViewById(R.id.toast_tip);
        if (TextUtils.isEmpty(tip)) {
            tvTip.setVisibility(View.GONE);
        } else {
            tvTip.setText(tip);
        }

        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }
}
