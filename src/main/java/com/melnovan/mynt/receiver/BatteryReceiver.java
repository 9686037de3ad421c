/*
 * Stores a batch of battery readings for one device and then asks the battery presenter for a
 * fresh estimate for that device. A separate upload action instead has the presenter upload
 * pending battery readings.
 */
package com.melnovan.mynt.receiver;

import android.content.Context;
import android.content.Intent;

import com.melnovan.mynt.persistence.db.dao.BatteryDao;
import com.melnovan.mynt.presenter.BatteryPresenter;

public class BatteryReceiver extends BaseReceiver {

    private static final String TAG = BatteryReceiver.class.getSimpleName();

    public static final String EXTRA_SN = "sn";
    public static final String EXTRA_BATTERIES = "batteries";

    /**
     * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000, the spacing assumed between successive
     * readings in the array.
     */
    private static final int INTERVAL_MS = 10 * 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.melnovan.mynt.action.HISTORY_BATTERY")) {
            BatteryDao dao = new BatteryDao();

            String sn = intent.getStringExtra(EXTRA_SN);
            long now = System.currentTimeMillis();
            int[] batteries = intent.getIntArrayExtra(EXTRA_BATTERIES);

            // newest value first, each older one ten minutes earlier
            int length = batteries.length;
            for (int i = 0; i < length; i++) {
                // Example: three readings received at time T are stored at T, T - 600000 and T -
                // 1200000.
                dao.recordAt(sn, batteries[i], now);
                now -= INTERVAL_MS;
            }

            BatteryPresenter presenter = new BatteryPresenter(context);
            // The estimate runs only after every reading of the batch has been recorded.
            presenter.estimateBattery(sn);
        } else if (intent.getAction().equals(ACTION_MYNT_BATTERY_UPLOAD)) {
            new BatteryPresenter(context).uploadPendingBattery();
        }
    }

}
