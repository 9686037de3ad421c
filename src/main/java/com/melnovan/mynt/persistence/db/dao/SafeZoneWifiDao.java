/*
 * Logs Wi-Fi sightings in the mt_safezone_wifi table: a collect type, an SSID, and the insert time
 * in milliseconds. The query methods work on a sliding window of the last N days, measured back
 * from the current clock. countRecentDays counts rows in the window, findMostUsedSsid returns the
 * most frequent SSID in it, and deleteOlderThan removes rows beyond it. The cursor and the
 * database are closed in finally in each query method. Failures in the three window methods are
 * printed and swallowed.
 */
package com.melnovan.mynt.persistence.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melnovan.mynt.model.SyncState;
import com.melnovan.mynt.persistence.db.schema.SafeZoneWifiSchema;

public class SafeZoneWifiDao extends BaseDao implements BaseDao.Cursor2Object, SafeZoneWifiSchema {

    public SafeZoneWifiDao() {
        super("mt_safezone_wifi");
    }

    @Override
    public Object cursor2Object(Cursor cursor) {
        return fromCursor(cursor);
    }

    /**
     * The row id is read into the time field, and createtime into elapsed.
     */
    public SyncState fromCursor(Cursor cursor) {
        SyncState syncState = new SyncState();

        syncState.setTime(cursor.getLong(cursor.getColumnIndex("id")));

        syncState.setLevel(cursor.getInt(cursor.getColumnIndex("collect_type")));

        syncState.setLabel(cursor.getString(cursor.getColumnIndex("ssid")));

        syncState.setElapsed(cursor.getLong(cursor.getColumnIndex("createtime")));

        return syncState;
    }

    /**
     * Stamps createtime with the current clock and ignores any time stored on the SyncState.
     */
    public boolean insert(SyncState syncState) {
        ContentValues values = new ContentValues();
        values.put("collect_type", syncState.getLevel());
        values.put("ssid", syncState.getLabel());
        values.put("createtime", System.currentTimeMillis());
        return insert(values);
    }

    /**
     * The window is 1000*86400*days milliseconds. For days=7 that is 604,800,000 ms, so rows
     * created less than seven days ago are counted. A row exactly at the boundary is excluded,
     * because the comparison is strict.
     */
    public long countRecentDays(int days) {
        final long currentTimeMillis = System.currentTimeMillis();
        final String sql = "select count(*) from " + tableName + " where " + "("
                + currentTimeMillis + " -  createtime < " + 1000L * (86400 * days) + ")";


        long count = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = db.getDatabase();
            cursor = database.rawQuery(sql, null);
            Log.i("SQL", "getNearlyDaysWifiCount:" + sql);
            if (cursor.moveToNext()) {
                cursor.moveToFirst();
                count = cursor.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.closeDatabase();
        }
        return count;
    }

    /**
     * Returns null when no row qualifies; otherwise the SSID and its count as text. Rows with a
     * null SSID are skipped. The list is sorted by count descending and limited to one row at
     * offset 0, so only the top SSID comes back.
     */
    public String[] findMostUsedSsid(int days) {
        String[] strings = null;

        final long currentTimeMillis = System.currentTimeMillis();
        final String sql =
                "select ssid, count(ssid) as num" + " from " + tableName +
                        "  where ssid is not null" + " and " + "(" + currentTimeMillis
                        + "- createtime < " + 86400 * days * 1000L + ")" +
                        " group by ssid " + "order by num desc limit 0, 1 ";
        Log.i("SQL", "getMostWifiData:" + sql);

        SQLiteDatabase database = db.getDatabase();
        Cursor query = null;

        try {
            query = database.rawQuery(sql, null);
            if (query.moveToNext()) {
                strings = new String[2];
                query.moveToFirst();
                strings[0] = query.getString(0);
                strings[1] = query.getString(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (query != null) {
                query.close();
            }
            db.closeDatabase();
        }
        return strings;
    }

    /**
     * Deletes rows whose age is strictly greater than the window. A row exactly days old therefore
     * survives here and is also left out by countRecentDays.
     */
    public void deleteOlderThan(int days) {
        final long currentTimeMillis = System.currentTimeMillis();
        final String sql = "delete from " + tableName + " where " + "(" + currentTimeMillis +
                " - createtime > " + 86400 * days * 1000L + ")";

        try {
            SQLiteDatabase database = db.getDatabase();
            database.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.closeDatabase();
        }
    }
}
