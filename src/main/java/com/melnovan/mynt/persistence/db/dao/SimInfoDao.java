/*
 * Stores SIM details keyed by a device serial number, held as an EventCode whose message, value,
 * type and startTime fields carry the ICCID, status, type and expiry time. saveOrUpdate looks the
 * serial up with findBySn, then either inserts a new row or hands off to updateSimInfo. After a
 * successful update, updateSimInfo and updateStatus post a MyntEvent with code 1108 carrying the
 * serial and the record's value, type and startTime; updateType, updateIccid and inserts post
 * nothing. Update methods return -1 for an empty serial and otherwise return the affected row
 * count.
 */
package com.melnovan.mynt.persistence.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.melnovan.mynt.event.EventBus;
import com.melnovan.mynt.event.MyntEvent;
import com.melnovan.mynt.model.EventCode;
import com.melnovan.mynt.persistence.db.schema.SimInfoSchema;

public class SimInfoDao extends BaseDao implements BaseDao.Cursor2Object,
        SimInfoSchema{

    public SimInfoDao() {
        super(TB_NAME);
    }

    @Override
    public Object cursor2Object(Cursor cursor) {
        return fromCursor(cursor);
    }

    /**
     * Does nothing for an empty serial or a null record. The insert path adds CN_SN itself,
     * because toContentValues leaves the serial out.
     */
    public void saveOrUpdate(String sn, EventCode simInfo) {
        if (TextUtils.isEmpty(sn)) {
            return;
        }
        if (simInfo == null) {
            return;
        }

        ContentValues values = toContentValues(simInfo);
        values.put(CN_SN, sn);
        EventCode oldSim = findBySn(sn);
        if (oldSim == null) {
            insert(values);
        } else {
            // Passes the caller's simInfo on, so this branch posts the 1108 event when a row
            // changes; the insert branch above posts none.
            updateSimInfo(sn, simInfo);
        }
    }

    public int updateSimInfo(String sn, EventCode simInfo) {
        // -1 marks a rejected call, which keeps it distinct from 0, the count update3 returns when
        // no row has this serial.
        int result = -1;
        if (TextUtils.isEmpty(sn)) {
            return result;
        }
        if (simInfo == null) {
            return result;
        }
        ContentValues values = toContentValues(simInfo);
        result = update3(values, CN_SN + "=?", new String[]{sn});
        if (result > 0) {
            EventBus.getInstance().post(new MyntEvent(1108, sn, simInfo.value,
                    simInfo.type, simInfo.startTime));
        }
        return result;
    }

    public int updateType(String sn, int type) {
        if (TextUtils.isEmpty(sn)) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put(CN_TYPE, type);
        return update3(values, CN_SN + "=?", new String[]{sn});
    }

    public int updateIccid(String sn, String iccid) {
        if (TextUtils.isEmpty(sn)) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put(CN_ICCID, iccid);
        return update3(values, CN_SN + "=?", new String[]{sn});
    }

    public int updateStatus(String sn, int status) {
        if (TextUtils.isEmpty(sn)) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put(CN_STATUS, status);
        int result = update3(values, CN_SN + "=?", new String[]{sn});
        if (result > 0) {
            // Reads the row back after the write, so the event carries the stored type and expiry
            // along with the new status.
            EventCode simInfo = findBySn(sn);
            EventBus.getInstance().post(new MyntEvent(1108, sn, simInfo.value,
                    simInfo.type, simInfo.startTime));
        }
        return result;
    }

    public EventCode findBySn(String sn) {
        // Quotes are doubled so the serial number stays inside the SQL literal
        String safeSn = sn == null ? null : sn.replace("'", "''");
        // A null sn formats as the text null, so the query then looks for that literal serial.
        String sql = String.format("SELECT * FROM %s WHERE %s='%s'", TB_NAME, CN_SN, safeSn);
        EventCode simInfo = (EventCode) queryOne(sql, this);
        return simInfo;
    }

    /**
     * The serial column is not read back, so the returned EventCode carries only the four SIM
     * fields.
     */
    public EventCode fromCursor(Cursor c) {
        EventCode simInfo = new EventCode();
        simInfo.message = c.getString(c.getColumnIndex(CN_ICCID));
        simInfo.type = c.getInt(c.getColumnIndex(CN_TYPE));
        simInfo.value = c.getInt(c.getColumnIndex(CN_STATUS));
        simInfo.startTime = c.getLong(c.getColumnIndex(CN_EXPIRY_TIME));
        return simInfo;
    }

    private ContentValues toContentValues(EventCode obj) {
        ContentValues values = new ContentValues();
        values.put(CN_ICCID, obj.message);
        values.put(CN_STATUS, obj.value);
        values.put(CN_TYPE, obj.type);
        values.put(CN_EXPIRY_TIME, obj.startTime);
        return values;
    }

}
