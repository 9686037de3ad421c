/*
 * Base for the table DAOs: each instance binds one table name to the handle from
 * MyntDatabase.getInstance() and wraps insert, update, delete and raw queries. Every helper opens
 * the database through db.getDatabase(), catches and prints any exception, and calls
 * db.closeDatabase() in a finally block, so failures surface only as return values. Subclasses
 * turn rows into objects by passing a Cursor2Object to queryOne or queryList.
 */
package com.melnovan.mynt.persistence.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.Nullable;

import com.melnovan.mynt.persistence.db.Db;
import com.melnovan.mynt.persistence.db.MyntDatabase;
import com.melnovan.mynt.persistence.db.schema.Sql;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDao implements Sql {
    protected Db db;

    protected String tableName;

    public String getTableName() {
        return tableName;
    }

    public BaseDao(String pTableName) {
        db = MyntDatabase.getInstance();

        tableName = pTableName;
    }

    /**
     * Insert。
     *
     */
    public boolean insert(ContentValues values) {
        boolean insertStatus = false;

        try {
            // replace inserts the row, or replaces one that conflicts with a unique constraint. It
            // returns -1 on failure, so true means a row was written.
            long status = db.getDatabase().replace(this.tableName,
                    null, values);

            insertStatus = status != -1;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.closeDatabase();
        }

        return insertStatus;
    }

    public int update3(ContentValues pValues, String pWhereClause,
            String[] pWhere) {
        // A result of -1 signals an exception; otherwise the result is the number of rows changed,
        // which can be 0. delete3 follows the same convention.
        int statusUpdate = -1;
        try {
            statusUpdate = db.getDatabase().update(tableName, pValues,
                    pWhereClause, pWhere);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.closeDatabase();
        }

        return statusUpdate;
    }

    public int delete3(String pWhereClause, String[] pWhere) {
        int statusDelete = -1;
        try {
            statusDelete = db.getDatabase()
                    .delete(tableName, pWhereClause, pWhere);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.closeDatabase();
        }

        return statusDelete;
    }

    public int clearAll() {
        // A null where clause deletes every row of the table.
        return delete3(null, null);
    }

    /**
     * Returns the first row mapped by cursor2Object, or null when the query has no rows or throws.
     * The SQL runs with no bound arguments, so callers must escape or format values into it
     * themselves.
     */
    @Nullable
    public <T> T queryOne(String sql, Cursor2Object<T> cursor2Object) {
        T result = null;
        try {
            Cursor cursor = db.getDatabase().rawQuery(sql, null);
            try {
                if (cursor.moveToFirst()) {
                    result = cursor2Object.cursor2Object(cursor);
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.closeDatabase();
        }

        return result;
    }

    public <T> List<T> queryList(String sql, Cursor2Object<T> cursor2Object) {
        List<T> result = new ArrayList<>();

        try {
            Cursor cursor = db.getDatabase().rawQuery(sql, null);
            try {
                // Calling moveToNext from the initial position visits every row. The list is empty
                // when there are no rows, and rows mapped before an exception are still returned.
                while (cursor.moveToNext())
                    result.add(cursor2Object.cursor2Object(cursor));
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.closeDatabase();
        }

        return result;
    }

    public interface Cursor2Object<T> {

        T cursor2Object(Cursor cursor);
    }

}
