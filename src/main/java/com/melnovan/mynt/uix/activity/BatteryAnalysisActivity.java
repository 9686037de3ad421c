/*
 * Estimates a device's battery level from its reported history. The user enters a serial number, a
 * base battery value and an end time. onRequestBattery parses these and fetches battery records
 * for a window ending at that time through DeviceApi on an IO thread. It then appends one result
 * line per emission on the main thread. The result comes from solutionC through analysisBattery;
 * solutionA and solutionB are other estimators, and all three use the base value as the reference
 * for discarding readings far below it.
 */
package com.melnovan.mynt.uix.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melnovan.mynt.R;
import com.melnovan.mynt.cloud.api.DeviceApi;
import com.melnovan.mynt.model.DeviceStatus;
import com.melnovan.mynt.uix.base.ActionBarActivity;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BatteryAnalysisActivity extends ActionBarActivity {

    /**
     * A reading more than 30 below the base value counts as a steep drop and is left out.
     */
    private static final int STEEP_DROP_RANGE = 30;

    @BindView(R.id.et_base_battery)
    EditText mETBaseBattery;
    @BindView(R.id.et_sn)
    EditText mETSn;
    @BindView(R.id.tv_result)
    TextView mTextResult;
    @BindView(R.id.et_end_time)
    EditText mETEndTime;

    DeviceApi mDeviceCloudApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_analysis);
        ButterKnife.bind(this);
        mDeviceCloudApi = new DeviceApi(this);
    }

    @Override
    public void onActionBarCreated(View headView, Bundle savedInstanceState) {
        super.onActionBarCreated(headView, savedInstanceState);
        mBtnLeft.setImageResource(R.drawable.ic_title_back);
        mTextTitle.setText("Battery Analysis");
    }

    @Override
    protected void onActionBarBtnLeftClick(View view) {
        super.onActionBarBtnLeftClick(view);
        finish();
    }

    /**
     * android.icu.text.SimpleDateFormat needs API 24, which the TargetApi annotation marks.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @OnClick(R.id.btn_request)
    public void onRequestBattery(View view) {

        // Hides the soft keyboard through the end-time field's window token before making the
        // request.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mETEndTime.getWindowToken(),0);

        final String sn = mETSn.getText().toString();

        // An empty serial number ends the request silently, with no message.
        if (TextUtils.isEmpty(sn))
            return;

        // Empty or non-numeric input throws NumberFormatException, which is caught here.
        final int baseBattery;
        try {
            baseBattery = Integer.parseInt(mETBaseBattery.getText().toString());
        } catch (NumberFormatException e) {
            showToast("Error when parsing base battery");
            return;
        }
        String timeText = mETEndTime.getText().toString();

        long startTime;
        long endTime;
        try {
            // The pattern is a four-digit year, month and day, a dot, then hours and minutes in
            // the default time zone; the millisecond result is divided by 1000 to give seconds.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd.HHmm");
            endTime = sdf.parse(timeText).getTime() / 1000;
            // Both times are in seconds, so the window starts 40 * 6000 = 240,000 seconds before
            // the end time.
            startTime = endTime - 40 * 6000;
        } catch (ParseException e) {
            e.printStackTrace();
            showToast("Error when parsing time");
            return;
        }

        // Copied to a final local so the anonymous Subscriber can read it.
        final long finalEndTime = endTime;
        mDeviceCloudApi
                .getBatteries(sn, startTime, finalEndTime)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {


                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        showToast("Error when requesting batteries");
                    }

                    @Override
                    public void onNext(Object o) {
                        // Each emitted object is cast to a List of DeviceStatus and produces one
                        // appended line.
                        appendResult((List<DeviceStatus>) o);
                    }

                    public void appendResult(List<DeviceStatus> data) {
                        mTextResult.append("sn: " + sn + " battery: " + analysisBattery(baseBattery, data, finalEndTime) + "\n");
                    }
                });
    }

    private int analysisBattery(int baseBattery, List<DeviceStatus> data, long endTime) {
        return solutionC(baseBattery, data, endTime);
    }

    /**
     * Returns the most frequent valid reading. On a tie the value reached first in HashMap
     * iteration order wins, and if nothing survives filtering it returns 0; readings 50, 50, 48
     * give 50.
     */
    private int solutionA(int baseBattery, List<DeviceStatus> data) {
        List<DeviceStatus> filtered = new ArrayList<>();

        for (DeviceStatus status : data) {
            int battery = status.getBattery();
            // Filter the invalid value
            if (battery < 0)
                continue;

            // Filter steep drop
            if (baseBattery - battery > STEEP_DROP_RANGE && baseBattery - battery > 0)
                continue;

            filtered.add(status);
        }

        Map<Integer, Integer> stats = new HashMap<>();

        for (DeviceStatus status : filtered) {
            int battery = status.getBattery();
            if (stats.containsKey(battery)) {
                int count = stats.get(battery);
                stats.put(battery, count + 1);
            } else {
                stats.put(battery, 1);
            }
        }

        Integer battery = 0;
        int count = 0;
        for (Map.Entry<Integer, Integer> entry : stats.entrySet()) {
            if (entry.getValue() > count) {
                count = entry.getValue();
                battery = entry.getKey();
            }
        }
        return battery;
    }

    /**
     * Walks the filtered readings in order, maps each to its display bucket, and adopts a bucket
     * as the new base once it repeats enough times in a row; without such a run it returns the
     * base unchanged.
     */
    private int solutionB(int baseBattery, List<DeviceStatus> data) {

        List<DeviceStatus> filtered = new ArrayList<>();

        for (DeviceStatus status : data) {
            int battery = status.getBattery();
            // Filter the invalid value
            if (battery < 0)
                continue;

            // Filter steep drop
            if (baseBattery - battery > STEEP_DROP_RANGE && baseBattery - battery > 0)
                continue;

            filtered.add(status);
        }

        int count = 0;
        int displayedValue = 0;

        for (DeviceStatus status : filtered) {
            int battery = status.getBattery();
            int displayedBattery = generateDisplayedValue(battery);

            // indexOf returns the first element equal to status, so this branch seeds the run with
            // count 1.
            if (filtered.indexOf(status) == 0) {
                count++;
                displayedValue = displayedBattery;
                continue;
            }

            // A bucket change resets the run to 0. After a change it takes five equal readings to
            // reach 4, while the first bucket needs only four: 70, 70, 70, 70 sets the base to 70.
            if (displayedValue != displayedBattery) {
                count = 0;
                displayedValue = displayedBattery;
                continue;
            }

            count++;

            // The run restarts after each adoption, so a later run of four can replace the base
            // again.
            if (count == 4) {
                count = 0;
                baseBattery = displayedBattery;
            }
        }

        return baseBattery;
    }

    /**
     * Works in three stages: a special case over readings from the 1800 seconds before endTime,
     * then the steep-drop filter, then a vote that returns the highest value seen more than once.
     * It falls back to the base value when there are fewer than 5 records, when nothing survives
     * filtering, or when no value repeats.
     */
    private int solutionC(int baseBattery, List<DeviceStatus> data, long endTime) {
        // 1. Execute only when there are at least 5 records
        if (data.size() < 5) {
            return baseBattery;
        }

        // 2. Filter data by last 30 min
        int electricityAboveEightyCount = 0;
        int electricityInZeroCount = 0;
        // 30 * 60 = 1800 seconds before endTime; older records are skipped here, and negative
        // readings fall in neither count.
        long oneHourAgo = endTime - 30 * 60;

        String log = "battery in 30 min:[";
        for (int i = 0, len = data.size(); i < len; i++) {
            DeviceStatus status = data.get(i);
            long updateTime = status.getUpdateTime();
            if (updateTime < oneHourAgo)
                continue;

            int battery = status.getBattery();
            log += battery + ",";
            if (battery == 0) electricityInZeroCount++;
            else if (battery >= 80) electricityAboveEightyCount++;
        }
        Log.i(TAG, "solutionC: " + log + "]");
        Log.i(TAG, "solutionC: electricityInZeroCount=" + electricityInZeroCount);
        Log.i(TAG, "solutionC: electricityAboveEightyCount=" + electricityAboveEightyCount);

        // 3. Decide if it's battery 10
        if (electricityInZeroCount >= 2 && electricityAboveEightyCount >= 2) {
            return 10;
        }

        List<DeviceStatus> filtered = new ArrayList<>();

        String s = "battery[";
        for (DeviceStatus status : data) {
            int battery = status.getBattery();
            // Filter the invalid value
            if (battery < 0)
                continue;

            // Filter steep drop
            if (baseBattery - battery > STEEP_DROP_RANGE && baseBattery - battery > 0)
                continue;

            filtered.add(status);
            s += battery + ",";
        }
        Log.i(TAG, "solutionC: " + s + "]");


        // 4. Vote the battery
        if (filtered.size() == 0) return baseBattery;

        Map<Integer, Integer> stats = new HashMap<>();

        for (DeviceStatus status : filtered) {
            int battery = status.getBattery();
            if (stats.containsKey(battery)) {
                int count = stats.get(battery);
                stats.put(battery, count + 1);
            } else {
                stats.put(battery, 1);
            }
        }

        List<Integer> chosenList = new ArrayList<>();

        for (Map.Entry<Integer, Integer> entry : stats.entrySet()) {
            Log.i(TAG, "solutionC: " + "value:" + entry.getKey() + ", count:" + entry.getValue());
            // Only values reported more than once become candidates.
            if (entry.getValue() > 1) {
                chosenList.add(entry.getKey());
            }
        }

        if (chosenList.size() == 0) return baseBattery;

        // Takes the largest candidate: filtered readings 50, 50, 52, 52, 53 give candidates 50 and
        // 52, so the result is 52.
        int chosenBase = chosenList.get(0);
        for (Integer battery : chosenList) {
            chosenBase = battery > chosenBase ? battery : chosenBase;
        }

        return chosenBase;
    }

    /**
     * Maps a raw percentage to a coarse bucket: 100 stays 100, 90 to 99 give 90, 81 to 89 give 80,
     * 72 to 80 give 70, and so on down to 20 to 29 giving 10, so 85 gives 80 and 75 gives 70. Any
     * value outside the listed ranges, including everything below 20 or above 100, gives 5.
     */
    private int generateDisplayedValue(int value) {
        if (value == 100) {
            return 100;
        }

        if (value <= 99 && value >= 90) {
            return 90;
        }

        if (value <= 89 && value >= 81) {
            return 80;
        }

        if (value <= 80 && value >= 72) {
            return 70;
        }

        if (value <= 71 && value >= 64) {
            return 60;
        }

        if (value <= 61 && value >= 56) {
            return 50;
        }

        if (value <= 55 && value >= 48) {
            return 40;
        }

        if (value <= 47 && value >= 39) {
            return 30;
        }

        if (value <= 38 && value >= 30) {
            return 20;
        }

        if (value <= 29 && value >= 20) {
            return 10;
        }

        return 5;
    }
}
