/*
 * Reads and writes rows of nearby_device as DeviceParams objects, using sn as the key for lookups,
 * updates and deletes. Queries go through the inherited queryOne and queryList, which call back
 * into cursor2Object so that readDevice turns each row into a DeviceParams. Writes go through
 * toContentValues or small ContentValues built in place. A state of 0 marks a found, pending
 * device and 1 an uploaded one, and times are stored in whole seconds.
 */
package com.melnovan.mynt.api.internal.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;

import com.melnovan.internal.persistence.Db;
import com.melnovan.internal.persistence.Table;
import com.melnovan.mynt.api.model.DeviceParams;

import java.util.List;

public class NearbyDeviceTable extends Table implements Table.Cursor2Object, Sql {

	public static final String TAG = NearbyDeviceTable.class.getName();
	
	static final String SELECT_ALL_QUERY = "SELECT * FROM nearby_device";
	
	public NearbyDeviceTable(Db db) {
		super(db, TB_NEARBY_DEVICE);
	}

	/**
	 * 根据SN获得附近设备信息
	 */
	public DeviceParams findBySn(String sn) {
		DeviceParams device = null;
		
		// A null or empty sn returns null without touching the database.
		if (sn == null || sn.isEmpty()) return device;
		
		try {		
			// sqlEscapeString wraps sn in single quotes and doubles any quote inside it, so an sn
			// of A'B becomes 'A''B' in the WHERE clause.
			String q = String.format("SELECT * FROM nearby_device WHERE %s=%s", SN, DatabaseUtils.sqlEscapeString(sn));
			// The catch below swallows a failed query, so callers get null both when nothing
			// matches and when the database reports an error.
			device = (DeviceParams) queryOne(q, this);
		} catch (SQLiteException e) {
			// 查询失败时返回null
		}
		
		return device;
	}
	
	
	public List<DeviceParams> findByState(int state) { 
		// state is an int, so it can be formatted straight into the SQL without quoting.
		String q = String.format("SELECT * FROM nearby_device WHERE %s=%s", STATE, state);
		return queryList(q, this);
	}
	
	
	/**
	 * 获得Pending状态的设备列表
	 */
	public List<DeviceParams> findPending() {
		return findByState(0);
	}
	
	
	public List<DeviceParams> listAll() {
		return queryList(SELECT_ALL_QUERY, this);
	}
	

	public boolean insert(DeviceParams device) {
		// Insertion overwrites the caller's timestamp with the current time in seconds and its
		// count with 0, so a new row starts as found and pending. A second row with an sn already
		// stored violates the unique sn index.
		device.setTimestamp(System.currentTimeMillis() / 1000);
		device.setCount(0);
		return insert(toContentValues(device));
	}
	
	public boolean markFound(DeviceParams device) {
    	ContentValues values = new ContentValues();
    	values.put(FOUND_TIME, System.currentTimeMillis() / 1000);
		values.put(STATE, 0);
    	// Returns true only if at least one row's sn matched the device's label; an unknown sn
    	// gives false.
    	return updateBySn(device.getLabel(), values) > 0;
    }
	
	public boolean markUploaded(DeviceParams device) {
    	ContentValues values = new ContentValues();
    	values.put(UPLOAD_TIME, System.currentTimeMillis() / 1000);
		values.put(STATE, 1);
    	return updateBySn(device.getLabel(), values) > 0;
    }
	
	public int deleteBySn(String sn) {
		return delete(SN + "=?", new String[] { sn });
	}
	
	private int updateBySn(String sn, ContentValues values) {
		return update(values, SN + "=?", new String[] { sn });
	}
	

	

	@Override
	public Object cursor2Object(Cursor cursor) {
		return readDevice(cursor);
	}
	
	/**
	 * 读取Cursor的一行数据，转换为DeviceParams
	 */
	public DeviceParams readDevice(Cursor cursor) {
		DeviceParams device = new DeviceParams();
		// Columns map to DeviceParams fields as follows: sn to label, latitude to weight,
		// longitude to scale, found_time to timestamp, upload_time to duration and state to count.
		// toContentValues uses the same mapping in reverse.
		device.setLabel(cursor.getString(cursor.getColumnIndex(SN)));
		device.setWeight(cursor.getDouble(cursor.getColumnIndex(LATITUDE)));
		device.setScale(cursor.getDouble(cursor.getColumnIndex(LONGITUDE)));
		device.setTimestamp(cursor.getLong(cursor.getColumnIndex(FOUND_TIME)));
		device.setDuration(cursor.getLong(cursor.getColumnIndex(UPLOAD_TIME)));
		device.setCount(cursor.getInt(cursor.getColumnIndex(STATE)));
		return device;
	}
	
	private ContentValues toContentValues(DeviceParams device) {
		ContentValues values = new ContentValues();
		values.put(SN, device.getLabel());
		values.put(LATITUDE, device.getWeight());
		values.put(LONGITUDE, device.getScale());
		values.put(FOUND_TIME, device.getTimestamp());
		values.put(UPLOAD_TIME, device.getDuration());
		values.put(STATE, device.getCount());
		return values;
	}
	

}
