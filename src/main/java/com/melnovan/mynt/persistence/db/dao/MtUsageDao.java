/*
 * Stores SportData settings records in the mt_usage table, where the pair of serial and value
 * identifies a row. The record's name maps to the serial column, its tag to the name column and
 * its count to the value column. Its remaining numeric fields map to the alarm, sensitivity and
 * location-frequency columns. save checks the pair with a count query, then updates or inserts;
 * saveAll does this for each list item.
 */
package com.melnovan.mynt.persistence.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melnovan.mynt.model.SportData;
import com.melnovan.mynt.persistence.db.schema.MTUsageSchema;

import java.util.List;

public class MtUsageDao extends BaseDao implements BaseDao.Cursor2Object, MTUsageSchema {

    public MtUsageDao() {
        super("mt_usage");
    }

    @Override
    public int clearAll() {
        return delete3(null, null);
    }

    /**
     * Matches on the serial only, so several rows with different values can come back.
     */
    public List<SportData> findBySn(String sn) {
        String sql = String.format("select * from mt_usage where %s='%s' ", "sn",
                String.valueOf(sn).replace("'", "''"));
        return queryList(sql, this);
    }

    /**
     * The value is spliced in as an unquoted integer; the serial has its single quotes doubled.
     */
    public SportData findByValue(String sn, int value) {
        String sql = String
                .format("select * from mt_usage where %s='%s' and %s=%s", "sn",
                        String.valueOf(sn).replace("'", "''"), "value", value);
        return (SportData) queryOne(sql, this);
    }

    /**
     * The key comes from getName (serial) and getCount (value), matching the mapping in
     * toContentValues. Cursor and database are closed in finally.
     */
    public boolean exists(SportData sportData) {
        SQLiteDatabase db = this.db.getDatabase();
        String sql = String.format("select count(*) from mt_usage where %s='%s' and %s=%s"
            , "sn", String.valueOf(sportData.getName()).replace("'", "''"), "value",
                sportData.getCount());

        Cursor cursor = null;
        long count = 0;
        try {
            cursor = db.rawQuery(sql, null);
            // count(*) always gives one row. If none is read, count stays 0 and the result is
            // false.
            if (cursor.moveToNext()) {
                cursor.moveToFirst();
                count = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            this.db.closeDatabase();
        }

        return count > 0;
    }

    /**
     * Returns true only when the update changed a row or insert reports success.
     */
    public boolean save(SportData data) {
        boolean exists = exists(data);
        if (exists) {
            int update = update5(data);
            return update > 0;
        } else {
            return insert(data);
        }
    }

    public boolean insert(SportData sportData) {
        ContentValues contentValues = toContentValues(sportData);
        return insert(contentValues);
    }

    /**
     * A null list is a no-op. Items are saved independently, so duplicates in the list end as one
     * row, holding the last item's values.
     */
    public void saveAll(List<SportData> list) {
        if (list == null) {
            return;
        }

        for (SportData data : list) {
            save(data);
        }
    }

    /**
     * Uses the same serial-and-value key as exists; the count is turned into text by
     * concatenation.
     */
    public int update5(SportData sportData) {
        ContentValues values = toContentValues(sportData);
        String selection = "sn =?" + " and " + "value" + "=?";
        String[] selectionArgs = new String[]{sportData.getName(), sportData.getCount() + ""};
        return update3(values, selection, selectionArgs);
    }

    @Override
    public Object cursor2Object(Cursor cursor) {
        return fromCursor(cursor);
    }

    /**
     * Each getter/setter pair here mirrors toContentValues. For example, minimum round-trips
     * through location_frequency and total through phone_alarm_type. The id column goes into the
     * timestamp field.
     */
    public SportData fromCursor(Cursor cursor) {
        SportData statistics = new SportData();
        statistics.setTimestamp(cursor.getLong(cursor.getColumnIndex("id")));
        statistics.setName(cursor.getString(cursor.getColumnIndex("sn")));
        statistics.setTag(cursor.getString(cursor.getColumnIndex("name")));
        statistics.setCount(cursor.getInt(cursor.getColumnIndex("value")));
        statistics.setMinimum(cursor.getInt(cursor.getColumnIndex("location_frequency")));
        statistics.setTotal(cursor.getInt(cursor.getColumnIndex("phone_alarm_type")));
        statistics.setPeak(cursor.getInt(cursor.getColumnIndex("mynt_alarm_type")));
        statistics.setAverage(cursor.getInt(cursor.getColumnIndex("sensitivity_type")));
        statistics.setLegacyA(cursor.getInt(cursor.getColumnIndex("activity_alarm_type")));
        statistics.setLegacyB(cursor.getInt(cursor.getColumnIndex("activity_alarm_step")));
        statistics.setLegacyTime(cursor.getLong(cursor.getColumnIndex("activity_alarm_time")));
        return statistics;
    }

    /**
     * Leaves out id, so the table supplies it on insert and keeps it on update.
     */
    private ContentValues toContentValues(SportData statistics) {
        ContentValues values = new ContentValues();
        values.put("sn", statistics.getName());
        values.put("name", statistics.getTag());
        values.put("value", statistics.getCount());
        values.put("phone_alarm_type", statistics.getTotal());
        values.put("mynt_alarm_type", statistics.getPeak());
        values.put("sensitivity_type", statistics.getAverage());
        values.put("location_frequency", statistics.getMinimum());
        values.put("activity_alarm_type", statistics.getLegacyA());
        values.put("activity_alarm_step", statistics.getLegacyB());
        values.put("activity_alarm_time", statistics.getLegacyTime());
        return values;
    }
}
