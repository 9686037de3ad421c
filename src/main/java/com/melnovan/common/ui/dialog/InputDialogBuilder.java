/*
 * Builds an AlertDialog whose only content is one EditText inside a padded LinearLayout, created
 * once per builder. Each button setter wraps the caller's three-argument listener in a standard
 * dialog click listener that also passes that EditText, so a handler can read the input directly.
 * The resource-id overloads resolve the string and delegate to the CharSequence versions, and
 * every setter returns this for chaining.
 */
package com.melnovan.common.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melnovan.common.util.DensityUtils;

public class InputDialogBuilder extends AlertDialog.Builder {

    /**
     * The same instance is handed to every listener installed through this builder.
     */
    private EditText mEditText;

    public InputDialogBuilder(@NonNull Context context) {
        // Theme id 0 lets AlertDialog.Builder use the context's default alert dialog theme.
        this(context, 0);
    }

    /**
     * This constructor builds the EditText and installs it as the dialog view.
     */
    public InputDialogBuilder(@NonNull Context context, int themeResId) {
        super(context, themeResId);

        LinearLayout rootView = new LinearLayout(getContext());
        rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The result of DensityUtils.dpToPx for 20 becomes the margin on all four sides of the
        // EditText.
        int padding = DensityUtils.dpToPx(getContext(), 20);
        mEditText = new EditText(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                .MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(padding, padding, padding, padding);
        rootView.addView(mEditText, lp);

        setView(rootView);
    }

    public InputDialogBuilder setPositiveButton(@StringRes int textId, final InputDialogBuilder.OnClickListener listener) {
        return setPositiveButton(getContext().getResources().getString(textId), listener);
    }

    public InputDialogBuilder setPositiveButton(CharSequence text, final InputDialogBuilder.OnClickListener listener) {
        // The lambda captures mEditText, so the handler always gets the field shown in this
        // dialog's view.
        super.setPositiveButton(text, (dialog, which) -> listener.onClick(dialog, which, mEditText));
        return this;
    }

    public InputDialogBuilder setNegativeButton(@StringRes int textId,
                                                final InputDialogBuilder.OnClickListener listener) {
        return setNegativeButton(getContext().getResources().getString(textId), listener);
    }

    public InputDialogBuilder setNegativeButton(CharSequence text,
                                                final InputDialogBuilder.OnClickListener listener) {
        super.setNegativeButton(text, (dialog, which) -> listener.onClick(dialog, which, mEditText));
        return this;
    }

    /**
     * Unlike DialogInterface.OnClickListener, this also receives the dialog's EditText so the
     * handler can read or change the input.
     */
    public interface OnClickListener {
        void onClick(DialogInterface dialog, int which, EditText editText);
    }
}
