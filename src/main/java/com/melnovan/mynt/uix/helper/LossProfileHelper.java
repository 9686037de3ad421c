/*
 * Shows three loss-profile rows, each made of a label, a value text and a circular button, and
 * passes button taps on to a listener together with the row's position. The constructor collects
 * the rows through createItems, tags each button with its list position and registers itself as
 * the click handler; onClick reads that tag back. bindProfileMode fills each row's value text by
 * reading one scenario getter and mapping it through a LossSettings label lookup, then gives every
 * button the same state. List order must match the INDEX constants, because bindProfileMode
 * switches on list position.
 */
package com.melnovan.mynt.uix.helper;

import android.support.annotation.StringRes;
import android.view.View;
import android.widget.TextView;

import com.melnovan.mynt.LossSettings;
import com.melnovan.mynt.R;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.uix.view.widget.CircleImageButton;

import java.util.ArrayList;
import java.util.List;

public class LossProfileHelper implements View.OnClickListener {

    /**
     * These values are list positions in the order createItems adds rows, button tags, and the
     * index handed to the listener.
     */
    public static final int INDEX_PHONE_ALARM   = 0;
    public static final int INDEX_MYNT_ALARM    = 1;
    public static final int INDEX_SENSITIVITY   = 2;

    public interface OnLossButtonClickListener {
        public void onLossButtonClick(View btn, int index);
    }

    /**
     * state keeps the raw value last read from the scenario for this row; valueView shows its
     * translated label.
     */
    public static class LossItem {
        TextView valueView;
        CircleImageButton button;
        int state;
    }

    /**
     * The tip view may be missing from the layout, so setTipText checks for null before writing to
     * it.
     */
    private TextView tipView;
    /**
     * Protected so a subclass can build its own rows by overriding createItems, which the
     * constructor calls.
     */
    protected List<LossItem> items;
    private OnLossButtonClickListener listener;

    public LossProfileHelper(View root) {
        tipView = (TextView) root.findViewById(R.id.tv_tip);

        items = createItems(root);

        for (int i = 0; i < items.size(); i++) {
            LossItem item = items.get(i);
            // The position is stored as the tag so onClick can recover the index directly; for
            // example, the second button gets tag 1, which is INDEX_MYNT_ALARM.
            item.button.setTag(i);
            item.button.setOnClickListener(this);
        }
    }

    public void setListener(OnLossButtonClickListener listener) {
        this.listener = listener;
    }

    public void setTipText(@StringRes int tipTextRes) {
        if (tipView != null) {
            tipView.setText(LanguageManager.getString(tipTextRes));
        }
    }

    /**
     * Mode 0 never changes any icon.
     */
    public void bindProfile(LossSettings.LossScenario scenario, int state) {
        bindProfileMode(scenario, state, 0);
    }

    public void bindProfileMode(LossSettings.LossScenario scenario, int state, int mode) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            LossItem item = items.get(i);
            // Only positions 0 to 2 get a value text; any extra row a subclass adds only has its
            // button state set.
            switch (i) {
                case INDEX_PHONE_ALARM:
                    item.state = scenario.getPrimaryColor();
                    int colorId = LossSettings.getAlarmTypeLabelRes(item.state);
                    item.valueView.setText(LanguageManager.getString(colorId));
                    break;
                case INDEX_MYNT_ALARM:
                    // Only mode 2 swaps the normal-state icon; other modes leave whatever icon the
                    // button already shows.
                    if (mode == 2) {
                        // 模式为 2 时，把 normal 状态的图标换成 es 图标。
                        item.button.setNormalSrcResId(R.drawable.ic_loss_profile_device_alarm_es_normal_60dp);
                    }
                    item.state = scenario.getSecondaryColor();
                    int durationId = LossSettings.getAlarmDurationLabelRes(item.state);
                    item.valueView.setText(LanguageManager.getString(durationId));
                    break;
                case INDEX_SENSITIVITY:
                    item.state = scenario.getAccentColor();
                    int sensorId = LossSettings.getSensitivityLabelRes(item.state);
                    item.valueView.setText(LanguageManager.getString(sensorId));
                    break;
            }
            // Every row's button gets the same state, whatever value the row shows.
            item.button.setState(state);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Unboxes the Integer tag set in the constructor; with no listener, taps are ignored.
            int index = (int) v.getTag();
            listener.onLossButtonClick(v, index);
        }
    }

    /**
     * The order of the add calls below fixes each row's index.
     */
    protected List<LossItem> createItems(View root) {
        List<LossItem> items = new ArrayList<>();

        TextView tip = (TextView) root.findViewById(R.id.tv_phone_alarm);
        tip.setText(LanguageManager.getString(R.string.PHONE_ALARM_TYPE));
        LossItem phoneAlarm = new LossItem();
        phoneAlarm.button = (CircleImageButton) root.findViewById(R.id.btn_phone_alarm);
        phoneAlarm.valueView = (TextView) root.findViewById(R.id.tv_phone_alarm_value);

        tip = (TextView) root.findViewById(R.id.tv_mynt_alarm);
        tip.setText(LanguageManager.getString(R.string.MYNT_ALARM_TYPE));
        LossItem myntAlarm = new LossItem();
        myntAlarm.button = (CircleImageButton) root.findViewById(R.id.btn_mynt_alarm);
        myntAlarm.valueView = (TextView) root.findViewById(R.id.tv_mynt_alarm_value);

        tip = (TextView) root.findViewById(R.id.tv_sensibility);
        tip.setText(LanguageManager.getString(R.string.SENSITIVITY));
        LossItem sensibility = new LossItem();
        sensibility.button = (CircleImageButton) root.findViewById(R.id.btn_sensibility);
        sensibility.valueView = (TextView) root.findViewById(R.id.tv_sensibility_value);

        items.add(phoneAlarm);
        items.add(myntAlarm);
        items.add(sensibility);

        return items;
    }
}
