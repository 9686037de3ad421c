/*
 * Caches reverse-geocoded addresses in the mt_address table, keyed by exact latitude and
 * longitude. cacheLocation checks for a cached row and, if none exists, starts an
 * AddressLookupTask whose result goes to saveAddress. saveAddress checks again, trims the table
 * and inserts. Rows come back through readAddress, which BaseDao's query helpers reach via
 * cursor2Object.
 */
package com.melnovan.mynt.persistence.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.format.DateFormat;

import com.melnovan.map.AddressLookupTask;
import com.melnovan.map.model.Address2;
import com.melnovan.map.model.GeoPoint;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.persistence.db.schema.AddressSchema;

public class AddressDao extends BaseDao
        implements BaseDao.Cursor2Object, AddressSchema {
    public AddressDao() {
        super("mt_address");
    }

    /**
     * Nothing is looked up when either coordinate is exactly 0, and an already cached point starts
     * no task.
     */
    public void cacheLocation(double latitude, double longitude) {
        if (latitude != 0 && longitude != 0) {
            boolean exists = hasAddress(latitude, longitude);
            if (exists) {
                return;
            }

            // 查询坐标对应的地址
            AddressLookupTask task = new AddressLookupTask(MyntApplication.getInstance()) {
                @Override
                protected void onPostExecute(Address2 address) {
                    super.onPostExecute(address);

                    // A null lookup result stores nothing. saveAddress repeats the existence check
                    // because a row for the point may have been written while the lookup ran.
                    if (address != null) {
                        // 保存地址
                        saveAddress(address);
                    }
                }
            };
            task.execute(new GeoPoint(latitude, longitude));
        }
    }

    /**
     * Returns false for a null address or an already cached point; otherwise returns the result of
     * insert.
     */
    public boolean saveAddress(Address2 address) {
        if (address == null) {
            return false;
        }

        boolean exists = hasAddress(address.getLatitude(), address.getLongitude());
        if (exists) {
            return false;
        }

        // Trimming runs before the insert, so afterwards the table holds at most 16 rows: the 15
        // with the highest ids plus the new one.
        clearAddresses(15);

        ContentValues values = toContentValues(address);
        return insert(values);
    }

    public void clearAddresses(int total) {
        // Keeps the total rows with the highest ids and deletes the rest. With ids 1 to 20 and a
        // total of 15, ids 1 to 5 are deleted. A total of 0 deletes every row.
        String where = "id NOT IN (SELECT id FROM " + tableName + " ORDER BY id DESC LIMIT ?)";
        String[] args = new String[]{String.valueOf(total)};

        delete3(where, args);
    }

    public Address2 findAddress(double latitude, double longitude) {
        // %s renders each double with Double.toString, for example 31.25. A row matches only when
        // the stored value equals that double exactly.
        String fmt = "select * from " + tableName + " where %s=%s and %s=%s ";

        String sql = String.format(fmt, "latitude", latitude, "longitude", longitude);
        return (Address2) queryOne(sql, this);
    }

    public boolean hasAddress(double latitude, double longitude) {
        Address2 address = findAddress(latitude, longitude);
        return address != null;
    }

    public Address2 readAddress(Cursor cursor) {
        Address2 address = new Address2(cursor.getInt(cursor.getColumnIndex("type")));
        address.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
        address.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
        address.setCountry(cursor.getString(cursor.getColumnIndex("country")));
        address.setState(cursor.getString(cursor.getColumnIndex("admin_name")));
        address.setCity(cursor.getString(cursor.getColumnIndex("city")));
        address.setDistrict(cursor.getString(cursor.getColumnIndex("district")));
        address.setStreet(cursor.getString(cursor.getColumnIndex("street")));
        // The nearby column holds the formatted address. The format_address column holds the text
        // written from getDisplayAddress, which is read back here as the localized address.
        address.setFormattedAddress(cursor.getString(cursor.getColumnIndex("nearby")));
        address.setLocalizedAddress(cursor.getString(cursor.getColumnIndex("format_address")));
        return address;
    }

    /**
     * This is a raw Cursor2Object implementation, so query results are Object and callers cast
     * them to Address2.
     */
    @Override
    public Object cursor2Object(Cursor cursor) {
        return readAddress(cursor);
    }

    private ContentValues toContentValues(Address2 address) {
        ContentValues values = new ContentValues();
        values.put("type", address.getType());
        values.put("latitude", address.getLatitude());
        values.put("longitude", address.getLongitude());
        values.put("country", address.getCountry());
        values.put("admin_name", address.getState());
        values.put("city", address.getCity());
        values.put("district", address.getDistrict());
        values.put("street", address.getStreet());
        values.put("nearby", address.getFormattedAddress());
        values.put("format_address", address.getDisplayAddress());

        // create_time is stored in milliseconds, and format_time holds the same instant rendered
        // in the device's default time zone.
        long time = System.currentTimeMillis();
        values.put("create_time", time);
        String format = "yyyy-MM-dd HH:mm:ss";
        values.put("format_time", DateFormat.format(format, time).toString());

        return values;
    }
}
