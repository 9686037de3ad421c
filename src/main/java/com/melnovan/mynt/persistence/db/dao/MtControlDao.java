/*
 * Stores SportSummary records in the mt_control table, where the pair of serial and value
 * identifies a row. The summary's tag maps to the serial column and its type maps to the value
 * column. Its five numeric fields map to the click-named columns. save checks for an existing pair
 * with a count query, then updates or inserts; saveAll applies save to each item. Reads return
 * lists or single records.
 */
package com.melnovan.mynt.persistence.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melnovan.mynt.model.SportSummary;
import com.melnovan.mynt.persistence.db.schema.MTControlSchema;

import java.util.List;

public class MtControlDao extends BaseDao implements BaseDao.Cursor2Object, MTControlSchema {

    public MtControlDao() {
        super("mt_control");
    }

    /**
     * Matches on the serial only, so it can return several rows with different values.
     */
    public List<SportSummary> findBySn(String sn) {
        String sql = String.format("select * from mt_control where %s='%s' ", "sn",
                String.valueOf(sn).replace("'", "''"));
        return queryList(sql, this);
    }

    @Override
    public int clearAll() {
        return delete3(null, null);
    }

    /**
     * The integer value is spliced into the SQL unquoted; only the serial needs quote doubling.
     */
    public SportSummary findByValue(String sn, int value) {
        String sql = String
                .format("select * from mt_control where %s='%s' and %s=%s", "sn",
                        String.valueOf(sn).replace("'", "''"), "value", value);
        return (SportSummary) queryOne(sql, this);
    }

    /**
     * This class opens and closes the database itself here. The finally block closes both the
     * cursor and the database, even when rawQuery throws.
     */
    public boolean exists(SportSummary sportSummary) {
        SQLiteDatabase db = this.db.getDatabase();
        String sql = String.format("select count(*) from mt_control where %s='%s' and %s=%s"
            , "sn", String.valueOf(sportSummary.getTag()).replace("'", "''"), "value",
                sportSummary.getType());

        Cursor cursor = null;
        long count = 0;
        try {
            cursor = db.rawQuery(sql, null);
            // A count(*) query yields one row. If no row is read, count stays 0 and the method
            // reports false.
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
     * Returns true when the update changed at least one row, or when insert reports success.
     */
    public boolean save(SportSummary data) {
        boolean exists = exists(data);
        if (exists) {
            int update = update4(data);
            return update > 0;
        } else {
            return insert(data);
        }
    }

    public boolean insert(SportSummary sportSummary) {
        ContentValues contentValues = toContentValues(sportSummary);
        return insert(contentValues);
    }

    /**
     * A null list does nothing. Items are saved one by one, each with its own existence check, so
     * a failure partway leaves the earlier items already written.
     */
    public void saveAll(List<SportSummary> list) {
        if (list == null) {
            return;
        }

        for (SportSummary data : list) {
            save(data);
        }
    }

    /**
     * Uses the same serial-and-value key as exists, passing the type as text through string
     * concatenation.
     */
    public int update4(SportSummary sportSummary) {
        ContentValues values = toContentValues(sportSummary);
        String selection = "sn =?" + " and " + "value" + "=?";
        String[] selectionArgs = new String[]{sportSummary.getTag(), sportSummary.getType() + ""};
        return update3(values, selection, selectionArgs);
    }

    @Override
    public Object cursor2Object(Cursor cursor) {
        return fromCursor(cursor);
    }

    /**
     * The row id is read into the summary's timestamp field, while toContentValues never writes
     * id.
     */
    public SportSummary fromCursor(Cursor cursor) {
        SportSummary statistics = new SportSummary();
        statistics.setTimestamp(cursor.getLong(cursor.getColumnIndex("id")));
        statistics.setTag(cursor.getString(cursor.getColumnIndex("sn")));
        statistics.setName(cursor.getString(cursor.getColumnIndex("name")));
        statistics.setType(cursor.getInt(cursor.getColumnIndex("value")));
        statistics.setTotal(cursor.getInt(cursor.getColumnIndex("click")));
        statistics.setPeak(cursor.getInt(cursor.getColumnIndex("double_click")));
        statistics.setAverage(cursor.getInt(cursor.getColumnIndex("triple_click")));
        statistics.setMinimum(cursor.getInt(cursor.getColumnIndex("long_click")));
        statistics.setMaximum(cursor.getInt(cursor.getColumnIndex("clickHold")));
        return statistics;
    }

    private ContentValues toContentValues(SportSummary statistics) {
        ContentValues values = new ContentValues();
        values.put("sn", statistics.getTag());
        values.put("name", statistics.getName());
        values.put("value", statistics.getType());
        values.put("click", statistics.getTotal());
        values.put("double_click", statistics.getPeak());
        values.put("triple_click", statistics.getAverage());
        values.put("long_click", statistics.getMinimum());
        values.put("clickHold", statistics.getMaximum());
        return values;
    }
}
