/*
 * Records a tracker's location fixes in the mt_d_location table and looks them up by serial and
 * time range. Saving a fix inserts a row and also starts an asynchronous reverse lookup of the
 * coordinates. When that lookup yields text, the matching row's address column is filled in, keyed
 * by serial and fix time. Reads turn rows back into GpsLocation objects.
 */
package com.melnovan.mynt.persistence.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.format.DateFormat;

import com.melnovan.map.AddressTextTask;
import com.melnovan.map.model.GeoPoint;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.cloud.api.bean.GpsLocation;
import com.melnovan.mynt.persistence.db.schema.GpsLocationSchema;

import java.util.List;

public class GpsLocationDao extends BaseDao implements BaseDao.Cursor2Object, GpsLocationSchema {
    private final String simpleName;

    public GpsLocationDao() {
        super("mt_d_location");
        simpleName = GpsLocation.class.getSimpleName();
    }

    /**
     * The time argument is in seconds. It is stored as given and also as a readable local-time
     * string made from time*1000 milliseconds. For example, 1500 becomes 1,500,000 ms before
     * formatting.
     */
    public void saveLocation(String sn, double latitude, double longitude, long time,
                             int locationType) {
        ContentValues values = new ContentValues();
        values.put("sn", sn);
        // Latitude and longitude are stored as decimal strings, and fromCursor parses them back
        // with Double.parseDouble.
        values.put("latitude", String.valueOf(latitude));
        values.put("longitude", String.valueOf(longitude));
        values.put("location_type", locationType);
        values.put("time", time);
        values.put("format_time", DateFormat.format("yyyy-MM-dd HH:mm:ss", time * 1000L)
                .toString());

        // The lookup task captures sn and time, so its result can be written to the row inserted
        // below.
        new AddressTextTask(MyntApplication.getInstance()) {

            @Override
            protected void onPostExecute(String o) {
                String s = (String) o;
                onAddressResult(s);
            }

            // A null address is dropped, which leaves the row's address column as it was inserted.
            protected void onAddressResult(String o) {
                super.onPostExecute(o);
                if (o != null) {
                    GpsLocationDao.this.updateAddress(sn, time, o);
                }
            }
        }.execute(new GeoPoint(latitude, longitude));

        insert(values);
    }

    public void saveLocation(String sn, GpsLocation gpsLocation) {
        saveLocation(sn, gpsLocation.latitude,
                gpsLocation.longitude, gpsLocation.updateTime, gpsLocation.locationType);
    }

    /**
     * Rows are matched by serial and time together, so every row with that pair gets the same
     * address.
     */
    public void updateAddress(String sn, long time, String address) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        String selection = "sn=? AND time=?";
        String[] selectionArgs = {sn, String.valueOf(time)};
        update3(values, selection, selectionArgs);
    }

    /**
     * Both time bounds are inclusive, and results come back newest first.
     */
    public List<GpsLocation> findLocations(String sn, long timeStart, long timeEnd) {
        String sql = "SELECT * FROM mt_d_location WHERE sn='" + String.valueOf(sn).replace("'", "''") +
                "' AND time>=" + timeStart + " AND time<=" + timeEnd +
                "  ORDER BY time DESC";
        return queryList(sql, this);
    }

    /**
     * Address, serial and formatted time are not read back; only coordinates, time and location
     * type fill the GpsLocation.
     */
    public GpsLocation fromCursor(Cursor cursor) {
        GpsLocation gpsLocation = new GpsLocation();
        gpsLocation.latitude =
                Double.parseDouble(cursor.getString(cursor.getColumnIndex("latitude")));
        gpsLocation.longitude =
                Double.parseDouble(cursor.getString(cursor.getColumnIndex("longitude")));
        gpsLocation.updateTime = cursor.getLong(cursor.getColumnIndex("time"));
        gpsLocation.locationType = cursor.getInt(cursor.getColumnIndex("location_type"));
        return gpsLocation;
    }

    @Override
    public Object cursor2Object(Cursor cursor) {
        return fromCursor(cursor);
    }
}
