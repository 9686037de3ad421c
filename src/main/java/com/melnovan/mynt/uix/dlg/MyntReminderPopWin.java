/*
 * A MyntPopWin preset with the reminder icon and the localized reminder title, on which further
 * setters can be chained.
 */
package com.melnovan.mynt.uix.dlg;

import com.melnovan.mynt.R;
import com.melnovan.mynt.uix.base.BaseActivity;

public class MyntReminderPopWin extends MyntPopWin {

    public MyntReminderPopWin(BaseActivity activity) {
        super(activity);
        setIcon(R.drawable.dialog_reminder_60dp);
        setTitle(R.string.REMINDER);
    }

}
