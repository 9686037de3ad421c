/*
 * Text field that completes email addresses from a list of domain suffixes. performFiltering
 * reduces the text to its part from the first '@', or to '@' alone for a plain name, and the
 * ArrayAdapter filter keeps suffixes that start with it. The adapter shows each suffix after the
 * typed name, and replaceText writes the name plus the chosen suffix back.
 */
package com.melnovan.common.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.melnovan.common.ui.R;

public class EmailAutoCompleteTextView extends AutoCompleteTextView {

    /**
     * Every entry starts with '@', so the '@'-led filter text can match it.
     */
    private String[] mEmailSuffixes = new String[] {
            "@qq.com", "@163.com","@126.com", "@gmail.com", "@sina.com", "@sohu.com",
            "@aliyun.com", "@foxmail.com", "@hotmail.com", "@139.com","@yeah.net", "@vip.qq.com", "@vip.sina.com" };

    private Drawable mItemBackground = null;

    public EmailAutoCompleteTextView(Context context) {
        super(context);

        init(context);
    }

    public EmailAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initFromAttributes(attrs, 0);

        init(context);
    }

    public EmailAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initFromAttributes(attrs, defStyleAttr);

        init(context);
    }

    private void initFromAttributes(AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                R.styleable.EmailAutoCompleteTextView, defStyleAttr, 0);
        mItemBackground = typedArray.getDrawable(
                R.styleable.EmailAutoCompleteTextView_emailItemBackground);
        typedArray.recycle();
    }

    private void init(Context context) {
        setAdapter(new EmailAutoCompleteAdapter(context, R.layout.email_auto_complete_textview,
                mEmailSuffixes));
        // A threshold of 1 lets a single character start filtering.
        setThreshold(1);

        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focused) {
                if (focused) {
                    String userInput = getText().toString();
                    // Focus regained on non-empty text reruns filtering so the list can reappear.
                    if (!"".equals(userInput)) {
                        performFiltering(userInput, 0);
                    }
                }
            }
        });
    }

    public void setEmailSuffixes(String[] suffixes) {
        if (suffixes != null && suffixes.length > 0) {
            mEmailSuffixes = suffixes;
            // init installs a new adapter over the new array; a null or empty array is ignored and
            // the old list stays.
            init(getContext());
        }
    }

    @Override
    protected void replaceText(CharSequence text) {
        String full = getText().toString();
        int pos = full.indexOf("@");
        String userInput = full;

        if (pos != -1) {
            userInput = full.substring(0, pos);
        }

        super.replaceText(userInput + text);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        String full = text.toString();
        int pos = full.indexOf("@");
        if (pos == -1) {
            // A name of only letters, digits and underscores filters with '@', which matches all
            // default suffixes; other text, including an empty string, hides the list.
            if (full.matches("^[a-zA-Z0-9_]+$")) {
                super.performFiltering("@", keyCode); // show email suffix dropdown list
            } else {
                dismissDropDown();
            }
        } else {
            // For 'ann@gm' the filter text is '@gm', which matches '@gmail.com'.
            String prefix = full.substring(pos);
            super.performFiltering(prefix, keyCode);
        }
    }

    private class EmailAutoCompleteAdapter extends ArrayAdapter<String> {

        private int mResource;

        public EmailAutoCompleteAdapter(Context context, int resource, String[] emailSuffixes) {
            super(context, resource, emailSuffixes);
            mResource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(mResource, null);
                if (mItemBackground != null) {
                    // Only newly inflated rows get the background, and each gets its own Drawable
                    // instance from the shared constant state.
                    convertView.setBackgroundDrawable(mItemBackground.getConstantState()
                            .newDrawable());
                }
            }

            // The row layout must contain a TextView with id text.
            TextView textView = (TextView) convertView.findViewById(R.id.text);
            String full = EmailAutoCompleteTextView.this.getText().toString();
            int pos = full.indexOf("@");
            String userInput = full;

            if (pos != -1) {
                userInput = full.substring(0, pos);
            }

            textView.setText(userInput + getItem(position));

            return convertView;
        }
    }
}
