/*
 * Reads and writes rows of the secure-locations table as MotionState objects, using the query,
 * insert, update and delete helpers inherited from BaseDao. Lookups build SELECT statements and
 * pass this object as the row converter, so each returned row goes through fromCursor. Whole
 * records are written through toContentValues and single fields through small ContentValues maps.
 * Every update method ends in updateValues, which keys on the location id and stamps UPDATE_TIME
 * with the current time when the caller did not supply one. existsByWifiName runs its own count
 * query and closes both the cursor and the database itself.
 */
package com.melnovan.mynt.persistence.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melnovan.mynt.model.MotionState;
import com.melnovan.mynt.persistence.db.schema.SecureLocationSchema;

import java.util.List;

/**
 * Implements Cursor2Object so the inherited query helpers can hand each cursor row back to this
 * DAO for conversion.
 */
public class SecureLocationDao extends BaseDao implements BaseDao.Cursor2Object, SecureLocationSchema {

    public SecureLocationDao() {
        super(TB_SECURE_LOCATIONS);
    }

    /**
     * Delegates to fromCursor; the return type is Object, so callers such as findById cast the
     * result back to MotionState.
     */
    @Override
    public Object cursor2Object(Cursor cursor) {
        return fromCursor(cursor);
    }

    public List<MotionState> listAll() {
        String sql = "SELECT * FROM " + TB_SECURE_LOCATIONS;
        List<MotionState> locations = queryList(sql, this);
        return locations;
    }

    public List<MotionState> listBySecureType(int type) {
        // type is an int formatted with %d, so it enters the SQL as a plain number, not as a
        // quoted string.
        String sql = String.format("SELECT * FROM %s WHERE %s=%d", TB_SECURE_LOCATIONS, SL_SECURE_TYPE, type);
        List<MotionState> locations = queryList(sql, this);
        return locations;
    }

    /**
     * Returns true when at least one row's wifi_name equals name. Any exception during the query
     * is printed and the method returns false.
     */
    public boolean existsByWifiName(String name){
        String sql="select count(*) from " + tableName +" where wifi_name = ?";
        SQLiteDatabase database = db.getDatabase();
        Cursor cursor = null;
        try {
            long count = 0;
            cursor=database.rawQuery(sql, new String[]{name});
            Log.i("SQL", "getNearlyDaysWifiCount:" + sql);
            // A COUNT query yields one row, so this branch normally runs; if the cursor is empty,
            // count stays 0.
            if(cursor.moveToNext()){
                cursor.moveToFirst();
                count = cursor.getLong(0);
            }else{
                count = 0;
            }
            return count >0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            if(cursor!=null){
                cursor.close();
            }
            // The handle taken from db.getDatabase() is released here on both the success path and
            // the exception path.
            db.closeDatabase();
        }
        return false;
    }

    public List<MotionState> listByLocationType(int type) {
        String sql = String.format("SELECT * FROM %s WHERE %s=%d", TB_SECURE_LOCATIONS, SL_TYPE, type);
        List<MotionState> locations = queryList(sql, this);
        return locations;
    }

    public MotionState findByLocationType(int type) {
        String sql = String.format("SELECT * FROM %s WHERE %s=%d", TB_SECURE_LOCATIONS, SL_TYPE, type);
        // Unlike listByLocationType, this returns a single MotionState from queryOne, cast from
        // the Object that cursor2Object produces.
        MotionState location = (MotionState) queryOne(sql, this);
        return location;
    }

    public MotionState findById(int id) {
        String sql = String.format("SELECT * FROM %s WHERE %s=%d", TB_SECURE_LOCATIONS, SL_ID, id);
        MotionState location = (MotionState) queryOne(sql, this);
        return location;
    }

    public boolean save(MotionState location) {
        return insert(toContentValues(location));
    }

    /**
     * Returns delete3's count. The id is bound as a string argument instead of being formatted
     * into the SQL.
     */
    public int deleteById(int locationId) {
        String where = SL_ID + "=?";
        String[] args = {String.valueOf(locationId)};
        return delete3(where, args);
    }

    /**
     * UPDATE_TIME is put explicitly here, so updateValues keeps the given updateTime rather than
     * stamping the current time.
     */
    public int updateCloudInfo(int locationId, int cloudId, long updateTime) {
        ContentValues values = new ContentValues();
        values.put(CLOUD_ID, cloudId);
        values.put(UPDATE_TIME, updateTime);
        return updateValues(locationId, values);
    }

    public int updateCloudInfoFrom(MotionState location) {
        return updateCloudInfo(location.getLocationId(), location.getCloudId(), location.getUpdateTime());
    }


    /**
     * Rewrites every mapped column of the row keyed by location.getLocationId(). The id itself is
     * never among the values, so it is not changed.
     */
    public int updateLocation(MotionState location, boolean waitMqtt) {
        ContentValues values = toContentValues(location);
        // Without the stored time, the current time is written instead
        if (waitMqtt) {
            values.remove(UPDATE_TIME);
        }
        return updateValues(location.getLocationId(), values);
    }

    public int updateName(int locationId, String newName) {
        return updateStringColumn(locationId, SL_NAME, newName);
    }

    public int updateNameFrom(MotionState location) {
        return updateName(location.getLocationId(), location.getLocationName());
    }

    public int updateLocationType(int locationId, int type) {
        return updateIntColumn(locationId, SL_TYPE, type);
    }

    public int updateLocationTypeFrom(MotionState location) {
        return updateLocationType(location.getLocationId(), location.getLocationType());
    }

    public int updateSecureType(int locationId, int secureType) {
        return updateIntColumn(locationId, SL_SECURE_TYPE, secureType);
    }

    public int updateSecureTypeFrom(MotionState location) {
        return updateSecureType(location.getLocationId(), location.getSecureType());
    }

    public int updateWifiName(int locationId, String wifiName) {
        return updateStringColumn(locationId, SL_WIFI_NAME, wifiName);
    }

    public int updateWifiNameFrom(MotionState location) {
        return updateWifiName(location.getLocationId(), location.getWifiName());
    }

    public int updateAddress(int locationId, String address) {
        return updateStringColumn(locationId, SL_ADDRESS, address);
    }

    public int updateAddressFrom(MotionState location) {
        return updateAddress(location.getLocationId(), location.getAddress());
    }

    public int updateCoordinates(int locationId, double latitude, double longitude) {
        ContentValues values = new ContentValues();
        values.put(SL_LATITUDE, latitude);
        values.put(SL_LONGITUDE, longitude);
        return updateValues(locationId, values);
    }

    public int updateCoordinatesFrom(MotionState location) {
        return updateCoordinates(location.getLocationId(), location.getLatitude(), location.getLongitude());
    }

    public int updateTime(int locationId, long updateTime) {
        ContentValues values = new ContentValues();
        values.put(UPDATE_TIME, updateTime);
        return updateValues(locationId, values);
    }

    public int updateTimeFrom(MotionState location) {
        return updateTime(location.getLocationId(), location.getUpdateTime());
    }


    /**
     * Builds a one-column map, and updateValues adds the current time. For example,
     * updateLocationType(5, 2) writes SL_TYPE = 2 and UPDATE_TIME = now to row 5.
     */
    private int updateIntColumn(int locationId, String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return updateValues(locationId, values);
    }

    private int updateStringColumn(int locationId, String column, String text) {
        ContentValues values = new ContentValues();
        values.put(column, text);
        return updateValues(locationId, values);
    }

    /**
     * Keys the row on SL_ID and returns update3's count. For example, updateCoordinates(3, 1.5,
     * 2.5) has no UPDATE_TIME, so System.currentTimeMillis() is added before row 3 is updated.
     * updateTime(3, 1000) already has UPDATE_TIME, so 1000 is written.
     */
    private int updateValues(int locationId, ContentValues values) {
        if (!values.containsKey(UPDATE_TIME)) {
            values.put(UPDATE_TIME, System.currentTimeMillis());
        }
        String where = SL_ID + "=?";
        String[] args = {String.valueOf(locationId)};
        return update3(values, where, args);
    }

    /**
     * Maps every persisted field except the location id, which serves as the row key. Both save
     * and updateLocation use this map.
     */
    private ContentValues toContentValues(MotionState obj) {
        ContentValues values = new ContentValues();
        values.put(CLOUD_ID, obj.getCloudId());
        values.put(SL_NAME, obj.getLocationName());
        values.put(SL_TYPE, obj.getLocationType());
        values.put(SL_SECURE_TYPE, obj.getSecureType());
        values.put(SL_WIFI_NAME, obj.getWifiName());
        values.put(SL_ADDRESS, obj.getAddress());
        values.put(SL_LATITUDE, obj.getLatitude());
        values.put(SL_LONGITUDE, obj.getLongitude());
        values.put(UPDATE_TIME, obj.getUpdateTime());
        return values;
    }

    /**
     * Reads each column by name, so the column order of the SELECT * result does not matter. This
     * is the inverse of toContentValues, plus the id.
     */
    public MotionState fromCursor(Cursor c) {
        MotionState location = new MotionState();
        location.setCloudId(c.getInt(c.getColumnIndex(CLOUD_ID)));
        location.setLocationId(c.getInt(c.getColumnIndex(SL_ID)));
        location.setLocationName(c.getString(c.getColumnIndex(SL_NAME)));
        location.setLocationType(c.getInt(c.getColumnIndex(SL_TYPE)));
        location.setSecureType(c.getInt(c.getColumnIndex(SL_SECURE_TYPE)));
        location.setWifiName(c.getString(c.getColumnIndex(SL_WIFI_NAME)));
        location.setAddress(c.getString(c.getColumnIndex(SL_ADDRESS)));
        location.setLatitude(c.getDouble(c.getColumnIndex(SL_LATITUDE)));
        location.setLongitude(c.getDouble(c.getColumnIndex(SL_LONGITUDE)));
        location.setUpdateTime(c.getLong(c.getColumnIndex(UPDATE_TIME)));
        return location;
    }

}
