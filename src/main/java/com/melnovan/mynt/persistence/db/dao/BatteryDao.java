/*
 * Stores battery readings in mt_battery, with an uploaded flag that marks readings not yet sent.
 * recordNow and recordAt reduce a time to whole seconds and keep one row per serial number and
 * second, inserting or updating as needed. setUploaded later marks a row found by the same sn and
 * time. Reads map each row to a DeviceStatus through readBattery, where the time column becomes
 * the update time and the uploaded flag becomes the ignored flag.
 */
package com.melnovan.mynt.persistence.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melnovan.mynt.model.DeviceStatus;
import com.melnovan.mynt.persistence.db.schema.BatterySchema;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BatteryDao extends BaseDao
        implements BaseDao.Cursor2Object, BatterySchema {

    public static final int LEVEL_MIN = -14;
    public static final int LEVEL_LOW = -12;
    public static final int LEVEL_MEDIUM = -11;
    public static final int LEVEL_HIGH = -10;

    private static final String TAG = BatteryDao.class.getSimpleName();

    public BatteryDao() {
        super("mt_battery");
    }

    /**
     * Writes the status's update time as given, without converting it to seconds, and stores its
     * ignored flag as the uploaded column.
     */
    public void save(DeviceStatus status) {
        if (status != null) {
            ContentValues values = toContentValues(status);
            insert(values);
        }
    }

    public void recordNow(String sn, int value) {
        long time = System.currentTimeMillis();
        recordAt(sn, value, time);
    }

    public void recordAt(String sn, int value, long date) {
        if (TextUtils.isEmpty(sn)) {
            return;
        }

        // Converts milliseconds to whole seconds: 5123 becomes 5000 after truncation and then 5.
        long timestamp = truncateToSecond(date) / 1000;

        ContentValues values = new ContentValues();
        values.put("sn", sn);
        values.put("time", timestamp);
        values.put("value", value);
        // Every record, new or updated, is reset to not uploaded.
        values.put("uploaded", 0);

        String sql = "SELECT * FROM " + tableName + " WHERE "
                + "sn=" + DatabaseUtils.sqlEscapeString(sn) + " AND time=" + timestamp;

        // Looks up an existing row for the same sn and second. If one exists it is updated in
        // place, so repeated readings within one second keep only the last value.
        DeviceStatus status = (DeviceStatus) queryOne(sql, this);
        if (status == null) {
            insert(values);
        } else {
            String where = "sn=? AND time=?";
            String[] args = new String[]{sn, String.valueOf(timestamp)};
            update3(values, where, args);
        }
    }

    public void deleteBySn(String sn) {
        if (!TextUtils.isEmpty(sn)) {
            String where = "sn=?";
            String[] args = new String[]{sn};

            delete3(where, args);
        }
    }

    public void setUploaded(String sn, long date, boolean uploaded) {
        if (!TextUtils.isEmpty(sn)) {
            ContentValues values = new ContentValues();
            values.put("uploaded", uploaded ? 1 : 0);

            // date must be in the seconds unit that recordAt stores, or no row matches.
            String where = "sn=? AND time=?";
            String[] args = new String[]{sn, String.valueOf(date)};

            update3(values, where, args);
        }
    }

    public DeviceStatus findLatest(String sn) {
        if (TextUtils.isEmpty(sn)) {
            return null;
        }

        // Descending time order makes queryOne's first row the newest reading. The result is null
        // when no row exists.
        String sql = "SELECT * FROM " + tableName + " WHERE "
                + "sn=" + DatabaseUtils.sqlEscapeString(sn) + " "
                + "ORDER BY time DESC";

        return (DeviceStatus) queryOne(sql, this);
    }

    public List<DeviceStatus> findRange(String sn, long begin, long end) {
        if (TextUtils.isEmpty(sn)) {
            return new ArrayList<>();
        }

        // Both bounds are in seconds and inclusive. A zero or negative bound returns an empty list
        // without querying.
        if (begin <= 0 || end <= 0) {
            return new ArrayList<>();
        }

        String sql = "SELECT * FROM " + tableName + " WHERE "
                + "sn=" + DatabaseUtils.sqlEscapeString(sn) + " AND time >= " + begin + " AND time <= " + end + " "
                + " ORDER BY time ASC";

        return queryList(sql, this);
    }

    public List<DeviceStatus> findUnuploadedBySn(String sn) {
        if (TextUtils.isEmpty(sn)) {
            return new ArrayList<>();
        }

        String sql = "SELECT * FROM " + tableName + " WHERE "
                + "sn=" + DatabaseUtils.sqlEscapeString(sn) + " AND uploaded=0";
        return queryList(sql, this);
    }

    public List<DeviceStatus> findUnuploaded() {
        // Covers every serial number.
        String sql = "SELECT * FROM " + tableName + " WHERE uploaded=0";
        return queryList(sql, this);
    }

    @Override
    public Object cursor2Object(Cursor cursor) {
        return readBattery(cursor);
    }

    public DeviceStatus readBattery(Cursor cursor) {
        DeviceStatus status = new DeviceStatus();

        // time is read with getInt and widened, so stored second values must fit in an int to be
        // read back unchanged.
        status.setUpdateTime((long) cursor.getInt(cursor.getColumnIndex("time")));
        status.setSn(cursor.getString(cursor.getColumnIndex("sn")));
        status.setBattery(cursor.getInt(cursor.getColumnIndex("value")));

        // Only a stored 1 counts as uploaded, and it is exposed as the status's ignored flag.
        boolean uploaded = cursor.getInt(cursor.getColumnIndex("uploaded")) == 1;
        status.setIgnored(uploaded);

        return status;
    }

    private ContentValues toContentValues(@NonNull DeviceStatus status) {
        ContentValues values = new ContentValues();
        values.put("time", status.getUpdateTime());
        values.put("sn", status.getSn());
        values.put("value", status.getBattery());
        values.put("uploaded", status.isIgnored() ? 1 : 0);

        return values;
    }

    private long truncateToSecond(long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }
}
