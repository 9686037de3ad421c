/*
 * Records device battery readings, estimates a displayed battery level from the stored history,
 * schedules device checks and uploads unsent readings to the cloud. Readings go through
 * BatteryDao, whose timestamps here are Unix seconds. estimateBattery starts from the registry
 * value, lets chooseBatteryLevel replace it with a level backed by repeated readings, then snaps
 * it to a coarse step in roundBatteryLevel. uploadPendingBattery marks readings as uploaded only
 * after the cloud accepts them.
 */
package com.melnovan.mynt.presenter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.melnovan.mynt.cloud.api.DeviceApi;
import com.melnovan.mynt.cloud.api.bean.NamedId;
import com.melnovan.mynt.manager.DeviceRegistry;
import com.melnovan.mynt.model.DeviceStatus;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.persistence.db.dao.BatteryDao;
import com.melnovan.mynt.task.DeviceWaitTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;

public class BatteryPresenter extends BasePresenter {

    private static final String TAG = BatteryPresenter.class.getSimpleName();

    private static final int DEFAULT_BATTERY = 100;
    /**
     * Readings more than this many points below the current value are ignored when picking a
     * level.
     */
    private static final int BATTERY_TOLERANCE = 30;

    private BatteryDao batteryDao = new BatteryDao();

    public BatteryPresenter(Context context) {
        super(context);
    }

    /**
     * Empty serial numbers are ignored; otherwise the reading is stored with the current time and
     * a BATTERY_UPLOAD broadcast is sent.
     */
    public void uploadBattery(String sn, int value) {
        if (!TextUtils.isEmpty(sn)) {
            batteryDao.recordNow(sn, value);
            Intent bi = new Intent("com.melnovan.mynt.action.BATTERY_UPLOAD");
            getContext().sendBroadcast(bi);
        }
    }

    public int estimateBattery(String sn) {
        long now = System.currentTimeMillis() / 1000;
        // The window reaches 60 * 4000 = 240,000 seconds, about 66.7 hours, back from now.
        List<DeviceStatus> records = batteryDao.findRange(sn, now - 60 * 4000, now);
        DeviceState deviceState = DeviceRegistry.getInstance().getDevice(sn);
        // A device missing from the registry starts at DEFAULT_BATTERY, 100.
        int balance = deviceState == null ? DEFAULT_BATTERY : deviceState.getBattery();
        balance = chooseBatteryLevel(balance, records, now);
        balance = roundBatteryLevel(balance);

        // The rounded value is passed to DeviceDataPresenter.updateBattery before being returned.
        new DeviceDataPresenter(getContext()).updateBattery(sn, balance);
        return balance;
    }

    public void scheduleBatteryCheck(String sn) {
        DeviceStatus deviceStatus = batteryDao.findLatest(sn);

        boolean isSyncImmediately;
        if (deviceStatus == null) {
            isSyncImmediately = false;
        } else {
            long now = System.currentTimeMillis() / 1000;
            // A reading at most 50 * 60 = 3000 seconds old gives one attempt; an older reading, or
            // none at all, gives three.
            isSyncImmediately = (now - deviceStatus.getUpdateTime()) <= 50 * 60;
        }

        int attempts;
        if (isSyncImmediately) {
            attempts = 1;
        } else {
            attempts = 3;
        }

        DeviceWaitTask task = new DeviceWaitTask(sn, attempts);
        task.start();
    }

    /**
     * Uploads the pending battery level records.
     */
    public synchronized void uploadPendingBattery() {
        final List<DeviceStatus> pending = batteryDao.findUnuploaded();

        // Nothing pending means no cloud call is made.
        if (pending == null || pending.isEmpty()) {
            return;
        }

        Context context = getContext();
        DeviceApi cloudApi = new DeviceApi(context);
        Observer observer = new Observer<NamedId>() {

            @Override
            public void onNext(NamedId result) {
                // All pending records are marked uploaded only when the response id is 0; any
                // other id leaves them unuploaded, so the next call sends them again.
                if (result.id == 0) {
                    for (DeviceStatus record : pending) {
                        long timestamp = record.getUpdateTime();
                        batteryDao.setUploaded(record.getSn(), timestamp, true);
                    }
                }
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                handleError(e);
            }
        };

        cloudApi
                .uploadBatteries(pending)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);

    }

    /**
     * Returns balance unchanged when there are fewer than five readings.
     */
    private int chooseBatteryLevel(int balance, List<DeviceStatus> records, long now) {
        if (records.size() < 5) {
            return balance;
        }

        // Readings of the last 30 minutes that include both 0 and 80+ give 10
        long anchor = now - (30 * 60);
        int zeroCount = 0;
        int nearFullCount = 0;
        for (DeviceStatus record : records) {
            // Ignore old records
            if (record.getUpdateTime() < anchor) {
                continue;
            }

            int batteryLevel = record.getBattery();
            if (batteryLevel == 0) {
                zeroCount++;
            } else if (batteryLevel >= 80) {
                nearFullCount++;
            }
        }

        if (zeroCount >= 2 && nearFullCount >= 2) {
            balance = 10;
            return balance;
        }

        // Keep records at most the tolerance below the current value

        List<DeviceStatus> valid = new ArrayList<>();

        for (DeviceStatus deviceStatus : records) {
            int battery = deviceStatus.getBattery();
            // Negative readings are skipped entirely.
            if (battery >= 0) {
                // Readings above the current value give a negative difference and are always kept;
                // for balance 90, a reading of 60 (difference 30) stays and 59 is dropped.
                int abs = balance - battery;
                if (abs > BATTERY_TOLERANCE && abs > 0) {
                    continue;
                }
                valid.add(deviceStatus);
            }
        }

        // Nothing close enough: keep the current value
        if (valid.size() == 0) {
            return balance;
        }

        // Count occurrences of each battery level
        Map<Integer, Integer> map = new HashMap<>();
        for (DeviceStatus record : valid) {
            int battery = record.getBattery();
            if (map.containsKey(battery)) {
                map.put(battery, map.get(battery) + 1);
            } else {
                map.put(battery, 1);
            }
        }

        // Select battery levels with more than 1 occurrence
        List<Integer> dup = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
            // Only levels seen at least twice count; if none repeat, balance stays as it was.
            if (entry.getValue() > 1) {
                dup.add(entry.getKey());
            }
        }

        // Take the highest repeated level
        if (dup.size() != 0) {
            // Starting from the first entry and taking the maximum makes the result independent of
            // HashMap order. Example: balance 90 with readings 85, 85, 60, 60, 40 drops 40, finds
            // 85 and 60 repeated, and returns 85, which roundBatteryLevel turns into 90.
            int idx = 0;
            balance = dup.get(idx);
            for (Integer b : dup) {
                if (b > balance) {
                    balance = b;
                }
            }
        }

        return balance;
    }

    /**
     * Values 92 to 100 become 100; lower values map in bands of eight or nine, such as 83 to 91
     * becoming 90 and 43 to 50 becoming 40, and anything under 19 becomes 5. Example: 51 gives 50
     * but 50 gives 40.
     */
    private int roundBatteryLevel(int balance) {
        if (balance > 100 || balance < 92) {
            if (balance <= 91 && balance >= 83) {
                balance = 90;
            } else if (balance <= 82 && balance >= 75) {
                balance = 80;
            } else if (balance <= 74 && balance >= 67) {
                balance = 70;
            } else if (balance <= 66 && balance >= 59) {
                balance = 60;
            } else if (balance <= 58 && balance >= 51) {
                balance = 50;
            } else if (balance <= 50 && balance >= 43) {
                balance = 40;
            } else if (balance <= 42 && balance >= 35) {
                balance = 30;
            } else if (balance <= 34 && balance >= 27) {
                balance = 20;
            } else if (balance <= 26 && balance >= 19) {
                balance = 10;
            } else {
                balance = 5;
            }
        } else {
            balance = 100;
        }

        return balance;
    }
}
