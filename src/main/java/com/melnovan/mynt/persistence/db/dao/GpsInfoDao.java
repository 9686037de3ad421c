/*
 * Keeps one row of tracker state per serial number in the mt_gps_info table: work status,
 * authority, step and calorie counts with their goals, and a sync time. saveOrUpdate looks the
 * serial up with findBySn and then either inserts a new row or rewrites the existing one. The
 * narrower update methods each change only their own columns, matched by serial. A work-status
 * change that touches at least one row is also posted on the event bus. GpsInfo objects are turned
 * into column values by toContentValues and read back by fromCursor.
 */
package com.melnovan.mynt.persistence.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.melnovan.mynt.event.EventBus;
import com.melnovan.mynt.event.MyntEvent;
import com.melnovan.mynt.model.ActivityInfo;
import com.melnovan.mynt.model.GpsInfo;
import com.melnovan.mynt.persistence.db.schema.GpsInfoSchema;

public class GpsInfoDao extends BaseDao implements BaseDao.Cursor2Object, GpsInfoSchema {

    public GpsInfoDao() {
        super("mt_gps_info");
    }

    /**
     * An empty serial or a null GpsInfo is ignored. A null result from findBySn is taken to mean
     * no row exists, so the serial column is added only on the insert path. On the update path the
     * serial is used only as the match key.
     */
    public void saveOrUpdate(String sn, GpsInfo gpsInfo) {
        if (TextUtils.isEmpty(sn) || gpsInfo == null) {
            return;
        }

        GpsInfo oldInfo = findBySn(sn);
        if (oldInfo == null) {
            ContentValues values = toContentValues(gpsInfo);
            values.put("sn", sn);
            insert(values);
        } else {
            updateGpsInfo(sn, gpsInfo);
        }
    }

    /**
     * Returns -1 for an empty serial; otherwise returns the count that update3 reports.
     */
    public int updateWorkStatus(String sn, int workStatus) {
        if (TextUtils.isEmpty(sn)) {
            return -1;
        }
        int i = updateIntColumn(sn, "work_status", workStatus);

        // Event code 1109 is posted only when at least one row changed, so listeners never hear
        // about a serial that has no row.
        if (i > 0) {
            MyntEvent e =
                    new MyntEvent(1109, sn, workStatus);
            EventBus.getInstance().post(e);
        }
        return i;
    }

    public int updateAuthority(String sn, int authority) {
        if (TextUtils.isEmpty(sn)) {
            return -1;
        }
        return updateIntColumn(sn, "authority", authority);
    }

    public int updateStepGoal(String sn, int stepGoal) {
        if (TextUtils.isEmpty(sn)) {
            return -1;
        }
        return updateIntColumn(sn, "step_goal", stepGoal);
    }

    /**
     * Writes only the four activity columns. Work status, authority and sync time keep their
     * stored values.
     */
    public int updateSportData(String sn, ActivityInfo activityInfo) {
        if (TextUtils.isEmpty(sn) || activityInfo == null) {
            return -1;
        }

        ContentValues values = new ContentValues();
        values.put("step", activityInfo.getStep());
        values.put("step_goal", activityInfo.getStepGoal());
        values.put("calories", activityInfo.getCalorie());
        values.put("calories_goal", activityInfo.getCalorieGoal());

        return updateByValues(sn, values);
    }

    private int updateStringColumn(@NonNull String sn, @NonNull String colName, String colValue) {
        ContentValues values = new ContentValues();
        values.put(colName, colValue);

        return updateByValues(sn, values);
    }

    private int updateIntColumn(@NonNull String sn, @NonNull String colName, int colValue) {
        ContentValues values = new ContentValues();
        values.put(colName, colValue);

        return updateByValues(sn, values);
    }

    /**
     * The serial is bound as a selection argument rather than spliced into the SQL, so quotes in
     * it need no escaping.
     */
    private int updateByValues(@NonNull String sn, @NonNull ContentValues values) {
        String selection = "sn=?";
        String[] selectionArgs = new String[]{sn};
        return update3(values, selection, selectionArgs);
    }

    /**
     * When the GpsInfo has no ActivityInfo, toContentValues leaves out the activity columns, so
     * those keep their stored values.
     */
    public int updateGpsInfo(String sn, GpsInfo gpsInfo) {
        if (TextUtils.isEmpty(sn) || gpsInfo == null) {
            return -1;
        }

        ContentValues values = toContentValues(gpsInfo);
        String selection = "sn=?";
        String[] selectionArgs = new String[]{sn};
        return update3(values, selection, selectionArgs);
    }

    @Nullable
    public GpsInfo findBySn(String sn) {
        // Single quotes are doubled so that a serial such as O'Neil stays inside the SQL literal.
        // String.valueOf turns a null serial into the text "null".
        String sql = String.format(
                "SELECT * FROM mt_gps_info" + " WHERE %s='%s'",
                "sn", String.valueOf(sn).replace("'", "''")
        );
        return (GpsInfo) queryOne(sql, this);
    }

    /**
     * Columns are looked up by name, so their order in the table does not matter. The serial
     * column is not read back.
     */
    public GpsInfo fromCursor(Cursor cursor) {
        GpsInfo gpsInfo = new GpsInfo();
        ActivityInfo activityInfo = new ActivityInfo();

        gpsInfo.setWorkStatus(cursor.getInt(cursor.getColumnIndex("work_status")));
        gpsInfo.setAuthority(cursor.getInt(cursor.getColumnIndex("authority")));

        activityInfo.setStep(cursor.getInt(cursor.getColumnIndex("step")));
        activityInfo.setStepGoal(cursor.getInt(cursor.getColumnIndex("step_goal")));
        activityInfo.setCalorie(cursor.getInt(cursor.getColumnIndex("calories")));
        activityInfo.setCalorieGoal(cursor.getInt(cursor.getColumnIndex("calories_goal")));
        gpsInfo.setActivityInfo(activityInfo);

        gpsInfo.setSyncTime(cursor.getInt(cursor.getColumnIndex("gps_syn_time")));
        return gpsInfo;
    }

    /**
     * Carries no serial column; saveOrUpdate adds it for inserts, and updates select by it
     * instead.
     */
    private ContentValues toContentValues(GpsInfo gpsInfo) {
        ContentValues values = new ContentValues();
        values.put("work_status", gpsInfo.getWorkStatus());
        values.put("authority", gpsInfo.getAuthority());

        ActivityInfo activityInfo = gpsInfo.getActivityInfo();
        if (activityInfo != null) {
            values.put("step", activityInfo.getStep());
            values.put("step_goal", activityInfo.getStepGoal());
            values.put("calories", activityInfo.getCalorie());
            values.put("calories_goal", activityInfo.getCalorieGoal());
        }
        values.put("gps_syn_time", gpsInfo.getSyncTime());
        return values;
    }

    @Override
    public Object cursor2Object(Cursor cursor) {
        return fromCursor(cursor);
    }
}
