/*
 * Adds an update-frequency row to the loss-profile item list. createItems appends that row's value
 * text and button after the base items, and bindProfile fills it after the base items are bound.
 */
package com.melnovan.mynt.uix.helper;

import android.view.View;
import android.widget.TextView;

import com.melnovan.mynt.LossSettings;
import com.melnovan.mynt.R;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.uix.view.widget.CircleImageButton;

import java.util.List;

public class UpdateFrequencyHelper extends LossProfileHelper {

    /**
     * Position of the appended row in items; it matches only when the base list holds three items
     * before it.
     */
    public static final int UPDATE_FREQUENCY_INDEX = 3;

    public UpdateFrequencyHelper(View view) {
        super(view);
    }

    @Override
    protected List<LossItem> createItems(View view) {
        List<LossItem> items = super.createItems(view);

        TextView textFrequency = (TextView) view.findViewById(R.id.tv_update_frequency);
        textFrequency.setText(LanguageManager.getString(R.string.GPS_MYNT_FREQUENCY));
        LossItem item = new LossItem();
        item.valueView = (TextView) view.findViewById(R.id.tv_update_frequency_value);
        item.button = (CircleImageButton) view.findViewById(R.id.btn_update_frequency);
        items.add(item);

        return items;
    }

    @Override
    public void bindProfile(LossSettings.LossScenario profile, int state) {
        super.bindProfile(profile, state);

        LossItem item = items.get(UPDATE_FREQUENCY_INDEX);
        // The row's state comes from the profile's highlight colour value and picks the frequency
        // label; the button takes the state passed in.
        item.state = profile.getHighlightColor();
        item.valueView.setText(LanguageManager.getString(LossSettings.getFrequencyLabelRes(item.state)));
        item.button.setState(state);
    }
}
